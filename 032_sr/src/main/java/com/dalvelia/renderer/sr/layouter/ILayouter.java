/*
 * Contract for node layouters found through the ExtPt extension point. LayouterProvider returns
 * getInstance of a registered one. The result is bound to a tree node and content type by init and
 * assembled into a child tree with references and style resource names. The whole tree then writes
 * its HTML into one shared buffer.
 */
package com.dalvelia.renderer.sr.layouter;

import com.dalvelia.renderer.sr.formatter.SRCreator;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Reference;

public interface ILayouter {

    static final String ExtPt = "com.dalvelia.renderer.sr.SRLayouter";

    ILayouter getInstance();


    void init(Node node, SRCreator.ContentType contentType);
    <T extends Node> T getNode();


    int getDepth();


    boolean isVisible();
    void setVisible(boolean visible);


    String getId();
    String getName();
    String getMod();
    String getKey();
    String getVal();
    /**
     * Defaults to null for layouters that have no extra content.
     */
    default String getAddOn() {
        return null;
    }


    void add(ILayouter layouter);
    int getChildCount();
    ILayouter getChild(int index);

    <T extends ILayouter> T getChild(String id);


    void addReference(Reference ref);
    int getReferenceCount();
    Reference getReference(int index);


    String[] getStyleResourceNames();
    void setStyleResourceNames(String[] resource);


    void toHtml(StringBuilder buffer);
}
