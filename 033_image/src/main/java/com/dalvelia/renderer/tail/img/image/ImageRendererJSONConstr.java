/*
 * Factory for the JSON-side image renderer: the first extra argument must be an IInstance, and pre
 * is not read.
 */
package com.dalvelia.renderer.tail.img.image;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.Map;

public class ImageRendererJSONConstr implements IRendererConstr {

    @Override
    public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object ...args) {
        return new ImageRendererJSON((IInstance) args[0], params);
    }

}
