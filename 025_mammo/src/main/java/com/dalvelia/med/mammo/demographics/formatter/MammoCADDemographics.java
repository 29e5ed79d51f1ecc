/*
 * Shows whether a CAD result is linked to the current image. Structured report trees are stored in
 * the container's meta map under "sr", keyed by SOP Instance UID. MammoUtils.createRefLookup
 * builds a map from reference UIDs for the current instance. Each non-pixel instance in the image
 * set that has a matching tree has its Image Library entries checked against that map.
 */
package com.dalvelia.med.mammo.demographics.formatter;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.med.mammo.processors.MammoUtils;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.sr.SRTree;
import com.dalvelia.sr.tree.Image;
import com.dalvelia.sr.tree.Node;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class MammoCADDemographics implements IFormatter {

    public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins, FilteredImageSet imgSet, ImageSetContainer cont) {

        // Without any stored report trees no CAD state can be decided, so null is returned and
        // nothing is displayed.
        Map<String, SRTree> srTrees = (Map<String, SRTree>)cont.getMetaContainer().get("sr");
        if (srTrees == null) { return null; }
        Map<String, IInstance> lookup = MammoUtils.createRefLookup(ins);

        String content = null;
        List<IInstance> metas = imgSet.getNonPixelInstances();
        for (int i=0; i<metas.size(); i++) {
            IInstance meta = metas.get(i);

            //try to find sr linked to this metadata instance
            SRTree sr = srTrees.get(meta.getDicomObject().getString(Tag.SOPInstanceUID));
            if (sr == null) { continue; }

            //loop over references --> is one included in our lookup.
            Node imgLibrary = sr.getRoot().getChild("111028"); //DCM, Image Library
            Iterator<Node> refs = imgLibrary.getChildren();
            while (refs.hasNext()) {
                Node ref = refs.next();
                if (ref instanceof Image) {
                    //check if referenced CAD in current series
                    String refUid = ((Image)ref).getRefInsUid();
                    // The first Image reference whose UID maps to a non-null instance ends the
                    // whole search with "CAD available".
                    if (lookup.get(refUid) != null) {
                        return "CAD available";
                    }
                    // A UID that is present in the lookup but mapped to null only records "CAD
                    // invalid". Later references can still return "CAD available", and if none
                    // match at all the result stays null.
                    if (lookup.containsKey(refUid)) {
                        content = "CAD invalid"; //change NULL to invalid
                    }
                }
            }
        }

        return content;
    }
}
