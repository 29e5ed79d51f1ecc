/*
 * Collects drug entries into a horizontal table. Each child container with the drug concept adds a
 * product-identifier cell and a dosage cell keyed by its id, and is then hidden. Other children go
 * through the normal container handling.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytCode;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.layouter.layouts.LytNum;
import com.dalvelia.renderer.sr.util.Table;
import com.dalvelia.sr.Codes;

public class LytContainerDrugsSuggested extends LytContainer {

	public LytContainerDrugsSuggested() {
	}

	@Override
	public ILayouter getInstance() {
		return new LytContainerDrugsSuggested();
	}

	@Override
	protected void add( LytContainer child ) {

		if ( child.getNode().getConceptName().getSchema().equals( Codes.VA.Drug.S ) &&
			 child.getNode().getConceptName().getCode().equals( Codes.VA.Drug.C ) ) {

			setTableSettings( "DRUG", Table.Orientation.HOR, Table.Model.MULTIPLE_VALUES );

			String id = child.getId();

			LytCode prodId = (LytCode) child.getChild( Codes.DCM.DrugProductIdentifier.C );
			LytNum dosage  = (LytNum)  child.getChild( Codes.SCT.Dosage.C );

			// Each cell is added only when that item exists, so a drug lacking one item
			// contributes just the other cell.
			if ( prodId != null )
				addToTable( Table.Align.LEFT,  "Product ID", id, toPdfCompatibleHtml( prodId.getVal() ) );		
			if ( dosage != null )
				addToTable( Table.Align.RIGHT, "Dosage",     id, toPdfCompatibleHtml( dosage.getVal() ) );
			
			// Hidden only after its cells are taken, and still kept as a child of this container.
			child.setVisible( false );
			addChild( child );
		}
		else
			super.add( child );
	}
}
