/*
 * Shows a list of serial numbers, one TextView per row, inflated from the layout resource given to
 * the constructor.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.talvito.rfmeister.R;

/**
 * 商品明細画面アダプタ（シリアル番号リスト）
 */
public class ItemDetailAdapter extends ArrayAdapter {
    private final int resourceId;
    public ItemDetailAdapter(Context mContext, int resource, List objects) {
        super(mContext, resource, objects);
        resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Items are cast to String, so the list given to the constructor must hold only strings.
        String itemSelect = (String) getItem(position);
        View itemDetailView;
        final ViewHolder holder;
        // New rows are inflated and their serial TextView cached in a ViewHolder tag; recycled
        // rows reuse that tag.
        if (convertView == null){
            itemDetailView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            holder = new ViewHolder();
            holder.serialNumber = itemDetailView.findViewById(R.id.txt_serial);
            itemDetailView.setTag(holder);
        }else{
            itemDetailView = convertView;
            holder = (ViewHolder) itemDetailView.getTag();
        }
        holder.serialNumber.setText(itemSelect);
        return itemDetailView;
    }
    /**
     * Holds the row's R.id.txt_serial view, which the resource layout must contain.
     */
    class ViewHolder{
        TextView serialNumber;
    }
}
