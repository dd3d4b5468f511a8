/*
 * Lets the user choose an area and then a location, then opens a reading screen chosen by the
 * "screen" extra. initView first requires a saved terminal location. It fills the area spinner
 * from one XML master file, always starting with an "all" entry, and rebuilds the location spinner
 * from a second XML file whenever the area changes. A cover spinner sits over the real location
 * spinner until it is touched, and the OK button will not continue until that swap has happened.
 * When the child screen returns result code 1001, this screen passes it back and closes as well.
 */
package jp.co.talvito.rfmeister;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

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

public class ShippingSelect extends BaseActivity {


    /**
     * spinLocation2 covers spinLocation until the user touches it. The touch and area-change
     * handlers swap their visibility, so only one of the two is shown at a time.
     */
    Spinner spinArena,spinLocation,spinLocation2;
    /**
     * Holds the last item reported by the location spinner's listener, which is the only place
     * that writes it. It is sent to the next screen as the "data" extra.
     */
    LocationMasterItems selectedLocationItem;
    /**
     * Holds the area selected at the moment OK is pressed and is sent as "data_arena". The area
     * listener declares its own local variable with this name and does not touch this field.
     */
    LocationMasterItems dataArena;

    boolean firstB = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shipping_select);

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

        spinLocation = findViewById(R.id.spinLocation);
        spinArena = findViewById(R.id.spinArena);
        spinLocation2 = findViewById(R.id.spinLocation2);

        // An empty terminal location, which is also the default when the preference is absent,
        // blocks the screen. The dialog's button finishes the activity, and the early return
        // leaves the spinners with no adapters or listeners.
        String terminalLocation = Util.getSharedPreferences(mContext,
                "SECTION_RFID", "KEY_TERMINAL_LOCATION", "");
        if(terminalLocation.equals("")) {
            Util.showCustomAlertDialog(mContext, "",
                    getString(R.string.err_shipment_msg_007), view -> finish(), null);
            return;
        }

        // Each AreaMasterItems element in the area master becomes one entry holding its AreaCode
        // and AreaName. If the file is missing or a parser exception is caught, spinArena keeps no
        // adapter and the block below supplies one.
        File xml = new File(mApp.getSaveFileMaster()+"/エリア.xml");
        if(xml.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(xml.getPath());
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(new InputSource(inputStream));
                document.getDocumentElement().normalize();
                NodeList nList = document.getElementsByTagName("AreaMasterItems");
                InventoryLocationListAdapter adapterLocationMaster = new InventoryLocationListAdapter(mContext);
                // Code -1 marks the leading "all" entry, which the area listener treats as no
                // filter on locations.
                LocationMasterItems loc1 = new LocationMasterItems();
                loc1.setLocationCode(-1);
                loc1.setLocationName(getString(R.string.shipping_all));
                adapterLocationMaster.add(loc1);
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Node nNode = nList.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;
                        LocationMasterItems data = new LocationMasterItems();
                        // AreaCode is parsed as an int because the area listener later compares it
                        // with each location's parsed LocationType.
                        data.setLocationCode(Integer.parseInt(getValue("AreaCode",eElement)));
                        data.setLocationName(getValue("AreaName",eElement));

                        adapterLocationMaster.add(data);
                    }
                }
                adapterLocationMaster.setDropDownViewResource(R.layout.spinner_location_dropdown_item);

                spinArena.setAdapter(adapterLocationMaster);
            } catch (ParserConfigurationException | IOException | SAXException e) {
                e.printStackTrace();
            }
        }
        // Guarantees the area spinner holds at least the "all" entry, so getSelectedItem has
        // something to return in the listener and in the OK handler.
        if (spinArena.getAdapter() == null) {
            InventoryLocationListAdapter adapterLocationMaster = new InventoryLocationListAdapter(mContext);
            LocationMasterItems loc1 = new LocationMasterItems();
            loc1.setLocationCode(-1);
            loc1.setLocationName(getString(R.string.shipping_all));
            adapterLocationMaster.add(loc1);
            adapterLocationMaster.setDropDownViewResource(R.layout.spinner_location_dropdown_item);
            spinArena.setAdapter(adapterLocationMaster);
        }

        // Runs on each area selection, and also once for the initial selection after layout, as
        // Android spinners do. Each time, it re-reads the location XML and replaces spinLocation's
        // adapter.
        spinArena.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    LocationMasterItems dataArena = (LocationMasterItems) spinArena.getSelectedItem();

                    // Shows the cover again and hides the real spinner, so after any area change
                    // the user must touch and pick a location before OK is accepted.
                    spinLocation2.setVisibility(View.VISIBLE);
                    spinLocation.setVisibility(View.INVISIBLE);

                    // If the location master is missing, FileNotFoundException is an IOException.
                    // The catch below then installs an empty adapter, and OK shows the error
                    // dialog.
                    File xml2 = new File(mApp.getSaveFileMaster() + "/店舗.xml");
                    FileInputStream inputStream = new FileInputStream(xml2.getPath());
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.parse(new InputSource(inputStream));
                    document.getDocumentElement().normalize();
                    NodeList nList = document.getElementsByTagName("LocationMasterItems");

                    // Area -1 lists every LocationMasterItems element; any other area keeps only
                    // locations whose LocationType equals its code. For example, choosing area 3
                    // keeps a location with LocationType 3 and drops one with LocationType 5.
                    if(dataArena.getLocationCode() ==-1){

                        InventoryLocationListAdapter adapterLocationMaster2 = new InventoryLocationListAdapter(mContext);

                        for (int temp = 0; temp < nList.getLength(); temp++) {
                            Node nNode = nList.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;

                                LocationMasterItems data = new LocationMasterItems();
                                data.setLocationCode(Integer.parseInt(getValue("LocationCode",eElement)));

                                data.setLocationName(getValue("LocationName",eElement));

                                adapterLocationMaster2.add(data);
                            }
                        }

                        adapterLocationMaster2.setDropDownViewResource(R.layout.spinner_location_dropdown_item);
                        spinLocation.setAdapter(adapterLocationMaster2);

                    }else{

                        InventoryLocationListAdapter adapterLocationMaster2 = new InventoryLocationListAdapter(mContext);

                        for (int temp = 0; temp < nList.getLength(); temp++) {
                            Node nNode = nList.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;

                                if(Integer.parseInt(getValue("LocationType", eElement)) == dataArena.getLocationCode()){
                                    LocationMasterItems data = new LocationMasterItems();
                                    data.setLocationCode(Integer.parseInt(getValue("LocationCode",eElement)));
                                    data.setLocationName(getValue("LocationName",eElement));

                                    adapterLocationMaster2.add(data);
                                }
                            }
                        }
                        adapterLocationMaster2.setDropDownViewResource(R.layout.spinner_location_dropdown_item);
                        spinLocation.setAdapter(adapterLocationMaster2);
                    }

                } catch (ParserConfigurationException | IOException | SAXException e) {
                    e.printStackTrace();
                    // The empty adapter makes getCount() return 0, which the OK handler rejects.
                    spinLocation.setAdapter(new InventoryLocationListAdapter(mContext));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedLocationItem = (LocationMasterItems) spinLocation.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A touch opens the real spinner's list and swaps visibility. Returning false lets
        // spinLocation2 handle the touch as well.
        spinLocation2.setOnTouchListener((v, event) -> {
            spinLocation.performClick();
            spinLocation.setVisibility(View.VISIBLE);
            spinLocation2.setVisibility(View.GONE);
            return false;
        });


        ImageView btnOK = findViewById(R.id.btn_ok);

        btnOK.setOnClickListener(view -> {
            dataArena = (LocationMasterItems) spinArena.getSelectedItem();

            // Rejects when the chosen area has no locations, or when the cover is still visible,
            // meaning the location list has not been opened since the last area change.
            if(spinLocation.getAdapter().getCount() == 0 || (spinLocation2.getVisibility() == View.VISIBLE)) {
                Util.showCustomAlertDialog(mContext, "",
                        getString(R.string.err_shipment_msg_008), null, null);
            }else{
                // "box" opens the SSCC reading screen, and any other value opens ShippingRead.
                // Both get the area, the location and the same screen value under request code
                // 1001.
                if(getIntent().getStringExtra("screen").equals("box")) {
                    startActivityForResult(new Intent(ShippingSelect.this, ShippingReadSSCC.class)
                            .putExtra("data_arena",dataArena)
                            .putExtra("data", selectedLocationItem)
                            .putExtra("screen", getIntent().getStringExtra("screen"))
                        , 1001);
                }else{
                    startActivityForResult(new Intent(ShippingSelect.this, ShippingRead.class)
                            .putExtra("data_arena",dataArena)
                            .putExtra("data", selectedLocationItem)
                            .putExtra("screen", getIntent().getStringExtra("screen"))
                        , 1001);
                }
            }

        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, not requestCode. A child that finishes with 1001 makes this
        // screen return 1001 to its own caller and close, so the chain of screens unwinds.
        if(resultCode == 1001){
            setResult(1001);
            finish();
        }
    }
}
