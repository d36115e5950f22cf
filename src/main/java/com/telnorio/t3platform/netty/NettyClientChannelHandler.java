/*
 * Per-connection inbound handler that carries out one request-reply exchange. channelActive
 * serializes the request, using the method chosen from options, service and recipients, and writes
 * it. channelRead collects incoming bytes in a NettyMessageBuffer. channelReadComplete waits until
 * those bytes form a complete parameter, then decodes them into a message for the result handler
 * and closes the channel. exceptionCaught answers the sender with an error content and closes.
 * Because the buffer and request live in the instance, one instance serves exactly one channel.
 */
package com.telnorio.t3platform.netty;

import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.SerializationOperator;
import com.telnorio.t3platform.message.ServiceParameterOperator;
import com.telnorio.t3platform.message.ServiceResultContentOperator;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class NettyClientChannelHandler extends ChannelInboundHandlerAdapter {
	
	private final Logger logger = Logger.getLogger(NettyClientChannelHandler.STRINGS[7]);
	
	private ClientHandlerInterface handler;
	private Map<String,Object> message;
	private Map<String, String> options;
	/**
	 * Holds the reply bytes across all reads on this channel, so a reply split over many packets
	 * is seen as one body.
	 */
	private NettyMessageBuffer buffer = new NettyMessageBuffer(-1);
	/**
	 * service, to and from are extracted once here for logging and for addressing error responses.
	 */
	private final String service;
	private final String[] to; 
	private final String from;
	
	private static final String[] STRINGS = { decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")) };
	
	public NettyClientChannelHandler(Map<String,Object> message, ClientHandlerInterface handler, Map<String, String> options) {
		super();
		this.handler = handler;
		this.message = message;
		this.options = options;
		this.service = MessageOperator.getService(this.message);
		this.to = MessageOperator.getTo(this.message);
		this.from =MessageOperator.getFrom(this.message);
	}
	
	@Override
    public void channelActive(final ChannelHandlerContext ctx) {
		boolean previousFlag = NettyClientCore.toggleFlag;
		logger.info(from + STRINGS[17] + Arrays.toString(to) + STRINGS[16] + service + "");
		// The serialization method depends on the options and on this service and its recipients,
		// so different services can use different wire formats.
		final byte [] send = ServiceParameterOperator.makeServiceParameter(
				SerializationOperator.obtainSerializationMethod(options, service, to), message);
		logger.finer(from + STRINGS[15] + send.length);
		if (logger.isLoggable(Level.FINEST)) {
			// new String uses the platform default charset; this only affects the finest-level log
			// output.
			logger.finest(from + STRINGS[18] + new String(send));
		}
        // Unpooled.wrappedBuffer wraps the array without copying, so send must not be changed
        // after this call.
        ChannelFuture f = ctx.writeAndFlush(Unpooled.wrappedBuffer(send));
        // A broadcast expects no reply: the channel closes as soon as the write completes, which
        // fires the close callbacks.
        if (MessageOperator.isBroadcast(message)) {
        	f.addListener(ChannelFutureListener.CLOSE);
        }
        if (ChannelHandlerFactory.toggleEnabled != 0) {
        	NettyClientCore.toggleFlag = !previousFlag;
        }
    }
	
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The pipeline built through ChannelHandlerFactory holds only this handler, so each msg
        // arrives as a raw ByteBuf.
        ByteBuf m = (ByteBuf) msg;
        try {
        	logger.finer(from + STRINGS[14] + service + STRINGS[12] + Arrays.toString(to) + STRINGS[11] + m.capacity());
        	if (logger.isLoggable(Level.FINEST)) {
        		logger.finest(from + STRINGS[13] + NettyUtil.getByteBuf2String(m));
        	}
        	// The finally block releases this handler's reference whether or not append succeeds,
        	// so append must keep what it needs before returning.
        	buffer.append(m);
        } finally {
        	m.release();
        }
    }
    
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
	    // With no handler, nothing is checked or decoded, and the channel closes on the first read
	    // completion.
	    if (handler != null) {
	    	byte [] body = buffer.getMessage();
			// The whole accumulated buffer is re-checked on every read completion. Returning here
			// leaves the channel open, and later reads keep appending.
			if (!ServiceParameterOperator.isParameterComplete(body)) {
				// keep the channel open until the rest of the message arrives
				logger.info(from + STRINGS[6] + Arrays.toString(to) + STRINGS[2] + service + STRINGS[0] + body.length);
				return;
			}
			logger.info(from + STRINGS[5] + service + STRINGS[4] + Arrays.toString(to) + STRINGS[1] + body.length);
    		if (logger.isLoggable(Level.FINEST)) {
    			logger.finest(STRINGS[3] + ArrayUtils.toString(buffer.getMessage()));
			}
    		// This local shadows the request field; only the decoded reply goes to the handler.
    		Map<String, Object> message = ServiceParameterOperator.getMessage(body);
			handler.handle(message);
	    }
	    // Closing completes the channel's close future, which triggers the connection-close
	    // callback in the caller.
	    ctx.close();
	}

	@Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// The exception class and message go out at warning level, and the full stack trace only
		// at finer level.
		logger.warning(cause.getClass().toString() + STRINGS[9] + cause.getMessage());
		logger.finer(ExceptionUtils.getStackTrace(cause));
		if (handler != null) {
			// answers the request's sender: no reply may have come yet
			final Map<String, Object> response = MessageOperator.makeResponseMessage(
					from, message,
					ServiceResultContentOperator.createITypeContent(false, 
							STRINGS[8], STRINGS[10]));
			handler.handle(response);
		}
		// Closing also fires the close-future listeners, so the close callback runs afterward and
		// can check handled().
		ctx.close();
    }

	// XOR-decodes the class's string constants
	private static char[] toChars(String s) {
		// Only a one-character input gets an extra XOR before decode.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x35;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		// XORs each character in place with a key cycling every five positions and interns the
		// result.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 93;
				break;
			case 1:
				key = 83;
				break;
			case 2:
				key = 15;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 53;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
