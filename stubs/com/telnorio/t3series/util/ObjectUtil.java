// Stand-in for the T3 platform's ObjectUtil (the platform is not in this repo).
package com.telnorio.t3series.util;

public class ObjectUtil {

	// the number, or the default when null or not a number
	public static int toInteger(String value, int defaultValue) {
		try {
			return (value == null) ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
