package com.dalvelia.web.lib.portal.client.filter.pat;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.lib.portal.client.CommonApp;
import com.dalvelia.web.lib.portal.client.filter.Filter;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;
import com.dalvelia.web.lib.shared.client.gui.date.DateBox;

/**
 * Filter by patient demographics: salutation (sex), family name, first name and birth date.
 */
public class FilterPatient<T extends IFilterModelPatient> extends Filter<T> {

	protected ListBox gender = new ListBox();
	protected TextBox familyName = new TextBox();
	protected TextBox firstName = new TextBox();
	protected DateBox birthDate;

	public FilterPatient(T model, IFilterHandler refresh, String name) {
		super(model, refresh, name, CommonApp.getMsgPatient().FilterPatient());

		IMsgPatient msg = CommonApp.getMsgPatient();
		FieldHandler handler = new FieldHandler();

		// Index order must match getSex: 0 none, 1 "F", 2 "M", 3 "O".
		gender.addItem("");
		gender.addItem(msg.Mrs());
		gender.addItem(msg.Mr());
		gender.addItem(msg.Div());
		gender.addChangeHandler(handler);
		birthDate = new DateBox(msg.PatternDate());

		FlowPanel fields = new FlowPanel();
		fields.setStylePrimaryName("filter-pat");
		fields.add(createFilterField(gender, msg.NameTitle(), "filter-gd", handler));
		fields.add(createFilterField(familyName, msg.FamilyName(), "filter-name", handler));
		fields.add(createFilterField(firstName, msg.FirstName(), "filter-name", handler));
		fields.add(createFilterField(birthDate, msg.Birthdate(), "filter-date", handler));
		cont = fields;
	}

	protected String getSex() {
		switch (gender.getSelectedIndex()) {
			case 1:
				return "F";
			case 2:
				return "M";
			case 3:
				return "O";
			default:
				return null;
		}
	}

	protected boolean update() {
		boolean change = model.setSex(getSex());
		change |= model.setFamilyName(familyName.getText());
		change |= model.setFirstName(firstName.getText());
		change |= model.setBirthDate(birthDate.getText());
		return change;
	}

	public void clear() {
		model.setSex(null);
		model.setFamilyName(null);
		model.setFirstName(null);
		model.setBirthDate(null);
	}

	public void apply() {
		update();
	}

	/**
	 * Takes PatientName as "Family^First" and PatientBirthDate as a DICOM date (YYYYMMDD).
	 */
	@Override
	public boolean setParameter(String key, String val) {
		if ("PatientName".equals(key)) {
			familyName.setText(TagFormat.getFamilyNamePN(val));
			firstName.setText(TagFormat.getFirstNamePN(val));
			update();
			return true;
		}
		if ("PatientBirthDate".equals(key)) {
			birthDate.setText(TagFormat.fromDcmDate(val));
			update();
			return true;
		}
		return false;
	}

	/**
	 * Enter commits the input; other keys and the salutation report progress when the model
	 * changed.
	 */
	protected class FieldHandler implements KeyUpHandler, ChangeHandler {

		public void onKeyUp(KeyUpEvent event) {
			boolean change = update();
			if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
				refresh.onChange(IFilterHandler.Interaction.Commit);
			} else if (change) {
				refresh.onChange(IFilterHandler.Interaction.Progress);
			}
		}

		public void onChange(ChangeEvent event) {
			if (update()) {
				refresh.onChange(IFilterHandler.Interaction.Progress);
			}
		}
	}
}
