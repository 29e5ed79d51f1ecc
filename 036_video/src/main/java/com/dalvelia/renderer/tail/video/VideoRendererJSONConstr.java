package com.dalvelia.renderer.tail.video;

import com.dalvelia.dicom.video.IVideoInstance;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.Map;

/**
 * Creates a video renderer that publishes a json with mp4 content.
 *
 */
public class VideoRendererJSONConstr implements IRendererConstr
{
  @Override
  public IRenderer createRenderer(IUpstream pre,Map<String,Object> params,Object... args) {
    // The first extra argument must be the video instance; otherwise the cast fails or the array
    // index is out of range.
    return new VideoRendererJSON(params,(IVideoInstance)args[0]);
  }
  
  /**
   * Defines the renderer for ImageBoxTile.Video
   */
  @Override
  public String getUI() {
    // This renderer is shown in the same UI tile type as the Swing variant.
    return "ImageBoxTile.Video";
  }
}
