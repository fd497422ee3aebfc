// A plain socket client of the chat server stand-in: signs a second user in beside the app (for the
// start command and the tests), sends text and collects what the server sends it.
package com.evletix.chatserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ChatClient implements AutoCloseable {
    private Socket socket;
    private final int userId;
    private final LinkedBlockingQueue<ByteBuffer> packets = new LinkedBlockingQueue<>();

    /** Signs userId in as the app does: 1001, then to the address 1002 gives, then the contact list (1010). */
    public ChatClient(String host, int port, int userId) throws IOException, InterruptedException {
        this.userId = userId;
        open(host, port);
        send(1001, new ChatServer.Body().i(userId).i(1).done());
        ByteBuffer signIn = await(1002);
        int len = signIn.getInt(16);
        String address = new String(signIn.array(), 20, len, StandardCharsets.UTF_8);
        int newPort = signIn.getInt(20 + len);
        socket.close();
        open(address, newPort);
        send(1010, new ChatServer.Body().i(userId).i(0).done());
        await(1011);
    }

    private void open(String host, int port) throws IOException {
        Socket s = new Socket(host, port);
        socket = s;
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] header = new byte[16];
                    in.readFully(header);
                    int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
                    byte[] all = new byte[length + 8];
                    System.arraycopy(header, 0, all, 0, 16);
                    in.readFully(all, 16, length - 8);
                    packets.add(ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN));
                }
            } catch (IOException ignored) {
            }
        }, "chat-client");
        reader.setDaemon(true);
        reader.start();
    }

    public void send(int command, byte[] body) throws IOException {
        socket.getOutputStream().write(ChatServer.packet(command, body));
        socket.getOutputStream().flush();
    }

    /** Sends a text (1003) to a friend, or to a group when group is true. */
    public void sendText(int to, boolean group, String text) throws IOException {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        send(1003, new ChatServer.Body().i(userId).i(1).i(to).i(group ? 1 : 0).i(0).i(content.length)
                .bytes(content).fixed(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), 14).done());
    }

    /** The next whole packet (header included) of this command, skipping others; null after 10 s. */
    public ByteBuffer await(int command) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        ByteBuffer p;
        while ((p = packets.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (p.getInt(8) == command) return p;
        }
        return null;
    }

    /** The text of a received 1005 packet. */
    public static String text(ByteBuffer p) {
        return new String(p.array(), 36, p.getInt(32), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
