// Stand-in for the T3 platform's ServiceResultContentOperator (the platform is not in this repo).
package com.telnorio.t3platform.message;

import java.util.HashMap;
import java.util.Map;

public class ServiceResultContentOperator {

	public static Map<String, Object> createITypeContent(boolean success, String code, String message) {
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("success", success);
		content.put("code", code);
		content.put("message", message);
		return content;
	}
}
