package com.dalvelia.ui.layout;

import com.dalvelia.renderer.links.Linked;
import com.dalvelia.ui.WidgetDescr;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * Helper methods, mostly due hanging protocol handling
 *
 */
public class RuntimeLayout {

	/** Default trafos in MPR */
	private static final String[] defMPR = new String[] { "vol.mpr.rot",
		"vol.mpr.trans",
		"vol.mpr.align",
		"vol.mpr.scaletofit"};
	
	/**
	 * Create a linking object from the given trafoLinking array
	 * 
	 * @param trafoLinking A new array will be build if null is given
	 * @param pgDesc Description of the page all that is done for
	 * @return The array (needed to make the effect of this being a constructor more obvious :))
	 */
	public static Object[] createLinking(Object[] trafoLinking, WidgetDescr pgDesc) {
		if (trafoLinking == null)
			trafoLinking = new Object[4];
		// Slot 0 is never written here, so a passed-in array keeps its own value there.
		trafoLinking[1] = defMPR;
		trafoLinking[2] = (String[][]) pgDesc.get("initsL");
		trafoLinking[3] = (String[][]) pgDesc.get("trafos");
		return trafoLinking;
	}
	
	/**
	 * Ensure the MPR defaults are set for the given index value
	 * 
	 * @param trafoLinking The linking structure
	 * @param pgDesc Description of the page all that is done for
	 * @param dsIdx The display set index value
	 */
	public static void setMPRDefault(Object[] trafoLinking, WidgetDescr pgDesc, int dsIdx) {
		String[][] ini = (String[][]) pgDesc.get("initsL");
		String[][] tra = (String[][]) pgDesc.get("trafos");
		// Does nothing when the page has neither inits nor trafos.
		if (ini != null || tra != null) {
			if (tra == null)
				pgDesc.put("trafos", tra = new String[ini.length][]);
			// A "DEFAULT" marker or a missing entry is replaced by the MPR defaults, and the
			// linked entry is set to the same list.
			if (tra[dsIdx] == null || "DEFAULT".equals(tra[dsIdx][0])) {
				/* Ensure we really have the default */
				((Linked[]) pgDesc.get("linked"))[dsIdx].setDefaultTrafos(defMPR);
				tra[dsIdx] = defMPR;
			}
		}
	}
	
	/**
	 * Update link constraints within the given widget description
	 * 
	 * @param pgDesc Description of the page all that is done for
	 * @param linkedDs The link data sets to put information onto
	 * @param dispSetSize The amount of display sets on a page
	 */
	public static void updateLinks(WidgetDescr pgDesc, List<DicomObject> linkedDs, int dispSetSize) {
		Linked   [] linked  = new Linked[dispSetSize];
		int      [][] update = new int    [dispSetSize][];
		String   [][] trafos = new String [dispSetSize][];
		int      [][] initsI = new int    [dispSetSize][];
		String   [][] initsL = new String [dispSetSize][];
		
		/* Prepare linked */
		for (int i = 0; i < linked.length; i++)
			linked[i] = new Linked();

		if (linkedDs != null) {
			for (int i = 0; i < linkedDs.size(); i++) {
				DicomObject l     = linkedDs.get(i);
				int[]       us    = l.getInts(7471638);
				int[]       ds    = l.getInts(7471640);
				// Private tags are resolved against the "DALVELIA-HANGING" creator. The iL values
				// are read through this same resolved tag, not iTag.
				String[]    ev    = l.getStrings(l.resolveTag(9764897, "DALVELIA-HANGING"));
				String[]    tr    = null;
				int         iTag  = l.resolveTag(9764899, "DALVELIA-HANGING");
				int[]       iI    = iTag > 0 ? l.getInts(iTag) : null;
				String[]    iL    = iTag > 0 ? l.getStrings(
				                    l.resolveTag(9764897, "DALVELIA-HANGING"))
				                  : null;
				/* Split event from trafos if there are any */
				if (ev != null) {
					// Only splits when at least one "trafo." entry exists; otherwise the events
					// are kept as they are.
					int e = 0;
					while (e < ev.length && !ev[e].startsWith("trafo."))
						e++;
					/* If there are any */
					if (e < ev.length) {
						List<String> evL = new ArrayList<String>();
						List<String> trL = new ArrayList<String>();
						for (e = 0; e < ev.length; e++)
							if (ev[e].startsWith("trafo.")) {
								trL.add(ev[e].substring("trafo.".length()));
							}
							else
								evL.add(ev[e]);
						ev = evL.toArray(new String[0]);
						tr = trL.toArray(new String[0]);
					}
				}
				if (ev == null && tr == null)
					ev = tr = new String[] {"DEFAULT"};
				/* Convert to internal and set events to process */
				if (us != null) {
					// When a source list exists, ds must also be present. The ds sets receive
					// trafos and the us sets receive events.
					for (int j = 0; j < ds.length; j++) {
						int idx = ds[j]-1;
						update[idx]  = ds;
						/* Set list of trafos */
						linked[idx].addTrafos(ds, tr);
						if (tr != null) trafos[idx] = tr;
					}
					for (int j = 0; j < us.length; j++) {
						int idx = us[j]-1;
						linked[idx].addEvents(us, ev);
					}
				}
				else {
					if (ds != null)
						for (int j = 0; j < ds.length; j++) {
							int idx = ds[j]-1;
							update[idx] = ds;
							linked[idx].addEvents(ds, ev);
							linked[idx].addTrafos(ds, tr);
							if (tr != null) trafos[idx] = tr;
						}
				}
				
				
				if (iI != null) {
					// These arrays are allocated above, so the null checks here and the guards
					// below never fire.
					if (initsI == null) initsI = new int[dispSetSize][];
					if (initsL == null) initsL = new String[dispSetSize][];
					for (int j = 0; j < iI.length; j++) {
						int idx = iI[j]-1;
						initsI[idx] = iI;
						initsL[idx] = iL;
					}
				}
			}
		}
		/* Store */
		pgDesc.put("linked", linked);
		pgDesc.put("update", update);
		if (trafos != null) pgDesc.put("trafos", trafos);
		if (initsI != null) pgDesc.put("initsI", initsI);
		if (initsL != null) pgDesc.put("initsL", initsL);
		
	}
	
	/**
	 * Update synchronization constraints within the given widget description
	 * 
	 * @param pgDesc Description of the page all that is done for
	 * @param linkedDs The link data sets to put information onto
	 * @param dispSetSize The amount of display sets on a page
	 */
	public static void updateSyncs(WidgetDescr pgDesc, List<DicomObject> linkedDs, int dispSetSize) {
		int[][] synced = new int[dispSetSize][];
		
		if (linkedDs != null)
			for (int i = 0; i < linkedDs.size(); i++) {
				// Items without this tag are skipped. A set listed
				// twice keeps the last group.
				int[] ds = linkedDs.get(i).getInts(7471634);
				if (ds != null)
				for (int j = 0; j < ds.length; j++)
					synced[ds[j]-1] = ds;
			}
		/* Store */
		pgDesc.put("synced", synced);
	}
	
}
