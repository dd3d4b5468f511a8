/*
 * Lists items that share a name, showing each item's code or its name depending on the button id
 * given. A private list holds the items newest first, and drawing, position lookups and selection
 * queries all use it. Checked items are highlighted, and the selected ones can be collected or
 * tested for.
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
import java.util.List;

import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.data.SearchData;

/**
 * 商品情報画面でのリストアダプタ（同じ商品名のリスト）
 *
 */
public class SearchMultiItemListAdapter extends ArrayAdapter<SearchData> {
    private final LayoutInflater inflater;
    private final int layout;
    /**
     * add inserts at index 0, so this list runs in reverse of ArrayAdapter's own; position 0 here
     * is the most recently added item.
     */
    private final ArrayList<SearchData> mItemList = new ArrayList<>();
    private final int idItem;
    public SearchMultiItemListAdapter(Context context, int layout, int idItem) {
        super(context, layout);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = layout;
        this.idItem = idItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = inflater.inflate(layout, null);
        }
        convertView.findViewById(R.id.search_item_code_list).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorListNormal));

        SearchData data = mItemList.get(position);

        // Only R.id.btn_item_code shows codes; any other id shows names.
        if (idItem == R.id.btn_item_code) {
            TextView tv = (TextView) convertView.findViewById(R.id.txt_search_item_code);
            tv.setText(data.getItemCode());
        } else {
            TextView tv = (TextView) convertView.findViewById(R.id.txt_search_item_code);
            tv.setText(data.getItemName());
        }

        // Checked items take the multi-search highlight, others the normal colour.
        if (mItemList.get(position).isChecked()) {
            convertView.findViewById(R.id.search_item_code_list).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorMultiSearchSelect));
        } else {
            convertView.findViewById(R.id.search_item_code_list).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorListNormal));
        }

        return convertView;
    }

    @Override
    public void add(SearchData object) {
        super.add(object);
        // Adding A then B puts B at position 0 and A at position 1.
        mItemList.add(0, object);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        super.clear();
        mItemList.clear();
    }

    @Override
    public void remove(SearchData object) {
        super.remove(object);
        mItemList.remove(object);
    }

    public SearchData getItemSelect(int position) {
        return mItemList.get(position);
    }

    /**
     * Builds a new list of checked items in the same newest-first order.
     */
    public List<SearchData> getSelectedData() {
        List<SearchData> listSelected = new ArrayList<>();
        for (SearchData data: mItemList) {
            if (data.isChecked())
                listSelected.add(data);
        }
        return listSelected;
    }

    /**
     * Returns the internal list itself, so changes made through it affect this adapter.
     */
    public ArrayList getItemCodeList(){
        return this.mItemList;
    }

    public boolean existSelectedData() {
        for (SearchData data: mItemList) {
            if (data.isChecked())
                return true;
        }
        return false;
    }
}
