package com.dalvelia.atna.nodes;

import com.dalvelia.atna.message.Event;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A sink for audit messages, made by AtnaNodeFactory from the scheme of its URL.
 */
public abstract class AtnaNode
{
	protected static final Charset Utf8 = StandardCharsets.UTF_8;

	/**
	 * Written in front of the messages of a file and of each message sent to a server.
	 */
	protected static final byte[] XmlFileHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(Utf8);

	public abstract void publish(Event eve, String msg);
}
