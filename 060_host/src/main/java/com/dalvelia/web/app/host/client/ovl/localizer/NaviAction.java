/*
 * An EventAction that reduces a 2D drag to motion along a line's normal. setNaviValues must run
 * before drag, since drag dereferences nVec and divides by distance. start records the press point
 * and passes zeros for the other coordinates. drag reports a scaled offset from the press point as
 * x, with y always 0.
 */
package com.dalvelia.web.app.host.client.ovl.localizer;

import com.dalvelia.web.app.host.client.ovl.contextmenu.action.EventAction;
import com.dalvelia.web.app.host.client.vec.Vector2;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.action.IVarProvider;

public class NaviAction extends EventAction {

    protected Vector2 nVec;
    protected double distance;
    protected int startX;
    protected int startY;
    
    public NaviAction(String name, String destination, String payload, boolean drag, boolean borders, boolean closeMenu, IVarProvider varProv, IPropertyListener progrLi) {
        super(name, destination, payload, drag, borders, closeMenu, varProv, progrLi);
    }

    public void setNaviValues(Vector2 nVec, double distance) {
        this.nVec = nVec;
        this.distance = distance;
    }

    /*
     * @see com.dalvelia.web.app.host.client.ovl.contextmenu.action.EventAction#start(int, int, int, int, int, int)
     */
    @Override
    public void start(int x, int y, int xStart, int yStart, int xCenter, int yCenter) {
        // store start
        startX = x;
        startY = y;
        // The parent receives zeros for the start and centre coordinates, whatever the caller
        // passed.
        super.start(x, y, 0, 0, 0, 0);
    }
    
    /*
     * @see com.dalvelia.web.app.host.client.ovl.contextmenu.action.EventAction#drag(int, int)
     */
    @Override
    public void drag(int x, int y) {
        // just use component in direction of nVec
        Vector2 v = new Vector2(x-startX, y-startY);
        // With a start of (100,50), unit normal (0,1), distance 4 and pointer (103,60): v=(3,10),
        // the dot product is 10, doubled is 20, and 20/4 is 5, so super.drag gets (105,0). A
        // distance of 0 makes the quotient infinite, and the int cast clamps it to
        // Integer.MAX_VALUE.
        double dist = nVec.dot(v)*2; // accelerate!
        // scale by the line distance
        super.drag((int)(startX+dist/distance), 0);
    }

}
