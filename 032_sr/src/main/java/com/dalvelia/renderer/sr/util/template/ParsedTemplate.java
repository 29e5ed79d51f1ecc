/*
 * An ordered list of parsed template elements that render one after another into a shared builder.
 * The template's path is copied into each element, and isChildHandled tells whether an element
 * already covers a given code path.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.sr.tree.Node;

import java.util.ArrayList;

public class ParsedTemplate {

    private ArrayList<ParsedTemplateElement> elems = new ArrayList<>();
    private String path;

    public String getPath() {
        return this.path;
    }
    /**
     * Pushes the path only into elements already added, so call this after the last add.
     */
    public void setPath(String path) {
        this.path = path;
        for(int i=0; i<this.elems.size(); i++) {
            ParsedTemplateElement elem =  this.elems.get(i);
            elem.setPath(path);
        }
    }
    public void add(ParsedTemplateElement e) {
        this.elems.add(e);
    }

    /**
     * Compares the whole code-path string exactly, so A^1 and A^1\.. count as different even where
     * they reach the same node.
     */
    public boolean isChildHandled(String code) {
        for(int i=0; i<elems.size(); i++) {
            ParsedTemplateElement elem = elems.get(i);
            if(elem instanceof ParsedTemplateElement.WithCodePath && ((ParsedTemplateElement.WithCodePath)elem).getCodePath().equals(code)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Keeps rendering after a failing element, writing an escaped red error block in its place.
     * Afterwards it rethrows the first exception, so the output is complete but the caller still
     * sees the failure.
     */
    public void toHtml(Node root, StringBuilder sb) throws Exception {
        Exception ex = null;
        for(int i=0; i<this.elems.size(); i++) {
            try {
                ParsedTemplateElement e = this.elems.get(i);
                e.toHtml(root, sb);
            } catch(Exception e) {
                e.printStackTrace();
                if(ex==null) {
                    ex = e;
                }
                sb.append("<p style=\"color:red;\"><b>");
                sb.append("Exception<br></br>");
                String msg = e.toString();
                msg = msg.replace("<", "&lt;");
                msg = msg.replace(">", "&gt;");
                sb.append(msg);
                sb.append("</b></p>");
            }
        } 
        if(ex!=null) {
            throw ex;
        }
    }

    protected void log(Object o) {
        System.out.println(getClass().getSimpleName()+": "+o);
    }

}
