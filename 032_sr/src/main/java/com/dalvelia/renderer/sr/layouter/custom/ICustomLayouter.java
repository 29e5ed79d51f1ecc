/*
 * Extension contract for layouters that write a node's HTML directly into a buffer.
 */
package com.dalvelia.renderer.sr.layouter.custom;

import com.dalvelia.sr.tree.Node;

public interface ICustomLayouter {

    static final String ExtPt = "com.dalvelia.renderer.sr.SRCustomLayouter";


    void toHtml(Node node, StringBuilder buffer) throws Exception;

}
