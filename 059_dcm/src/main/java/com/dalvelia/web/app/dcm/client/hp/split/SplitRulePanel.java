/*
 * Builds an editor row for every non-sequence value of a DcmObj, recursing into nested sequences.
 * Each row pairs the tag's full name with a text box whose key-up handler writes the typed text
 * back into that same Value, so edits change the held object in place. apply then appends that
 * object to a list entry in the target object, which SplitRulesPanel.apply creates beforehand.
 */
package com.dalvelia.web.app.dcm.client.hp.split;

import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.dcm.client.hp.IHPContentProvider;
import com.dalvelia.web.app.dcm.client.hp.content.DcmObj;
import com.dalvelia.web.app.dcm.client.hp.content.Value;

import java.util.List;

public class SplitRulePanel extends VerticalPanel implements IHPContentProvider {
	
	protected DcmObj dcm;
	
	public SplitRulePanel(DcmObj dcm, SplitRulesPanel parent) {
		setStylePrimaryName("sp-ru-ele");
		
		this.dcm = dcm;
		addRek(dcm);
	}
	
	/**
	 * Values are visited in the object's sorted order. A sequence's items are expanded where the
	 * sequence stands, so their rows appear between the sequence's neighbours rather than at the
	 * end.
	 */
	protected void addRek(DcmObj dcm) {
		List<Value> vals = dcm.asSortedList();
		for (int i=0; i<vals.size(); i++) {
			Value val = vals.get(i);
			if ("SQ".equals(val.vr())) {
				List<DcmObj> subs = (List<DcmObj>)val.val();
				for (int j=0; j<subs.size(); j++) {
					addRek(subs.get(j));
				}
			} else {
				add(val);
			}
		}
	}
	
	protected void add(Value val) {
		HorizontalPanel hPan = new HorizontalPanel();
		hPan.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		
		Label lbl = new Label(val.getTag().getFullName());
		lbl.setStylePrimaryName("sp-ru-lbl");
		hPan.add(lbl);
		
		TextBox edt = new TextBox();
		edt.setStylePrimaryName("sp-ru-edt");
		Object obj = val.val();
		// Multi-valued content is joined with a backslash, so {"A","B"} shows as A\B.
		if (obj instanceof Object[]) {
			Object[] objs = (Object[])obj;
			StringBuffer buf = new StringBuffer();
			for (int i=0; i<objs.length; i++) {
				buf.append(objs[i].toString());
				if (i<objs.length-1) {
					buf.append("\\");
				}
			}
			edt.setText(buf.toString());
		} else {
			edt.setText(val.val().toString());
		}
		edt.addKeyUpHandler(new SplitRuleHandler(edt, val));
		hPan.add(edt);
		
		add(hPan);
	}
	
	protected class SplitRuleHandler implements KeyUpHandler {
		
		protected TextBox edt;
		protected Value val;
		
		public SplitRuleHandler(TextBox edt, Value val) {
			this.edt = edt;
			this.val = val;
		}

		@Override
		public void onKeyUp(KeyUpEvent event) {
			// The new value keeps the type of the current one. Text that does not parse as a
			// number throws before setValue, which leaves the old value. A joined multi-value
			// entry becomes a single String once it is edited.
			Object v = val.val();
			if (v instanceof Double) {
				v = Double.parseDouble(edt.getText());
			} else if (v instanceof Integer) {
				v = Integer.parseInt(edt.getText());
			} else {
				v = edt.getText();
			}
			val.setValue(v);
		}
		
	}

	@Override
	public void apply(DcmObj hp) {
		// hp must already hold a list under this tag. SplitRulesPanel.apply puts that entry before
		// it calls each rule.
		List<DcmObj> isSeq = ((List<DcmObj>)hp.get(7471136).val());
		isSeq.add(dcm);
	}
	
}
