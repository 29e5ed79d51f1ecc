/*
 * Supplies the mask editor's display strings through GWT's ConstantsWithLookup. Each method
 * returns a localized text whose fallback is its @DefaultStringValue, and the lookup base also
 * lets callers fetch a constant by its method name. The short forms label the mask buttons, and
 * the long forms become their tooltips.
 */
package com.dalvelia.web.app.maskeditor.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface MskMsg extends ConstantsWithLookup
{
    @DefaultStringValue("Masks")
    String Title();

    @DefaultStringValue("Modify transparency")
    String transparency();
    
    @DefaultStringValue("Modify color")
    String color();
    
    @DefaultStringValue("Hide")
    String hide();
    
    @DefaultStringValue("Ignore")
    String ignore();
    
    @DefaultStringValue("Colored")
    String colored();
    
    @DefaultStringValue("Emphasize")
    String emphasize();
    
    @DefaultStringValue("Save masks")
    String saveMasks();
    
    /**
     * The short variants are passed as the visible button label, the long ones as the button
     * title.
     */
    @DefaultStringValue("Hide")
    String hideShort();
    
    @DefaultStringValue("Ign")
    String ignoreShort();
    
    @DefaultStringValue("Col")
    String coloredShort();
    
    @DefaultStringValue("Emph")
    String emphasizeShort();
    
    @DefaultStringValue("Background")
    String cleanBgnd();

    @DefaultStringValue("Save")
    String saveMasksShort();

    //we use these strings as a result of the lookup mechanism
    @DefaultStringValue("Bones")
    String bones();

    /**
     * The lookup finds this key because MskMsgW turns spaces, slashes, parentheses and hyphens
     * into underscores, so a label like "v-hull" maps here.
     */
    @DefaultStringValue("Vessels")
    String v_hull();
}
