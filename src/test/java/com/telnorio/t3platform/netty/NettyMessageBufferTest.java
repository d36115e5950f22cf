/*
 * Checks that NettyMessageBuffer gathers one serialized message from its chunks, in the plain form
 * and in the one made by create(3). It also checks the header test and the toString of a partly
 * read ByteBuf.
 */
package com.telnorio.t3platform.netty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnorio.t3platform.message.SerializationOperator;
import com.telnorio.t3platform.message.ServiceParameterOperator;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

class NettyMessageBufferTest {

	@Test
	void bothModesGatherAMessageFromItsChunks() {
		byte[] whole = ServiceParameterOperator.makeServiceParameter(SerializationOperator.JAVA,
				NettyServerTest.message("echo", "chunks"));
		// the last chunk is shorter than the footer
		int[] cuts = { 0, 10, whole.length - 2, whole.length };
		for (NettyMessageBuffer buffer : new NettyMessageBuffer[] { new NettyMessageBuffer(),
				(NettyMessageBuffer) new NettyMessageBuffer().create(3) }) {
			for (int i = 0; i + 1 < cuts.length; i++) {
				// isTail stays false before every append, that is, until the final chunk is in.
				assertFalse(buffer.isTail());
				buffer.append(Unpooled.wrappedBuffer(whole, cuts[i], cuts[i + 1] - cuts[i]));
			}
			assertTrue(buffer.isTail());
			assertArrayEquals(whole, buffer.getMessage());
			assertEquals(whole.length, buffer.getSize());
			assertTrue(buffer.isHeader(Unpooled.wrappedBuffer(whole)));
			// An all-zero array of the same length must fail the header check.
			assertFalse(buffer.isHeader(Unpooled.wrappedBuffer(new byte[whole.length])));
		}
	}

	@Test
	void toStringShowsTheUnreadBytesAlone() {
		ByteBuf partlyRead = Unpooled.buffer(16).writeBytes("read unread".getBytes());
		partlyRead.skipBytes(5);
		// Only the bytes from the reader index on are shown: after skipping the 5 bytes of "read
		// ", what remains is "unread".
		assertEquals("unread", new NettyMessageBuffer().toString(partlyRead));
	}
}
