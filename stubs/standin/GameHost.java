/*
 * Stand-in for the game service's web host (sign-in and billing), which cannot be had here: a small HTTP server
 * on localhost at the port of the ingame_host resource. Each "<api>.php" POST is decrypted as SecureApiClient
 * encrypts it (AESKEY and AESIV with the private half of res/raw/public_key, kept in stubs/private_key.der; then
 * value with AES/CBC/PKCS5), its appid and key are checked, and flat JSON is answered. Billing is unpaid: the
 * player has no coins unless a test's own call gives some. Pages that only WebViews load get no answers.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GameHost {
    private static final Base64.Decoder BASE64 = Base64.getMimeDecoder();

    private final String host;
    private final String appId;
    private final String appKey;
    private final PrivateKey privateKey;
    private final HttpServer server;

    /** The APIs called, in order, and the decrypted parameters of the latest call of each. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();
    /** The lines that api_log recorded. */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, String> loginRequests = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final Map<String, Integer> prices = Collections.singletonMap("gem100", 100);
    private volatile String openStatus = "ok";
    private volatile String afterOpenNews;
    private volatile String itemError;
    private volatile int coins;

    public GameHost(String host, String appId, String appKey) throws IOException, GeneralSecurityException {
        this.host = host;
        this.appId = appId;
        this.appKey = appKey;
        byte[] der = Files.readAllBytes(Paths.get("stubs", "private_key.der"));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        URI uri = URI.create(host);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void setOpenStatus(String openStatus, String afterOpenNews) {
        this.openStatus = openStatus;
        this.afterOpenNews = afterOpenNews;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    /** A code that getitem_ingame answers instead of an order, such as "29"; null for none. */
    public void setItemError(String code) {
        this.itemError = code;
    }

    /** Makes an account and gives its password, as a browser login does. */
    public String newAccount() {
        String password = UUID.randomUUID().toString();
        tokens.put(password, UUID.randomUUID().toString());
        return password;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            if (!path.endsWith(".php") || !"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("not an API call: " + path);
            }
            String api = path.substring(1, path.length() - ".php".length());
            Map<String, String> params = decrypt(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            lastParams.put(api, params);
            calls.add(api);
            body = new Gson().toJson(answer(api, params));
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":\"400\",\"error_dsc\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Map<String, String> decrypt(String formBody) throws GeneralSecurityException {
        Map<String, String> form = new HashMap<>();
        for (String pair : formBody.split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        // The key and IV were sent as RSA-encrypted Base64 text.
        byte[] key = BASE64.decode(rsaDecrypt(form.get("AESKEY")));
        byte[] iv = BASE64.decode(rsaDecrypt(form.get("AESIV")));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        String json = new String(aes.doFinal(BASE64.decode(form.get("value"))), StandardCharsets.UTF_8);
        return new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
    }

    private String rsaDecrypt(String base64) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(rsa.doFinal(BASE64.decode(base64)), StandardCharsets.UTF_8);
    }

    private Map<String, String> answer(String api, Map<String, String> params) {
        Map<String, String> result = new HashMap<>();
        if (!appId.equals(params.get("appid")) || !appKey.equals(params.get("ingameAppKey"))) {
            return error("1", "unknown app");
        }
        String password = params.getOrDefault("password", "");
        switch (api) {
            case "api_openstatus":
                result.put("openstatus", openStatus);
                result.put("afteropennews", afterOpenNews);
                return result;
            case "login_request":
                // A bind keeps the account of the stored password; a login makes one when the browser login ends.
                String id = UUID.randomUUID().toString();
                loginRequests.put(id, "2".equals(params.get("type")) ? password : "");
                result.put("id", id);
                return result;
            case "login_result":
                String requested = loginRequests.remove(params.getOrDefault("login_request_id", ""));
                if (requested == null) {
                    return error("3", "unknown login request");
                }
                result.put("password", requested.isEmpty() ? newAccount() : requested);
                return result;
            case "login_anno":
                if (password.isEmpty()) {
                    password = newAccount();
                }
                if (!tokens.containsKey(password)) {
                    return error("4", "unknown password");
                }
                result.put("password", password);
                result.put("token", tokens.get(password));
                return result;
            case "getitem_ingame":
                Integer price = prices.get(params.get("purchaseid"));
                if (itemError != null) {
                    return error(itemError, "item refused");
                } else if (price == null) {
                    return error("19", "unknown item");
                } else if (coins < price) {
                    return error("13", "not enough coins");
                }
                String oid = UUID.randomUUID().toString();
                orders.put(oid, params.get("purchaseid"));
                result.put("oid", oid);
                result.put("price", Integer.toString(price));
                return result;
            case "payment_ingame":
                String item = orders.get(params.getOrDefault("oid", ""));
                if (item == null) {
                    return error("20", "unknown order");
                } else if (coins < prices.get(item)) {
                    return error("13", "not enough coins");
                }
                coins -= prices.get(item);
                orders.remove(params.get("oid"));
                result.put("oid", params.get("oid"));
                result.put("coin", Integer.toString(coins));
                return result;
            case "api_log":
                logs.add(params.get("logtag") + " " + params.get("logmsg"));
                return result;
            case "api_gettwitter":
                result.put("twitterurl", host + "twitter.php?g=" + appId);
                return result;
            default:
                throw new IllegalArgumentException("unknown API " + api);
        }
    }

    private static Map<String, String> error(String code, String description) {
        Map<String, String> result = new HashMap<>();
        result.put("error", code);
        result.put("error_dsc", description);
        return result;
    }
}
