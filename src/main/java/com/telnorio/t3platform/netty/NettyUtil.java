/*
 * Turns a Netty buffer's readable bytes into a String using absolute reads, so the reader index
 * stays unchanged.
 */
package com.telnorio.t3platform.netty;

import io.netty.buffer.ByteBuf;

public class NettyUtil {

	public static String getByteBuf2String( ByteBuf buf )
	{
		try
		{
			byte[] bytes = new byte[buf.readableBytes()];
			for ( int i = 0; i < bytes.length; i++ )
			{
				bytes[i] = buf.getByte( buf.readerIndex() + i );
			}
			// Decodes with the platform default charset.
			return new String( bytes );
		}
		catch (Exception e)
		{
			// Any failure, including a null buffer, yields an empty string.
			return "";
		}
	}
}
