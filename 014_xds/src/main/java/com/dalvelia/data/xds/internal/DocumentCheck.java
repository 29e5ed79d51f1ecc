/*
 * Caches loaded instance lists keyed by a used-parts string. An unknown key yields null, and a
 * repeated key replaces its list.
 */
package com.dalvelia.data.xds.internal;

import com.dalvelia.dicom.IInstance;

import java.util.HashMap;
import java.util.List;

/**
 * Internal utility class.
 * 
 */
public class DocumentCheck extends HashMap<String, List<IInstance>> {

    public List<IInstance> getLoaded(String usedParts) {
        return get(usedParts);
    }

    public void putLoaded(String usedParts, List<IInstance> loaded) {
        put(usedParts, loaded);
    }

}
