// Stand-in for every host the code names, on 127.0.0.1 (LocalHosts points the hosts here):
// the operator's SIM API (api-one), a small working replacement over the data file data.json;
// the sign-in service (signin), a plain stand-in accepting the data file's reseller accounts;
// the MRZ readers (scan-one, scan-two; see MrzReader); the image receiver (scan-three);
// the document database host (software.docreader) serving db.json and db.dat.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private final HttpServer http;
    private final JSONObject data; // resellers, sims, customers, documents, databases
    private final byte[] dbDat;
    private final String dbHash; // uppercase MD5 hex of db.dat
    private final Random random = new Random();
    private Path images;
    /** The port-in requests received, in order. */
    public final List<JSONObject> portIns = new ArrayList<>();
    /** The activation requests received, in order. */
    public final List<JSONObject> activations = new ArrayList<>();

    private StandInServer() throws Exception {
        data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
        dbDat = resource("db.dat");
        dbHash = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(dbDat)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with fresh state from data.json on a free port and points the named hosts at it. */
    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer();
        LocalHosts.install(server.port());
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/stubs/server/" + name)) {
            return in.readAllBytes();
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/mobile_sdk_db/")) {
                database(ex, path);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            Object answer = path.equals("/mrz/passport.php") || path.equals("/id.php") ? MrzReader.read(in.optString("image"))
                    : path.equals("/api/v1/Signin") ? new JSONArray().put(signIn(in))
                    : path.equals("/receive.php") ? new JSONArray().put(receive(in))
                    : path.matches("/v1/user/[^/]+/\\w+") ? operator(path.substring(path.lastIndexOf('/') + 1), in) : null;
            send(ex, answer == null ? 404 : 200, "application/json", String.valueOf(answer));
        } catch (Exception e) {
            send(ex, 400, "text/plain", e.toString());
        }
    }

    private JSONArray operator(String op, JSONObject in) throws JSONException {
        JSONObject out;
        String user = in.optString("user_info");
        switch (op) {
            case "Simactivationcheckavailableiccidmobileno": out = verification(in); break;
            case "Simactivationcheckmobileno": out = customer(user) ? otp(user, "verify_code") : answer(1, "Unknown mobile number"); break;
            case "Simactivationcheckexistingcustmobileno": out = customer(user) ? otp(user, "verif_code") : answer(1, "Unknown mobile number"); break;
            case "Simactivationactivatecustomersim": activations.add(in); out = activate(in.optString("iccid")); break;
            case "Simactivationexsistingcustactivatesim": out = portIn(in); break;
            case "Simactivationcheckactivation": out = state(user); break;
            case "CheckdocCertificate": out = document(in.optString("docno")); break;
            default: return null;
        }
        return new JSONArray().put(out);
    }

    private static JSONObject answer(int errcode, String errmsg) throws JSONException {
        return new JSONObject().put("errcode", errcode).put("errmsg", errmsg);
    }

    private JSONObject find(String list, Predicate<JSONObject> test) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++)
            if (test.test(items.getJSONObject(i)))
                return items.getJSONObject(i);
        return null;
    }

    /** An existing customer: a listed customer or the number of an active SIM. */
    private boolean customer(String mobile) throws JSONException {
        return find("customers", c -> c.optString("mobileno").equals(mobile)) != null
                || find("sims", s -> s.optString("mobileno").equals(mobile) && s.optString("state").equals("active")) != null;
    }

    private JSONObject otp(String mobile, String key) throws JSONException {
        return answer(0, "").put(key, String.format("%04d", random.nextInt(10000))).put("mobileno", mobile);
    }

    /** validation_type 3: a new SIM by the ICCID's last digits and its PUK; 1: an existing customer's number. */
    private JSONObject verification(JSONObject in) throws JSONException {
        String search = in.optString("SearchValue");
        int type = in.optInt("validation_type");
        if (type == 3) {
            JSONObject sim = find("sims", s -> s.optString("iccid").endsWith(search) && s.optString("puk").equals(in.optString("puk")));
            if (sim == null)
                return answer(1, "Invalid ICCID or PUK");
            return sim.getString("state").equals("active") ? answer(2, "This SIM is already active")
                    : otp(sim.getString("mobileno"), "verif_code");
        }
        if (type != 1)
            return answer(3, "Unknown validation type");
        return customer(search) ? otp(search, "verif_code") : answer(1, "Unknown mobile number");
    }

    private JSONObject activate(String iccid) throws JSONException {
        JSONObject sim = find("sims", s -> s.optString("iccid").equals(iccid));
        if (sim == null)
            return answer(1, "Unknown ICCID");
        if (sim.getString("state").equals("active"))
            return answer(2, "This SIM is already active");
        sim.put("state", "active");
        return answer(0, "SIM activated").put("iccid", iccid).put("mobileno", sim.getString("mobileno"));
    }

    private JSONObject portIn(JSONObject in) throws JSONException {
        if (!customer(in.optString("exsisting_vect_number")))
            return answer(1, "Unknown customer number");
        portIns.add(in);
        return answer(0, "Port-in request recorded").put("portin_id", portIns.size());
    }

    /** By ICCID or mobile number. */
    private JSONObject state(String user) throws JSONException {
        JSONObject sim = find("sims", s -> s.optString("iccid").equals(user) || s.optString("mobileno").equals(user));
        if (sim == null)
            return answer(1, "Unknown SIM");
        return answer(0, "").put("state", sim.getString("state"))
                .put("iccid", sim.getString("iccid")).put("mobileno", sim.getString("mobileno"));
    }

    private JSONObject document(String docno) throws JSONException {
        JSONObject doc = find("documents", d -> d.optString("docno").equals(docno));
        if (doc == null)
            return answer(1, "Unknown document");
        String status = doc.getString("status");
        return answer(status.equals("valid") ? 0 : 2, "Document " + status).put("status", status);
    }

    private JSONObject signIn(JSONObject in) throws JSONException {
        JSONObject r = find("resellers", a -> a.optString("reseller_id").equals(in.optString("Reseller_Id"))
                && a.optString("password").equals(in.optString("Password")));
        if (r == null)
            return answer(1, "Invalid reseller id or password");
        return answer(0, "Login successful").put("act_id", r.getString("act_id"))
                .put("reseller_id", r.getString("reseller_id")).put("country", r.getString("country"));
    }

    private JSONObject receive(JSONObject in) throws JSONException, IOException {
        String image = in.optString("image");
        byte[] bytes = Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1));
        if (bytes.length == 0)
            return answer(1, "No image received");
        if (images == null)
            images = Files.createTempDirectory("stubs-server-images");
        Path file = images.resolve("image-" + (images.toFile().list().length + 1) + ".png");
        Files.write(file, bytes);
        return answer(0, "Image saved").put("path", file.toString());
    }

    /** /mobile_sdk_db/<name>/db.json: {url, hash}; /mobile_sdk_db/<name>/db.dat: the file. */
    private void database(HttpExchange ex, String path) throws IOException, JSONException {
        String[] p = path.split("/"); // "", "mobile_sdk_db", name, file
        if (p.length != 4 || !p[3].matches("db\\.(json|dat)") || find("databases", d -> d.optString("name").equals(p[2])) == null)
            send(ex, 404, "text/plain", "no such database");
        else if (p[3].equals("db.dat"))
            send(ex, 200, "application/octet-stream", dbDat);
        else
            send(ex, 200, "application/json", new JSONObject().put("hash", dbHash)
                    .put("url", "https://software.docreader.example/mobile_sdk_db/" + p[2] + "/db.dat").toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length); // sets Content-Length
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
