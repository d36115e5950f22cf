// Stand-in for the T3 platform's Configuration (the platform is not in this repo).
package com.telnorio.t3series.framework.configuration;

import java.util.List;
import java.util.Map;

public class Configuration {

	public static class ConfigurationMapUtil {

		// the value under key as a String (a List or an array gives its first element), null when absent
		public static String firstChildValue(Map<String, Object> map, String key) {
			Object value = (map == null) ? null : map.get(key);
			if (value instanceof List) {
				List<?> list = (List<?>) value;
				value = list.isEmpty() ? null : list.get(0);
			} else if (value instanceof Object[]) {
				Object[] array = (Object[]) value;
				value = (array.length == 0) ? null : array[0];
			}
			return (value == null) ? null : value.toString();
		}
	}
}
