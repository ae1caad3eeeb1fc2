// StubServer: a stand-in for the game server, which is not rebuilt. It computes nothing for
// the game: it only plays a script to the client and prints, decoded, every command the
// client sends. It speaks the client's socket mode and its HTTP polling mode (see
// ServerConnection, DownlinkReader and UplinkWriter); both share one script position.
//
// Run:  java stubs/StubServer.java [--port N] [--http-port N] [--cipher-key N] SCRIPT
//   --port       socket-mode port (default 5000)    --http-port  HTTP-mode port (default 8080)
//   --cipher-key the client's GameMain.cipherKey, used by HTTP mode only (default 0)
// Both ports bind to 127.0.0.1 only; 0 picks a free port. Output lines: "CMD <text>" for each
// command received, plus LISTEN, CONNECT, HELLO, HTTP, WAIT, DROP, CLOSE, SCRIPT, WARN, ERROR.
//
// Script: one item per line, played once per server run. A client that reconnects (resume
// hello, or the next HTTP poll) carries on at the same position. Send items that follow each
// other without a directive between them go to the client in one packet.
//   TEXT               sent as a text line. Escapes: \e for ESC (0x1b), \\ for a backslash, a
//                      backslash then u and 4 hex digits for that char; a backslash before any
//                      other char gives that char (write \@ or \# to start a line with @ or #).
//                      The client deletes chars below 0x0A and trims each line.
//   @wait [PREFIX]     wait until a command starting with PREFIX (any command if none) has
//                      arrived after the one the previous @wait matched.
//   @sleep MS          pause.
//   @image NAME FILE   type 126 record (image) holding the bytes of FILE; NAME of 2+ bytes.
//   @data NAME FILE    type 127 record (named data). The client keeps only the last 127
//                      record of a packet, so a second one goes in the next packet.
//   @entries ID FILE [ID FILE...]   type 125 records; "@entries" alone sends count 0.
//   @packet TYPE [HEX] generic packet [len hi][len lo][TYPE][HEX bytes], len = 1 + bytes;
//                      TYPE in decimal, not 124..127; HEX may contain spaces.
//   @drop              close the client's socket (the client should come back with a resume
//                      hello); ignored in HTTP mode.
//   @close             HTTP: answer 204, which makes the client stop this host; socket: as @drop.
//   # comments and blank lines are ignored. FILE paths are relative to the script's folder.
//
// In-process use (JUnit): new StubServer(file) or new StubServer(lines, dir); setPorts(0, 0);
// start(); getSocketPort(); getHttpPort(); received(); waitFor(prefix, ms); scriptFinished();
// stop().

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.*;

public class StubServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final String DROP = "@drop", CLOSE = "@close";

    private final List<Object> steps = new ArrayList<Object>(); // byte[] item to send, or directive
    private final List<String> received = new ArrayList<String>();
    private final LinkedList<Object> outbox = new LinkedList<Object>(); // byte[] items, DROP, CLOSE
    private int socketPort = 5000, httpPort = 8080, cipherKey = 0, maxPacket = 8000;
    private long keepAliveMs = 5000;
    private volatile PrintStream log = System.out;
    private volatile boolean running;
    private boolean scriptDone;
    private ServerSocket socketServer, httpServer;
    private Socket current;                // the live socket-mode client
    private byte[] lastHttpPayload;        // encoded payload of the last HTTP answer, for ?pos=
    private String httpKey;
    private int seedCounter;

    /** Reads the script from a file; FILE arguments are relative to its folder. */
    public StubServer(File script) throws IOException {
        this(Files.readAllLines(script.toPath(), UTF8), script.getAbsoluteFile().getParentFile());
    }

    /** Takes the script lines; FILE arguments are relative to dir (null = working folder). */
    public StubServer(List<String> lines, File dir) {
        for (int n = 0; n < lines.size(); n++) {
            try { compile(lines.get(n), dir == null ? new File(".") : dir); }
            catch (RuntimeException | IOException e) { throw new IllegalArgumentException("script line " + (n + 1) + ": " + (e instanceof IllegalArgumentException ? e.getMessage() : e.toString()), e); }
        }
    }

    public void setPorts(int socketPort, int httpPort) { this.socketPort = socketPort; this.httpPort = httpPort; }
    public void setCipherKey(int cipherKey) { this.cipherKey = cipherKey; }
    public void setKeepAliveMillis(long ms) { keepAliveMs = ms; }
    /** Where to print the log lines; null = silent. */
    public void setLog(PrintStream out) { log = out; }
    public int getSocketPort() { return socketServer.getLocalPort(); }
    public int getHttpPort() { return httpServer.getLocalPort(); }

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        socketServer = new ServerSocket(socketPort, 50, lo);
        httpServer = new ServerSocket(httpPort, 50, lo);
        running = true;
        daemon(() -> acceptLoop(socketServer, false));
        daemon(() -> acceptLoop(httpServer, true));
        daemon(this::runScript);
        log("LISTEN socket " + getSocketPort() + " http " + getHttpPort());
    }

    public void stop() {
        running = false;
        closeQuietly(socketServer);
        closeQuietly(httpServer);
        synchronized (this) { closeQuietly(current); notifyAll(); }
    }

    /** A copy of the commands received so far, in order. */
    public synchronized List<String> received() { return new ArrayList<String>(received); }

    /** The first command received (ever) that starts with prefix, waiting up to millis; or null. */
    public synchronized String waitFor(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (int from = 0; ; ) {
            for (; from < received.size(); from++) if (received.get(from).startsWith(prefix)) return received.get(from);
            long left = end - System.currentTimeMillis();
            if (left <= 0 || !running) return null;
            wait(left);
        }
    }

    /** True once the whole script has been played and everything in it handed to a client. */
    public synchronized boolean scriptFinished() { return scriptDone && outbox.isEmpty(); }

    // ---- script ----

    private void compile(String line, File dir) throws IOException {
        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#")) return;
        if (!t.startsWith("@")) {
            byte[] b = (unescape(line) + "\n").getBytes(UTF8);
            if (b[0] >= 0 && b[0] <= 8 || (b[0] & 0xff) >= 0xf0) // binary lead byte, or dropped by the client
                throw new IllegalArgumentException("the client cannot take a text line starting with byte " + (b[0] & 0xff));
            steps.add(b); return;
        }
        String[] w = t.split("\\s+");
        String d = w[0];
        if (d.equals("@image") || d.equals("@data")) {
            if (w.length != 3) throw new IllegalArgumentException("usage: " + d + " NAME FILE");
            byte[] name = w[1].getBytes(UTF8);
            if (d.equals("@image") && name.length == 1) throw new IllegalArgumentException("a one-byte image name clears the client's cache");
            byte[] data = Files.readAllBytes(new File(dir, w[2]).toPath());
            ByteArrayOutputStream b = new ByteArrayOutputStream(); // name \0 size(LE16) bytes
            b.write(name, 0, name.length); b.write(0);
            writeLe16(b, data.length); b.write(data, 0, data.length);
            steps.add(binary(d.equals("@image") ? 126 : 127, b.toByteArray()));
        } else if (d.equals("@entries")) {
            if (w.length % 2 == 0 || w.length > 1 + 2 * 127) throw new IllegalArgumentException("usage: @entries [ID FILE]... (at most 127)");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write((w.length - 1) / 2);
            for (int i = 1; i < w.length; i += 2) {
                byte[] data = Files.readAllBytes(new File(dir, w[i + 1]).toPath());
                writeLe16(b, data.length); writeLe16(b, Integer.parseInt(w[i])); b.write(data, 0, data.length);
            }
            steps.add(binary(125, b.toByteArray()));
        } else if (d.equals("@packet")) {
            if (w.length < 2) throw new IllegalArgumentException("usage: @packet TYPE [HEX]");
            int type = Integer.parseInt(w[1]);
            if (type < 0 || type > 255 || type >= 124 && type <= 127)
                throw new IllegalArgumentException("type must be 0..255 but not 124..127 (the client skips 124; 125..127 have their own directives)");
            String hex = t.substring(t.indexOf(w[1]) + w[1].length()).replaceAll("\\s+", "");
            if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd number of hex digits");
            byte[] body = new byte[hex.length() / 2];
            for (int i = 0; i < body.length; i++) body[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            if (body.length > 0x8fe) throw new IllegalArgumentException("a generic packet holds at most 0x8fe bytes");
            steps.add(binary(type, body));
        } else if (d.equals("@sleep") && w.length == 2 && Long.parseLong(w[1]) >= 0
                || d.equals("@wait") || (d.equals(DROP) || d.equals(CLOSE)) && w.length == 1) {
            steps.add(t);
        } else throw new IllegalArgumentException("unknown directive: " + t);
    }

    private void runScript() {
        List<Object> batch = new ArrayList<Object>();
        int waitFrom = 0;
        try {
            for (Object s : steps) {
                if (!running) return;
                if (s instanceof byte[]) { batch.add(s); continue; }
                post(batch);
                String d = (String) s;
                if (d.startsWith("@wait")) {
                    String prefix = d.substring(5).trim();
                    log("WAIT " + (prefix.isEmpty() ? "(any command)" : prefix));
                    waitFrom = awaitCommand(prefix, waitFrom);
                } else if (d.startsWith("@sleep")) Thread.sleep(Long.parseLong(d.substring(6).trim()));
                else batch.add(d.equals(DROP) ? DROP : CLOSE);
            }
            post(batch);
        } catch (InterruptedException e) { return; }
        synchronized (this) { scriptDone = true; notifyAll(); }
        log("SCRIPT done");
    }

    private synchronized int awaitCommand(String prefix, int from) throws InterruptedException {
        for (; ; ) {
            for (; from < received.size(); from++) if (received.get(from).startsWith(prefix)) return from + 1;
            if (!running) throw new InterruptedException();
            wait(1000);
        }
    }

    private synchronized void post(List<Object> batch) { outbox.addAll(batch); batch.clear(); notifyAll(); }

    /** The next packet payload from the outbox, a DROP/CLOSE marker, or null if there is none. */
    private synchronized Object take(boolean http) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        boolean had127 = false;
        int last = 0;
        while (!outbox.isEmpty()) {
            Object o = outbox.getFirst();
            if (!(o instanceof byte[])) {
                if (p.size() > 0) break;
                outbox.removeFirst();
                if (http && o == DROP) continue;
                return o;
            }
            byte[] it = (byte[]) o;
            boolean binary = it[0] >= 0 && it[0] <= 8;
            boolean is127 = binary && it[2] == 127;
            if (p.size() > 0 && (p.size() + it.length > maxPacket || is127 && had127)) break;
            outbox.removeFirst();
            p.write(it, 0, it.length);
            had127 |= is127;
            last = it.length;
            // a count-0 entry record makes the client resume at its last byte: end the packet there
            if (binary && it[2] == 125 && it[3] == 0) break;
        }
        if (p.size() == 0) return null;
        // the client parses only while i < length - 2: an item shorter than 3 bytes at the end
        // would be lost, so pad with 2 bytes it never looks at (also dodges HTTP's "<?" length)
        if (last < 3 || http && cipherKey == 0 && p.size() == 0x3f3c) { p.write('\n'); p.write('\n'); }
        return p.toByteArray();
    }

    private synchronized void command(String text) { received.add(text); log("CMD " + text); notifyAll(); }

    private void commands(byte[] p) {
        int start = 0;
        for (int i = 0; i <= p.length; i++) {
            if (i == p.length && i == start) break;
            if (i == p.length || p[i] == '\n') {
                command(new String(p, start, i - start, UTF8));
                start = i + 1;
            }
        }
    }

    // ---- socket mode ----

    private void serveSocket(Socket s) {
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            int b = in.read();
            if (b == 'C') { log("C" + readLine(in)); b = in.read(); } // "CONNECT path", unless servertype 105
            if (b < 0) return;
            byte[] h = new byte[9];
            in.readFully(h);
            if (b != 0x80 || h[0] != '^' || h[1] != h[2] || h[3] != (byte) 0x80 || !new String(h, 4, 5, LATIN1).equals("kawa\n"))
                throw new IOException("bad hello " + hex(h));
            if (h[1] == 'r') {
                String key = readLine(in);
                byte[] seed = new byte[4]; in.readFully(seed);
                log("HELLO resume " + key + " seed " + hex(seed));
            } else log("HELLO new");
            synchronized (this) {
                closeQuietly(current); // a real server would drop a superseded link too
                current = s;
                notifyAll();
            }
            daemon(() -> writeLoop(s));
            int r = 0; // mirror of the client's GameMain.randomSeed, 0 at each connect
            byte[] hdr = new byte[6];
            for (; ; ) {
                in.readFully(hdr);
                if (hdr[0] == 0 && hdr[1] == 0 && hdr[2] == 0 && hdr[3] == 0 && hdr[4] == 0 && hdr[5] == 0) continue;
                r = r * 0x343FD + 0x269EC3;
                int shift = (((r & 0xf0000) >>> 16) + hdr[0]) & 0xf;
                int e = (hdr[4] & 0xff) | (hdr[5] & 0xff) << 8;
                int len = (e << shift | e >>> (16 - shift)) & 0xffff;
                if (len > 4096) throw new IOException("uplink length " + len + ": out of step with the client's randomSeed?");
                byte[] p = new byte[len];
                in.readFully(p);
                commands(decode(p, hdr[4]));
            }
        } catch (IOException e) {
            if (running && !(e instanceof EOFException) && !s.isClosed()) log("WARN socket: " + e);
        } finally {
            closeQuietly(s);
            synchronized (this) { if (current == s) current = null; notifyAll(); }
        }
    }

    private void writeLoop(Socket s) {
        try {
            OutputStream out = s.getOutputStream();
            long lastReal = 0;
            boolean first = true; // a packet at once: a client still holding seed 0000 with nothing to send fails
            while (running) {
                Object o = null;
                synchronized (this) { // take nothing once a newer connection has replaced this one
                    long until = System.currentTimeMillis() + (first ? 0 : keepAliveMs), left;
                    while (current == s && running && (o = take(false)) == null && (left = until - System.currentTimeMillis()) > 0) wait(left);
                    if (current != s || !running) return;
                }
                if (o == DROP || o == CLOSE) { log("DROP socket"); s.close(); return; }
                byte[] p = (byte[]) o;
                if (p == null && !first && System.currentTimeMillis() - lastReal < 3 * keepAliveMs) {
                    out.write(new byte[6]); // all-zero keep-alive: skipped by the client
                } else {
                    // a seed-only packet (length 0) also resets the client's stall timer
                    out.write(frame(p == null ? new byte[0] : p)); // header and payload in one write
                    lastReal = System.currentTimeMillis();
                    first = false;
                }
                out.flush();
            }
        } catch (Exception e) {
            if (running && !s.isClosed()) log("WARN socket write: " + e);
            closeQuietly(s);
        }
    }

    private byte[] frame(byte[] p) {
        byte[] f = new byte[6 + p.length];
        int seed;
        synchronized (this) { seed = ++seedCounter * 0x9E3779B1; } // any non-zero bytes; the client echoes them
        if (seed == 0) seed = 1;
        for (int i = 0; i < 4; i++) f[i] = (byte) (seed >>> (8 * i));
        int l = p.length ^ 0xa5a5;
        f[4] = (byte) l; f[5] = (byte) (l >> 8);
        encode(p, f[4], f, 6);
        return f;
    }

    // ---- HTTP mode ----

    private void serveHttp(Socket s) {
        try {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] req = readLine(in).trim().split(" ");
            int clen = 0;
            for (String h; !(h = readLine(in).trim()).isEmpty(); )
                if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) clen = Integer.parseInt(h.substring(15).trim());
            byte[] body = new byte[clen];
            new DataInputStream(in).readFully(body);
            String target = req.length > 1 ? req[1] : "/";
            int q = target.indexOf('?');
            String query = q >= 0 ? target.substring(q + 1) : "", path = q >= 0 ? target.substring(0, q) : target;
            String key = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.jsp$", "");
            OutputStream out = s.getOutputStream();
            if (query.startsWith("pos=")) { // the client lost the rest of the last answer
                int pos = Integer.parseInt(query.substring(4));
                byte[] last;
                synchronized (this) { last = lastHttpPayload; }
                log("HTTP resume " + key + " pos " + pos);
                if (last == null || pos > last.length) respond(out, 204, null);
                else respond(out, 200, Arrays.copyOfRange(last, pos, last.length));
                return;
            }
            synchronized (this) {
                if (!key.equals(httpKey)) log("HTTP session " + (key.isEmpty() ? "(no key)" : key) + " " + path);
                httpKey = key;
            }
            int sn = query.startsWith("sn=") ? Integer.parseInt(query.substring(3)) : 0;
            if (body.length >= 2) {
                int e = (body[0] & 0xff) | (body[1] & 0xff) << 8, n = body.length - 2;
                if (((n ^ (cipherKey + sn)) & 0xffff) != e) log("WARN HTTP length field " + e + " for " + n + " bytes, sn " + sn);
                byte[] p = decode(Arrays.copyOfRange(body, 2, body.length), body[0]);
                commands(p);
                if (p.length > 0) synchronized (this) {
                    if (outbox.isEmpty()) wait(200); // give a @wait in the script a moment to answer
                }
            }
            Object o = take(true);
            if (o == CLOSE) { log("CLOSE http (204)"); respond(out, 204, null); return; }
            byte[] p = o == null ? new byte[0] : (byte[]) o;
            byte[] r = new byte[2 + p.length];
            int l = p.length ^ cipherKey;
            r[0] = (byte) l; r[1] = (byte) (l >> 8);
            encode(p, r[0], r, 2);
            synchronized (this) { lastHttpPayload = Arrays.copyOfRange(r, 2, r.length); }
            respond(out, 200, r);
        } catch (Exception e) {
            if (running) log("WARN http: " + e);
        } finally {
            closeQuietly(s);
        }
    }

    private static void respond(OutputStream out, int code, byte[] body) throws IOException {
        int n = body == null ? 0 : body.length;
        String head = "HTTP/1.0 " + code + (code == 200 ? " OK" : " No Content") + "\r\nContent-Type: application/octet-stream\r\n"
                + "Content-Length: " + n + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(LATIN1));
        if (n > 0) out.write(body);
        out.flush();
    }

    // ---- helpers ----

    /** Item framing shared by types 125..127 and generic packets: [len hi][len lo][type][body]. */
    private static byte[] binary(int type, byte[] body) {
        if (body.length > 65000) throw new IllegalArgumentException("item too large");
        int n = Math.min(1 + body.length, 0x8ff); // the first byte must stay 0..8; 125..127 ignore it
        byte[] b = new byte[3 + body.length];
        b[0] = (byte) (n >> 8); b[1] = (byte) n; b[2] = (byte) type;
        System.arraycopy(body, 0, b, 3, body.length);
        return b;
    }

    /** Inverse of GameMain.decrypt: chained XOR where each cipher byte keys the next. */
    private static void encode(byte[] p, byte key, byte[] out, int off) {
        for (int i = 0; i < p.length; i++) key = out[off + i] = (byte) (p[i] ^ key);
    }

    private static byte[] decode(byte[] c, byte key) {
        byte[] p = new byte[c.length];
        for (int i = 0; i < c.length; i++) { p[i] = (byte) (c[i] ^ key); key = c[i]; }
        return p;
    }

    private static void writeLe16(ByteArrayOutputStream b, int v) {
        if (v < 0 || v > 0xffff) throw new IllegalArgumentException("value does not fit 16 bits: " + v);
        b.write(v & 0xff); b.write(v >> 8);
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) b.append(c);
            else if ((c = s.charAt(++i)) == 'e') b.append((char) 27);
            else if (c == 'u' && i + 4 < s.length()) { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(c);
        }
        return b.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; b.write(c)) if (c < 0) throw new EOFException();
        return new String(b.toByteArray(), UTF8);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private void log(String line) {
        PrintStream p = log;
        if (p != null) synchronized (p) { p.println(line); p.flush(); }
    }

    private void acceptLoop(ServerSocket ss, boolean http) {
        while (running) {
            try {
                Socket s = ss.accept();
                daemon(() -> { if (http) serveHttp(s); else serveSocket(s); });
            } catch (IOException e) {
                if (running) log("ERROR accept: " + e);
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "StubServer"); t.setDaemon(true); t.start();
    }

    private static void closeQuietly(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { /* already closed */ }
    }

    public static void main(String[] args) throws Exception {
        int port = 5000, http = 8080, key = 0;
        String script = null;
        boolean ok = true;
        for (int i = 0; i < args.length; i++) {
            boolean hasValue = i + 1 < args.length;
            if (args[i].equals("--port") && hasValue) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--http-port") && hasValue) http = Integer.parseInt(args[++i]);
            else if (args[i].equals("--cipher-key") && hasValue) key = Integer.parseInt(args[++i]);
            else if (script == null && !args[i].startsWith("--")) script = args[i];
            else ok = false;
        }
        if (!ok || script == null) {
            System.err.println("usage: java stubs/StubServer.java [--port N] [--http-port N] [--cipher-key N] SCRIPT");
            System.exit(2);
        }
        StubServer server = new StubServer(new File(script));
        server.setPorts(port, http); server.setCipherKey(key); server.start();
        Thread.sleep(Long.MAX_VALUE);
    }
}
