/*
 * Stand-in for the restaurant's SOAP back end, which can't be had here: a small server on
 * 127.0.0.1:50505 at /Menu/getMenu.asmx, reached through stubs/hosts. A plain GET answers 200 (the
 * app probes with one before each call); a SOAP 1.1 POST is answered in the namespace of its
 * request with <op>Response/<op>Result, or with a SOAP fault. The operations:
 *   reg_or_auth_client  a client id for the device id, new for an unseen one, the same again after;
 *   get_menu_bl         the menu of menu.xml beside this folder, as one string;
 *   getIMG              the Base64 of a picture in img/, a fault for a name it doesn't have;
 *   call_waiter         records the call (client, table, text) and prints it;
 *   reg_phone           without a pin makes a PIN for the phone and "sends" it by printing it;
 *                       with one answers "ok" when it is that phone's PIN.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Backend {

    public static final int PORT = 50505;
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Waiter calls received, each {userId, tableID, msg}. */
    public final List<String[]> waiterCalls = new CopyOnWriteArrayList<String[]>();
    /** The PIN last "sent by SMS" to each phone. */
    public final Map<String, String> sentPins = new ConcurrentHashMap<String, String>();

    private final Map<String, Integer> clients = new HashMap<String, Integer>();
    private final Random random = new Random();
    private final File folder;
    private final HttpServer server;

    /** folder holds menu.xml and img/. */
    public Backend(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/Menu/getMenu.asmx", this::handle);
    }

    public Backend start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                reply(exchange, 200, "text/html", "<html><body>getMenu</body></html>");
                return;
            }
            Element call;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
                call = child(child(envelope, "Body"), null);
            } catch (Exception e) {
                fault(exchange, "soap:Client", "Bad SOAP request: " + e.getMessage());
                return;
            }
            Map<String, String> in = new HashMap<String, String>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    in.put(n.getLocalName(), n.getTextContent());
                }
            }
            String op = call.getLocalName();
            String result;
            try {
                result = answer(op, in);
            } catch (IllegalArgumentException e) {
                fault(exchange, "soap:Client", e.getMessage());
                return;
            }
            reply(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                    + "<" + op + "Response xmlns=\"" + escape(call.getNamespaceURI()) + "\">"
                    + "<" + op + "Result>" + escape(result) + "</" + op + "Result>"
                    + "</" + op + "Response></soap:Body></soap:Envelope>");
        } finally {
            exchange.close();
        }
    }

    private synchronized String answer(String op, Map<String, String> in) throws IOException {
        switch (op) {
            case "reg_or_auth_client": {
                String device = required(in, "apple_or_google_id");
                Integer id = clients.get(device);
                if (id == null) {
                    id = clients.size() + 1;
                    clients.put(device, id);
                }
                return String.valueOf(id);
            }
            case "get_menu_bl":
                return new String(Files.readAllBytes(new File(folder, "menu.xml").toPath()), StandardCharsets.UTF_8);
            case "getIMG": {
                String name = required(in, "imgname");
                File picture = new File(new File(folder, "img"), name);
                if (name.contains("/") || name.contains("\\") || !picture.isFile()) {
                    throw new IllegalArgumentException("No picture " + name);
                }
                return Base64.getEncoder().encodeToString(Files.readAllBytes(picture.toPath()));
            }
            case "call_waiter": {
                String[] call = {required(in, "userId"), required(in, "tableID"), required(in, "msg")};
                waiterCalls.add(call);
                System.out.println("[backend] waiter called by client " + call[0] + " at table " + call[1] + ": " + call[2]);
                return "ok";
            }
            case "reg_phone": {
                String phone = required(in, "phone");
                String pin = in.get("pin");
                if (pin == null || pin.isEmpty()) {
                    String newPin = String.format("%04d", random.nextInt(10000));
                    sentPins.put(phone, newPin);
                    System.out.println("[backend] SMS to " + phone + ": PIN " + newPin);
                    return "ok";
                }
                return pin.equals(sentPins.get(phone)) ? "ok" : "wrong pin";
            }
            default:
                throw new IllegalArgumentException("Unknown operation " + op);
        }
    }

    private static String required(Map<String, String> in, String name) {
        String value = in.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        return value;
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("No " + (name == null ? "element" : name) + " in " + parent.getLocalName());
    }

    private static void fault(HttpExchange exchange, String code, String text) throws IOException {
        reply(exchange, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><soap:Fault>"
                + "<faultcode>" + code + "</faultcode><faultstring>" + escape(text) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
