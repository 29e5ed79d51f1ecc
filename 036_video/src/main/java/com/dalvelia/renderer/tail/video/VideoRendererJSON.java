package com.dalvelia.renderer.tail.video;

import com.dalvelia.dicom.video.IVideoInstance;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.RenditionPublish;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * An implementation which renders binary mpeg data 
 * Supported parameters:
 * <ul>
 *   <li>ImageSet: FilteredImageSet containing the series to visualize</li>
 *   <li>chan: mpmgr channel the information about the user actions will be sent to</li>
 * </ul>
 * Publishes a RenderingContent.json with the VIDEO URL.
 *
 */
public class VideoRendererJSON extends VideoRenderer {
  
  public VideoRendererJSON(Map<String,Object> params,IVideoInstance inst) {
    super(params,inst);
  }
 
  /**
   * Always an RGB image of the given size; video frames reach the client through the published
   * stream, not through this image.
   */
  public BufferedImage createBufferedImage(int width, int height) {
    return new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
  }
    
 
  @Override
  protected void convert(byte[] byteStream, RenderingContent renContent) {
    //let RenditionPublish take care of encoding etc.    
    renContent.jsonImg = RenditionPublish.publish(man, byteStream, byteStream.length, RenditionPublish.Type.Mp4);
  }

  
}
