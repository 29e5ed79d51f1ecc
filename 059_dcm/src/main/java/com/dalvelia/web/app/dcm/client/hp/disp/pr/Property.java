package com.dalvelia.web.app.dcm.client.hp.disp.pr;

import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Tag;
import com.dalvelia.web.app.dcm.client.hp.content.Value;

/**
 * Editor row for one value: a name label plus one text box, or one per entry when the tag's VM is
 * not 1.
 */
public class Property extends FlowPanel {
	protected DcmObj dcm;
	protected Value val;
	protected IPropertyUpdateHandler upt;
	
	//typed property 
	public Property(DcmObj dcm, Value val, IPropertyUpdateHandler upt) {
		setStylePrimaryName("ds-pr-property");
		
		//cache values
		this.dcm = dcm;
		this.val = val;
		this.upt = upt;
		
		//get tag
		Tag tag = val.getTag();
		
		//Name
		Label lbl = new Label(tag.getShortName());
		lbl.setStylePrimaryName("ds-pr-property-lbl");
		lbl.setTitle(tag.getFullName());
		add(lbl);
		
		//Value
		HorizontalPanel hPan = new HorizontalPanel();
		hPan.setStylePrimaryName("ds-pr-property-cnt");
		
		//Depending on the VM select the editors
		int vm = tag.getVm();
		
		// Expects an Object array with at least vm entries; fewer throws.
		if (vm != 1) { //list of values, one editor each
			Object[] vals = (Object[]) val.val();
			
			for(int i=0; i<vm; i++) {
				//add a new TB
				addTB(hPan, vals[i].toString(), i);
			}
		} else { //MULTIVALUE, SINGLEVALUE
			// Index -1 marks the single-editor case.
			addTB(hPan, val.val().toString(), -1);
		}
		add(hPan);
	}
	
	//helper method to add a single text editor
	private void addTB(Panel p ,String text, int idx) {
		TextBox edt = new TextBox();
		edt.setStylePrimaryName("ds-pr-property-edt");
		edt.setText(text); //set text

		edt.addKeyUpHandler(new PropertyEditHandler(edt, idx));

		p.add(edt);
	}
	
	protected class PropertyEditHandler implements KeyUpHandler {
		protected TextBox edt;
		protected int idx;
		
		protected PropertyEditHandler(TextBox edt, int idx) {
			this.edt = edt;
			this.idx = idx;
		}
		
		@Override
		public void onKeyUp(KeyUpEvent event) {
			//for each KeyUpEvent, update the value and notify
			try {
				
				// Each key press writes the parsed text back into the same Value object and
				// notifies; the new type follows the old value's type.
				if (idx == -1) {
					//get old value
					Object v = val.val();
					
					if (v instanceof Double) {
						v = Double.parseDouble(edt.getText());
					} else if (v instanceof Integer) {
						v = Integer.parseInt(edt.getText());
					} else {
						v = edt.getText();
					}	
					//set new value value of hs object
					val.setValue(v);
					
					//fire change
					upt.updated(dcm, val);
					
				} else {
					//update the entry at idx
					Object[] vals = (Object[]) val.val();
					Object v = vals[idx];
					
					if (v instanceof Double) {
						vals[idx] = Double.parseDouble(edt.getText());
					} else if (v instanceof Integer) {
						vals[idx] = Integer.parseInt(edt.getText());
					} else {
						vals[idx] = edt.getText();
					}
					//set new value value of hs object
					val.setValue(vals);
					//fire change
					upt.updated(dcm, val);
				}
			
			} catch (NumberFormatException e) {
				//invalid number input is ignored
			}
		}
	}
}
