// Stand-in for the T3 platform's MessageBufferInterface (the platform is not in this repo).
package com.telnorio.t3platform;

public interface MessageBufferInterface {

	void append(Object data);

	boolean isHeader(Object data);

	boolean isTail();

	byte[] getMessage();

	int getSize();

	String toString(Object data);
}
