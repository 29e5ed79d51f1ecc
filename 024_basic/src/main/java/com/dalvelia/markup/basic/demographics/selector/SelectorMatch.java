/*
 * Wraps the tag array chosen when a rule matches.
 */
package com.dalvelia.markup.basic.demographics.selector;

public class SelectorMatch {

	protected int[] tags;

	public SelectorMatch(int[] tags) {
		this.tags = tags;
	}

	public int[] getTags() {
		return tags;
	}

}
