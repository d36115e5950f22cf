/*
 * Sends a request map to a remote service and blocks until a reply arrives, turning each failure
 * case into a result message instead of an exception. doService validates the message and looks up
 * the first destination token in the registry. For a remote entry it starts a NettyClientCore
 * whose channel handler carries the message, custom headers and a fresh NettySyncClientHandler.
 * That handler is fed by the client callbacks (response, connect failure, close) and exposes a
 * Future whose get waits on the handler's monitor until a response is set. Unknown and internal
 * destinations, and interrupted or failed waits, return failure responses built from the messages
 * table.
 */
package com.telnorio.t3platform.netty;

import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.ConnectHandlerInterface;
import com.telnorio.t3platform.SyncClientInterface;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3platform.registry.RegistryEntryInterface;
import com.telnorio.t3platform.registry.RemoteEntry;

import io.netty.channel.ChannelHandler;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class NettySyncClient implements SyncClientInterface {

	static final Logger logger;
	/**
	 * Resolves the first destination token to a registry entry on each call.
	 */
	private Registry registry;
	private Map<String, String> headers;	// custom headers
	/**
	 * Replaced at each remote call; doService reads the result from whichever handler was set
	 * last.
	 */
	private NettySyncClientHandler handler;

	/**
	 * Texts for failure responses and log lines, picked by index in doService.
	 */
	private static final String[] messages = {
			decode(toChars(""))
			,decode(toChars(""))
			,decode(toChars(""))
			,decode(toChars(""))
			,decode(toChars(""))
			,decode(toChars(""))};

	static {
		logger = Logger.getLogger(decode(toChars("")));
	}

	public NettySyncClient(Registry registry) {
		// No custom headers; null is passed on to each channel handler.
		this(registry, null);
	}

	public NettySyncClient(Registry registry, Map<String, String> headers) {
		this.registry = registry;
		this.headers = headers;
		this.handler = new NettySyncClientHandler();
	}

    /**
     * Nothing to configure; the map is ignored.
     */
    @Override
    public void configure(Map<String, Object> conf) { }

	@Override
	public Map<String, Object> doService(final Map<String, Object> message) {
		// The level check skips building the message string unless FINEST is enabled.
		if(logger.isLoggable(Level.FINEST)) logger.finest(message.toString());

		Map<String, Object> validated = MessageOperator.validateMessage(message);
		// Only tokens[0] is used, as the registry key.
		String[] tokens = MessageOperator.getTo(validated);

		RegistryEntryInterface entry = registry.lookup(tokens[0]);
		// An unknown name gives a failed result whose text ends with that name.
		if(entry == null)
		{
			return MessageOperator.makeResponseMessage(
					MessageOperator.getFrom(message), message, 
					ServiceResultContentOperator.
					createITypeContent(
							false, messages[4], 
							new StringBuilder(messages[5]).append(tokens[0]).toString()));
		}

		// internal entries are not sent over the network: the caller gets a failed result
		if(entry.isInternal()) {
			logger.warning(new StringBuilder(messages[2]).append(Arrays.toString(tokens)).toString());			
			return MessageOperator.makeResponseMessage(MessageOperator.getFrom(message), message,
					ServiceResultContentOperator.createITypeContent(false, messages[4], messages[2] + tokens[0]));
		} else {
			// Any entry that is not internal is taken to be a RemoteEntry here; another entry type
			// would throw ClassCastException.
			RemoteEntry re = (RemoteEntry) entry;
			// a handler of its own for each call, so no earlier response is returned
			handler = new NettySyncClientHandler();

			// The factory lets NettyClientCore build the channel handler itself; the same handler
			// instance goes both into the channel handler and into work, so the response and the
			// connect and close callbacks land in one place.
			new NettyClientCore(new ChannelHandlerFactory() {
				@Override
				public ChannelHandler createChannelHandler() {
					return new NettyClientChannelHandler(validated, handler, headers);
				}
			}).work(re.getHost(), re.getPort(), false, handler);
		}

		Future<Map<String, Object>> future = this.handler.getResult();

		try {
			// Untimed get: the call blocks until one of the handler callbacks sets a response.
			return future.get();
		} catch (InterruptedException | ExecutionException ee) {
			// Restores the interrupt flag cleared by the wait so callers can still see it.
			if (ee instanceof InterruptedException) Thread.currentThread().interrupt();
			logger.warning(ee + messages[0] + ee.getMessage());
			logger.finer(ExceptionUtils.getStackTrace(ee));
			return MessageOperator.makeResponseMessage(
					MessageOperator.getFrom(message), message, 
					ServiceResultContentOperator.
							createITypeContent(false, messages[1], messages[3]));
		}
    }

	/**
	 * Holds the single response for one call and lets the calling thread wait for it; the handle,
	 * connection-close and connect-failure callbacks each set the response and wake waiters on
	 * this object's monitor.
	 */
	@SuppressWarnings("unchecked")
	static class NettySyncClientHandler implements ClientHandlerInterface, ConnectHandlerInterface
	{
		private static final String UNKNOWN = decode(toChars(""));

		private static final String[] messages = {
				decode(toChars(""))
				,decode(toChars(""))
				,decode(toChars(""))
				,decode(toChars(""))
				,decode(toChars(""))
				,decode(toChars(""))
				,decode(toChars(""))
				,decode(toChars(""))
				,decode(toChars(""))
				,decode(toChars(""))
				,decode(toChars(""))
				,decode(toChars(""))
				,decode(toChars(""))};

		/**
		 * Null until a callback fills it; non-null means the call is finished, whether it
		 * succeeded or failed.
		 */
		Map<String, Object> response;

		private NettySyncClientHandler() { }
		
		@Override
		public void handle(Map<String, Object> translated) {
			// A null translation still yields a failure response, with null passed as the request.
			if(translated == null)
			{
				response = MessageOperator.makeResponseMessage(
						messages[10],
						translated,
						ServiceResultContentOperator.
								createITypeContent(false, messages[12],
										messages[11]));
			}
			else
			{
				response = translated;
			}
			synchronized (this) { notifyAll(); }			
		}

		@Override
		public void handleConnectionClose() {
			// A close after a response was set keeps that response; only a close with nothing
			// received becomes a failure.
			if(!handled())
				this.response = MessageOperator.makeResponseMessage(
						messages[7],
						messages[8],
						messages[9],
						ServiceResultContentOperator.
								createITypeContent(false, messages[5],
										messages[6]));
			synchronized (this) {	notifyAll(); }
		}

		@Override
		public boolean handled() {
			if(response != null) return true;
			return false;
		}

		public Future<Map<String, Object>> getResult() {
			return new Future<Map<String, Object>>() {
				@Override
				public boolean cancel(boolean mayInterruptIfRunning) {
					return false;
				}

				@Override
				public boolean isCancelled() {
					return false;
				}

				@Override
				public boolean isDone() {
					return handled();
				}

				// blocks until a response has been set by one of the handler callbacks
				@Override
				public Map<String, Object> get() throws InterruptedException, ExecutionException {
					// Waiting in a loop on the handler's monitor guards against wakeups that come
					// before a response is set.
					synchronized (NettySyncClientHandler.this) {
						while (!handled()) {
							NettySyncClientHandler.this.wait();
						}
					}
					return response;
				}

				@Override
				public Map<String, Object> get(long timeout, TimeUnit unit)
						throws InterruptedException, ExecutionException, TimeoutException {
					synchronized (NettySyncClientHandler.this) {
						if (!handled()) {
							// Waits once, up to the timeout in milliseconds; for example 2 seconds
							// waits up to 2000 ms, while a timeout under one millisecond converts
							// to 0, and wait(0) blocks until notified.
							NettySyncClientHandler.this.wait(unit.toMillis(timeout));
						}
					}
					// Still no response after the wait is reported as a timeout.
					if (!handled()) throw new TimeoutException();
					return response;
				}
			};
		}

		@Override
		public void handleConnectionSuccess(boolean success) {
			// Only a failed connect sets a response here; on success the handler keeps waiting for
			// handle or a close.
			if (!success) {
				this.response = MessageOperator.makeResponseMessage(
						messages[0],
						messages[2],
						messages[1],
						ServiceResultContentOperator.
								createITypeContent(false, messages[4],
										messages[3]));
				synchronized (this) { notifyAll(); }
			}
		}

		// xors every char with a repeating five-value key
		private static String decode(char[] s) {
			int I = s.length;
			char[] t = s;
			for(int i=0;I>i;i++) {
				char[] t1 = t;
				int it = i;
				char t2 = t1[it];
				switch(i % 5) {
					case 0:
						t2 = (char)( t2 ^ 89);
						break;
					case 1:
						t2 = (char)( t2 ^ 95);
						break;
					case 2:
						t2 = (char)( t2 ^ 62);
						break;
					case 3:
						t2 = (char)( t2 ^ 75);
						break;
					default:
						t2 = (char) (t2 ^ 100);
						break;
				}
				t1[it] = t2;
			}
			return new String(t).intern();
		}

		// single-char strings get an extra xor on their only char
		private static char[] toChars(final String s) {
			char[] t = s.toCharArray();
			if(t.length == 1) {
				t[0] = (char)(t[0] ^ 100);
			}
			return t;
		}
	}

	// xors every char with a repeating five-value key
	private static String decode(char[] s) {
		int I = s.length;
		char[] t = s;
		// i % 5 picks the key value, so position 5 reuses position 0's value; the argument array
		// itself is changed in place and its String interned.
		for(int i=0;I>i;i++) {
			char[] t1 = t;
			int it = i;
			char t2 = t1[it];
			switch(i % 5) {
				case 0:
					t2 = (char)( t2 ^ 69);
					break;
				case 1:
					t2 = (char)( t2 ^ 23);
					break;
				case 2:
					t2 = (char)( t2 ^ 120);
					break;
				case 3:
					t2 = (char)( t2 ^ 11);
					break;
				default:
					t2 = (char) (t2 ^ 81);
					break;
			}
			t1[it] = t2;
		}
		return new String(t).intern();
	}

	// single-char strings get an extra xor on their only char
	private static char[] toChars(final String s) {
		char[] t = s.toCharArray();
		// Only length 1 is touched; empty or longer input passes through unchanged.
		if(t.length == 1) {
			t[0] = (char)(t[0] ^ 81);
		}
		return t;
	}
}
