/*
 * Runs a Netty NIO TCP server on one port. start creates boss and worker event-loop groups, binds
 * the port, and blocks the calling thread until the server channel closes. The
 * ChannelHandlerFactory fills the pipeline of each accepted connection. An optional
 * ChanneFutureListenerFactory can attach listeners to the bind and close futures. stop closes the
 * server channel, which releases the blocked start, and then shuts down both groups. stop relies
 * on the channel future that start sets, so it can only follow a successful bind.
 */
package com.telnorio.t3platform.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class NettyServerCore {
	private final Logger logger = Logger.getLogger(encodedStrings[0]);
	private final int port;
	private final int bossThreads;
	private final int workerThreads;
	private ServerBootstrap bootstrap;
	/**
	 * Assigned only after bind has completed; it stays null until then.
	 */
	private ChannelFuture serverChannelFuture;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;	
	private final ChannelHandlerFactory channelHandlerFactory;
	private final ChanneFutureListenerFactory listenerFactory;
	
	public NettyServerCore(int port, ChannelHandlerFactory channelHandlerFactory) {
		this(port, channelHandlerFactory, null);
	}
	
	public NettyServerCore(int port, ChannelHandlerFactory channelHandlerFactory, int bossThreads, int workerThreads) {
		this(port, channelHandlerFactory, null, bossThreads, workerThreads);
	}
	
	public NettyServerCore(int port, ChannelHandlerFactory channelHandlerFactory, ChanneFutureListenerFactory listenerFactory) {
		this(port, channelHandlerFactory, listenerFactory, -1, -1); // NettyServerCore default : 1, 200
	}
	
	public NettyServerCore(int port, ChannelHandlerFactory channelHandlerFactory, ChanneFutureListenerFactory listenerFactory, 
			int bossThreads, int workerThreads) {
		this.port = port;
		this.channelHandlerFactory = channelHandlerFactory;
		this.listenerFactory = listenerFactory;
		this.bossThreads = bossThreads;
		this.workerThreads = workerThreads;
	}

	public void start() {
		// Non-positive counts fall back to 1 boss and 200 worker threads; for example, bossThreads
		// -1 and workerThreads 8 give 1 and 8.
		bossGroup = (bossThreads > 0) ? (new NioEventLoopGroup(bossThreads)) : (new NioEventLoopGroup(1));
		workerGroup = (workerThreads > 0) ? (new NioEventLoopGroup(workerThreads)) : (new NioEventLoopGroup(200));
		logger.fine(encodedStrings[1] + bossGroup.toString() + encodedStrings[2] + workerGroup.toString());
		
		try {
		    bootstrap = new ServerBootstrap();
		    bootstrap.group(bossGroup, workerGroup)
		     .channel(NioServerSocketChannel.class)
		     .handler(new LoggingHandler(LogLevel.INFO))
		     .childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			public void initChannel(SocketChannel ch) throws Exception {
				ChannelPipeline p = ch.pipeline();
				// Runs once for each accepted connection, so each connection gets its own pipeline
				// contents.
				channelHandlerFactory.organizeChannelHandler(p);
			}
		});

			// `sync()` : 서버가 socket개방을 기다림, bind method가 비동기적이라서 필요
			serverChannelFuture = bootstrap.bind(port).sync();
			// is completed when channel is closed
			ChannelFuture channelClosedFuture = serverChannelFuture.channel().closeFuture();

			// custom handling when channel open/close
			if (listenerFactory != null) {
				// Attached after bind completed; Netty notifies a listener added to an already
				// finished future right away.
				listenerFactory.organizeOpenChannelFutureListener(serverChannelFuture);
				listenerFactory.organizeCloseChannelFutureListener(channelClosedFuture);
			}
			// `sync()` : to avoid returning immediately
			channelClosedFuture.sync();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up the stack can still see the
			// interruption.
			Thread.currentThread().interrupt();
			logger.warning(e + encodedStrings[3] + e.getMessage());
			if (logger.isLoggable(Level.FINER)) logger.finer(ExceptionUtils.getStackTrace(e));
		} finally {
			// also when the bind fails: no loop threads are left behind
			bossGroup.shutdownGracefully();
			// This finally block also runs after a normal close, so when start returns both groups
			// are already shutting down; if sync rethrows a bind failure, that exception leaves
			// start after this cleanup.
			workerGroup.shutdownGracefully();
		}
	}

	public void stop() {
		// Closing the channel completes closeFuture, which wakes the sync in start, and its
		// finally block then also shuts down the groups.
		serverChannelFuture.channel().close();
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}
	
	/**
	 * XOR로 인코딩된 문자열을 복원하여 보관
	 */
	private static final String[] encodedStrings = new String[] {
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") )
	};
	
	/**
	 * Turns the string into a char array, XORing a lone char with ')' before xorDecode runs.
	 */
	private static char[] toXorChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1) chars[0] ^= ')';
		return chars;
	}
	
	/**
	 * XORs each char in place with one of five keys picked by index mod 5, then interns the
	 * result.
	 */
	private static String xorDecode(char[] chars) {
		for(int i = 0, sz = chars.length; i < sz; i++) {
			switch(i % 5) {
			case 0: chars[i] = (char) (chars[i] ^ 0x41); break;
			case 1: chars[i] = (char) (chars[i] ^ 0x61); break;
			case 2: chars[i] = (char) (chars[i] ^ 0x09); break;
			case 3: chars[i] = (char) (chars[i] ^ 0x2a); break;
			default: chars[i] = (char) (chars[i] ^ 0x29); break;
			}
		}
		return new String(chars).intern();
	}		
}
