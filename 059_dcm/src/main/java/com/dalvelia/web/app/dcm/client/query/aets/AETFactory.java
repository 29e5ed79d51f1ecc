/*
 * Stores the user's AET selection in the cookie dalvelia.query.aets as a comma-separated list,
 * with "*" standing for all nodes, behind one shared instance. getQueryParam and rePersist read
 * the cookie, while toggle and correctCookie rewrite it through decomposeString and composeString.
 * The available field caches the server's AET list.
 */
package com.dalvelia.web.app.dcm.client.query.aets;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Cookies;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The factory class is used to manage the cookie for user selected aets in query.
 *
 */
public class AETFactory {
	
	public static final String Default = "DEFAULT";
	public static final String All = "ALL";
	
	
	protected static final AETFactory instance = new AETFactory();
	
	
	public static AETFactory getInstance() {
		return instance;
	}
	
	
	/**
	 * Cached server AET list; while it is null, the query node chooser fetches the list instead.
	 */
	protected JSONArray available;
	
	//****************************************************
	
	public String getQueryParam(boolean first, String aet) {

		// If ae title was given. Take it.
		String aets = (aet != null ? aet : Cookies.getCookie("dalvelia.query.aets"));
	
		// An explicit aet wins over the cookie, and with neither no parameter is added. Example:
		// first true with cookie "A,B" gives "?aets=A,B"; aet "ALL" with first false gives
		// "&aets=*".
		if(aets == null || aets.isEmpty())
			return "";
		else {
			// If to fetch all - replace identifier
			aets = (All.equals(aets) ? "*" : aets);
			return new StringBuilder((first ? "?" : "&")).append("aets").append("=").append(aets).toString();
		}
	}
	
	//****************************************************
	
	public String rePersist() {
		// A missing or empty cookie becomes DEFAULT, "*" becomes ALL, and any other list is
		// returned unchanged; the cookie is never written here.
		String aets = Cookies.getCookie("dalvelia.query.aets");
		if(aets == null || aets.isEmpty())
			aets = Default;
		else if(aets.equals("*"))
			aets = All;
		
		return aets;
	}
	
	//****************************************************
	
	protected void persist(String aets) {
		Cookies.setCookie("dalvelia.query.aets", aets);
	}
	
	//****************************************************
	
	/**
	 * Function to check if the currently active aets
	 * are still existend in the current list.
	 * Returns whether the AETs cookie has been corrected (sth misssign)
	 * **/
	public boolean correctCookie(JSONArray aets) {
		String curr = Cookies.getCookie("dalvelia.query.aets");
		if(curr == null || curr.isEmpty())
			return false;
		Set<String> aetsLookup = new HashSet<String>();
		for(int p=0;p<aets.size();p++) {
			JSONObject aet = aets.get(p).isObject();
			aetsLookup.add(aet.get("name").isString().stringValue());
		}
		
		boolean corrected = false;
		List<String> currs = decomposeString(curr);
		for(int p=0;p<currs.size();p++) {
			// Drops selected names that are absent from the server list but keeps "*"; p--
			// revisits the slot the next entry shifted into. Example: "A,X,*" with available [A]
			// becomes "A,*".
			if(!"*".equals(currs.get(p)) && !aetsLookup.contains(currs.get(p))) {
				currs.remove(p);
				p--;
				corrected = true;
			}
		}
		
		if(corrected) {
			curr = composeString(currs);
			persist(curr);
		}
		
		return corrected;
	}
	
	//****************************************************
	
	/**
	 * Function to toggle a givven aet on/off. 
	 * @param aet 
	 */
	public void toggle(String aet) {
		String curr = Cookies.getCookie("dalvelia.query.aets");
		// With no selection the value is stored as is, so a first toggle of "*" selects all.
		if(curr == null || curr.isEmpty()) {
			persist(aet);
		}
		else {
			// Any stored value containing "*" clears to an empty selection; otherwise the value
			// becomes just "*", dropping single names.
			if("*".equals(aet)) {
				// Toggle all
				curr = (curr.contains("*") ? "" : "*");
				persist(curr);
			} else {
				List<String> currs = decomposeString(curr);
				if(currs.contains(aet))
					currs.remove(aet);
				else
					currs.add(aet);
				// Choosing a single node always leaves wildcard mode. Example: "*" toggled with
				// "A" gives "A"; "A,B" toggled with "A" gives "B".
				currs.remove("*");
				curr = composeString(currs);
				persist(curr);
			}
		}
	}
	
	//****************************************************
	
	private List<String> decomposeString(String curr) {
		String[] curra = curr.split(",");
		List<String> currs = new ArrayList<String>();
		for(int p=0;p<curra.length;p++) {
			currs.add(curra[p]);
		}
		return currs;
	}
	
	//****************************************************
	
	private String composeString(List<String> currs) {
		String curr = "";
		// Joins with commas and no trailing separator; an empty list yields "".
		for(int p=0;p<currs.size() - 1;p++)
			curr += currs.get(p) + ",";
		if(currs.size() > 0)
			curr += currs.get(currs.size() - 1);
		return curr;
	}

	//****************************************************

	public JSONArray getAvailable() {
		return available;
	}

	//****************************************************

	public void setAvailable(JSONArray available) {
		this.available = available;
	}
}
