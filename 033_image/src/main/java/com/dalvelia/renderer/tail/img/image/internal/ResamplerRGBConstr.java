/*
 * Supplies a bilinear RGB resampler for PixelContainerRGB sources only; any other container yields
 * null.
 */
package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.sopclasshandler.PixelContainerRGB;
import com.dalvelia.renderer.IResampler;
import com.dalvelia.renderer.IResamplerConstr;

public class ResamplerRGBConstr implements IResamplerConstr{

	@Override
	public IResampler create(IPixelContainer cont){
		if(cont instanceof PixelContainerRGB)
			return new ResamplerRGB();
		return null;
	}
	
}
