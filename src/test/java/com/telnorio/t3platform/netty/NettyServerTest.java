/*
 * Tests NettyServer end to end. A single server, started in startServer on the lowest free port
 * from 1024, records each request and each event type in shared lists, which are cleared before
 * every test. Its handler answers "echo " plus the text and throws for service "fail". Real sync
 * and async clients reach it through one Registry, which also holds unknown, unreachable, internal
 * and resetting destinations. Waits on work that happens on other threads poll the lists, and
 * preemptive timeouts turn a hang into a failure.
 */
package com.telnorio.t3platform.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnorio.t3platform.AsyncClientInterface;
import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.ServerHandlerInterface;
import com.telnorio.t3platform.ServerInterface;
import com.telnorio.t3platform.event.EventLogListenerInterface;
import com.telnorio.t3platform.event.EventLogListenerInterface.EventLogType;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3platform.registry.RemoteEntry;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One server, started as the platform starts it, for all the tests of this class
 * (each start opens two event-loop groups of as many loops as the port number).
 */
class NettyServerTest {
	/**
	 * Filled from the server's threads and read from the test thread, hence a copy-on-write list.
	 */
	static final List<Map<String, Object>> requests = new CopyOnWriteArrayList<Map<String, Object>>();
	static final List<EventLogType> events = new CopyOnWriteArrayList<EventLogType>();
	static int port;
	static ServerInterface server;
	static Thread serverThread;
	static Registry registry = new Registry();

	@BeforeAll
	static void startServer() throws Exception {
		port = lowestFreePort(1024);
		server = new NettyServerFactory().create(null);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("", String.valueOf(port));
		server.configure(properties);
		server.setHandler(new ServerHandlerInterface() {
			@Override
			public Map<String, Object> handle(Map<String, Object> request) {
				requests.add(request);
				if ("fail".equals(MessageOperator.getService(request))) {
					throw new IllegalStateException("refused");
				}
				return MessageOperator.makeResponseMessage(MessageOperator.getFrom(request), request,
						ServiceResultContentOperator.createITypeContent(true, "ok", "echo " + request.get("text")));
			}

			@Override
			public Collection<EventLogListenerInterface> getEventLogListeners() {
				return List.of((source, context, date, type, description, data) -> events.add(type));
			}
		});
		// start() blocks until stop(), so it runs on its own thread, which stopServer joins.
		serverThread = new Thread(server::start);
		serverThread.start();
		registry.register("server", new RemoteEntry("127.0.0.1", port));
		// This entry reports itself internal, and the sync client must refuse to send to it.
		registry.register("inside", () -> true);
		// The socket is closed when the block ends, so nothing listens on the port registered as
		// "nowhere".
		try (ServerSocket closed = new ServerSocket(0)) {
			registry.register("nowhere", new RemoteEntry("127.0.0.1", closed.getLocalPort()));
		}
		// connect once it listens; the probe's empty read is an event of its own
		await(() -> connects(port));
		// Clearing happens only before each test, so waiting here keeps the probe's event from
		// landing late in the first test's list.
		await(() -> !events.isEmpty());
	}

	@AfterAll
	static void stopServer() throws InterruptedException {
		server.stop();
		serverThread.join(10000);
		assertFalse(serverThread.isAlive(), "stop() ends start()");
	}

	@BeforeEach
	void clear() {
		// This gives each test only its own requests and events.
		requests.clear();
		events.clear();
	}

	@Test
	void answersEachRequestFromItsOwnContent() {
		// One client makes both calls, so each answer must match its own request and not one held
		// from an earlier call.
		var client = new NettySyncClientFactory().create(registry, null);
		Map<String, Object> first = client.doService(message("echo", "one"));
		Map<String, Object> second = client.doService(message("echo", "two"));
		assertEquals("echo one", first.get("message"));
		assertEquals(Boolean.TRUE, first.get("success"));
		assertEquals("echo two", second.get("message"));
		// no answer comes to a broadcast: not the last call's answer either
		Map<String, Object> broadcast = message("echo", "three");
		broadcast.put("broadcast", Boolean.TRUE);
		assertEquals(Boolean.FALSE, client.doService(broadcast).get("success"));
		// Each of the three requests, the broadcast included, gives exactly one OUTPUT event on
		// the server.
		await(() -> events.stream().filter(EventLogType.OUTPUT::equals).count() == 3);
	}

	@Test
	void broadcastReturnsOnCloseWithoutAnswer() throws InterruptedException {
		// the lost wake-up was a narrow race: many runs catch it
		int casts = 200;
		for (int i = 0; i < casts; i++) {
			Map<String, Object> broadcast = message("echo", "cast " + i);
			broadcast.put("broadcast", Boolean.TRUE);
			assertEquals(Boolean.FALSE, call(broadcast).get("success"));
		}
		await(() -> events.stream().filter(EventLogType.OUTPUT::equals).count() == casts);
		// The pause gives any OUTPUT2 that is written back late time to show before the checks.
		Thread.sleep(100);
		assertEquals(casts, requests.size());
		assertFalse(events.contains(EventLogType.OUTPUT2), "no answer is written back");
	}

	@Test
	void asyncClientHandsAnswerOrFailureToItsHandler() throws Exception {
		assertEquals("echo async", cast(message("echo", "async")).get("message"));
		Map<String, Object> unreachable = message("echo", "async");
		unreachable.put("to", new String[] { "nowhere" });
		// A destination that can't be reached reaches the handler as a failure answer rather than
		// as an exception.
		assertEquals(Boolean.FALSE, cast(unreachable).get("success"));
	}

	@Test
	void syncClientFailsForUnknownOrUnreachableDestination() {
		Map<String, Object> unknown = message("echo", "lost");
		unknown.put("to", new String[] { "unknown" });
		Map<String, Object> response = call(unknown);
		assertEquals(Boolean.FALSE, response.get("success"));
		// The failure message names the destination that is not registered.
		assertTrue(((String) response.get("message")).contains("unknown"));
		Map<String, Object> unreachable = message("echo", "lost");
		unreachable.put("to", new String[] { "nowhere" });
		assertEquals(Boolean.FALSE, call(unreachable).get("success"));
		Map<String, Object> internal = message("echo", "lost");
		internal.put("to", new String[] { "inside" });
		assertEquals(Boolean.FALSE, call(internal).get("success"));
	}

	@Test
	void resetBeforeAnswerFailsToTheSender() throws IOException {
		try (ServerSocket resetting = new ServerSocket(0)) {
			registry.register("resetting", new RemoteEntry("127.0.0.1", resetting.getLocalPort()));
			new Thread(() -> {
				// The fake server reads one byte of the request. With SO_LINGER set to zero,
				// closing the socket at the end of the try sends a reset instead of a normal
				// close.
				try (Socket socket = resetting.accept()) {
					socket.getInputStream().read();
					socket.setSoLinger(true, 0);
				} catch (IOException e) {
					// the call then fails on its own
				}
			}).start();
			Map<String, Object> request = message("echo", "reset");
			request.put("to", new String[] { "resetting" });
			Map<String, Object> response = call(request);
			assertEquals(Boolean.FALSE, response.get("success"));
			// The failure is addressed back to the sender and keeps the request's service.
			assertEquals("tester", MessageOperator.getTo(response)[0]);
			assertEquals("echo", MessageOperator.getService(response));
		}
	}

	@Test
	void listenersAreToldOfEachStepInOrder() {
		call(message("echo", "logged"));
		// For one answered request this is the whole sequence and its exact order.
		assertEquals(List.of(EventLogType.INPUT, EventLogType.INPUT2, EventLogType.OUTPUT, EventLogType.OUTPUT2), events);
	}

	@Test
	void handlerErrorAnswersFailure() {
		assertEquals(Boolean.FALSE, call(message("fail", "boom")).get("success"));
		// A handler exception replaces the OUTPUT pair with EXCEPTION and EXCEPTION2, and the
		// client still gets a failure answer.
		assertEquals(List.of(EventLogType.INPUT, EventLogType.INPUT2, EventLogType.EXCEPTION, EventLogType.EXCEPTION2), events);
	}

	@Test
	void largeRequestIsHandledAsOneAndAnsweredWhole() {
		// more than one read loop takes (16 reads of at most 64 KiB)
		String text = "x".repeat(1_200_000);
		assertEquals("echo " + text, call(message("echo", text)).get("message"));
		// The request is handled once, however many reads it took to arrive.
		assertEquals(1, requests.size());
		assertTrue(events.stream().filter(EventLogType.INPUT::equals).count() > 1, "it arrived in several reads");
	}

	@Test
	void registrationInfoCarriesThePort() {
		assertTrue(((NettyServer) server).getRegistrationInfo().containsValue(String.valueOf(port)));
	}

	/**
	 * Each call uses a new sync client, and the 5 s preemptive timeout fails the test if doService
	 * hangs.
	 */
	static Map<String, Object> call(Map<String, Object> message) {
		return assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> new NettySyncClientFactory().create(registry, null).doService(message));
	}

	/**
	 * The async counterpart of call. get() throws TimeoutException if the handler hasn't run
	 * within 5 s.
	 */
	static Map<String, Object> cast(Map<String, Object> message) throws Exception {
		CompletableFuture<Map<String, Object>> answer = new CompletableFuture<Map<String, Object>>();
		AsyncClientInterface client = new NettyAsyncClientFactory().create(registry, null);
		client.setHandler(new ClientHandlerInterface() {
			@Override
			public void handle(Map<String, Object> message) {
				answer.complete(message);
			}

			@Override
			public boolean handled() {
				return answer.isDone();
			}
		});
		client.doService(message);
		return answer.get(5, TimeUnit.SECONDS);
	}

	/**
	 * Every test message comes from "tester" and goes to "server". The "to" entry is a String[],
	 * even for one destination.
	 */
	static Map<String, Object> message(String service, String text) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("from", "tester");
		message.put("to", new String[] { "server" });
		message.put("service", service);
		message.put("text", text);
		return message;
	}

	/**
	 * Polls every 10 ms and fails once 10 s pass without the condition holding.
	 */
	static void await(BooleanSupplier condition) {
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			while (!condition.getAsBoolean()) {
				Thread.sleep(10);
			}
		});
	}

	/**
	 * Binds each port in turn from the given one and returns the first that binds, with the socket
	 * already closed again. Above 65535 the constructor throws IllegalArgumentException, which is
	 * not caught, so the loop ends there.
	 */
	static int lowestFreePort(int from) {
		for (int port = from;; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (IOException e) {
				// taken
			}
		}
	}

	/**
	 * True once a TCP connection succeeds. The socket is closed at once.
	 */
	static boolean connects(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
