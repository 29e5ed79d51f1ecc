/*
 * Removes rejected instances from grouped series lists using Key Object Selection documents.
 * filter first collects notes from series whose first instance has modality KO, then adds those
 * returned by an IOCMKosLoader. buildFilter records the UIDs to drop, and the matching instances
 * and any emptied series are then removed from the lists in place. The mode decides whether
 * nothing is filtered, only the notes themselves, or the notes together with everything they
 * reference. processedKos and ignoredInsts keep growing across filter calls on the same handler.
 */
package com.dalvelia.data.iocm;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IKosInstance;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class IOCMHandler {

    public static final String Key="iocm";
    
    protected enum Mode{

        Suppress,Present,Ignore;
        
        /**
         * Matching needs the exact upper-case value. Any other string gives null, and filter then
         * behaves like Suppress, because neither the Present check nor the Ignore check matches.
         */
        public static Mode resolve(String val){
            switch(val){
                case "PRESENT":return Present;
                case "SUPPRESS":return Suppress;
                case "IGNORE":return Ignore;
            }
            return null;
        }
    }
    protected Mode mode;
    
    protected Set<String> processedKos = new HashSet<>();
    protected Set<String> ignoredInsts = new HashSet<>();
    
    public IOCMHandler(String mode){
        this.mode = Mode.resolve(mode);
    }
    
    public void filter(List<List<DicomObject>>series, IOCMKosLoader loader){
        if(mode==Mode.Present)return;//No Filtering
        for(int s=0;s<series.size();s++){
            List<DicomObject> serie = series.get(s);
            if(!serie.isEmpty()){//search for kos series
                DicomObject ser=serie.get(0);
                // Only the first instance's Modality decides whether the whole series is scanned
                // as notes.
                if("KO".equals(ser.getString(Tag.Modality)))
                    for(int i=0;i<serie.size();i++)
                        buildFilter(serie.get(i));
                
            }
        }
        // The loader gets the UIDs of notes already handled; buildFilter's duplicate check skips
        // any it returns again.
        List<DicomObject> koss=loader.loadKosObjects(processedKos);
        for(int k=0;k<koss.size();k++)buildFilter(koss.get(k));
        // Iterating backwards lets remove(i) and remove(s) drop elements without shifting indices
        // still to be visited.
        for(int s=series.size()-1;s>=0;s--){
            List<DicomObject> serie = series.get(s);
            for(int i=serie.size()-1;i>=0;i--){
                if(ignoredInsts.contains(serie.get(i).getString(Tag.SOPInstanceUID)))serie.remove(i);
            }
            if(serie.isEmpty())series.remove(s);
        }
    }
    
    protected void buildFilter(DicomObject kos){
        String kosUid = kos.getString(Tag.SOPInstanceUID);
        // Each note is evaluated once per handler, so a note found both in the series and in the
        // loader result is processed once.
        if(processedKos.contains(kosUid))return; //already processed?
        processedKos.add(kosUid);
        DicomElement cnSeq = kos.get(Tag.ConceptNameCodeSequence);
        if(cnSeq==null|| cnSeq.isEmpty())return;
        
        DicomObject cnObj = cnSeq.getDicomObject();
        
        //rejection note codes
        String cv=cnObj.getString(Tag.CodeValue);
        // A note with no CodeValue is treated like one carrying a listed code. Any other code
        // leaves the note and its references in place.
        if(cv==null||cv.equals("113001")||cv.equals("113037")||cv.equals("113038")||cv.equals("113039")){
            IKosInstance ins=(IKosInstance)DataBuilder.createIInstance(kos).get(0);
            // The note's own UID is dropped in both Suppress and Ignore mode.
            ignoredInsts.add(ins.getDicomObject().getString(Tag.SOPInstanceUID));
            if(mode==Mode.Ignore)return;//only filter the kos object itself, not its referenced instances
            // References are grouped per study, and every referenced instance UID in each group is
            // added to the drop set.
            Iterator<Collection<DicomObject>> styItr=ins.getReferences().iterator();
            while(styItr.hasNext()){
                Iterator<DicomObject>insItr = styItr.next().iterator();
                while(insItr.hasNext()){
                    DicomObject ref = insItr.next();
                    ignoredInsts.add(ref.getString(Tag.SOPInstanceUID));
                }
            }
        }
    }
    
}
