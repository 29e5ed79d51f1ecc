/*
 * Callbacks that VideoPanel's native register attaches to a video element's playback events.
 */
package com.dalvelia.web.app.host.client.gui.display.video;

public interface IVideoHandler
{

public void onPause();
public void onPlaying();
public void onEnded();
public void onSeeked();
public void onSeeking();
public void onTimeUpdate();

}
