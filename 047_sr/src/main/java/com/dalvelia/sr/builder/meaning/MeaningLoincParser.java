/*
 * Loads tab-separated lines (code, then meaning) into one map and registers it in the caller's
 * meanings under schema "LN".
 */
package com.dalvelia.sr.builder.meaning;

import com.dalvelia.utils.string.ChS;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class MeaningLoincParser {

	public MeaningLoincParser() {
		super();
	}
	
	public void read (InputStream in, Map<String,Map<String,String>> meanings) {
		
		Map<String,String> codes = new HashMap<String,String>();
		BufferedReader rIn = new BufferedReader(new InputStreamReader(in, ChS.UTF8));
		String line = null;
		try {
			while ((line = rIn.readLine()) != null) {
				StringTokenizer tok = new StringTokenizer(line, "\t");
				codes.put(tok.nextToken(), tok.nextToken());
			}
		}
		catch (Throwable th) {
			System.out.println("Error parsing LOINC file: "+line);
		}
		meanings.put("LN", codes);
	}
}
