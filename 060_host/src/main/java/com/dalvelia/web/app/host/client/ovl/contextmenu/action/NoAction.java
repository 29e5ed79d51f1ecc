/*
 * An action that does nothing: its gesture callbacks are empty, single and hideMenu both return
 * false, and it offers no property listener.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.action;

import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;

public class NoAction implements IAction {

    @Override
    public boolean single(int x, int y, int ibxNr, int button) {
        return false;
    }

    @Override
    public void start(int x, int y, int xStart, int yStart, int xCenter, int yCenter) {
    }

    @Override
    public void drag(int x, int y) {
    }

    @Override
    public void end() {
    }

    @Override
    public void scroll(int sx, int sy, int sz, int x, int y) {
    }

    @Override
    public boolean hideMenu() {
        return false;
    }
    
    public boolean getBorders() {
        return true; 
    }
    
    @Override
    public IPropertyListener getPropertyListener() {
       // Returns null instead of a listener object, unlike the other actions in this package.
       return null;
    }
}
