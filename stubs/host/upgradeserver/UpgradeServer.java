// Stand-in for the firmware upgrade server, which can't be had here: HTTPS on 127.0.0.1 (a free port)
// with a key made at start. It answers the app's upgrade requests from the .vri files in the folder it
// is given (the app's own UpgradeFile reads them): request.asp types 23/28 (is a file newer than the
// versions sent?), 24/29 (the same, naming the file), 27 (records the completed upgrade in `completed`),
// veuc_data/<fn>.vri (the file's bytes, 404 when it has none) and firmware-app.asp (a page naming the
// upgrade). Starting it points this JVM at it: its key is trusted and `upgrade.server` names it.
package upgradeserver;

import app.upgrade.UpgradeDatum;
import app.upgrade.UpgradeFile;
import app.upgrade.VersionTag;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UpgradeServer {
    public final File folder;
    /** The queries of the type 27 reports, oldest first. */
    public final List<Map<String, String>> completed = new ArrayList<>();
    public final HttpsServer server;

    public UpgradeServer(File folder) throws Exception {
        this.folder = folder;
        File store = File.createTempFile("upgradeserver", ".p12");
        store.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storepass", "stand-in", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2").start().waitFor();
        KeyStore keys = KeyStore.getInstance(store, "stand-in".toCharArray());
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stand-in".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/upgrades/", this::handle);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        System.setProperty("upgrade.server", "https://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        byte[] body = null;
        if (path.equals("/upgrades/field02/request.asp")) {
            body = answer(query).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/upgrades/veuc_data/")) {
            File file = find(path.substring("/upgrades/veuc_data/".length()));
            body = file == null ? null : Files.readAllBytes(file.toPath());
        } else if (path.equals("/upgrades/firmware-app.asp")) {
            body = page(query).getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** The .vri files in the folder, by name. */
    public File[] files() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".vri"));
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    public File find(String name) {
        for (File file : files()) {
            if (file.getName().equals(name)) return file;
        }
        return null;
    }

    public String answer(Map<String, String> query) throws IOException {
        String type = query.get("type");
        if ("27".equals(type)) {
            synchronized (completed) {
                completed.add(query);
            }
            return "type=27&status=179";
        }
        if (!List.of("23", "24", "28", "29").contains(type) || query.get("sn") == null) {
            return "type=" + type + "&status=177";
        }
        for (File file : files()) {
            UpgradeFile upgrade = new UpgradeFile(Files.readAllBytes(file.toPath()));
            // Newer when one of its parts is above the version the detector sent for that part.
            boolean newer = false;
            String v1 = null;
            for (UpgradeDatum datum : upgrade.getUpgradeData()) {
                String sent = query.get(datum.getVersionType().toString().toLowerCase());
                newer |= sent != null && number(datum.getVersion()) > number(sent);
                if (datum.getVersionType() == VersionTag.V1) v1 = datum.getVersion();
            }
            if (newer) {
                String fn = type.equals("24") || type.equals("29") ? "&fn=" + file.getName().replace(".vri", "") : "";
                return "type=" + type + "&status=100&un=" + upgrade.header + "&v1=" + v1 + "&fs=" + file.length() + "&ru=0" + fn;
            }
        }
        return "type=" + type + "&status=101";
    }

    public static double number(String version) {
        return Double.parseDouble(version.substring(1));
    }

    /** The info page: the upgrade's name, the serial, and the parts of the file that carries that name. */
    public String page(Map<String, String> query) throws IOException {
        StringBuilder parts = new StringBuilder();
        for (File file : files()) {
            UpgradeFile upgrade = new UpgradeFile(Files.readAllBytes(file.toPath()));
            if (upgrade.header.equals(query.get("un"))) {
                for (UpgradeDatum datum : upgrade.getUpgradeData()) parts.append("<li>").append(datum.getVersion()).append("</li>");
            }
        }
        return "<html><body><h1>" + query.get("un") + "</h1><p>Firmware upgrade for the detector " + query.get("sn")
                + "</p><ul>" + parts + "</ul></body></html>";
    }
}
