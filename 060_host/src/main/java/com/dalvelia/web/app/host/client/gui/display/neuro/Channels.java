/*
 * Keeps a pool of Channel objects indexed by position. init grows the pool to the requested count
 * and setContent refills one channel, so Channel objects and their sample arrays are reused
 * between loads.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.logging.Level;

public class Channels {
	private ArrayList<Channel> channels = new ArrayList<Channel>();
	private int nChannels;

	/**
	 * The list never shrinks, so it may hold more entries than the count reported.
	 */
	public void init(int nChannels) {
		this.nChannels = nChannels;
		while( channels.size() < nChannels )
			channels.add(new Channel());
	}

	public void setContent(int channelIndex, String channelName,
						   double sampleRate, double sampleScale, double sampleOffset,
						   int nSamples, byte[] data, int off) {
		channels.get(channelIndex).init(channelName, sampleRate, sampleScale, sampleOffset,
				nSamples, data, off);
	}

	public int getChannelCount() {
		return nChannels;
	}

	public Channel getChannel(int channelIndex) {
		return channels.get(channelIndex);
	}

	protected void log(Object o) {
		ConsoleLog.log(Level.SEVERE, getClass().getSimpleName()+": "+o);
	}

}
