/*
 * An EventActionConstr whose create hook returns a NaviAction built from the same eight arguments.
 * LocalizerOverlay's cast of its navi action to NaviAction depends on the factory producing one of
 * these.
 */
package com.dalvelia.web.app.host.client.ovl.localizer;

import com.dalvelia.web.app.host.client.ovl.contextmenu.action.EventActionConstr;
import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.action.IVarProvider;

public class NaviActionConstr extends EventActionConstr {

    /*
     * @see com.dalvelia.web.app.host.client.ovl.contextmenu.action.EventActionConstr#create(java.lang.String, java.lang.String, java.lang.String, boolean, boolean, boolean, com.dalvelia.web.lib.shared.client.action.IVarProvider, com.dalvelia.web.lib.shared.client.action.IPropertyListener)
     */
    @Override
    protected IAction create(String name, String destination, String payload, boolean drag, boolean borders, boolean closeMenu, IVarProvider varProv, IPropertyListener progrLi) {
        // The arguments are passed through unchanged; the navi values are set later, through
        // setNaviValues.
        return new NaviAction(name, destination, payload, drag, borders, closeMenu, varProv, progrLi);
    }

}
