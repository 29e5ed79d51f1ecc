/*
 * Fixed QIDO query parameter: a tag and a value set once in the constructor and returned
 * unchanged, always reported as visible. QueryModelStudy builds its query list from these.
 */
package com.dalvelia.web.app.dcm.client.portal.model;

import com.dalvelia.web.app.dcm.client.query.qido.IQidoParam;

public class StaticQueryParam implements IQidoParam {

    protected String tag;
    protected String val;
    
    public StaticQueryParam(String tag, String val) {
        this.tag = tag;
        this.val = val;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getValue() {
        return val;
    }

    
    
}
