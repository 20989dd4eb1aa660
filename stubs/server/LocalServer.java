package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the app's server, which can't be had: a small HTTP server on 127.0.0.1 that answers
 * the app's calls from a data folder, with the protocol the app's callers imply (OpenRosa form
 * list, form and media download, submissions, HTTP Basic credentials). Start it with
 * <pre>    java stubs/server/LocalServer.java [data folder] [port]</pre>
 * (by default stubs/server/data and 7968). The data folder holds:
 * <ul>
 * <li>server.properties: {@code user.NAME=PASSWORD} for each user the server admits (with none, no
 * credentials are asked); {@code licence.error=TEXT} makes every call answer 402 with
 * X-License-Error; {@code credentials.expired=TEXT} makes calls with right credentials answer 401
 * with X-SCTO-EXPIRED_CREDENTIALS; {@code server.name=NAME} is the server's name, as users type
 * it in quick setup, and {@code role.NAME=ROLE} a user's role (both key the settings of the device
 * configuration); {@code passcode.reset=true} lets devices reset a forgotten app passcode. It is
 * read again for every call.</li>
 * <li>forms/NAME.xml: the blank forms, listed at /formList and served at /forms/NAME.xml;
 * forms/NAME-media/: their media files, listed at /forms/NAME/manifest and served at
 * /forms/NAME/media/FILE.</li>
 * <li>submissions/INSTANCE/: what is sent to /submission, the instance XML and its files, in a
 * folder named after the instance id.</li>
 * <li>setup/configuration.properties: the device configuration served at
 * /collect-settings-download; setup/uploads/DEVICE.settings: the settings a device sent to
 * /collect-settings-upload.</li>
 * <li>crash-reports/TIME/: each crash report sent to /crash.html (without credentials): the zipped
 * report and the app's and client's names.</li>
 * <li>datasets/ID.csv: the datasets, listed at /api/v1/datasets/sync (cases.csv, the cases dataset
 * with cases=1, and enumerators.csv, the enumerators dataset linked to it, by id), described at
 * /api/v1/datasets/ID and served zipped at /api/v1/datasets/ID/snapshot.zip. Each change of a
 * file is one update order, a RESET at /api/v1/datasets/ID/duos numbered by the file's time, so
 * that a device takes the new snapshot. datasets/cases-settings.json holds the cases management
 * options sent with /datasets/download/cases.zip.</li>
 * </ul>
 * Each call is one handler method, registered in {@link #start(int)}: add a new call there, and
 * its files in a folder of its own.
 */
public class LocalServer {

    public static final int DEFAULT_PORT = 7968;

    private final File data;
    private HttpServer http;

    public LocalServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        new LocalServer(data).start(port);
        System.out.println("Serving " + data.getAbsolutePath() + " at http://127.0.0.1:" + port);
    }

    public LocalServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        handle("/formList", this::formList);
        handle("/forms/", this::form);
        handle("/submission", this::submission);
        handle("/api/v1/datasets/", this::dataset);
        handle("/datasets/download/", this::casesDownload);
        handle("/collect-settings-download", this::settingsDownload);
        handle("/collect-settings-upload", this::settingsUpload);
        handle("/allow-app-passcode-reset", this::allowAppPasscodeReset, true);
        handle("/crash.html", this::crashReport, true);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public File getData() {
        return data;
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void handle(String path, Handler handler) {
        handle(path, handler, false);
    }

    /**
     * An open call asks for no credentials (the licence still refuses it).
     */
    private void handle(String path, Handler handler, boolean open) {
        http.createContext(path, exchange -> {
            try {
                exchange.getResponseHeaders().set("X-OpenRosa-Version", "1.0");
                if (admitted(exchange, open)) {
                    handler.handle(exchange);
                }
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    private Properties settings() throws IOException {
        Properties settings = new Properties();
        File file = new File(data, "server.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }

    /**
     * Answers 402 while the server's licence refuses, and 401 to a call without the credentials of
     * one of the users, or with credentials that have expired.
     */
    private boolean admitted(HttpExchange exchange, boolean open) throws IOException {
        Properties settings = settings();
        String licenceError = settings.getProperty("licence.error");
        if (licenceError != null) {
            exchange.getResponseHeaders().set("X-License-Error", licenceError);
            send(exchange, 402, null, null);
            return false;
        }
        boolean hasUsers = settings.stringPropertyNames().stream().anyMatch(key -> key.startsWith("user."));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!hasUsers || open) {
            return true;
        }
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length == 2 && credentials[1].equals(settings.getProperty("user." + credentials[0]))) {
                String expired = settings.getProperty("credentials.expired");
                if (expired == null) {
                    return true;
                }
                exchange.getResponseHeaders().set("X-SCTO-EXPIRED_CREDENTIALS", expired);
            }
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"local server\"");
        send(exchange, 401, null, null);
        return false;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void sendXml(HttpExchange exchange, int code, String xml) throws IOException {
        send(exchange, code, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder("md5:");
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    private static Element first(Document doc, String localName) {
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private File[] sorted(File folder) {
        File[] files = folder.listFiles(File::isFile);
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    /**
     * The OpenRosa form list: for each form its id and version (the main instance's root
     * attributes), title, hash, download URL and, when it has media, its manifest URL.
     */
    private void formList(HttpExchange exchange) throws Exception {
        StringBuilder xml = new StringBuilder("<xforms xmlns=\"http://openrosa.org/xforms/xformsList\">\n");
        for (File form : sorted(new File(data, "forms"))) {
            if (!form.getName().endsWith(".xml")) {
                continue;
            }
            String name = form.getName().substring(0, form.getName().length() - 4);
            Document doc = parse(form);
            Element title = first(doc, "title");
            Element instance = first(doc, "instance");
            Element root = null;
            for (int i = 0; instance != null && i < instance.getChildNodes().getLength() && root == null; i++) {
                root = instance.getChildNodes().item(i) instanceof Element ? (Element) instance.getChildNodes().item(i) : null;
            }
            if (root == null) {
                continue;
            }
            xml.append("<xform>").append(element("formID", root.getAttribute("id")))
                    .append(element("name", title != null ? title.getTextContent().trim() : name))
                    .append(element("version", root.getAttribute("version")))
                    .append(element("hash", md5(form)))
                    .append(element("downloadUrl", base(exchange) + "/forms/" + name + ".xml"));
            if (new File(data, "forms/" + name + "-media").isDirectory()) {
                xml.append(element("manifestUrl", base(exchange) + "/forms/" + name + "/manifest"));
            }
            xml.append("</xform>\n");
        }
        sendXml(exchange, 200, xml.append("</xforms>").toString());
    }

    /**
     * /forms/NAME.xml, /forms/NAME/manifest and /forms/NAME/media/FILE.
     */
    private void form(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().substring("/forms/".length()).split("/");
        File file = null;
        if (path.length == 1) {
            file = new File(data, "forms/" + path[0]);
        } else if (path.length == 2 && path[1].equals("manifest")) {
            StringBuilder xml = new StringBuilder("<manifest xmlns=\"http://openrosa.org/xforms/xformsManifest\">\n");
            for (File media : sorted(new File(data, "forms/" + path[0] + "-media"))) {
                xml.append("<mediaFile>").append(element("filename", media.getName())).append(element("hash", md5(media)))
                        .append(element("downloadUrl", base(exchange) + "/forms/" + path[0] + "/media/" + media.getName()))
                        .append("</mediaFile>\n");
            }
            sendXml(exchange, 200, xml.append("</manifest>").toString());
            return;
        } else if (path.length == 3 && path[1].equals("media")) {
            file = new File(data, "forms/" + path[0] + "-media/" + path[2]);
        }
        if (file == null || !file.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        send(exchange, 200, file.getName().endsWith(".xml") ? "text/xml" : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /**
     * HEAD says where to send and how much; a multipart POST is stored in the instance's folder:
     * the part xml_submission_file and the instance's files, each under its file name.
     */
    private void submission(HttpExchange exchange) throws Exception {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Location", base(exchange) + "/submission");
            exchange.getResponseHeaders().set("X-OpenRosa-Accept-Content-Length", String.valueOf(10 * 1024 * 1024));
            send(exchange, 204, null, null);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null, null);
            return;
        }
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String xmlName = null;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        for (int at = indexOf(body, delimiter, 0); at >= 0 && body[at + delimiter.length] != '-'; ) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
            int next = indexOf(body, delimiter, headersEnd + 4);
            String name = parameter(headers, "filename");
            name = name != null ? name : parameter(headers, "name");
            if ("xml_submission_file".equals(parameter(headers, "name"))) {
                xmlName = name;
            }
            parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            at = next;
        }
        if (xmlName == null) {
            sendXml(exchange, 400, "<OpenRosaResponse xmlns=\"http://openrosa.org/http/response\">"
                    + "<message>No xml_submission_file part.</message></OpenRosaResponse>");
            return;
        }
        File xml = File.createTempFile("submission", ".xml");
        Files.write(xml.toPath(), parts.get(xmlName));
        Element instanceId = first(parse(xml), "instanceID");
        xml.delete();
        String folderName = instanceId != null && !instanceId.getTextContent().trim().isEmpty()
                ? instanceId.getTextContent().trim() : "instance-" + System.currentTimeMillis();
        File folder = new File(data, "submissions/" + folderName.replaceAll("[^A-Za-z0-9._-]", "_"));
        folder.mkdirs();
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            Files.write(new File(folder, new File(part.getKey()).getName()).toPath(), part.getValue());
        }
        sendXml(exchange, 201, "<OpenRosaResponse xmlns=\"http://openrosa.org/http/response\">"
                + "<message nature=\"submit_success\">Form received.</message></OpenRosaResponse>");
    }

    /**
     * The device configuration of setup/configuration.properties, as the app's quick setup reads
     * it: the ids of the forms to download, whether to download the cases, the instructions shown
     * at the end, and the settings (its general.KEY and admin.KEY lines; "true" and "false" are
     * booleans) written as the app's settings file and encrypted for the server's name and the
     * role that the role header tells. Without that file the call is not found.
     */
    private void settingsDownload(HttpExchange exchange) throws Exception {
        Properties settings = settings();
        String role = identify(exchange, settings);
        File file = new File(data, "setup/configuration.properties");
        if (!file.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        Properties configuration = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            configuration.load(in);
        }
        Map<String, Object> general = new HashMap<>();
        Map<String, Object> admin = new HashMap<>();
        for (String key : configuration.stringPropertyNames()) {
            String value = configuration.getProperty(key);
            Object typed = value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value;
            if (key.startsWith("general.")) {
                general.put(key.substring("general.".length()), typed);
            } else if (key.startsWith("admin.")) {
                admin.put(key.substring("admin.".length()), typed);
            }
        }
        ByteArrayOutputStream settingsFile = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(settingsFile)) {
            out.writeObject(general);
            out.writeObject(admin);
        }
        StringBuilder formIds = new StringBuilder();
        for (String formId : configuration.getProperty("forms", "").split(",")) {
            if (!formId.trim().isEmpty()) {
                formIds.append(formIds.length() > 0 ? "," : "").append(json(formId.trim()));
            }
        }
        String bundle = "{\"formIds\":[" + formIds + "],\"includeCasesDataset\":" + Boolean.parseBoolean(configuration.getProperty("cases"))
                + ",\"extraInstructions\":" + json(configuration.getProperty("instructions", ""))
                + ",\"base64EncryptedSettings\":" + json(encrypt(settings.getProperty("server.name", ""), role, settingsFile.toByteArray())) + "}";
        send(exchange, 200, "application/json; charset=utf-8", bundle.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A device's settings, posted as the multipart parts "settings" (the app's settings file) and
     * "deviceId", kept as setup/uploads/DEVICE.settings.
     */
    private void settingsUpload(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null, null);
            return;
        }
        identify(exchange, settings());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] settingsFile = part(body, delimiter, "settings");
        byte[] deviceId = part(body, delimiter, "deviceId");
        if (settingsFile == null || deviceId == null) {
            send(exchange, 400, null, null);
            return;
        }
        File folder = new File(data, "setup/uploads");
        folder.mkdirs();
        String name = new String(deviceId, StandardCharsets.UTF_8).replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(new File(folder, name + ".settings").toPath(), settingsFile);
        send(exchange, 200, null, null);
    }

    /**
     * A crash report, posted as the multipart parts "crash_report" (the zipped report), "app_name"
     * and "client_name", kept in crash-reports/TIME/ as crash_report.zip, app_name and client_name.
     */
    private void crashReport(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null, null);
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] report = part(body, delimiter, "crash_report");
        if (report == null) {
            send(exchange, 400, null, null);
            return;
        }
        File folder = new File(data, "crash-reports/" + System.currentTimeMillis());
        folder.mkdirs();
        Files.write(new File(folder, "crash_report.zip").toPath(), report);
        for (String name : new String[]{"app_name", "client_name"}) {
            byte[] value = part(body, delimiter, name);
            if (value != null) {
                Files.write(new File(folder, name).toPath(), value);
            }
        }
        send(exchange, 200, "text/plain", "Crash report received.".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether a device may reset its forgotten app passcode: "true" where server.properties says
     * passcode.reset=true, else "false". The locked device calls it without credentials.
     */
    private void allowAppPasscodeReset(HttpExchange exchange) throws Exception {
        String allowed = String.valueOf(Boolean.parseBoolean(settings().getProperty("passcode.reset")));
        send(exchange, 200, "text/plain", allowed.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens a session and tells the role of the calling user (role.NAME in server.properties),
     * where it has one.
     */
    private static String identify(HttpExchange exchange, Properties settings) {
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String role = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String user = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
            role = settings.getProperty("role." + user);
        }
        if (role != null) {
            exchange.getResponseHeaders().set("X-SCTO-ROLE_ID", role);
        }
        return role;
    }

    /**
     * The app's settings encryption: AES keyed with the MD5 hex of "SERVER_ROLE", whose bytes go
     * after the data when the key ends with a digit and before it otherwise, in Base64.
     */
    private static String encrypt(String serverName, String role, byte[] data) throws Exception {
        StringBuilder key = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((serverName + "_" + role).getBytes(StandardCharsets.UTF_8))) {
            key.append(String.format("%02x", b));
        }
        byte[] keyBytes = key.toString().getBytes(StandardCharsets.UTF_8);
        boolean keyLast = Character.isDigit(key.charAt(key.length() - 1));
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        input.write(keyLast ? data : keyBytes);
        input.write(keyLast ? keyBytes : data);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(input.toByteArray()));
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /**
     * The content of the multipart body's part of that name, or null.
     */
    private static byte[] part(byte[] body, byte[] delimiter, String name) {
        for (int at = indexOf(body, delimiter, 0); at >= 0 && body[at + delimiter.length] != '-'; ) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (name.equals(parameter(new String(body, at, headersEnd - at, StandardCharsets.UTF_8), "name"))) {
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            }
            at = next;
        }
        return null;
    }

    /**
     * /api/v1/datasets/sync?cases=0|1[&datasetsIds=A,B], /api/v1/datasets/ID,
     * /api/v1/datasets/ID/snapshot.zip and /api/v1/datasets/ID/duos?gt=N.
     */
    private void dataset(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().substring("/api/v1/datasets/".length()).split("/");
        Map<String, String> query = query(exchange);
        if (path[0].equals("sync")) {
            List<String> ids = new ArrayList<>(Arrays.asList(query.getOrDefault("datasetsIds", "").split(",")));
            if ("1".equals(query.get("cases"))) {
                ids.add(0, "cases");
            }
            List<String> infos = new ArrayList<>();
            for (String id : ids) {
                File csv = new File(data, "datasets/" + id + ".csv");
                if (!id.isEmpty() && csv.isFile()) {
                    String discriminator = id.equals("cases") ? "CASES" : id.equals("enumerators") ? "ENUMERATORS" : null;
                    infos.add("{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"version\":1,\"timestamp\":" + csv.lastModified()
                            + ",\"highestDuo\":" + csv.lastModified() + ",\"uniqueRecordField\":\"id\""
                            + (discriminator != null ? ",\"discriminator\":\"" + discriminator + "\"" : "") + "}");
                }
            }
            sendJson(exchange, "[" + String.join(",", infos) + "]");
            return;
        }
        File csv = new File(data, "datasets/" + path[0] + ".csv");
        if (!csv.isFile()) {
            send(exchange, 404, null, null);
        } else if (path.length == 1) {
            sendJson(exchange, "{\"snapshotHighestDuo\":\"" + csv.lastModified() + "\",\"snapshotVersion\":\"1\",\"downloadUrl\":\""
                    + base(exchange) + "/api/v1/datasets/" + path[0] + "/snapshot.zip\"}");
        } else if (path[1].equals("snapshot.zip")) {
            send(exchange, 200, "application/zip", zip(csv));
        } else if (path[1].equals("duos")) {
            boolean changed = Long.parseLong(query.getOrDefault("gt", "0")) < csv.lastModified();
            sendJson(exchange, changed ? "[{\"id\":" + csv.lastModified() + ",\"datasetId\":\"" + path[0] + "\",\"action\":\"RESET\"}]" : "[]");
        } else {
            send(exchange, 404, null, null);
        }
    }

    /**
     * The cases dataset zipped, with its management options, its id and its linked enumerators
     * dataset in the headers.
     */
    private void casesDownload(HttpExchange exchange) throws Exception {
        File csv = new File(data, "datasets/cases.csv");
        if (!csv.isFile()) {
            exchange.getResponseHeaders().set("dataset_id", "cases");
            send(exchange, 404, null, null);
            return;
        }
        File settings = new File(data, "datasets/cases-settings.json");
        if (settings.isFile()) {
            exchange.getResponseHeaders().set("X-SCTO-CASES_MGMT", new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8).replaceAll("\\s*\n\\s*", " ").trim());
        }
        if (new File(data, "datasets/enumerators.csv").isFile()) {
            exchange.getResponseHeaders().set("cases_ds_linked_enumerator", "enumerators");
        }
        exchange.getResponseHeaders().set("dataset_id", "cases");
        send(exchange, 200, "application/zip", zip(csv));
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] zip(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String parameter(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        return at < 0 ? null : headers.substring(at + name.length() + 4, headers.indexOf('"', at + name.length() + 4));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
