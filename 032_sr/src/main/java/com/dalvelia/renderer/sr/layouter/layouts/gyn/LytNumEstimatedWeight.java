/*
 * Renders a numeric item whose child coded "121420" is shown as a parenthesized suffix rather than
 * counted as a child.
 */
package com.dalvelia.renderer.sr.layouter.layouts.gyn;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytNum;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Node;

public class LytNumEstimatedWeight extends LytNum {

	@Override
	public ILayouter getInstance() {
		return new LytNumEstimatedWeight();
	}

	@Override
	public String getAddOn() {

		ILayouter lyter = getChild( "121420" );
		// With no such child there is no suffix.
		if ( lyter == null )
			return null;
		return "(" + ((Code) lyter.getNode()).getCodeMeaning() + ")";
	}

	@Override
	public int getChildCount() {

		if ( childs == null || childs.isEmpty() )
			return 0;

		int cnt = 0;

		for ( int i=0; i<childs.size(); i++ ) {
			Node node = childs.get( i ).getNode();
			// Counts only children that have a node whose code is not "121420".
			if ( node != null && !"121420".equals( node.getConceptName().getCode() ) )
				cnt++;
		}

		return cnt;
	}
}
