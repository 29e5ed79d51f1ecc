/*
 * Supplies markup constructors to an extension map: each entry yields the executable from its
 * "class" attribute, cast to IMarkupConstr and keyed by its "name" attribute.
 */
package com.dalvelia.markup.internal;

import com.dalvelia.markup.markups.IMarkupConstr;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

public class MarkupConstrOSGIHandler implements IOSGIHandler<String, IMarkupConstr> {
    @Override
    public IMarkupConstr createRuntime(OSGIAccess access) {
        return (IMarkupConstr) access.createExecutable("class");
    }

    @Override
    public String getKey(OSGIAccess access) {
        return access.getAttribute("name");
    }
}
