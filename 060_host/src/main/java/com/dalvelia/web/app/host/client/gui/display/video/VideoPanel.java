/*
 * Wraps a muted, autoplaying HTML video with controls and reports its play and pause changes as
 * events. The constructor attaches a VideoHandler to the element's media events through native
 * JavaScript; pause, playing and ended each send an action.video.play event to the rendition id,
 * carrying the command with the current playing flag and time. setURL must come before update,
 * which does nothing until a URL is set and then matches play, pause, loop and a rewind to zero to
 * the requested state.
 */
package com.dalvelia.web.app.host.client.gui.display.video;

import com.google.gwt.dom.client.Element;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.media.client.Video;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.host.client.wigs.IHPNoRemove;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

public class VideoPanel extends SimplePanel implements IHPNoRemove
{

public static void register(Video video,IVideoHandler handler)
{
 register(video.getElement(),handler);
}

private static native void register(Element element,IVideoHandler handler)
/*-{
 function callEventHandler(on)
 {
  return function()
  {
   $wnd.setTimeout(on,0);
  }
 }
 element.ontimeUpdate  = callEventHandler(function(){handler.@com.dalvelia.web.app.host.client.gui.display.video.IVideoHandler::onTimeUpdate()();});
 element.onseeked      = callEventHandler(function(){handler.@com.dalvelia.web.app.host.client.gui.display.video.IVideoHandler::onSeeked()();});
 element.onseeking     = callEventHandler(function(){handler.@com.dalvelia.web.app.host.client.gui.display.video.IVideoHandler::onSeeking()();});
 element.onended       = callEventHandler(function(){handler.@com.dalvelia.web.app.host.client.gui.display.video.IVideoHandler::onEnded()();});
 element.onpause       = callEventHandler(function(){handler.@com.dalvelia.web.app.host.client.gui.display.video.IVideoHandler::onPause()();});
 element.onplaying     = callEventHandler(function(){handler.@com.dalvelia.web.app.host.client.gui.display.video.IVideoHandler::onPlaying()();});
}-*/;

 protected Video video=Video.createIfSupported();

 protected String chNr;
 protected int dsNr;
 protected String renId;


public VideoPanel(int dsNr,String renId)
{
 this.dsNr=dsNr;
 this.renId=renId;

 setStylePrimaryName("video-panel");
 video.setStylePrimaryName("video-player");
 register(video,new VideoHandler());
 video.setAutoplay(true);
 add(video);

 video.setMuted(true);
 video.setAutoplay(true);
 video.setControls(true);
}

 boolean urlSet=false;

public void setURL(String url)
{
 // Only the first URL is taken and later calls are ignored, so a new source needs a new panel.
 if (urlSet) return;
 urlSet=true;
 video.setSrc(url);
}

public void update(boolean isPlaying,boolean isLooping,double moment)
{
 if (!urlSet) return;

 if (isPlaying && video.isPaused()) video.play();
 if ((!isPlaying)&&(!video.isPaused())) video.pause();
 // Rewinds only when the requested time is 0 and playback is stopped; no other moment value seeks.
 if ((moment==0)&&(!isPlaying)) video.setCurrentTime(moment);

 if (isLooping&&(!video.isLoop())) video.setLoop(true);
 if ((!isLooping)&&(video.isLoop())) video.setLoop(false);
}

public String getInfoString()
{
 // Playing flag, then current time, e.g. "true 12.5".
 return ""+(!video.isPaused())+" "+video.getCurrentTime();
}

protected class VideoHandler implements IVideoHandler
{

@Override public void onPause  (){sendEvent("PAUSE");}
@Override public void onPlaying(){sendEvent("PLAY");}
/**
 * Ending is reported as PAUSE, the same as a pause.
 */
@Override public void onEnded  (){sendEvent("PAUSE");}

@Override public void onSeeked(){} // do nothing when seek has finished
@Override public void onSeeking(){} // do nothing when seeking is performed
@Override public void onTimeUpdate(){} // do nothing when the time has been updated

} // class VideoHandler

protected void sendEvent(String cmd)
{
 JSONObject payload=new JSONObject();
 // The payload is the command followed by the info string, e.g. "PLAY true 3.2".
 payload.put("payload",new JSONString(cmd+" "+getInfoString()));
 IEvent e=EventManager.getInstance().createEvent("action.video.play");
 e.setDestination(renId);
 e.setDiscardInfo(EventDiscardInfo.Single);
 e.setPayload(payload);
 e.sendAsync();
}

} // class VideoPanel
