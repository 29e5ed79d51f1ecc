/*
 * Copies horizontal and vertical justification from a DICOM object into the "img.center" view of a
 * transformation stack, and reads it back either as an int code or as a fractional factor. Each
 * method fetches that view afresh; when the stack yields null, setting does nothing and getting
 * reports 0.
 */
package com.dalvelia.renderer.img.utils;

import com.dalvelia.renderer.img.trafo.center.Centering;
import com.dalvelia.renderer.trafo.TrafoStack;

import org.dcm4che2.data.DicomObject;

public class JustifyUtil {

    public static void setJustify(TrafoStack tStack, DicomObject ds) {

        String hori = ds.getString(0x00720717);
        String verti = ds.getString(0x00720718);
        
        // The view is fetched only when at least one string is present, and either one may still
        // be null when passed on.
        if (hori != null || verti != null) {
        
            Centering ctr = (Centering) tStack.createTrafoView("img.center");
            if (ctr == null) {
                return;
            }

            ctr.setJustification(hori, verti);
        }
    }
    
    public static int getHoriJustification(TrafoStack tStack) {
    
        Centering ctr = (Centering) tStack.createTrafoView("img.center");
        if (ctr == null) {
            return 0;
        }
        
        return ctr.getHoriJustification();
    }
    
    public static double getHoriJustificationFac(TrafoStack tStack) {
        
        int justification = getHoriJustification(tStack);
        
        // Maps the code to a fraction: -1 gives 0, 1 gives 1, and 0 or any other value keeps 0.5.
        double fac = 0.5;
        
        if (justification == -1) {
            fac = 0;
        }
        
        if (justification == 1) {
            fac = 1;
        }
        return fac;
    }

    
    public static int getVertJustification(TrafoStack tStack) {
    
        Centering ctr = (Centering) tStack.createTrafoView("img.center");
        if (ctr == null) {
            return 0;
        }
        
        return ctr.getVertJustification();
    }
    
    public static double getVertJustificationFac(TrafoStack tStack) {
        
        int justification = getVertJustification(tStack);
        
        // Uses the same mapping as the horizontal factor, so code 1 yields 1.0 and a missing view
        // yields 0.5.
        double fac = 0.5;
        
        if (justification == -1) {
            fac = 0;
        }
        
        if (justification == 1) {
            fac = 1;
        }
        return fac;
    }
}
