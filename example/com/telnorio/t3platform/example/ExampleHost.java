// Example host: does the T3 platform's part (which is not in this repo) to run the transport by hand.
package com.telnorio.t3platform.example;

import com.telnorio.t3platform.AsyncClientInterface;
import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.ServerHandlerInterface;
import com.telnorio.t3platform.ServerInterface;
import com.telnorio.t3platform.event.EventLogListenerInterface;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3platform.netty.NettyAsyncClientFactory;
import com.telnorio.t3platform.netty.NettyServerFactory;
import com.telnorio.t3platform.netty.NettySyncClientFactory;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3platform.registry.RemoteEntry;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

/**
 * A command-line driver for the Netty transport. "serve" runs an echo server on a port. "call" and
 * "cast" send one message to a server through the sync or the async client, print the answer, and
 * exit.
 */
public class ExampleHost {
	private static final String USAGE = "usage: serve PORT | call HOST PORT SERVICE TEXT | cast HOST PORT SERVICE TEXT";

	/**
	 * The first argument picks the mode. Each mode needs an exact argument count, and any other
	 * input prints USAGE. For example, "call localhost 9000 echo hi" has five arguments and is
	 * accepted, while "serve" with no port is not.
	 */
	public static void main(String[] args) throws Exception {
		// With no arguments the mode is "", which matches no branch, so the usage line is printed.
		String mode = (args.length > 0) ? args[0] : "";
		if (mode.equals("serve") && args.length == 2) {
			serve(args[1]);
		} else if ((mode.equals("call") || mode.equals("cast")) && args.length == 5) {
			// The client resolves each destination name through the registry, so "remote" must be
			// registered before the message names it in "to".
			Registry registry = new Registry();
			// A port that is not a number throws NumberFormatException here, before any connection
			// is tried.
			registry.register("remote", new RemoteEntry(args[1], Integer.parseInt(args[2])));
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("from", "example");
			message.put("to", new String[] { "remote" });
			message.put("service", args[3]);
			message.put("text", args[4]);
			// "call" blocks in the sync client until an answer comes. "cast" blocks in cast()
			// until the async handler has run.
			System.out.println(describe(mode.equals("call") ? new NettySyncClientFactory().create(registry, null).doService(message)
					: cast(registry, message)));
			// the client's event loop is not a daemon
			System.exit(0);
		} else {
			System.out.println(USAGE);
		}
	}

	// runs until killed; "echo" answers with the request's text, any other service fails
	private static void serve(String port) {
		ServerInterface server = new NettyServerFactory().create(null);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("", port);
		server.configure(properties);
		server.setHandler(new ServerHandlerInterface() {
			@Override
			public Map<String, Object> handle(Map<String, Object> request) {
				System.out.println("request " + describe(request));
				if (!"echo".equals(MessageOperator.getService(request))) {
					throw new IllegalArgumentException("no such service: " + MessageOperator.getService(request));
				}
				return MessageOperator.makeResponseMessage(MessageOperator.getFrom(request), request,
						ServiceResultContentOperator.createITypeContent(true, "OK", (String) request.get("text")));
			}

			@Override
			public Collection<EventLogListenerInterface> getEventLogListeners() {
				// The listener prints only the event type and ignores the other arguments.
				return List.of((source, context, date, type, description, data) -> System.out.println("event " + type));
			}
		});
		server.start();
	}

	/**
	 * Turns the async client into a blocking call. The handler completes the future, and this
	 * thread waits on it with no timeout, so it waits for as long as no answer is handed over.
	 */
	private static Map<String, Object> cast(Registry registry, Map<String, Object> message) throws Exception {
		CompletableFuture<Map<String, Object>> response = new CompletableFuture<Map<String, Object>>();
		AsyncClientInterface client = new NettyAsyncClientFactory().create(registry, null);
		client.setHandler(new ClientHandlerInterface() {
			@Override
			public void handle(Map<String, Object> message) {
				System.out.println("handed " + describe(message));
				response.complete(message);
			}

			@Override
			public boolean handled() {
				// Reports true once an answer has completed the future.
				return response.isDone();
			}
		});
		client.doService(message);
		return response.get();
	}

	/**
	 * Returns a printable copy: the TreeMap sorts the keys, and arrays are shown by their elements
	 * rather than by their type and hash. For example, from=example with to=["remote"] prints as
	 * {from=example, to=[remote]}. The caller's map is left as it was.
	 */
	private static String describe(Map<String, Object> message) {
		Map<String, Object> shown = new TreeMap<String, Object>(message);
		shown.replaceAll((key, value) -> (value instanceof Object[]) ? Arrays.toString((Object[]) value) : value);
		return shown.toString();
	}
}
