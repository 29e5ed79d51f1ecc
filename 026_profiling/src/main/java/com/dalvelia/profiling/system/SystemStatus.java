/*
 * Gathers a JSON snapshot of host load, JVM heap use and, when available, GPU status lines read
 * from nvidia-smi output. GPU lookup keeps shared static state in gpuAvail, moving from UNIX to
 * WIND to NONE as each launch fails, so later calls skip paths that have already failed.
 */
package com.dalvelia.profiling.system;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemStatus {

	protected static final String GpuUnix = "UNIX";
	protected static final String GpuWind = "WIND";
	protected static final String GpuNone = "NONE";
	protected static String gpuAvail = GpuUnix;
	
	public static JSONObject getSysInfo() {
		OperatingSystemMXBean osBean = ManagementFactory
				.getOperatingSystemMXBean();

		JSONObject stat = new JSONObject();

		double load = osBean.getSystemLoadAverage();
		// Stays -1 when the platform bean lacks the com.sun extension, so consumers can tell a
		// missing reading apart from real load.
		double proc = -1;
		if (osBean instanceof com.sun.management.OperatingSystemMXBean)
			proc = ((com.sun.management.OperatingSystemMXBean) osBean)
					.getProcessCpuLoad();

		long freeMemory = Runtime.getRuntime().freeMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();

		stat.put("load", load);
		stat.put("proc", proc);
		stat.put("cpus", osBean.getAvailableProcessors());
		stat.put("arch", osBean.getArch());
		stat.put("vers", osBean.getVersion());

		stat.put("maxm", maxMemory);
		// Heap currently used, for example 512 MB total minus 200 MB free gives 312 MB.
		stat.put("usem", totalMemory - freeMemory);
		
		
		JSONArray gpus = getGPUInfo();
		if(gpus != null)
			stat.put("gpus", gpus);
		return stat;
	}

	protected static JSONArray getGPUInfo() {
		// The identity comparisons hold because gpuAvail is only ever set to these three
		// constants.
		if(gpuAvail == GpuNone)
			return null;
		
		// A failure here falls through to the Windows attempt within the same call, so one call
		// can try both paths.
		try {
			if(gpuAvail == GpuUnix) 
				return getGPUInfo("");
		} catch (Throwable th) {
			System.out.println("PerformanceMaster: GPU info on unix failed. Checking windows...");
			gpuAvail = GpuWind;
		}

		try {
			//"C:\Program Files\NVIDIA Corporation\NVSMI\"
			return getGPUInfo("\"C:\\Program Files\\NVIDIA Corporation\\NVSMI\"\\");
		} catch (Throwable th) {
			System.out.println("PerformanceMaster: GPU info on windows failed. Disabling");
			gpuAvail = GpuNone;			
			return null;
		}
	}

	protected static JSONArray getGPUInfo(String path) throws Exception {
		JSONArray gpus = new JSONArray();
		Process p = Runtime.getRuntime().exec(path + "nvidia-smi");
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String s;
		
		// skip the first two lines and everything from the process table on
		int skip = 2;
		while ((s = br.readLine()) != null) {
			if(skip > 0) {
				skip--;
				continue;
			}
			
			// This header line is not kept, and the huge skip count drops every line after it.
			if(s.startsWith("| Compute processes"))
				skip = Integer.MAX_VALUE;
			else
				gpus.put(s);
		}
			
		// The output is read before waiting, so the process is not left blocked on a full pipe.
		p.waitFor();
		p.destroy();
		
		// drop the last three collected lines
		if(gpus.length() > 2){
			gpus.remove(gpus.length()-1);
			gpus.remove(gpus.length()-1);
			gpus.remove(gpus.length()-1);
		}
		return gpus;
	}
}
