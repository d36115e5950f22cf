/*
 * Runs a NettyServerCore on a free port on its own thread and stops it from the test thread. It
 * checks that the open listener fires with an active channel and that the close listener then
 * fires with the channel closed, in that order.
 */
package com.telnorio.t3platform.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.netty.channel.ChannelFutureListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class NettyServerCoreTest {

	@Test
	void listenerFactoryIsToldOfOpenAndClose() throws InterruptedException {
		List<String> calls = new CopyOnWriteArrayList<String>();
		ChanneFutureListenerFactory listeners = new ChanneFutureListenerFactory() {
			@Override
			public ChannelFutureListener createOpenChannelFutureListeners() {
				return future -> calls.add("open " + future.channel().isActive());
			}

			@Override
			public ChannelFutureListener createCloseChannelFutureListeners() {
				return future -> calls.add("close " + future.channel().isOpen());
			}
		};
		NettyServerCore core = new NettyServerCore(NettyServerTest.lowestFreePort(1024),
				new ChannelHandlerFactory() { }, listeners, 1, 1);
		// start() blocks while the server runs, so it gets its own thread, and stop() ends it.
		Thread thread = new Thread(core::start);
		thread.start();
		// The test waits for the open call before stopping, so the two calls come in a fixed
		// order.
		NettyServerTest.await(() -> calls.size() == 1);
		core.stop();
		thread.join(10000);
		assertFalse(thread.isAlive());
		NettyServerTest.await(() -> calls.size() == 2);
		assertEquals(List.of("open true", "close false"), calls);
	}
}
