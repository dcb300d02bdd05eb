// Stand-in for the app's web API (server.example, recovery.example and videos.example), which
// can't be had here: an HTTPS server on 127.0.0.1:443 that keeps users and their recover keys in
// memory and answers editUser.php, getRecover.php, recoverFromEmail.php (printing the mail it
// would send) and getVideos.php (from stubs/server/videos.json). The JVM reaches it through the
// hosts file stubs/server/hosts and trusts its certificate (scripts/make-certs.sh).
package webapi;

import com.alsara.hrvtrain.utils.EncryptionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class WebApi {

    /** A user as the server keeps it. */
    public static class User {
        public int id;
        public String email;
        public String recoverKey;
        public Map<String, String> profile = new HashMap<>();
    }

    private static WebApi running;

    private final Map<Integer, User> users = new HashMap<>();
    private final List<String> mails = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts the server once; later calls return the running one. */
    public static synchronized WebApi start() throws Exception {
        if (running != null) return running;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("server.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        WebApi api = new WebApi();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/hrv/api/editUser.php", api.handler(api::editUser));
        server.createContext("/hrv/api/getRecover.php", api.handler(api::getRecover));
        server.createContext("/api/recoverFromEmail.php", api.handler(api::recoverFromEmail));
        server.createContext("/hrv/api/getVideos.php", api.handler(params ->
                new String(Files.readAllBytes(Paths.get("stubs/server/videos.json")), StandardCharsets.UTF_8)));
        server.start();
        running = api;
        return api;
    }

    private interface Answer {
        String answer(Map<String, String> params) throws IOException;
    }

    private HttpHandler handler(Answer answer) {
        return exchange -> {
            byte[] body;
            try {
                synchronized (this) {
                    body = answer.answer(params(exchange)).getBytes(StandardCharsets.UTF_8);
                }
            } catch (RuntimeException e) {
                body = status(-1, "Error: " + e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String status(int status, String message) {
        return new JSONObject(Map.of("status", status, "message", message)).toString();
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private String newKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 8; i++) key.append((char) ('a' + random.nextInt(26)));
        return key.toString();
    }

    private String editUser(Map<String, String> params) {
        String email = params.get("user_email");
        String newKey = params.get("reconew");
        if (email == null || email.isEmpty() || newKey == null || newKey.isEmpty()) {
            return status(-1, "Faltan datos");
        }
        User user = byEmail(email);
        boolean currentKey = user != null && user.recoverKey.equals(params.get("recover"));
        if ("1".equals(params.get("create_user"))) {
            if (user != null && !currentKey) return status(-4, "Usuario ya existente");
            if (user == null) {
                user = new User();
                user.id = users.size() + 1;
                user.email = email;
                users.put(user.id, user);
            }
        } else if (user == null) {
            return status(-2, "Usuario no encontrado");
        } else if (!currentKey) {
            return status(-6, "Clave de recuperación no válida");
        }
        for (String field : new String[]{"user_sex", "user_birth_date_year", "user_birth_date_month",
                "user_birth_date_day", "user_initial_training", "register_date", "user_level"}) {
            user.profile.put(field, params.get(field));
        }
        user.recoverKey = newKey;
        return new JSONObject(Map.of("status", user.id)).toString();
    }

    private String getRecover(Map<String, String> params) {
        User user = users.get(Integer.parseInt(params.getOrDefault("user_id", "-1")));
        String email = EncryptionUtils.hrvDecodeData(params.getOrDefault("encoded_email", ""));
        if (user == null || !user.email.equalsIgnoreCase(email)) return status(-3, "Usuario no encontrado");
        user.recoverKey = newKey();
        return status(0, user.recoverKey);
    }

    private String recoverFromEmail(Map<String, String> params) {
        User user = byEmail(EncryptionUtils.hrvDecodeData(params.getOrDefault("user_email", "")));
        if (user == null) return status(-3, "Email no registrado");
        user.recoverKey = newKey();
        String mail = "To: " + user.email + "\nSu código de recuperación es: " + String.format("%04d", user.id) + user.recoverKey;
        mails.add(mail);
        System.out.println("[web API stand-in sends a mail]\n" + mail);
        return status(0, "Email enviado");
    }

    public synchronized User user(String email) {
        return byEmail(email);
    }

    public synchronized String lastMail() {
        return mails.isEmpty() ? null : mails.get(mails.size() - 1);
    }
}
