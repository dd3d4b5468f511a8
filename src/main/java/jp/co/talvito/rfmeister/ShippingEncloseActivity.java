/*
 * Shipping menu with two image buttons, box and each, that open the next shipping screen and close
 * along with it. Both buttons read the KEY_SEARCH_TYPE_SHIPPING flag to choose between
 * ShippingSeach and ShippingSelect, pass the mode as the screen extra and start it with request
 * code 1001. When that child returns result 1001, this screen sets the same result and finishes,
 * so the close passes back up the stack.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;

public class ShippingEncloseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_enclose);
        initView();
        setTitleBar(R.color.colorTitleBarBgShipment, "移動出荷");
    }

    private void initView() {
        mBtnReturn = findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                LogUtil.logOutput(mContext, Log.VERBOSE, "戻るボタンClick");
                finish();
            });
        }

        ImageView btn_shipment_box = findViewById(R.id.btn_shipment_box);
        btn_shipment_box.setOnClickListener(view -> {
            if (isFastDoubleClick()) return;
            // The flag defaults to false when unset and is read on each tap, so a changed setting
            // applies at once; true opens the search screen, false the selection screen.
            boolean skipFlg = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_SEARCH_TYPE_SHIPPING", false);
            if (skipFlg) {
                Intent intent = new Intent(this, ShippingSeach.class);
                intent.putExtra("screen", "box");
                startActivityForResult(intent, 1001);
            } else {
                Intent intent = new Intent(this, ShippingSelect.class);
                intent.putExtra("screen", "box");
                startActivityForResult(intent, 1001);
            }
        });
        ImageView btn_shipment_each = findViewById(R.id.btn_shipment_each);
        btn_shipment_each.setOnClickListener(view -> {
            if (isFastDoubleClick()) return;
            // Same routing as the box button, with the screen extra set to each.
            boolean skipFlg = Util.getBooleanSharedPreferences(this, "SECTION_RFID", "KEY_SEARCH_TYPE_SHIPPING", false);
            if (skipFlg) {
                Intent intent = new Intent(this, ShippingSeach.class);
                intent.putExtra("screen", "each");
                startActivityForResult(intent, 1001);
            } else {
                Intent intent = new Intent(this, ShippingSelect.class);
                intent.putExtra("screen", "each");
                startActivityForResult(intent, 1001);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 1001 is passed on; any other result code leaves this menu open.
        if (resultCode == 1001) {
            setResult(1001);
            finish();
        }
    }

}
