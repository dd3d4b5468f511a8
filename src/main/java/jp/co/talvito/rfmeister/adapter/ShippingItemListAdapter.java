/*
 * Drives a shipping list view whose rows show an item's manage code, its item name when one is
 * present, and its read count. addData fills an in-memory list, putting scanned items at the top,
 * and clear empties it; both redraw the list. Tapping a row's next area passes that item's item
 * code to the callback given at construction. The tapped area is locked for 500 ms so repeated
 * taps are absorbed.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.ShippingRead;
import jp.co.talvito.rfmeister.data.ShipmentShijiItems;

public class ShippingItemListAdapter extends BaseAdapter {
    /**
     * This is the backing list. getListSwap returns this same instance, so changes a caller makes
     * to it appear only after the next notifyDataSetChanged.
     */
    private final List<ShipmentShijiItems> dataList;
    private final LayoutInflater inflater;
    private final Context mContext;
    /**
     * May be null. The click handler checks it before calling it.
     */
    final ShippingRead.ListChangedCallback mMyCallback;

    public ShippingItemListAdapter(Context context, ShippingRead.ListChangedCallback listChangedCallback) {
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataList = new ArrayList<>();
        mMyCallback = listChangedCallback;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ShipmentShijiItems> getListSwap() {
        return dataList;
    }

    /**
     * A scanned item goes to the front, so [A, B] becomes [C, A, B] when C is scanned. Without
     * isScan, C is appended and the list becomes [A, B, C].
     */
    public void addData(ShipmentShijiItems item, boolean isScan) {
        if (isScan) { // スキャンした時だけ先頭に入れる
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's own id.
        return dataList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // リスト1行データ
        ShipmentShijiItems item = dataList.get(position);

        // Viewを再利用したり、findViewByIdを省略して軽くするテクニック
        // ViewHolder pattern

        ViewHolder holder;
        // Only a newly created row inflates the layout and looks up its views. A recycled row gets
        // them back from the holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_shipping_list_row, parent, false);

            // ID記憶
            TextView mCode = convertView.findViewById(R.id.txt_manage_code);
            TextView mCount = convertView.findViewById(R.id.txt_stock_count);

            TextView nameItem = convertView.findViewById(R.id.txt_item_name);

            holder = new ViewHolder();
            holder.manageCodeTv = mCode;
            holder.readCountTv = mCount;

            holder.nameItemTv = nameItem;
            holder.nextLL = convertView.findViewById(R.id.ll_next);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 管理コード
        final String sManageCode = item.getManageCode();
        holder.manageCodeTv.setText(sManageCode);

        // 商品名
        String sItemName = item.getItemName();
        // A null or empty name hides the name view. The VISIBLE branch has to set visibility
        // explicitly because a recycled row may still be hidden from its last use.
        if (sItemName != null && sItemName.length() > 0) {
            holder.nameItemTv.setVisibility(View.VISIBLE);
            holder.nameItemTv.setText(sItemName);
        } else {
            holder.nameItemTv.setVisibility(View.GONE);
        }

        // Concatenating with "" turns the count into text. Passing an int straight to setText
        // would be read as a string resource id.
        String sReadCount = "" + item.getReadCount();
        holder.readCountTv.setText(sReadCount);

        // The listener is replaced on every bind so that it captures this row's item, not the item
        // the recycled view showed before.
        holder.nextLL.setOnClickListener(v -> {
            // 対策その1：クリックを一定時間無効化する方法
            // 以降のクリックを無効化
            v.setClickable(false);

            // 一定時間経過後に、再度クリックを有効化
            new Handler().postDelayed(() -> v.setClickable(true), 500);

            final Context context = v.getContext();

            if (mMyCallback != null) {
                mMyCallback.sendItemDetail(context, item.getItemCode());
            }
        });

        return convertView;
    }

    /**
     * Empties the backing list and redraws, leaving an empty list on screen.
     */
    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        // 管理コード
        TextView manageCodeTv;
        // 読取数
        TextView readCountTv;
        // 商品名
        TextView nameItemTv;
        LinearLayout nextLL;
    }
}
