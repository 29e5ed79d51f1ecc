/*
 * Holds a coding scheme, a code and its meaning text. All three are set once in the constructor
 * and only read afterwards.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

public class CodedValue {
	private String scheme, code, meaning;

	public CodedValue(String scheme, String code, String meaning) {
		this.scheme = scheme;
		this.code = code;
		this.meaning = meaning;
	}

	public String getScheme() {
		return scheme;
	}

	public String getCode() {
		return code;
	}

	public String getMeaning() {
		return meaning;
	}

}
