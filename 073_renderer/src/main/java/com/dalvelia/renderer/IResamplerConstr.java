package com.dalvelia.renderer;

import com.dalvelia.dicom.IPixelContainer;

/**
 * Creates a resampler for a kind of pixel data (extension point
 * {@link com.dalvelia.renderer.resampler.ResamplerFactory#ExtPt}).
 */
public interface IResamplerConstr {

	/**
	 * @return null when the pixels are not of its kind
	 */
	public IResampler create(IPixelContainer cont);
}
