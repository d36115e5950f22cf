package com.telnorio.t3platform.netty;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public abstract class ChanneFutureListenerFactory {
	
	public ChannelFutureListener createOpenChannelFutureListeners() {
		return null;
	}
	
	public ChannelFutureListener createCloseChannelFutureListeners() {
		return null;
	}
	
	public void organizeOpenChannelFutureListener (ChannelFuture future) {
		ChannelFutureListener steps = createOpenChannelFutureListeners();
		if (steps != null) {
			future.addListener(steps);
		}
	}
	
	public void organizeCloseChannelFutureListener(ChannelFuture future) {
		ChannelFutureListener steps = createCloseChannelFutureListeners();
		if (steps != null) {
			future.addListener(steps);
		}
	}
}
