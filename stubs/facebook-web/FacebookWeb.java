// Stand-in for Facebook's web endpoints that the app's checks call, run as its own process on
// 127.0.0.1:443 (HTTPS) for touch.facebook.com, www.facebook.com and web.facebook.com; the app's
// JVM reaches it through the hosts file beside this one and a trust store holding its key.
// It serves the friend lists of a data file that a user edits, read again at every request.
//
// Run: java stubs/facebook-web/FacebookWeb.java <data file> <PKCS12 key store> <store password>
//
// GET / (touch.)    with the c_user cookie of an account in the data file: a page holding the
//                   fb_dtsg token that this server made for that account; else a login page.
// GET /ajax/typeahead/first_degree.php (www. or web.)
//                   when viewer, __user, the c_user cookie and fb_dtsg agree: for (;;); then the
//                   account's own entry and one per friend; else for (;;); and a redirect.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FacebookWeb {
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
        System.out.println("Facebook web stand-in on 127.0.0.1:443, serving " + data);
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        Map<String, List<String[]>> accounts = read(data);
        String user = cookie(exchange, "c_user");
        List<String[]> people = user == null ? null : accounts.get(user);
        String body;
        if (exchange.getRequestURI().getPath().equals("/ajax/typeahead/first_degree.php")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (people != null && user.equals(query.get("viewer")) && user.equals(query.get("__user"))
                    && tokens.containsKey(user) && tokens.get(user).equals(query.get("fb_dtsg"))) {
                StringJoiner entries = new StringJoiner(",");
                for (String[] person : people)
                    entries.add("{\"uid\":\"" + json(person[1]) + "\",\"names\":[\"" + json(person[2])
                            + "\"],\"photo\":\"" + json(person[3]) + "\"}");
                body = "for (;;);{\"payload\":{\"entries\":[" + entries + "]}}";
            } else {
                body = "for (;;);{\"redirect\":\"https://www.facebook.com/login.php\"}";
            }
        } else if (people != null) {
            String token = tokens.computeIfAbsent(user, account -> UUID.randomUUID().toString());
            body = "<html><body><form><input type=\"hidden\" name=\"fb_dtsg\" value=\"" + token
                    + "\" autocomplete=\"off\" /></form></body></html>";
        } else {
            body = "<html><body><form action=\"/login.php\"><input name=\"email\" />"
                    + "<input name=\"pass\" type=\"password\" /></form></body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Account uid -> its lines: account | uid | name | photo; '#' starts a comment. */
    private static Map<String, List<String[]>> read(Path data) throws IOException {
        Map<String, List<String[]>> accounts = new HashMap<>();
        for (String line : Files.readAllLines(data)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] fields = line.split("\\|", -1);
            for (int i = 0; i < fields.length; i++)
                fields[i] = fields[i].trim();
            accounts.computeIfAbsent(fields[0], account -> new ArrayList<>()).add(fields);
        }
        return accounts;
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name))
                    return pair[1];
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
