/*
 * Reads and writes little-endian ints, UTF-8 strings and fixed-width fields at absolute offsets in
 * a ByteBuffer. The read methods move the position to offset and the limit to offset plus the
 * width, and leave them there, so each call sets both again before it reads.
 */
package com.evletix.chat.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Bytebuffer工具类
 *
 *
 */
public final class ByteBufferUtil {

    /** 读取little endian 4 byte 为 java int */
    public static int readIntLE(ByteBuffer byteBuffer, int offset) {
        try {
            byteBuffer.position(offset);
            byteBuffer.limit(offset + 4);
            //byte[]取byte的顺序，不是变量名序号，变量名序号只表示含义，表示先取byte[3]，再取byte[2]...
            byte[] bb = new byte[4];
            byteBuffer.get(bb);

            // Builds the value from the high byte down, first turning each signed byte into
            // 0..255: bytes 01 02 00 00 give 0, 0, 2*256, then +1 = 513. A high byte of 0x80 or
            // more wraps into a negative int, the same value a signed read gives.
            int iCalc = 0;
            for (int i = 0; i < 3; i++) {
                iCalc += (bb[3-i] >= 0 ? bb[3-i] : bb[3-i]+256);
                iCalc *= 256;
            }
            iCalc += (bb[0] >= 0 ? bb[0] : bb[0]+256);
            return iCalc;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as offset+4 beyond capacity, is printed and gives 0, which callers
        // cannot tell apart from a real 0.
        return 0;
    }

    public static String readString(ByteBuffer byteBuffer, int offset, int length) {
        byteBuffer.position(offset);
        byteBuffer.limit(offset + length);
        byte[] bb = new byte[length];
        byteBuffer.get(bb);
        try {
            return new String(bb, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** bytebuffer 中写入固定长度字符串，不够长度，补充0x00 for null */
    public static void writeFixedString(ByteBuffer byteBuffer, String content, int length) {
        // Always puts exactly length bytes: "ab" with length 5 gives a, b, 0, 0, 0, while null,
        // empty or too-long text becomes all zero bytes. getBytes uses the default charset.
        if (TextUtils.isEmpty(content) || content.getBytes().length > length) {
            byteBuffer.put(new byte[length]);
        } else {
            byteBuffer.put(content.getBytes());
            byteBuffer.put(new byte[length - content.getBytes().length]);
        }
    }

    /** int型到little ending 字节数组 */
    public static byte[] intToBytesLE(int iValue) {
        byte[] bb = new byte[4];
        // This is the inverse of readIntLE: 513 gives 01 02 00 00.
        bb[0] = (byte) (iValue & 0xff);
        bb[1] = (byte) ((iValue >> 8) & 0xff);
        bb[2] = (byte) ((iValue >> 16) & 0xff);
        bb[3] = (byte) ((iValue >> 24) & 0xff);
        return bb;
    }

    public static byte[] readBytes(ByteBuffer byteBuffer, int offset, int length) {
        byteBuffer.position(offset);
        byteBuffer.limit(offset + length);
        byte[] bb = new byte[length];
        byteBuffer.get(bb);

        return bb;
    }


}
