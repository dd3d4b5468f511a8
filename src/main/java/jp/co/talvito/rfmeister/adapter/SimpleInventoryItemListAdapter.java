/*
 * Backs an inventory list view whose rows are InventoryData items held in dataList. Each row shows
 * a manage code, an optional item name and a reads-over-stock text. Callers feed rows through
 * addInventoryData, which in automatic mode admits only items that still have unread stock, and
 * prune finished items with removeData. setCheckboxVisible switches selection mode, where checked
 * rows collect in filterList up to a preference limit and the whole list is reported through
 * resultCheck. A tap, or a long press in selection mode, asks the callback to show that item's
 * detail.
 */
package jp.co.talvito.rfmeister.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.SimpleInventoryReadActivity;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.InventoryData;

public class SimpleInventoryItemListAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater inflater;
    /**
     * Rows in display order; index 0 is the top row, so add(0, ...) puts a new item at the top.
     */
    private final List<InventoryData> dataList;
    final SimpleInventoryReadActivity.ListChangedCallback mMyCallback;
    private boolean isVisibleCheckBox = false;
    /**
     * Items checked while selection mode is on; after each change the whole list goes to
     * resultCheck, and it is emptied whenever setCheckboxVisible runs.
     */
    private final List<InventoryData> filterList = new ArrayList<>();

    /**
     * When true, checkboxes are disabled and any check change on an item not already in filterList
     * is ignored.
     */
    public boolean checkChangeReadTag = false;

    public SimpleInventoryItemListAdapter(Context context, SimpleInventoryReadActivity.ListChangedCallback myCallback) {
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.dataList = new ArrayList<>();

        this.mMyCallback = myCallback;
    }

    /**
     * Returns the live backing list itself, so changes made through it show only after
     * notifyDataSetChanged.
     */
    public List<InventoryData> getListSwap() {
        return dataList;
    }

    /**
     * With isManual false, the item is added only if its logical stock count is positive and its
     * read count is below it: 2 reads of 5 is added, 5 of 5 is not. With isManual true, it is
     * added unconditionally. flag true inserts at the top instead of appending.
     */
    public void addInventoryData(InventoryData data, boolean isManual, boolean flag) {
        if (!isManual) {
            if (data.getLogicalStockCount() > 0) {
                if (data.getReadCount() < data.getLogicalStockCount()) {
                    if (flag) {
                        dataList.add(0, data);
                    } else {
                        dataList.add(data);
                    }
                }

                // Runs whenever the stock count is positive, even when the item was not added; a
                // zero or negative count leaves both the list and the view untouched.
                notifyDataSetChanged();
            }
        }else {
            if (flag) {
                dataList.add(0, data);
            } else {
                dataList.add(data);
            }

            notifyDataSetChanged();
        }
    }

    // Removes items whose read count has reached the logical stock count
    public void removeData() {
        // The test is equality: an item read 3 times with stock 3 is dropped, but one read 4 times
        // with stock 3 stays. This method does not call notifyDataSetChanged, so the view shows
        // the change only on its next refresh.
        dataList.removeIf(data -> data.getReadCount() == data.getLogicalStockCount());
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id comes from the item's getId rather than from its position.
        return dataList.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final InventoryData data = dataList.get(i);

        SimpleInventoryItemListAdapter.ViewHolder holder;
        // A recycled row reuses the ViewHolder kept in its tag, so findViewById runs only once,
        // when a row is first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.list_inventory_list_row, viewGroup, false);

            final TextView manageCodeTv = view.findViewById(R.id.txt_manage_code);
            final TextView readCountTv = view.findViewById(R.id.txt_stock_count);
            final CheckBox checkBox = view.findViewById(R.id.inventory_chk);
            final TextView nameItemTv = view.findViewById(R.id.txt_item_name);
            holder = new SimpleInventoryItemListAdapter.ViewHolder();
            holder.manageCodeTv = manageCodeTv;
            holder.readCountTv = readCountTv;
            holder.checkBox = checkBox;
            holder.nameItemTv = nameItemTv;

            final LinearLayout nextLL = view.findViewById(R.id.ll_next);
            final LinearLayout dummyLL = view.findViewById(R.id.ll_dummy);
            holder.nextLL = nextLL;
            holder.dummyLL = dummyLL;
            view.setTag(holder);
        } else {
            holder = (SimpleInventoryItemListAdapter.ViewHolder) view.getTag();
        }

        String manageCode = data.getManageCode();
        holder.manageCodeTv.setText(manageCode);

        String itemName = data.getItemName();
        // A null or empty name hides the view with GONE, so it takes up no space in the row.
        if (itemName != null && itemName.length() > 0 ) {
            holder.nameItemTv.setVisibility(View.VISIBLE);
            holder.nameItemTv.setText(itemName);
        } else {
            holder.nameItemTv.setVisibility(View.GONE);
        }

        // Example: 3 reads with a stock count of 10 shows "3 / 10".
        String strPerItem = data.getReadCount() + " / " + data.getLogicalStockCount();
        holder.readCountTv.setText(strPerItem);

        // The listener is replaced on every bind because a recycled row may now show another item.
        // It is attached before setChecked below, so restoring the stored state also passes
        // through it, and its contains checks make that restore add or remove nothing when
        // filterList already matches.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // While checkChangeReadTag is set, only items already in filterList get past this
            // point.
            if (checkChangeReadTag && !filterList.contains(data)) {
                return;
            }

            final InventoryData inventoryData = dataList.get(i);
            // The limit is read from the INVENTORY_CONFIG_ITEM_AUTO_SELECT_LINE preference,
            // default "8". With that default, checking a ninth item shows a warning whose button
            // unchecks the box. This re-enters the listener with isChecked false and changes
            // nothing, because the item was never added.
            if (isChecked && !filterList.contains(inventoryData) && filterList.size() == Integer.parseInt(Util.getSharedPreferences(
                    mContext, "SECTION_RFID", "INVENTORY_CONFIG_ITEM_AUTO_SELECT_LINE", "8"
            ))) {
                Util.showCustomAlertDialog(mContext, mContext.getString(R.string.title_warn), "選択商品が多すぎます",
                        v -> buttonView.setChecked(false), null);
            } else {
                if (isChecked && !filterList.contains(inventoryData)) {
                    // The item's checked flag is kept in step with filterList so that a rebound
                    // row restores the right state.
                    inventoryData.setChecked(true);
                    LogUtil.logOutput(mContext, Log.VERBOSE, "filter add");
                    filterList.add(inventoryData);

                    if (mMyCallback != null) {
                        mMyCallback.resultCheck(filterList);
                    }
                } else if (!isChecked && filterList.contains(inventoryData)) {
                    inventoryData.setChecked(false);
                    LogUtil.logOutput(mContext, Log.VERBOSE, "filter del");
                    filterList.remove(inventoryData);

                    if (mMyCallback != null) {
                        mMyCallback.resultCheck(filterList);
                    }
                }
            }
        });

        // Restores the box from the item's stored flag after the listener is in place.
        holder.checkBox.setChecked(data.checked);
        if (isVisibleCheckBox) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.dummyLL.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.dummyLL.setVisibility(View.GONE);
        }

        holder.checkBox.setEnabled(!checkChangeReadTag);

        // Outside selection mode a tap opens the detail. The row is unclickable for 500 ms, so a
        // quick double tap sends only one request.
        holder.nextLL.setOnClickListener(v -> {
            if (!isVisibleCheckBox) {
                v.setClickable(false);
                new Handler().postDelayed(() -> v.setClickable(true), 500);

                Context ctx = v.getContext();

                if (mMyCallback != null) {
                    mMyCallback.sendItemDetail(ctx, data.getItemCode());
                }
            }
        });

        // In selection mode a long press opens the detail instead; returning false leaves the
        // event unconsumed.
        holder.nextLL.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isVisibleCheckBox) {
                    v.setClickable(false);
                    new Handler().postDelayed(() -> v.setClickable(true), 500);

                    Context ctx = v.getContext();

                    if (mMyCallback != null) {
                        mMyCallback.sendItemDetail(ctx, data.getItemCode());
                    }
                }

               return false;
            }
        });

        return view;
    }

    public void clear(){
        dataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Switching either way unchecks every item and empties filterList, so each selection starts
     * from nothing.
     */
    public void setCheckboxVisible(boolean flag) {
        isVisibleCheckBox = flag;
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i).setChecked(false);
        }

        filterList.clear();

        notifyDataSetChanged();
    }

    /**
     * Sets checkChangeReadTag and rebinds the rows so each checkbox's enabled state follows it;
     * visibility still depends only on setCheckboxVisible.
     */
    public void disableCheckboxVisible(boolean flag) {
        checkChangeReadTag = flag;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView manageCodeTv;
        TextView readCountTv;
        CheckBox checkBox;
        LinearLayout dummyLL;
        TextView nameItemTv;
        LinearLayout nextLL;
    }
}
