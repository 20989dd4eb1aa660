package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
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
 * configuration); {@code passcode.reset=true} lets devices reset a forgotten app passcode;
 * {@code enterprise.account=true|false} is sent with every answer as X-SCTO-ENTERPRISE-ACCOUNT-ENABLED
 * (whether the account allows offline case transfer). It is read again for every call.</li>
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
 * <li>datasets/ID/: a server dataset. dataset.xml is its definition (as the app's dataset.xsd
 * describes it: title, uniqueRecordField, discriminator, the forms that use it in formLinks, the
 * forms that publish into it in dataLinks, each with its fieldMap as the JSON list of field
 * mappings); data.csv holds its records as they stood at its last RESET (or from the start);
 * duos.csv its update orders since, one line per field changed:
 * {@code id,action,record,sourceKey,field,value,logic,separator,position} (action UPSERT, DELETE
 * or RESET; logic REPLACE, the default, ADD_TO_NUMERIC_VALUE or CONCATENATE_TO_TEXT; separator and
 * position BEGINNING or END for the latter). A change on the server is a new update order; a RESET
 * replaces data.csv and adds a RESET line. They are served under /api/v1/datasets/, and the form
 * list names each form's datasets and publishing links. datasets/cases/ is the cases dataset
 * (discriminator CASES), also sent by /datasets/download/cases.zip with the cases management
 * options of datasets/cases-settings.json.</li>
 * </ul>
 * Each call is one handler method, registered in {@link #start(int)}: add a new call there, and
 * its files in a folder of its own.
 */
public class LocalServer {

    public static final int DEFAULT_PORT = 7968;

    /** The name the app gives a server it reaches over local Wi-Fi, under which it keeps the server's datasets. */
    static final String SERVER_NAME = "local wi-fi";

    private static final int DUOS_PAGE = 100;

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
        handle("/api/v1/datasets/", this::datasets);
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
     * one of the users, or with credentials that have expired. Every answer tells whether the account
     * is an enterprise one, where enterprise.account says.
     */
    private boolean admitted(HttpExchange exchange, boolean open) throws IOException {
        Properties settings = settings();
        if (settings.getProperty("enterprise.account") != null) {
            exchange.getResponseHeaders().set("X-SCTO-ENTERPRISE-ACCOUNT-ENABLED", settings.getProperty("enterprise.account"));
        }
        String licenceError = settings.getProperty("licence.error");
        if (licenceError != null) {
            exchange.getResponseHeaders().set("X-License-Error", licenceError);
            send(exchange, 402, null, null);
            return false;
        }
        boolean hasUsers = settings.stringPropertyNames().stream().anyMatch(key -> key.startsWith("user."));
        if (!hasUsers || open) {
            return true;
        }
        String[] credentials = credentials(exchange);
        if (credentials != null && credentials.length == 2 && credentials[1].equals(settings.getProperty("user." + credentials[0]))) {
            String expired = settings.getProperty("credentials.expired");
            if (expired == null) {
                return true;
            }
            exchange.getResponseHeaders().set("X-SCTO-EXPIRED_CREDENTIALS", expired);
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"local server\"");
        send(exchange, 401, null, null);
        return false;
    }

    /**
     * The user name and password of the call's Basic credentials, or null without them.
     */
    private static String[] credentials(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || "HEAD".equals(exchange.getRequestMethod());
        // the body of a call answered unread (a refusal) is read first: the JDK server drains only
        // 64 KB of it and then drops the connection, which the caller sees as reset
        exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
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

    private static String md5Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String md5(File file) throws Exception {
        return "md5:" + md5Hex(Files.readAllBytes(file.toPath()));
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

    private static File[] sorted(File folder, FileFilter filter) {
        File[] files = folder.listFiles(filter);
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
        for (File form : sorted(new File(data, "forms"), File::isFile)) {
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
            datasetsOfForm(xml, root.getAttribute("id"));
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
            for (File media : sorted(new File(data, "forms/" + path[0] + "-media"), File::isFile)) {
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
        for (Map.Entry<String, byte[]> part : parts(exchange)) {
            String name = parameter(part.getKey(), "filename");
            name = name != null ? name : parameter(part.getKey(), "name");
            if ("xml_submission_file".equals(parameter(part.getKey(), "name"))) {
                xmlName = name;
            }
            parts.put(name, part.getValue());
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
        List<Map.Entry<String, byte[]>> parts = parts(exchange);
        byte[] settingsFile = part(parts, "settings");
        byte[] deviceId = part(parts, "deviceId");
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
        List<Map.Entry<String, byte[]>> parts = parts(exchange);
        byte[] report = part(parts, "crash_report");
        if (report == null) {
            send(exchange, 400, null, null);
            return;
        }
        File folder = new File(data, "crash-reports/" + System.currentTimeMillis());
        folder.mkdirs();
        Files.write(new File(folder, "crash_report.zip").toPath(), report);
        for (String name : new String[]{"app_name", "client_name"}) {
            byte[] value = part(parts, name);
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
        String[] credentials = credentials(exchange);
        String role = credentials != null ? settings.getProperty("role." + credentials[0]) : null;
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
        String key = md5Hex((serverName + "_" + role).getBytes(StandardCharsets.UTF_8));
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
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
     * The parts of the call's multipart body, each as its headers with its content.
     */
    private static List<Map.Entry<String, byte[]>> parts(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        List<Map.Entry<String, byte[]>> parts = new ArrayList<>();
        for (int at = indexOf(body, delimiter, 0); at >= 0 && body[at + delimiter.length] != '-'; ) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, delimiter, headersEnd + 4);
            parts.add(Map.entry(new String(body, at, headersEnd - at, StandardCharsets.UTF_8), Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
            at = next;
        }
        return parts;
    }

    /**
     * The content of the part of that name, or null.
     */
    private static byte[] part(List<Map.Entry<String, byte[]>> parts, String name) {
        for (Map.Entry<String, byte[]> part : parts) {
            if (name.equals(parameter(part.getKey(), "name"))) {
                return part.getValue();
            }
        }
        return null;
    }

    /**
     * The cases dataset zipped, with its management options, its id and its linked enumerators
     * dataset in the headers.
     */
    private void casesDownload(HttpExchange exchange) throws Exception {
        File csv = new File(data, "datasets/cases/data.csv");
        if (!csv.isFile()) {
            exchange.getResponseHeaders().set("dataset_id", "cases");
            send(exchange, 404, null, null);
            return;
        }
        File settings = new File(data, "datasets/cases-settings.json");
        if (settings.isFile()) {
            exchange.getResponseHeaders().set("X-SCTO-CASES_MGMT", new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8).replaceAll("\\s*\n\\s*", " ").trim());
        }
        if (new File(data, "datasets/enumerators/dataset.xml").isFile()) {
            exchange.getResponseHeaders().set("cases_ds_linked_enumerator", "enumerators");
        }
        exchange.getResponseHeaders().set("dataset_id", "cases");
        send(exchange, 200, "application/zip", zip("cases.csv", csv));
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] zip(String name, File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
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

    private File[] datasetFolders() {
        return sorted(new File(data, "datasets"), folder -> new File(folder, "dataset.xml").isFile());
    }

    /**
     * The form list's datasetsInfo (the datasets whose formLinks name the form, and the ENUMERATORS
     * one among them as enumeratorsDatasetId) and publishingLinks (the enabled INCOMING FORM
     * dataLinks of the form) of a form.
     */
    private void datasetsOfForm(StringBuilder xml, String formId) throws Exception {
        StringBuilder datasets = new StringBuilder();
        StringBuilder links = new StringBuilder();
        String enumerators = "";
        for (File folder : datasetFolders()) {
            Element definition = parse(new File(folder, "dataset.xml")).getDocumentElement();
            for (Element formLink : elements(definition, "formLink")) {
                if (formId.equals(text(formLink, "formId"))) {
                    datasets.append(datasets.length() > 0 ? "," : "").append(datasetInfo(folder, definition));
                    enumerators = "ENUMERATORS".equals(text(definition, "discriminator")) ? ",\"enumeratorsDatasetId\":" + json(folder.getName()) : enumerators;
                }
            }
            for (Element link : elements(definition, "dataLink")) {
                if (formId.equals(text(link, "linkObjectId")) && "FORM".equals(text(link, "dataLinkClass"))
                        && "INCOMING".equals(text(link, "dataLinkType")) && !"DISABLED".equals(text(link, "dataLinkState"))) {
                    links.append(links.length() > 0 ? "," : "").append("{\"datasetId\":").append(json(folder.getName()))
                            .append(",\"datasetUniqueRecordField\":").append(json(text(definition, "uniqueRecordField")))
                            .append(",\"joiningField\":").append(json(text(link, "joiningField")))
                            .append(",\"relevanceField\":").append(json(text(link, "relevanceField")))
                            .append(",\"linkFormat\":").append(text(link, "dataLinkFormat").isEmpty() ? "0" : text(link, "dataLinkFormat"))
                            .append(",\"fieldMappingList\":").append(text(link, "fieldMap").isEmpty() ? "[]" : text(link, "fieldMap")).append('}');
                }
            }
        }
        if (datasets.length() > 0) {
            xml.append(element("datasetsInfo", "{\"datasets\":[" + datasets + "]" + enumerators + "}"));
        }
        if (links.length() > 0) {
            xml.append(element("publishingLinks", "[" + links + "]"));
        }
    }

    /**
     * /api/v1/datasets/sync (the list), /api/v1/datasets/ID (its snapshot's info),
     * /api/v1/datasets/ID/snapshot, /api/v1/datasets/ID/duos and /api/v1/datasets/ID/records.
     */
    private void datasets(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().substring("/api/v1/datasets/".length()).split("/");
        Map<String, String> query = query(exchange);
        if (path.length == 1 && path[0].equals("sync")) {
            datasetList(exchange, query);
            return;
        }
        File folder = new File(data, "datasets/" + path[0]);
        if (!new File(folder, "dataset.xml").isFile() || path.length > 2) {
            send(exchange, 404, null, null);
            return;
        }
        TreeMap<Long, List<String[]>> duos = duos(folder);
        long snapshotDuo = snapshotDuo(duos);
        if (path.length == 1) {
            sendJson(exchange, "{\"snapshotHighestDuo\":" + json(String.valueOf(snapshotDuo)) + ",\"downloadUrl\":"
                    + json(base(exchange) + "/api/v1/datasets/" + path[0] + "/snapshot") + ",\"snapshotVersion\":" + json(String.valueOf(version(duos))) + "}");
        } else if (path[1].equals("snapshot")) {
            send(exchange, 200, "application/zip", zip(path[0] + ".csv", new File(folder, "data.csv")));
        } else if (path[1].equals("duos")) {
            duoPage(exchange, folder, duos, query);
        } else if (path[1].equals("records")) {
            records(exchange, folder, duos, snapshotDuo, query);
        } else {
            send(exchange, 404, null, null);
        }
    }

    /**
     * The datasets asked for by datasetsIds, and with cases=1 the CASES datasets, under the server's
     * name (X-SCTO-SERVER_NAME); an id the server doesn't have is listed with highestDuo -1 and no
     * version.
     */
    private void datasetList(HttpExchange exchange, Map<String, String> query) throws Exception {
        Set<String> wanted = new LinkedHashSet<>(list(query.get("datasetsIds")));
        boolean cases = "1".equals(query.get("cases"));
        StringBuilder list = new StringBuilder();
        for (File folder : datasetFolders()) {
            Element definition = parse(new File(folder, "dataset.xml")).getDocumentElement();
            if (wanted.remove(folder.getName()) || (cases && "CASES".equals(text(definition, "discriminator")))) {
                list.append(list.length() > 0 ? "," : "").append(datasetInfo(folder, definition));
            }
        }
        for (String missing : wanted) {
            list.append(list.length() > 0 ? "," : "").append("{\"id\":").append(json(missing)).append(",\"highestDuo\":-1}");
        }
        exchange.getResponseHeaders().set("X-SCTO-SERVER_NAME", SERVER_NAME);
        sendJson(exchange, "[" + list + "]");
    }

    private String datasetInfo(File folder, Element definition) throws IOException {
        TreeMap<Long, List<String[]>> duos = duos(folder);
        String discriminator = text(definition, "discriminator");
        return "{\"id\":" + json(folder.getName()) + ",\"title\":" + json(text(definition, "title")) + ",\"version\":" + version(duos)
                + ",\"timestamp\":" + new File(folder, "dataset.xml").lastModified() + ",\"highestDuo\":" + (duos.isEmpty() ? 0 : duos.lastKey())
                + ",\"uniqueRecordField\":" + json(text(definition, "uniqueRecordField"))
                + (discriminator.isEmpty() ? "" : ",\"discriminator\":" + json(discriminator)) + "}";
    }

    /**
     * The update orders after gt (and up to ltOrEq), of one record with uniqueRecordId, at most a
     * page of them in order; a RESET among them is answered alone (the latest), since the snapshot
     * holds all before it.
     */
    private void duoPage(HttpExchange exchange, File folder, TreeMap<Long, List<String[]>> duos, Map<String, String> query) throws Exception {
        long after = query.containsKey("gt") ? Long.parseLong(query.get("gt")) : 0;
        long upTo = query.containsKey("ltOrEq") ? Long.parseLong(query.get("ltOrEq")) : Long.MAX_VALUE;
        String record = query.get("uniqueRecordId");
        List<Long> ids = new ArrayList<>();
        Long reset = null;
        for (Map.Entry<Long, List<String[]>> duo : duos.subMap(after, false, Math.max(after, upTo), true).entrySet()) {
            String[] line = duo.getValue().get(0);
            if (record == null || record.equals(cell(line, 2))) {
                ids.add(duo.getKey());
                reset = record == null && cell(line, 1).equals("RESET") ? duo.getKey() : reset;
            }
        }
        ids = reset != null ? Collections.singletonList(reset) : ids;
        String uniqueRecordField = text(parse(new File(folder, "dataset.xml")).getDocumentElement(), "uniqueRecordField");
        StringBuilder page = new StringBuilder();
        for (Long id : ids.subList(0, Math.min(DUOS_PAGE, ids.size()))) {
            page.append(page.length() > 0 ? "," : "").append(duoJson(folder.getName(), uniqueRecordField, id, duos.get(id),
                    new File(folder, "duos.csv").lastModified()));
        }
        sendJson(exchange, "[" + page + "]");
    }

    private static String duoJson(String datasetId, String uniqueRecordField, long id, List<String[]> lines, long creationDate) {
        StringBuilder fields = new StringBuilder();
        for (String[] line : lines) {
            if (cell(line, 4).isEmpty()) {
                continue;
            }
            fields.append(fields.length() > 0 ? "," : "").append("{\"fieldId\":").append(json(cell(line, 4)))
                    .append(",\"fieldValue\":").append(json(cell(line, 5)))
                    .append(",\"updateLogicAction\":").append(json(cell(line, 6).isEmpty() ? "REPLACE" : cell(line, 6)));
            if (!cell(line, 7).isEmpty() || !cell(line, 8).isEmpty()) {
                fields.append(",\"updateLogicOptions\":{\"separator\":").append(json(cell(line, 7)))
                        .append(cell(line, 8).isEmpty() ? "" : ",\"position\":" + json(cell(line, 8))).append('}');
            }
            fields.append('}');
        }
        String[] first = lines.get(0);
        return "{\"id\":" + id + ",\"datasetId\":" + json(datasetId) + ",\"action\":" + json(cell(first, 1))
                + ",\"uniqueRecordId\":" + json(cell(first, 2)) + ",\"uniqueRecordField\":" + json(uniqueRecordField)
                + ",\"sourceKey\":" + json(cell(first, 3)) + ",\"fields\":" + json("[" + fields + "]") + ",\"creationDate\":" + creationDate + "}";
    }

    /**
     * The records of uniqueRecordIds as they are now: their data.csv row with the update orders
     * since applied (a record added since has them on its id alone), with the id of the last of
     * those (or of the snapshot) as lastServerDuoSyncd. A deleted or unknown record is left out.
     */
    private void records(HttpExchange exchange, File folder, TreeMap<Long, List<String[]>> duos, long snapshotDuo,
                         Map<String, String> query) throws Exception {
        String uniqueRecordField = text(parse(new File(folder, "dataset.xml")).getDocumentElement(), "uniqueRecordField");
        List<String[]> rows = csv(new File(folder, "data.csv"));
        StringBuilder records = new StringBuilder();
        for (String id : list(query.get("uniqueRecordIds"))) {
            Map<String, String> record = null;
            for (int i = 1; i < rows.size(); i++) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int j = 0; j < rows.get(0).length; j++) {
                    row.put(rows.get(0)[j], cell(rows.get(i), j));
                }
                record = id.equals(row.get(uniqueRecordField)) ? row : record;
            }
            long lastDuo = snapshotDuo;
            for (Map.Entry<Long, List<String[]>> duo : duos.tailMap(snapshotDuo, false).entrySet()) {
                String[] first = duo.getValue().get(0);
                if (!id.equals(cell(first, 2))) {
                    continue;
                }
                lastDuo = duo.getKey();
                if (cell(first, 1).equals("DELETE")) {
                    record = null;
                } else if (cell(first, 1).equals("UPSERT")) {
                    record = record != null ? record : new LinkedHashMap<>(Collections.singletonMap(uniqueRecordField, id));
                    for (String[] line : duo.getValue()) {
                        if (!cell(line, 4).isEmpty()) {
                            apply(record, line);
                        }
                    }
                }
            }
            if (record != null) {
                StringBuilder values = new StringBuilder();
                for (Map.Entry<String, String> value : record.entrySet()) {
                    values.append(values.length() > 0 ? "," : "").append(json(value.getKey())).append(':').append(json(value.getValue()));
                }
                records.append(records.length() > 0 ? "," : "").append("{\"data\":{").append(values).append("},\"lastServerDuoSyncd\":").append(lastDuo).append('}');
            }
        }
        sendJson(exchange, "[" + records + "]");
    }

    /**
     * One field of an update order applied to a record by its logic: a sum when both values are
     * numbers (else the new value), the text joined with the separator ("|" without options) at
     * the end or the beginning, or the new value.
     */
    private static void apply(Map<String, String> record, String[] line) {
        String old = record.getOrDefault(cell(line, 4), "");
        String value = cell(line, 5);
        if (cell(line, 6).equals("ADD_TO_NUMERIC_VALUE")) {
            try {
                value = new BigDecimal(old.trim()).add(new BigDecimal(value.trim())).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                // not two numbers: the new value replaces the old
            }
        } else if (cell(line, 6).equals("CONCATENATE_TO_TEXT")) {
            String separator = cell(line, 7).isEmpty() && cell(line, 8).isEmpty() ? "|" : cell(line, 7);
            value = cell(line, 8).equals("BEGINNING") ? value + separator + old : old + separator + value;
        }
        record.put(cell(line, 4), value);
    }

    /** The update orders of duos.csv (after its header line) by id, each with its lines. */
    private static TreeMap<Long, List<String[]>> duos(File folder) throws IOException {
        TreeMap<Long, List<String[]>> duos = new TreeMap<>();
        List<String[]> lines = csv(new File(folder, "duos.csv"));
        for (String[] line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            duos.computeIfAbsent(Long.parseLong(line[0].trim()), id -> new ArrayList<>()).add(line);
        }
        return duos;
    }

    /** The id of the last RESET, up to which data.csv holds the records; 0 without one. */
    private static long snapshotDuo(TreeMap<Long, List<String[]>> duos) {
        long snapshot = 0;
        for (Map.Entry<Long, List<String[]>> duo : duos.entrySet()) {
            snapshot = cell(duo.getValue().get(0), 1).equals("RESET") ? duo.getKey() : snapshot;
        }
        return snapshot;
    }

    /** 1, and one more for each RESET. */
    private static int version(TreeMap<Long, List<String[]>> duos) {
        int version = 1;
        for (List<String[]> duo : duos.values()) {
            version += cell(duo.get(0), 1).equals("RESET") ? 1 : 0;
        }
        return version;
    }

    /** The lines of a CSV file (none when it is missing); a quoted cell may hold commas and doubled quotes. */
    private static List<String[]> csv(File file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        if (!file.isFile()) {
            return lines;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            List<String> cells = new ArrayList<>();
            StringBuilder cell = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cell.append(c);
                    i++;
                } else if (c == '"') {
                    quoted = !quoted;
                } else if (c == ',' && !quoted) {
                    cells.add(cell.toString());
                    cell.setLength(0);
                } else {
                    cell.append(c);
                }
            }
            cells.add(cell.toString());
            lines.add(cells.toArray(new String[0]));
        }
        return lines;
    }

    private static String cell(String[] line, int index) {
        return index < line.length ? line[index] : "";
    }

    private static List<Element> elements(Element scope, String localName) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = scope.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static String text(Element scope, String localName) {
        List<Element> elements = elements(scope, localName);
        return elements.isEmpty() ? "" : elements.get(0).getTextContent().trim();
    }

    /** The non-blank items of a comma-separated list. */
    private static List<String> list(String items) {
        List<String> list = new ArrayList<>();
        for (String item : items == null ? new String[0] : items.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }
}
