package com.dalvelia.markup.display;

import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.MarkupType;

import java.util.Map;

/**
 * Decides from the "overlays" parameter which markup scopes take part in painting and secondary
 * capture.
 */
public class MarkupApply {

    //--- fields ---------------------------------------------------------------------------------

    /** Is patient overlay scope to be shown? */
    private boolean patient = false;

    /** Is technique overlay scope to be shown? */
    private boolean technique = false;

    /** Is markup overlay scope to be shown? */
    private boolean markup = false;

    /** Is userinterface overlay scope to be shown? */
    private boolean ui = false;

    //--- constructor ----------------------------------------------------------------------------

    public MarkupApply(Map<String, Object> params) {
        String annotation = (String) params.get("overlays");
        // A missing "overlays" entry turns every scope off, not on.
        if (annotation == null) annotation = "";
        // Matching is by substring, so "all" switches on every scope, and a value such as
        // "patient,markups" switches on both.
        boolean all = annotation.contains("all");
        patient = all || annotation.contains("patient");
        technique = all || annotation.contains("technique");
        markup = all || annotation.contains("markups");
        ui = all || annotation.contains("userinterface");
    }

    //--- helper msgs ----------------------------------------------------------------------------

    private boolean isApplicable(MarkupType mt, boolean patient, boolean technique, boolean markup,
            boolean ui) {
        // when beyond special scopes use default handling (-> show)
        switch (mt) {
            case Patient:
                return patient;
            case Technique:
                return technique;
            case Markup:
                return markup;
            case UserInterface:
                return ui;
        }
        // Markup types other than the four scopes are always applied.
        return true;
    }

    //--- functional commands --------------------------------------------------------------------

    public boolean isApplicable(IMarkup m) {
        return isApplicable(m.getMarkupType(), patient, technique, markup, ui);
    }
}
