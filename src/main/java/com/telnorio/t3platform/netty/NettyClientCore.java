/*
 * Opens one outbound TCP connection through a Netty Bootstrap and reports its lifecycle to a
 * ConnectHandlerInterface. The constructor configures the bootstrap on a static NioEventLoopGroup
 * shared by every instance, and the given ChannelHandlerFactory fills the pipeline at channel
 * initialization. work connects synchronously, then adds listeners to the connect future and the
 * channel's close future, plus any from a ChanneFutureListenerFactory. It then returns or, when
 * async is false, blocks until the channel closes. Exceptions raised inside work are caught and
 * logged, not rethrown, so callers learn of failures through the connect handler.
 */
package com.telnorio.t3platform.netty;

import com.telnorio.t3platform.ConnectHandlerInterface;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.ConnectException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class NettyClientCore {
	
	private final Logger logger = Logger.getLogger(NettyClientCore.STRINGS[4]);
	
	private static final String[] STRINGS = { decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")) };
	
	static final boolean SSL = System.getProperties().getProperty(decode(toChars(""))) != null;
	/**
	 * Created at class load and shared by all instances, so every connection made here runs on the
	 * same event-loop threads.
	 */
	private static EventLoopGroup group = new NioEventLoopGroup();
	/**
	 * Each instance has its own bootstrap, because the handler factory it installs is specific to
	 * one request.
	 */
	private Bootstrap bootstrap = new Bootstrap();
	private final ChanneFutureListenerFactory listenerFactory;
	
	public NettyClientCore(ChannelHandlerFactory handlerFactory) {
		this(handlerFactory, null);
		// Runs after the two-argument constructor has configured the bootstrap, with no listener
		// factory.
		logger.fine(STRINGS[0] + group.toString());
	}
	
	public NettyClientCore(final ChannelHandlerFactory handlerFactory, ChanneFutureListenerFactory listenerFactory) {
		super();
		this.listenerFactory = listenerFactory;
		bootstrap.group(group)
		 .channel(NioSocketChannel.class)
		 .option(ChannelOption.TCP_NODELAY, true)
		 .option(ChannelOption.MAX_MESSAGES_PER_READ, Integer.MAX_VALUE)
		 .handler(new ChannelInitializer<SocketChannel>() {
		 	@Override
		 	public void initChannel(SocketChannel ch) throws Exception {
		 		ChannelPipeline pipeline = ch.pipeline();
		 		handlerFactory.organizeChannelHandler(pipeline);
		 	}
		});
	}
	
	/**
	 * Convenience overload whose callbacks do nothing, for callers that need no connection events.
	 */
	public void work(String host, int port, boolean async) {
		work(host, port, async, new ConnectHandlerInterface() {
			
			@Override
			public void handleConnectionSuccess(boolean succeeded) {
				// not implemented
			}

			@Override
			public void handleConnectionClose() {
				// not implemented
			}
			
		});
	}

	public void work(String host, int port, boolean async, final ConnectHandlerInterface connectHandler)  {
		try {
			ChannelFuture future = null;
			
			try {
				// sync blocks until the connect attempt finishes and throws if it fails. The
				// listener is therefore added to a completed future and is notified right away
				// with isSuccess true.
				future = bootstrap.connect(host, port).sync();
				future.addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future) throws Exception {
						if (future.isSuccess() == false) {
							connectHandler.handleConnectionSuccess(false);
							if (!NettyClientCore.toggleFlag) return;
						}
						connectHandler.handleConnectionSuccess(true);
					}
				});
			} catch (Exception e) {
				// The failure is reported before the rethrow; the outer catch then swallows the
				// exception, so work returns normally.
				connectHandler.handleConnectionSuccess(false);
				logger.warning(STRINGS[1] + host + "" + port );
				throw e;
			}

			if (future != null) {
				// Wait until the connection is closed.
				ChannelFuture cf = future.channel().closeFuture();
				cf.addListener(new ChannelFutureListener() {
					// Decoded once when the anonymous class loads, using its own key cycle.
					private static final String closePrefix = decode(toChars(""));
					
					@Override
					public void operationComplete(ChannelFuture future) throws Exception {
						logger.finer(closePrefix + group.toString());
						connectHandler.handleConnectionClose();
					}

					// XOR-decodes this listener's string constant
					private static char[] toChars(String s) {
						// Only a one-character input gets an extra XOR before decode.
						char[] chars = s.toCharArray();
						if (chars.length == 1) {
							chars[0] ^= 0x1c;
						}
						return chars;
					}

					private static String decode(char[] chars) {
						// XORs each character in place with a key cycling every five positions and
						// interns the result.
						for (int i = 0; i < chars.length; i++) {
							int key;
							switch (i % 5) {
							case 0:
								key = 2;
								break;
							case 1:
								key = 53;
								break;
							case 2:
								key = 4;
								break;
							case 3:
								key = 91;
								break;
							default:
								key = 28;
								break;
							}
							chars[i] = (char) (chars[i] ^ key);
						}
						return new String(chars).intern();
					}
				});
				
				// Extra listeners are added after the built-in ones, so on each future they are
				// notified after them.
				if (listenerFactory != null) {
					listenerFactory.organizeOpenChannelFutureListener(future);
					listenerFactory.organizeCloseChannelFutureListener(cf);
				}
				if (!async) {
					// Blocks the caller until the channel closes; an interruption while waiting
					// lands in the InterruptedException catch.
					cf.sync();
				}

			}
		} catch (InterruptedException e) {
			// Restores the interrupt status that sync cleared, so code further up the call stack
			// can still see it.
			Thread.currentThread().interrupt();
			logger.warning(e + STRINGS[3] + e.getMessage());
			if (logger.isLoggable(Level.FINER)) {
				logger.finer(ExceptionUtils.getStackTrace(e));
			} 
		}  catch (Exception e) {
			// A refused connection has already been reported to the connect handler and logged
			// with host and port, so it is not logged again.
			if (e instanceof ConnectException) {
				// 접속 실패는 이미 로그로 남김
				return;
			}
			logger.warning(e + STRINGS[2] + e.getMessage());
			if (logger.isLoggable(Level.FINER)) {
				logger.finer(ExceptionUtils.getStackTrace(e));
			}
		} 
		
	}
	
	// checked on early-return paths; flipped in NettyClientChannelHandler.channelActive
	public static boolean toggleFlag = false;

	// XOR-decodes the class's string constants
	private static char[] toChars(String s) {
		// Only a one-character input gets an extra XOR before decode.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 3;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		// XORs each character in place with a key cycling every five positions and interns the
		// result.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 11;
				break;
			case 1:
				key = 92;
				break;
			case 2:
				key = 18;
				break;
			case 3:
				key = 24;
				break;
			default:
				key = 3;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
