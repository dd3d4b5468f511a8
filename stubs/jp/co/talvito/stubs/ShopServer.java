/*
 * Each request goes through handle, which reads the body and turns an unknown method or any
 * exception into a 500 reply, to answer. answer parses the SOAP body with a namespace-aware DOM
 * and files a Record under the method name. The Record holds the flat fields and the bizStepItems
 * fields, every EPCCode text, and barcode counts summed per ItemCode. answer then builds reply
 * rows with row() and wraps them with envelope(). answer and received are synchronized on the
 * server, so the recorded calls and the shipment list stay consistent between the HTTP thread and
 * a test reading them. Seeded shipments get their EPCs from sgtin96 with a seven-digit company
 * prefix and indexes counting from 1, and shipments the app posts continue that numbering. start()
 * must come before url(), which reads the bound port.
 */
package jp.co.talvito.stubs;

// ShopServer: a stand-in for the shop's SOAP 1.1 server, which cannot be had here.
// One local HTTP endpoint (127.0.0.1, a free port) takes the posts the app makes and answers each method
// from the masters in shop-data.json beside this file. It keeps what the app sends (received(method)):
// a shipment appears in the destination store's GetArrivalList, an arrival marks it received.
// CheckTerminalAuthentication (the cloud licence check) always refuses.

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

public class ShopServer {

    // the arrival EPC list method (CommonDefines.WEBSERVICE_GET_ARRIVAL_EPCLIST in the app)
    public static final String GET_ARRIVAL_EPCLIST = "GetShipmentEPCRecords";
    static final String DATA_FILE = "stubs/jp/co/talvito/stubs/shop-data.json";
    static final String STRINGS_FILE = "src/main/res/values/strings.xml";

    /** what the app sent: flat params and bizStepItems fields, EPCs, barcode item counts */
    public static final class Record {
        public final String method;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<String> epcs = new ArrayList<>();
        public final Map<String, Integer> itemCounts = new LinkedHashMap<>();

        Record(String method) {
            this.method = method;
        }
    }

    // the data file (shop-data.json); public so that a test can place more
    public static class Data {
        public String tenantCode;
        public List<User> users = new ArrayList<>();
        public List<Code> areas = new ArrayList<>();
        public List<Store> stores = new ArrayList<>();
        public List<Code> subLocations = new ArrayList<>();
        public List<Category> categories = new ArrayList<>();
        public List<Item> items = new ArrayList<>();
        public List<Stock> stock = new ArrayList<>();
        public List<Stock> hiddenItems = new ArrayList<>();
        public List<Shipment> shipments = new ArrayList<>();
        public AppInfo appInfo = new AppInfo();
    }
    public static class User { public String userId, password; }
    public static class Code { public int code; public String name; }
    public static class Store extends Code { public int area; }
    public static class Category extends Code { public int level; }
    public static class Item { public String itemCode, name, manageCode; public int[] categories = new int[5]; }
    public static class Stock { public int location, subLocation; public String itemCode; public int count; }
    public static class AppInfo { public String newestVersion = "", startDate = "", endDate = "", message = ""; }
    public static class SeedItem { public String itemCode; public long[] serials = new long[0]; }
    public static class Shipment {
        public int index, from, to;
        public String updateDate, deviceCode, containerHex, containerUrn, receiptKey;
        public List<SeedItem> items = new ArrayList<>();
        public List<String> epcs = new ArrayList<>();
        public boolean received;
    }

    private final Data data;
    private final Map<String, List<Record>> received = new LinkedHashMap<>();
    private Function<String, String> appStrings = ShopServer::appString;
    private int nextIndex = 1;
    private HttpServer server;

    /** the data of stubs/jp/co/talvito/stubs/shop-data.json */
    public ShopServer() throws IOException {
        this(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    public ShopServer(String json) {
        data = new Gson().fromJson(json, Data.class);
        for (Shipment s : data.shipments) {
            for (SeedItem item : s.items) {
                for (long serial : item.serials) {
                    s.epcs.add(sgtin96(item.itemCode, 7, serial));
                }
            }
            s.index = nextIndex++;
        }
    }

    public Data data() {
        return data;
    }

    /** the app's strings by name (default: read from src/main/res/values/strings.xml), e.g. the app's own resources */
    public void setAppStrings(Function<String, String> appStrings) {
        this.appStrings = appStrings;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** the value for KEY_SERVICE_URL */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<Record> received(String method) {
        return new ArrayList<>(received.getOrDefault(method, Collections.emptyList()));
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = answer(in.readAllBytes());
            if (body == null) {
                status = 500;
                body = "unknown method";
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(byte[] request) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        Element call = firstChild((Element) doc.getElementsByTagNameNS("*", "Body").item(0));
        String method = call.getLocalName();
        Record r = new Record(method);
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                if (firstChild(e) == null) {
                    r.fields.put(e.getLocalName(), e.getTextContent());
                } else if (e.getLocalName().equals("bizStepItems")) {
                    for (Element c = firstChild(e); c != null; c = next(c)) {
                        r.fields.put(c.getLocalName(), c.getTextContent());
                    }
                }
            }
        }
        NodeList epcs = call.getElementsByTagNameNS("*", "EPCCode");
        for (int i = 0; i < epcs.getLength(); i++) {
            r.epcs.add(epcs.item(i).getTextContent());
        }
        NodeList bcs = call.getElementsByTagNameNS("*", "BCInventoryDetailItems");
        for (int i = 0; i < bcs.getLength(); i++) {
            Element bc = (Element) bcs.item(i);
            r.itemCounts.merge(text(bc, "ItemCode"), Integer.parseInt(text(bc, "ItemCount")), Integer::sum);
        }
        received.computeIfAbsent(method, k -> new ArrayList<>()).add(r);

        Map<String, String> p = r.fields;
        StringBuilder sb = new StringBuilder();
        String result = "true";
        String detail = "";
        switch (method) {
            case "GetItemMasterManageRecordsRange": {
                int start = Integer.parseInt(p.get("startRowNumber"));
                int end = Math.min(data.items.size(), start - 1 + Integer.parseInt(p.get("length")));
                for (Item it : data.items.subList(Math.min(start - 1, end), end)) {
                    int[] c = it.categories;
                    row(sb, "ItemMasterItems", "ItemCode", it.itemCode, "ItemName", it.name, "ManageCode", it.manageCode,
                            "CategoryCode", c[0], "CategoryCode2", c[1], "CategoryCode3", c[2], "CategoryCode4", c[3], "CategoryCode5", c[4]);
                }
                break;
            }
            case "GetLocationMasterRecords":
                for (Store s : data.stores) {
                    row(sb, "LocationMasterItems", "LocationCode", s.code, "LocationName", s.name, "LocationType", s.area);
                }
                break;
            case "GetCategoryMasterRecords2":
                for (Category c : data.categories) {
                    row(sb, "CategoryMasterItems", "CategoryNumber", c.level, "CategoryCode", c.code, "CategoryName", c.name);
                }
                break;
            case "GetIosAppInfo": {
                AppInfo a = data.appInfo;
                row(sb, "IosAppInfoItems", "NewestIosClientVersion", a.newestVersion, "SysmessIosStartDate", a.startDate,
                        "SysmessIosEndDate", a.endDate, "SysmessIosMessage", a.message);
                break;
            }
            case "GetAreaMasterRecords":
                for (Code a : data.areas) {
                    row(sb, "AreaMasterItems", "AreaCode", a.code, "AreaName", a.name);
                }
                break;
            case "GetSubLocationMasterRecords":
                for (Code s : data.subLocations) {
                    row(sb, "SubLocationMasterItems", "SubLocationCode", s.code, "SubLocationName", s.name);
                }
                break;
            case "GetApartPlaceLogicalStockRecords":
                for (Stock s : data.stock) {
                    if (matches(s, p)) {
                        row(sb, "LogicalStockItems", "LocationCode", s.location, "SubLocationCode", s.subLocation,
                                "ItemCode", s.itemCode, "LogicalStockCount", s.count);
                    }
                }
                break;
            case "GetInventoryHideItemRecords":
                for (Stock s : data.hiddenItems) {
                    if (matches(s, p)) {
                        row(sb, "InventoryHideItemItems", "ItemCode", s.itemCode);
                    }
                }
                break;
            case "SearchItem": {
                int max = Integer.parseInt(p.get("maxResultCount"));
                for (Item it : data.items) {
                    if (it.name.contains(p.get("searchItemName")) && max-- > 0) {
                        row(sb, "ItemMasterItems", "ItemCode", it.itemCode, "ItemName", it.name, "ManageCode", it.manageCode);
                    }
                }
                break;
            }
            case "GetServerCurrentTime":
                return envelope(method, esc(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
            case "Authenticate":
                result = "false";
                for (User u : data.users) {
                    if (data.tenantCode.equals(p.get("tenantCode")) && u.userId.equals(p.get("userId"))
                            && u.password.equals(p.get("passWord"))) {
                        result = "true";
                        row(sb, "UserMasterItems", "TenantCode", data.tenantCode, "UserId", u.userId);
                    }
                }
                break;
            case "CheckTerminalAuthentication":
                // the licence check of cloud mode: this stand-in holds no licences, so it always refuses
                result = "false";
                break;
            case "AddOrgEpcRecords":
            case "AddBCInventoryDetailRecords":
            case "AddArrivalRecordsNoShipmentData":
                break;
            case "AddShipmentRecords":
            case "AddShipmentWithContainerRecords": {
                Shipment s = null;
                for (Shipment o : data.shipments) {   // the next 1000-EPC chunk of the same send
                    if (o.from == Integer.parseInt(p.get("LocationCode")) && o.to == Integer.parseInt(p.get("shipmentTargetLocationCode"))
                            && p.get("UpdateDate").equals(o.updateDate) && p.get("DeviceCode").equals(o.deviceCode)
                            && String.valueOf(p.get("hexstrSSCC")).equals(String.valueOf(o.containerHex))) {
                        s = o;
                    }
                }
                if (s == null) {
                    s = new Shipment();
                    s.index = nextIndex++;
                    s.from = Integer.parseInt(p.get("LocationCode"));
                    s.to = Integer.parseInt(p.get("shipmentTargetLocationCode"));
                    s.updateDate = p.get("UpdateDate");
                    s.deviceCode = p.get("DeviceCode");
                    s.containerHex = p.get("hexstrSSCC");
                    s.containerUrn = p.get("urnSSCC");
                    data.shipments.add(s);
                }
                s.epcs.addAll(r.epcs);
                break;
            }
            case "AddArrivalRecordsWithAlreadyHappen": {
                Shipment s = shipment(p.get("shipmentBizStepIndexNum"));
                String key = p.get("UpdateDate") + "|" + p.get("DeviceCode");
                if (s == null) {
                    result = "false";
                } else if (s.received && !key.equals(s.receiptKey)) {
                    result = "false";
                    detail = appStrings.apply("err_arrival_msg_006");
                } else {
                    s.received = true;   // later chunks of the same send carry the same key
                    s.receiptKey = key;
                }
                break;
            }
            case "GetArrivalList":
                for (Shipment s : data.shipments) {
                    if (String.valueOf(s.to).equals(p.get("arrivalLocationCode")) && s.received == "1".equals(p.get("arrivalStatus"))) {
                        row(sb, "ShipmentItems", "BizStepIndexNum", s.index, "SlipIndexNum", s.index, "TenantCode", data.tenantCode,
                                "LocationCode", s.from, "LocationName", storeName(s.from), "UpdateDate", s.updateDate,
                                "Count", s.epcs.size(), "ArrivalStatus", s.received, "ContainerHexstr", s.containerHex,
                                "ContainerUrn", s.containerUrn);
                    }
                }
                break;
            case GET_ARRIVAL_EPCLIST: {
                Shipment s = shipment(p.get("shipmentBizStepIndexNum"));
                if (s == null) {
                    result = "false";
                } else {
                    for (String epc : s.epcs) {
                        row(sb, "ShipmentEPCItems", "EpcCode", epc);
                    }
                }
                break;
            }
            default:
                return null;
        }
        return envelope(method, "<Result><ResultCode>" + result + "</ResultCode><ResultMessage></ResultMessage><ResultDetailMessage>"
                + esc(detail) + "</ResultDetailMessage></Result>" + sb);
    }

    private static String envelope(String method, String result) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + result + "</" + method + "Result></"
                + method + "Response></soap:Body></soap:Envelope>";
    }

    // one row; a null value leaves its element out (the app's DOM readers fail on empty elements)
    private static void row(StringBuilder sb, String tag, Object... nameValues) {
        sb.append('<').append(tag).append('>');
        for (int i = 0; i < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                sb.append('<').append(nameValues[i]).append('>').append(esc(String.valueOf(nameValues[i + 1])))
                        .append("</").append(nameValues[i]).append('>');
            }
        }
        sb.append("</").append(tag).append('>');
    }

    // location and sub-location of a row against the request ("-1" on either side = all)
    private static boolean matches(Stock s, Map<String, String> p) {
        return (s.location == -1 || "-1".equals(p.get("locationCode")) || String.valueOf(s.location).equals(p.get("locationCode")))
                && (s.subLocation == -1 || "-1".equals(p.get("subLocationCode")) || String.valueOf(s.subLocation).equals(p.get("subLocationCode")));
    }

    private Shipment shipment(String index) {
        for (Shipment s : data.shipments) {
            if (String.valueOf(s.index).equals(index)) {
                return s;
            }
        }
        return null;
    }

    private String storeName(int code) {
        for (Store s : data.stores) {
            if (s.code == code) {
                return s.name;
            }
        }
        return String.valueOf(code);
    }

    private static Element firstChild(Element e) {
        Node n = e.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static Element next(Element e) {
        Node n = e.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String text(Element e, String tag) {
        return e.getElementsByTagNameNS("*", tag).item(0).getTextContent();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** SGTIN-96 (filter 1) of a 13-digit JAN whose company prefix has prefixDigits digits, as 24 hex digits */
    public static String sgtin96(String jan, int prefixDigits, long serial) {
        int partition = 12 - prefixDigits;
        int prefixBits = new int[]{40, 37, 34, 30, 27, 24, 20}[partition];
        String gtin = "0" + jan;
        BigInteger v = BigInteger.valueOf(0x30L << 6 | 1L << 3 | partition)
                .shiftLeft(prefixBits).add(new BigInteger(gtin.substring(1, 1 + prefixDigits)))
                .shiftLeft(44 - prefixBits).add(new BigInteger(gtin.charAt(0) + gtin.substring(1 + prefixDigits, 13)))
                .shiftLeft(38).add(BigInteger.valueOf(serial));
        return String.format("%024X", v);
    }

    // a string of the app's strings.xml, unescaped as aapt does
    static String appString(String name) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(STRINGS_FILE));
            NodeList list = doc.getElementsByTagName("string");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                if (name.equals(e.getAttribute("name"))) {
                    String s = e.getTextContent();
                    s = s.startsWith("\"") && s.endsWith("\"") && s.length() > 1 ? s.substring(1, s.length() - 1) : s.trim().replaceAll("\\s+", " ");
                    return s.replace("\\n", "\n").replace("\\t", "\t").replace("\\'", "'").replace("\\\"", "\"").replace("\\\\", "\\");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }
}
