/*
 * Shows one patient as a list entry: the constructor builds a fixed row of widgets inside the
 * inherited container, and update fills them from a JSON object. The row holds a gender icon, then
 * a group reading family name, first name and birth date, then the patient id. The entry's key is
 * the id of the patient last passed to update.
 */
package com.dalvelia.web.app.perpedes.client.common;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.lib.portal.client.filter.pat.MsgPatientUtils;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.ui.Entry;

public class EntryPat<T> extends Entry<T>
{    
    /**
     * Replaced on every update, so getKey reflects the latest data.
     */
    protected Patient pat     = new Patient(); 
    protected Image   gender  = new Image();
    protected Label   firstName  = new Label();
    protected Label   familyName = new Label();
    protected Label   birthDate  = new Label();
    protected Label   patId      = new Label();
    
    
    
    public EntryPat()
    {
        super();
        gender.setStylePrimaryName("entry-wl-gd"); 
        cont.add(gender);
        
        FlowPanel dmgr = new FlowPanel();
        dmgr.setStylePrimaryName("entry-wl-dmgr");
        familyName.setStylePrimaryName("entry-wl-fa");
        dmgr.add(familyName);
        Label sepName = new Label(", ");
        sepName.setStylePrimaryName("entry-wl-sep");
        dmgr.add(sepName);
        firstName.setStylePrimaryName("entry-wl-fn");
        dmgr.add(firstName);
        
        // Widget order here sets the visual order, since each add appends after the previous
        // widget.
        Label sepBDate = new Label("  ");
        sepBDate.setStylePrimaryName("entry-wl-sep");
        dmgr.add(sepBDate);
        birthDate.setStylePrimaryName("entry-wl-bd");
        dmgr.add(birthDate);
        cont.add(dmgr);
        
        
        patId.setStylePrimaryName("entry-wl-id");
        cont.add(patId);
    }//EntryPat
    


    @Override
    public String getKey()
    {
        return pat.getId();
    }//getKey


    
    @Override    
    public void update(final JSONObject info)
    {
        // pat is rebuilt before any widget is set, so all labels and the key come from the same
        // object.
        pat = new Patient(info);
        gender.setUrl(MsgPatientUtils.genderToImage(pat.getSex()));
        firstName.setText(pat.getFirstName());
        familyName.setText(pat.getFamilyName());
        birthDate.setText(pat.getBirthDate());
        patId.setText(pat.getId());
    }//update
    
    
    
}//class EntryPat
