/*
 * Runs the shipment search screen: the user picks an area from a spinner, then finds a location
 * either by part of its name (results go to ShippingSearchList) or by its exact code (goes
 * straight to a reading screen). The area list comes from the area XML file, and locations come
 * from the store XML file. dataContainArena must be filled by initView before getDataLocationCode
 * runs, because both location loaders take area names from it. A result code of 1001 from any
 * screen started here is passed back up and closes this screen too.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.talvito.rfmeister.adapter.InventoryLocationListAdapter;
import jp.co.talvito.rfmeister.common.LogUtil;
import jp.co.talvito.rfmeister.common.Util;
import jp.co.talvito.rfmeister.data.LocationMasterItems;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ShippingSeach extends BaseActivity{

    RadioButton mBtnItemCode;
    RadioButton mBtnItemName;
    ImageView mBtnOK;
    EditText mEdtCode;
    Spinner spinArena;

    /**
     * Locations in the area selected in the spinner, keyed by the LocationCode text exactly as
     * written in the XML; refilled on every spinner selection and used only by the name search.
     */
    HashMap<String, LocationMasterItems> dataContainLocation = new HashMap<>();
    /**
     * Every location in the store file regardless of area, keyed by the raw LocationCode text;
     * filled once by getDataLocationCode and used only by the code search, so the typed code must
     * match that text character for character.
     */
    HashMap<String, LocationMasterItems> dataContainLocationCompareCode = new HashMap<>();

    /**
     * Area code to area name, read from the area file; a location whose LocationType has no entry
     * here gets a null area name.
     */
    HashMap<Integer , String> dataContainArena = new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shipping_seach);
        setTitleBar(R.color.colorTitleBarBgShipment, "移動出荷");

        // Without a terminal location setting, the screen shows an error whose dismissal finishes
        // the activity, and the return skips initView so no listeners or data are set up.
        String sLocation = Util.getSharedPreferences(mContext, "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        if (sLocation.equals("")) {
            String errorMessage = "エラーコード：308\n端末設置場所が設定されていません。\n確認コード：0-0";

            LogUtil.logOutput(mContext, 2, errorMessage);
            Util.showCustomAlertDialog(mContext, "", errorMessage, v -> finish(), null);

            return;
        }

        // initView fills dataContainArena before getDataLocationCode reads from it; reversing
        // these calls would leave every area name null.
        initView();
        getDataLocationCode();
    }

    private void initView() {
        mBtnReturn = findViewById(R.id.btn_back);
        if (mBtnReturn != null) {
            mBtnReturn.setOnClickListener(v -> {
                LogUtil.logOutput(mContext, 2, "戻るボタンClick");
                finish();
            });
        }

        mBtnItemCode = findViewById(R.id.btn_item_code);
        mBtnItemName = findViewById(R.id.btn_item_name);
        mEdtCode = findViewById(R.id.edt_code);

        // The two radio buttons switch the keyboard: digits for a code search, free text for a
        // name search.
        mBtnItemCode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mEdtCode.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        });

        mBtnItemName.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mEdtCode.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        });

        spinArena = findViewById(R.id.spinArena);
        dataContainArena.clear();
        // If the area file is missing, the else branch gives the spinner only the "all" entry, so
        // every search covers all locations.
        File mFile = new File(mApp.getSaveFileMaster() + "/" + "エリア" + ".xml");
        if (mFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(mFile.getPath());
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(new InputSource(fis));
                doc.getDocumentElement().normalize();
                NodeList nodeListArea = doc.getElementsByTagName("AreaMasterItems");
                InventoryLocationListAdapter locationAdapter = new InventoryLocationListAdapter(mContext);
                LocationMasterItems allData = new LocationMasterItems();
                // Code -1 is the "all areas" marker; onItemSelected tests for it to skip area
                // filtering.
                allData.setLocationCode(-1);
                allData.setLocationName(getString(R.string.shipping_all));
                locationAdapter.add(allData);
                for (int i = 0; i < nodeListArea.getLength(); i++) {
                    Node nNode = nodeListArea.item(i);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;

                        LocationMasterItems locationData = new LocationMasterItems();
                        locationData.setLocationCode(Integer.parseInt(getValue("AreaCode", eElement)));
                        locationData.setLocationName(getValue("AreaName", eElement));

                        // The area code is stored as an Integer, so later lookups with
                        // getLocationArea() match it by numeric value.
                        dataContainArena.put(Integer.parseInt(getValue("AreaCode", eElement)),getValue("AreaName", eElement));
                        locationAdapter.add(locationData);
                    }
                }
                locationAdapter.setDropDownViewResource(R.layout.spinner_location_dropdown_item);
                spinArena.setAdapter(locationAdapter);
            } catch (ParserConfigurationException | IOException | SAXException e) {
                // On a parse or read failure the exception is only printed and setAdapter is never
                // reached, so the spinner stays empty.
                e.printStackTrace();
            }
        } else {
            InventoryLocationListAdapter locationAdapter = new InventoryLocationListAdapter(mContext);
            LocationMasterItems allData = new LocationMasterItems();
            allData.setLocationCode(-1);
            allData.setLocationName(getString(R.string.shipping_all));
            locationAdapter.add(allData);
            locationAdapter.setDropDownViewResource(R.layout.spinner_location_dropdown_item);
            spinArena.setAdapter(locationAdapter);
        }

        spinArena.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clearing first means the map holds only the current area's locations, never a
                // mix from earlier selections.
                dataContainLocation.clear();
                try {
                    LocationMasterItems dataArena = (LocationMasterItems) spinArena.getSelectedItem();
                    // The store file is parsed again on every selection rather than filtering
                    // dataContainLocationCompareCode.
                    File mFile = new File(mApp.getSaveFileMaster() + "/" + "店舗" + ".xml");
                    FileInputStream fis = new FileInputStream(mFile.getPath());
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document doc = db.parse(new InputSource(fis));
                    doc.getDocumentElement().normalize();
                    NodeList nodeListAll = doc.getElementsByTagName("LocationMasterItems");

                    if (dataArena.getLocationCode() != -1) { // 選択中のエリアコードが -1 (全体) 以外
                        for (int i = 0; i < nodeListAll.getLength(); i++) {
                            Node nNode = nodeListAll.item(i);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;
                                // A location belongs to an area when its LocationType equals the
                                // area code; for example, selecting area 3 keeps only elements
                                // whose LocationType is 3.
                                if (Integer.parseInt(getValue("LocationType", eElement)) == dataArena.getLocationCode()) {
                                    LocationMasterItems locationData = new LocationMasterItems();
                                    locationData.setLocationCode(Integer.parseInt(getValue("LocationCode", eElement)));
                                    locationData.setLocationName(getValue("LocationName", eElement));
                                    locationData.setLocationArea(Integer.parseInt(getValue("LocationType", eElement)));
                                    locationData.setNameArea(dataContainArena.get(locationData.getLocationArea()));
                                    // A later element with the same LocationCode text replaces an
                                    // earlier one.
                                    dataContainLocation.put(getValue("LocationCode", eElement), locationData);
                                }
                            }
                        }
                    } else {
                        // With "all" selected, every element is kept, with no area check.
                        for (int i = 0; i < nodeListAll.getLength(); i++) {
                            Node nNode = nodeListAll.item(i);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;
                                LocationMasterItems locationData = new LocationMasterItems();
                                locationData.setLocationCode(Integer.parseInt(getValue("LocationCode", eElement)));
                                locationData.setLocationName(getValue("LocationName", eElement));
                                locationData.setLocationArea(Integer.parseInt(getValue("LocationType", eElement)));
                                locationData.setNameArea(dataContainArena.get(locationData.getLocationArea()));
                                dataContainLocation.put(getValue("LocationCode", eElement), locationData);
                            }
                        }
                    }
                } catch (ParserConfigurationException | IOException | SAXException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mBtnOK = findViewById(R.id.btn_ok);
        mBtnOK.setOnClickListener(view -> {
            ArrayList<LocationMasterItems> dataList = new ArrayList<>();
            LocationMasterItems dataArena = (LocationMasterItems) spinArena.getSelectedItem();
            // Name search: an empty field gives an error; otherwise each location in the current
            // area whose name contains the typed text is collected. For example, "North" matches
            // "North Gate" and "Northside". An empty result list is still passed on.
            if (mBtnItemName.isChecked()) { // チェックが入ってる時 店舗名
                if (mEdtCode.getText().toString().length() == 0) {
                    String errorMsg = "店舗名が未入力です。";

                    LogUtil.logOutput(mContext, 2, errorMsg);
                    Util.showCustomAlertDialog(mContext, "", errorMsg, null, null);
                } else {
                    for (String key : dataContainLocation.keySet()) {
                        LocationMasterItems data = dataContainLocation.get(key);
                        if (data != null) {
                            if (data.getLocationName().contains(mEdtCode.getText().toString())) {
                                dataList.add(dataContainLocation.get(key));
                            }
                        }
                    }

                    Intent intent = new Intent(ShippingSeach.this, ShippingSearchList.class);
                    intent.putExtra("screen", getIntent().getStringExtra("screen"));
                    // The spinner's area entry travels with the list, even when it is the -1 "all"
                    // entry.
                    intent.putExtra("data_arena", dataArena);
                    intent.putExtra("data", dataList);
                    startActivityForResult(intent, 1001);

                }

            } else { // 店舗コード
                // Code search rejects more than five characters or any non-numeric text. For
                // example, "123456" (six characters) and "12a" both fail, while an empty field
                // passes and then fails the lookup below unless a location has an empty code.
                if ((mEdtCode.getText().toString().length() > 5) || (mEdtCode.getText().toString().length() > 0 && Util.isNotNumber(mEdtCode.getText().toString()))) {

                    String errorMsg = "店舗コードは5桁以内の数値を入力してください。";

                    LogUtil.logOutput(mContext, 2, errorMsg);
                    Util.showCustomAlertDialog(mContext, "", (errorMsg), null, null);
                } else {
                    LocationMasterItems data;

                    // The lookup uses the full location map, so it ignores the area chosen in the
                    // spinner.
                    if (dataContainLocationCompareCode.containsKey(mEdtCode.getText().toString())) {
                        data = dataContainLocationCompareCode.get(mEdtCode.getText().toString());
                        if (data == null) {
                            String errorMsg = "該当する店舗がありません。";

                            LogUtil.logOutput(mContext, 2, errorMsg);
                            Util.showCustomAlertDialog(mContext, "", (errorMsg), null, null);
                            return;
                        }
                    } else {
                        String errorMsg = "該当する店舗がありません。";

                        LogUtil.logOutput(mContext, 2, errorMsg);
                        Util.showCustomAlertDialog(mContext, "", (errorMsg), null, null);
                        return;
                    }

                    // The "screen" extra from the caller picks the next step: "box" opens SSCC
                    // reading, and any other value opens per-item reading.
                    if (getIntent().getStringExtra("screen").equals("box")) {
                        Intent intent = new Intent(ShippingSeach.this, ShippingReadSSCC.class);
                        intent.putExtra("screen", "box");
                        intent.putExtra("data_arena", dataArena);
                        intent.putExtra("data", data);
                        startActivityForResult(intent, 1001);
                    } else {
                        Intent intent = new Intent(ShippingSeach.this, ShippingRead.class);
                        intent.putExtra("screen", "each");
                        intent.putExtra("data_arena", dataArena);
                        intent.putExtra("data", data);
                        startActivityForResult(intent, 1001);
                    }

                }
            }
        });
    }

    /**
     * Builds the code-lookup map from every location in the store file, taking area names from
     * dataContainArena. Any exception, including a non-numeric code, is printed and ends the loop,
     * leaving only the locations read before it.
     */
    private void getDataLocationCode() {
        try {
            dataContainLocationCompareCode.clear();
            LocationMasterItems data;
            File mFile = new File(mApp.getSaveFileMaster() + "/" + "店舗" + ".xml");
            FileInputStream fis = new FileInputStream(mFile.getPath());
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(new InputSource(fis));
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("LocationMasterItems");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node nNode = nodeList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    data = new LocationMasterItems();
                    data.setLocationCode(Integer.parseInt(getValue("LocationCode", eElement)));
                    data.setLocationName(getValue("LocationName", eElement));
                    data.setLocationArea(Integer.parseInt(getValue("LocationType", eElement)));
                    data.setNameArea(dataContainArena.get(data.getLocationArea()));
                    dataContainLocationCompareCode.put(getValue("LocationCode", eElement), data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A downstream screen that finishes with 1001 makes this screen return 1001 and close as
        // well, unwinding the whole search chain.
        if (resultCode == 1001) {
            setResult(1001);
            finish();
        }
    }
}
