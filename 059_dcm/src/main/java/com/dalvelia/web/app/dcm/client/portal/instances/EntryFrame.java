/*
 * One list entry per image frame: an image area that the tree filler fills, plus a caption with
 * the instance number. The constructor sizes the token to 512 by 512 and enrols it with the
 * filler, passing itself as the handler. The image later arrives through addToken and is placed in
 * the frame panel.
 */
package com.dalvelia.web.app.dcm.client.portal.instances;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.portal.ITreeFillerTokenHandler;
import com.dalvelia.web.app.dcm.client.portal.TreeFiller;
import com.dalvelia.web.lib.portal.client.model.Instance;
import com.dalvelia.web.lib.portal.client.model.Series;
import com.dalvelia.web.lib.portal.client.model.TokenInfo;
import com.dalvelia.web.lib.portal.client.ui.Entry;

public class EntryFrame<T> extends Entry<T> implements ITreeFillerTokenHandler {

    protected String key;
    protected SimplePanel frame;
    
    public EntryFrame(Series ser, Instance inst, TokenInfo tok, TreeFiller filler) {

        // The key joins the instance UID and the frame number with "#", so frames of one instance
        // get distinct keys.
        key = tok.getInsUid() +"#"+tok.getFraNr();
        
        frame = new SimplePanel();
        frame.setStylePrimaryName("entry-qry-frame");
        cont.add(frame);

        FlowPanel info = new FlowPanel();
        info.setStylePrimaryName("entry-qry-info");
        cont.add(info);

        String nrInfo = inst.getNr() != null ? inst.getNr() : "";
        // The frame position is shown only when the frame count is positive; for example, number
        // "4" with frame 2 of 10 gives "4 (2/10)", and a missing number starts from "".
        if (inst.getNumberOfFrames() > 0) {
            nrInfo += " ("+tok.getFraNr()+"/"+inst.getNumberOfFrames()+")";
        }
        Label nr = new Label(nrInfo);
        info.add(nr);
        
        
        tok.setSize(512, 512);
        filler.enroleToken(tok, ser, this);
    }

    @Override
    public String getKey() {
        return key;
    }


    @Override
    public void addToken(TokenInfo tok, Image img) {
        frame.add(img);
    }
}
