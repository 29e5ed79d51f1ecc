/*
 * Pairs a resolved Tag definition with its payload. The constructors reject unknown tags, and
 * sequence values start as an empty list of DcmObj.
 */
package com.dalvelia.web.app.dcm.client.hp.content;

import java.util.ArrayList;

public class Value implements Comparable<Value> {
	
	protected Tag tag;
	protected Object val;
	
	public Value(int tag, Object val) {
		this.tag = Tags.resolve(tag);
		// The payload is included in the message to show which value was being stored.
		if (null == this.tag) throw new RuntimeException("Invalid Tag: " + tag + " " + val);
		this.val = val;
	}
	
	public Value(int tag) {
		this(tag, null);
		// The chained constructor has already thrown for an unknown tag, so this check only
		// rejects known non-SQ tags.
		if (!VR.SQ.equals(this.tag.vr)) throw new RuntimeException("Not a sequence Tag: " + tag);
		this.val = new ArrayList<DcmObj>();
	}
	
	public int tag() {
		return tag.tag;
	}
	
	public String vr() {
		return tag.vr;
	}
	
	public Object val() {
		return val;
	}
	
	public void setValue(Object val) {
		this.val = val;
	}
	
	public Tag getTag() {
		return tag;
	}

	@Override
	public int compareTo(Value o) {
		// The result is negative when this tag number is smaller, so asSortedList orders values by
		// ascending tag.
		return this.tag() - o.tag();
	}

}
