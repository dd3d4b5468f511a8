/*
 * Backs a list of ArrivalDataItems rows kept in the adapter's own ArrayList. Callers add items at
 * the head or tail and can later prune fully read items. Each row shows the manage code, an
 * optional item name, and the read count, either alone or against the logical stock count. Tapping
 * a row's next area passes the item code to the ListChangedCallback.
 */
package jp.co.talvito.rfmeister.adapter;

import android.annotation.SuppressLint;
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

import jp.co.talvito.rfmeister.ArrivalReadActivity;
import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.data.ArrivalDataItems;

public class ArrivalReadItemListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context mContext;
    private final List<ArrivalDataItems> dataList;
    /**
     * May be null; row taps then do nothing beyond the brief disable.
     */
    final ArrivalReadActivity.ListChangedCallback mMyCallback;

    public ArrivalReadItemListAdapter(Context context, ArrivalReadActivity.ListChangedCallback callback) {
        mContext = context;
        this.inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataList = new ArrayList<>();
        mMyCallback = callback;
    }

    /**
     * isHead true inserts at index 0 so the newest item appears first; otherwise the item is
     * appended. The list view is refreshed either way.
     */
    public void addArrivalData(ArrivalDataItems data, boolean isHead) {
        //先頭に追加
        if (isHead) {
            dataList.add(0, data);
        } else {
            dataList.add(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so changes made through it are not followed by
     * notifyDataSetChanged.
     */
    public List<ArrivalDataItems> getListSwap() {
        return dataList;
    }

    public void removeData() {
        // Drops every item whose read count equals its logical stock count. It does not call
        // notifyDataSetChanged, so the caller must refresh the view.
        dataList.removeIf(arrivalDataItems -> arrivalDataItems.getReadCount() == arrivalDataItems.getLogicalStockCount());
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
        return dataList.get(position).getId();
    }

    private static class ViewHolder {
        TextView manageCodeTv;
        TextView readCountTv;
        TextView nameItemTv;
        LinearLayout nextLL;

    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ArrivalDataItems items = (ArrivalDataItems) dataList.get(position);
        ViewHolder holder;
        // A row is inflated only when no recycled view is given; recycled rows reuse the
        // ViewHolder stored in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_arrival_list_row, parent, false);
            TextView manage_code = convertView.findViewById(R.id.txt_manage_code);
            TextView stock_count = convertView.findViewById(R.id.txt_stock_count);
            TextView item_code = convertView.findViewById(R.id.txt_item_name);
            holder = new ViewHolder();
            holder.manageCodeTv = manage_code;
            holder.readCountTv = stock_count;
            holder.nameItemTv = item_code;
            holder.nextLL = convertView.findViewById(R.id.ll_next);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String manageCode = items.getManageCode();
        holder.manageCodeTv.setText(manageCode);

        String name = items.getItemName();
        if (name != null && name.length() > 0) {
            holder.nameItemTv.setVisibility(View.VISIBLE);
            holder.nameItemTv.setText(name);
        } else {
            holder.nameItemTv.setVisibility(View.GONE);
        }

        // With logical stock above 0 the text reads like "3 / 10"; with 0 or less only the read
        // count "3" is shown.
        String date = items.getReadCount() + " / " + items.getLogicalStockCount();
        if (items.getLogicalStockCount() > 0) {
            holder.readCountTv.setText(date);
        } else {
            holder.readCountTv.setText("" + items.getReadCount());
        }

        // The listener is reset on every bind so it captures the current item. The view is made
        // unclickable and re-enabled 500 ms later through a Handler.
        holder.nextLL.setOnClickListener(view -> {
            // 暫時禁止點選,避免快速多次點選
            view.setClickable(false);
            new Handler().postDelayed(() -> view.setClickable(true), 500);

            // 跳到詳細畫面
            Context mContext = view.getContext();
            if (mMyCallback != null) {
                mMyCallback.sendItemDetail(mContext, items.getItemCode());
            }

        });
        return convertView;
    }

    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }
}
