package com.dalvelia.web.maintenance.client.internal.statistics;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.maintenance.client.internal.ExpandBtn;
import com.dalvelia.web.maintenance.client.internal.LineSubable;
import com.dalvelia.web.maintenance.client.internal.RefreshBtn;
import com.dalvelia.web.maintenance.client.internal.statistics.handler.StatisticsArcHandler;
import com.dalvelia.web.maintenance.client.internal.statistics.handler.StatisticsExpHandler;
import com.dalvelia.web.maintenance.client.internal.statistics.handler.StatisticsShared;

import java.util.Iterator;

public class StatisticsClient extends LineSubable {
	

	
	/** Tells, if a device is alive (key "alive"). */
	protected boolean alive;
	
	/** Expands/collapses the property panel. */
	protected ExpandBtn propExpand;
	
	/** Displays the device name. */
	protected Label propName;
	
	/** Displays the existing state of the device. */
	protected FlowPanel propArc;
	
	/** Possible to refresh icons here. */
	protected RefreshBtn propRefresh;
	
	protected StatisticsArcHandler hanArc;
	protected StatisticsExpHandler hanExp;
	
	public StatisticsClient() {		
		propExpand = new ExpandBtn(false);
		propName = new Label();
		propName.setStylePrimaryName("prop-id-ed");
		propArc = new FlowPanel();
		propArc.setStylePrimaryName("prop-sta-arc");
		propRefresh = new RefreshBtn("m.staRefresh", "systemRefresh.png", true);
		
		main.add(propExpand);
		main.add(propName);
		main.add(propArc);
		main.add(propRefresh);
		
		propExpand.setTitle("Expand AS deployments");
		propArc.setTitle("Expand Archive Statistics");
		
		StatisticsShared hanShared = new StatisticsShared(this, main);
		hanArc = new StatisticsArcHandler(hanShared, propArc);
		hanExp = new StatisticsExpHandler(hanShared, propExpand);
		
		setSub(new StatisticsClientSubs());
	}
	
	@Override
	public void update(JSONObject client){
		super.update(client);
		
		String val = getName();
		if (!val.equals(propName.getText())) {
			propName.setText(val);
		}
		
		/*
		 * Combine the statistics into a single object.
		 * Format:
		 * <pre>
		 *  "ass" : {
		 *  	"ASTEST1": {
		 *  		"typ" : "ass",
		 *  		"sta" : { },
		 *  		"exp" : { },
		 *  	},
		 *  	"ASTEST2": {
		 *  		"typ" : "ass",
		 *  		"sta" : {
		 *          	"arc" : {
		 *          		"AETMYSTORE" : {
		 *          			< content of arc of one AE >
		 *          		}
		 *          	}
		 *  		},
		 *  		"exp" : { },
		 *  	},
		 *  },
		 *  </pre>
		 */
		final JSONObject ass = client.get("ass").isObject();
		// The AS name is passed on only when exactly one AS is present; with several, null is
		// passed.
		final String as = ass.size() == 1 ? ass.keySet().iterator().next() : null;
		final JSONObject combined = combineStatistics(ass);
		
		// Handlers receive the id first, then their data.
		propRefresh.update(id, null);
		// Null when arc is absent or ambiguous.
		hanArc.update(id, resolveAs(combined, "arc"));
		hanExp.update(id, as);
		
		// conflicting entries are empty objects without "sta"
		if (combined.containsKey("arc") && combined.get("arc").isObject().containsKey("sta")) {
			hanArc.update(combined.get("arc").isObject().get("sta").isObject());
		}
		hanExp.update(ass);
	}
	
	/**
	 * Combine the statistics into a single object.
	 * If more than 1 AS provides the same key, the resulting object will contain an empty sub-object for it.
	 * 
	 * Format:
	 * <pre>
	 *  "ass" : {
	 *  	"ASTEST1": {
	 *  		"typ" : "ass",
	 *  		"sta" : { },
	 *  		"exp" : { },
	 *  	},
	 *  	"ASTEST2": {
	 *  		"typ" : "ass",
	 *  		"sta" : {
	 *          	"arc" : {
	 *          		"AETMYSTORE" : {
	 *          			< content of arc of one AE >
	 *          		}
	 *          	}
	 *  		},
	 *  		"exp" : { },
	 *  	},
	 *  },
	 *  </pre>
	 * 
	 * @param ass
	 * @return
	 */
	private JSONObject combineStatistics(JSONObject ass) {
		final JSONObject combst = new JSONObject();
		
		Iterator<String> itrAss = ass.keySet().iterator();
		while (itrAss.hasNext()) {
			String keyAss = itrAss.next();
			
			JSONObject objAss = ass.get(keyAss).isObject();
			// An AS without "sta" contributes nothing.
			JSONValue valSta = objAss.get("sta");
			if (valSta == null) {
				continue;
			}
			
			JSONObject objSta = valSta.isObject();
			Iterator<String> itrSta = objSta.keySet().iterator();
			while (itrSta.hasNext()) {
				String keySta = itrSta.next();
				
				JSONObject sta = objSta.get(keySta).isObject();
				// Empty statistics are skipped, so they never count as a conflict with another AS.
				if (sta.size() == 0) {
					continue;
				}
				
				// Each entry also records which AS provided it, as read back by resolveAs.
				JSONObject add = new JSONObject();
				add.put("sta", sta);
				add.put("ass", new JSONString(keyAss));
				
				// On a second provider the entry is replaced by an empty object; a third provider
				// finds the key again and keeps it empty.
				if (combst.containsKey(keySta)) {
					// another manager provides different data --> ignore the same content of this key
					combst.put(keySta, new JSONObject());
				} else {
					combst.put(keySta, add);
				}
			}
		}
		
		return combst;
	}
	
	/**
	 * If a single AS for one device exists, return it.
	 * @param combined
	 * @param device
	 * @return
	 */
	private String resolveAs(JSONObject combined, String device) {
		// Any missing step yields null rather than an error, but a non-string "ass" would still
		// throw.
		if (combined == null) {
			return null;
		}
		
		final JSONValue devVal = combined.get(device);
		if (devVal == null) {
			return null;
		}
		
		final JSONObject devObj = devVal.isObject();
		if (devObj == null) {
			return null;
		}
		
		final JSONValue asVal = devObj.get("ass");
		if (asVal == null) {
			return null;
		}
		
		return asVal.isString().stringValue();
	}

}
