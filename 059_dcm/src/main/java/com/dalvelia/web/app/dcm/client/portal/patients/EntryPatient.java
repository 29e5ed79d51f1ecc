/*
 * Result-list entry for one patient. A top row shows the gender icon, family and first name, birth
 * date and ID. A left column lists up to three of the patient's studies, and a right column holds
 * a button that opens the patient's studies through QueryPortal.switchToSty. The constructor
 * builds all widgets, then calls update, which stores the patient and fills the top-row labels;
 * getKey and the button read that stored patient.
 */
package com.dalvelia.web.app.dcm.client.portal.patients;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.dcm.client.Portal;
import com.dalvelia.web.app.dcm.client.portal.QueryPortal;
import com.dalvelia.web.lib.portal.client.filter.pat.MsgPatientUtils;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.model.StudySortDate;
import com.dalvelia.web.lib.portal.client.ui.Entry;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntryPatient<T> extends Entry<T> {
    
    /**
     * Set only by update, not directly by the constructor.
     */
    protected Patient pat;
    
    protected Image gender = new Image();
    protected Label firstName = new Label();
    protected Label familyName = new Label();
    protected Label birthDate = new Label();
    protected Label patId = new Label();

    
    /**
     * Copy of the patient's studies in sorted order; it stays null when the patient has no study
     * list.
     */
    protected List<Study> stysSorted;
    
    protected FlexButton showPat;

    
    public EntryPatient(Patient pat) {
        
        FlowPanel topPan = new FlowPanel();
        topPan.setStylePrimaryName("entry-top");
        cont.add(topPan);
        
  	    FlowPanel leftPan = new FlowPanel();
      	leftPan.setStylePrimaryName("entry-left");
      	cont.add(leftPan);

   	    FlowPanel rightPan = new FlowPanel();
     	rightPan.setStylePrimaryName("entry-right");
      	cont.add(rightPan);

      	gender.setStylePrimaryName("entry-qry-gd");
      	topPan.add(gender);

      	FlowPanel dmgr = new FlowPanel();
      	dmgr.setStylePrimaryName("entry-qry-dmgr");

      	familyName.setStylePrimaryName("entry-qry-fa");
      	dmgr.add(familyName);
      	
      	Label sepName = new Label(", ");
      	sepName.setStylePrimaryName("entry-qry-sep");
      	dmgr.add(sepName);

      	firstName.setStylePrimaryName("entry-qry-fn");
      	dmgr.add(firstName);

      	Label sepBDate = new Label("  ");
      	sepBDate.setStylePrimaryName("entry-qry-sep");
      	dmgr.add(sepBDate);

      	birthDate.setStylePrimaryName("entry-qry-bd");
      	dmgr.add(birthDate);
      	
      	topPan.add(dmgr);

      	patId.setStylePrimaryName("entry-qry-id");
      	topPan.add(patId);

   	    Label sepDemogr= new Label();
   	    sepDemogr.setStylePrimaryName("entry-qry-dm");
      	topPan.add(sepDemogr);

      	List<Study> stysRaw =  pat.getStudies();
      	if (stysRaw != null) {
      	    
    	    // A new list is sorted, so the patient's own study list keeps its order.
    	    stysSorted = new ArrayList<>(stysRaw);
            Collections.sort(stysSorted, new StudySortDate(false));

      	    // At most three studies are listed: with five sorted studies the first three appear,
      	    // with two both appear.
      	    for (int i = 0; i < Math.min(stysSorted.size(), 3); i++) {
      	      appendStudy(leftPan, stysSorted.get(i));
      	    }
      	}

    	showPat = new FlexButton(FlexButton.Type.Commit, true, Portal.Msg.ShowPatient(), new ShowPatientHandler());
      	showPat.setStylePrimaryName("qry-btn");
      	rightPan.add(showPat);

      	// Runs after every label exists, because update writes into them and sets the pat field
      	// that getKey and the button use.
      	update(pat);
    }
    
    
    /**
     * Adds one study as eight labels appended to the shared column in a fixed order: spacer, date,
     * time, spacer, modalities, spacer, description, and a closing entry-qry-nl label that ends
     * this study's group.
     */
    protected void appendStudy(FlowPanel leftPan, Study sty) {
      

        
        Label spacing = new Label();
        spacing.setStylePrimaryName("entry-qry-sa");
        leftPan.add(spacing);
        
        Label studyDate = new Label(sty.getDate());
        studyDate.setStylePrimaryName("entry-qry-sd");
        leftPan.add(studyDate);

        Label studyTime = new Label(sty.getTime());
        studyTime.setStylePrimaryName("entry-qry-st");
        leftPan.add(studyTime);

        Label sepMods = new Label();
        sepMods.setStylePrimaryName("entry-qry-sa");
        leftPan.add(sepMods);
        
        Label studyMods = new Label(sty.getModalitesInStudy());
        studyMods.setStylePrimaryName("entry-qry-mo");
        leftPan.add(studyMods);

        Label sepDescr = new Label();
        sepDescr.setStylePrimaryName("entry-qry-sa");
        leftPan.add(sepDescr);
        
        Label studyDescr= new Label(sty.getDescription());
        studyDescr.setStylePrimaryName("entry-qry-de");
        leftPan.add(studyDescr);
        
        Label newLine= new Label();
        newLine.setStylePrimaryName("entry-qry-nl");
        leftPan.add(newLine);
    }
    

    @Override
    public String getKey() {
        // The patient ID is the key, so entries for two patients with equal IDs share a key.
        return pat.getId();
    }
    
    
    /**
     * Rebuilds a Patient from the JSON and refreshes the top-row labels; the study lines built in
     * the constructor are not redone.
     */
    public void update(JSONObject info) {     
        update(new Patient(info));    
    }
    
    
    protected void update(Patient pat) {

        this.pat = pat;

        gender.setUrl(MsgPatientUtils.genderToImage(pat.getSex()));
        firstName.setText(pat.getFirstName());
        familyName.setText(pat.getFamilyName());
        birthDate.setText(pat.getBirthDate());
        patId.setText(pat.getId());
    }


    protected class ShowPatientHandler implements ClickHandler {
        @Override
        public void onClick(ClickEvent event) {
                QueryPortal.getInstance().switchToSty(pat);
        }
    }
    
}
