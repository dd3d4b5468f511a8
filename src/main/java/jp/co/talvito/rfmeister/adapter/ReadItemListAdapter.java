/*
 * Lists read results, each row showing a manage code, an optional item name and the read count.
 * add, addList and clear keep a private list in step with ArrayAdapter's own, and rows are drawn
 * from that private list. Selections are stored as int values per position, with an optional
 * single-selection mode that keeps only the latest one.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.data.ReadData;

/**
 * Itemリストアダプタ
 *
 */
public class ReadItemListAdapter extends ArrayAdapter<ReadData> {
    private LayoutInflater inflater;
    private int layout;
    /**
     * Reassigned by add with SortData's result, so it is not final.
     */
    private ArrayList<ReadData> datarecords = new ArrayList<>();
    /**
     * Position-to-value map; positions never set read as 0.
     */
    private SparseIntArray mSelectionMap = new SparseIntArray();
    private boolean isSingleSelection = false;

    public ReadItemListAdapter(Context context, int layout) {
        super(context, layout);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = layout;
    }

    @Override
    public void clear(){
        super.clear();
        datarecords.clear();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = inflater.inflate(layout, null);
        }
        // Each row is drawn with the normal background; the selection map does not change the
        // colour here.
        convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorListNormal));

        ReadData record = datarecords.get(position);

        TextView tv = (TextView)convertView.findViewById(R.id.txt_manage_code);
        tv.setText(record.getManageCode());

        // The item name must be non-null; an empty name hides the name field.
        if(record.getItemName().length() == 0) {
            tv = (TextView)convertView.findViewById(R.id.txt_item_name);
            tv.setVisibility(View.GONE);
        }else{
            tv = (TextView)convertView.findViewById(R.id.txt_item_name);
            tv.setVisibility(View.VISIBLE);
            tv.setText(record.getItemName());
        }

        tv = (TextView)convertView.findViewById(R.id.txt_item_count);
        tv.setText(String.valueOf(record.getReadCount()));

        return convertView;
    }

    /**
     * アダプタへ追加
     * @param object  Item
     */
    @Override
    public void add(ReadData object) {
        super.add(object);
        datarecords.add(object);
        datarecords = SortData(datarecords);
        notifyDataSetChanged();
    }

    /**
     * Adds all records to both lists in the given order; unlike add, SortData is not applied.
     */
    public void addList(List<ReadData> list) {
        super.addAll(list);
        this.datarecords.addAll(list);
        notifyDataSetChanged();
    }

    public void setSingleSelection(boolean value) {
        this.isSingleSelection = value;
    }

    public boolean getSingleSelection(boolean b) {
        return this.isSingleSelection;
    }

    /**
     * 選択を設定
     * @param position 選択位置
     * @param value 選択状態
     */
    public void setSelection(int position, int value){
        // In single-selection mode earlier entries are dropped first, so setting position 2 and
        // then 5 leaves only 5.
        if (isSingleSelection) {
            mSelectionMap.clear();
        }
        mSelectionMap.put(position, value);
    }

    public int getSelection(int position){
        return mSelectionMap.get(position, 0);
    }

    // 並べ替えは行わず、そのまま返す
    private static ArrayList<ReadData> SortData(ArrayList<ReadData> inData){
        return inData;
    }
}
