package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

/**
 * A WADO move that can not be done at all: the service does not run, or the source AE refuses
 * the association.
 */
public class WadoMoveException extends Exception
{
	public WadoMoveException(String message)
	{
		super(message);
	}
}
