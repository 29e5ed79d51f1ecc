/*
 * Chooses a resampler for each pixel container. 16-bit palette containers get the one that
 * interpolates colours after the lookup, and other 16-bit ones get the bilinear value resampler.
 * Any other container type gets null.
 */
package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.sopclasshandler.PixelContainer16;
import com.dalvelia.renderer.IResampler;
import com.dalvelia.renderer.IResamplerConstr;

public class Resampler16Constr implements IResamplerConstr {

    @Override
    public IResampler create(IPixelContainer cont) {
        if(cont instanceof PixelContainer16) {
            if(((PixelContainer16) cont).isPalette()) {
                return new Resampler16Palette();
            }
            return new Resampler16();
        }
        return null;
    }

}
