// Stand-in for a DLNA media renderer (a TV), for runs inside a network namespace of their own where
// only lo exists (README): answers SSDP M-SEARCH on 239.255.255.250:1900, serves its device
// description and AVTransport SOAP control on 127.0.0.1, and on Play fetches the URI it was given
// and records what it got. main() runs it beside ./start and prints what it receives.
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaRenderer {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final String mName;
    private final String mUdn = "uuid:" + UUID.randomUUID();
    private final Consumer<String> mLog;
    private MulticastSocket mSsdp;
    private ServerSocket mHttp;
    private final List<String> mActions = new ArrayList<>();
    private volatile String mUri;
    private volatile String mMetadata;
    private volatile byte[] mFetched;

    public DlnaRenderer(String name, Consumer<String> log) {
        mName = name;
        mLog = log;
    }

    public static void main(String[] args) throws Exception {
        DlnaRenderer renderer = new DlnaRenderer(args.length > 0 ? args[0] : "客厅电视", System.out::println);
        renderer.start();
        System.out.println("{\"renderer\":\"" + renderer.mName + "\",\"description\":\"" + renderer.location() + "\"}");
        Thread.currentThread().join();
    }

    public DlnaRenderer start() throws IOException {
        mHttp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mSsdp = new MulticastSocket(1900);
        mSsdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0), null);
        thread(this::ssdpLoop);
        thread(this::httpLoop);
        return this;
    }

    public void stop() {
        mSsdp.close();
        try {
            mHttp.close();
        } catch (IOException ignored) {
        }
    }

    public String location() {
        return "http://127.0.0.1:" + mHttp.getLocalPort() + "/description.xml";
    }

    /** The AVTransport actions received, in order. */
    public synchronized List<String> actions() {
        return new ArrayList<>(mActions);
    }

    /** The CurrentURI and CurrentURIMetaData of the last SetAVTransportURI. */
    public String uri() {
        return mUri;
    }

    public String metadata() {
        return mMetadata;
    }

    /** The bytes fetched from the URI on the last Play, null until it has fetched them. */
    public byte[] fetched() {
        return mFetched;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "DlnaRenderer");
        t.setDaemon(true);
        t.start();
    }

    private void ssdpLoop() {
        byte[] buf = new byte[4096];
        while (!mSsdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mSsdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String st = header(msg, "ST");
                // This renderer replies at once, with no random wait up to MX, and for ssdp:all
                // sends a single response that echoes that target. Under the UPnP device
                // architecture, a device sends one response for the root device, for each device
                // and for each service, spread over MX seconds.
                if (!msg.startsWith("M-SEARCH") || st == null) continue;
                if (!st.equals("ssdp:all") && !st.equals("upnp:rootdevice") && !st.equals(RENDERER)
                        && !st.equals(AV_TRANSPORT)) continue;
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: " + location() + "\r\nSERVER: Linux UPnP/1.0 DlnaRenderer/1.0\r\n"
                        + "ST: " + st + "\r\nUSN: " + mUdn + "::" + st + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                mSsdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void httpLoop() {
        while (!mHttp.isClosed()) {
            try {
                Socket s = mHttp.accept();
                thread(() -> serve(s));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
            }
            String request = head.toString(StandardCharsets.UTF_8);
            String length = header(request, "Content-Length");
            String body = new String(in.readNBytes(length == null ? 0 : Integer.parseInt(length)), StandardCharsets.UTF_8);
            String path = request.split(" ")[1];
            OutputStream out = socket.getOutputStream();
            if (request.startsWith("GET") && path.equals("/description.xml")) {
                respond(out, 200, description());
            } else if (request.startsWith("POST") && path.equals("/AVTransport/control")) {
                String action = header(request, "SOAPACTION").replace("\"", "");
                action = action.substring(action.indexOf('#') + 1);
                // Any action name is accepted and answered with an empty <action>Response. A real
                // renderer answers an unknown or out-of-state action with a SOAP fault.
                respond(out, 200, control(action, body));
            } else {
                // The SCPD and event URLs that the description advertises get 404 here. A real
                // renderer serves its service description and accepts event subscriptions at those
                // URLs.
                respond(out, 404, "");
            }
        } catch (Exception e) {
            mLog.accept("{\"error\":\"" + e + "\"}");
        }
    }

    private String control(String action, String body) {
        synchronized (this) {
            mActions.add(action);
        }
        mLog.accept("{\"action\":\"" + action + "\"}");
        if (action.equals("SetAVTransportURI")) {
            mUri = unescape(element(body, "CurrentURI"));
            mMetadata = unescape(element(body, "CurrentURIMetaData"));
            mFetched = null;
            mLog.accept("{\"uri\":\"" + mUri + "\"}");
        } else if (action.equals("Play")) {
            String uri = mUri;
            // Play downloads the whole URI once in the background and keeps no playback state.
            // Other actions, such as Stop or Pause, are only recorded.
            thread(() -> fetch(uri));
        }
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/></s:Body></s:Envelope>";
    }

    private void fetch(String uri) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            try (InputStream in = c.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                mFetched = bytes;
                StringBuilder sha = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
                mLog.accept("{\"fetched\":" + bytes.length + ",\"sha256\":\"" + sha + "\"}");
            }
        } catch (Exception e) {
            mLog.accept("{\"fetchError\":\"" + e + "\"}");
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + RENDERER + "</deviceType><friendlyName>" + mName + "</friendlyName>"
                + "<manufacturer>stand-in</manufacturer><modelName>DlnaRenderer</modelName><UDN>" + mUdn + "</UDN>"
                + "<serviceList><service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
                + "<controlURL>/AVTransport/control</controlURL><eventSubURL>/AVTransport/event</eventSubURL>"
                + "</service></serviceList></device></root>";
    }

    private static void respond(OutputStream out, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    private static String element(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String unescape(String s) {
        return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
