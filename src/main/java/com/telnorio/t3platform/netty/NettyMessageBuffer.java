/*
 * Collects copies of incoming Netty byte buffers so that a message arriving over several reads can
 * be put back together and checked for a complete frame. There are two storage modes behind the
 * same methods. Without a positive maximum count, each append copies the old content plus the new
 * bytes into one growing buffer. With one, each chunk is copied into a bounded circular queue that
 * drops its oldest chunk when full. getMessage flattens whichever store is active into a byte
 * array, and getSize and the single-buffer path of isTail build on it.
 */
package com.telnorio.t3platform.netty;

import com.telnorio.t3platform.MessageBufferFactoryInterface;
import com.telnorio.t3platform.MessageBufferInterface;
import com.telnorio.t3platform.message.ServiceParameterOperator;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.EmptyByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Iterator;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang3.ArrayUtils;

/**
 * T3 메시지 Buffer 관리
 */
public class NettyMessageBuffer implements MessageBufferInterface, MessageBufferFactoryInterface {
	private ByteBuf singleBuffer;
	/**
	 * Non-null only when the constructor got a positive count; every method uses its presence to
	 * choose queue mode over single-buffer mode.
	 */
	private CircularFifoQueue<ByteBuf> bufferQueue;
	
	public NettyMessageBuffer() {
		this(-1);
	}

	public NettyMessageBuffer(int maximumCount) {
		bufferQueue = maximumCount > 0 ? new CircularFifoQueue<ByteBuf>(maximumCount) : null;
	}

	//데이터를 버퍼에 복사하여 추가
	@Override
	public void append(Object data) {
		if (data instanceof ByteBuf) {
			ByteBuf byteBuf = (ByteBuf)data;
			if (bufferQueue == null) {
				if (singleBuffer == null) {
					singleBuffer = Unpooled.copiedBuffer(byteBuf);
					return;
				}
				// Builds a fresh copy of the old and new bytes in order, so 10 held bytes plus 6
				// arriving give a 16-byte buffer, and each append costs the full length so far.
				singleBuffer = Unpooled.copiedBuffer(singleBuffer, byteBuf);
			}
			else {
				// At capacity, offer evicts the oldest chunk, so getMessage then returns only the
				// newest chunks.
				bufferQueue.offer(Unpooled.copiedBuffer(byteBuf));
				return;
			}
		}
	}
	
	//입력데이터 메시지 시작부분(PARAMETER_HEADER_SIZE만큼)이 정상적인지 검사
	@Override
	public boolean isHeader(Object data) {
		if (data instanceof ByteBuf) {
			ByteBuf byteBuf = (ByteBuf)data;
			byte[] bytes = new byte[ServiceParameterOperator.PARAMETER_HEADER_SIZE];
			for(int i = 0; i < ServiceParameterOperator.PARAMETER_HEADER_SIZE; i++) {
				// getByte reads absolute indexes without moving readerIndex, so the caller's
				// buffer is left as it was; the buffer must hold at least PARAMETER_HEADER_SIZE
				// bytes or getByte throws.
				bytes[i] = byteBuf.getByte(i);
			}
			return ServiceParameterOperator.isHeader(bytes);
		}
		return false;
	}
	
	@Override
	public boolean isTail() {
		if (bufferQueue == null)
			return ServiceParameterOperator.isParameterComplete(getMessage());
		byte[] buffers = new byte[0];
		// Walks from the newest chunk back, prepending each one, and checks as soon as the
		// gathered bytes can cover PARAMETER_FOOTER. With a 4-byte footer, a newest chunk of 5
		// bytes is checked on its own.
		for(int i = bufferQueue.size()-1; i >= 0; i--) {
			byte[] bytes = bufferQueue.get(i).array();
			buffers = (buffers.length == 0) ? bytes : ArrayUtils.addAll(bytes, buffers);
			if (buffers.length >= ServiceParameterOperator.PARAMETER_FOOTER.length) {
				return ServiceParameterOperator.isParameterComplete(buffers);
			}
		}
		return false;
	}

	//입력데이터를 버퍼에서 가져옴
	@Override
	public byte[] getMessage() {
		if (bufferQueue == null) {
			if (singleBuffer == null) {
				return new EmptyByteBuf(ByteBufAllocator.DEFAULT).array();
			}
			return singleBuffer.array();
		}
		byte[] buffers = new byte[0];
		for (Iterator<ByteBuf> buffer = bufferQueue.iterator(); buffer.hasNext();) {
			// Concatenates the chunks oldest first.
			buffers = ArrayUtils.addAll(buffers, buffer.next().array());
		}
		return buffers;
	}

	@Override
	public int getSize() {
		byte[] message = getMessage();
		return message.length;
	}

	@Override
	public MessageBufferInterface create(int maximumCount) {
		return new NettyMessageBuffer(maximumCount);
	}
	
	@Override
	public String toString(Object data) {
		if (data instanceof ByteBuf) {
			return NettyUtil.getByteBuf2String((ByteBuf)data);
		}
		else
			return "";
	}
}
