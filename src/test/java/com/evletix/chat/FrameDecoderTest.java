/*
 * Checks FrameDecoder's framing and MessageEncoder's packet layout without a socket. setUp starts
 * the app, sets user 1001, creates ChatManager and registers a listener that records the error
 * code of each type-2041 event, so the parsed list shows which events came through and in what
 * order. read writes each byte array as a separate inbound read and then idles the main looper, so
 * decoded messages have reached the listener before the asserts.
 */
package com.evletix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.socket.FrameDecoder;
import com.evletix.chat.socket.ListenerRegistry;
import com.evletix.chat.socket.MessageEncoder;
import com.evletix.chat.socket.SocketMessages;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.serialization.ClassResolvers;

/**
 * Bytes from the socket go through FrameDecoder in a channel pipeline, as SocketClient sets it up, and
 * messages to it through MessageEncoder.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameDecoderTest {
    private final List<Integer> parsed = new ArrayList<>();
    private EmbeddedChannel channel;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        UserManager.getInstance().setUserId(1001);
        ChatManager.getInstance();
        // Only events of type 2041 are recorded; any other messages are ignored.
        ListenerRegistry.getInstance().addListener(m -> {
            if (m.messageType == 2041) parsed.add(((SocketMessages.EventMessage) m).errorCode);
        });
        channel = new EmbeddedChannel(new FrameDecoder(ClassResolvers.cacheDisabled(null)));
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    private static byte[] event(int code) {
        // A full 2041 packet with a single int code as its body.
        return ChatServer.packet(2041, new ChatServer.Body().i(code).done());
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private void read(byte[]... reads) {
        for (byte[] r : reads) channel.writeInbound(Unpooled.wrappedBuffer(r));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packetsSplitAcrossReadsAreParsedOnce() {
        byte[] one = event(1), three = event(3);
        // Each split packet has to be parsed once, after its last part arrives.
        read(Arrays.copyOf(one, 10), Arrays.copyOfRange(one, 10, one.length));
        // An event packet is 20 bytes long, so this split leaves only the last two bytes for the
        // second read.
        read(Arrays.copyOf(event(2), 18), Arrays.copyOfRange(event(2), 18, 20));
        // The full event 4 and the first 6 bytes of event 3 come in one read; 4 is parsed at once
        // and 3 after the rest, giving the order 1, 2, 4, 3.
        read(join(event(4), Arrays.copyOf(three, 6)), Arrays.copyOfRange(three, 6, three.length));
        assertEquals(Arrays.asList(1, 2, 4, 3), parsed);
    }

    @Test
    public void severalPacketsInOneReadAreEachParsedOnce() {
        read(join(event(1), event(2), event(3)));
        assertEquals(Arrays.asList(1, 2, 3), parsed);
    }

    @Test
    public void packetWithBadMagicIsDropped() {
        byte[] bad = event(9);
        // A packet whose first byte is changed is dropped, whether it comes alone or after a good
        // packet in the same read, and the packets after it still parse.
        bad[0] = 'X';
        read(bad, event(1), join(event(2), bad), event(3));
        assertEquals(Arrays.asList(1, 2, 3), parsed);
    }

    /** The packet MessageEncoder writes for m; its header length counts all bytes after the first 8. */
    private static ByteBuffer encode(SocketMessages.BaseMessage m) {
        EmbeddedChannel out = new EmbeddedChannel(new MessageEncoder());
        out.writeOutbound(m);
        ByteBuf b = out.readOutbound();
        // Packets are little-endian, and the int at offset 4 must equal the packet size minus 8; a
        // 68-byte packet carries 60.
        ByteBuffer packet = ByteBuffer.wrap(new byte[b.readableBytes()]).order(ByteOrder.LITTLE_ENDIAN);
        b.readBytes(packet.array());
        assertEquals(packet.limit() - 8, packet.getInt(4));
        return packet;
    }

    /** The next length bytes of b as text. */
    private static String text(ByteBuffer b, int length) {
        byte[] v = new byte[length];
        b.get(v);
        return new String(v, StandardCharsets.UTF_8);
    }

    @Test
    public void variableTextsFillTheirPacketsAndLengthsInBytes() {
        SocketMessages.GroupQueryMessage group = new SocketMessages.GroupQueryMessage();
        group.avatar = "a.png";
        group.notice = "Dinner at seven, everyone";
        ByteBuffer p = encode(group);
        // The group's variable part starts at byte 60: the avatar with an int length in front,
        // then the notice filling the rest with no length.
        p.position(60);
        assertEquals("a.png", text(p, p.getInt()));
        assertEquals(group.notice, text(p, p.remaining()));

        SocketMessages.ProfileMessage profile = new SocketMessages.ProfileMessage();
        profile.signature = "我爱妈妈";
        profile.phone = "13800000000";
        p = encode(profile);
        p.position(120);
        // Lengths count UTF-8 bytes, not characters: the four Chinese characters are 12 bytes.
        assertEquals("我爱妈妈", text(p, p.getInt()));
        assertEquals("13800000000", text(p, p.getInt()));
        // The profile's two length-prefixed texts start at byte 120 and end the packet; the user
        // info's start at 140.
        assertFalse(p.hasRemaining());

        SocketMessages.UserInfoMessage user = new SocketMessages.UserInfoMessage();
        user.email = "lily@example.com";
        user.remark = "小美的妈妈";
        p = encode(user);
        p.position(140);
        assertEquals("lily@example.com", text(p, p.getInt()));
        assertEquals("小美的妈妈", text(p, p.getInt()));
        assertFalse(p.hasRemaining());
    }

    @Test
    public void imageOrVoiceWhoseFileIsGoneSendsNothing() {
        for (int type : new int[]{ChatMessage.TYPE_IMAGE, ChatMessage.TYPE_VOICE}) {
            SocketMessages.SendFileMessage send = new SocketMessages.SendFileMessage();
            send.message = new ChatMessage();
            send.message.type = type;
            send.message.content = "/nowhere/gone.jpg";
            send.message.createTime = "20240101120000";
            EmbeddedChannel out = new EmbeddedChannel(new MessageEncoder());
            out.writeOutbound(send);
            // If the file is missing, the encoder writes a buffer with no readable bytes for both
            // image and voice messages.
            assertFalse(((ByteBuf) out.readOutbound()).isReadable());
        }
    }
}
