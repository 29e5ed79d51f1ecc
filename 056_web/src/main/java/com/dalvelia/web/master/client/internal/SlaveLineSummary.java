/*
 * Collects per-slave timing figures and reports their average as one JSON row labelled "Average".
 * Each add call sums its arguments and increments cnt, skipping slaves whose count is zero.
 * getJSON divides every sum by cnt and rounds to one decimal. The count column is the exception
 * and stays a plain sum.
 */
package com.dalvelia.web.master.client.internal;

import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;

public class SlaveLineSummary {

	protected double total;
	protected double count;
	
	protected double java;
	protected double resam;
	protected double resaO;
	
	protected double nativ;
	protected double natiO;

	protected double compr;
	protected double compO;

	protected double volsh;
	protected double volsO;

	protected double gpu;
	protected double gpuO;

	protected double acces;
	protected double acceO;
	
	/**
	 * The number of accepted add calls, used as the divisor for every average. It is separate from
	 * count, which sums the count arguments.
	 */
	protected double cnt;
	
	public void add(double total, double count, double java, double resam, double resaO, double nativ, double natiO, double compr, double compO, double volsh, double volsO, double gpu, double gpuO, double acces, double acceO){
		// A slave with zero count adds nothing and does not raise cnt, so it cannot pull the
		// averages down.
		if(count==0) return;
		
		this.total += total;

		this.count  += count;
		this.java   += java;

		this.resam  += resam;
		this.resaO  += resaO;

		this.nativ  += nativ;
		this.natiO  += natiO;

		this.compr += compr;
		this.compO += compO;

		this.volsh += volsh;
		this.volsO += volsO;

		this.gpu   += gpu;
		this.gpuO  += gpuO;

		this.acces += acces;
		this.acceO += acceO;
		
		cnt += 1;
	}
	
	public JSONObject getJSON(){
		
		// Forcing cnt to at least 1 avoids dividing by zero. With no accepted entries all sums are
		// 0, so every average comes out 0.
		if (cnt == 0) cnt = 1;
		
		JSONObject o = new JSONObject();
		
		o.put("id",   new JSONString("Average"));
	
		// Rounds to one decimal. A sum of 25 over cnt 2 gives round(125) / 10.0 = 12.5; a sum of
		// 10 over cnt 3 gives round(33.3) = 33, then 3.3.
		o.put("totA", new JSONNumber(Math.round(10 * total / cnt) / 10.0));
		
		o.put("cntS", new JSONNumber(count));

		o.put("javA", new JSONNumber(Math.round(10 * java / cnt) / 10.0));
		
		// Optional columns are written only when their sum is positive. A metric that no slave
		// reported is left out of the object.
		if(resam > 0) o.put("resA", new JSONNumber(Math.round(10 * resam / cnt) / 10.0));
		if(resaO > 0) o.put("resO", new JSONNumber(Math.round(10 * resaO / cnt) / 10.0));
		
		if(nativ > 0) o.put("natA", new JSONNumber(Math.round(10 * nativ / cnt) / 10.0));
		if(natiO > 0) o.put("natO", new JSONNumber(Math.round(10 * natiO / cnt) / 10.0));
		
		if(compr > 0) o.put("cmpA", new JSONNumber(Math.round(10 * compr / cnt) / 10.0));
		if(compO > 0) o.put("cmpO", new JSONNumber(Math.round(10 * compO / cnt) / 10.0));
		
		if(volsh > 0) o.put("volA", new JSONNumber(Math.round(10 * volsh / cnt) / 10.0));
		if(volsO > 0) o.put("volO", new JSONNumber(Math.round(10 * volsO / cnt) / 10.0));
		
		if(gpu   > 0) o.put("gpuA", new JSONNumber(Math.round(10 * gpu    / cnt) / 10.0));
		if(gpuO  > 0) o.put("gpuO", new JSONNumber(Math.round(10 * gpuO   / cnt) / 10.0));
		
		if(acces > 0) o.put("accA", new JSONNumber(Math.round(10 * acces  / cnt) / 10.0));
		if(acceO > 0) o.put("accO", new JSONNumber(Math.round(10 * acceO  / cnt) / 10.0));
		
		return o;
	}

	public int getCount() {
		return (int)count;
	}
	
}
