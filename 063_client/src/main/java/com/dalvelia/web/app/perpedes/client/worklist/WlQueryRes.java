/*
 * Builds one clickable row for a patient search result: a gender icon, a group holding the family
 * name, first name and birth date, and then the patient id. Each part gets its own CSS class.
 * Clicks anywhere on the row go to the handler passed to the constructor.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.lib.portal.client.filter.pat.MsgPatientUtils;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.Study;

public class WlQueryRes extends FlowPanel implements HasClickHandlers 
{
protected Patient pat;
protected Study sty;

public WlQueryRes(Patient pat, Study sty, ClickHandler handler)
{
  super();
  
  setStylePrimaryName("wl-edit-qr-ele");
  
  Image gender = new Image();
  // MsgPatientUtils maps the patient's sex value to the icon's image URL.
  gender.setUrl(MsgPatientUtils.genderToImage(pat.getSex()));
  
  Label familyName = new Label(pat.getFamilyName());
  Label sepName = new Label(", ");
  Label firstName = new Label(pat.getFirstName());
  
  // Both separator labels share the "entry-wl-sep" class, so the comma and the space before the
  // birth date are styled alike.
  Label sepBDate = new Label("  ");
  Label birthDate = new Label(pat.getBirthDate());
  
  Label patId = new Label(pat.getId());
  
  gender.setStylePrimaryName("entry-wl-gd");
  add(gender);
  
  // Nesting the name parts and birth date in one panel lets them be laid out as a single block
  // between the icon and the id.
  FlowPanel dmgr = new FlowPanel();
  dmgr.setStylePrimaryName("entry-wl-dmgr");
  
  familyName.setStylePrimaryName("entry-wl-fa");
  dmgr.add(familyName);
  
  sepName.setStylePrimaryName("entry-wl-sep");
  dmgr.add(sepName);
  
  firstName.setStylePrimaryName("entry-wl-fn");
  dmgr.add(firstName);
  
  sepBDate.setStylePrimaryName("entry-wl-sep");
  dmgr.add(sepBDate);
  
  birthDate.setStylePrimaryName("entry-wl-bd");
  dmgr.add(birthDate);
  
  add(dmgr);
  
  patId.setStylePrimaryName("entry-wl-id");
  add(patId);
  
  
  addClickHandler(handler);
}

@Override
public HandlerRegistration addClickHandler(ClickHandler handler)
{
  // Registering a DOM click handler on the panel element makes the whole row clickable, because
  // clicks on the child labels and image bubble up to it.
  return addDomHandler(handler, ClickEvent.getType());
}
}
