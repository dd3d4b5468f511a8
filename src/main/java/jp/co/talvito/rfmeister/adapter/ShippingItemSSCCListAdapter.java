/*
 * Drives a shipping list of SSCC entries using the same row pattern as the item list, but each row
 * shows only the entry's serial reference. The name and count views are hidden. addData adds
 * entries, putting scanned ones at the top, and clear empties the list. Tapping a row's next area
 * passes the whole entry object to the callback, with a 500 ms lock against repeat taps.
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
import jp.co.talvito.rfmeister.ShippingReadSSCC;
import jp.co.talvito.rfmeister.data.ShipmentSSCC;

public class ShippingItemSSCCListAdapter extends BaseAdapter {
    private final List<ShipmentSSCC> dataList;
    private final LayoutInflater inflater;
    private final Context mContext;
    final ShippingReadSSCC.ListChangedCallback mMyCallback;

    public ShippingItemSSCCListAdapter(Context context, ShippingReadSSCC.ListChangedCallback listChangedCallback) {
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataList = new ArrayList<>();
        mMyCallback = listChangedCallback;
    }

    /**
     * Returns the live backing list; callers' changes appear only after notifyDataSetChanged.
     */
    public List<ShipmentSSCC> getListSwap() {
        return dataList;
    }

    /**
     * A scanned entry goes to index 0, so [A, B] becomes [C, A, B]. Without isScan the entry is
     * appended.
     */
    public void addData(ShipmentSSCC item, boolean isScan) {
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
        // Every row reports id 0, so ids do not distinguish rows; BaseAdapter's default
        // hasStableIds is false.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // リスト1行データ
        ShipmentSSCC item = dataList.get(position);

        ViewHolder holder;
        // A new row inflates the layout and caches its views in a holder. A recycled row reads the
        // holder back from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_shipping_sscc_list_row, parent, false);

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
        final String sManageCode = item.getSerialReference();
        // The serial reference is shown in the view the layout uses for the manage code.
        holder.manageCodeTv.setText(sManageCode);

        // 商品名
        holder.nameItemTv.setVisibility(View.GONE);
        holder.readCountTv.setVisibility(View.GONE);

        // The listener is rebound each time so that it captures this row's entry.
        holder.nextLL.setOnClickListener(v -> {
            // 対策その1：クリックを一定時間無効化する方法
            // 以降のクリックを無効化
            v.setClickable(false);

            // 一定時間経過後に、再度クリックを有効化
            new Handler().postDelayed(() -> v.setClickable(true), 500);

            final Context context = v.getContext();

            if (mMyCallback != null) {
                // Unlike the item list, the callback receives the entry object itself rather than
                // a code taken from it.
                mMyCallback.sendItemDetail(context, item);
            }
        });

        return convertView;
    }

    /**
     * Empties the entries and redraws.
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
