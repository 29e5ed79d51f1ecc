/*
 * Collects feedback text in a buffer while echoing each piece to standard output. toString wraps
 * the text between the header.html and footer.html classpath resources, read anew on each call,
 * and getInnerContent returns the text bare.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.web.common.FileUtils;

public class DynamicFeedback implements IFeedback {

	protected StringBuilder msg;
	
	public DynamicFeedback() {
		msg = new StringBuilder();
	}
	
	@Override
	public void append(String s) {
		msg.append(s);
		System.out.print(s);
	}
	
	@Override
	public String toString() {
		return getAjaxHeader()+msg.toString()+getAjaxFooter();
	}
	
	@Override
	public String getInnerContent() {
		return msg.toString();
	}
	
	protected String getAjaxHeader() {
		byte[] header = FileUtils.readFile(this.getClass().getResourceAsStream("/resource/header.html"));
		return new String(header);
	}

	protected String getAjaxFooter() {
		byte[] footer = FileUtils.readFile(this.getClass().getResourceAsStream("/resource/footer.html"));		
		return new String(footer);
	}
}
