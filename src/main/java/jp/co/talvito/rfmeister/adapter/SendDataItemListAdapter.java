/*
 * Lists the sent-data history, each row showing business, quantity, creation date and subject. add
 * and clear keep a private list in step with ArrayAdapter's own, and rows are drawn from it.
 * Selection is kept per position, and a selected row takes the selected colour the next time it is
 * drawn.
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
import jp.co.talvito.rfmeister.data.SendDataItemRecord;

/**
 * データ送信画面アダプタ（送信履歴リスト）
 */
public class SendDataItemListAdapter extends ArrayAdapter<SendDataItemRecord> {
    private final LayoutInflater mInflater;
    private final int mLayout;
    /**
     * getView indexes this list, so only records passed through add are drawn.
     */
    private final ArrayList<SendDataItemRecord> datarecords = new ArrayList<>();
    private final SparseBooleanArray mSelectionMap  = new SparseBooleanArray();

    public SendDataItemListAdapter(Context context, int layout) {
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

        SendDataItemRecord record = datarecords.get(position);
        if(record != null){

            TextView tv = convertView.findViewById(R.id.txt_business);
            tv.setText(record.getBusiness());

            final int qty = record.getReadCount();
            tv = convertView.findViewById(R.id.txt_quantity);
            // Formats with the default locale's grouping, so 12345 shows as 12,345 where that
            // separator is a comma.
            tv.setText(String.format("%,d", qty));

            tv = convertView.findViewById(R.id.txt_create_date);
            // The + "" conversion shows a null value as the text "null".
            tv.setText(record.getCreateDate() + "");

            tv = convertView.findViewById(R.id.txt_2);
            tv.setText( record.getSubject() + "");
        }
        return convertView;
    }

    @Override
    public void add(SendDataItemRecord object) {
        super.add(object);
        datarecords.add(object);
    }

    @Override
    public void clear() {
        super.clear();
        datarecords.clear();
    }

    /**
     * 選択を設定
     * @param position 選択位置
     * @param value 選択した時、true、選択解除の場合、false
     */
    public void setSelection(int position, boolean value){
        // No refresh is made here; callers redraw the list to see the new colour.
        mSelectionMap.put(position, value);
    }

    public boolean getSelection(int position){
        return mSelectionMap.get(position, false);
    }
}
