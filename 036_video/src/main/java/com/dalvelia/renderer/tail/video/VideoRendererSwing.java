package com.dalvelia.renderer.tail.video;

import com.dalvelia.dicom.video.IVideoInstance;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * The java swing implementation of the video renderer.
 * 
 * <br>
 * <br>Supported parameters:
 * <ul>
 *   <li>ImageSet: FilteredImageSet containing the series to visualize</li>
 *   <li>wi: The desired rendered size in the x dimension.</li>
 *   <li>hi: The desired rendered size in the y dimension.</li>
 *   <li>chan: mpmgr channel the information about the user actions will be sent to</li>
 * </ul>
 *
 */
public class VideoRendererSwing extends VideoRenderer
{
  
  public VideoRendererSwing(Map<String,Object> params,IVideoInstance inst) {
    super(params,inst);
  }
  
  /**
   * Always returns null, so callers in this variant must not expect an image buffer.
   */
  public BufferedImage createBufferedImage(int width,int height) {
    return null;
  }
}
