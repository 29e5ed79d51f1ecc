/*
 * Turns a formatter extension into a key and a runtime. The tag attribute is read as hexadecimal,
 * so "1234ABCD" keys 0x1234ABCD, and the class attribute names the IFormatter to create.
 */
package com.dalvelia.markup.basic.demographics;

import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

public class FormatterOSGIHandler implements IOSGIHandler<Integer, IFormatter> {

	public FormatterOSGIHandler() {}

	@Override
	public IFormatter createRuntime(OSGIAccess access) {
		return (IFormatter)access.createExecutable("class");
	}

	@Override
	public Integer getKey(OSGIAccess access) {
		return Integer.parseInt(access.getAttribute("tag"), 16);
	}
}
