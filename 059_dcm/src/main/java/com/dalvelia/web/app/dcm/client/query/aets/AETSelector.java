package com.dalvelia.web.app.dcm.client.query.aets;

/**
 * Selection class to simplify the use of the selected AETs in the query application
 *
 */
public class AETSelector {

	protected String[] selectedAETs;
	
	
	/**
	 * Null yields an empty selection; otherwise a comma list such as "A,B" gives two entries.
	 */
	public AETSelector(String selAETs) {
		selectedAETs = new String[0];
		if(selAETs == null)
			return;
		
		selectedAETs = selAETs.split(",");
	}
	
	
	public boolean contains(String aet) {
		// Exact string match, so "ALL" matches only the display label, not "*".
		for(int p=0;p<selectedAETs.length;p++) {
			if(selectedAETs[p].equals(aet))
				return true;
		}
		return false;
	}
	
	
	public String getText() {
		StringBuilder buf = new StringBuilder();
		for(int p=0;p<selectedAETs.length;p++) {
			buf.append(selectedAETs[p]);
			if(p < selectedAETs.length - 1)
				buf.append(",");
		}
		return buf.toString();
	}
}
