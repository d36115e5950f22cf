// Stand-in for the T3 platform's ServiceParameterOperator (the platform is not in this repo).
package com.telnorio.t3platform.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

/**
 * The wire form of a message: header (mark, serialization method, broadcast flag, body length), body, footer.
 */
public class ServiceParameterOperator {
	private static final byte[] MARK = { 'T', '3' };
	private static final byte JAVA_CODE = 1;
	public static final int PARAMETER_HEADER_SIZE = MARK.length + 2 + Integer.BYTES;
	public static final byte[] PARAMETER_FOOTER = { 0x03, 'T', '3', 0x04 };

	public static byte[] makeServiceParameter(String method, Map<String, Object> map) {
		if (!SerializationOperator.JAVA.equals(method)) {
			throw new IllegalArgumentException("unknown serialization method: " + method);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(body)) {
			out.writeObject(map);
		} catch (IOException e) {
			throw new IllegalArgumentException("message can't be serialized", e);
		}
		return ByteBuffer.allocate(PARAMETER_HEADER_SIZE + body.size() + PARAMETER_FOOTER.length)
				.put(MARK).put(JAVA_CODE).put((byte) (MessageOperator.isBroadcast(map) ? 1 : 0))
				.putInt(body.size()).put(body.toByteArray()).put(PARAMETER_FOOTER).array();
	}

	// the message, or null when the bytes are not one whole message
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMessage(byte[] bytes) {
		if (!isHeader(bytes) || !isParameterComplete(bytes)
				|| bytes.length != PARAMETER_HEADER_SIZE + bodyLength(bytes) + PARAMETER_FOOTER.length) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(
				new ByteArrayInputStream(bytes, PARAMETER_HEADER_SIZE, bodyLength(bytes)))) {
			return (Map<String, Object>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("message can't be read", e);
		}
	}

	public static boolean isHeader(byte[] bytes) {
		return bytes != null && bytes.length >= PARAMETER_HEADER_SIZE
				&& Arrays.equals(bytes, 0, MARK.length, MARK, 0, MARK.length)
				&& bytes[MARK.length] == JAVA_CODE && (bytes[MARK.length + 1] & ~1) == 0 && bodyLength(bytes) >= 0;
	}

	public static boolean isParameterComplete(byte[] bytes) {
		return bytes != null && bytes.length >= PARAMETER_FOOTER.length && Arrays.equals(bytes,
				bytes.length - PARAMETER_FOOTER.length, bytes.length, PARAMETER_FOOTER, 0, PARAMETER_FOOTER.length);
	}

	public static String getFrom(byte[] bytes) {
		Map<String, Object> message = getMessage(bytes);
		return (message == null) ? "" : MessageOperator.getFrom(message);
	}

	public static String[] getTo(byte[] bytes) {
		Map<String, Object> message = getMessage(bytes);
		return (message == null) ? new String[0] : MessageOperator.getTo(message);
	}

	public static String getService(byte[] bytes) {
		Map<String, Object> message = getMessage(bytes);
		return (message == null) ? "" : MessageOperator.getService(message);
	}

	public static boolean isBroadcast(byte[] bytes) {
		return isHeader(bytes) && bytes[MARK.length + 1] == 1;
	}

	public static String getSerializationMethod(byte[] bytes) {
		return SerializationOperator.JAVA;
	}

	private static int bodyLength(byte[] bytes) {
		return ByteBuffer.wrap(bytes, MARK.length + 2, Integer.BYTES).getInt();
	}
}
