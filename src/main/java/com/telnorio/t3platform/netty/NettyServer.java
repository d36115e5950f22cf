/*
 * Connects the Netty server core to the platform's server interface. configure reads the port and
 * thread counts from a property map, and setHandler stores the service handler. start then builds
 * a NettyServerCore whose handler factory wraps that handler in a NettyServerChannelHandler.
 * getRegistrationInfo reports the host address and port for registration. Property and map keys
 * come from encodedStrings, which is built once when the class loads. start reads the port, thread
 * counts and handler at the moment it is called, so configure and setHandler must come first.
 */
package com.telnorio.t3platform.netty;

import com.telnorio.t3platform.ServerHandlerInterface;
import com.telnorio.t3platform.ServerInterface;
import com.telnorio.t3platform.registry.RegistryEntryInterface;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.util.NetworkUtil;
import com.telnorio.t3series.util.ObjectUtil;

import io.netty.channel.ChannelHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * T3 Platform Netty 서버
 */
public class NettyServer implements ServerInterface {
	private int port;
	private String localHost;
	private NettyServerCore serverCore;
	/**
	 * -1 means no count was configured; NettyServerCore then falls back to its own default.
	 */
	private int bossThreads = -1;
	private int workerThreads = -1;
	private ServerHandlerInterface handler;	
	
	@Override
	public void setHandler(ServerHandlerInterface handler) {
		this.handler = handler;
	}

	@Override
	public void configure(Map<String, Object> properties) {
		String keyPort = encodedStrings[1];
		String keyBoss = encodedStrings[2];
		String keyWorker = encodedStrings[0];
		
		String strPort = Configuration.ConfigurationMapUtil.firstChildValue(properties, keyPort);
		String strBoss = Configuration.ConfigurationMapUtil.firstChildValue(properties, keyBoss);
		String strWorker = Configuration.ConfigurationMapUtil.firstChildValue(properties, keyWorker);
		// A missing port keeps the earlier value (0 if never set); a non-numeric one makes
		// Integer.parseInt throw NumberFormatException.
		if (strPort != null) port = Integer.parseInt(strPort);
		bossThreads = ObjectUtil.toInteger(strBoss, -1);
		workerThreads = ObjectUtil.toInteger(strWorker, -1);
	}
	
	@Override
	public void start() {
		ChannelHandlerFactory channelHandlerFactory = new ChannelHandlerFactory() {
			@Override
			public ChannelHandler createChannelHandler() {
				return new NettyServerChannelHandler(handler);
			}
		};
		serverCore = new NettyServerCore(port, channelHandlerFactory, bossThreads, workerThreads);
		// NettyServerCore.start blocks until the server channel closes, so this call does not
		// return while the server runs.
		serverCore.start();
	}

	@Override
	public void stop() {
		// The guard makes a stop before start do nothing.
		if (serverCore != null) serverCore.stop();
	}
	
    public Map<String, Object> getRegistrationInfo() {
		Map<String, Object> info = new HashMap<String, Object>();
		// The address is looked up again on every call and kept in localHost.
		localHost = NetworkUtil.getLocalhostAddress();
		info.put(encodedStrings[8], RegistryEntryInterface.EntryType.External.name());
		info.put(encodedStrings[6], new String[] { encodedStrings[7], encodedStrings[3] } );
		info.put(encodedStrings[5], localHost);
		info.put(encodedStrings[4], String.valueOf(port));
		return info;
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
			xorDecode( toXorChars("") )
	};
	
	/**
	 * Turns the string into a char array; when it has exactly one char, that char is XORed with
	 * 'W' before xorDecode runs.
	 */
	private static char[] toXorChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1) chars[0] ^= 'W';
		return chars;
	}
	
	/**
	 * XORs each char in place with one of five keys chosen by its index mod 5, then interns the
	 * result so equal strings share one instance.
	 */
	private static String xorDecode(char[] chars) {
		for(int i = 0, sz = chars.length; i < sz; i++) {
			switch(i % 5) {
			case 0: chars[i] = (char) (chars[i] ^ 0x4b); break;
			case 1: chars[i] = (char) (chars[i] ^ 0x05); break;
			case 2: chars[i] = (char) (chars[i] ^ 0x75); break;
			case 3: chars[i] = (char) (chars[i] ^ 0x5a); break;
			default: chars[i] = (char) (chars[i] ^ 0x57); break;
			}
		}
		return new String(chars).intern();
	}	
}
