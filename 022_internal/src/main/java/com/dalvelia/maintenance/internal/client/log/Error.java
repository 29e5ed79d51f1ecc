/*
 * One distinct error from a server log: its trace lines, the first being the message, and every
 * date it occurred. Equality and hashing use only the trace, so occurrences with identical traces
 * collapse to one map key while their dates accumulate. create and write share a text layout:
 * trace lines, a blank line, date lines, then another blank line.
 */
package com.dalvelia.maintenance.internal.client.log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Error {

	/**
	 * Returns null only when the reader is already at its end; otherwise reads one block in the
	 * layout write produces.
	 */
	public static Error create(BufferedReader d) throws IOException {
		String line = d.readLine();
		if (line == null)
			return null;
		
		Error err = new Error();
		while(line != null && line.length() != 0) {
			err.appendTrace(line);
			line = d.readLine();
		}
		
		line = d.readLine();
		while(line != null && line.length() != 0) {
			err.appendDate(line);
			line = d.readLine();
		}

		return err;
	}
	
	protected List<String> lines = new LinkedList<String>();
	protected List<String> dates = new LinkedList<String>();
	
	protected Error() {}
	
	public Error(String date, String line) {
		appendTrace(line);
		appendDate(date);
	}
	
	public void appendTrace(String line) {
		lines.add(line);
	}
	
	public void appendDate(String date) {
		dates.add(date);
	}
	
	public void appendDate(List<String> dates) {
		for(int i=0; i<dates.size(); i++)
			this.dates.add(dates.get(i));
	}
	
	/**
	 * Requires at least one date.
	 */
	public String getDate() {
		return dates.get(0);
	}
	
	public List<String> getDates() {
		return dates;
	}
	
	public int hashCode() {
		return lines.get(0).hashCode();
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof Error))
			return false;
		
		Error err = (Error) obj;
		if (lines.size() != err.lines.size())
			return false;
		
		for(int i=0; i<lines.size(); i++) {
			if (!lines.get(i).equals(err.lines.get(i)))
				return false;
		}
		
		return true;
	}
	
	public void write(BufferedWriter d) throws IOException {
		for(int i=0; i<lines.size(); i++) {
			d.write(lines.get(i));
			d.write("\n");
		}
		d.write("\n");
		
		for(int i=0; i<dates.size(); i++) {
			d.write(dates.get(i));
			d.write("\n");
		}
		d.write("\n");
	}
}
