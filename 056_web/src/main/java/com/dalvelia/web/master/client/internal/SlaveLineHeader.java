/*
 * Builds the single header row above the slave rows: one styled label per column, added left to
 * right in constructor order. The last label is also a toggle. Clicking it flips its text between
 * "(rel)" and "(abs)", writes the matching flag into the static SlaveLine.valueMode, and asks the
 * given MasterPanel to refresh its slaves so they redraw in the new mode.
 */
package com.dalvelia.web.master.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;

public class SlaveLineHeader extends HorizontalPanel {

	protected Label lblId  = new Label("Name");
	protected Label lblsId = new Label("Session Id");
	
	protected Label lblLoad = new Label("Load");
	
	protected Label lblCntS = new Label("Count");
	
	protected Label lblJavA = new Label("Java");
	protected Label lblResA = new Label("Resmpl");
	protected Label lblNatA = new Label("Native");
	protected Label lblCmpA = new Label("Compr");
	protected Label lblVolA = new Label("VolShop");
	protected Label lblGpuA = new Label("GPU");
	protected Label lblAccA = new Label("Read");
	protected Label lblTotA = new Label("Total");
	protected Label lblMode = new Label("(rel)");

	public SlaveLineHeader(MasterPanel mp){
		
		setStylePrimaryName("master-slave-line-top");
		
		lblId.setStylePrimaryName("master-slave-line-id");
		lblId.addStyleName("master-line-header");
		add(lblId);

		lblsId.setStylePrimaryName("master-slave-line-sid");
		lblsId.addStyleName("master-line-header");
		add(lblsId);

		lblLoad.setStylePrimaryName("master-slave-line-load");
		lblLoad.addStyleName("master-line-header");
		add(lblLoad);

		// Count and the seven metric columns share the javaAvg primary style. Each metric label
		// also gets its own extra style name; Count gets none.
		lblCntS.setStylePrimaryName("master-slave-line-javaAvg");
		lblCntS.addStyleName("master-line-header");
		add(lblCntS);
		
		lblJavA.setStylePrimaryName("master-slave-line-javaAvg");
		lblJavA.addStyleName("master-line-header");
		lblJavA.addStyleName("master-line-header-java");
		add(lblJavA);
		
		lblResA.setStylePrimaryName("master-slave-line-javaAvg");
		lblResA.addStyleName("master-line-header");
		lblResA.addStyleName("master-line-header-resam");
		add(lblResA);

		lblNatA.setStylePrimaryName("master-slave-line-javaAvg");
		lblNatA.addStyleName("master-line-header");
		lblNatA.addStyleName("master-line-header-nativ");
		add(lblNatA);
	
		lblCmpA.setStylePrimaryName("master-slave-line-javaAvg");
		lblCmpA.addStyleName("master-line-header");
		lblCmpA.addStyleName("master-line-header-compr");
		add(lblCmpA);

		lblVolA.setStylePrimaryName("master-slave-line-javaAvg");
		lblVolA.addStyleName("master-line-header");
		lblVolA.addStyleName("master-line-header-vol");
		add(lblVolA);
		
		lblGpuA.setStylePrimaryName("master-slave-line-javaAvg");
		lblGpuA.addStyleName("master-line-header");
		lblGpuA.addStyleName("master-line-header-gpu");
		add(lblGpuA);
		
		lblAccA.setStylePrimaryName("master-slave-line-javaAvg");
		lblAccA.addStyleName("master-line-header");
		lblAccA.addStyleName("master-line-header-acc");
		add(lblAccA);

		lblTotA.setStylePrimaryName("master-slave-line-totalAvg");
		lblTotA.addStyleName("master-line-header");
		add(lblTotA);
	
		// The mode label does not get the master-line-header style and is the only label with a
		// click handler. Its starting text "(rel)" is what the first click compares against.
		lblMode.setStylePrimaryName("master-slave-line-totalAvg");
		lblMode.addStyleName("master-line-mode");
		lblMode.addClickHandler(new ModeHandler(mp));
		add(lblMode);
	}

	protected class ModeHandler implements ClickHandler {

		protected MasterPanel mp;
		
		public ModeHandler(MasterPanel mp){
			this.mp = mp;
		}
		
		@Override
		public void onClick(ClickEvent event) {

			// The label text itself is the toggle state, so the strings here and in the field
			// initialiser must match. Starting from "(rel)", a click shows "(abs)" and sets
			// valueMode true; the next click goes back to "(rel)" and false.
			if(lblMode.getText().equals("(abs)")){
				lblMode.setText("(rel)");
				SlaveLine.valueMode = false;
			} else {
				lblMode.setText("(abs)");
				SlaveLine.valueMode = true;
			}
			// The refresh runs after the flag is written, so the redraw sees the new mode.
			mp.refreshSlaves();
			
		}
		
	}
	
}
