/*
 * Feeds a spinner with CategoryLevelItems, showing each item's level name in both the closed view
 * and the dropdown. The adapter also keeps its own ArrayList, returned by getList. Only this
 * class's add and clear update that list together with the adapter's contents, so other
 * ArrayAdapter changes reach the adapter alone.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.data.CategoryLevelItems;

public class InventoryCategoryLevelListAdapter extends ArrayAdapter<CategoryLevelItems> {
    private final ArrayList<CategoryLevelItems> datarecords;

    public InventoryCategoryLevelListAdapter(Context context) {
        super(context, R.layout.spinner_category_item);
        datarecords = new ArrayList<>();
        setDropDownViewResource(R.layout.spinner_category_dropdown_item);
    }

    public void clear() {
        super.clear();
        datarecords.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvCategoryLevel;
        // The spinner layouts must have a TextView root for this cast; the text set here replaces
        // the default toString label.
        tvCategoryLevel = (TextView) super.getView(position, convertView, parent);
        tvCategoryLevel.setText(getItem(position).getCategoryLevelName());
        return tvCategoryLevel;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView tvCategoryLevel;
        tvCategoryLevel = (TextView) super.getDropDownView(position, convertView, parent);
        tvCategoryLevel.setText(getItem(position).getCategoryLevelName());
        return tvCategoryLevel;
    }

    /**
     * Adds to the adapter and to datarecords, keeping both in the same order.
     */
    public void add(CategoryLevelItems object) {
        super.add(object);
        datarecords.add(object);
        notifyDataSetChanged();
    }

    public ArrayList<CategoryLevelItems> getList() {
        // Returns the internal list itself rather than a copy.
        return datarecords;
    }
}
