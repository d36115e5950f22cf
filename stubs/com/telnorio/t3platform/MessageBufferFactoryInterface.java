// Stand-in for the T3 platform's MessageBufferFactoryInterface (the platform is not in this repo).
package com.telnorio.t3platform;

public interface MessageBufferFactoryInterface {

	MessageBufferInterface create(int maximumCount);
}
