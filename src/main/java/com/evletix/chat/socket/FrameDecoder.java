/*
 * Reassembles chat frames from a Netty byte stream and hands each complete frame to
 * MessageParser.parseMessage. decode returns null on every path, so messages leave through the
 * parser rather than the pipeline. Bytes carry over between calls in pendingBuffer. expectedLength
 * holds the total size of the frame being collected, and 0 means the buffer starts at an unread
 * header. A frame is 16 header bytes, and its total size is the header's length field plus 8.
 */
package com.evletix.chat.socket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ObjectDecoder;

import java.nio.ByteBuffer;

/**
 * socket粘包问题,需要在上层进行解决.
 */
public final class FrameDecoder extends ObjectDecoder {
	/**
	 * header的长度
	 */
	private final int headerSize = 16;

	/** 缓存区字节机 */
	private ByteBuffer pendingBuffer = null;
	/**
	 * 帧数据长度
	 */
	private int expectedLength = 0;

	/**
	 * Creates a new instance.
	 * 
	 * @param classResolver
	 */
	public FrameDecoder(ClassResolver classResolver) {
		super(classResolver);
	}

	/**
	 * 帧长度不能小于头部长度，也不能超出int范围
	 */
	private boolean isValidLength(MessageParser.PacketHeader headPack) {
		// The length must be at least 8 so a frame is never shorter than its 16-byte header, and
		// small enough that adding 8 cannot overflow int.
		return headPack.length >= headerSize - 8
				&& headPack.length <= Integer.MAX_VALUE - 8;
	}

	@Override
	public Object decode(ChannelHandlerContext ctx, ByteBuf buf){// frame过滤内容，来一个过滤一个
		if (buf.capacity() == 0) {
			return null;
		}
		ByteBuffer oriPendingBuffer = pendingBuffer;
		int oriPendingLen = oriPendingBuffer != null ? oriPendingBuffer.capacity() : 0;
		// The fresh buffer holds the old pending bytes followed by every readable byte of buf; 10
		// pending plus 30 new gives 40.
		pendingBuffer = ByteBuffer.allocate(oriPendingLen + buf.writerIndex() - buf.readerIndex());
		// 当pendingBuffer不为空时, 将未接收位填入
		if (oriPendingBuffer != null) {
			pendingBuffer.put(oriPendingBuffer.array());
		}
		ByteBuffer bb = buf.nioBuffer(buf.readerIndex(), buf.writerIndex() - buf.readerIndex());
		pendingBuffer.put(bb);
		// 字节已全部存入pendingBuffer, 不足16字节时也要标记为已读, 否则下次会重复收到
		buf.readerIndex(buf.writerIndex());
		// With more than 16 bytes and no frame in progress, the header is read to learn the frame
		// size; length 20 means a 28-byte frame. With fewer than 16 bytes nothing is parsed and
		// the bytes wait in pendingBuffer.
		if (pendingBuffer.capacity() > headerSize && expectedLength == 0) {
			// buf中的数据大于 16 才读头. 且expectedLength==0, 表示此时为新一包数据
			MessageParser.PacketHeader headPack = MessageParser.parseHeader(pendingBuffer);
			// 头部解析失败，丢弃这段数据
			if (headPack == null || !isValidLength(headPack)) {
				// An invalid header drops all buffered bytes and resets state, so decoding resumes
				// with whatever arrives next.
				buf.clear();
				pendingBuffer = null;
				expectedLength = 0;
				return null;
			}
			expectedLength = headPack.length + 4 + 4;
		} else {
			if (pendingBuffer.capacity() == headerSize && expectedLength == 0) {
				MessageParser.PacketHeader headPack = MessageParser.parseHeader(pendingBuffer);
				// 头部解析失败，丢弃这段数据
				if (headPack == null || !isValidLength(headPack)) {
					buf.clear();
					pendingBuffer = null;
					expectedLength = 0;
					return null;
				}
				expectedLength = headPack.length + 4 + 4;
				// A length of 8 gives a 16-byte frame that is header only, so it is parsed at
				// once.
				if (expectedLength == headerSize) {// 当expectedLength为 16 时，
													// 这个数据帧中不包含body数据
													// 读取完当前这个数据结束
					MessageParser.parseMessage(pendingBuffer);
					pendingBuffer = null;
					expectedLength = 0;
					buf.clear();
					return null;
				}
			}
		}

		if (expectedLength > 0) {

			// When the buffer holds more than one frame, the first is parsed. The loop then walks
			// the rest frame by frame until too few bytes remain for the next one.
			if (pendingBuffer.capacity() > expectedLength) {
				// 缓存内容超过一包, 则先读一包
				MessageParser.parseMessage(pendingBuffer);
				// 将缓存中后续内容放到新缓存中
				ByteBuffer pendingBufferTmp = ByteBuffer
						.allocate(pendingBuffer.capacity() - expectedLength);
				boolean hasRemain = pendingBuffer.capacity() - expectedLength > 0;
				if (hasRemain) {
					int readIndex = buf.readerIndex();
					pendingBufferTmp.put(pendingBuffer.array(), expectedLength,
							pendingBuffer.capacity() - expectedLength);
					// 让buf不在被其他handler继续处理
					buf.readerIndex(buf.writerIndex());
					// 之后只执行while循环
					while (pendingBufferTmp.capacity() >= headerSize) {
						MessageParser.PacketHeader headPack = MessageParser.parseHeader(pendingBufferTmp);
						// 头部解析失败，丢弃这段数据
						if (headPack == null || !isValidLength(headPack)) {
							buf.clear();
							pendingBuffer = null;
							expectedLength = 0;
							return null;
						}
						// 当循环读取只剩下16个字节且为0x0805命令时, 读取后结束
						if (pendingBufferTmp.capacity() == headerSize
								&& headPack.command == 0x0805) {
							MessageParser.parseMessage(pendingBufferTmp);
							expectedLength = 0;
							pendingBufferTmp = null;
							break;
						} else {
							// If the next frame is incomplete, the loop stops and its bytes,
							// header first, become the new pendingBuffer.
							if (headPack.length + 8 > pendingBufferTmp.capacity()) {
								// 剩余数据不足一包, 等待下次接收
								break;
							}
						}
						MessageParser.parseMessage(pendingBufferTmp);
						expectedLength = 0;
						int remainCap = pendingBufferTmp.capacity()
								- (headPack.length + 8);
						if (remainCap != 0) {
							ByteBuffer remainBuffer = ByteBuffer
									.allocate(remainCap);
							remainBuffer.put(pendingBufferTmp.array(),
									headPack.length + 8, pendingBufferTmp.capacity()
											- (headPack.length + 8));
							pendingBufferTmp = remainBuffer; // 当前remainBuffer为下一个包
						} else {
							pendingBufferTmp = null; // 当前没有多余可用字节, 下一次接收buf
							break;
						}
					}

					pendingBuffer = pendingBufferTmp; // 不用clear, 旧的pendingBuffer自动丢弃
				}
				// Reset so the next call re-reads the header at the start of the leftover bytes.
				expectedLength = 0;
			} else {
				if (pendingBuffer.capacity() == expectedLength) {
					MessageParser.parseMessage(pendingBuffer);
					pendingBuffer = null;
					expectedLength = 0;
					buf.clear();
				} else {
					// 当前缓存中的字节数不够一包, 等待下一次读取
					buf.readerIndex(buf.writerIndex());
				}
			}
		}
		return null;
	}
}
