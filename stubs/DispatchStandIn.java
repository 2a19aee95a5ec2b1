/*
 * A stand-in for the dispatch server, for running and testing the app on this machine. It is not
 * the real server: it keeps its state in memory, listens on 127.0.0.1 only and prints everything
 * the units send. Run it with `java stubs/DispatchStandIn.java [--register SIMID]...`.
 *
 * The unit's side, on the ports of src/main/res/values/strings.xml:
 *   TCP  host_port         greets with <pg><connected>true</connected></pg>, reads one <pg>
 *                          message (setup, sync, accept, myposition or custom) and answers it.
 *   UDP  host_stream_port  position packets.
 *   HTTP host_rest_port    /rest/...: log, tripstatus, message, messages, unread, received,
 *                          crashreport, version; /apk/NAME serves the published APK.
 * The dispatcher's side, HTTP on host_rest_port (form fields):
 *   POST /dispatch/register simid          POST /dispatch/order simid, order (plain XML)
 *   POST /dispatch/message simid, text     POST /dispatch/version version (TMC-84), file (APK path)
 *   GET  /dispatch/log                     what the units sent, a line each
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DispatchStandIn {

    static final int TCP_PORT = 47100, UDP_PORT = 47101, HTTP_PORT = 47102;

    static final Set<String> registered = new HashSet<>();
    static final Map<String, String> orders = new HashMap<>();
    static final Set<String> accepted = new HashSet<>();
    static final Map<String, List<String[]>> messages = new HashMap<>(); // from, text, time, read, received
    static final List<String> log = new ArrayList<>();
    static String version = "";
    static byte[] apk = null;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--register")) registered.add(args[++i]);
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        ServerSocket tcp = new ServerSocket(TCP_PORT, 50, local);
        DatagramSocket udp = new DatagramSocket(UDP_PORT, local);
        HttpServer http = HttpServer.create(new InetSocketAddress(local, HTTP_PORT), 50);
        http.createContext("/", DispatchStandIn::http);
        http.start();
        new Thread(() -> udpLoop(udp)).start();
        System.out.println("Dispatch stand-in on 127.0.0.1: tcp " + TCP_PORT + ", udp " + UDP_PORT + ", http "
                + HTTP_PORT + "; registered " + registered);
        while (true) {
            Socket s = tcp.accept();
            new Thread(() -> tcpExchange(s)).start();
        }
    }

    static synchronized void record(String line) {
        log.add(line);
        System.out.println(line);
    }

    static String tag(String xml, String name) {
        int a = xml.indexOf("<" + name + ">"), b = xml.indexOf("</" + name + ">");
        return a < 0 || b < a ? null : xml.substring(a + name.length() + 2, b);
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static void tcpExchange(Socket s) {
        try (s) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            out.write("<pg><connected>true</connected></pg>".getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int c;
            while (!buf.toString(StandardCharsets.UTF_8).endsWith("</pg>") && (c = in.read()) != -1) buf.write(c);
            out.write(answer(buf.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            System.out.println("tcp error " + e);
        }
    }

    static synchronized String answer(String msg) throws Exception {
        String simid = tag(msg, "simid");
        if (tag(msg, "myposition") != null) {
            record("position " + simid + " " + tag(msg, "latitude") + "," + tag(msg, "longitude") + " status "
                    + tag(msg, "status"));
            return "<pg><myposition>true</myposition></pg>";
        } else if (tag(msg, "setup") != null) {
            boolean ok = registered.contains(simid);
            record("setup " + simid + " " + (ok ? "registered" : "unknown"));
            return "<pg><setup>" + ok + "</setup></pg>";
        } else if (tag(msg, "sync") != null) {
            String order = orders.get(simid);
            if (order == null) {
                record("sync " + simid + " no order");
                return "<pg><sync>false</sync></pg>";
            }
            String status = accepted.contains(simid) ? "2" : "1";
            boolean same = md5(status + order + simid).equals(tag(msg, "md5"));
            record("sync " + simid + (same ? " in sync" : " resync"));
            return same ? "<pg><sync>true</sync></pg>" : "<pg><resync>" + order + "</resync></pg>";
        } else if (tag(msg, "accept") != null) {
            boolean ok = orders.containsKey(simid);
            if (ok) accepted.add(simid);
            record("accept " + simid + " " + ok);
            return "<pg><accept>" + ok + "</accept></pg>";
        } else if (tag(msg, "custom") != null) {
            record("custom " + simid + " " + tag(msg, "custom").replace("<simid>" + simid + "</simid>", ""));
            return "<pg><custom>true</custom></pg>";
        }
        record("unknown " + msg);
        return "<pg><error>unknown</error></pg>";
    }

    static void udpLoop(DatagramSocket udp) {
        byte[] buf = new byte[65536];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String packet = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                record("stream " + tag(packet, "simid") + " " + tag(packet, "latitude") + "," + tag(packet, "longitude")
                        + " satellites " + tag(packet, "satellites"));
            } catch (IOException e) {
                System.out.println("udp error " + e);
            }
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    static void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> f = form(ex.getRequestURI().getRawQuery());
        f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int code = 200;
        byte[] body;
        synchronized (DispatchStandIn.class) {
            String sim = f.get("simid"), text = "ok";
            List<String[]> conv = messages.computeIfAbsent(sim == null ? "" : sim, k -> new ArrayList<>());
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            switch (path) {
                case "/rest/log": record("event " + sim + " " + f.get("level") + " " + f.get("message")); break;
                case "/rest/tripstatus":
                    record("tripstatus " + sim + " " + f.get("name") + " " + f.get("status") + " order " + f.get("orderno")
                            + " forced " + f.get("forced") + " at " + f.get("latitude") + "," + f.get("longitude"));
                    break;
                case "/rest/message":
                    conv.add(new String[] { "unit", f.get("text"), now, "true", "true" });
                    record("message " + sim + " " + f.get("text"));
                    break;
                case "/rest/messages": {
                    conv.forEach(m -> m[3] = "true");
                    StringBuilder b = new StringBuilder("[");
                    for (String[] m : conv) b.append(b.length() > 1 ? "," : "").append("{\"from\":").append(json(m[0]))
                            .append(",\"text\":").append(json(m[1])).append(",\"time\":").append(json(m[2])).append('}');
                    text = b.append(']').toString();
                    break;
                }
                case "/rest/unread":
                    text = "" + conv.stream().filter(m -> m[3].equals("false")).count();
                    break;
                case "/rest/received":
                    conv.forEach(m -> m[4] = "true");
                    record("received " + sim);
                    break;
                case "/rest/crashreport": record("crashreport " + sim + " " + f.get("report").replace("\n", " | ")); break;
                case "/rest/version":
                    text = "{\"version\":" + json(version) + ",\"link\":" + json(version.isEmpty() ? ""
                            : "http://127.0.0.1:" + HTTP_PORT + "/apk/" + version + ".apk") + "}";
                    break;
                case "/dispatch/register": registered.add(sim); record("dispatcher registered " + sim); break;
                case "/dispatch/order":
                    orders.put(sim, f.get("order"));
                    accepted.remove(sim);
                    record("dispatcher order for " + sim);
                    break;
                case "/dispatch/message":
                    conv.add(new String[] { "dispatch", f.get("text"), now, "false", "false" });
                    record("dispatcher message to " + sim + " " + f.get("text"));
                    break;
                case "/dispatch/version":
                    version = f.get("version");
                    apk = Files.readAllBytes(Paths.get(f.get("file")));
                    record("dispatcher version " + version);
                    break;
                case "/dispatch/log": text = String.join("\n", log); break;
                default:
                    if (path.equals("/apk/" + version + ".apk") && apk != null) {
                        record("apk " + version + " fetched");
                    } else {
                        code = 404;
                        text = "not found";
                    }
            }
            body = path.startsWith("/apk/") && code == 200 ? apk : text.getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
