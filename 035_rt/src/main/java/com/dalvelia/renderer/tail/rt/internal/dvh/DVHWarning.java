/*
 * Holder that DVH loading fills with a warning type and message.
 */
package com.dalvelia.renderer.tail.rt.internal.dvh;

public class DVHWarning {
	public String type;
	public String msg;
}
