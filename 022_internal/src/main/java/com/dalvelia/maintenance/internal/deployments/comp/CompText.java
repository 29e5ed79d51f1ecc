package com.dalvelia.maintenance.internal.deployments.comp;

import java.util.ArrayList;
import java.util.List;

public class CompText implements IComp {

	protected static class Segment {
		public byte[] from;
		public byte[] value;
		public byte[] to;
		public String toString() {
			return "f="+new String(from)+" v="+new String(value)+" t="+new String(to);
		}
	};
	protected List<Segment> segments = new ArrayList<Segment>();

	public CompText() {
		super();
	}
	
	public void add(Segment seg) {
		segments.add(seg);
	}
	
	public String compare(byte[] ref, byte[] other) {
		int r = search(ref, 0);
		int c = search(other, 0);
		while (r < ref.length && c < other.length) {
			if (ref[r] != other[c]) {
				int[] inc = checkIgnore(ref, r, other, c);
				if (inc == null) {
					int start = Math.max(0, c-20);
					int end = Math.min(c+20, other.length);
					String info = new String(other, start, end-start);
					info = info.replaceAll("\n", " ");
					return "Content differs (text) at position "+c+" (ref="+r+"/"+ref.length+"): "+info;
				}
				r += inc[0];
				c += inc[1];
			}
			else {
				r++;
				c++;
			}
			r = search(ref, r);
			c = search(other, c);
		}
		return null;
	}

	protected int search(byte[] buf, int b) {
		for ( ; b<buf.length; b++) {
			if (buf[b] != ' ' && buf[b] != '\t' && buf[b] != '\n' && buf[b] != '\r') break;
		}
		return b;
	}

	// Returns the steps to skip in ref and other when the difference lies inside an ignorable segment, otherwise null.
	protected int[] checkIgnore(byte[] ref, int r, byte[] other, int c) {
		int s = 0;
		for ( ; s<segments.size(); s++) {
			Segment seg = segments.get(s);
			if (r >= seg.from.length && 
				c >= seg.from.length &&
				match(ref, r-seg.from.length, seg.from) &&
				match(other, c-seg.from.length, seg.from) &&
				match(ref, r, seg.value) &&
				match(ref, r+seg.value.length, seg.to)) {
				
				int pos = c;
				while (pos < other.length && !match(other, pos, seg.to)) pos++;
				pos += seg.to.length;
				return new int[] { seg.value.length + seg.to.length, pos-c };
			}
		}
		return null;
	}
	
	protected boolean match(byte[] buf, int b, byte[] token) {
		int i=0;
		for ( ; i<token.length; i++) {
			if (b+i >= buf.length || buf[b+i] != token[i]) break;
		}
		if (i >= token.length) return true;
		return false;
	}

}
