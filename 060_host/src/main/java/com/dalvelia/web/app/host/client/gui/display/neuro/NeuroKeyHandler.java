/*
 * Page-wide keyboard hook. A static initializer registers one native preview handler that sees
 * every keydown, keyup and keypress and relays key codes or character codes to each registered
 * instance. Each constructor adds its instance to a static list and dispose removes it, so an
 * instance that is never disposed keeps receiving keys and stays referenced. Subclasses override
 * the empty callbacks they need.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.user.client.Event;

import java.util.ArrayList;

public class NeuroKeyHandler {
	private static final ArrayList<NeuroKeyHandler> handlers = new ArrayList<NeuroKeyHandler>();
	static {
		Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
		    @Override
		    public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
		        if (event.getNativeEvent().getType().equals("keydown")) {
		            Event e = Event.as(event.getNativeEvent());
		            fireKeyDown(e.getKeyCode());
		        }
		        else if (event.getNativeEvent().getType().equals("keyup")) {
		            Event e = Event.as(event.getNativeEvent());
		            fireKeyUp(e.getKeyCode());
		        }
		        else if (event.getNativeEvent().getType().equals("keypress")) {
		            Event e = Event.as(event.getNativeEvent());
		            // A keypress is reported by its character code, passed both as a char and as
		            // the int code.
		            fireKeyChar((char)e.getCharCode(), e.getCharCode());
		        }
		    }});
	}
	private final static void add(NeuroKeyHandler handler) {
		handlers.add(handler);
	}
	private final static void remove(NeuroKeyHandler handler) {
		synchronized(handlers) {
			handlers.remove(handler);
		}
	}
    private final static void fireKeyDown(int keyCode) {
   		synchronized(handlers) {
	    	for (int i=0; i<handlers.size(); i++) {
	    		handlers.get(i).onKeyDown(keyCode);
	    	}
    	}
	}
    private final static void fireKeyUp(int keyCode) {
   		synchronized(handlers) {
	    	for (int i=0; i<handlers.size(); i++) {
	    		handlers.get(i).onKeyUp(keyCode);
	    	}
    	}
	}
	private final static void fireKeyChar(char keyChar, int keyCharUnicode) {
		synchronized(handlers) {
			for (int i=0; i<handlers.size(); i++) {
				handlers.get(i).onKeyChar(keyChar, keyCharUnicode);
			}
		}
	}
	
	public NeuroKeyHandler() {
		add(this);
	}
	
	public void dispose() {
		remove(this);
	}
	
	public void onKeyDown(int keyCode) {
	}
	public void onKeyUp(int keyCode) {			
	}
	public void onKeyChar(char keyChar, int keyCharUnicode) {			
	}
	
}
