/*
 * Template base that supplies one pipeline handler: a subclass overrides createChannelHandler, and
 * organizeChannelHandler appends the result to the pipeline's tail, adding nothing for the default
 * null.
 */
package com.telnorio.t3platform.netty;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

public abstract class ChannelHandlerFactory {

	// when non-zero, NettyClientChannelHandler flips NettyClientCore.toggleFlag
	public static int toggleEnabled = 0;
	
	public ChannelHandler createChannelHandler() {
		return null;
	}
	
	public void organizeChannelHandler(ChannelPipeline pipeline) {
		ChannelHandler h = createChannelHandler();
		if (h != null) {
			pipeline.addLast(h);
		}
	}
}
