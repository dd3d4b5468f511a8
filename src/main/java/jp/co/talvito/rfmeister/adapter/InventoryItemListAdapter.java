/*
 * Backs the inventory screen's item list: rows live in dataList, each showing a manage code, an
 * optional item name and a "read / stock" count, with an optional checkbox and a tap area that
 * asks the callback for item details. Checked rows are gathered into filterList, which is capped
 * by a line count read from shared preferences and reported to the callback after each change.
 * setCheckboxVisible resets every check, and disableCheckboxVisible freezes the checkboxes while
 * its flag is on.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.talvito.rfmeister.InventoryActivity;
import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.InventoryData;

/**
 * 棚卸画面のアダプタ（商品リスト）
 */
public class InventoryItemListAdapter extends BaseAdapter {

    /**
     * Rows in display order; getCount, getItem, getItemId and getView all index this list, and
     * getListSwap hands out this same instance.
     */
    private final List<InventoryData> dataList;
    /**
     * Rows the user has checked, in the order they were checked; membership is tested with
     * contains, so the same objects that sit in dataList are stored here.
     */
    private final List<InventoryData> filterList = new ArrayList<>();
    private final LayoutInflater inflater;
    private final Context mContext;
    private boolean isVisibleCheckBox = false;
    /**
     * When true, checkboxes are disabled and the check listener ignores rows not already selected;
     * set through disableCheckboxVisible.
     */
    public boolean checkChangeReadTag = false;

    static private class ViewHolder{
        CheckBox checkBox;
        TextView manageCodeTv;
        TextView nameItemTv;
        TextView readCountTv;
        LinearLayout nextLL;
        LinearLayout dummyLL;
    }
    final InventoryActivity.ListChangedCallback mMyCallback;
    public InventoryItemListAdapter(final Context context, InventoryActivity.ListChangedCallback mListChangedCallback) {
        super();
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataList = new ArrayList<>();
        mMyCallback = mListChangedCallback;
    }

    public List<InventoryData> getListSwap() {
        return dataList;
    }

    /**
     * When addList is false, a row is kept only while stock remains unread: read 3 with stock 5 is
     * inserted, read 5 with stock 5 is dropped, and stock 0 does nothing, not even a refresh. When
     * addList is true the row is always inserted. isAddTop puts it at index 0 instead of the end.
     */
    public void addInventoryData(InventoryData inventoryData, boolean addList, boolean isAddTop) {
        if (!addList) {
            if(inventoryData.getLogicalStockCount() > 0) {
                if (inventoryData.getReadCount() < inventoryData.getLogicalStockCount()) {
                    if (!isAddTop) {
                        dataList.add(inventoryData);
                    } else {
                        dataList.add(0, inventoryData);
                    }
                }
                this.notifyDataSetChanged();
            }
        }else{
            if (!isAddTop) {
                dataList.add(inventoryData);
            } else {
                dataList.add(0, inventoryData);
            }
            this.notifyDataSetChanged();
        }
    }
    /**
     * Drops each row whose read count equals its stock count, such as 5 / 5; no
     * notifyDataSetChanged is made here, so the caller refreshes the list.
     */
    public void removeData(){
        dataList.removeIf(inventoryData -> inventoryData.getReadCount() == inventoryData.getLogicalStockCount());
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the record's own id rather than the position.
        return dataList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        final InventoryData data = dataList.get(position);

        // Looks up the row's views once and keeps them in a ViewHolder tag so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = inflater.inflate( R.layout.list_inventory_list_row, parent, false);

            TextView manageCodeTv = convertView.findViewById(R.id.txt_manage_code);
            TextView readCountTv = convertView.findViewById(R.id.txt_stock_count);
            CheckBox cbInventoryChk = convertView.findViewById(R.id.inventory_chk);
            TextView nameItemTv = convertView.findViewById(R.id.txt_item_name);
            holder = new ViewHolder();
            holder.manageCodeTv = manageCodeTv;
            holder.readCountTv = readCountTv;
            holder.checkBox = cbInventoryChk;
            holder.nameItemTv = nameItemTv;
            LinearLayout nextLL = convertView.findViewById(R.id.ll_next);
            LinearLayout dummyLL = convertView.findViewById(R.id.ll_dummy);
            holder.nextLL = nextLL;
            holder.dummyLL = dummyLL;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String itemManages = data.getManageCode();
        holder.manageCodeTv.setText(itemManages);
        final String itemName = data.getItemName();
        if(itemName != null && itemName.length() > 0) {
            holder.nameItemTv.setVisibility(View.VISIBLE);
            holder.nameItemTv.setText(itemName);
        }else{
            holder.nameItemTv.setVisibility(View.GONE);
        }
        final String countTextUpdate = data.getReadCount() + " / " + data.getLogicalStockCount();
        holder.readCountTv.setText(countTextUpdate);

        // The listener is replaced before setChecked below, so on a recycled view that call fires
        // this row's listener, whose contains checks make it a no-op when the stored state already
        // matches.
        holder.checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // In frozen mode only rows already in filterList may react.
            if (checkChangeReadTag && !filterList.contains(data)) {
                return;
            }
            InventoryData dataTemp = dataList.get(position);
            if (isChecked && !filterList.contains(dataTemp)) {
                // The selection limit comes from preferences with default "8"; the stored string
                // must parse as an int.
                int autoSelectLines = Integer.parseInt(Util.getSharedPreferences(mContext, "SECTION_RFID", "INVENTORY_CONFIG_ITEM_AUTO_SELECT_LINE", "8"));
                // With a limit of 8 and 8 rows selected, checking a ninth shows a warning whose
                // listener unchecks the box; that re-enters this listener with isChecked false,
                // and since the row is not in filterList nothing changes.
                if (filterList.size() == autoSelectLines) {
                    Util.showCustomAlertDialog(mContext, mContext.getString(R.string.title_warn), "選択商品が多すぎます", v -> compoundButton.setChecked(false), null);
                } else {
                    dataTemp.setChecked(true);
                    LogUtil.logOutput(mContext, 2, "filter add");
                    filterList.add(dataTemp);
                    if (null != mMyCallback) {
                        mMyCallback.resultCheck(filterList);
                    }
                }
            } else if (!isChecked && filterList.contains(dataTemp)) {
                // Unchecking clears the row's flag, removes it and reports the shorter list.
                dataTemp.setChecked(false);
                LogUtil.logOutput(mContext, 2, "filter del");
                filterList.remove(dataTemp);
                if (null != mMyCallback) {
                    mMyCallback.resultCheck(filterList);
                }
            }
        });
        // Restores this row's stored check state onto a possibly recycled checkbox.
        holder.checkBox.setChecked(data.checked);

        if (isVisibleCheckBox) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.dummyLL.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.dummyLL.setVisibility(View.GONE);
        }
        holder.checkBox.setEnabled(!checkChangeReadTag);

        holder.nextLL.setOnClickListener(view -> {
            // Blocks repeat taps for 500 ms; the Handler is bound to the thread handling the
            // click, so the re-enable runs on that same looper.
            view.setClickable(false);
            new Handler().postDelayed(() -> view.setClickable(true), 500);
            Context context = view.getContext();

            if (null != mMyCallback) {
                mMyCallback.sendItemDetail(context, data.getItemCode() );
            }
        });

        return convertView;
    }

    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Showing or hiding checkboxes clears every row's checked flag and empties filterList; the
     * callback is not told of the emptied selection.
     */
    public void setCheckboxVisible(boolean visible) {
        isVisibleCheckBox = visible;
        for (int i =0;i<dataList.size();i++) {
            InventoryData dataTemp = dataList.get(i);
            dataTemp.setChecked(false);
        }
        filterList.clear();
        notifyDataSetChanged();
    }

    public void disableCheckboxVisible(boolean isDisable) {
        checkChangeReadTag = isDisable;
        notifyDataSetChanged();
    }
}
