package com.dalvelia.dicom;

import com.dalvelia.dicom.internal.Patient;
import com.dalvelia.dicom.internal.Root;
import com.dalvelia.dicom.internal.SelRoot;
import com.dalvelia.dicom.internal.Series;
import com.dalvelia.dicom.internal.Study;
import com.dalvelia.dicom.sopclasshandler.SOPClassHandlerFactory;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Static Factory class to create and link the model structure.
 * Dicom file loading, Dicom selection and client model memory data should be 
 * serialized.
 */
public class DataBuilder
{
    /*************** internal data load functions (dcm4che reader) ****************/

    /**
     * Creates and returns a empty Root element to store instance representations.
     * @return root The new empty constructed Root.
     */
    public static IRoot createRoot ()
    {
        return new Root ();
    } /* createRoot */

    /**
     * Creates and returns a empty Root element to store a selection of dicom instances. 
     * <p>
     * This is only for internal use to store loading selections in a separate root.
     * <p>
     * For correct handled, most of the dicom load functions have an extra first parameter
     * for the root to insert the lightweighted (without any pixel data) instance representation.
     * Afterwards you can use 
     * {@link com.dalvelia.dicom.DataBuilder DataBuilder.select*} to make these light 
     * instance representations available.
     * 
     * @param root The loading root the selection refers to.
     * @return root The new constructed Root to fill with selected dicom instances.
     */
    public static IRoot createSelectionRoot (IRoot root)
    {
        return new SelRoot ((Root) root);
    } /* createSelectionRoot */

    /**
     * Check if all constructor classes are available in the sop class handler factory.
     * If the list that is returned is null, all dicom objects where successfully availble
     * to be constructed in the IRoot hirachy. 
     * Otherwise the list contains all not supported sop classes.
     * <p>
     * When building or extending the hirachy you should check this before to avoid expositions.
     * 
     * @param sopClasses The sop clas to check for.
     * @return List of sop classes not supported or null.
     */
    public static List<String> checkSOPClasses (String[] sopClasses)
    {
        // Stays null until the first unsupported class, so callers must test for null rather than
        // for an empty list.
        List<String> error = null;

        for (int i  = 0; i < sopClasses.length; i++)
        {
            String sopClass = sopClasses[i];

            // Each sop class is checked alone; duplicates in the input appear again in the
            // returned list.
            if (!SOPClassHandlerFactory.getInstance ().isSupportedSOPClass (sopClass, null))
            {
                if (error == null)
                    error = new ArrayList<String> ();

                error.add (sopClass);
            }
        } /* for */

        return error;
    } /* checkSOPClasses */

    /**
     * Creates a new IInstance from a real DICOM file wich only contains the image meta data
     * and no image data (lightweighted instance).
     * <p>
     * The list of parameter is here intended to be a true multi frame dicom object file.
     * To create multiple IInstance objects from real multi frame dicom instances 
     * ("enhanced dicom instances") simply iterate over the frames anywhere in the client
     * code:
     * <pre>
     * List<IInstance> cur = DataBuilder.createIInstance (dcmObj);
     * for (int i = 0; i < cur.size (); i++)
     * {
     *     DicomObject cDobj = ((MultiFrameBasicDicomObject) ((IInstance) cur.get (i)).getDicomObject ()).getBaseObject ();
     *     DicomObject dobj = ((MultiFrameBasicDicomObject) ((IInstance) cur.get (i)).getDicomObject ()).getFrameRef (0);
     * <pre>
     * ...
     * </pre>
     * 
     * @param dcm The dicom file we read to this instance.
     * @return createdInstances All IInstances created (for multi frame files more than one per list size > 1).
     */
    public static List<IInstance> createIInstance (DicomObject dcm)
    {
        List<IInstance> result = new ArrayList<IInstance> ();

        // generate its own series uid if not given
        if (dcm.getString (Tag.SeriesInstanceUID) == null)
            dcm.putString (Tag.SeriesInstanceUID, VR.UI, VaUIDUtils.createUID ());

        // The handler fills result itself; a null series here means the instances stay unlinked
        // until a mergeLWStudyInst call places them in a tree.
        SOPClassHandlerFactory.getInstance ()
							  .getHandler (dcm.getString (Tag.SOPClassUID), dcm.getString (Tag.TransferSyntaxUID))
							  .handleLightWeight (dcm, null, result);

        return result;
    } /* createIInstance */

    /**
     * Loads the dicom objects (representing images) as a study into the 
     * root element.
     * <p>
     * If a patient with an ID of the given DicomObject or a patient with an
     * existing Study with the given study UID already exists, all data is stored
     * into the found patient-node.
     * If a study with the same UID already exists in the found patient node, no
     * patient data is override.
     * Otherwise a new Study-node is created to store the data with updated
     * patient data.
     * <p>
     * The DICOM objects are mapped to a SOPClassHandler by the sop class.
     * This SOPClassHandler creates the Represention of the DICOM object for the 
     * internal structure and links it to the linkedStructures instance.
     *
     * @param root The Root node to insert the dmc structure
     * @param study The dicom objects to build a study with
     * @return The filled out study node.
     */
    public static IStudy mergeLWStudyDcm (IRoot root, List<DicomObject> study)
    {
        // An empty list returns null before study.get(0) is reached; otherwise the first object
        // decides both the patient and the study.
        if (study.size () == 0)
            return null;

        // Patients are always looked up in the loading root, even when root is a selection root.
        IPatient patToAdd = findOrCreatePatient (root.getLoadingRoot (), study.get (0));

        return mergeLWStudyDcm (patToAdd, study); 
    } /* mergeLWStudyDcm */

    /**
     * Merge a study formed by IInstance objects (allocate lightweight IInstance load 
     * functions) to the given root.
     * @param root The tree (or selection root) to merge the light meta data.
     * @param study The List of IInstance's to merge into root.
     * @return The study node if added within root or the study founded.
     */
    public static IStudy mergeLWStudyInst (IRoot root, List<IInstance> study)
    {
        // An empty list returns null; the first instance alone decides the patient.
        if (study.size () == 0)
            return null;

        IPatient patToAdd = findOrCreatePatient (root.getLoadingRoot (), study.get (0).getDicomObject ());

        return mergeLWStudyInst (patToAdd, study); 
    } /* mergeLWStudyInst */

    /**
     * Merges the given study under the Pat if all Instances want this by a more
     * former called merge function. (Same as above but we have already the Patient)
     */
    private static IStudy mergeLWStudyDcm (IPatient pat, List<DicomObject> study)
    {
        // Only the first object decides the study UID, so every object in the list is placed under
        // that study whatever its own StudyInstanceUID says.
        IStudy sty = pat.getStudy (study.get (0).getString (Tag.StudyInstanceUID));
        if (sty == null)
            sty = ((Patient) pat).addStudy (new Study (study.get (0)));
        else
           ((Study) sty).updateDicomObject (study.get (0));

        for (int i = 0; i < study.size (); i++)
        {
            DicomObject toAdd = study.get (i);
            
            ISeries ser = sty.getSeries (toAdd.getString (Tag.SeriesInstanceUID));
            if (ser == null)
                ser = ((Study) sty).addSeries (new Series (toAdd));

            // The handler runs only when updateDicomObject returns false, so an object the series
            // already accepts creates no new instance.
            if (!((Series) ser).updateDicomObject (toAdd))
            {
                String tsUid = resolveTransferSyntax (ser, toAdd);

                SOPClassHandlerFactory.getInstance ()
									  .getHandler (toAdd.getString (Tag.SOPClassUID), tsUid)
					 			      .handleLightWeight (toAdd, (Series) ser, null);
            } 
            // TODO: check DicomObject modus/InstanceNumber to prevent rewrites if possible
        } /* for */

        return sty;
    } /* mergeLWStudyDcm (2) */

    /**
     * Resolves the transfer syntax of the given dicom object.
     */
    private static String resolveTransferSyntax (ISeries ser, DicomObject dcm)
    {
        // Returns the object's own transfer syntax UID; null is passed on to the handler factory
        // unchanged.
        String tsUid = dcm.getString (Tag.TransferSyntaxUID);
        if (tsUid != null)
            return tsUid;

        return tsUid;
    } /* resolveTransferSyntax */

    /**
     * Merges the given study under the Pat if all Instances want this by a more
     * former called merge function. (Same as above but we have already the Patient)
     */
    private static IStudy mergeLWStudyInst (IPatient pat, List<IInstance> study)
    {
        IInstance instanceOfStudy = study.get (0);
        
        // Checks the first instance before any study is created, so an already linked instance
        // cannot leave an empty study behind.
        if (instanceOfStudy.getSeries () != null)
            throw new RuntimeException ("IInstance already linked into a structure");

        IStudy sty = pat.getStudy (instanceOfStudy.getDicomObject ().getString (Tag.StudyInstanceUID));
        if (sty == null)
            sty = ((Patient) pat).addStudy (new Study (instanceOfStudy.getDicomObject ()));
        else
           ((Study) sty).updateDicomObject (instanceOfStudy.getDicomObject ());

        for (int i = 0; i < study.size (); i++)
        {
            instanceOfStudy = study.get (i);

            // A linked instance found later in the list throws after earlier ones were already
            // added, which leaves the merge half done.
            if (instanceOfStudy.getSeries () != null)
              throw new RuntimeException ("IInstance already linked into a structure");

            DicomObject toAdd = instanceOfStudy.getDicomObject ();
            
            ISeries ser = sty.getSeries (toAdd.getString (Tag.SeriesInstanceUID));
            if (ser == null)
                ser = ((Study) sty).addSeries (new Series (toAdd));
            else
                ((Series) ser).updateDicomObject (toAdd);

            // link the IInstance into structure
            ((Series) ser).addInstance (instanceOfStudy);
        } /* for */

        return sty;
    } /* mergeLWStudyInst (2) */

    /**
     * Finds the patient matching the given dcm object from the given root.
     * @param root The Root tree we access.
     * @param objectOfStudy The dcm object to find a patient for.
     * @return The found or created patient object
     */
    private static IPatient findOrCreatePatient (IRoot root, DicomObject objectOfStudy)
    {
        IPatient patToAdd = null;
        Iterator<IPatient> pats = root.getPatients (); 

        // Stops at the first match, so when several patients match, iteration order decides which
        // one gets the data.
        while (patToAdd == null && pats.hasNext ())
        {
            IPatient pat = pats.next ();

            if (matchPatients (pat, objectOfStudy))
            {
                patToAdd = pat;
            }
        } /* while */

        if (patToAdd == null)
        {
            // A new patient is added only when none matches; a matching one has its data refreshed
            // by the new object instead.
            patToAdd = ((Root) root).addPatient (new Patient (objectOfStudy));
        }
        else
        {
            ((Patient) patToAdd).updateDicomObject (objectOfStudy);
        }

        return patToAdd;
    } /*findOrCreatePatient */

    /**
     * Model select: Select a patient matching the given criteria from the given root into the selection root.
     * Does nothing if the select patient is selected for some other study.
     * @param root The SelRoot to select the patient into
     * @param objectOfStudy The dicom object of the new study selection to select patient for.
     * @return The selected patient object
     */
    private static IPatient selectPatient (IRoot root, DicomObject objectOfStudy)
    {
        // Searches the selection root first; only on a miss is the loading root asked, creating
        // the patient there if needed.
        IPatient patToSel = null;
        Iterator<IPatient> pats = root.getPatients (); 

        while (patToSel == null && pats.hasNext ())
        {
            IPatient pat = pats.next ();

            if (matchPatients (pat, objectOfStudy))
                patToSel = pat;
        } /* while */

        if (patToSel == null)
            patToSel = ((Root) root).addPatient (findOrCreatePatient (root.getLoadingRoot (), objectOfStudy));

        return patToSel;
    } /* selectPatient */

    /**
     * Checks whether the given dicom object belongs to the given patient
     * (same patient id, same patient name or an already known study).
     */
    private static boolean matchPatients (IPatient pat, DicomObject objectOfStudy)
    {
        DicomObject patObject = pat.getDicomObject (); 

        String patId1 = patObject.getString (Tag.PatientID);
        String patId2 = objectOfStudy.getString (Tag.PatientID);
        // Matching is tried in order: equal non null patient IDs, then equal non null names, then
        // a known study UID; two patients who share only a name are therefore merged.
        if (patId1 != null && patId2 != null && patId1.equals (patId2))
        {
            return true;
        }
        else
        {
            // check other data
            String patName1 = patObject.getString (Tag.PatientName);
            String patName2 = objectOfStudy.getString (Tag.PatientName);
            if (patName1 != null && patName2 != null && patName1.equals (patName2))
            {
                return true;
            }
            else if (pat.getStudy (objectOfStudy.getString (Tag.StudyInstanceUID)) != null)
                return true;
        } /* if */

        return false;
    } /* matchPatients */ 
    
    /**
     * Allocate the pixel data read by the dicom reader to the fitting dicom object.
     * @param ser The series into which all pixel data should be linked.
     * @param dcm The dicom object which is the representative of the 
     *             data
     * @param pixelData The data to process the pixel data
     * @constraint if a dicomobject has multiple pixel frames given from the server,
     *             the put method add is called multiple times. <-- InputStream
     *           	e.g. for a colored jpeg, the jpeg data is given for every colour.
     *             For Big Endian encoding, the lower byte is first given,
     *             then the higher byte. (DicomStreamData as parameter)
     */
    public static List<IInstance> handlePixelData (ISeries ser, DicomObject dcm, DicomStreamData pixelData)
    {        
        // Any Throwable, including a missing handler or a null dcm, ends up in the catch below.
        try 
        {
            return SOPClassHandlerFactory.getInstance ()
								 		 .getHandler (dcm.getString (Tag.SOPClassUID), pixelData.getTransferSyntaxUid ())
								 		 .handlePixel (dcm, pixelData, (Series) ser);
        } 
        catch (java.lang.Throwable th2)
        {
            th2.printStackTrace ();
			
			// Printing dcm can throw again when dcm is null, so it has its own catch block.
			try
			{
	            System.out.println ("No SOP class handler specified for sop class: " + dcm.getString (Tag.SOPClassUID));
	            System.out.println ("Affected instance: instanceuid = " + dcm.getString (Tag.SOPInstanceUID));
	            System.out.println (dcm);
			}
			catch (java.lang.Throwable th3)
			{
				System.out.println ("dcm == null");
			}
           
            // don't throw exception, but no object could be returned matching instance
            return Collections.emptyList ();
        } /* try */
    } /* handlePixelData */

    /*************** client select function ****************/
    /**
     * Model select: select all lightweight instances in the given list.
     * <p>
     * This is only for internal use to return server selections. You could 
     * use them to select majority or given user dicom objects in the view.
     * Use the given filter to adjust images to be selected from the server
     * file selection to load in the view.
     * 
     * @param root The selection root
     * @param dcms The dicom objects to select
     * @param filter The filter for the instances to select, may be null
     */
    public static boolean selectLWDcm (IRoot root, List<DicomObject> dcms, ISelection filter)
    {
        // The study UID comes only from the first object; dcms must not be empty and all entries
        // are taken as one study.
        String styUid = dcms.get (0).getString (Tag.StudyInstanceUID);
        String serUid;
        String insUid;
        boolean ret = false;

        for (int i = 0; i < dcms.size (); i++)
        {
            serUid = dcms.get (i).getString (Tag.SeriesInstanceUID);
            insUid = dcms.get (i).getString (Tag.SOPInstanceUID);
            // |= keeps going over the whole list, so one miss does not stop the remaining
            // selections.
            ret |= selectLWDcm (root, styUid, serUid, insUid, filter);
        }

        return ret;
    } /* selectLWDcm (List) */
    
    /**
     * Model select: select given lightweight instance.
     * <p>
     * This is only for internal use to return a server selection. You could 
     * use it to map selection for majority or given user dicom objects to the view.
     * In most cases you will prefer to call the function with the given 
     * disc selection (List only or root selection) dicom objects as this is more performant.
     * Use the given filter to adjust images to be selected from the server
     * file selection to load in the view.
     * 
     * @param root The selection root to be added the given dicom.
     * @param dcm The root client lightweight instance make available for selection.
     * @param filter The filter for the instances to select, may be null
     * @return Returns if we make some structure available (if an available instance was found).
     */    
    public static boolean selectLWDcm (IRoot root, DicomObject dcm, ISelection filter)
    {
        // maybe we need much more infos as server could have changed in the meantime;
        // patient-, study- and series-date
        String styUid = dcm.getString (Tag.StudyInstanceUID);
        String serUid = dcm.getString (Tag.SeriesInstanceUID);
        String insUid = dcm.getString (Tag.SOPInstanceUID);

        return selectLWDcm (root, styUid, serUid, insUid, filter);
    } /* selectLWDcm (1) */
    
    public static boolean selectLWDcm (IRoot root, String styUid, String serUid, String insUid, ISelection filter)
    {
        // maybe we need much more infos as server could have changed in the meantime;
        // patient-, study- and series-date
        Iterator<IInstance> instItr = root.available (styUid, serUid, insUid);

        // null from available means nothing matched, which differs from an empty iterator that
        // also gives false.
        if (instItr == null)
            return false;

        IPatient patToAdd = null;        
        boolean ret = false;

		while (instItr.hasNext ())
		{                
		    IInstance inst = instItr.next ();

		    // The patient is looked up once from the first available instance and reused for the
		    // rest, so every instance here must belong to the same patient.
		    if (patToAdd == null)
		        patToAdd = selectPatient (root, inst.getDicomObject ());

		    // The patient is selected before the filter runs, so a patient can be added even when
		    // the filter rejects every instance.
		    if (filter != null && !filter.accept (inst))
		        continue;

	        selectLWStudyInst (patToAdd, Collections.singletonList (inst)); 

	        ret = true;
		} /* while */

		return ret;
    } /* selectLWDcm (2) */

    /**
     * Selects the LWObjects into the given selection root.
     */
    public static IStudy selectLWStudyInst (IRoot root, List<IInstance> study)
    {
        if (study.size () == 0)
            return null;

        IPatient patToAdd = selectPatient (root, study.get (0).getDicomObject ());

        return selectLWStudyInst (patToAdd, study); 
    } /* selectLWStudyInst */
    
    /**
     * Selects the LWObjects below the given patient.
     * @see selectLWStudyInst (1)
     */
    private static IStudy selectLWStudyInst (IPatient pat, List<IInstance> study)
    {
        IInstance instanceOfStudy = study.get (0);
        
        // Selection needs instances that are already in the loading tree, the opposite of the rule
        // in mergeLWStudyInst.
        if (instanceOfStudy.getSeries () == null)
            throw new RuntimeException ("IInstance to select not linked into a structure");

        // Unlike merging, an existing study keeps its data here; only a missing one is created
        // from the first instance.
        IStudy sty = pat.getStudy (instanceOfStudy.getDicomObject ().getString (Tag.StudyInstanceUID));
        if (sty == null)
            sty = ((Patient) pat).addStudy (new Study (instanceOfStudy.getDicomObject ()));

        for (int i = 0; i < study.size (); i++)
        {
            instanceOfStudy = study.get (i);

            if (instanceOfStudy.getSeries () == null)
              throw new RuntimeException ("IInstance to select not linked into a structure");

            DicomObject toAdd = instanceOfStudy.getDicomObject ();
            
            ISeries ser = sty.getSeries (toAdd.getString (Tag.SeriesInstanceUID));
            if (ser == null)
                ser = ((Study) sty).addSeries (new Series (toAdd));

            // link the already linked IInstance into structure
            ((Series) ser).addInstance (instanceOfStudy);
        } /* for */

        return sty;
    } /* selectLWStudyInst */
    
    /**
     * selects the given available element from the lightweight structure.
     * If serUid is null the entire study is selected, if insUid is null 
     * the entire series.
     * Both lightweight and normal dicom load functions fill out the same structure, where
     * in the latter mode you can also select different subsets.
     * <p>
     * This is internally more performant than making all available and select them on client
     * request from given structure manually.
     * 
     * @param sRoot The root structure (must be the SelectionRoot)
     * @param styUid The study to select <code>IStudy</code>            --> not null value
     * @param serUid The series to select <code>ISeries</code>          --> may be null 
     * @param insUid The instance to select <code>IInstance</code>, null for all
     * @return returns if something was found to be selected
     */
    public static boolean selectLWRek (IRoot sRoot, 
			  						    String styUid, 
			  							String serUid, 
			  							String insUid)
    {
    	IRoot lRoot = sRoot.getLoadingRoot ();
    	
    	IStudy lSty = lRoot.getStudy (styUid);
        IStudy sSty = sRoot.getStudy (styUid);
        
        // Nothing is selected when the study is unknown to the loading root.
        if (lSty == null)
            return false;

        // merge patient structure to selection root, if not existent
        if (sSty == null)
        {
        	IPatient sPat = selectPatient (sRoot, lSty.getDicomObject ());
        	
        	// The loading study node itself is added, not a copy, so both roots share it.
        	sSty = ((Patient) sPat).addStudy (lSty);
        }
        
        // merge all series into selection root
        if (serUid == null)
        {
        	Iterator<ISeries> serItr = lSty.getSeries ();

        	while (serItr.hasNext ())
        	{
        		ISeries lSer = serItr.next ();
        		
        		selectLWRek (sSty, lSer);
        	}
        	
        	// True even when the study has no series.
        	return true;
        }
        
        ISeries lSer = lSty.getSeries (serUid);
        
        if (lSer == null)
        	return false;
        
        if (insUid == null)
        {
        	selectLWRek (sSty, lSer);

        	return true;
        }
        
        // lSer != null here
        ISeries sSer = sSty.getSeries (serUid);
        
        // The loading series node is shared when missing; an existing selection series keeps its
        // own node.
        if (sSer == null)
        	sSer = ((Study) sSty).addSeries (lSer);
        
        // merge matching IInstance to selection structure
        Iterator<IInstance> lInstItr = lRoot.available (styUid, serUid, insUid);
        
        // With serUid and insUid set, a null here means the instance is not available, even though
        // the study and series may already have been added above.
        if (lInstItr == null)
        	return false;
        
        while (lInstItr.hasNext ())
		{                
		    IInstance inst = lInstItr.next (); 

		    ((Series) sSer).addInstance (inst);
		} 
        
        return true;
    	
    } /* selectLWRek (1) */
    
    /**
     * Helper function to recursively merge lSer linking to sSty.
     */
    private static void selectLWRek (IStudy sSty, ISeries lSer)
    {
    	// The series is always added again, even when the selection study already has it; how
    	// addSeries handles a duplicate decides whether entries repeat.
    	ISeries sSer = ((Study) sSty).addSeries (lSer);
        
        Iterator<IInstance> lInstItr = lSer.getInstances ();
        
        while (lInstItr.hasNext ())
		{                
		    IInstance inst = lInstItr.next (); 

		    ((Series) sSer).addInstance (inst);
		} 
    } /* selectLWRek (2) */

    /**
     * Model select: select all lightweight series in the given list.
     * <p>
     * This is only for internal use to return server selections. You could 
     * use them to select majority or given user dicom series in the view.
     * 
     * @param root The selection root
     * @param dcms The dicom objects of the series to select
     * @return returns if something was selected
     */
    public static boolean selectLWSer (IRoot root, List<DicomObject> dcms)
    {
        // Like selectLWDcm, the first object sets the study for all of them and the list must not
        // be empty.
        String styUid = dcms.get (0).getString (Tag.StudyInstanceUID);
        String serUid;
        boolean ret = false;

        for (int i = 0; i < dcms.size (); i++)
        {
            serUid = dcms.get (i).getString (Tag.SeriesInstanceUID);
            
            ret |= selectLWSer (root, styUid, serUid);
        }

        return ret;
    } /* selectLWSer (List) */

    /**
     * Selects the given series (if available) into the root.
     */
    public static boolean selectLWSer (IRoot root, String styUid, String serUid)
    {
        ISeries ser = root.available (styUid, serUid);

        if (ser == null)
            return false;

        IPatient patToAdd = selectPatient (root, ser.getDicomObject ());

        selectLWStudySeries (patToAdd, ser); 

        return true;
    } /* selectLWSer (2) */

    /**
     * Selects the Series to draw (no IInstance's)
     * @return The study where the given series is under.
     */
    private static IStudy selectLWStudySeries (IPatient pat, ISeries seriesOfStudy)
    {
        // Only the study and series nodes are created; no instances are linked, so the series
        // shows up empty in the selection.
        IStudy sty = pat.getStudy (seriesOfStudy.getDicomObject ().getString (Tag.StudyInstanceUID));
        if (sty == null)
            sty = ((Patient) pat).addStudy (new Study (seriesOfStudy.getDicomObject ()));

        DicomObject toAdd = seriesOfStudy.getDicomObject ();

        ISeries ser = sty.getSeries (toAdd.getString (Tag.SeriesInstanceUID));
        if (ser == null)
            ser = ((Study) sty).addSeries (new Series (toAdd));

        return sty;
    } /* selectLWStudySeries */

    public static void replaceRepresentativeDicomObject (ISeries series, IInstance inst)
    {
        ISeries insSeries = inst.getSeries ();

        // Compared by identity, so an equal but separate series object is rejected.
        if (insSeries != series)
            throw new RuntimeException ("Instance is not part of this Series");

        ((Series) series).replaceReference (inst.getDicomObject ());
    } /* replaceRepresentativeDicomObject */
}
