/*
 * Builds a VideoRendererSwing from the renderer parameters and the video instance passed as the
 * first extra argument, and ties it to the ImageBoxTile.Video UI.
 */
package com.dalvelia.renderer.tail.video;

import com.dalvelia.dicom.video.IVideoInstance;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.Map;

/**
 * This constructor creates {@link VideoRendererSwing}.
 *
 */
public class VideoRendererSwingConstr implements IRendererConstr
{
  @Override
  public IRenderer createRenderer(IUpstream pre,Map<String,Object> params,Object... args) {
    // args[0] must be an IVideoInstance; the upstream pre is not used.
    return new VideoRendererSwing(params,(IVideoInstance)args[0]);
  }
  
  /**
   * Defines the renderer for ImageBoxTile.Video
   */
  @Override
  public String getUI() {
    // VideoRendererJSONConstr returns the same UI key.
    return "ImageBoxTile.Video";
  }
}
