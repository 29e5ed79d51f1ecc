/*
 * Factory that builds the Swing image renderer from the first extra argument, which must be an
 * IInstance; pre is ignored.
 */
package com.dalvelia.renderer.tail.img.image;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.Map;

public class ImageRendererSwingConstr implements IRendererConstr {

    @Override
    public IRenderer createRenderer(IUpstream pre,
            Map<String, Object> params, Object ...args) {
        return new ImageRendererSwing((IInstance) args[0], params);
    }

}
