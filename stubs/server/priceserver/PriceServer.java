/*
 * Stand-in for the price server that the app talks to, which can't be had here: a small HTTP
 * server on 127.0.0.1 that answers the app's REST paths (see Settings) from its own data file,
 * stubs/server/prices.json (companies with branches, users, items). Every request needs a Basic
 * Authorization header; initialize opens a session for a known user of a known company and branch,
 * ItemPrice needs that session in the Pragma header ("dssession=" + id), logout ends it.
 */
package priceserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PriceServer {
    public static final int PORT = 8282;
    private static final String API = "/api/rest/TLormedorApi/";
    private final JsonObject data;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer http;

    public PriceServer(File dataFile, int port) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = new Gson().fromJson(text, JsonObject.class);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(API, this::handle);
        http.start();
    }

    /** The server with the data file beside this one, run from the project's root. */
    public static PriceServer start() throws IOException {
        return new PriceServer(new File("stubs/server/prices.json"), PORT);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(API.length()).split("/");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String pragma = exchange.getRequestHeaders().getFirst("Pragma");
        String session = pragma == null ? "" : pragma.replaceFirst("^dssession=", "");
        JsonArray result = new JsonArray();
        int status = 200;
        if (auth == null || !auth.startsWith("Basic ")) {
            status = 401;
        } else if (path[0].equals("CompanyGetlist")) {
            for (JsonElement company : array(data, "companies")) {
                JsonObject entry = new JsonObject();
                entry.add("companyid", company.getAsJsonObject().get("companyid"));
                entry.add("companyname", company.getAsJsonObject().get("companyname"));
                result.add(entry);
            }
        } else if (path[0].equals("BranchesGetBranchList") && path.length > 1) {
            JsonObject company = find(array(data, "companies"), "companyid", path[1]);
            if (company != null)
                result.addAll(array(company, "branches"));
        } else if (path[0].equals("initialize") && path.length > 4) {
            result.add(login(path[1], path[2], path[3], path[4]));
        } else if (path[0].equals("ItemPrice") && path.length > 1) {
            if (sessions.containsKey(session))
                result.add(price(path[1]));
            else
                status = 401;
        } else if (path[0].equals("Itemimage") && path.length > 1) {
            JsonObject item = find(array(data, "items"), "matid", path[1]);
            result.add(item != null && item.has("image") ? item.get("image").getAsString() : "");
        } else if (path[0].equals("logout")) {
            sessions.remove(session);
        } else {
            status = 404;
        }
        byte[] body = ("{\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (status != 200)
            body = new byte[0];
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Error code 1: no such company or branch; error code 0: wrong user name or password. */
    private JsonObject login(String companyId, String branchId, String user, String password) {
        JsonObject answer = new JsonObject();
        JsonObject company = find(array(data, "companies"), "companyid", companyId);
        JsonObject known = find(array(data, "users"), "user", user);
        if (company == null || find(array(company, "branches"), "branch_id", branchId) == null) {
            answer.addProperty("result", "Error");
            answer.addProperty("errorcode", 1);
        } else if (known == null || !known.get("password").getAsString().equals(password)) {
            answer.addProperty("result", "Error");
            answer.addProperty("errorcode", 0);
        } else {
            String id = UUID.randomUUID().toString();
            sessions.put(id, user);
            answer.addProperty("result", "success");
            answer.addProperty("session", id);
        }
        return answer;
    }

    private JsonObject price(String barcode) {
        JsonObject answer = new JsonObject();
        JsonObject item = find(array(data, "items"), "barcode", barcode);
        if (item == null) {
            answer.addProperty("result", "notfound");
            return answer;
        }
        answer.addProperty("result", "success");
        answer.add("matid", item.get("matid"));
        answer.add("matprice", item.get("price"));
        answer.add("value", item.get("name"));
        return answer;
    }

    private static JsonArray array(JsonObject owner, String name) {
        return owner.getAsJsonArray(name);
    }

    private static JsonObject find(JsonArray entries, String key, String value) {
        for (JsonElement entry : entries)
            if (entry.getAsJsonObject().get(key).getAsString().equals(value))
                return entry.getAsJsonObject();
        return null;
    }
}
