// Stand-in for an Android phone running the app, for tests and manual runs.
// It speaks adb's device-side TCP transport (CNXN/OPEN/OKAY/WRTE/CLSE), so a real adb server can
// `adb connect 127.0.0.1:PORT` to it and forward tcp:19672 streams, and it plays the app's framed
// wire on each such stream. Every event is printed as one flushed line on stdout.
// Run:   java stubs/PhoneStub.java [--port 5555] [--screen 1080x1920] [--dpi 320] [--percent 100]
//                                  [--id stub-1] [--package com.example.phoneapp] [--out DIR]
// Stdin: clip <text> | offer <name>=<path> [...] | screen <w> <h> <dpi> <percent>

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as a phone that an adb server can connect to over loopback TCP, then plays the app's
 * length-prefixed frame protocol on each forwarded stream. main parses option pairs, binds the
 * port, starts a daemon thread for stdin commands, and gives each accepted socket its own Conn
 * thread. Conn reads 24-byte little-endian adb headers plus payloads and dispatches on them. An
 * accepted OPEN of tcp:19672 creates a Stream and starts a Session thread that reads frames from
 * it and writes through it in chunks gated by OKAY. Shared static state (the session list, the
 * offered files and the screen fields) lets stdin commands reach the most recently added session.
 * Finished incoming files are written under outDir.
 */
public class PhoneStub {
    static final int CNXN = cmd("CNXN"), OPEN = cmd("OPEN"), OKAY = cmd("OKAY"), WRTE = cmd("WRTE"), CLSE = cmd("CLSE");
    static final int VERSION = 0x01000001, MAX_DATA = 256 * 1024, CHUNK = 64 * 1024;
    /**
     * The features list is empty, unlike a real adbd, which lists the features it supports.
     */
    static final String BANNER = "device::ro.product.name=stub;ro.product.model=PhoneStub;ro.product.device=stub;features=";
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    static int port = 5555, width = 1080, height = 1920, dpi = 320, percent = 100;
    static String deviceId = "stub-1", pkg = "com.example.phoneapp";
    static Path outDir;
    static final List<Session> sessions = new CopyOnWriteArrayList<>();
    static final Map<String, String[]> offered = new ConcurrentHashMap<>(); // id -> {name, path}
    static final AtomicInteger offerCount = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--screen" -> { String[] wh = v.split("x"); width = Integer.parseInt(wh[0]); height = Integer.parseInt(wh[1]); }
                case "--dpi" -> dpi = Integer.parseInt(v);
                case "--percent" -> percent = Integer.parseInt(v);
                case "--id" -> deviceId = v;
                case "--package" -> pkg = v;
                case "--out" -> outDir = Paths.get(v);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        outDir = (outDir == null ? Files.createTempDirectory("phonestub") : outDir).toAbsolutePath().normalize();
        Files.createDirectories(outDir);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        System.err.println("phone stub on 127.0.0.1:" + port + ", files go to " + outDir);
        Thread input = new Thread(PhoneStub::readCommands);
        input.setDaemon(true);
        input.start();
        while (true) new Thread(new Conn(server.accept())).start();
    }

    static int cmd(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    static synchronized void say(String line) {
        OUT.println(line);
        OUT.flush();
    }

    // ---- adb transport: one connection from the adb server ----

    static final class Conn implements Runnable {
        final Socket sock;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        final AtomicInteger nextId = new AtomicInteger(1);
        OutputStream out;
        volatile int maxData = MAX_DATA;

        Conn(Socket sock) { this.sock = sock; }

        public void run() {
            try (sock) {
                sock.setTcpNoDelay(true);
                out = new BufferedOutputStream(sock.getOutputStream());
                DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                byte[] head = new byte[24];
                while (true) {
                    in.readFully(head);
                    ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    int command = h.getInt(), a0 = h.getInt(), a1 = h.getInt(), len = h.getInt();
                    if (len < 0 || len > 16 * 1024 * 1024) throw new IOException("bad adb payload length " + len);
                    byte[] data = new byte[len];
                    in.readFully(data);
                    handle(command, a0, a1, data);
                }
            } catch (IOException e) {
                System.err.println("adb connection ended: " + e);
            } finally {
                for (Stream s : streams.values()) s.shut();
            }
        }

        void handle(int command, int a0, int a1, byte[] data) throws IOException {
            // CNXN is answered at once with CNXN and no AUTH exchange, unlike a device with adb
            // authentication enabled, which replies with AUTH first.
            if (command == CNXN) {
                if (a1 > 0) maxData = Math.min(a1, MAX_DATA);
                send(CNXN, VERSION, maxData, BANNER.getBytes(StandardCharsets.US_ASCII), 0, BANNER.length());
            } else if (command == OPEN) {
                String dest = new String(data, StandardCharsets.US_ASCII).replace("\0", "");
                // Every OPEN other than tcp:19672 gets CLSE, so shell, sync and the other services
                // a real adbd offers are not provided here.
                if (!dest.equals("tcp:19672")) {
                    send(CLSE, 0, a0, new byte[0], 0, 0);
                    return;
                }
                Stream s = new Stream(this, nextId.getAndIncrement(), a0);
                streams.put(s.local, s);
                send(OKAY, s.local, a0, new byte[0], 0, 0);
                new Thread(new Session(s)).start();
            } else if (command == WRTE) {
                Stream s = streams.get(a1);
                if (s == null) return;
                s.feed(data);
                send(OKAY, a1, a0, new byte[0], 0, 0);
            } else if (command == OKAY) {
                Stream s = streams.get(a1);
                if (s != null) s.ready.release();
            } else if (command == CLSE) {
                Stream s = streams.get(a1);
                if (s != null) s.shut();
            }
        }

        synchronized void send(int command, int a0, int a1, byte[] data, int off, int len) throws IOException {
            int sum = 0;
            for (int i = off; i < off + len; i++) sum += data[i] & 0xff;
            ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            h.putInt(command).putInt(a0).putInt(a1).putInt(len).putInt(sum).putInt(~command);
            out.write(h.array());
            out.write(data, off, len);
            out.flush();
        }
    }

    // One adb stream: incoming WRTE payloads are read as an InputStream; writes wait for OKAY.
    static final class Stream extends InputStream {
        static final byte[] EOF = new byte[0];
        final Conn conn;
        final int local, remote;
        final Semaphore ready = new Semaphore(1);
        final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
        byte[] cur = new byte[0];
        int pos;
        volatile boolean closed;

        Stream(Conn conn, int local, int remote) { this.conn = conn; this.local = local; this.remote = remote; }

        void feed(byte[] data) { if (data.length > 0) incoming.add(data); }

        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            while (pos == cur.length) {
                if (cur == EOF) return -1;
                try { cur = incoming.take(); } catch (InterruptedException e) { throw new InterruptedIOException(); }
                pos = 0;
            }
            int n = Math.min(len, cur.length - pos);
            System.arraycopy(cur, pos, b, off, n);
            pos += n;
            return n;
        }

        synchronized void write(byte[] data) throws IOException {
            for (int off = 0; off < data.length; ) {
                try {
                    while (!ready.tryAcquire(200, TimeUnit.MILLISECONDS)) if (closed) throw new IOException("stream closed");
                } catch (InterruptedException e) { throw new InterruptedIOException(); }
                if (closed) throw new IOException("stream closed");
                int n = Math.min(conn.maxData, data.length - off);
                conn.send(WRTE, local, remote, data, off, n);
                off += n;
            }
        }

        // Closes this stream once: tells the server (CLSE) and wakes reader and writer.
        void shut() {
            synchronized (incoming) {
                if (closed) return;
                closed = true;
            }
            conn.streams.remove(local);
            try { conn.send(CLSE, local, remote, new byte[0], 0, 0); } catch (IOException ignored) { }
            incoming.add(EOF);
            ready.release();
        }
    }

    // ---- the app on one tcp:19672 stream ----

    static final class Session implements Runnable {
        final Stream stream;
        final DataInputStream in;
        final Deque<String[]> wanted = new ArrayDeque<>(); // {id, name} still to ask for
        final Map<String, ByteArrayOutputStream> parts = new HashMap<>();
        String[] current;

        Session(Stream stream) { this.stream = stream; this.in = new DataInputStream(stream); }

        public void run() {
            say("HELLO");
            sessions.add(this);
            try {
                send("HELLO".getBytes(StandardCharsets.US_ASCII));
                say("HANDSHAKE " + new String(readFrame(), StandardCharsets.UTF_8));
                send("Client 1".getBytes(StandardCharsets.UTF_8));
                send(pkg.getBytes(StandardCharsets.UTF_8));
                send(deviceId.getBytes(StandardCharsets.UTF_8));
                send(quad());
                while (true) {
                    byte[] f = readFrame();
                    try { handle(f); } catch (RuntimeException e) { say("UNKNOWN " + hex(f)); }
                }
            } catch (IOException e) {
                // stream closed
            } finally {
                sessions.remove(this);
                stream.shut();
                say("CLOSED");
            }
        }

        byte[] readFrame() throws IOException {
            int len = in.readInt();
            if (len < 0 || len > 256 * 1024 * 1024) throw new IOException("bad frame length " + len);
            byte[] f = new byte[len];
            in.readFully(f);
            return f;
        }

        void send(byte[] body) throws IOException {
            stream.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
        }

        void handle(byte[] f) throws IOException {
            ByteBuffer b = ByteBuffer.wrap(f);
            if (f.length == 2 && f[0] == 0) {
                say("FLAG " + (f[1] != 0));
                return;
            }
            if (f.length >= 8 && f[0] == 0) {
                int type = b.getInt();
                if (type == 1) {
                    int value = b.getInt();
                    String text = b.hasRemaining() ? str(b) : "";
                    if (value == 1) {
                        say("REQUEST " + text);
                        serve(text);
                        return;
                    }
                } else if (type == 5) {
                    fileData(str(b), str(b), str(b), b.get() != 0, b.get() != 0, b);
                    return;
                }
                say("UNKNOWN " + hex(f));
                return;
            }
            switch (f.length == 0 ? -1 : b.get()) {
                case 1 -> say("CLIPBOARD " + new String(f, 1, f.length - 1, StandardCharsets.UTF_8));
                case 2 -> say("KEY " + b.getInt() + " " + (int) b.getChar() + " " + (b.get() != 0));
                case 3 -> say("MOVE " + b.getInt() + " " + b.getInt());
                case 4 -> {
                    int button = b.getInt();
                    boolean pressed = b.get() != 0;
                    int x = b.getInt(), y = b.getInt();
                    say(button < 0 ? "WHEEL " + button + " " + x + " " + y : "BUTTON " + button + " " + pressed + " " + x + " " + y);
                }
                case 6 -> entries(b);
                case 7 -> {
                    byte[] text = new byte[b.getInt()];
                    b.get(text);
                    say("TEXTINPUT " + new String(text, StandardCharsets.UTF_8) + " " + b.get());
                }
                default -> say("UNKNOWN " + hex(f));
            }
        }

        void entries(ByteBuffer b) throws IOException {
            int count = b.getInt();
            for (int i = 0; i < count; i++) {
                String name = str(b), mime = str(b), id = str(b);
                long size = b.getLong();
                say("ENTRY " + name + " " + mime + " " + size);
                if (name.equals("DIRECT") && mime.equals("text/plain")) say("DROPTEXT " + id);
                else wanted.add(new String[] {id, name});
            }
            askNext();
        }

        void askNext() throws IOException {
            if (current != null || wanted.isEmpty()) return;
            current = wanted.poll();
            send(msg(d -> { d.writeInt(1); d.writeInt(1); str(d, current[0]); }));
        }

        void fileData(String name, String id, String hash, boolean first, boolean last, ByteBuffer payload) throws IOException {
            ByteArrayOutputStream buf = first ? new ByteArrayOutputStream() : parts.getOrDefault(id, new ByteArrayOutputStream());
            buf.write(payload.array(), payload.position(), payload.remaining());
            parts.put(id, buf);
            if (!last) return;
            parts.remove(id);
            if (current != null && current[0].equals(id)) name = current[1];
            byte[] data = buf.toByteArray();
            Path p = outDir.resolve(name).normalize();
            if (!p.startsWith(outDir) || p.equals(outDir)) p = outDir.resolve(String.valueOf(Paths.get(name).getFileName()));
            Files.createDirectories(p.getParent());
            Files.write(p, data);
            say("FILE " + name + " " + data.length + " " + sha1(data));
            if (current != null && current[0].equals(id)) {
                current = null;
                askNext();
            }
        }

        void serve(String id) throws IOException {
            String[] entry = offered.get(id);
            Path p = entry == null ? null : Paths.get(entry[1]);
            if (p == null || !Files.isRegularFile(p) || !Files.isReadable(p)) {
                send(msg(d -> { d.writeInt(3); str(d, deviceId); str(d, id); }));
                return;
            }
            try (InputStream is = Files.newInputStream(p)) {
                byte[] chunk = is.readNBytes(CHUNK);
                for (boolean first = true; ; first = false) {
                    byte[] next = chunk.length < CHUNK ? new byte[0] : is.readNBytes(CHUNK);
                    boolean isFirst = first, isLast = next.length == 0;
                    byte[] data = chunk;
                    send(msg(d -> {
                        d.writeInt(5); str(d, entry[0]); str(d, id); str(d, "");
                        d.writeByte(isFirst ? 1 : 0); d.writeByte(isLast ? 1 : 0); d.write(data);
                    }));
                    if (isLast) break;
                    chunk = next;
                }
            }
        }
    }

    // ---- commands on stdin ----

    static void readCommands() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String t = line.stripLeading();
                int sp = t.indexOf(' ');
                String command = sp < 0 ? t : t.substring(0, sp), rest = sp < 0 ? "" : t.substring(sp + 1);
                Session s = sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
                if (command.isEmpty()) continue;
                if (s == null) {
                    say("NOSESSION");
                    continue;
                }
                try {
                    switch (command) {
                        case "clip" -> s.send(msg(d -> { d.writeInt(1); d.writeInt(0); str(d, rest); }));
                        case "offer" -> s.send(offer(rest.trim().split("\\s+")));
                        case "screen" -> {
                            int[] v = Arrays.stream(rest.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
                            width = v[0]; height = v[1]; dpi = v[2]; percent = v[3];
                            s.send(quad());
                        }
                        default -> System.err.println("unknown command: " + line);
                    }
                } catch (IOException | RuntimeException e) {
                    System.err.println("command failed: " + e);
                }
            }
        } catch (IOException ignored) {
            // stdin gone: keep serving
        }
    }

    static byte[] offer(String[] items) throws IOException {
        return msg(d -> {
            d.writeInt(6);
            d.writeInt(items.length);
            for (String item : items) {
                int eq = item.indexOf('=');
                String name = item.substring(0, eq), path = item.substring(eq + 1), id = "f" + offerCount.incrementAndGet();
                Path p = Paths.get(path);
                offered.put(id, new String[] {name, path});
                str(d, name); str(d, "application/octet-stream"); str(d, id);
                d.writeLong(Files.isRegularFile(p) ? Files.size(p) : 0);
            }
        });
    }

    // ---- encoding helpers ----

    interface Body { void write(DataOutputStream d) throws IOException; }

    static byte[] msg(Body body) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        body.write(d);
        d.flush();
        return buf.toByteArray();
    }

    static byte[] quad() throws IOException {
        return msg(d -> { d.writeInt(2); d.writeInt(width); d.writeInt(height); d.writeInt(dpi); d.writeInt(percent); });
    }

    static void str(DataOutputStream d, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        d.writeInt(b.length);
        d.write(b);
    }

    static String str(ByteBuffer b) {
        byte[] s = new byte[b.getInt()];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    static String hex(byte[] f) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(f.length, 16); i++) sb.append(String.format("%02x", f[i]));
        return sb.toString();
    }

    static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
