/*
 * Stand-in for a Roku player on the local network (a device: not rebuilt). Each one serves the
 * External Control Protocol over HTTP on ADDRESS:8060 (its device description, key presses,
 * channel launches and its installed channels), and all of them answer an SSDP search for
 * roku:ecp sent to UDP 127.0.0.1:1900. It prints each command that arrives.
 *
 * Run: java -cp target/classes roku.RokuStandIn "ADDRESS,NAME,SERIAL,ID=CHANNEL,..." ...
 */
package roku;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RokuStandIn {
    private static final List<RokuStandIn> RUNNING = new ArrayList<>();
    private static DatagramSocket ssdpSocket;

    public final String address;
    public final String name;
    public final String serial;
    private final Map<String, String> channels;
    /** What arrived, in order: "keypress/KEY" or "launch/ID". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public RokuStandIn(String address, String name, String serial, Map<String, String> channels) {
        this.address = address;
        this.name = name;
        this.serial = serial;
        this.channels = channels;
    }

    /** Parses "ADDRESS,NAME,SERIAL,ID=CHANNEL,...". */
    public static RokuStandIn parse(String spec) {
        String[] parts = spec.split(",");
        Map<String, String> channels = new LinkedHashMap<>();
        for (int i = 3; i < parts.length; i++) {
            String[] channel = parts[i].split("=", 2);
            channels.put(channel[0], channel[1]);
        }
        return new RokuStandIn(parts[0], parts[1], parts[2], channels);
    }

    /** Serves ECP on ADDRESS:8060 and joins the devices that answer SSDP searches. */
    public synchronized void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 8060), 0);
        server.createContext("/", this::handle);
        server.start();
        synchronized (RUNNING) {
            RUNNING.add(this);
            if (ssdpSocket == null) {
                ssdpSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 1900));
                Thread ssdp = new Thread(RokuStandIn::answerSearches, "ssdp");
                ssdp.setDaemon(true);
                ssdp.start();
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body = "";
        if ("GET".equals(method) && "/".equals(path)) {
            // Gives only the name and the serial number, where a real player's description carries
            // many more device fields.
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<root><device><friendlyName>" + name
                    + "</friendlyName><serialNumber>" + serial + "</serialNumber></device></root>";
        } else if ("GET".equals(method) && "/query/apps".equals(path)) {
            StringBuilder apps = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>\n");
            for (Map.Entry<String, String> channel : channels.entrySet()) {
                // Leaves out the type and version attributes that a real player puts on each app.
                apps.append("<app id=\"").append(channel.getKey()).append("\">").append(channel.getValue()).append("</app>\n");
            }
            body = apps.append("</apps>").toString();
        } else if ("POST".equals(method) && path.startsWith("/keypress/")) {
            arrived(path.substring(1));
        } else if ("POST".equals(method) && path.startsWith("/launch/")
                && channels.containsKey(path.substring("/launch/".length()))) {
            arrived(path.substring(1));
        } else {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void arrived(String command) {
        received.add(command);
        System.out.println(name + " (" + address + "): " + command);
    }

    private static void answerSearches() {
        byte[] buffer = new byte[1024];
        while (true) {
            try {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                ssdpSocket.receive(search);
                String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8);
                if (!text.toLowerCase(Locale.US).contains("st: roku:ecp")) {
                    continue;
                }
                List<RokuStandIn> devices;
                synchronized (RUNNING) {
                    devices = new ArrayList<>(RUNNING);
                }
                for (RokuStandIn device : devices) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\n"
                            + "Location: http://" + device.address + ":8060/\r\nUSN: uuid:roku:ecp:"
                            + device.serial + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    ssdpSocket.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        for (String spec : args) {
            RokuStandIn device = parse(spec);
            device.start();
            System.out.println("Roku stand-in " + device.name + " on " + device.address + ":8060");
        }
    }
}
