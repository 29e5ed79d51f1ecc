package com.dalvelia.renderer.tail.video;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.video.IVideoInstance;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IInstanceProvider;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.base.EmptyRenderer;
import com.dalvelia.renderer.gui.ButtonDescFactory;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;
import com.dalvelia.renderer.tail.video.internal.SecondaryCapture;
import com.dalvelia.renderer.trafo.TrafoFactory;
import com.dalvelia.renderer.trafo.TrafoGeometry;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Renderer of video data.
 * <br>
 * <br>Supported parameters:
 * <ul>
 *   <li>ImageSet: FilteredImageSet containing the series to visualize</li>
 *   <li>chan: mpmgr channel the information about the user actions will be sent to</li>
 * </ul>
 *
 */
abstract public class VideoRenderer extends EmptyRenderer implements IInstanceProvider
{
  private final static Logger Log = LoggerFactory.getLogger(VideoRenderer.class);
  
  protected int ticketPixel=-1; ///< stored state ticket of pixel data of the render buffer
  protected int ticketMeta=-1; ///< stored state ticket of meta data of the render buffer
  
  protected IVideoInstance inst; ///< The one and only video series in this renderer
  protected String chan; ///< The mpmgr channel the information about the user actions will be sent to.  
  protected TrafoStack tStack; ///< The trafo stack used to transform between the different spaces
  
  protected int  ticketState=0; ///< state ticket of the playback states i.e. playing, moment, looping
  protected boolean playing=true; ///< Flag indicating that the video is playing.
  protected double  speed=1.0; ///< The speed of the video
  protected double  moment=0.0; ///< The current playback position.
  protected boolean looping=false; ///< Flag indicating whether the video is looping.
  
  /**
   * Stores the video instance before any handler is set up; getInstance and getInstances return it
   * as given, so a null instance is passed on to callers.
   */
  public VideoRenderer(Map<String,Object> params,IVideoInstance inst) {
    super(params);
    
    this.inst=inst;
    FilteredImageSet fImgSet=(FilteredImageSet)params.get("ImageSet");
    chan=(String)params.get("chan");

    // create tStack for backward transformation
    PatientSpaceTrafo pTrafo=PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(null);
    // The trafo stack is built from a patient-space trafo created with no input and an empty key
    // list, in planar geometry, and is handed to the image set handlers below.
    tStack=TrafoFactory.getInstance().createCustomTrafo(pTrafo,new LocalSpaceTrafo(),new String[]{},
        TrafoGeometry.Planar,null);

    //set correct tStack for data handling

    createImageSetHandlers(fImgSet,tStack,this,chan); // all keys
  }
  
  public IInstance getInstance() {
    return inst;
  }

  public List<IInstance> getInstances() {
    return Collections.singletonList(inst);
  }
  
  @Override
  public void paint(RenderingContent renContent) {
    // send paintState events to gui => loading symbol, etc....
    IEvent infoStart=man.createEvent(eventRenditionStarted);
    // The started event is sent before the size check, so a renderer with zero width or height
    // reports a start but never a done or failed event.
    infoStart.setDestination(null,"info."+before.getRendererId());
    infoStart.setPersistent(true);
    infoStart.sendAsync();
    
    if (wi==0 || hi==0)
      return;
 
    // get etag
    try {
      int tickRend=getStatePixTicket();
      int tickMeta=getStateMetaTicket();
      // The pixel ticket is only 0 or 1, so after the first render with pixel data the stream is
      // re-rendered only when needRepaint is set.
      int newTicketPixel=getStatePixTicket();
      
      // When no render is needed, the URL kept from the last render is reused; it stays null until
      // render has run once.
      if (!renContent.needRepaint && ticketPixel==newTicketPixel) {
        // dont need to render
        renContent.jsonImg=vidUrl;
      } else {
        // need to render
        // repaint all
        render(renContent);
        ticketPixel=newTicketPixel;
        // Setting the meta ticket to -1 makes it differ from any stored ticket, so meta state is
        // sent again after every full render.
        ticketMeta=-1; // repaint always meta
        
      }

      // Meta runs on both paths because the playback state can change without the pixel data
      // changing.
      meta(renContent);
      ticketSizeRendered=tickRend;
      ticketMetaRendered=tickMeta;

      // send paintState events to gui => loading symbol, etc....
      IEvent info=man.createEvent(eventRenditionDone);
      info.setDestination(null,"info."+before.getRendererId());
      info.setPersistent(true);
      info.sendAsync();
    }  catch (Exception e) {
      e.printStackTrace();
      // send paintState events to gui => loading symbol, etc....
      IEvent info=man.createEvent(eventRenditionFailed);
      info.setDestination(null,"info."+before.getRendererId());
      info.setPersistent(true);
      info.sendAsync();
    }
  }
  
  /* (non-Javadoc)
   * @see com.dalvelia.renderer.Renderer#resample(BufferedImage, RenderingContent, int, int, int, int)
   */
  @Override
  public void resample(BufferedImage img,RenderingContent dstRC,int dstW,int dstH,int dstX,int dstY) {
      // does nothing - not needed
  }
  
  
  protected JSONObject lastRender=null; ///< the last render object
  protected String vidUrl=null; ///< URL to the video data

  /**
   * Renders a RenderingContent from the bytes of the video stream.
   * @param renContent
   */
  public void render(RenderingContent renContent) {
    IPixelContainer pix=inst.getPixelContainer();
    // The pixel container must hold the whole encoded video as a byte array; a null container
    // makes this line throw.
    byte[] content=(byte[])pix.getPixels(); // get the binary video stream
    renContent.binary=content;
    
    // convert and publish the stream
    convert(content,renContent);
    // The URL is whatever convert left in jsonImg; with the default no-op convert it stays as the
    // caller set it.
    vidUrl=renContent.jsonImg;
    if(Log.isTraceEnabled()) {
      Log.trace("VideoRenderer.render( "+vidUrl+" )");
    }
  }
  
  @Override
  public void meta(RenderingContent renContent) {
    super.meta(renContent);
    JSONObject renCnt=new JSONObject();
    
    // Short keys: pl is playing, lo is looping and tm is the playback position.
    renContent.json.put("renCnt", renCnt);
    renCnt.put("pl", playing);
    renCnt.put("lo", looping);
    renCnt.put("tm", moment);
    
    renContent.json.put("renId", getRendererId());
    
    if(Log.isTraceEnabled()) {
      Log.trace("VideoRenderer.meta( "+renCnt+" )");
    }
  }
  
  /**
   * Calculate own state ticket.
   */
  @Override
  public int getStatePixTicket() {
    // Yields 0 without pixel data and 1 with it; it does not change when the content of the stream
    // changes.
    return inst.getPixelContainer()==null ? 0 : 1;
  }
  
  /**
   * Calculate own meta ticket.
   */
  @Override
  public int getStateMetaTicket() {
    // Adding ticketState means each updateState call changes the meta ticket, as long as the base
    // ticket stays the same.
    return super.getStateMetaTicket()+ticketState;
  }
  
  /**
   * Converts a BufferedImage into the rendering content; does nothing by default.
   * @param img
   * @param renContent
   */
  protected void convert(BufferedImage img,RenderingContent renContent) {
    
  }
  
  /**
   * Converts the byte stream into the rendering content; does nothing by default.
   * @param byteStream
   * @param renContent
   */
  protected void convert(byte[] byteStream,RenderingContent renContent) {

  }

  protected Map<String,Object> doSecondaryCapture(Map<String,Object> params) throws Exception {
    SecondaryCapture sc=new SecondaryCapture(this);
    // Waits until the size is set, because a missing size below is filled in from wi and hi.
    waitForSizeSet(); // we cannot create sc or publish events w/o sizes!
    
    if(params.get("size")==null) {
      params.put("size",new int[]{wi,hi});
    } else if(params.get("size") instanceof String) {
      String size=(String)params.get("size");
      // Only the value original is mapped, to the pixel size stored in the DICOM data; any other
      // string is passed on unchanged.
      if("original".equals(size)) {
          int xSize=inst.getDicomObject().getInt(0x00280011); // Columns
          int ySize=inst.getDicomObject().getInt(0x00280010); // Rows
          params.put("size",new int[] {xSize,ySize});
      }
    }   
    
    if(params.get("compression")==null) {
      // Jpeg is the default compression when the caller gives none.
      params.put("compression","jpeg");
    }
    return sc.capture(params);
  }
  
  public byte[] getVideoStream() {
    return (byte[])inst.getPixelContainer().getPixels();
  }

  /**
   * Returns 0 - no current frame
   * @return int with the current frame.
   */
  public int getCurrentFrame() {
    return 0;
  }

  /* (non-Javadoc)
    * @see com.dalvelia.renderer.Renderer#getRendererType()
    */
  @Override
  public String getRendererType() {
    return "video";
  }
   
  
  
  /**
   * fill menu based on instancehandlers 
   */
  @Override
  protected void fillContextMenu(IResultInfo result,ContextMenuInfo menInfo) {
    JSONObject basicSection=null, resetSection=null, modesSection=null, naviSection=null;
    
    // check if we already added the rendererHandler section/named JSONObject
    synchronized (result) {
        basicSection= (JSONObject)result.get("Basic");
        if(basicSection!=null)
            return;
        result.put("Basic", basicSection=new JSONObject());
        resetSection= (JSONObject)result.get("Reset");
        if(resetSection!=null)
            return;
        result.put("Reset", resetSection=new JSONObject());
        
        modesSection= (JSONObject)result.get("Modes");
        if(modesSection!=null)
            return;
        result.put("Modes", modesSection=new JSONObject());
        
        naviSection= (JSONObject)result.get("Navigation");
        if(naviSection!=null)
            return;
        result.put("Navigation", naviSection=new JSONObject());
    }
    
    //basicSection folder
    basicSection.put("name", "Basic");
    JSONArray basicBtns = ButtonDescFactory.getInstance().createButtons(
        ihMan,menInfo,this,getRendererType(),"Basic",man.getSessionId()
    );
    basicSection.put("btns", basicBtns);

    // resetSection folder
    resetSection.put("name", "Reset");
    JSONArray resetBtns = ButtonDescFactory.getInstance().createButtons(
        ihMan,menInfo,this,getRendererType(),"Reset",man.getSessionId()
    );
    resetSection.put("btns", resetBtns);

    // modesSection folder
    modesSection.put("name", "Modes");
    JSONArray modesBtns = ButtonDescFactory.getInstance().createButtons(
        ihMan,menInfo,this,getRendererType(),"Modes",man.getSessionId()
    );
    modesSection.put("btns", modesBtns);
    
    // naviSection folder
    naviSection.put("name", "Navigation");
    JSONArray naviBtns = ButtonDescFactory.getInstance().createButtons(
        ihMan,menInfo,this,getRendererType(),"Navigation",man.getSessionId()
    ); 
    naviSection.put("btns", naviBtns);
  }

  /**
   * Process an incoming event.
   * @param event
   * @param undo
   * @param result
   */
  @Override
  public void handleEvent(IEvent event,IUndoInfo undo,IResultInfo result) {
    super.handleEvent(event, undo, result);
  }
  
  
  
  public boolean isPlaying() {
    return playing;
  }
  
  public void setPlaying(boolean playing) {
    this.playing=playing;
  }
  
  public boolean isLooping() {
    return looping;
  }
  
  public void setLooping(boolean looping) {
    this.looping=looping;
  }
  
  public void setMoment(double moment) {
    this.moment=moment;
  }
  
  /**
   * Call this after changing playing, looping or moment so the next paint sees a new meta ticket
   * and sends the state again.
   */
  public void updateState() {
    ticketState++;
  }
}
