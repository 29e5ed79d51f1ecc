package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.data.nondicom.svs.pixelcont.PixelContainerSVS;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.renderer.IResampler;
import com.dalvelia.renderer.IResamplerConstr;

/**
 * Chooses the tiled resampler for whole-slide (SVS/TIFF) pixel containers.
 */
public class ResamplerSVSConstr implements IResamplerConstr{

	@Override
	public IResampler create(IPixelContainer cont){
		if(cont instanceof PixelContainerSVS)
			return new ResamplerSVS();
		return null;
	}
	
}
