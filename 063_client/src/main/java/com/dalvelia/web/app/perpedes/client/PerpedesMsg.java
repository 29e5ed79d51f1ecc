/*
 * Declares the UI strings of the Perpedes client as a GWT constants interface; GWT.create
 * generates an implementation whose methods return localized values, falling back to each
 * @DefaultStringValue when no translation supplies one. Because it extends ConstantsWithLookup,
 * values can also be fetched by method name, and it extends the two library message interfaces so
 * a single instance can be handed to CommonApp for both. Each method name serves as the lookup
 * key, so renaming a method changes the key that translations must use.
 */
package com.dalvelia.web.app.perpedes.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;
import com.dalvelia.web.lib.portal.client.filter.pat.IMsgPatient;
import com.dalvelia.web.lib.portal.client.ui.IMsgUi;

/**
 * Every method here takes no arguments and returns String, as GWT constants interfaces require.
 */
public interface PerpedesMsg extends ConstantsWithLookup, IMsgPatient, IMsgUi {
    
    @DefaultStringValue("Username")
    String Username();
    
    @DefaultStringValue("Password")
    String Password();
    
    /**
     * The key is Login while the default text is "Logon"; translations are keyed by the method
     * name, not by this text.
     */
    @DefaultStringValue("Logon")
    String Login();
    
    @DefaultStringValue("Logout")
    String Logout();
       
    
    @DefaultStringValue("Start session")
    String StartSession();
    
    @DefaultStringValue("Stop session")
    String EndSession();
    
    
    /* Worklist: */
    @DefaultStringValue("Refresh")
    String RefreshWorklist();
    
    @DefaultStringValue("Auto refresh")
    String AutoRefreshWorklist();
    
    /**
     * Returned as text for display; nothing in this interface parses dates with it.
     */
    @DefaultStringValue("DD.MM.YYYY")
    String PatternDate();
    
    @DefaultStringValue("HH:MM")
    String PatternTime();
    
    @DefaultStringValue("By date")
    String SortWorklistDate();
    
    /**
     * The default text is shown verbatim, spelling included, unless a translation overrides it.
     */
    @DefaultStringValue("Alphatbetically")
    String SortWorklistName();
    
    @DefaultStringValue("Add to worklist")
    String AddWorklistEntry();
    
    @DefaultStringValue("Remove")
    String RemoveWorklistEntry();
    
    @DefaultStringValue("Really remove entry?")
    String RemoveWorklistEntryCheck();
    
    @DefaultStringValue("Yes")
    String Yes();
    
    @DefaultStringValue("No")
    String No();
    
    
    /* Patient and scheduling: */
    @DefaultStringValue("Info")
    String Info();
    
    @DefaultStringValue("Warning")
    String Warning();
    
    @DefaultStringValue("Error")
    String Error();
    
    @DefaultStringValue("No patient demographics")
    String NoDemographics();
    
    @DefaultStringValue("Mr.")
    String Mr();
    
    @DefaultStringValue("Mrs.")
    String Mrs();
    
    @DefaultStringValue("Div.")
    String Div();
    
    @DefaultStringValue("Title")
    String NameTitle();
    
    @DefaultStringValue("Family name")
    String FamilyName();
    
    @DefaultStringValue("First name")
    String FirstName();
    
    @DefaultStringValue("Patient sex")
    String PatientSex();
    
    @DefaultStringValue("Date of birth")
    String Birthdate();
    
    @DefaultStringValue("Patient id")
    String PatientId();
    
    @DefaultStringValue("No study found.")
    String NoStudyFound();
    
    @DefaultStringValue("Latest study")
    String LatestStudy();

    @DefaultStringValue("Scheduled date")
    String ScheduledDate();
    
    @DefaultStringValue("Scheduled time")
    String ScheduledTime();
    
    @DefaultStringValue("Description")
    String ScheduledDesc();
    
    
    /* Worklist schedule dialog: */
    @DefaultStringValue("Schedule entry")
    String NewWlEntry();
    
    @DefaultStringValue("Cancel")
    String CancelWlEntry();
    
    @DefaultStringValue("New patient and entry")
    String CreatePatAndWlEntry();
       
    @DefaultStringValue("New entry")
    String CreateWlEntry();
    
    /**
     * This warning is split over three numbered keys, one text fragment per key.
     */
    @DefaultStringValue("Patient already scheduled on")
    String WarnAlreadyScheduled0();
    
    @DefaultStringValue("at")
    String WarnAlreadyScheduled1();
    
    /**
     * Its default is empty, so unless a translation supplies text this key yields an empty string.
     */
    @DefaultStringValue("")
    String WarnAlreadyScheduled2();
    
    @DefaultStringValue("An error occured")
    String ErrorTitle();
    
    
    /* Reports: */
    @DefaultStringValue("All")
    String FilterAll();
    
    @DefaultStringValue("Today")
    String FilterToday();
    
    @DefaultStringValue("Date")
    String FilterDate();
    
    @DefaultStringValue("Patient")
    String FilterPatient();
    
    @DefaultStringValue("Last 3 days")
    String FilterRecent();
    
    @DefaultStringValue("Refresh")
    String RefreshReports();
    
    @DefaultStringValue("Download")
    String DownloadReport();
    
    @DefaultStringValue("Display")
    String ShowStudy();
    
    @DefaultStringValue("Edit")
    String EditPatient();
    
    @DefaultStringValue("Apply changes")
    String ModifyPatient();
    
    @DefaultStringValue("Study date")
    String StudyDate();
    
    
    /* ClockSync: */
    @DefaultStringValue("Device times")
    String ClocksyncDevices();
    
    /**
     * The key name says debug while the default label reads "Communication delay"; code refers to
     * it only through the method name.
     */
    @DefaultStringValue("Communication delay")
    String ClocksyncDebug();
    
    @DefaultStringValue("Synchronize clocks")
    String ClocksyncSync();
    
    
    /* Backup: */
    @DefaultStringValue("Download backup")
    String BackupDownload();
    
    
    /* Gait: */
    @DefaultStringValue("Duration")
    String Duration();
    
    @DefaultStringValue("Samples")
    String Samples();
    
    @DefaultStringValue("New session")
    String NewSession();
    
    
    /**
     * Supplies a locale code as an ordinary translatable string, so each translation can carry its
     * own value.
     */
    @DefaultStringValue("en_EN")
    String Locale();
}
