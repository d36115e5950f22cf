// Stand-in for the T3 platform's MessageOperator (the platform is not in this repo).
package com.telnorio.t3platform.message;

import java.util.HashMap;
import java.util.Map;

/**
 * A message is a Map with "from", "to" (String[]), "service", "broadcast" and the service's own entries.
 */
public class MessageOperator {
	private static final String FROM = "from";
	private static final String TO = "to";
	private static final String SERVICE = "service";
	private static final String BROADCAST = "broadcast";

	public static Map<String, Object> validateMessage(Map<String, Object> message) {
		for (String field : new String[] { FROM, TO, SERVICE }) {
			if (message.get(field) == null) {
				throw new IllegalArgumentException("message has no " + field);
			}
		}
		return message;
	}

	public static String getFrom(Map<String, Object> message) {
		return (String) message.get(FROM);
	}

	public static String[] getTo(Map<String, Object> message) {
		return (String[]) message.get(TO);
	}

	public static String getService(Map<String, Object> message) {
		return (String) message.get(SERVICE);
	}

	public static boolean isBroadcast(Map<String, Object> message) {
		return Boolean.TRUE.equals(message.get(BROADCAST));
	}

	// answers the request: from its first destination, for its service
	public static Map<String, Object> makeResponseMessage(String to, Map<String, Object> request, Map<String, Object> content) {
		String from = (request == null) ? null : getTo(request)[0];
		String service = (request == null) ? null : getService(request);
		return makeResponseMessage(to, from, service, content);
	}

	public static Map<String, Object> makeResponseMessage(String to, String from, String service, Map<String, Object> content) {
		Map<String, Object> response = new HashMap<String, Object>(content);
		response.put(FROM, from);
		response.put(TO, new String[] { to });
		response.put(SERVICE, service);
		return response;
	}
}
