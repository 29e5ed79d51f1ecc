package com.dalvelia.web.app.perpedes.client.common;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;

/**
 * Shows a message as an icon followed by a text label, with the icon and the optional caption
 * chosen by the message type.
 */
public class InfoLabel extends FlowPanel
{
    public enum Type {Info, Warning, Error}
    
    
    /**
     * Each call appends a new icon and label, so calling it twice shows two messages; any type
     * other than Info or Warning, including null, is shown as an error.
     */
    public void setInfo(final Type type, final boolean caption, final String text)
    {
        Image img;
        String msg;
        if(type==Type.Info)
        {
            img = new Image("icons/iconInfo.svg");
            msg = PerpedesApp.Msg.Info();
        }
        
        else if(type==Type.Warning)
        {
            img = new Image("icons/iconWarn.svg");
            msg = PerpedesApp.Msg.Warning();
        }
        
        else
        {
            img = new Image("icons/iconError.svg");
            msg = PerpedesApp.Msg.Error();
        }//Error
        
        img.setStylePrimaryName("info-img");
        add(img);
        
        // With caption set, the localized type name and a colon prefix the text.
        final Label lbl = caption ? new Label(msg + ": " + text) : new Label(text);
        lbl.setStylePrimaryName("info-lbl");
        add(lbl);
    }//setInfo
    
    
    
}//class InfoLabel
