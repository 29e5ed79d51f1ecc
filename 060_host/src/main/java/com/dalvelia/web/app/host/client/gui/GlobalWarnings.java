/*
 * Keeps one list of global warning widgets stacked at the bottom-left of a parent panel, in sync
 * with globalmarkups overlays carried in rendition JSON. update(Rendition[]) strips those overlays
 * from the renditions and rebuilds the list when the globalWarnsState read from the first eligible
 * rendition changes. A parent must be set through setParent or setParentIfNone before warnings are
 * created or laid out, since both use it.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.host.shared.Rendition;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.logging.Level;

public class GlobalWarnings {
	private static GlobalWarnings instance = null;
	public static GlobalWarnings getInstance() {
		if( instance == null ) instance = new GlobalWarnings();
		return instance;
	}
	
	private GlobalWarnings() {
	}
	
	private ArrayList<GlobalWarning> warnings = new ArrayList<GlobalWarning>();
	private AbsolutePanel parent;
	/**
	 * Moving to a new parent detaches every warning before re-adding them all; passing the current
	 * parent does nothing.
	 */
	public void setParent( final AbsolutePanel parent ) {
		if( this.parent == parent ) return;
		// remove from old parent
		for( int i = 0; i < warnings.size(); i++ ) {
			warnings.get(i).remove();
		}
		this.parent = parent;
		// add to new parent
		for( int i = 0; i < warnings.size(); i++ ) {
			parent.add( warnings.get(i) );
		}
	}
	public void setParentIfNone( final AbsolutePanel parent ) {
		if( this.parent != null ) return;
		setParent(parent);
	}
	
	/**
	 * Stacks warnings upward from the parent's bottom edge, the first in the list lowest, with a 3
	 * px gap and 3 px left margin; for a 600 px parent and heights 40 and 30, y becomes 557 then
	 * 524.
	 */
	public void layout() {
		parent.getOffsetWidth();
		int h = parent.getOffsetHeight();
		int y = h;
		for( int i = 0; i < warnings.size(); i++ ) {
			GlobalWarning warn = warnings.get(i);
			int pw = warn.getW();
			int ph = warn.getH();
			y -= ph;
			y -= 3;
			int x = 3;
			parent.setWidgetPosition( warn, x, y );
			warn.setSize( pw + "px", ph + "px" );
			warn.layout();
		}
	}

    /**
     * Last globalWarnsState seen, -1 meaning none; an unchanged value skips the rebuild.
     */
    private int state = -1;


	public synchronized void update( final Rendition[] renditions ) {
	    boolean didProcess = false;
		for( int i = 0; i < renditions.length; i++ ) {
			JSONObject jsonContainer = JSONParser.parseStrict( renditions[i].getJSON() ).isObject();
			JSONObject jsonObj = null;
			JSONArray ovls = jsonContainer.containsKey("ovls") ? jsonContainer.get("ovls").isArray() : null;
			if( ovls != null ) {

				// check if ovls contain "markup.report"
				boolean isReport = false;
	            for( int j = 0; j < ovls.size(); j++ ) {
	                JSONObject ovl = ovls.get(j).isObject();
	                if( "markup.report".equals( ovl.get("type").isString().stringValue() ) ) {
	                    isReport = true;
	                    break;
	                }
	            }

	            // Report renditions are skipped entirely: their overlays keep any globalmarkups
	            // and they do not count towards didProcess.
	            if( isReport == false ) {


			    	// Each globalmarkups entry is nulled in place; if several exist, the last one
			    	// becomes jsonObj.
			    	for( int j = 0; j < ovls.size(); j++ ) {
			    		JSONObject ovl = ovls.get(j).isObject();
			    		if( "globalmarkups".equals( ovl.get("type").isString().stringValue() ) ) {
			    			jsonObj = ovl;
			    			ovls.set(j, null);
			    		}
			    	}

			    	// update rendition without globalmarkups
			    	if( jsonObj != null ) {
				    	// Compacts the array by copying non-null entries to consecutive indices,
				    	// then writes the JSON back so the rendition no longer holds the
				    	// globalmarkups overlay.
				    	JSONArray newOvls = new JSONArray();
				    	int o = 0;
				    	for( int j = 0; j < ovls.size(); j++ ) {
				    		JSONValue ovl = ovls.get(j);
				    		if( ovl != null ) {
				    			newOvls.set( o++, ovl );
				    		}
				    	}
				    	jsonContainer.put( "ovls", newOvls );
				    	renditions[i].setJSON( jsonContainer.toString() );
			    	}


                    // Only the first non-report rendition with an ovls array decides the state; if
                    // it has no globalmarkups the state is -1, which clears all warnings when a
                    // previous state was set.
                    if (!didProcess) {
                        didProcess = true;
                        JSONNumber jsonState = jsonObj != null && jsonObj.containsKey("globalWarnsState") ? jsonObj
                                .get("globalWarnsState").isNumber() : null;
                        int state = jsonState != null ? (int) jsonState.doubleValue() : -1;
                        if (this.state == state) {
                            // nothing to do
                        } else {
                            this.state = state;
                            update(jsonObj);
                        }
                    }


	            }

			}
		}
	}
	
	/**
	 * Mark-and-sweep: every warning is marked, each entry in globalWarns unmarks its reused or new
	 * widget, and those still marked are removed before a final layout.
	 */
	private void update( JSONObject jsonObj ) {
		for( int i = 0; i < warnings.size(); i++ ) {
			warnings.get(i).setMarkedForRemove(true);
		}

		JSONArray jsonGlobalWarns = jsonObj != null && jsonObj.containsKey("globalWarns") ? jsonObj.get("globalWarns").isArray() : null;
		if( jsonGlobalWarns != null ) {
			int n = jsonGlobalWarns.size();
			for( int i = 0; i < n; i++ ) {
				JSONObject jsonWarn = jsonGlobalWarns.get(i).isObject();
				String chan = jsonWarn.get("chan").isString().stringValue();
				String id = jsonWarn.get("id").isString().stringValue();
				String msg = jsonWarn.containsKey("msg") ? jsonWarn.get("msg").isString().stringValue() : null;
				boolean closeable = jsonWarn.containsKey("closeable") ? jsonWarn.get("closeable").isBoolean().booleanValue() : false;
				JSONObject action = jsonWarn.containsKey("action") ? jsonWarn.get("action").isObject() : null;				
				GlobalWarning warn = addOrReuseWarning( chan, id, msg, closeable, action );
				warn.setMarkedForRemove(false);
			}
		}
		
		for( int i = 0; i < warnings.size(); i++ ) {
			if( warnings.get(i).isMarkedForRemove() ) {
				removeWarning( i );
				i--;
			}
		}
		
		layout();
	}
	
	/**
	 * Reuse matches on id alone, so a later entry with the same id but another chan, msg or action
	 * returns the existing widget unchanged.
	 */
	private GlobalWarning addOrReuseWarning( String chan, String id, String msg, boolean closeable, JSONObject action ) { // TODO factory
		for( int i = 0; i < warnings.size(); i++ ) {
			GlobalWarning warn = warnings.get(i);
			if( warn.getId().equals( id ) ) {
				return warn;
			}
		}
		
		GlobalWarning warn;
		// Two ids map to dedicated subclasses built from chan alone, ignoring msg, closeable and
		// action; any other id uses the JSON fields.
		if( "MonNotCalib".equals( id ) ) {
			warn = new GlobalWarningMonNotCalib( chan );
		} else if( GlobalWarningNoDiag.ID.equals( id ) ) {
			warn = new GlobalWarningNoDiag( chan );
		} else {
			warn = new GlobalWarning( chan, id, msg, closeable, action );
		}
		warnings.add( warn );
		parent.add( warn );
		return warn;
	}
	
	private void removeWarning( int i ) {
		warnings.get(i).remove();
		warnings.remove(i);
		layout();
	}
	
	protected static final void log(final Object o) {
		ConsoleLog.log(Level.SEVERE, GlobalWarnings.class.getSimpleName() + ": " + o);
	}
	
}
