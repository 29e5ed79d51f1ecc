/*
 * Markup constructors registered under this extension point are looked up by name in
 * MarkupFactory.
 */
package com.dalvelia.markup.markups;

import com.dalvelia.markup.layer.IMarkupLayer;

public interface IMarkupConstr {
    static final String ExtPt = "com.dalvelia.markup.Markup";

    public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer);
}
