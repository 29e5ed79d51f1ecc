/*
 * Shows a video rendition inside a CustomDisplay, with an optional overlay layer and forwarded
 * context menus. modOrCreate reuses an existing widget when its uid matches; otherwise create
 * parses tile numbers, parameters and mouse-interaction JSON from the serialized widget.
 * prefetchAndLoadImage builds a new VideoPanel for each URL, and updateProperties passes overlays
 * and the play, loop and time state from its renCnt object to that panel. The OverlayDisplay is
 * created lazily by updateOverlays and dropped when a null list leaves it empty; it and the local
 * interaction share one controller.
 */
package com.dalvelia.web.app.host.client.gui.display.video;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.TouchEvent;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Event;
import com.dalvelia.web.app.host.client.gui.IInteractionHandler;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.gui.display.CustomDisplay;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.internal.DelayedPainterContext;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.OverlayDisplay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ITopOverlayPlane;
import com.dalvelia.web.app.host.client.ui.LocalUserInteraction;
import com.dalvelia.web.app.host.client.vec.Matrix;
import com.dalvelia.web.app.host.client.wigs.IHPWidget;
import com.dalvelia.web.app.host.shared.SerializedWidget;
import com.dalvelia.web.lib.shared.client.action.IVarProvider;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.Map;
import java.util.logging.Level;

public class VideoDisplay extends CustomDisplay implements IInteractionHandler, IVarProvider
{

public static VideoDisplay modOrCreate(
 SerializedWidget w,
 IHPWidget exist,
 ITopOverlayPlane pgPlane,
 ITopOverlayPlane dsPlane
)
{
 String wigUid=w.getWigUid();
 // Reuse happens only for the same uid, and the cast requires that a widget with that uid is a
 // VideoDisplay.
 if ((exist!=null)&&(exist.getWigUid().equals(wigUid)))
  {
   // reuse
   VideoDisplay vd=(VideoDisplay)exist;
   mod(vd,w);
   return vd;
  }
 else
  {
   // create
   return create(wigUid,w,pgPlane,dsPlane);
  }
}

protected static VideoDisplay create(
 String wigUid,
 SerializedWidget w,
 ITopOverlayPlane pgPlane,
 ITopOverlayPlane dsPlane
)
{
 // dsNr, tileIdx and updateIdx must be present and numeric, or parseInt throws and no display is
 // made.
 int dsNr=Integer.parseInt(w.get("dsNr"));
 int tileIdx=Integer.parseInt(w.get("tileIdx"));
 int updateIdx=Integer.parseInt(w.get("updateIdx"));
 JSONObject ui=null;
 if (w.containsKey("params"))
  {
   String uiStr=w.get("params");
   JSONValue val=JSONParser.parseStrict(uiStr);
   // isObject gives null for JSON that is not an object, so such params are skipped by the null
   // check below.
   ui=val.isObject();
  }
 String mouseInteraction=w.get("mouse");
 // A missing mouse key gives null, which is passed as is to the interaction registrations.
 JSONObject mouseInteractionJson=mouseInteraction!=null?JSONParser.parseStrict(mouseInteraction).isObject():null;
 VideoDisplay nd=new VideoDisplay(wigUid,dsNr,tileIdx,updateIdx,mouseInteractionJson,pgPlane,dsPlane);

 if (ui!=null)
  nd.updateUi(ui);
 return nd;
}

protected static void mod(VideoDisplay nd,SerializedWidget w)
{
 JSONObject ui=null;
 if (w.containsKey("params"))
  {
   String uiStr=w.get("params");
   JSONValue val=JSONParser.parseStrict(uiStr);
   ui=val.isObject();
  }

 if (ui!=null)
  nd.updateUi(ui);
}

 protected VideoPanel vPanel;
 protected OverlayDisplay overlayDisplay;

 protected LocalUserInteraction loci;
 protected ITopOverlayPlane pgPlane;
 protected ITopOverlayPlane dsPlane;

 protected GlobalInteractionController controller=new GlobalInteractionController();

 protected JSONObject properties;

 protected Matrix savedDa2Di;

public VideoDisplay(
 String wigUid,
 int dsNr,
 int tileIdx,
 int updateIdx,
 JSONObject mouseInteraction,
 ITopOverlayPlane pgPlane,
 ITopOverlayPlane dsPlane
)
{
 super(wigUid,dsNr,tileIdx,updateIdx);
 // loci is built first because both interaction registrations below receive it.
 loci=new LocalUserInteraction(this,controller);
 this.pgPlane=pgPlane;
 this.dsPlane=dsPlane;

 sinkEvents(Event.ONCONTEXTMENU);

 // Touch-capable browsers get both mobile and standard interactions, others only the standard one;
 // the RenditionInfo objects are built before any updateProperties call, while properties is still
 // null.
 if (TouchEvent.isSupported())
  (new VideoInteractionMobile()).register(this,new RenditionInfo(uiPath,tilePath,this,properties),loci,mouseInteraction);
 (new VideoInteractionStandard()).register(this,new RenditionInfo(uiPath,tilePath,this,properties),loci,mouseInteraction);
}

/**
 * Setting the layer to null lets a later updateOverlays build a new one.
 */
@Override public void checkRemove()
{
 if (overlayDisplay!=null)
  {
   overlayDisplay.removeFromParent();
   overlayDisplay.clear();
   overlayDisplay=null;
  }
}

@Override
public void setPixelSize(int width,int height)
{
 super.setPixelSize(width,height);

 // The panel exists only after prefetchAndLoadImage; it is kept at the top-left and given the new
 // size.
 if (vPanel!=null)
  {
   setWidgetPosition(vPanel,0,0);
   vPanel.setPixelSize(width,height);
  }
}

@Override
public void setTotalSize(int width,int height)
{
 super.setTotalSize(width,height);
 resizeOverlays();
}

@Override // set scaleFactor, scaledWidth and scaledHeight
protected void updateScaleFactor()
{
 double oriWidth=totalWidth;
 double oriHeight=totalHeight;

 // The scale is fixed at 1, so the scaled size equals the total size cut to int, and overlays are
 // sized from it.
 scaleFactor=1;

 scaledWidth =(int)(scaleFactor*oriWidth);
 scaledHeight=(int)(scaleFactor*oriHeight);
}

@Override
public void resizeOverlays()
{
 if (overlayDisplay==null) return;
 overlayDisplay.resize(scaledWidth,scaledHeight);
}

@Override
public int getPageWidth()
{
 return pgPlane.getPageWidth();
}

@Override
public int getPageHeight()
{
 return pgPlane.getPageHeight();
}


int baseLeft,baseTop;
int offLeft,offTop;

@Override
public void setBaseOffsets(int left,int top)
{
 baseLeft=left;
 baseTop=top;
}

@Override
public void setOffsets(int left,int top)
{
 offLeft=left;
 offTop=top;
}

@Override
public int getOffLeft()
{
 // The final offset is base plus extra, e.g. base 100,0 with offset 5,10 gives 105,10.
 return baseLeft+offLeft;
}

@Override
public int getOffTop()
{
 return baseTop+offTop;
}

@Override
public synchronized void prefetchAndLoadImage(
 String url,
 int[] rec,
 JSONArray ovls,
 JSONObject cont,
 DelayedPainter dp
)
{
  // Each call drops any previous panel and builds a new one, because VideoPanel accepts only its
  // first URL; the stored play, loop and time state is applied at once.
  this.url=url;

  if (vPanel!=null)
  {
   vPanel.removeFromParent();
   vPanel=null;
  }

  vPanel=new VideoPanel(dsNr,getRenId());
  vPanel.setPixelSize(totalWidth,totalHeight);
  vPanel.setURL(url);
  vPanel.update(isPlaying,isLooping,moment);

  add(vPanel);
  setWidgetPosition(vPanel,0,0);
}

@Override
public DelayedPainterContext getDelayedContext()
{
 return null;
}

@Override public void updateProperties()
{
 if (overlayDisplay!=null)
  overlayDisplay.updateProperties();
}

@Override public void updateProperties(JSONObject info,String url)
{
 properties=info;
 if (overlayDisplay!=null)
  overlayDisplay.updateProperties(info);
 JSONValue o=info.get("ovls");
 // A missing ovls key becomes an empty array, which keeps or creates the overlay layer; only a
 // null list, as from a non-array value, can remove it.
 JSONArray ovls=o!=null?o.isArray():new JSONArray();
 updateOverlays(ovls,2,new DelayedPainter(this));

 JSONValue renCntVal=info.get("renCnt");
 if (renCntVal!=null)
 {
  JSONObject renCnt=renCntVal.isObject();
  // renCnt must contain pl, lo and tm: get gives null for a missing key and the chained calls then
  // throw. The state is stored even without a panel, so a later panel starts with it.
  isPlaying=renCnt.get("pl").isBoolean().booleanValue();
  isLooping=renCnt.get("lo").isBoolean().booleanValue();
  moment=renCnt.get("tm").isNumber().doubleValue();
  if (vPanel!=null)
   vPanel.update(isPlaying,isLooping,moment);
 }
}

public void updateUi(JSONObject ui)
{
}

@Override
public void setContextMenu(JSONObject contextMenu)
{
 loci.setContextMenu(contextMenu);
}


@Override protected void setContent(JSONObject renContent,byte[] content)
{
}

@Override
public void updateOverlays(JSONArray ovls,int ovlLayer,DelayedPainter dp)
{
 // Any failure while updating overlays is logged and swallowed, so the caller is not aborted.
 try
  {
   updateOverlaysSave(ovls,ovlLayer,dp);
  }
 catch (Throwable th)
  {
   ConsoleLog.log(Level.SEVERE,"Problem painting video overlays: "+th.getMessage());
  }
}

private void updateOverlaysSave(JSONArray ovls,int ovlLayer,DelayedPainter dp)
{
 // With a null list an existing layer is still updated and then removed once it holds no overlays.
 if (ovls==null)
  {
   if (overlayDisplay!=null)
    {
     overlayDisplay.updateOverlays(ovls,ovlLayer,controller,new RenditionInfo(uiPath,tilePath,this,properties),dp);
     if (overlayDisplay.isEmpty())
      {
       overlayDisplay.removeFromParent();
       overlayDisplay.clear();
       overlayDisplay=null;
      }
    }
   return;
  }
 if (overlayDisplay==null)
  {
   overlayDisplay=new OverlayDisplay(this,pgPlane,dsPlane,savedDa2Di,new RenditionInfo(uiPath,tilePath,this,properties));
   overlayDisplay.getElement().getStyle().setProperty("pointer-events","none"); // ignore all mouse events
   add(overlayDisplay,0,0);
   // A layer made after updateProperties gets the stored properties here, since updateProperties
   // reaches only an existing layer.
   if (properties!=null)
    overlayDisplay.updateProperties(properties);
  }
 else
  {
   setWidgetPosition(overlayDisplay,0,0);
  }
 // Resizing on every update keeps the layer matched to scaledWidth and scaledHeight.
 overlayDisplay.resize(scaledWidth,scaledHeight);
 overlayDisplay.updateOverlays(ovls,ovlLayer,controller,new RenditionInfo(uiPath,tilePath,this,properties),dp);
}

 @Override
 public ITopOverlayPlane getTopOverlayPlane()
 {
  return pgPlane;
 }


 @Override
 public Map<String,IOverlay> getOverlays(int ovlLayer)
 {
  // Gives null, not an empty map, when no overlay layer exists.
  if (overlayDisplay==null) return null;
  return overlayDisplay.getOverlays(ovlLayer);
 }


 /**
  * Overlay hit tests are not done here: hover does nothing, and down, move and up all report
  * false.
  */
 @Override public void checkOverlayMouseHover(int xPos,int yPos)
 {
 }

 @Override public boolean checkOverlayMouseDown(int xPos,int yPos,int button)
 {
  return false;
 }

 @Override public boolean checkOverlayMouseMove(int xPos,int yPos)
 {
  return false;
 }

 @Override public boolean checkOverlayMouseUp(int xPos,int yPos,int button)
 {
  return false;
 }

 @Override
 public void onBrowserEvent(Event event)
 {
  // forward the context menu as a right button click to the overlays
  if (((event.getTypeInt()&Event.ONCONTEXTMENU)>0)&&(overlayDisplay!=null))
   {
    // Down then up, in that order, so the overlay sees a whole click at the original screen and
    // client coordinates with no modifier keys.
    NativeEvent ni1=Document.get().createMouseDownEvent(1,event.getScreenX(),event.getScreenY(),event.getClientX(),event.getClientY(),false,false,false,false,2);
    overlayDisplay.getElement().dispatchEvent(ni1);
    NativeEvent ni2=Document.get().createMouseUpEvent(1,event.getScreenX(),event.getScreenY(),event.getClientX(),event.getClientY(),false,false,false,false,2);
    overlayDisplay.getElement().dispatchEvent(ni2);
   }

  // Every event, not only context menus, has its bubbling stopped and its default action
  // prevented, which also suppresses the browser menu, before the superclass handles it.
  event.cancelBubble(true);
  event.preventDefault();

  super.onBrowserEvent(event);
 }


@Override
public String resolve(String key)
{
 // Every key resolves to the same value: the panel's playing flag and current time, or NONE
 // without a panel.
 return vPanel!=null?vPanel.getInfoString():"NONE";
}


@Override
public String getRenId()
{
 // Null when properties are unset or lack renId; a renId that is not a string makes isString null
 // and throws.
 if (properties==null) return null;
 JSONValue val=properties.get("renId");
 if (val==null) return null;
 return val.isString().stringValue();
}


@Override
public String toString()
{
 return "[ VID "+uiPath+" "+tilePath+"]";
}

 /**
  * Last playback state read from renCnt, kept so a newly built panel starts in it.
  */
 protected boolean isPlaying;
 protected boolean isLooping;
 protected double moment;

}
