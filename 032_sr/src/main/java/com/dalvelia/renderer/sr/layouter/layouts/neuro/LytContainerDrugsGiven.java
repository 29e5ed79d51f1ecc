/*
 * Lays out drug entries as a horizontal table. Each child container carrying the drug concept adds
 * its product identifier and dosage as cells keyed by its id. Any other child goes through the
 * normal container handling.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytCode;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.layouter.layouts.LytNum;
import com.dalvelia.renderer.sr.util.Table;
import com.dalvelia.sr.Codes;

public class LytContainerDrugsGiven extends LytContainer {

	public LytContainerDrugsGiven() {
	}

	@Override
	public ILayouter getInstance() {
		return new LytContainerDrugsGiven();
	}

	@Override
	protected void add( LytContainer child ) {

		if ( child.getNode().getConceptName().getSchema().equals( Codes.VA.Drug.S ) &&
			 child.getNode().getConceptName().getCode().equals( Codes.VA.Drug.C ) ) {

			setTableSettings( "DRUG", Table.Orientation.HOR, Table.Model.MULTIPLE_VALUES );

			String id = child.getId();

			LytCode prodId = (LytCode) child.getChild( Codes.DCM.DrugProductIdentifier.C );
			LytNum dosage  = (LytNum)  child.getChild( Codes.SCT.Dosage.C );

			addToTable( Table.Align.LEFT,  "Product ID", id, toPdfCompatibleHtml( prodId.getVal() ) );		
			addToTable( Table.Align.RIGHT, "Dosage",     id, toPdfCompatibleHtml( dosage.getVal() ) );
			
			// The drug child is hidden with setVisible(false) but still kept in the child list,
			// while its values appear through the table cells added above.
			child.setVisible( false );
			addChild( child );
		}
		else
			super.add( child );
	}
}
