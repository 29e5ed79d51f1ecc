/*
 * Builds NamingFormatter runtimes keyed by the hexadecimal tag attribute. The wrapped formatter
 * comes from the factory's resolve() for that same tag, and name and unit are read as attributes
 * that may be null.
 */
package com.dalvelia.markup.basic.demographics;

import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

public class NamingOSGIHandler implements IOSGIHandler<Integer, IFormatter> {
	protected FormatterFactory formatter;

	public NamingOSGIHandler(FormatterFactory formatter) {
		this.formatter = formatter;
	}

	@Override
	public IFormatter createRuntime(OSGIAccess access) {
		final int tag = Integer.parseInt(access.getAttribute("tag"), 16);
		String name = access.getAttribute("name");
		String unit = access.getAttribute("unit");
		IFormatter form = formatter.resolve(tag);
		return new NamingFormatter(name, form, unit);
	}

	@Override
	public Integer getKey(OSGIAccess access) {
		return Integer.parseInt(access.getAttribute("tag"), 16);
	}
}
