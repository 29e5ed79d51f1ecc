package com.dalvelia.uploader.internal.order;

/**
 * A document made for an order, ready to be sent: its content type, file name and bytes.
 */
public class OrderDocument
{
	public final String contentType ;
	public final String fileName ;
	public final byte[] content ;

	public OrderDocument( final String contentType, final String fileName, final byte[] content )
	{
		this.contentType = contentType ;
		this.fileName = fileName ;
		this.content = content ;
	}
}
