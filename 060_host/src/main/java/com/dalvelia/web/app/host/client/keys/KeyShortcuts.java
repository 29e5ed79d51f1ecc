/*
 * Listens to keydown and keyup on the whole document. Shift turns the live-sync hover action on
 * while it is held. On release, other keys are looked up in a JSON mapping from key code to e, d
 * and p strings. A single shared instance keeps the registered rendition displays, the index of
 * the one with visual focus, and focusDsNr and focusIbxNr, which moveFocus and the shortcut
 * resolvers read. Displays should be registered after init, because init clears the list.
 */
package com.dalvelia.web.app.host.client.keys;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Event;
import com.dalvelia.web.app.host.client.gui.HoverAction;
import com.dalvelia.web.app.host.client.gui.display.rendition.RenditionDisplay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.EventAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles global keyboard shortcuts and moves the focus between
 * the registered rendition displays.
 */
public class KeyShortcuts
{

	private static KeyShortcuts sc = new KeyShortcuts();

	public static KeyShortcuts getInstance() { return sc; }

	protected JSONObject actionMapping;
	protected List<RenditionDisplay> renDisps = new ArrayList<RenditionDisplay>();
	protected int currDisp = 0;
	protected int focusDsNr = 1, focusIbxNr = 1;
	
	protected KeyShortcuts()
	{
		register();
	}
	
	/**
	 * The deferred grabFocus runs after this method returns. It therefore focuses the first
	 * display registered by then, not one from before the clear.
	 */
	public void init()
	{
		register();
		grabFocus();
		renDisps.clear();
		currDisp = 0;
	}
	
	public void registerDisplay(RenditionDisplay renDisp)
	{
		renDisps.add(renDisp);
	}
	
	public void setActionMapping(JSONObject actionMapping)
	{
		this.actionMapping = actionMapping;
	}
	
	public void setFocusDsNr(int dsNr)
	{
		focusDsNr = dsNr;
	}
	
	public int getFocusDsNr() { return focusDsNr; }
	
	public void setFocusIbxNr(int ibxNr)
	{
		focusIbxNr = ibxNr;
	}
	
	public int getFocusIbxNr() { return focusIbxNr; }

	public void hideVisualFocus()
	{
		if(currDisp >= 0 && currDisp < renDisps.size()) renDisps.get(currDisp).hideFocus();
	}

	public void grabFocus()
	{
		// deferred, so the focus is claimed after the current event loop.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
		{
			
			@Override
			public void execute()
			{
				setDocFocus();
				if(renDisps.size() > 0) renDisps.get(0).setFocus(true);
			}
		});
		
	}

	protected native static void setDocFocus()/*-{
		if($doc.body) $doc.body.focus();
	}-*/;
	
	private boolean registered = false;

	/**
	 * The constructor and init both call this. The flag keeps the document listeners from being
	 * added twice, which would handle every key twice.
	 */
	protected void register()
	{
		if(registered) return;
		registered=true;
		registerNative();
	}

	private native static void registerNative()/*-{
		$doc.addEventListener('keydown', function($evt) { 
			@com.dalvelia.web.app.host.client.keys.KeyShortcuts::onKeyDown(Lcom/google/gwt/user/client/Event;)($evt);
		}, false);
		$doc.addEventListener('keypress', function($evt) { 
			@com.dalvelia.web.app.host.client.keys.KeyShortcuts::onKeyPress(Lcom/google/gwt/user/client/Event;)($evt);
		}, false);
		$doc.addEventListener('keyup', function($evt) { 
			@com.dalvelia.web.app.host.client.keys.KeyShortcuts::onKeyUp(Lcom/google/gwt/user/client/Event;)($evt);
		}, false);
	}-*/;

	private static void onKeyDown(Event event)
	{
		if(sc.onKeyDown(event.getKeyCode()))
			event.stopPropagation();
	}

	private static void onKeyPress(Event event)
	{
	}

	private static void onKeyUp(Event event)
	{
		if(sc.onKeyUp(event.getKeyCode()))
			event.stopPropagation();
	}
	
	protected int lastCode = -1;
	
	/**
	 * Returns true when the key is consumed. lastCode stays set until keyup resets it to -1, so
	 * auto-repeat is ignored, while a held shift keeps being consumed.
	 */
	protected boolean onKeyDown(int code)
	{
		//as long as the same key is pressed do nothing
		if(code==lastCode)
		{ if(code==16) return true; else return false; }
		lastCode = code;
		
		if(code==16) //shift
		{
			//enable live sync
			EventAction action = new EventAction("action.livesync", null, "", true, false, true, null, null);
			HoverAction.getInstance().enableHoverAction(action);
			return true; // and stop propagation.
		}
		return false;
	}
	
	protected boolean onKeyUp(int code)
	{
		lastCode = -1;
		if(code==16) //shift
		{
			
			//disable hover control
			HoverAction.getInstance().disableHoverAction();
			return true;
		}
		// Keys with no mapping, or any key before setActionMapping, are ignored. Lookup uses the
		// decimal code as a string, so code 65 is looked up as "65".
		if(actionMapping==null) return false;
		String lookup = code+"";
		JSONValue actionVal = actionMapping.get(lookup);
		if(actionVal==null) return false;
		JSONObject action = actionVal.isObject();
		String e = action.get("e").isString().stringValue();
		String d = action.get("d").isString().stringValue();
		String p = action.get("p").isString().stringValue();
		
		// A non-empty d means the [var:...] placeholders in all three strings are resolved first.
		// For example, [var:dsNr] becomes focusDsNr. The action then fires with focusIbxNr.
		if(!d.isEmpty())
		{
			e = ShortcutResolver.getInstance().resolve(e);
			d = ShortcutResolver.getInstance().resolve(d);
			p = ShortcutResolver.getInstance().resolve(p);
			EventAction evt = new EventAction(e, d, p, false, false, false, null, null);
			evt.single(0, 0, getFocusIbxNr(), 1);
		}
		else if(e.equals("local.focus.next"))
		{
			moveFocus(true);
		}
		else if(e.equals("local.focus.back"))
		{
			moveFocus(false);
		}
		
		//we don't want to stop propagation. Let other event handlers handle this event as well.
		return false;
	}
	/**
	 * Cycles the focus with wrap-around and stores the new display's dsNr. With three displays at
	 * index 0, going back gives (0-1)%3 = -1, which is corrected to 2. Going forward from 2 gives
	 * 3%3 = 0. With one display nothing changes.
	 */
	protected RenditionDisplay moveFocus(boolean forward)
	{
		int add = forward?1:-1;
		int old = currDisp;
		currDisp = (currDisp + add) % renDisps.size();
		if(currDisp < 0) currDisp += renDisps.size();
		if(old != currDisp)
		{
			renDisps.get(old).hideFocus();
			renDisps.get(currDisp).showFocus();
			focusDsNr = renDisps.get(currDisp).getDsNr();
		}
		return renDisps.get(currDisp);
	}



}
