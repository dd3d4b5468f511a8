/*
 * Shows location master entries in a search list, each row giving the location code, location name
 * and area name. The adapter keeps its own list, datarecords, next to ArrayAdapter's list. Its add
 * and clear update both lists, so getView can read rows from datarecords at the same positions the
 * superclass counts.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.data.LocationMasterItems;

public class ShippingSearchLocationListAdapter extends ArrayAdapter<LocationMasterItems> {
    private final LayoutInflater inflater;
    /**
     * Mirrors the superclass list. getCount comes from the superclass, so entries must go through
     * add and clear here to keep the two lists the same size.
     */
    private final ArrayList<LocationMasterItems> datarecords = new ArrayList<>();
    private final int layout;
    final Context mContext;

    public ShippingSearchLocationListAdapter(Context context, int layout) {
        super(context, layout);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = layout;
        mContext = context;
    }

    @Override
    public void clear() {
        super.clear();
        datarecords.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = inflater.inflate(layout, null);
        }
        // The background is reset to the normal color on every bind, so a recycled row never keeps
        // another color.
        convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorListNormal));

        final LocationMasterItems device = datarecords.get(position);
        final TextView tvLocationCode = convertView.findViewById(R.id.txt_location_code);
        // Concatenating with "" makes a null code appear as the text "null" rather than throwing.
        tvLocationCode.setText("" + device.getLocationCode());

        final TextView tvLocationName = convertView.findViewById(R.id.txt_location_name);
        tvLocationName.setText("" + device.getLocationName());

        final TextView tvAreaName = convertView.findViewById(R.id.txt_area_name);
        tvAreaName.setText("" + device.getNameArea());

        return convertView;
    }

    @Override
    public void add(LocationMasterItems object) {
        super.add(object);
        // The entry is appended to both lists at the same index, which keeps positions in step for
        // getView.
        datarecords.add(object);
        notifyDataSetChanged();
    }
}
