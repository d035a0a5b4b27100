// Stand-in for the ad servers the SDK calls (ads-server.example, ssp2.adserver.example,
// ssp2.ads.example) and the station's image host (images.station.example); it is not those
// services. It answers over HTTPS on 127.0.0.1:443 from the files of its data folder and writes
// each request as one line to its log. stubs/hosts points the four names here; the test JVM
// trusts the self-signed key it makes through trust.p12.
//   java stubs/adserver/AdServer.java [dataDir] [logFile]
// Key stores, the log and a "ready" file (written once it listens) go in the log file's folder.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {
    static final String PASS = "changeit";
    static final Pattern AD_UNIT = Pattern.compile("\"ad_unit\"\\s*:\\s*\"([^\"]+)\"");
    /** A custom segment property "adserver_config": X selects getconfig/X.json instead of the ad unit's file. */
    static final Pattern CONFIG = Pattern.compile("\"adserver_config\"\\s*:\\s*\"([^\"/]+)\"");

    static Path data;
    static PrintWriter log;

    public static void main(String[] args) throws Exception {
        data = Path.of(args.length > 0 ? args[0] : "stubs/adserver/data").toAbsolutePath().normalize();
        Path logFile = Path.of(args.length > 1 ? args[1] : "target/adserver/adserver.log").toAbsolutePath();
        Path dir = logFile.getParent();
        Files.createDirectories(dir);
        Path ready = dir.resolve("ready");
        Files.deleteIfExists(ready);
        Path keys = dir.resolve("server.p12");
        Path trust = dir.resolve("trust.p12");
        if (!Files.exists(keys) || !Files.exists(trust)) {
            makeKeys(dir, keys, trust);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            keyStore.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        log = new PrintWriter(new FileWriter(logFile.toFile()));
        HttpsServer server = bind();
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AdServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Started by mvn (or a shell): ends with it, so no stray server keeps the port.
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        Files.writeString(ready, "" + ProcessHandle.current().pid());
        System.out.println("ad server: https://127.0.0.1:443 data " + data + " log " + logFile);
    }

    /** Port 443 serves one tree at a time: wait (up to 10 min) while another run holds it. */
    static HttpsServer bind() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            } catch (BindException e) {
                if (i == 600) throw e;
                if (i == 0) System.out.println("ad server: port 443 is busy, waiting");
                Thread.sleep(1000);
            }
        }
    }

    static void makeKeys(Path dir, Path keys, Path trust) throws Exception {
        Files.deleteIfExists(keys);
        Files.deleteIfExists(trust);
        Path pem = dir.resolve("server.pem");
        Files.deleteIfExists(pem);
        keytool("-genkeypair", "-keystore", keys.toString(), "-alias", "adserver", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=ads-server.example",
                "-ext", "SAN=dns:ads-server.example,dns:ssp2.adserver.example,dns:ssp2.ads.example,dns:images.station.example");
        keytool("-exportcert", "-rfc", "-keystore", keys.toString(), "-alias", "adserver", "-file", pem.toString());
        keytool("-importcert", "-noprompt", "-keystore", trust.toString(), "-alias", "adserver", "-file", pem.toString());
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", PASS));
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool failed: " + cmd);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            if (encoding != null && encoding.contains("gzip") && raw.length > 0) {
                raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            synchronized (log) {
                log.println(method + " " + ex.getRequestHeaders().getFirst("Host") + path
                        + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body.replaceAll("\\s*\\R\\s*", " ")));
                log.flush();
            }

            Path file;
            if (path.matches("/adserver/ssp/getinitconfig/[^/]+/[^/]+")) { // <key>/<sdk version>
                file = data.resolve("getinitconfig.json");
            } else if (path.equals("/adserver/ssp/getconfig")) {
                Matcher m = AD_UNIT.matcher(body);
                Matcher c = CONFIG.matcher(body);
                file = data.resolve("getconfig/" + (c.find() ? c.group(1) : m.find() ? m.group(1) : "none") + ".json");
            } else {
                file = data.resolve(path.substring(1));
            }
            file = file.normalize();
            if (file.startsWith(data) && Files.isRegularFile(file)) {
                byte[] bytes = Files.readAllBytes(file);
                ex.getResponseHeaders().set("Content-Type", contentType(file.toString()));
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            } else {
                // Trackers, pixels and the tracker endpoint get an empty 200 (a path under /fail/ a
                // 500: an endpoint that fails); other misses a 404.
                ex.sendResponseHeaders(path.startsWith("/fail/") ? 500
                        : path.startsWith("/track") || method.equals("POST") ? 200 : 404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "text/html";
    }
}
