/*
 * Lists master records for the master import and error check screens, showing each record's master
 * name and update date. Records are copied into a private list next to ArrayAdapter's own, and
 * rows are drawn from the private one. Selection is stored per position, and the row background
 * shows it when the row is next drawn.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.data.MasterItemRecord;

/**
 * マスタ取込画面/エラーチェック画面に使用するマスタリストアダプタ
 */
public class MasterItemListAdapter extends ArrayAdapter<MasterItemRecord> {
    private final LayoutInflater mInflater;
    private final int mLayout;
    /**
     * Filled only through add; getView indexes this list, so a record is drawn only if it entered
     * through add.
     */
    private final ArrayList<MasterItemRecord> datarecords = new ArrayList<>();
    /**
     * Maps position to selected; positions never set read as unselected.
     */
    private final SparseBooleanArray mSelectionMap  = new SparseBooleanArray();

    public MasterItemListAdapter(Context context, int layout) {
        super(context, layout);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if (null == convertView){
            convertView = mInflater.inflate(mLayout, null);
        }

        //選択された項目の背景色を設定
        if(mSelectionMap.get(position, false)){
            //選択された
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorListSelected));
        }else{
            //選択解除された
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorListNormal));
        }

        MasterItemRecord record = datarecords.get(position);
        if(record != null){

            TextView tv = (TextView)convertView.findViewById(R.id.txt_master_name);
            tv.setText(record.getMasterName());

            tv = convertView.findViewById(R.id.txt_update_date);
            tv.setText(record.getUpdateDate());
        }
        return convertView;
    }

    @Override
    public void add(MasterItemRecord object) {
        super.add(object);
        datarecords.add(object);
    }

    /**
     * 選択を設定
     * @param position 選択位置
     * @param value 選択した時、true、選択解除の場合、false
     */
    public void setSelection(int position, boolean value){
        // No refresh is made here; the new background appears once the list is redrawn.
        mSelectionMap.put(position, value);
    }

    public boolean getSelection(int position){
        return mSelectionMap.get(position, false);
    }
}
