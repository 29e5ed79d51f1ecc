/*
 * Annotation visibility levels ordered None < User < All by ord, each with a code that resolve
 * maps back.
 */
package com.dalvelia.markup.markups;

public enum Anno {
    None("non", 0),
    User("usr", 1),
    All("all", 2);

    private String val;
    private int ord;

    private Anno(String val, int ord) {
        this.val = val;
        this.ord = ord;
    }

    public String val() {
        return this.val;
    }

    public boolean isVisible(Anno toCheck) {
        // True when this level is at least toCheck: All.isVisible(User) is true,
        // None.isVisible(User) is false.
        if (this.ord >= toCheck.ord) {
            return true;
        }
        return false;
    }

    public static Anno resolve(String val) {
        switch (val) {
        case "non":
            return None;
        case "usr":
            return User;
        case "all":
            return All;
        default:
            // Unknown codes give null.
            return null;
        }
    }
}
