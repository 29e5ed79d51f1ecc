/*
 * Four selections with three-letter codes; the static helpers compute the next selection, treating
 * All as Pat and Tech together.
 */
package com.dalvelia.markup.markups;

public enum Dmgr {
    None("non"),
    Pat("pat"),
    Tech("tec"),
    All("all");

    private String val;

    private Dmgr(String val) {
        this.val = val;
    }

    public String val() {
        return this.val;
    }

    public static Dmgr resolve(String val) {
        switch (val) {
        case "non":
            return None;
        case "pat":
            return Pat;
        case "tec":
            return Tech;
        case "all":
            return All;
        default:
            // Unknown codes give null.
            return null;
        }
    }

    public static Dmgr rotate(Dmgr dmgr) {
        // Cycles None to Pat to Tech and back to None; All also drops to None.
        switch (dmgr) {
        case None:
            return Pat;
        case Pat:
            return Tech;
        case Tech:
            return None;
        case All:
            return None;
        }
        return Pat;
    }

    public static Dmgr togglePat(Dmgr dmgr) {
        // Flips the Pat part only: Tech becomes All and All becomes Tech.
        switch (dmgr) {
        case None:
            return Pat;
        case Pat:
            return None;
        case Tech:
            return All;
        case All:
            return Tech;
        }
        return Pat;
    }

    public static Dmgr toggleTech(Dmgr dmgr) {
        // Flips the Tech part only: Pat becomes All and All becomes Pat.
        switch (dmgr) {
        case None:
            return Tech;
        case Pat:
            return All;
        case Tech:
            return None;
        case All:
            return Pat;
        }
        return Pat;
    }

}
