/*
 * Template base for attaching optional listeners to a channel's connect and close futures.
 * Subclasses override the two create methods, and the organize methods add whatever those return
 * to the given future. A null result, which both defaults return, adds nothing.
 */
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
		ChannelFutureListener listener = createOpenChannelFutureListeners();
		if (listener != null) {
			future.addListener(listener);
		}
	}
	
	public void organizeCloseChannelFutureListener(ChannelFuture future) {
		ChannelFutureListener listener = createCloseChannelFutureListeners();
		if (listener != null) {
			future.addListener(listener);
		}
	}
}
