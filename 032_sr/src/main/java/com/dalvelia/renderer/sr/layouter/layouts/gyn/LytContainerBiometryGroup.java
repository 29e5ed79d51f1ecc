/*
 * Renders a group of biometry measurements as an HTML table placed after the header and the other
 * child renderers. contentToHtml walks each child node coded "125005" and builds one
 * BiometryGroupEntry row per group from that group's numeric children. It then writes all rows
 * into a single table. childsToHtml skips the renderers for those same group nodes, so each group
 * appears only once, in the table.
 */
package com.dalvelia.renderer.sr.layouter.layouts.gyn;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LytContainerBiometryGroup extends LytContainer {

	/**
	 * One table row; every field that gets set holds text already passed through
	 * toPdfCompatibleHtml.
	 */
	protected static class BiometryGroupEntry {

		protected String measurement;
		protected String value;
		protected String unit;
		protected String method;
		protected String age;

		public void appendEntry( StringBuilder sb ) {

			sb.append( "  <tr>" );
			sb.append( "    <td class=\"r-td-ver\">" );
			sb.append( measurement );
			sb.append( "    </td>" );
			sb.append( "    <td class=\"r-td-ver\">" );
			sb.append( value );
			sb.append( "    </td>" );
			sb.append( "    <td class=\"r-td-ver\">" );
			sb.append( unit );
			sb.append( "    </td>" );
			sb.append( "    <td class=\"r-td-ver\">" );
			sb.append( method );
			sb.append( "    </td>" );
			// The age cell is written only when the group had an age element, so rows without one
			// carry four cells instead of five.
			if ( age != null ) {
				sb.append( "    <td class=\"r-td-ver\">" );
				sb.append( age );
				sb.append( "    </td>" );
			}
			sb.append( "  </tr>" );
		}
	}

	@Override
	public ILayouter getInstance() {
		return new LytContainerBiometryGroup();
	}

	@Override
	public void toHtml( StringBuilder sb ) {

		headerToHtml( sb );
		childsToHtml( sb );
		contentToHtml( sb );
	}

	@Override
	protected void contentToHtml( StringBuilder sb ) {

		List<BiometryGroupEntry> entries = new ArrayList<BiometryGroupEntry>();

		Iterator<Node> itrGrp = node.getChildren( "125005" );
		while ( itrGrp.hasNext() ) {

			Node           grp   = itrGrp.next();
			BiometryGroupEntry entry = new BiometryGroupEntry();

			Iterator<Node> itrEle = grp.getChildren();
			// Every child of a group is cast to Num; each non-age child overwrites the measurement
			// fields, so with several such children the last one wins.
			while ( itrEle.hasNext() ) {
				Num ele = (Num) itrEle.next();

				if ( "18185-9".equals( ele.getConceptName().getCode() ) ) {
					entry.age = toPdfCompatibleHtml( ele.getValue() + " " + ele.getUnitAbbr() );
				}
				else {

					entry.measurement = toPdfCompatibleHtml( ele.getConceptName().getMeaning() );
					entry.value       = toPdfCompatibleHtml( ele.getValue() + "" );
					entry.unit        = toPdfCompatibleHtml( ele.getUnitAbbr() );

					Code derivation = (Code) ele.getChild( "121401" );
					// Without a "121401" child the method field is left unset for this entry.
					if ( derivation != null )
						entry.method = toPdfCompatibleHtml( derivation.getCodeMeaning() );
				}
			}
			entries.add( entry );
		}

		sb.append( "<table class=\"r-table-ver\">" );
		sb.append( "  <th>" );
		sb.append( "  </th>" );
		for ( int i=0; i<entries.size(); i++ )
			entries.get( i ).appendEntry( sb );
		sb.append( "</table>" );
	}
	
	@Override
	protected void childsToHtml( StringBuilder sb ) {

		if ( childs == null )
			return;

		for ( int i=0; i<childs.size(); i++ ) {
			ILayouter child = childs.get( i );
			if ( child.isVisible() ) {
				Node node = child.getNode();
				// Children without a node are rendered normally; group nodes coded "125005" are
				// left to contentToHtml.
				if ( node == null || !"125005".equals( node.getConceptName().getCode() ) )
					child.toHtml( sb );
			}
		}
	}
}
