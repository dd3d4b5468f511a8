/*
 * Lets the user type a store code, shows the matching store name from the store master XML as they
 * type, and on OK saves the code and name to preferences. getData fills the code-to-name map once,
 * during initView and before the text watcher is attached; the watcher and the OK button both
 * check input against that map. When an OK is accepted, the 理論在庫 master data (its rows through the
 * DAO and its XML file) is removed before the new location is stored, and the screen then
 * finishes.
 */
package jp.co.talvito.rfmeister;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.DAOMasterUpdate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LocationAdjust  extends BaseActivity{
    private EditText edt_code;
    private TextView mTvOwnLocationName;
    /**
     * Maps each store code to its name; it stays empty when the XML is missing or fails to parse,
     * and then every code is rejected.
     */
    private final HashMap<String, String> dataLocation = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_adjust);
        initView();
        setTitleBar(R.color.colorTitleBarBgMain, "店舗確認");
    }

    private void initView(){
        edt_code = (EditText) findViewById(R.id.edt_code);
        mTvOwnLocationName = (TextView) findViewById(R.id.mTvOwnLocationName);
        mBtnReturn = (ImageButton) findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> finish());
        }
        ImageButton mBtnOK = (ImageButton) findViewById(R.id.mBtnOK);
        mBtnOK.setOnClickListener(v -> {
            // The lookup needs an exact match of the typed text; an unknown or partial code goes
            // to the error dialog and nothing is saved.
            if (dataLocation.get(edt_code.getText().toString()) != null) {
                String file_name = mApp.getSaveFileMaster()+"/理論在庫.xml";
                File file = new File(file_name);
                if (file.exists()){
                    // Rows selected by this name are deleted through the DAO first, then the file
                    // itself; the log line is written only when the file delete succeeds.
                    DAOMasterUpdate.deleteSelect(mContext,"理論在庫");
                    if (file.delete()){
                        LogUtil.logOutput(this, 2,"delete file success LocationAdjust");
                    }
                }
                // The code and its name are stored under two separate preference keys; the name
                // comes from the map, not from the label.
                Util.setSharedPreferences(this,
                        "SECTION_RFID",
                        "KEY_TERMINAL_LOCATION",
                        edt_code.getText().toString());
                Util.setSharedPreferences(this,
                        "SECTION_RFID",
                        "CONFIG_ITEM_TERMINALLOCATION",
                        dataLocation.get(edt_code.getText().toString()));
                finish();
            } else {
                Util.showCustomAlertDialog(this,
                        getString(R.string.title_error),
                        "該当する店舗が存在しません。",
                        null,
                        null);
                LogUtil.logOutput(this, 1,"該当する店舗が存在しません。");
            }
        });
        // The map is filled before the watcher is attached, so the first edit is already checked
        // against loaded data.
        getData();
        edt_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an exact key match shows a name; any other text, including a prefix of a
                // valid code, clears the label.
                if (null != s && dataLocation.containsKey(s.toString())) {
                    mTvOwnLocationName.setText(dataLocation.get(s.toString()));
                } else {
                    mTvOwnLocationName.setText("");
                }
            }
        });
    }

    private void getData() {
        File file = new File(mApp.getSaveFileMaster()+"/店舗.xml");
        if (file.exists()){
            try {
                FileInputStream fis = new FileInputStream(file.getPath());
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource((fis)));
                document.getDocumentElement().normalize();
                NodeList nodeList = document.getElementsByTagName("LocationMasterItems");
                for (int i = 0; i < nodeList.getLength() ;i++){
                    Node node = nodeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        // If two elements share a LocationCode, the later one's name overwrites
                        // the earlier one's.
                        dataLocation.put(getValue("LocationCode", element), getValue("LocationName",element));
                    }
                }
            } catch (ParserConfigurationException | IOException | SAXException e) {
                e.printStackTrace();
            }
        }
    }
}
