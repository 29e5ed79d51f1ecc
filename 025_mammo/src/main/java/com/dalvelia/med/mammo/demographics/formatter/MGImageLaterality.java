package com.dalvelia.med.mammo.demographics.formatter;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class MGImageLaterality implements IFormatter {

    /**
     * Builds the label as image laterality, sorted prefixes, view centre, sorted suffixes, e.g.
     * "L"+"CC"+"ID" gives "LCCID".
     */
    private static class MGLat {
        public String imgLat;
        public List<String> pre;
        public String ctr;
        public List<String> post;

        public MGLat(String imgLat) { this.imgLat = imgLat; }
        public void addPre(String p) { if (pre == null) { pre = new ArrayList<String>(2); } pre.add(p); }
        public void addPost(String p) { if (post == null) { post = new ArrayList<String>(2); } post.add(p); }

        @Override
        public String toString() {
            StringBuilder sPre = null;
            if (pre != null) {
                // Sorting makes the output independent of the order the modifiers appear in the
                // sequence.
                if (pre.size()>1) { Collections.sort(pre); }
                sPre = new StringBuilder();
                for (int i=0; i<pre.size(); i++) { sPre.append(pre.get(i)); }
            }
            StringBuilder sPost = null;
            if (post != null) {
                if (post.size()>1) { Collections.sort(post); }
                sPost = new StringBuilder();
                for (int i=0; i<post.size(); i++) { sPost.append(post.get(i)); }
            }
            StringBuilder buf = new StringBuilder();
            if (imgLat != null)  { buf.append(imgLat); }
            if (sPre != null)   { buf.append(sPre); }
            if (ctr != null)    { buf.append(ctr); }
            if (sPost != null)  { buf.append(sPost); }
            // Returns null instead of an empty label when no part was found.
            if (buf.length()==0) { return null; }
            return buf.toString();
        }
    }

    public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins, FilteredImageSet imgSet, ImageSetContainer cont) {

        String lat = dcm.getString(Tag.ImageLaterality);
        // Falls back from image to frame to series laterality; the first tag present wins.
        if (lat == null) { lat = dcm.getString(Tag.FrameLaterality); }
        if (lat == null) { lat = dcm.getString(Tag.Laterality); }

        MGLat mg = new MGLat(lat);

        //get viewcode
        DicomElement vcs = dcm.get(Tag.ViewCodeSequence);
        if (vcs != null) {
            DicomObject vc = vcs.getDicomObject();
            // Unknown or missing view codes map to "" rather than null, so ctr then adds nothing
            // visible.
            mg.ctr = vcLookup(vc.getString(Tag.CodeValue));

            //get view modifiers
            DicomElement vms = vc.get(Tag.ViewModifierCodeSequence);
            if (vms != null) {
                for (int v=0; v<vms.countItems(); v++) {
                    // Stops at the first modifier that forbids further modifiers; later items are
                    // ignored.
                    if (!modify(vms.getDicomObject(v), mg)) { break; }
                }
            }
        }

        return mg.toString();
    }

    //returns true if other modifiers are possible...
    private boolean modify(DicomObject dcm, MGLat mg) {
        String code = dcm.getString(Tag.CodeValue);
        String mPre = vmLookupPre(code);
        String mPos = vmLookupPost(code);
        if ("CV".equals(mPos)) {
            //cleavage : replace image laterality with CV because we view both together anyway
            //exclude all other modifiers and ignore remaining modifiers
            if ("B".equals(mg.imgLat)) {
                mg.imgLat = null;
                mg.pre = null;
                mg.ctr = "CV";
                mg.post = null;
            }
            return false;
        }
        else if ("AT".equals(mPos)) {
            //axillary tail: the new view center. Other modifiers are forbidden.
            mg.ctr = null;
            mg.addPost(mPos);
            return false;
        }
        else if ("TAN".equals(mPos)) {
            //tangential view: becomes the view center
            mg.ctr = "TAN";
            return true;
        }
        else {
            // The lookups return "" for unknown codes, so these appends add empty strings rather
            // than skipping.
            if (mPre != null) { mg.addPre(mPre); }
            if (mPos != null) { mg.addPost(mPos); }
            return true;
        }
    }

    private String vcLookup(String c) {
        if (c == null) { return ""; }
        if (c.equals("R-10224")) { return "ML"; }
        if (c.equals("R-10226")) { return "MLO"; }
        if (c.equals("R-10228")) { return "LM"; }
        if (c.equals("R-10230")) { return "LMO"; }
        if (c.equals("R-10242")) { return "CC"; }
        if (c.equals("R-10244")) { return "FB"; }
        // spot compression
        if (c.equals("R-102D0")) { return "SIO"; } //Spot compression in superior-inferior orientation
        // magnified views
        if (c.equals("R-102CF")) { return "XCC"; } //Exaggerated craniocaudal view
        if (c.equals("R-1024A")) { return "XCCL"; } //Lateral exaggerated cranio-caudal view
        if (c.equals("Y-X1770")) { return "XCCL"; } //Lateral exaggerated cranio-caudal view
        if (c.equals("R-1024B")) { return "XCCM"; } //Medial exaggerated cranio-caudal view
        if (c.equals("Y-X1771")) { return "XCCM"; } //Medial exaggerated cranio-caudal view

        return "";
    }

    private String vmLookupPre(String c) {
        // Like vcLookup, a null code maps to "".
        if (c == null) { return ""; }
        if (c.equals("R-102D6")) { return "M"; } //Medial
        if (c.equals("R-102D7")) { return "S"; } //Superior
        return "";
    }

    private String vmLookupPost(String c) {
        //example: LCCID => Left CC implant displaced

        //CLV CV Cleavage View
        if (c == null) { return ""; }
        if (c.equals("R-102D2")) { return "CV"; } //Cleavage
        if (c.equals("R-102D1")) { return "AT"; } //Axillary Tail
        if (c.equals("R-102D3")) { return "RL"; } //Real Lateral
        if (c.equals("R-102D4")) { return "RM"; } //Real Medial
        if (c.equals("R-102CA")) { return "RI"; } //Regional Inferior
        if (c.equals("R-102C9")) { return "RS"; } //Regional Superior
        if (c.equals("R-102D5")) { return "ID"; } //Implant displaced
        if (c.equals("R-102C2")) { return "TAN"; } //Tangential view

        return "";
    }
}
