package com.dalvelia.data.nondicom.kretz.internal.wav;

/**
 * Class Haar implement the Haar {@linkplain IWavelet}.
 */
public class Haar implements IWavelet {
	// Interface methods.

	@Override
	public int getBorder() {
		return 0;
	}

	@Override
	public void fold(short[] buf) {
		// Pairs are taken two at a time, so an odd-length buffer overruns on the last pair. The
		// border is 0, so callers fill the whole buffer.
		for (int i = 0; i < buf.length; i += 2) {
			int val = buf[i];
			int dif = buf[i + 1];
			buf[i] = (short)(val - (dif / 2));
			buf[i + 1] = (short)(val + (dif / 2));
		}
	}
}
