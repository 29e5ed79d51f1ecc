// Part of the stand-in for dcm4che2's org.dcm4che2.net, written for this project: the responses to
// one request as they come, for callers that read them through DimseRSP.
package org.dcm4che2.net;

import java.util.LinkedList;

import org.dcm4che2.data.DicomObject;

class FutureDimseRSP extends DimseRSPHandler implements DimseRSP {

	private final LinkedList<DicomObject[]> queue = new LinkedList<DicomObject[]>();
	private DicomObject[] current;

	@Override
	public synchronized void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
		queue.add(new DicomObject[] { cmd, data });
		notifyAll();
	}

	public synchronized boolean next() throws InterruptedException {
		if (current != null && !CommandUtils.isPending(current[0]))
			return false;
		while (queue.isEmpty())
			wait();
		current = queue.removeFirst();
		return true;
	}

	public synchronized DicomObject getCommand() {
		return current[0];
	}

	public synchronized DicomObject getDataset() {
		return current[1];
	}
}
