/*
 * Shows product search results with an optional choice checkbox per record. A record counts as
 * chosen when its positionSelectChoice is above -1, and the checkbox listener toggles that value,
 * refusing new choices once 8 records are chosen. Rows are drawn from a private list filled by add
 * and emptied by clear, next to ArrayAdapter's own.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.ItemMasterItems;

/**
 * 商品情報画面のリストアダプタ
 *
 */
public class SearchItemMasterListAdapter extends ArrayAdapter<ItemMasterItems> {
    private final LayoutInflater inflater;
    private final int layout;
    final Context mContext;
    private final ArrayList<ItemMasterItems> datarecords = new ArrayList<>();

    public SearchItemMasterListAdapter(Context context, int layout) {
        super(context, layout);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = layout;
        mContext = context;
    }

    @Override
    public void clear(){
        super.clear();
        datarecords.clear();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if (null == convertView){
            convertView = inflater.inflate(layout, null);
        }
        convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorListNormal));

        ItemMasterItems record = datarecords.get(position);

        // modeChoice decides whether the checkbox is shown; when shown it is checked from the
        // stored choice rather than its prior state, since the view may be recycled.
        if(record.modeChoice){
            ((CheckBox)convertView.findViewById(R.id.choiceSearch)).setVisibility(View.VISIBLE);
            ((CheckBox)convertView.findViewById(R.id.choiceSearch)).setChecked(record.getPositionSelectChoice() > -1);
        }else{
            ((CheckBox)convertView.findViewById(R.id.choiceSearch)).setVisibility(View.GONE);
        }
        ((CheckBox)convertView.findViewById(R.id.choiceSearch)).setOnClickListener(view -> {

            // Each click recounts the chosen records across the whole list, then toggles the
            // clicked one.
            int indexChecked = 0;
            for (int i = 0; i <= datarecords.size()-1; i++) {
                if(datarecords.get(i).getPositionSelectChoice() > -1){
                    indexChecked += 1;
                }
            }

            // 選択数が上限の8件に達している場合
            if(indexChecked == 8){
                // At the limit a chosen record may still be released, but an unchosen one is
                // refused: the redraw puts the box back to unchecked because its stored value is
                // still -1, and an error dialog is shown.
                if(datarecords.get(position).getPositionSelectChoice() > -1){
                    datarecords.get(position).setPositionSelectChoice(-1);
                    notifyDataSetChanged();
                }else{
                    notifyDataSetChanged();
                    Util.showCustomAlertDialog(mContext, mContext.getString(R.string.title_error), mContext.getString(R.string.err_search_msg_008), null, null);
                }
            }else{
                if(datarecords.get(position).getPositionSelectChoice() > -1){
                    datarecords.get(position).setPositionSelectChoice(-1);
                }else{
                    // Stores the row's position as the chosen marker; choosing row 3 sets 3, and
                    // releasing it sets -1.
                    datarecords.get(position).setPositionSelectChoice(position);
                }
                notifyDataSetChanged();
            }
        } );

        // A record with no item code and a null name and manage code is drawn as a blank row;
        // otherwise the "" + prefix shows a null manage code as the text "null", while add has
        // already turned a null or "null" item name into "".
        if((record.getItemCode() == null || record.getItemCode().length() == 0) && record.getItemName() == null && record.getManageCode() == null){
            ((TextView)convertView.findViewById(R.id.txt_item_code)).setText("");
            ((TextView)convertView.findViewById(R.id.txt_item_name)).setText("");
            ((TextView)convertView.findViewById(R.id.txt_manage_code)).setText("");
        }else{
            ((TextView)convertView.findViewById(R.id.txt_item_code)).setText(record.getItemCode());
            ((TextView)convertView.findViewById(R.id.txt_item_name)).setText("" + record.getItemName());
            ((TextView)convertView.findViewById(R.id.txt_manage_code)).setText("" + record.getManageCode());

        }
        return convertView;
    }

    @Override
    public void add(ItemMasterItems object) {
        super.add(object);
        // Normalises the item name before storing, so null or the literal "null" is shown as
        // empty.
        if (object.ItemName == null || object.ItemName.equals("null")) {
            object.setItemName("");
        }
        datarecords.add(object);
        notifyDataSetChanged();
    }

}
