// Stand-in for the T3 platform's SerializationOperator (the platform is not in this repo).
package com.telnorio.t3platform.message;

import java.util.Map;

public class SerializationOperator {
	// Java object serialization, the default and the one method known here
	public static final String JAVA = "java";

	// the method named in the options under the service, else under the first destination, else the default
	public static String obtainSerializationMethod(Map<String, String> options, String service, String[] to) {
		String method = null;
		if (options != null) {
			method = options.get(service);
			if (method == null && to != null && to.length > 0) {
				method = options.get(to[0]);
			}
		}
		return (method == null) ? JAVA : method;
	}
}
