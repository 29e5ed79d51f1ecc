/*
 * A container layout for neuro reports. In init, it picks one of four lists of NUM concept codes
 * from the node's own concept code, and any other code leaves the list null. add passes each NUM
 * child to the base class and then looks its code up in that list.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.formatter.SRCreator;
import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.layouter.layouts.LytNum;
import com.dalvelia.sr.tree.Node;

public class LytContainerNeuro extends LytContainer {

	//NUMs, die innerhalb eines CONTAINERs als Tabelle dargestellt werden sollen
	private static final String[] TableConceptCodesBurstSuppression = new String[] {"100211","100212","100213","100214","100215","100216"};
	private static final String[] TableConceptCodesHeartRate = new String[] {"8867-4"};
	private static final String[] TableConceptCodesAIEEG = new String[] {"100511","100512","100513","100514"};
	private static final String[] TableConceptCodesFrequencyBands = new String[] {"2:23004","2:23008","2:22996","2:23000","2:22980","2:22984","2:22972","2:22976"};
	//Diese Liste wird in init() anhand des Concept-Codes des Nodes gesetzt und in add() geprüft.
	private String[] tableConceptCodes;

	@Override public void init(Node node, SRCreator.ContentType contentType) {
		super.init(node, contentType);
		// The list is cleared first so that a repeated init on the same instance never keeps a
		// previous node's list.
		tableConceptCodes = null;
		switch (node.getConceptName().getCode()) {
			case "8867-4":
				tableConceptCodes = TableConceptCodesHeartRate;
				break;
			case "100005":
				tableConceptCodes = TableConceptCodesAIEEG;
				break;
			case "100006":
				tableConceptCodes = TableConceptCodesFrequencyBands;
				break;
			case "2:23952":
				tableConceptCodes = TableConceptCodesBurstSuppression;
				break;
		}
	}
	
	@Override public ILayouter getInstance() {
		return new LytContainerNeuro();
	}

	@Override protected void add(LytNum child) {
		final String conceptCode = child.getConceptName().getCode();
		// The child goes to the base class before the lookup, so this layout holds back no NUM,
		// unlike the band and heart-rate layouts.
		super.add(child);
		if (contains(tableConceptCodes, conceptCode))
			return;
	}
	
}
