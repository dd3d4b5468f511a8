/*
 * Drives the simple inventory creation list, where each row shows a manage code, an optional item
 * name, a read count, a selection checkbox and a next button. Selected items are kept in
 * filterList, up to a limit read from preferences that defaults to 8, and every change to the
 * selection is reported through resultCheck. setCheckboxVisible shows or hides the checkboxes and
 * clears all selections. disableCheckboxVisible sets checkChangeReadTag, which disables the
 * checkboxes and makes the listener ignore changes to unselected items. The next button sends the
 * item code to sendItemDetail, with a 500 ms lock against repeat taps.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.talvito.rfmeister.R;
import jp.co.talvito.rfmeister.SimpleInventoryCreateDataInventory;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.InventoryData;

public class SimpleInventoryCreateDataItemListAdapter extends BaseAdapter {
    private final List<InventoryData> dataList;
    /**
     * Read in getView and changed only by setCheckboxVisible.
     */
    private boolean isVisibleCheckBox = false;
    private final LayoutInflater inflater;
    private final Context mContext;
    final SimpleInventoryCreateDataInventory.ListChangedCallback mMyCallback;
    /**
     * Holds the selected items in the order they were ticked. It must stay in step with each
     * item's checked flag, which getView uses to restore the tick when a row is bound.
     */
    private final List<InventoryData> filterList = new ArrayList<>();

    /**
     * Set through disableCheckboxVisible. While it is true, checkboxes are drawn disabled.
     */
    public boolean checkChangeReadTag = false;


    public SimpleInventoryCreateDataItemListAdapter(Context context, SimpleInventoryCreateDataInventory.ListChangedCallback listChangedCallback) {
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataList = new ArrayList<>();
        mMyCallback = listChangedCallback;
    }

    public List<InventoryData> getListSwap() {
        return dataList;
    }

    /**
     * A scanned item goes to index 0, so [A, B] becomes [C, A, B]. Otherwise the item is appended.
     * Selection is held by reference, so shifting positions does not lose any ticks.
     */
    public void addInventoryData(InventoryData itemCode, boolean isScan) {
        if (isScan) { // スキャンした時だけ先頭に入れる
            dataList.add(0, itemCode);
        } else {
            dataList.add(itemCode);
        }
        notifyDataSetChanged();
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
        // The row id is the item's own id.
        return dataList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // リスト1行データ
        final InventoryData inventoryData = dataList.get(position);

        // Viewを再利用したり、findViewByIdを省略して軽くするテクニック
        // ViewHolder pattern

        ViewHolder holder;
        // A new row inflates the layout and caches every child view in a holder. A recycled row
        // reads the holder back from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_simple_inventory_create_data_list_row, parent, false);

            // ID記憶
            TextView mCode = convertView.findViewById(R.id.txt_manage_code);
            TextView mCount = convertView.findViewById(R.id.txt_stock_count);
            CheckBox mCheckBox = convertView.findViewById(R.id.inventory_chk);

            TextView nameItem = convertView.findViewById(R.id.txt_item_name);


            ImageView allowBtn = convertView.findViewById(R.id.btn_allow);

            holder = new ViewHolder();
            holder.manageCodeTv = mCode;
            holder.readCountTv = mCount;
            holder.checkBox = mCheckBox;

            holder.nameItemTv = nameItem;


            holder.allowIv = allowBtn;
            LinearLayout nextLL = convertView.findViewById(R.id.ll_next);
            LinearLayout dummyLL = convertView.findViewById(R.id.ll_dummy);
            holder.nextLL = nextLL;
            holder.dummyLL = dummyLL;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 次へアイコンは常に表示
        holder.allowIv.setVisibility(View.VISIBLE);

        // 管理コード
        final String sManageCode = inventoryData.getManageCode();
        holder.manageCodeTv.setText(sManageCode);

        // 商品名
        String sItemName = inventoryData.getItemName();
        // A null or empty name hides the name view. VISIBLE must be set again explicitly because
        // recycled rows may be hidden.
        if (sItemName != null && sItemName.length() > 0) {
            holder.nameItemTv.setVisibility(View.VISIBLE);
            holder.nameItemTv.setText(sItemName);
        } else {
            holder.nameItemTv.setVisibility(View.GONE);
        }

        // Concatenating with "" turns the count into text instead of a resource id.
        String sReadCount = "" + inventoryData.getReadCount();
        holder.readCountTv.setText(sReadCount);

        // CheckBox
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // 読取中は選択済み以外のチェック変更を無視する
            if (checkChangeReadTag) {
                // While reading, any change to an item outside the selection is dropped. This also
                // covers the programmatic setChecked during binding.
                if (!filterList.contains(inventoryData)) {
                    return;
                }
            }

            // Re-reads the item by position when the event fires. This is the same object as
            // inventoryData unless the list changed between bind and click.
            InventoryData item = dataList.get(position);

            // 選択件数を制限値以上にしない
            if (isChecked && !filterList.contains(item) &&
                    filterList.size() == Integer.parseInt(Util.getSharedPreferences(mContext, "SECTION_RFID", "INVENTORY_CONFIG_ITEM_AUTO_SELECT_LINE", "8"))) {
                Util.showCustomAlertDialog(mContext, mContext.getString(R.string.title_warn),
                        "選択商品が多すぎます", dialog -> buttonView.setChecked(false), null);

            } else if (isChecked && !filterList.contains(item)) {
                // The flag is set on the item so that a later rebind restores the tick.
                item.setChecked(true);
                LogUtil.logOutput(mContext, Log.VERBOSE, "filter add");
                filterList.add(item);
                if (mMyCallback != null) {
                    // Passes the live filterList to the callback, not a copy.
                    mMyCallback.resultCheck(filterList);
                }
            } else if (!isChecked && filterList.contains(item)) {
                item.setChecked(false);
                LogUtil.logOutput(mContext, Log.VERBOSE, "filter del");
                filterList.remove(item);
                if (mMyCallback != null) {
                    mMyCallback.resultCheck(filterList);
                }
            }
        });
        // Restores the tick from the item's flag, which runs the listener set just above.
        holder.checkBox.setChecked(inventoryData.checked);

        if (isVisibleCheckBox) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.dummyLL.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.dummyLL.setVisibility(View.GONE);
        }
        // The checkbox is disabled while reading, in addition to the ignore check inside the
        // listener.
        holder.checkBox.setEnabled(!checkChangeReadTag);


        // The listener is rebound on every bind so that it captures this row's item code.
        holder.nextLL.setOnClickListener(v -> {
            // 対策その1：クリックを一定時間無効化する方法
            // 以降のクリックを無効化
            v.setClickable(false);

            // 一定時間経過後に、再度クリックを有効化
            new Handler().postDelayed(() -> v.setClickable(true), 500);

            final Context context = v.getContext();

            if (mMyCallback != null) {
                mMyCallback.sendItemDetail(context, inventoryData.getItemCode());
            }
        });

        return convertView;
    }

    public void clear() {
        // Both lists are emptied, so no selection survives for removed items. resultCheck is not
        // called here.
        dataList.clear();
        filterList.clear();
        notifyDataSetChanged();
    }

    /***
     * チェックボタンの表示有無
     * @param visible true:表示 false:非表示
     */
    public void setCheckboxVisible(boolean visible) {
        // Whether the checkboxes are being shown or hidden, every item's flag and the selection
        // are reset. resultCheck is not called.
        isVisibleCheckBox = visible;
        //全ての要素においてチェックを外す
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i).setChecked(false);
        }
        filterList.clear();
        notifyDataSetChanged();
    }

    /***
     * チェックボックスの操作可否を切り替える
     * @param isDisable true:操作不可 false:操作可
     */
    public void disableCheckboxVisible(boolean isDisable) {
        // Only the flag changes, and the existing selection is kept. The redraw applies the
        // enabled state to the visible rows.
        checkChangeReadTag = isDisable;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        // 管理コード
        TextView manageCodeTv;
        // 読取数
        TextView readCountTv;
        // 商品名
        TextView nameItemTv;
        //次へボタン
        LinearLayout nextLL;

        //選択チェックボックス
        CheckBox checkBox;
        //選択チェックボックス非表示時のズレ補正用
        LinearLayout dummyLL;

        //次へアイコン
        ImageView allowIv;
    }
}
