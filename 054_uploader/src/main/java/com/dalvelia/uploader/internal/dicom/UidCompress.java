/*
 * Compresses a UID string into shorter text: each character becomes a 4-bit symbol (digits give 1
 * to 10, anything else 11), every three symbols are packed into two 6-bit values, and each value
 * is written as one character from 0-9, a-z, A-Z, + or -.
 */
package com.dalvelia.uploader.internal.dicom;

public class UidCompress
{
	public static String encode( final String uid )
	{
		byte[] buff = new byte[ uid.length() ] ;
		for ( int i=0; i<uid.length(); i++ )
		{
			final char ch = uid.charAt(i) ;
			if ( ch >= '0'  &&  ch <= '9' )
				buff[ i ] = (byte) (ch - '0' + 1) ;
			else
				buff[ i ] = (byte) 11 ;
		}
		
		// pack three 4-bit symbols into two 6-bit values
		int write = 0 ;
		// Packing works in place because the write index never overtakes the read index; e.g.
		// "1.2" gives symbols 2, 11, 3, which pack to 10 and 51 and come out as "aP".
		for ( int read=0; read<uid.length(); read++ )
		{
			final int r = buff[ read ] ;
			if ( read%3 == 0 )
			{
				buff[ write ] = (byte)(r<<2) ;
			}
			else if ( read%3 == 1 )
			{
				buff[ write ] |= (byte)(r>>2) ;		write++ ;
				buff[ write ] = (byte)((r&0x03)<<4) ;
			}
			else
			{
				buff[ write ] |= (byte)(r) ;		write++ ;
			}
		}
		if ( uid.length()%3 != 0 )
			write++ ;
		
		for ( int i=0; i<write; i++ )
		{
			byte b = buff[i] ;
			if ( b < 10 )
			{
				b = (byte)('0' + ( b-0 )) ;
			}
			else if ( b < 36 )
			{
				b = (byte)('a' + ( b-10 )) ;
			}
			else if ( b < 62 )
			{
				b = (byte)('A' + ( b-36 )) ;
			}
			else if ( b < 63 )
				b = (byte)('+') ;
			else b = (byte)('-') ;
			buff[ i ] = b ;
		}
		return new String(buff, 0, write) ;
	}
	
	public static String decode( final String compr )
	{
		return "not yet" ;
	}
	

}
