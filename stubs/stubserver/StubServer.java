/*
 * Routes every request on both loopback servers (HTTP on 80, HTTPS on 443) through one handler,
 * which picks the login post, the version check or a file from the folder by path, and answers 404
 * for anything else. The users and settings files are read again on each request, so edits take
 * effect without a restart. A matching login gets a random JSESSIONID cookie and a statusCode 200
 * envelope carrying main.page and the user. A mismatch still answers HTTP 200, with statusCode 401
 * inside the envelope. On first start, sslContext runs the JDK's keytool to make the key store and
 * the trust store, then loads the key store for HTTPS.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the servers the app talks to, which can't be had here: the warehouse server
 * (login at api/login.do, the web app's pages and label images) and the update server (the
 * version check and the APK), each over HTTP on port 80 and HTTPS on port 443, on loopback.
 * The JVM that runs the app points the servers' host names at 127.0.0.1 (jdk.net.hosts.file) and
 * trusts this server's certificate (javax.net.ssl.trustStore).
 *
 * Usage: StubServer USERS SETTINGS FILES TLS_DIR
 *   USERS     lines of id,password,name
 *   SETTINGS  properties: version.code, version.force, version.apk (the APK's URL), main.page
 *             (the web app's main page path); read again on every request, so a run can change it
 *   FILES     a folder whose files are served by path
 *   TLS_DIR   where keystore.p12 (a self-signed certificate for the hosts in HOSTS) and
 *             truststore.p12 (that certificate) are made when missing; password "changeit"
 */
public class StubServer {
    private static final String UPDATE_HOST = "www.vendor.example";
    private static final String HOSTS = "dns:" + UPDATE_HOST + ",dns:wms.client.example,dns:server.example";
    private static final String PASSWORD = "changeit";
    private static final String VERSION_PATH = "/atoz/wms/app/release/app_release_update";

    private final Path users;
    private final Path settings;
    private final Path files;

    StubServer(Path users, Path settings, Path files) {
        this.users = users;
        this.settings = settings;
        this.files = files;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Path.of(args[0]), Path.of(args[1]), Path.of(args[2]));
        File tls = new File(args[3]);
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", stub::handle);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(tls)));
        https.createContext("/", stub::handle);
        http.start();
        https.start();
        System.out.println("ready");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + path);
            if (path.equals("/api/login.do") && exchange.getRequestMethod().equals("POST")) {
                login(exchange);
            } else if (path.equals(VERSION_PATH)) {
                Properties s = settings();
                send(exchange, 200, "{\"VERSION_CODE\":" + Long.parseLong(s.getProperty("version.code"))
                        + ",\"FORCE\":" + Boolean.parseBoolean(s.getProperty("version.force"))
                        + ",\"DOWNLOAD_URL\":" + quote(s.getProperty("version.apk")) + "}");
            } else {
                Path file = files.resolve(path.substring(1)).normalize();
                if (!file.startsWith(files) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "{}");
                    return;
                }
                exchange.sendResponseHeaders(200, Files.size(file));
                try (InputStream in = Files.newInputStream(file)) {
                    in.transferTo(exchange.getResponseBody());
                }
            }
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = field(body, "LOGIN_ID");
        String pw = field(body, "LOGIN_PW");
        System.out.println("login LOGIN_ID=" + id + " MOBILE_TOKEN=" + field(body, "MOBILE_TOKEN"));
        if (id == null || pw == null) {
            send(exchange, 400, "{}");
            return;
        }
        for (String line : Files.readAllLines(users, StandardCharsets.UTF_8)) {
            String[] user = line.split(",", 3);
            if (user.length == 3 && user[0].equals(id) && user[1].equals(pw)) {
                exchange.getResponseHeaders().add("Set-Cookie",
                        "JSESSIONID=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
                send(exchange, 200, result(200, "", "{\"mobileMain\":" + quote(settings().getProperty("main.page"))
                        + ",\"loginData\":{\"userId\":" + quote(user[0]) + ",\"userName\":" + quote(user[2]) + "}}"));
                return;
            }
        }
        send(exchange, 200, result(401, "아이디 또는 패스워드가 일치하지 않습니다.", "null"));
    }

    private Properties settings() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(settings)) {
            properties.load(in);
        }
        return properties;
    }

    private static String result(int statusCode, String message, String data) {
        return "{\"statusCode\":" + statusCode + ",\"responseMessage\":" + quote(message)
                + ",\"timeStamp\":" + quote(LocalDateTime.now().toString()) + ",\"data\":" + data + "}";
    }

    /**
     * The string value of key in a flat JSON object, or null when it has none.
     */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        return m.group(1).replaceAll("\\\\(.)", "$1");
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SSLContext sslContext(File dir) throws Exception {
        File keystore = new File(dir, "keystore.p12");
        if (!keystore.exists()) {
            dir.mkdirs();
            File cert = new File(dir, "stub.cer");
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + UPDATE_HOST, "-ext", "SAN=" + HOSTS,
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "stub", "-keystore", keystore.getPath(), "-storepass", PASSWORD,
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                    "-storetype", "PKCS12", "-keystore", new File(dir, "truststore.p12").getPath(), "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed");
    }
}
