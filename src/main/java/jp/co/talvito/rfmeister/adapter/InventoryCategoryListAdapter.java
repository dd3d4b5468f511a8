/*
 * Feeds a spinner with CategoryMasterItems, relying on ArrayAdapter's own storage. It overrides
 * the closed and dropdown views to show each item's category name. add refreshes the spinner after
 * every insert.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.data.CategoryMasterItems;

public class InventoryCategoryListAdapter extends ArrayAdapter<CategoryMasterItems> {

    public InventoryCategoryListAdapter(Context context) {
        super(context, R.layout.spinner_category_item);
        setDropDownViewResource(R.layout.spinner_category_dropdown_item);
    }

    public void clear() {
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvCategory;
        // The item layout must have a TextView root for this cast; the category name replaces the
        // default toString label.
        tvCategory = (TextView) super.getView(position, convertView, parent);
        tvCategory.setText(getItem(position).getCategoryName());
        return tvCategory;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView tvCategory;
        tvCategory = (TextView) super.getDropDownView(position, convertView, parent);
        // Dropdown rows use the same label as the closed spinner view.
        tvCategory.setText(getItem(position).getCategoryName());
        return tvCategory;
    }

    public void add(CategoryMasterItems object) {
        super.add(object);
        notifyDataSetChanged();
    }


}
