// Stand-in for the chat server and its HTTP endpoint (not to be had here): a small working server on
// this machine that speaks the app's binary protocol (see MessageEncoder/PacketEncoder/MessageParser)
// over plain sockets, with users, friends and groups from chat-data.json beside it.
package com.evletix.chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ChatServer {
    public static final String DATA_FILE = "stubs/server/chat-data.json";

    public static final class User {
        public int id;
        public String name;
        public String avatar = "";
        public String kind = "app";
        public int version;
    }

    public static final class Group {
        public int id;
        public String name;
        public int version;
        public List<Integer> members = new ArrayList<>();
    }

    public static final class Data {
        public List<User> users = new ArrayList<>();
        public List<int[]> friends = new ArrayList<>();
        public List<Group> groups = new ArrayList<>();
    }

    /** A message kept for a user who was offline: the sender, the group (0 for none), type, content and time. */
    static final class Stored {
        int from, groupId, type;
        byte[] content;
        String time;
    }

    /** Every packet a connection received, by command, so that callers can see what the app sent. */
    public final List<int[]> received = new CopyOnWriteArrayList<>();
    private final Data data;
    private final Map<Integer, Conn> online = new HashMap<>();
    private final Map<Integer, List<Stored>> offline = new HashMap<>();
    private final ServerSocket serverSocket;
    private final HttpServer http;

    /** Listens on loopback at the given socket and HTTP ports, 0 for any free one. */
    public ChatServer(Data data, int port, int httpPort) throws IOException {
        this.data = data;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/time/sptalk/talk_ask_recv", exchange -> {
            JsonObject body;
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                body = new Gson().fromJson(reader, JsonObject.class);
            }
            int app = 0, watch = 0;
            synchronized (this) {
                for (Stored s : offline.getOrDefault(body.get("c").getAsInt(), new ArrayList<>())) {
                    if ("watch".equals(user(s.from).kind)) watch++; else app++;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("a", String.valueOf(watch));
            answer.addProperty("b", "0");
            answer.addProperty("c", String.valueOf(app));
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        http.start();
        Thread acceptor = new Thread(this::acceptLoop, "chat-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static Data load(String path) throws IOException {
        return new Gson().fromJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Data.class);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void close() throws IOException {
        http.stop(0);
        serverSocket.close();
        synchronized (this) {
            for (Conn c : online.values()) c.close();
        }
    }

    public synchronized boolean isOnline(int userId) {
        return online.containsKey(userId);
    }

    /** Ends a friendship and raises both users' address versions, as an edit of the data would. */
    public synchronized void removeFriend(int a, int b) {
        data.friends.removeIf(f -> (f[0] == a && f[1] == b) || (f[0] == b && f[1] == a));
        user(a).version++;
        user(b).version++;
    }

    /** Renames a group and raises its members' address versions, as an edit of the data would. */
    public synchronized void renameGroup(int id, String name) {
        group(id).name = name;
        for (int m : group(id).members) user(m).version++;
    }

    User user(int id) {
        for (User u : data.users) if (u.id == id) return u;
        return null;
    }

    Group group(int id) {
        for (Group g : data.groups) if (g.id == id) return g;
        return null;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Conn c = new Conn(serverSocket.accept());
                Thread t = new Thread(c, "chat-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One packet: the 16-byte header (magic, length of all after byte 8, command, version) and the body. */
    public static byte[] packet(int command, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("ZPTT".getBytes(StandardCharsets.US_ASCII)).putInt(body.length + 8).putInt(command);
        b.put("4.00".getBytes(StandardCharsets.US_ASCII)).put(body);
        return b.array();
    }

    /** Little-endian body writer. */
    public static final class Body {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Body i(int v) {
            out.write(v);
            out.write(v >> 8);
            out.write(v >> 16);
            out.write(v >> 24);
            return this;
        }

        public Body bytes(byte[] v) {
            out.write(v, 0, v.length);
            return this;
        }

        /** A string in a fixed-width field, zero padded. */
        public Body fixed(String s, int width) {
            return bytes(Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), width));
        }

        /** A string after its byte length. */
        public Body str(String s) {
            byte[] v = s.getBytes(StandardCharsets.UTF_8);
            return i(v.length).bytes(v);
        }

        public byte[] done() {
            return out.toByteArray();
        }
    }

    final class Conn implements Runnable {
        final Socket socket;
        int userId;

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(int command, byte[] body) {
            try {
                socket.getOutputStream().write(packet(command, body));
                socket.getOutputStream().flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[16];
                while (true) {
                    in.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    if (!"ZPTT".equals(new String(header, 0, 4, StandardCharsets.US_ASCII))) break;
                    byte[] body = new byte[h.getInt(4) - 8];
                    in.readFully(body);
                    int command = h.getInt(8);
                    ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                    received.add(new int[]{command, body.length >= 4 ? b.getInt(0) : 0});
                    handle(command, b);
                }
            } catch (IOException ignored) {
            } finally {
                synchronized (ChatServer.this) {
                    if (online.get(userId) == this) online.remove(userId);
                }
                close();
            }
        }

        private void bind(int id) {
            synchronized (ChatServer.this) {
                userId = id;
                online.put(id, this);
            }
        }

        private void handle(int command, ByteBuffer b) {
            switch (command) {
                case 1001: signIn(b.getInt(0)); break;
                case 1000: bind(b.getInt(0)); break;
                case 1007:
                    synchronized (ChatServer.this) {
                        if (online.get(b.getInt(0)) == this) online.remove(b.getInt(0));
                    }
                    break;
                case 1003: message(b); break;
                case 1010: contacts(b.getInt(0), b.getInt(4)); break;
                case 1014: members(b.getInt(4), b.getInt(8)); break;
                default: break;
            }
        }

        private void signIn(int id) {
            if (user(id) == null) {
                send(1002, new Body().str("").i(0).i(-201).bytes("unknown user".getBytes(StandardCharsets.UTF_8)).done());
                return;
            }
            List<Stored> kept;
            synchronized (ChatServer.this) {
                Conn old = online.get(id);
                if (old != null && old != this) old.send(2053, new byte[0]);
                bind(id);
                kept = offline.remove(id);
            }
            if (kept == null) kept = new ArrayList<>();
            Body body = new Body().str(socket.getLocalAddress().getHostAddress()).i(port()).i(0).i(kept.size());
            for (Stored s : kept) {
                body.i(s.from).i(s.from).i(s.groupId).i(s.type).i(s.content.length).bytes(s.content).fixed(s.time, 14);
            }
            send(1002, body.str("").done());
        }

        private void message(ByteBuffer b) {
            int from = b.getInt(0), rowId = b.getInt(4), to = b.getInt(8), isGroup = b.getInt(12);
            Stored s = new Stored();
            s.from = from;
            s.type = b.getInt(16);
            s.content = new byte[b.getInt(20)];
            b.position(24);
            b.get(s.content);
            byte[] time = new byte[14];
            b.get(time);
            s.time = new String(time, StandardCharsets.US_ASCII);
            bind(from);
            List<Integer> receivers = new ArrayList<>();
            if (isGroup == 1) {
                s.groupId = to;
                Group g = group(to);
                if (g != null) for (int m : g.members) if (m != from) receivers.add(m);
            } else {
                receivers.add(to);
            }
            for (int r : receivers) {
                Conn c;
                synchronized (ChatServer.this) {
                    c = online.get(r);
                    if (c == null) offline.computeIfAbsent(r, k -> new ArrayList<>()).add(s);
                }
                if (c != null) {
                    c.send(1005, new Body().i(from).i(r).i(s.groupId).i(s.type).i(s.content.length)
                            .bytes(s.content).fixed(s.time, 14).done());
                }
            }
            send(1004, new Body().i(user(to) == null && group(to) == null ? 4000 : 0).i(rowId).done());
        }

        private void contacts(int id, int version) {
            bind(id);
            User me = user(id);
            if (me == null || me.version == version) {
                send(1011, new Body().i(0).done());
                return;
            }
            Body body = new Body().i(1).i(me.version);
            List<User> friends = new ArrayList<>();
            List<Group> groups = new ArrayList<>();
            synchronized (ChatServer.this) {
                for (int[] f : data.friends) {
                    if (f[0] == id) friends.add(user(f[1]));
                    if (f[1] == id) friends.add(user(f[0]));
                }
                for (Group g : data.groups) if (g.members.contains(id)) groups.add(g);
            }
            body.i(friends.size());
            for (User f : friends) {
                body.i(f.id).fixed("", 16).fixed("", 8).fixed(f.name, 32).fixed("", 32).str(f.avatar);
            }
            body.i(groups.size());
            for (Group g : groups) body.i(g.id).fixed(g.name, 32);
            send(1011, body.done());
        }

        private void members(int groupId, int version) {
            Group g = group(groupId);
            if (g == null || g.version == version) {
                send(1015, new Body().i(0).done());
                return;
            }
            Body body = new Body().i(1).i(g.id).i(g.version).i(g.members.size());
            for (int m : g.members) body.i(m).fixed(user(m).name, 32).str(user(m).avatar);
            send(1015, body.done());
        }
    }
}
