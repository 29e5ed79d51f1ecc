/*
 * Shows a host's system figures side by side: a CPU column of five caption/value rows and a GPU
 * column of text lines. The constructor only lays out the widgets. update fills them from a JSON
 * object, setting the fixed CPU and memory values first and then rebuilding the GPU list.
 */
package com.dalvelia.web.master.client.internal;

import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;

public class SystemPanel extends HorizontalPanel {
	
	/**
	 * Two fixed decimals with at least one integer digit, so 0.5 prints as 0.50.
	 */
	protected NumberFormat df = NumberFormat.getFormat("###0.00");
	
	protected VerticalPanel cpu   = new VerticalPanel();

	protected HorizontalPanel cpusPan = new HorizontalPanel();
	protected Label cpusLbl = new Label("CPUs");
	protected Label cpusVal = new Label();
	
	protected HorizontalPanel loadPan = new HorizontalPanel();
	protected Label loadLbl = new Label("Load (Sys)");
	protected Label loadVal = new Label();
	
	protected HorizontalPanel procPan = new HorizontalPanel();
	protected Label procLbl = new Label("Load (Proc)");
	protected Label procVal = new Label();
	
	protected HorizontalPanel maxmPan = new HorizontalPanel();
	protected Label maxmLbl = new Label("Mem (max)");
	protected Label maxmVal = new Label();
	
	protected HorizontalPanel usemPan = new HorizontalPanel();
	protected Label usemLbl = new Label("Mem (use)");
	protected Label usemVal = new Label();
	
	/**
	 * Has no fixed widgets; updateGPU empties and refills it on every update.
	 */
	protected VerticalPanel gpu   = new VerticalPanel();
	
	public SystemPanel(){
		
		setStylePrimaryName("master-sys");
		
		cpu.setStylePrimaryName("master-sys-cpu");
		add(cpu);
		
		gpu.setStylePrimaryName("master-sys-gpu");
		add(gpu);

		cpusPan.setStylePrimaryName("master-sys-pan");
		cpu.add(cpusPan);
		
		cpusLbl.setStylePrimaryName("master-sys-lbl");
		cpusPan.add(cpusLbl);

		cpusVal.setStylePrimaryName("master-sys-val");
		cpusPan.add(cpusVal);

		loadPan.setStylePrimaryName("master-sys-pan");
		cpu.add(loadPan);
		
		loadLbl.setStylePrimaryName("master-sys-lbl");
		loadPan.add(loadLbl);

		loadVal.setStylePrimaryName("master-sys-val");
		loadPan.add(loadVal);
		
		procPan.setStylePrimaryName("master-sys-pan");
		cpu.add(procPan);
		
		procLbl.setStylePrimaryName("master-sys-lbl");
		procPan.add(procLbl);

		procVal.setStylePrimaryName("master-sys-val");
		procPan.add(procVal);
		
		maxmPan.setStylePrimaryName("master-sys-pan");
		cpu.add(maxmPan);
		
		maxmLbl.setStylePrimaryName("master-sys-lbl");
		maxmPan.add(maxmLbl);

		maxmVal.setStylePrimaryName("master-sys-val");
		maxmPan.add(maxmVal);
		
		usemPan.setStylePrimaryName("master-sys-pan");
		cpu.add(usemPan);
		
		usemLbl.setStylePrimaryName("master-sys-lbl");
		usemPan.add(usemLbl);

		usemVal.setStylePrimaryName("master-sys-val");
		usemPan.add(usemVal);
		
	}
	
	public void update(JSONObject os){
		updateCPU(os);
		updateGPU(os);
	}
	
	/**
	 * Reads numbers under cpus, load, proc, maxm and usem. Unlike gpus, none of these keys is
	 * checked for presence before it is read.
	 */
	protected void updateCPU(JSONObject os){
		int cpus    = (int)os.get("cpus").isNumber().doubleValue();
		double load = os.get("load").isNumber().doubleValue();
		double proc = os.get("proc").isNumber().doubleValue();
		
		double maxm = os.get("maxm").isNumber().doubleValue();
		double usem = os.get("usem").isNumber().doubleValue();
		
		// Converts bytes to GiB by dividing by 1073741824, which still fits in an int. For
		// example, 8589934592 bytes shows as 8.00GB.
		maxm /= (double)(1024*1024*1024);
		usem /= (double)(1024*1024*1024);
		
		cpusVal.setText(""+cpus);
		// A value of exactly -1 marks the figure as unknown and is shown as n.A. instead of a
		// number.
		loadVal.setText(load==-1?"n.A.":df.format(load));
		procVal.setText(proc==-1?"n.A.":df.format(proc));
		maxmVal.setText(""+df.format(maxm)+"GB");
		usemVal.setText(""+df.format(usem)+"GB");
	}
	
	protected void updateGPU(JSONObject os){
		// Clearing first makes each call replace the previous GPU lines instead of adding to them.
		gpu.clear();
		
		// Without a gpus key, one placeholder line is shown. With an empty array, the column stays
		// blank.
		if(!os.containsKey("gpus")){
			gpu.add(new Label("GPU Info not available"));
			return;
		}
		
		JSONArray lines = os.get("gpus").isArray();
		
		for(int i=0;i<lines.size();i++){
			// Every array element must be a JSON string, and each one becomes one label in array
			// order.
			gpu.add(new Label(lines.get(i).isString().stringValue()));
		}
	}
}
