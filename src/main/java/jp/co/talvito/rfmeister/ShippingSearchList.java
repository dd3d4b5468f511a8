/*
 * Lists the locations passed in the "data" extra, sorted by code, and skips those without an area
 * name. Tapping a row opens the reading screen chosen by the "screen" extra. It passes the row as
 * the location, along with an area built from that row's own area fields. A 1001 result from that
 * screen is returned to the caller and closes this list.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Comparator;

import jp.co.talvito.rfmeister.adapter.ShippingSearchLocationListAdapter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.data.LocationMasterItems;

public class ShippingSearchList extends BaseActivity {

    protected ListView mListView = null;
    private ShippingSearchLocationListAdapter mItemListAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shipping_search_list);
        initView();
        setTitleBar(R.color.colorTitleBarBgShipment, "移動出荷");
    }

    private void initView() {
        mBtnReturn = findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                LogUtil.logOutput(mContext, 2, "戻るボタンClick");
                finish();
            });
        }

        mListView = findViewById(R.id.list_records);
        mItemListAdapter = new ShippingSearchLocationListAdapter(this, R.layout.list_shipping_search_row);
        ArrayList<LocationMasterItems> dataList = (ArrayList<LocationMasterItems>) getIntent().getSerializableExtra("data");

        if (dataList != null) {
            // Sorts the received list in place, ascending by numeric location code; for example,
            // codes 120, 7, 45 become 7, 45, 120.
            dataList.sort(Comparator.comparingInt(LocationMasterItems::getLocationCode));

            for (int i = 0; i <= dataList.size() - 1; i++) {
                // Rows whose area name is null or the text "null" are left out. Such rows have an
                // area code with no entry in the area file.
                if (dataList.get(i).getNameArea() == null || dataList.get(i).getNameArea().equals("null")) {
                    continue;
                }
                mItemListAdapter.add(dataList.get(i));
            }
            mListView.setAdapter(mItemListAdapter);
            mItemListAdapter.notifyDataSetChanged();
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds only the rows with an area name, so take the row from the adapter
                LocationMasterItems selected = (LocationMasterItems) parent.getItemAtPosition(position);
                // Builds the area passed on from the tapped row's own area code and name rather
                // than the area chosen earlier. That way, a row found under "all areas" still
                // carries its real area.
                LocationMasterItems dataAllArena = new LocationMasterItems();
                dataAllArena.setLocationCode(selected.getLocationArea());
                dataAllArena.setLocationName(selected.getNameArea());
                // "box" leads to SSCC reading, and any other value leads to per-item reading.
                if (getIntent().getStringExtra("screen").equals("box")) {
                    Intent intent = new Intent(ShippingSearchList.this, ShippingReadSSCC.class).putExtra("screen", "box").
                            putExtra("data_arena", dataAllArena).
                            putExtra("data", selected);
                    startActivityForResult(intent, 1001);
                } else {
                    Intent intent = new Intent(ShippingSearchList.this, ShippingRead.class).putExtra("screen", "each").
                            putExtra("data_arena", dataAllArena).
                            putExtra("data", selected);
                    startActivityForResult(intent, 1001);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning 1001 lets the search screen before this one close too.
        if (resultCode == 1001) {
            setResult(1001);
            finish();
        }
    }
}
