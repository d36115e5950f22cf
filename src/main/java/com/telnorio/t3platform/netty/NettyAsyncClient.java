/*
 * Sends each request message over its own Netty connection and routes replies or failures to a
 * settable result handler. doService validates the message and resolves the first recipient
 * through the registry. It then builds a NettyClientCore whose pipeline receives a
 * NettyClientChannelHandler carrying the message, handler and options. An anonymous
 * ConnectHandlerInterface turns a failed connect, or a close with nothing handled, into an error
 * response for the sender. If no handler has been set, replies and failures are dropped.
 */
package com.telnorio.t3platform.netty;

import com.telnorio.t3platform.AsyncClientInterface;
import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.ConnectHandlerInterface;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3platform.registry.RegistryEntryInterface;
import com.telnorio.t3platform.registry.RemoteEntry;

import io.netty.channel.ChannelHandler;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

public class NettyAsyncClient implements AsyncClientInterface {
	
	/**
	 * This is an instance field, so the static STRINGS array below is already filled when the
	 * logger name is read.
	 */
	private final Logger logger = Logger.getLogger(NettyAsyncClient.STRINGS[1]);
	
	static final boolean SSL = System.getProperties().getProperty(decode(toChars(""))) != null;
	
	private ClientHandlerInterface handler;
	private Registry registry;
	/**
	 * Handed unchanged to every channel handler, where it selects the serialization method;
	 * configure does not touch it.
	 */
	private Map<String,String> options;
	
	private static final String[] STRINGS = { decode(toChars("")),
			decode(toChars("")) };
	
	public NettyAsyncClient(Registry registry) {
		this(registry, null);
	}

	public NettyAsyncClient(Registry registry, Map<String, String> configuration) {
		this.registry = registry;
		this.options = configuration;
	}
	
	/**
	 * Passed as the async flag to NettyClientCore.work. With true, the call returns once connected
	 * and the callbacks run later on the event loop; a subclass returning false blocks doService
	 * until the channel closes.
	 */
	protected boolean useAsync() {
		return true;
	}

	@Override
	public void doService(Map<String, Object> message) {
		Map<String, Object> validated = MessageOperator.validateMessage(message);
		String[] to = MessageOperator.getTo(validated);
		// Only the first recipient picks the endpoint; a null lookup result throws
		// NullPointerException on the next line.
		RegistryEntryInterface rei = registry.lookup(to[0]);
		
		// For internal entries the recipient list is logged, and unless the shared flag is set the
		// request is dropped with no response to the handler.
		if (rei.isInternal()) {
			logger.warning(STRINGS[0] + Arrays.toString(to));
			if (!NettyClientCore.toggleFlag) return;
		}
		final RemoteEntry entry = (RemoteEntry) rei;
		
		// The pipeline initializer calls this factory for each new channel, so every connection
		// gets a fresh handler bound to this one request.
		ChannelHandlerFactory factory = new ChannelHandlerFactory() {
			@Override
			public ChannelHandler createChannelHandler() {
				return new NettyClientChannelHandler(validated, handler, options);
			}
		};
		
		NettyClientCore clientCore = new NettyClientCore(factory);
		clientCore.work(entry.getHost(), entry.getPort(), useAsync(), new ConnectHandlerInterface() {
			// These are the listener's own constants, built by the listener's own decode, which
			// uses keys different from the outer class's.
			private static final String[] STRINGS = { decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")),
					decode(toChars("")) };

			@Override
			public void handleConnectionSuccess(boolean succeeded) {
				// The error response is built from the caller's original message, not the
				// validated copy, and is addressed back to its sender.
				if (!succeeded && (handler != null)) {
					// failed to connect
					final Map<String, Object> response = MessageOperator.makeResponseMessage(
							MessageOperator.getFrom(message), message,ServiceResultContentOperator.createITypeContent(false, 
									STRINGS[1], STRINGS[0]));
					handler.handle(response);
				}
			}
			@Override
			public void handleConnectionClose() {
				if ((handler !=  null) && (handler.handled() == false)) {
					// connection closed without receiving any data
					final Map<String, Object> response = MessageOperator.makeResponseMessage(
							MessageOperator.getFrom(message), message,ServiceResultContentOperator.createITypeContent(false, 
									STRINGS[3], STRINGS[2]));
					handler.handle(response);
				}
			}

			// XOR-decodes this listener's string constants
			private static char[] toChars(String s) {
				// Only a one-character input gets an extra XOR before decode; longer and empty
				// inputs pass through unchanged.
				char[] chars = s.toCharArray();
				if (chars.length == 1) {
					chars[0] ^= 0xb;
				}
				return chars;
			}

			// XORs each character in place with a key that cycles every five positions, then
			// interns the result so equal constants share one String.
			private static String decode(char[] chars) {
				for (int i = 0; i < chars.length; i++) {
					int key;
					switch (i % 5) {
					case 0:
						key = 90;
						break;
					case 1:
						key = 73;
						break;
					case 2:
						key = 71;
						break;
					case 3:
						key = 58;
						break;
					default:
						key = 11;
						break;
					}
					chars[i] = (char) (chars[i] ^ key);
				}
				return new String(chars).intern();
			}
		});
	}
	
	/**
	 * The field is read when a channel handler is created and when each callback fires, so it
	 * should be set before doService.
	 */
	public void setHandler(ClientHandlerInterface handler) {
		this.handler = handler;
	}

	/**
	 * The map given here is ignored; only the configuration passed to the constructor reaches the
	 * channel handlers.
	 */
	@Override
	public void configure(Map<String, Object> options) {
	}

	// XOR-decodes the class's string constants
	private static char[] toChars(String s) {
		// Only a one-character input gets an extra XOR before decode.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x1e;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key cycling every five positions and interns the result.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 5;
				break;
			case 1:
				key = 52;
				break;
			case 2:
				key = 122;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 30;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
