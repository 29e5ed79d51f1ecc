/*
 * Holds an identifier and prints it as Template[id].
 */
package com.dalvelia.renderer.sr.formatter;

public class Template {

    protected String id;

    public Template(String id) {
        this.id = id;
    }


    public String toString() {
        return "Template[" + id + "]";
    }

}
