/*
 * Resolves values used when storing: JSON fields take precedence, and DICOM data is the fallback.
 * Also finds the location entry for a study's series. Lookups give null, or -1 for integers, when
 * neither source is present.
 */
package com.dalvelia.data.util;

import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;

import java.util.Iterator;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public class StoreUtils {
    
    /**
     * Returns the protocol of the info,first checks the json, then uses the dicom information as fallback
     * @param infJ
     * @param infD
     * @return 
     */
    public static String getProtocol(JSONObject infJ, IDicomConvertible infD){
        if(infJ!=null&&infJ.has("prot"))return infJ.getString("prot");
        else if(infD!=null)return infD.getProtocol();
        else return null;
    }
    
    
    /**
     * Walks the study's series in iterator order and returns the location of the first series that
     * has one. Returns null if the study is unknown, there is no location map, or no series
     * matches.
     */
    public static IDicomConvertible getConvertible(DicomObject dcm,IRoot root){
         String styUid=dcm.getString(Tag.StudyInstanceUID);
         IStudy sty = root.getStudy(styUid);
         if(sty==null)return null;
         Map<String ,? extends IDicomConvertible> locs = root.getSeriesLocations();
         if(locs==null)return null;
         Iterator<ISeries> serItr=sty.getSeries();
         while(serItr.hasNext()){
             String serUid = serItr.next().getDicomObject().getString(Tag.SeriesInstanceUID);
             if(serUid==null)continue;
             // Series without a UID are skipped, so they never match a location.
             IDicomConvertible conv = locs.get(serUid);
             if(conv!=null)return conv;
         }
         return null;
     }
    
    /**
     * Returns the argument cast to DicomObject, or null for any other type or null.
     */
    public static DicomObject convert(Object o){
        if(o instanceof DicomObject)return (DicomObject)o;
        else return null;
    }
    
    /**
     * The DICOM fallback resolves tag under the private creator "DALVELIA" before reading it.
     */
    public static String resolveS(JSONObject infJ,String name,DicomObject infDcm,int tag){
        if(infJ!=null&&infJ.has(name))return infJ.getString(name);
        else if(infDcm!=null)return infDcm.getString(infDcm.resolveTag(tag,"DALVELIA"));
        else return null;
    }
    
    /**
     * Returns -1 only when both sources are null; otherwise it gives the value read from JSON or
     * DICOM.
     */
    public static int resolveI(JSONObject infJ,String name,DicomObject infDcm,int tag){
        if(infJ!=null&&infJ.has(name))return infJ.getInt(name);
        else if(infDcm!=null)return infDcm.getInt(infDcm.resolveTag(tag,"DALVELIA"));
        else return -1;
    }
    
    
}
