package com.dalvelia.data.util;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IKosInstance;
import com.dalvelia.dicom.IRoot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.Tag;

public class DocUidUtils {
    
    public static final String DocUidMap="DocUidMap";

    /**
     * Associates the series uids of the given instances with the document (id)
     * @param dataRoot
     * @param insts The instances
     * @param docUid
     */
    public static void associateDocUid(IRoot dataRoot, List<IInstance> insts, String docUid){
        // A null docUid leaves the map untouched. The map is created with a second check under the
        // metaInfo lock, so concurrent callers share one map.
        if(docUid==null)return;
        Map<String,Object> metaInfo=dataRoot.getMetaInfo();
        Map<String,String> docUidMap =(Map<String,String>)metaInfo.get(DocUidMap);
        if(docUidMap==null)synchronized(metaInfo){
            docUidMap =(Map<String,String>)metaInfo.get(DocUidMap);
            if(docUidMap==null)metaInfo.put(DocUidMap,docUidMap=new HashMap<String,String>());
        }
        for(int i=0;i<insts.size();i++){
            IInstance inst = insts.get(i);
            //kos: associate its own series uid and the referenced series uids
            docUidMap.put(inst.getDicomObject().getString(Tag.SeriesInstanceUID),docUid);
            if(inst instanceof IKosInstance){
                Iterator<String> itr=((IKosInstance)inst).getReferencedSeriesUids();
                while(itr.hasNext())docUidMap.put(itr.next(), docUid);
            }
        }
    }
    
}
