// Stand-in for the app's server mobapp4.php (and the dispatcher side, through /control/...), used by the tests and
// the launcher; not part of the app.
// Everything is kept in memory; every answer is computed from what the app and the control side sent.
package mobappserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MobappServer {
    private static final byte[] KEY = "PLACEHOLDER_KEY_".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "ju50a926dh61z89m".getBytes(StandardCharsets.UTF_8);
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Set<String> PLAIN = new HashSet<String>(Arrays.asList("REG", "REGNOSMS", "UPDATEFBTOKEN"));
    private static final String ERR = "{\"res\":\"ERR\"}";
    private static final String APP = "/apptaxoid/mobapp4.php", IMAGES = "/apptaxoid/images/", CONTROL = "/control/";
    /** The server's key and certificate for www.api-server.example, made by the build; the tests' JVM trusts it. */
    private static final File KEYSTORE = new File("target/mobapp-stand-in.p12");
    private static final char[] KEYSTORE_PASSWORD = "taxoid".toCharArray();

    private static final class Reg {
        String webkey, imei, name;
    }

    private static final class Company {
        String dbid, cid, cname = "", promo = "", prio = "0", bd = "0", upd = "";
    }

    /** A message the user sent (POST). */
    private static final class UserMsg {
        String dt, dbid, cid, msisdn, text, msgtype, session, time;
    }

    /** A dispatcher item for the user's chat (POLL). */
    private static final class Item {
        String msisdn, dattim, dbid, cid, msg, msgtype, car, sid, mins, cnum;
    }

    private static final class Trip {
        String start = "", stop = "", price = "";
    }

    /** A control request that can't be done; its message is the "why". */
    private static final class Bad extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Bad(String why) {
            super(why);
        }
    }

    private HttpServer http;
    private ExecutorService pool;
    private File imagesDir;
    private final SecureRandom random = new SecureRandom();

    private LocalDateTime lastIssued = LocalDateTime.now().withNano(0);
    private String swLink = "";
    private String notice = ""; // while set, the plain answer to every app request, as in maintenance
    private final Map<String, Reg> regs = new HashMap<String, Reg>();
    private final Map<String, String> fbTokens = new HashMap<String, String>();
    private final Map<String, Company> companies = new LinkedHashMap<String, Company>(); // dbid|cid
    private final List<UserMsg> messages = new ArrayList<UserMsg>();
    private final List<Item> items = new ArrayList<Item>();
    private final Set<String> blocks = new HashSet<String>(); // dbid|cid|msisdn
    /** dbid|car: its positions, oldest first, each {time, lat, lon}. */
    private final Map<String, List<String[]>> positions = new HashMap<String, List<String[]>>();
    private final Map<String, Trip> trips = new HashMap<String, Trip>(); // dbid|car|session
    private final List<String[]> sms = new ArrayList<String[]>(); // to, text

    public static MobappServer start(int port, File imagesDir) throws IOException {
        MobappServer server = new MobappServer();
        server.imagesDir = imagesDir;
        server.listen(port);
        return server;
    }

    /** Listens (again, after stop) with all that it stored so far: a stop only makes it unreachable. */
    public void listen(int port) throws IOException {
        pool = Executors.newFixedThreadPool(4);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        try (InputStream in = Files.newInputStream(KEYSTORE.toPath())) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("no key for HTTPS in " + KEYSTORE, e);
        }
        http = https;
        http.setExecutor(pool);
        http.createContext("/", ex -> handle(ex));
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File images = new File(args.length > 1 ? args[1] : "stubs/server/images");
        start(port, images); // the server's threads keep the JVM running
        System.out.println("MobappServer on https://127.0.0.1:" + port + APP + ", images from " + images);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(); // already URL-decoded
        String type = "application/json; charset=utf-8", body = null;
        try {
            if (path.startsWith(IMAGES)) {
                image(ex, path.substring(IMAGES.length()));
                return;
            } else if (path.equals(APP)) {
                String[] f = decode(params(ex).get("req"));
                body = f == null ? ERR : app(f);
                type = f != null && PLAIN.contains(f[0]) ? "text/plain; charset=utf-8" : type;
            } else if (path.startsWith(CONTROL)) {
                body = control(path.substring(CONTROL.length()), params(ex));
            }
        } catch (Bad e) {
            body = err(e.getMessage());
        } catch (RuntimeException e) { // a malformed query (or a fault here): still an answer
            body = path.equals(APP) ? ERR : err("bad request: " + e);
        } finally {
            if (body != null) {
                send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
            } else if (!path.startsWith(IMAGES)) {
                notFound(ex);
            }
            ex.close();
        }
    }

    private void image(HttpExchange ex, String name) throws IOException {
        File file = new File(imagesDir, name);
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !name.endsWith(".png")
                || !file.isFile()) {
            notFound(ex);
        } else {
            send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** The URL-decoded query parameters. */
    private static Map<String, String> params(HttpExchange ex) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    /** The fields of an app request, or null when it doesn't decode. */
    private static String[] decode(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) {
            return null;
        }
        try {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
                if (hi < 0 || lo < 0) {
                    return null;
                }
                data[i] = (byte) (hi * 16 + lo);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            String text = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
            int end = text.length();
            while (end > 0 && text.charAt(end - 1) == ' ') {
                end--;
            }
            return text.substring(0, end).split("\\|", -1);
        } catch (Exception e) { // bad hex, wrong length, cipher failure
            return null;
        }
    }

    // ---- Time ----

    private static String now() {
        return FMT.format(LocalDateTime.now());
    }

    /** A stamp for a stored item: strictly increasing across the whole server. */
    private synchronized String nextStamp() {
        LocalDateTime now = LocalDateTime.now().withNano(0), next = lastIssued.plusSeconds(1);
        lastIssued = now.isAfter(next) ? now : next;
        return FMT.format(lastIssued);
    }

    // ---- The app's protocol ----

    /** Field i, with a missing field or the literal "null" read as "". */
    private static String fld(String[] f, int i) {
        return i < f.length && !"null".equals(f[i]) ? f[i] : "";
    }

    private synchronized String app(String[] f) {
        String cmd = f[0];
        if (!notice.isEmpty()) {
            return notice;
        }
        if (cmd.equals("LOG")) {
            Reg reg = regs.get(fld(f, 1));
            String webkey = fld(f, 3);
            boolean ok = reg != null && !webkey.isEmpty() && reg.webkey.equals(webkey);
            return ok().put("reg", ok ? "1" : "0").put("cname", ok ? reg.name : "").put("sw", swLink)
                    .put("rts", String.valueOf(System.currentTimeMillis() / 1000)).toString();
        } else if (cmd.equals("LIST")) {
            return list(fld(f, 1));
        } else if (cmd.equals("POST")) {
            return post(f);
        } else if (cmd.equals("POLL")) {
            return poll(fld(f, 1), fld(f, 2));
        } else if (cmd.equals("PRICE")) {
            Trip trip = trips.get(fld(f, 1) + "|" + fld(f, 2) + "|" + fld(f, 4));
            if (trip == null || trip.price.isEmpty()) {
                return ERR;
            }
            return ok().put("start", trip.start).put("stop", trip.stop).put("price", trip.price).toString();
        } else if (cmd.equals("ROUTE")) {
            return route(fld(f, 1), fld(f, 2), fld(f, 3), fld(f, 4));
        } else if (cmd.equals("FOLLOW")) {
            return follow(fld(f, 1), fld(f, 2), fld(f, 3));
        } else if (cmd.equals("REG")) {
            String msisdn = fld(f, 1);
            if (msisdn.isEmpty()) {
                return "Neispravan broj telefona.";
            }
            String webkey = register(msisdn, fld(f, 2), fld(f, 3));
            sms.add(new String[] {msisdn, "Taxoid Sms Registracija:" + webkey});
            return "Poslali smo SMS sa kodom na broj " + msisdn + ". Registracija ce biti zavrsena po prijemu SMS-a.";
        } else if (cmd.equals("REGNOSMS")) {
            return regNoSms(fld(f, 1), fld(f, 2), fld(f, 3));
        } else if (cmd.equals("UPDATEFBTOKEN")) {
            if (fld(f, 1).isEmpty() || fld(f, 2).isEmpty()) {
                return "ERR";
            }
            fbTokens.put(fld(f, 1), fld(f, 2));
            return "OK";
        }
        return ERR;
    }

    private String list(String since) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        if (now.isAfter(lastIssued)) {
            lastIssued = now; // so that any later update gets a stamp > the dt handed out here
        }
        List<String> list = new ArrayList<String>();
        for (Company c : companies.values()) {
            if (c.upd.compareTo(since) > 0) {
                list.add(new Json().put("dbid", c.dbid).put("cid", c.cid).put("cname", c.cname).put("bd", c.bd)
                        .put("promo", c.promo).put("upd", c.upd).put("prio", c.prio).toString());
            }
        }
        return ok().put("dt", FMT.format(lastIssued)).arr("list", list).toString();
    }

    private String post(String[] f) {
        if (f.length > 8) { // the text itself held '|': the fields after it are counted from the end
            String[] g = Arrays.copyOf(f, 8);
            g[4] = String.join("|", Arrays.copyOfRange(f, 4, f.length - 3));
            System.arraycopy(f, f.length - 3, g, 5, 3);
            f = g;
        }
        UserMsg m = new UserMsg();
        m.dbid = fld(f, 1);
        m.cid = fld(f, 2);
        m.msisdn = fld(f, 3);
        Company c = companies.get(m.dbid + "|" + m.cid);
        if (c == null || c.bd.equals("2") || m.msisdn.isEmpty()) {
            return ERR;
        }
        if (blocks.contains(m.dbid + "|" + m.cid + "|" + m.msisdn)) {
            return "{\"res\":\"BLOCKED\"}";
        }
        m.text = fld(f, 4);
        m.msgtype = fld(f, 5);
        m.time = fld(f, 7);
        m.dt = nextStamp();
        m.session = m.msgtype.equals("1") ? m.dt : fld(f, 6);
        messages.add(m);
        return ok().put("dt", m.dt).toString();
    }

    private String poll(String msisdn, String since) {
        List<String> chat = new ArrayList<String>();
        for (Item it : items) {
            if (it.msisdn.equals(msisdn) && it.dattim.compareTo(since) > 0) {
                chat.add(new Json().put("dattim", it.dattim).put("dbid", it.dbid).put("cid", it.cid)
                        .put("msg", it.msg).put("msgtype", it.msgtype).put("car", it.car).put("sid", it.sid)
                        .put("mins", it.mins).put("cnum", it.cnum).toString());
            }
        }
        String last = FMT.format(lastIssued);
        return ok().put("dt", since.compareTo(last) > 0 ? since : last).arr("chat", chat).toString();
    }

    private String route(String dbid, String car, String start, String stop) {
        if (start.isEmpty() || stop.isEmpty()) {
            return ERR;
        }
        List<String> latlon = new ArrayList<String>();
        for (String[] p : positions.getOrDefault(dbid + "|" + car, new ArrayList<String[]>())) {
            if (p[0].compareTo(start) >= 0 && p[0].compareTo(stop) <= 0) {
                latlon.add(new Json().put("lat", p[1]).put("lon", p[2]).toString());
            }
        }
        return ok().arr("latlon", latlon).toString();
    }

    private String follow(String dbid, String car, String msisdn) {
        Item sent = null;
        for (int i = items.size() - 1; i >= 0 && sent == null; i--) {
            Item it = items.get(i);
            if (it.msisdn.equals(msisdn) && it.msgtype.equals("2") && it.dbid.equals(dbid) && it.car.equals(car)) {
                sent = it;
            }
        }
        Trip trip = sent == null ? null : trips.get(dbid + "|" + car + "|" + sent.sid);
        if (sent == null || (trip != null && !trip.stop.isEmpty())) {
            return "{\"res\":\"N/A\"}";
        }
        List<String[]> track = positions.get(dbid + "|" + car);
        if (track == null || track.isEmpty()) {
            return ERR;
        }
        String[] p = track.get(track.size() - 1);
        return ok().put("lat", p[1]).put("lon", p[2]).put("carn", sent.cnum).toString();
    }

    private String regNoSms(String msisdn, String imei, String name) {
        if (imei.isEmpty()) {
            return "ERR|||Registracija nije moguca bez identifikacije uredjaja.";
        }
        if (msisdn.isEmpty()) {
            do {
                msisdn = String.format("38269%06d", random.nextInt(1000000));
            } while (regs.containsKey(msisdn));
        }
        Reg old = regs.get(msisdn);
        if (old != null && !old.imei.isEmpty() && !old.imei.equals(imei)) {
            return "ERR|" + msisdn + "||Broj je vec registrovan na drugom uredjaju.";
        }
        return "OK|" + msisdn + "|" + register(msisdn, imei, name) + "|Registracija uspjesna.";
    }

    /** Stores a registration with a fresh web key, replacing any earlier one; returns the key. */
    private String register(String msisdn, String imei, String name) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        }
        Reg reg = new Reg();
        reg.webkey = key.toString();
        reg.imei = imei;
        reg.name = name;
        regs.put(msisdn, reg);
        return reg.webkey;
    }

    // ---- The dispatcher side ----

    private static String need(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            throw new Bad("missing " + name);
        }
        return v;
    }

    private static String opt(Map<String, String> q, String name, String dflt) {
        String v = q.get(name);
        return v == null ? dflt : v;
    }

    /** The answer to /control/name, or null for an unknown name. */
    private synchronized String control(String name, Map<String, String> q) {
        if (name.equals("company")) {
            String dbid = need(q, "dbid"), cid = need(q, "cid");
            Company c = companies.get(dbid + "|" + cid);
            if ("1".equals(q.get("remove"))) {
                if (c == null) {
                    throw new Bad("unknown company");
                }
                c.bd = "2";
            } else {
                if (c == null) {
                    c = new Company();
                    c.dbid = dbid;
                    c.cid = cid;
                    companies.put(dbid + "|" + cid, c);
                }
                c.cname = opt(q, "cname", c.cname);
                c.promo = opt(q, "promo", c.promo);
                c.prio = opt(q, "prio", c.prio);
                c.bd = opt(q, "bd", c.bd.equals("2") ? "0" : c.bd); // adding a removed company again revives it
            }
            c.upd = nextStamp();
            return ok().put("upd", c.upd).toString();
        } else if (name.equals("requests")) {
            String msisdn = need(q, "msisdn");
            List<String> list = new ArrayList<String>();
            for (UserMsg m : messages) {
                if (m.msisdn.equals(msisdn)) {
                    list.add(new Json().put("dt", m.dt).put("dbid", m.dbid).put("cid", m.cid).put("msg", m.text)
                            .put("msgtype", m.msgtype).put("sid", m.session).put("time", m.time).toString());
                }
            }
            return ok().arr("requests", list).toString();
        } else if (name.equals("seen")) {
            String msisdn = need(q, "msisdn"), dt = need(q, "dt");
            for (UserMsg m : messages) {
                if (m.msisdn.equals(msisdn) && m.dt.equals(dt)) {
                    return ok().put("dattim", addItem(msisdn, m, dt, "99", "", "", "").dattim).toString();
                }
            }
            throw new Bad("unknown dt");
        } else if (name.equals("reply")) {
            return reply(q);
        } else if (name.equals("block")) {
            String key = need(q, "dbid") + "|" + need(q, "cid") + "|" + need(q, "msisdn");
            if ("1".equals(q.get("unblock"))) {
                blocks.remove(key);
            } else {
                blocks.add(key);
            }
            return ok().toString();
        } else if (name.equals("position")) {
            String key = need(q, "dbid") + "|" + need(q, "car"), time = now();
            String[] p = {time, need(q, "lat"), need(q, "lon")};
            positions.computeIfAbsent(key, k -> new ArrayList<String[]>()).add(p);
            return ok().put("time", time).toString();
        } else if (name.equals("trip")) {
            String key = need(q, "dbid") + "|" + need(q, "car") + "|" + need(q, "sid"), event = need(q, "event");
            Trip trip = trips.get(key);
            if (event.equals("start")) {
                trip = new Trip();
                trip.start = now();
                trips.put(key, trip);
            } else if (event.equals("stop")) {
                String price = need(q, "price");
                if (trip == null) {
                    throw new Bad("trip not started");
                }
                trip.stop = now();
                trip.price = price;
            } else {
                throw new Bad("event must be start or stop");
            }
            return ok().put("start", trip.start).put("stop", trip.stop).put("price", trip.price).toString();
        } else if (name.equals("notice")) {
            notice = opt(q, "text", "");
            return ok().put("text", notice).toString();
        } else if (name.equals("sw")) {
            swLink = opt(q, "link", "");
            return ok().put("link", swLink).toString();
        } else if (name.equals("sms")) {
            String to = opt(q, "msisdn", "");
            List<String> list = new ArrayList<String>();
            for (String[] s : sms) {
                if (to.isEmpty() || s[0].equals(to)) {
                    list.add(new Json().put("to", s[0]).put("text", s[1]).toString());
                }
            }
            return ok().arr("sms", list).toString();
        }
        return null;
    }

    private String reply(Map<String, String> q) {
        String msisdn = need(q, "msisdn"), sid = need(q, "sid"), type = need(q, "type");
        UserMsg first = null;
        for (int i = 0; i < messages.size() && first == null; i++) {
            UserMsg m = messages.get(i);
            if (m.msisdn.equals(msisdn) && m.session.equals(sid)) {
                first = m;
            }
        }
        if (first == null) {
            throw new Bad("unknown session");
        }
        String msg = opt(q, "msg", ""), msgtype;
        if (type.equals("carsent")) {
            msgtype = "2";
            need(q, "car");
            String cnum = need(q, "cnum"), mins = need(q, "mins");
            msg = msg.isEmpty() ? "Vozilo " + cnum + " stize za " + mins + " min." : msg;
        } else if (type.equals("nocar")) {
            msgtype = "3";
            msg = msg.isEmpty() ? "Trenutno nemamo slobodnih vozila." : msg;
        } else if (type.equals("precheck") || type.equals("text")) {
            msgtype = type.equals("precheck") ? "4" : "6";
            msg = need(q, "msg");
        } else {
            throw new Bad("unknown type");
        }
        Item it = addItem(msisdn, first, msg, msgtype, opt(q, "car", ""), opt(q, "mins", ""), opt(q, "cnum", ""));
        return ok().put("dattim", it.dattim).toString();
    }

    /** Stores a dispatcher item on the session (and company) of the user's message m. */
    private Item addItem(String msisdn, UserMsg m, String msg, String msgtype, String car, String mins, String cnum) {
        Item it = new Item();
        it.msisdn = msisdn;
        it.dattim = nextStamp();
        it.dbid = m.dbid;
        it.cid = m.cid;
        it.sid = m.session;
        it.msg = msg;
        it.msgtype = msgtype;
        it.car = car;
        it.mins = mins;
        it.cnum = cnum;
        items.add(it);
        return it;
    }

    // ---- JSON ----

    private static Json ok() {
        return new Json().put("res", "OK");
    }

    private static String err(String why) {
        return new Json().put("res", "ERR").put("why", why == null ? "bad request" : why).toString();
    }

    /** A JSON object of string values (and arrays of already written objects). */
    private static final class Json {
        private final StringBuilder sb = new StringBuilder();

        Json put(String key, String value) {
            sb.append(sb.length() == 0 ? "" : ",").append(quote(key)).append(':').append(quote(value));
            return this;
        }

        Json arr(String key, List<String> objects) {
            sb.append(sb.length() == 0 ? "" : ",").append(quote(key)).append(":[");
            sb.append(String.join(",", objects)).append(']');
            return this;
        }

        @Override
        public String toString() {
            return "{" + sb + "}";
        }

        private static String quote(String s) {
            StringBuilder b = new StringBuilder("\"");
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': case '\\': b.append('\\').append(c); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default: b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return b.append('"').toString();
        }
    }
}
