package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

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
 * with X-SCTO-EXPIRED_CREDENTIALS. It is read again for every call.</li>
 * <li>forms/NAME.xml: the blank forms, listed at /formList and served at /forms/NAME.xml;
 * forms/NAME-media/: their media files, listed at /forms/NAME/manifest and served at
 * /forms/NAME/media/FILE.</li>
 * <li>submissions/INSTANCE/: what is sent to /submission, the instance XML and its files, in a
 * folder named after the instance id.</li>
 * <li>crash-reports/TIME/: each crash report sent to /crash.html (answered without credentials):
 * the zipped report and the app's and client's names.</li>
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
        handle("/crash.html", this::crashReport, false);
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
        handle(path, handler, true);
    }

    /**
     * Registers the call; one that is not guarded (crash reports) is answered without credentials.
     */
    private void handle(String path, Handler handler, boolean guarded) {
        http.createContext(path, exchange -> {
            try {
                exchange.getResponseHeaders().set("X-OpenRosa-Version", "1.0");
                if (!guarded || admitted(exchange)) {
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
    private boolean admitted(HttpExchange exchange) throws IOException {
        Properties settings = settings();
        String licenceError = settings.getProperty("licence.error");
        if (licenceError != null) {
            exchange.getResponseHeaders().set("X-License-Error", licenceError);
            send(exchange, 402, null, null);
            return false;
        }
        boolean hasUsers = settings.stringPropertyNames().stream().anyMatch(key -> key.startsWith("user."));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!hasUsers) {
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
        Map<String, String> keys = new HashMap<>();
        Map<String, byte[]> parts = multipart(exchange, keys);
        String xmlName = keys.get("xml_submission_file");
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
     * The parts of a multipart/form-data body, each under its file name, else its name; keys gets
     * each part's name with the key its content stands under.
     */
    private static Map<String, byte[]> multipart(HttpExchange exchange, Map<String, String> keys) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        for (int at = indexOf(body, delimiter, 0); at >= 0 && body[at + delimiter.length] != '-'; ) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
            int next = indexOf(body, delimiter, headersEnd + 4);
            String name = parameter(headers, "filename");
            name = name != null ? name : parameter(headers, "name");
            keys.put(parameter(headers, "name"), name);
            parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            at = next;
        }
        return parts;
    }

    /**
     * A crash report: the zipped report (part crash_report) with the app's name and the client's
     * name, kept in crash-reports/TIME/ under their file or part names.
     */
    private void crashReport(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null, null);
            return;
        }
        Map<String, String> keys = new HashMap<>();
        Map<String, byte[]> parts = multipart(exchange, keys);
        if (keys.get("crash_report") == null) {
            send(exchange, 400, "text/plain", "No crash_report part.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File folder = new File(data, "crash-reports/" + System.currentTimeMillis());
        folder.mkdirs();
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            Files.write(new File(folder, new File(part.getKey()).getName()).toPath(), part.getValue());
        }
        send(exchange, 200, "text/plain", "Crash report received.".getBytes(StandardCharsets.UTF_8));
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
