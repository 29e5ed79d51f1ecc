package com.dalvelia.ui.sc;

import com.dalvelia.event.EventManager;
import com.dalvelia.ui.IDsWidget;
import com.dalvelia.ui.IWidget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Produces one capture for a set of display set widgets, either from a single display set or by
 * compositing all of them.
 */
public class DsTileMerger {

	protected String sessionId;
		
	public DsTileMerger() {
		sessionId = EventManager.getInstance().getSessionId();
	}
	
	/**
	 * Turns the 1-based number after "ds." into a 0-based index, so "ds.3" and "ds.3.x" both give
	 * 2; a non-numeric value throws NumberFormatException.
	 */
	private static int parseDsNr(String scope) {
		String dsNrStr = scope.substring(scope.indexOf("ds.") + "ds.".length());
		int idxTo = dsNrStr.indexOf(".");

		if (idxTo == -1) idxTo = dsNrStr.length();

		dsNrStr = dsNrStr.substring(0, idxTo);

		return Integer.parseInt(dsNrStr) - 1;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> merge(Map<String, Object> params, List<? extends IWidget> children) {
		
		// Only when a trafomapping is requested, the state is collected first on a copy without
		// the rendition and DICOM keys, so those outputs are not produced twice; only the
		// resulting trafomapping is copied back.
		if (params.containsKey("trafomapping")) {

			Map<String, Object> collectParams = new HashMap<String, Object>(params);
			
			collectParams.remove("rendition");
			collectParams.remove("rendition-exif");
			collectParams.remove("dcm-standard");
			collectParams.remove("dcm-setlive");
			
			collectStates(collectParams, children);
			params.put("trafomapping", collectParams.get("trafomapping"));
		}

		return mergeCaptures(params, children);
	}
	
	@SuppressWarnings("unchecked")
	protected void collectStates(Map<String, Object> params, 
		List<? extends IWidget> children) {

		String scope = (String) params.get("scope");

		if (scope.contains("ds.")) {
			
			int dsNr = parseDsNr(scope);
			
			// A display set number without a matching widget skips collection silently;
			// mergeCaptures reports it.
			IWidget wig = getWidgetForDsNr(children, dsNr + 1);
			if (wig != null) {
				
				wig.screenCapture(params);
			}
		}
		else {
			if (children.size() > 1) {
			
				SecondaryCaptureMerger.mergeDisplay(params, new DsTileLocationProvider(children), children);
			}
			else {
				// Assumes at least one child; an empty list throws.
				children.get(0).screenCapture(params);
			}
		}
	}
		
	/**
	 * Merge DisplaySet based widgets
	 * 
	 * @param params contains options like screencapture request options
	 * @param children list of available widgets
	 * @return merged or combined capture or <code>null</code> in case of error
	 */
	@SuppressWarnings({ "unchecked" })
	protected Map<String, Object> mergeCaptures(Map<String, Object> params, 
		List<? extends IWidget> children) {

		String scope = (String) params.get("scope");

		if (scope.contains("ds.")) {

			int dsNr = parseDsNr(scope);
			
			// Looks up by the widget's own display set number (1-based), not by list position, so
			// the index is converted back.
			IWidget wig = getWidgetForDsNr(children, dsNr + 1);
			if (wig == null) {
				
				System.out.println("{" + sessionId + "} SC: Error trying to access invalid DS index=[" + dsNr + "] displayset count=[" + children.size() + "]");
				return null;
			}
			return wig.screenCapture(params);
		}
				
		if (children.size() > 1) {
		
			return SecondaryCaptureMerger.mergeDisplay(params, new DsTileLocationProvider(children), children);
		}

		// if there is no coverage of the canvas, we need to composite as well
		if (DsTileLocationProvider.isFullCoverage(children.get(0)))
			return children.get(0).screenCapture(params);

		return SecondaryCaptureMerger.mergeDisplay(params, new DsTileLocationProvider(children), children);
	}
	
	/**
	 * Find the IDsWidget for the specified DisplaySet number
	 * 
	 * @param children list of (probably) matching widgets
	 * @param dsNr searched DisplaySet number
	 * @return matching widget or <code>null</code>
	 */
	protected static IWidget getWidgetForDsNr(List<? extends IWidget> children, int dsNr) {
		
		for (int i = 0; i < children.size(); i++) {

			IWidget child = children.get(i);

			// Every child must be an IDsWidget or the cast throws.
			if (((IDsWidget) child).getDsNr() == dsNr)
				return child;
		}
		return null;
	}
	
	/**
	 * Determines the size of the merged capture of the given widgets
	 * 
	 * @param children list of available widgets
	 */
	public int[] determineSize(List<? extends IWidget> children) {
		
		return SecondaryCaptureMerger.determineSize(new DsTileLocationProvider(children), children);
	}
}
