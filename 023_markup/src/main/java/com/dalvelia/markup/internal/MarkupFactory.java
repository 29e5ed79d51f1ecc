/*
 * Singleton that picks a markup constructor by key and delegates to it. It either creates a new
 * markup by name or restores one from a DICOM annotation by type. Both lookup maps are built from
 * their extension points with the OSGi handlers when the instance is initialised.
 */
package com.dalvelia.markup.internal;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;
import com.dalvelia.markup.markups.IMarkupDcmConstr;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class MarkupFactory {
    protected static final MarkupFactory instance = new MarkupFactory();

    public static MarkupFactory getInstance() {
        return instance;
    }
    
    protected Map<String, IMarkupConstr> markups = OSGIFactory.createExtensionsMap(IMarkupConstr.ExtPt, new MarkupConstrOSGIHandler());
    protected Map<String, IMarkupDcmConstr> dcms = OSGIFactory.createExtensionsMap(IMarkupDcmConstr.ExtPt, new MarkupDcmConstrOSGIHandler());

    public IMarkup createMarkup(String name, int uid, Object[] params, IMarkupLayer layer) {
        IMarkupConstr mc = markups.get(name);
        // An unknown name prints a notice and returns null, so callers must check the result.
        if(mc == null) {
            System.out.println("Markup " + name + " not available!");
            return null;
        }

        return mc.createMarkup(uid, params, layer);
    }

    public IMarkup restoreMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer, String type) {
        // An explicit type wins; otherwise tag 0x700023 is tried, then 0x700294. A type with no
        // matching constructor returns null without any message.
        if(type == null) {
            type = graAno.getString(0x700023);
        }
        if(type == null) {
            type = graAno.getString(0x700294);
        }
        IMarkupDcmConstr mc = dcms.get(type);
        if(mc == null) {
            return null;
        }
        return mc.restoreMarkup(uid, scope, pTrafo, graAno, layer);
    }
}
