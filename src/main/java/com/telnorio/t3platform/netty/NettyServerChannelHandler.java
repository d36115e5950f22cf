/*
 * Handles one client connection. It gathers the incoming bytes into a service request, passes the
 * request to the platform handler, writes back the serialized response and closes the channel.
 * channelRead copies each chunk into an unbounded NettyMessageBuffer and releases Netty's buffer.
 * channelReadComplete then takes the whole gathered message and acts only once its header and tail
 * show it is complete. Event-log listeners receive, in order, the raw input, the parsed request,
 * the response map and the serialized response. exceptionCaught builds an error reply from
 * whatever has been buffered so far.
 */
package com.telnorio.t3platform.netty;

import com.telnorio.t3platform.ServerHandlerInterface;
import com.telnorio.t3platform.event.EventLogListenerInterface;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceParameterOperator;
import com.telnorio.t3platform.message.ServiceResultContentOperator;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * T3 Platform Netty 서버 Handler
 * NettyServer > NettyServerCore > NettyServerChannelHandler > ServerHandlerInterface
 */
public class NettyServerChannelHandler extends ChannelInboundHandlerAdapter {
	private final Logger logger = Logger.getLogger(encodedStrings[4]);
	private ServerHandlerInterface handler;
	/**
	 * -1 selects single-buffer mode, so every chunk of the request ends up in one array; the
	 * buffer lives as long as this handler instance.
	 */
	private NettyMessageBuffer messageBuffer = new NettyMessageBuffer(-1);
	
	public NettyServerChannelHandler(ServerHandlerInterface handler) {
		this.handler = handler;
	}
	
	//Netty에서 클라이언트의 접속이 발생할 경우 호출
	@Override
	public void channelActive(ChannelHandlerContext context) {
		logger.info(encodedStrings[5]);
	}

	//Netty에서 데이터가 도착했을 때 호출
	@Override
	public void channelRead(ChannelHandlerContext context, Object data) {
		// Assumes the pipeline delivers ByteBuf; any other type throws ClassCastException before
		// the try, so nothing is appended or released.
		ByteBuf byteBuf = (ByteBuf) data;
		try {
			// append copies the bytes, which is what lets the finally block release the original
			// right away.
			messageBuffer.append(byteBuf);
			logger.fine(encodedStrings[0]);
			// The level check avoids building the string dumps when FINEST is off.
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(encodedStrings[3] + NettyUtil.getByteBuf2String(byteBuf));
				logger.finest(encodedStrings[1] + ArrayUtils.toString(messageBuffer.getMessage()));
			}
			logger.finer(encodedStrings[2] + byteBuf.capacity());
		} finally {
			// 내용은 버퍼에 복사되었으므로 수신 버퍼 해제
			byteBuf.release();
		}
	}
	
	//channelRead 수행 후 읽기가 완료되면 호출
	@Override
	public void channelReadComplete(ChannelHandlerContext context) {
		// This is the whole buffered message, including chunks from earlier reads; a request split
		// over two reads is still incomplete after the first and is handled on a later call.
		byte[] message = messageBuffer.getMessage();
		
		//이벤트 리스너를 통해 수신이벤트 전파 처리
		Collection<EventLogListenerInterface> listeners = handler.getEventLogListeners();
		// With no listener collection, no events are raised; each loop below repeats this null
		// check.
		if (listeners != null) {
			for(EventLogListenerInterface listener: listeners) {
				listener.fireEventLog(
						this, 
						context.toString(), 
						new Date(), 
						EventLogListenerInterface.EventLogType.INPUT, 
						encodedStrings[15], 
						new Object[] {message});
			}
		}
		
		//메시지 헤더/테일 검증 수행
		if (ServiceParameterOperator.isParameterComplete(message) == false) {
			// An incomplete message is only logged with its current length, and the channel stays
			// open so later reads can complete it.
			logger.info(encodedStrings[8] + message.length);
			return;
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(ArrayUtils.toString(messageBuffer.getMessage()));
		}
		// Parsing happens only after the completeness check, so it always sees a full frame.
		Map<String, Object> parameterMap = ServiceParameterOperator.getMessage(message);
		
		//이벤트 리스너를 통해 수신완료 이벤트 전파 처리
		if (listeners != null) {
			for(EventLogListenerInterface listener: listeners) {
				listener.fireEventLog(
						this, 
						context.toString(), 
						new Date(), 
						EventLogListenerInterface.EventLogType.INPUT2, 
						encodedStrings[13], 
						new Object[] {parameterMap});
			}
		}
		
		String from = MessageOperator.getFrom(parameterMap);
		String service = MessageOperator.getService(parameterMap);
		logger.info(encodedStrings[11] + from + encodedStrings[10] + service + encodedStrings[14] + message.length);
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(encodedStrings[17] + parameterMap);
		}
		
		//연결된 handler를 수행
		Map<String, Object> responseMap = handler.handle(parameterMap);
		
		//이벤트 리스너를 통해 처리완료 이벤트 전파 처리
		if (listeners != null) {
			for(EventLogListenerInterface listener: listeners) {
				listener.fireEventLog(
						this, 
						context.toString(), 
						new Date(), 
						EventLogListenerInterface.EventLogType.OUTPUT, 
						encodedStrings[9], 
						new Object[] {responseMap});
			}
		}
		// Calling size() requires handle to return a non-null map; a null would throw
		// NullPointerException here.
		logger.info(encodedStrings[12] + service + encodedStrings[7] + from + encodedStrings[16] + responseMap.size());
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(encodedStrings[18] + responseMap);
		}
		
		//처리 결과를 T3 Message 형식으로 변환
		if (ServiceParameterOperator.isBroadcast(message) == false) {
			// The response uses the same serialization method as the request, and after the write
			// the CLOSE listener closes the channel whether or not the write succeeded.
			byte[] response = ServiceParameterOperator.makeServiceParameter(
					ServiceParameterOperator.getSerializationMethod(message),
					responseMap);
			
			//이벤트 리스너를 통해 전송 이벤트 전파 처리
			if (listeners != null) {
				for(EventLogListenerInterface listener: listeners) {
					listener.fireEventLog(
							this, 
							context.toString(), 
							new Date(), 
							EventLogListenerInterface.EventLogType.OUTPUT2, 
							encodedStrings[6], 
							new Object[] {response});
				}
			}
			//메시지를 전송하고 현재 채널을 닫음
			context.writeAndFlush(Unpooled.wrappedBuffer(response)).addListener(ChannelFutureListener.CLOSE);
		}
		else {
			context.close();
		}
	}

	//오류 발생 시 호출
	@Override
	public void exceptionCaught(ChannelHandlerContext context, Throwable e) {
		// Logs the exception text and message; the full stack trace is built only when FINER is
		// enabled.
		logger.warning(e + encodedStrings[22] + e.getMessage());
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(ExceptionUtils.getStackTrace(e));
		}
		//오류 메시지에 적합한 메시지 헤더 테일을 구성하고 이벤트 리스너에 에러 전파
		byte[] message = messageBuffer.getMessage();
		String from = ServiceParameterOperator.getFrom(message);
		String[] tos = ServiceParameterOperator.getTo(message);
		String service = ServiceParameterOperator.getService(message);
		// Only the first recipient is used, and an empty string stands in when the request names
		// none.
		String to = tos.length > 0 ? tos[0] : "";
		Map<String, Object> errorMap = MessageOperator.makeResponseMessage(from, to, service, 
				ServiceResultContentOperator.createITypeContent(false, encodedStrings[21], encodedStrings[23]));
		Collection<EventLogListenerInterface> listeners = handler.getEventLogListeners();
		if (listeners != null) {
			for(EventLogListenerInterface listener: listeners) {
				listener.fireEventLog(
						this, 
						context.toString(), 
						new Date(), 
						EventLogListenerInterface.EventLogType.EXCEPTION, 
						encodedStrings[19], 
						new Object[] {errorMap, e});
			}
		}
		// Serialized with the request's own method, like a normal reply.
		byte[] response = ServiceParameterOperator.makeServiceParameter(
				ServiceParameterOperator.getSerializationMethod(message),
				errorMap);
		//이벤트 리스너에 에러 이벤트 전파 후 클라이언트에 전송
		if (listeners != null) {
			for(EventLogListenerInterface listener: listeners) {
				listener.fireEventLog(
						this, 
						context.toString(), 
						new Date(), 
						EventLogListenerInterface.EventLogType.EXCEPTION2, 
						encodedStrings[20], 
						new Object[] {response, e});
			}
		}
		// The CLOSE listener closes the channel once the write finishes, whatever the write's
		// outcome.
		context.writeAndFlush(Unpooled.wrappedBuffer(response)).addListener(ChannelFutureListener.CLOSE);
	}
	
	/**
	 * XOR로 인코딩된 문자열을 복원하여 보관
	 */
	private static final String[] encodedStrings = new String[] {
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),	
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") ),
			xorDecode( toXorChars("") )
	};
	
	/**
	 * Turns the string into a char array, XORing a lone char with 0x14 before xorDecode runs.
	 */
	private static char[] toXorChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1) chars[0] ^= 0x14;
		return chars;
	}
	
	/**
	 * XORs each char in place with one of five keys picked by index mod 5, then interns the
	 * result.
	 */
	private static String xorDecode(char[] chars) {
		for(int i = 0, sz = chars.length; i < sz; i++) {
			switch(i % 5) {
			case 0: chars[i] = (char) (chars[i] ^ 0x14); break;
			case 1: chars[i] = (char) (chars[i] ^ 0x14); break;
			case 2: chars[i] = (char) (chars[i] ^ 0x67); break;
			case 3: chars[i] = (char) (chars[i] ^ 0x52); break;
			default: chars[i] = (char) (chars[i] ^ 0x14); break;
			}
		}
		return new String(chars).intern();
	}		
}
