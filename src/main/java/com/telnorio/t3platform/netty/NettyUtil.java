package com.telnorio.t3platform.netty;

import io.netty.buffer.ByteBuf;

public class NettyUtil {

	public static String getByteBuf2String( ByteBuf buf )
	{
		try
		{
			byte[] exmple = new byte[buf.capacity()];
			for ( int i = 0; i < buf.capacity(); i++ )
			{
				exmple[i] = buf.getByte( i );
			}
			return new String( exmple );
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
