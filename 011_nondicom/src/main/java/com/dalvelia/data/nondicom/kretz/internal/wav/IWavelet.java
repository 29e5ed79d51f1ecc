package com.dalvelia.data.nondicom.kretz.internal.wav;

/**
 * interface {@code IWavelet}.
 */
public interface IWavelet {
	/**
	 * Retrieves the wavelet border
	 *
	 * @return  the border count.
	 */
	int getBorder();

	/**
	 * Folds the given pixel data.
	 *
	 * @param buf     input and output pixel data buffer.
	 */
	void fold(short[] buf);
}
