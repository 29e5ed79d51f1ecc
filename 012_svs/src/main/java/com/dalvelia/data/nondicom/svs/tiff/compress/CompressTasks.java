/*
 * Keeps four CompressTask threads that share one tile array, moving each between an idle list and
 * a busy set. compress gives a row to an idle thread and notifyReady returns the thread to the
 * idle list. terminate waits for all work to finish before stopping the threads.
 */
package com.dalvelia.data.nondicom.svs.tiff.compress;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CompressTasks {
	
	protected List<CompressTask> available = new LinkedList<CompressTask>();
	protected Set<CompressTask> busy = new HashSet<CompressTask>();
	protected boolean running = true;
	
	public CompressTasks(byte[][] tiles, int tileCo, int compMethod) {
		for (int i=0;i<4;i++) {
			CompressTask ct = new CompressTask(this, tiles, tileCo, compMethod);
			available.add(ct);
			ct.start();
		}
	}
	
	public synchronized void compress(int row) {
		// If every thread is busy, this waits up to 60 s for notifyReady to free one.
		if (this.available.isEmpty()) {
			try {
				wait(60000);
			} catch (Throwable th) {}
		}
		if (this.available.isEmpty()) System.out.println("Severe Error in Compress Tasks (1)");
		
		CompressTask ct = available.remove(0);
		busy.add(ct);
		ct.compress(row);
	}
	
	public synchronized void notifyReady(CompressTask ct) {
		if (!busy.remove(ct)) System.out.println("Severe Error in Compress Tasks (2)");
		available.add(ct);
		notifyAll();
	}
	
	public synchronized void terminate() {
		this.running = false;
		// Busy threads are not stopped here; the loop waits until each one has returned to the
		// idle list.
		while (!busy.isEmpty()) {
			try {
				wait(60000);
			} catch (Throwable th) {
				
			}
		}
		for (int i=0;i<available.size();i++) available.get(i).terminate();
	}
	
	public long getTotalCompressedBytes() {
		long total = 0;
		// Only idle threads are summed, so the total covers every thread only when none is busy.
		for (int i=0;i<available.size();i++) {
			total += available.get(i).bytesCompressed;
		}
		return total;
	}
}
