/*
 * Supplies DICOM-restoring markup constructors to an extension map: each entry yields the
 * executable from its "class" attribute, cast to IMarkupDcmConstr and keyed by its "name"
 * attribute.
 */
package com.dalvelia.markup.internal;

import com.dalvelia.markup.markups.IMarkupDcmConstr;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

public class MarkupDcmConstrOSGIHandler implements IOSGIHandler<String, IMarkupDcmConstr> {
    @Override
    public IMarkupDcmConstr createRuntime(OSGIAccess access) {
        return (IMarkupDcmConstr) access.createExecutable("class");
    }

    @Override
    public String getKey(OSGIAccess access) {
        return access.getAttribute("name");
    }
}
