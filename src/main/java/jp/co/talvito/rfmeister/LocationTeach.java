/*
 * Start screen that shows the terminal's stored store code and name from preferences. It enables
 * store change only when the store master XML exists, and tenant change only in cloud mode. It
 * shows a notice from the system data XML when the current time falls inside the notice window.
 * Store change opens LocationAdjust and tenant change opens TenantAdjust; OK opens MainActivity
 * and closes this screen, and back does nothing. onResume rereads the code and name from
 * preferences so values saved by LocationAdjust appear on return, while button states and the
 * notice are set only once in initView.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LocationTeach extends BaseActivity {
    protected TextView mTvOwnLocationCode = null;
    protected TextView mTvOwnLocationName = null;
    protected TextView mTvTitleMess = null;
    protected TextView mTvMessage = null;
    protected ImageButton mBtnOK = null;
    protected ImageButton mBtnStorechange = null;
    protected ImageButton mBtnTenantchange = null;
    protected LinearLayout lnMess = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_teach);
        initView();
    }

    private void initView(){
        mTvOwnLocationCode =  findViewById(R.id.mTvOwnLocationCode);
        mTvOwnLocationName =  findViewById(R.id.mTvOwnLocationName);
        mTvTitleMess =  findViewById(R.id.mTvTitleMess);
        mTvMessage =  findViewById(R.id.mTvMessage);
        mBtnOK =  findViewById(R.id.mBtnOK);
        mBtnStorechange =  findViewById(R.id.mBtnStorechange);
        mBtnTenantchange =  findViewById(R.id.mBtnTenantchange);
        lnMess =  findViewById(R.id.lnMess);
        // The notice area starts hidden and is shown only when getDataSystemFile finds a current
        // notice.
        lnMess.setVisibility(View.GONE);

        String str_location = Util.getSharedPreferences(this,
                "SECTION_RFID",
                "KEY_TERMINAL_LOCATION",
                "");
        // An empty stored code shows "マスタ未取得"; if the store XML exists it is replaced below by
        // "未設定", so with no code but a loaded master the label reads "未設定".
        if (str_location.length() == 0) {
            str_location = "マスタ未取得";
        }
        // Cloud mode comes from a preference whose default is a bool resource; without it the
        // tenant button is disabled.
        if (!Util.getBooleanSharedPreferences(mContext,
                "SECTION_RFID",
                "KEY_CLOUD_MODE",
                getResources().getBoolean(R.bool.dft_value_cloud_mode))) {
            // Disabled buttons are also drawn at half opacity, and fully opaque when enabled.
            mBtnTenantchange.setAlpha(0.5f);
            mBtnTenantchange.setEnabled(false);
        } else {
            mBtnTenantchange.setAlpha(1f);
            mBtnTenantchange.setEnabled(true);
        }
        if (new File(mApp.getSaveFileMaster()+"/店舗.xml").exists()) {
            mBtnStorechange.setEnabled(true);
            mBtnStorechange.setAlpha(1f);
            if (str_location.equals("マスタ未取得")) {
                str_location = "未設定";
            }
        } else {
            mBtnStorechange.setEnabled(false);
            mBtnStorechange.setAlpha(0.5f);
        }
        mTvOwnLocationCode.setText(str_location);
        // The stored store name is shown as is, even when empty.
        str_location = Util.getSharedPreferences(this,
                "SECTION_RFID",
                "CONFIG_ITEM_TERMINALLOCATION",
                "");
        mTvOwnLocationName.setText(str_location);

        getDataSystemFile();

        mBtnStorechange.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "mBtnStorechange click");
            Intent intent =  new Intent(this, LocationAdjust.class);
            // LocationAdjust writes the new code and name to preferences; onResume shows them when
            // this screen returns to the front.
            startActivity(intent);
        });
        mBtnTenantchange.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "mBtnTenantchange click");
            Intent intent =  new Intent(this, TenantAdjust.class);
            startActivity(intent);
        });
        mBtnOK.setOnClickListener(v -> {
            LogUtil.logOutput(mContext, 2, "LocationTeach mBtnOK click");
            Intent intent =  new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing here removes this screen from the back stack after MainActivity opens.
            finish();
        });
    }

    private void getDataSystemFile() {
        File file = new File(mApp.getSaveFileMaster() + "/システムデータ.xml");
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file.getPath());
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource((fis)));
                document.getDocumentElement().normalize();
                // Each element overwrites the three values, so only the last IosAppInfoItems
                // element is used.
                NodeList nodeList = document.getElementsByTagName("IosAppInfoItems");
                String startDate = "";
                String endDate = "";
                String comment = "";
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        startDate = getValue("SysmessIosStartDate", element);
                        endDate = getValue("SysmessIosEndDate", element);
                        comment = getValue("SysmessIosMessage", element);
                    }
                }
                // The strings are parsed with the pattern above; a parse failure throws and is
                // caught below, leaving the notice hidden.
                Date d1 = sdf.parse(startDate);
                Date d2 = sdf.parse(endDate);
                if (startDate.length() == 0 || endDate.length() == 0 || comment.length() == 0) {
                    return;
                }
                // The notice shows only when now is strictly after the start and strictly before
                // the end; a time equal to either bound counts as outside.
                int currentDate_Start = (new Date()).compareTo(d1);
                int currentDate_End = (new Date()).compareTo(d2);
                if (currentDate_Start > 0 && currentDate_End < 0) {
                    lnMess.setVisibility(View.VISIBLE);
                    mTvMessage.setVisibility(View.VISIBLE);
                    comment = "お知らせ: " + comment;
                    mTvMessage.setText(comment);
                } else {
                    lnMess.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty body, so the hardware back key does nothing on this screen.
     */
    @Override
    public void onBackPressed(){
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 画面表示のみ更新
        if (mTvOwnLocationCode != null && mTvOwnLocationName != null) {
            String str_location = Util.getSharedPreferences(this,
                    "SECTION_RFID",
                    "KEY_TERMINAL_LOCATION",
                    "");
            if (str_location.length() == 0) {
                str_location = "マスタ未取得";
            }
            if (new File(mApp.getSaveFileMaster()+"/店舗.xml").exists()) {
                if (str_location.equals("マスタ未取得")) {
                    str_location = "未設定";
                }
            }
            mTvOwnLocationCode.setText(str_location);
            str_location = Util.getSharedPreferences(this,
                    "SECTION_RFID",
                    "CONFIG_ITEM_TERMINALLOCATION",
                    "");
            mTvOwnLocationName.setText(str_location);
        }
    }
}
