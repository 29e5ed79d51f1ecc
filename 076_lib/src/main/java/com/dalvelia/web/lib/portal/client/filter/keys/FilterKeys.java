package com.dalvelia.web.lib.portal.client.filter.keys;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.lib.portal.client.CommonApp;
import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;

/**
 * Filter by the keys of a patient and an order: patient id and accession number.
 */
public class FilterKeys<T extends IFilterModelKeys> extends Filter<T> {

	protected TextBox patId = new TextBox();
	protected TextBox accNr = new TextBox();

	public FilterKeys(T model, IFilterHandler refresh, String name) {
		super(model, refresh, name, CommonApp.getMsgKeys().FilterKeys());

		KeyUpHandler handler = new FieldHandler();
		FlowPanel fields = new FlowPanel();
		fields.setStylePrimaryName("filter-keys");
		fields.add(createFilterField(patId, CommonApp.getMsgKeys().PatientId(), "filter-name", handler));
		fields.add(createFilterField(accNr, CommonApp.getMsgKeys().AccessionNr(), "filter-name", handler));
		cont = fields;
	}

	protected boolean update() {
		boolean change = model.setPatientId(patId.getText());
		change |= model.setAccessionNr(accNr.getText());
		return change;
	}

	public void clear() {
		model.setPatientId(null);
		model.setAccessionNr(null);
	}

	public void apply() {
		update();
	}

	@Override
	public boolean setParameter(String key, String val) {
		if ("PatientID".equals(key)) {
			patId.setText(val);
			model.setPatientId(val);
			return true;
		}
		if ("AccessionNumber".equals(key)) {
			accNr.setText(val);
			model.setAccessionNr(val);
			return true;
		}
		return false;
	}

	protected class FieldHandler implements KeyUpHandler {

		public void onKeyUp(KeyUpEvent event) {
			boolean change = update();
			if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
				refresh.onChange(IFilterHandler.Interaction.Commit);
			} else if (change) {
				refresh.onChange(IFilterHandler.Interaction.Progress);
			}
		}
	}
}
