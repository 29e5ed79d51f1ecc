/*
 * Holds an image's file name and bytes, stored under "Pictures/" once used.
 */
package com.dalvelia.uploader.internal.order.internal;

public class ImageResource {

	public String name;
	public byte[] content;

	public ImageResource(String name, byte[] content) {
		this.name = name;
		this.content = content;
	}
}
