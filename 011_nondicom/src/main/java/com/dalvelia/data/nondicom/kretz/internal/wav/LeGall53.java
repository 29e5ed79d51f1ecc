package com.dalvelia.data.nondicom.kretz.internal.wav;

/**
 * Class {@linkplain LeGall53} implements the (5; 3) LeGall wavelet.
 */
public class LeGall53 implements IWavelet {
	// Attribute

	/** the border width. */
	protected static final int FiWi = 1;

	// Interface methods

	@Override
	public int getBorder() {
		return FiWi;
	}

	@Override
	public void fold(short[] buf) {
		// Folds the given buffer.
		//
		buf[0] = buf[1];
		// The ends are padding slots (border 1): each copies its nearest inner sample so the
		// filter steps read no stale values.
		buf[buf.length - 1] = buf[buf.length - FiWi - 1];
		for (int i = 1; i < buf.length - 1; i += 2) {
			// Predict step: each odd sample loses the rounded average of its even neighbours.
			// Example: neighbours 10 and 14 give (int)(0.25*24+0.5) = 6.
			buf[i] -= (int) (0.25 * (buf[i - 1] + buf[i + 1]) + 0.5);
		}
		for (int i = 2; i < buf.length - 1; i += 2) {
			// Update step runs after every odd sample is final, so it reads the updated values.
			// Changing the order changes the result.
			buf[i] += (int) (0.5 * (buf[i - 1] + buf[i + 1]));
		}
	}
}
