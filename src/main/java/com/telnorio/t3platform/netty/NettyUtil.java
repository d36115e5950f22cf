package com.telnorio.t3platform.netty;

import io.netty.buffer.ByteBuf;

public class NettyUtil {

	public static String getByteBuf2String( ByteBuf buf )
	{
		try
		{
			byte[] exmple = new byte[buf.readableBytes()];
			for ( int i = 0; i < exmple.length; i++ )
			{
				exmple[i] = buf.getByte( buf.readerIndex() + i );
			}
			return new String( exmple );
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
