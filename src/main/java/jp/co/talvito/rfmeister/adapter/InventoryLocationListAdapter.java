/*
 * Spinner adapter for location master entries, showing each entry's location name both in the
 * closed spinner and in its drop-down list.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.data.LocationMasterItems;

/**
 * 棚卸画面 アダプタ（場所マスタ検索用）
 *
 */
public class InventoryLocationListAdapter extends ArrayAdapter<LocationMasterItems> {

    public InventoryLocationListAdapter(Context context) {
        super(context, R.layout.spinner_location_item);
        setDropDownViewResource(R.layout.spinner_location_dropdown_item);
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // ArrayAdapter's default view is a TextView filled from toString; its text is replaced
        // with the location name, so the row layout's root must be a TextView or the cast fails.
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setText((getItem(position)).getLocationName());
        return tv;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // Same replacement for drop-down rows, which use the drop-down layout set in the
        // constructor.
        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
        tv.setText((getItem(position)).getLocationName());
        return tv;
    }


    @Override
    public void add(LocationMasterItems object) {
        super.add(object);
        notifyDataSetChanged();
    }
}
