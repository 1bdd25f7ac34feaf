/*
 * Replacement for the warehouse server, which can't be had here: a small working server on the
 * JDK's own HTTP server. It keeps its state in memory, loaded at start from stubs/warehouse.txt,
 * and answers the form-encoded POSTs that Internet.postPars builds (Command, IdDoc, DeviceId,
 * IdSkld and the command's values) with what the app's parsers read. Error replies contain "Error".
 * Start: java stubs/WarehouseServer.java [port, default 8765] [data file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WarehouseServer {
    static class Art {
        String id, warehouse, barcode, name, status, address = "";
        double razf;
        int ordered, counted, picked, special;
    }

    static class Row {
        String idSch, idArt, expDate;
    }

    static class Pallet {
        String place = "";
        List<Row> rows = new ArrayList<>();
    }

    static class Boxing {
        String carmen, ime;
        Map<String, Integer> order = new LinkedHashMap<>();
        Map<String, Integer> returned = new LinkedHashMap<>();
    }

    final Map<String, String> users = new HashMap<>();
    final Map<String, Art> arts = new LinkedHashMap<>();
    final Map<String, Pallet> pallets = new HashMap<>();
    final Map<String, Boxing> boxings = new HashMap<>();
    final Map<String, String> invoices = new HashMap<>();
    final Set<String> returnedInvoices = new HashSet<>();
    private int nextIdSch = 1;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        WarehouseServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : "stubs/warehouse.txt");
        System.out.println("Warehouse server at " + s.url());
    }

    /** Loads the data file and serves it on 127.0.0.1:port (0 takes a free port). */
    public static WarehouseServer start(int port, String dataFile) throws IOException {
        WarehouseServer s = new WarehouseServer();
        s.load(dataFile);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    void load(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user":
                    users.put(f[1], f[2]);
                    break;
                case "art":
                    Art a = new Art();
                    a.id = f[1];
                    a.warehouse = f[2];
                    a.barcode = f[3];
                    a.name = f[4];
                    a.razf = Double.parseDouble(f[5]);
                    a.status = f[6];
                    a.ordered = Integer.parseInt(f[7]);
                    arts.put(a.id, a);
                    break;
                case "pallet":
                    pallet(f[1]).place = f[2];
                    break;
                case "row":
                    addRow(pallet(f[1]), f[2], f[3]);
                    break;
                case "boxing":
                    Boxing b = new Boxing();
                    b.carmen = f[2];
                    b.ime = f[3];
                    for (String item : f[4].split(",")) {
                        String[] p = item.split(":");
                        b.order.put(p[0], Integer.parseInt(p[1]));
                    }
                    boxings.put(f[1], b);
                    break;
                case "invoice":
                    invoices.put(f[1], f[2]);
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> req = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                req.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String reply;
        try {
            synchronized (this) {
                reply = answer(req);
            }
        } catch (RuntimeException e) {
            reply = "Error: " + e.getMessage();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The reply to one request; a RuntimeException's message becomes an error reply. */
    String answer(Map<String, String> req) {
        String command = String.valueOf(req.get("Command"));
        switch (command) {
            case "getUser":
                return need(users.get(req.get("DeviceId")), "unknown device " + req.get("DeviceId"));
            case "getList":
                return list(req.get("IdSkld"), req.getOrDefault("Barcode", ""));
            case "Init": {
                Art a = art(req.get("IdArt"));
                a.counted = Integer.parseInt(req.get("NewKol"));
                a.status = req.get("NewStatus");
                return stored(a);
            }
            case "Push": {
                Art a = art(req.get("IdArt"));
                a.picked += Integer.parseInt(req.get("NewKol"));
                a.status = req.get("NewStatus");
                return stored(a);
            }
            case "Special": {
                Art a = art(req.get("IdArt"));
                a.special = Integer.parseInt(req.get("NewKol"));
                return stored(a);
            }
            case "setStatus": {
                Art a = art(req.get("IdArt"));
                a.status = req.get("NewStatus");
                return stored(a);
            }
            case "setArtAddress": {
                Art a = art(req.get("Art"));
                a.address = req.get("Address");
                return "Адрес на " + a.name + ": " + a.address;
            }
            case "getPalletFromAddress":
                for (Map.Entry<String, Pallet> p : pallets.entrySet()) {
                    if (!p.getValue().place.isEmpty() && p.getValue().place.equals(req.get("Address"))) {
                        return "Пале " + p.getKey() + " на адрес " + p.getValue().place;
                    }
                }
                throw new IllegalArgumentException("no pallet at address " + req.get("Address"));
            case "getPallet":
                return palletReply(req);
            case "doBoxing":
                return boxing(req);
            case "setIdDocStatus": {
                String idDoc = req.get("IdDoc");
                need(invoices.get(idDoc), "unknown invoice " + idDoc);
                returnedInvoices.add(idDoc);
                return "Стоката по фактура № " + idDoc + " (" + invoices.get(idDoc) + ") е върната.";
            }
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private String list(String warehouse, String barcode) {
        StringBuilder sb = new StringBuilder();
        for (Art a : arts.values()) {
            if (!a.warehouse.equals(warehouse)) continue;
            if (!barcode.isEmpty() && !barcode.equals(a.barcode) && !barcode.equals(a.status)) continue;
            String html = "<b>" + a.name + "</b><br>Статус: " + a.status + "<br>Поръчано: " + a.ordered
                    + ", наредено: " + a.picked + ", ревизия: " + a.counted + ", специално: " + a.special
                    + (a.address.isEmpty() ? "" : "<br>Адрес: " + a.address);
            sb.append(sb.length() == 0 ? "" : ",").append("{\"IdArt\":").append(q(a.id))
                    .append(",\"NameBgl\":").append(q(a.name)).append(",\"Razf\":").append(a.razf)
                    .append(",\"Html\":").append(q(html)).append('}');
        }
        if (sb.length() == 0) return "{\"message\":" + q("Няма артикули за " + barcode) + "}";
        return "{\"art\":[" + sb + "]}";
    }

    private String palletReply(Map<String, String> req) {
        Pallet p = pallet(req.get("IdPallet"));
        String sub = req.getOrDefault("subCommand", "");
        switch (sub) {
            case "":
                break;
            case "addArt": {
                String barcode = req.get("barcode");
                Art found = null;
                for (Art a : arts.values()) {
                    if (a.barcode.equals(barcode)) found = a;
                }
                addRow(p, need(found, "unknown barcode " + barcode).id, "");
                break;
            }
            case "delArt":
                p.rows.remove(row(p, req.get("IdSch")));
                break;
            case "setExpDate":
                row(p, req.get("IdSch")).expDate = req.get("ExpDate");
                break;
            case "setAddress":
                p.place = req.get("Address");
                break;
            default:
                throw new IllegalArgumentException("unknown subCommand " + sub);
        }
        StringBuilder sb = new StringBuilder("{\"place\":" + q(p.place));
        for (int i = 0; i < p.rows.size(); i++) {
            Row r = p.rows.get(i);
            Art a = arts.get(r.idArt);
            sb.append(i == 0 ? ",\"art\":[" : ",").append("{\"IdSch\":").append(q(r.idSch))
                    .append(",\"ExpDate\":").append(q(r.expDate)).append(",\"Html\":")
                    .append(q("<b>" + a.name + "</b> " + a.barcode)).append('}');
        }
        return sb.append(p.rows.isEmpty() ? "}" : "]}").toString();
    }

    private String boxing(Map<String, String> req) {
        String label = req.get("IdDoc");
        Boxing b = need(boxings.get(label), "unknown boxing label " + label);
        String sub = String.valueOf(req.get("subCommand"));
        if (sub.equals("getBoxing")) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> o : b.order.entrySet()) {
                sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(q(o.getKey()))
                        .append(",\"name\":").append(q(arts.get(o.getKey()).name))
                        .append(",\"kol\":").append(o.getValue()).append('}');
            }
            return "{\"carmen\":" + q(b.carmen) + ",\"ime\":" + q(b.ime) + ",\"art\":[" + sb + "]}";
        }
        if (!sub.equals("setBoxing")) throw new IllegalArgumentException("unknown subCommand " + sub);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String item : req.getOrDefault("arts", "").split(";")) {
            if (item.isEmpty()) continue;
            String[] p = item.split(":");
            need(b.order.get(p[0]), "article " + p[0] + " is not in " + label);
            counts.put(p[0], Integer.parseInt(p[1]));
        }
        b.returned.putAll(counts);
        StringBuilder sb = new StringBuilder("<b>" + b.carmen + "</b>");
        for (Map.Entry<String, Integer> c : counts.entrySet()) {
            sb.append("<br>").append(arts.get(c.getKey()).name).append(": върнати ").append(c.getValue())
                    .append(" от ").append(b.order.get(c.getKey()));
        }
        return sb.toString();
    }

    private Art art(String id) {
        return need(arts.get(id), "unknown article " + id);
    }

    private Pallet pallet(String id) {
        return pallets.computeIfAbsent(id, k -> new Pallet());
    }

    private void addRow(Pallet p, String idArt, String expDate) {
        Row r = new Row();
        r.idSch = String.valueOf(nextIdSch++);
        r.idArt = idArt;
        r.expDate = expDate;
        p.rows.add(r);
    }

    private static Row row(Pallet p, String idSch) {
        for (Row r : p.rows) {
            if (r.idSch.equals(idSch)) return r;
        }
        throw new IllegalArgumentException("no row " + idSch + " on the pallet");
    }

    private static String stored(Art a) {
        return a.name + ": статус " + a.status + ", наредено " + a.picked + ", ревизия " + a.counted
                + ", специално " + a.special;
    }

    private static <T> T need(T value, String error) {
        if (value == null) throw new IllegalArgumentException(error);
        return value;
    }

    /** A JSON string literal. */
    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
