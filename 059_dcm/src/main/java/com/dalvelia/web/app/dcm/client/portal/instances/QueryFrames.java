/*
 * Page listing the frames of one series as EntryFrame widgets. update resets the list and
 * refreshes the control bar. When the series already holds its instances, update builds the
 * entries at once; otherwise it enrols the series with the TreeFiller, and setUpdated later builds
 * them from the series. The filler shares the entries panel and receives that panel's scroll
 * events; show starts it and hide stops it.
 */
package com.dalvelia.web.app.dcm.client.portal.instances;

import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.dcm.client.portal.ITreeFillerQueryHandler;
import com.dalvelia.web.app.dcm.client.portal.ITreeFillerTokenHandler;
import com.dalvelia.web.app.dcm.client.portal.QueryPage;
import com.dalvelia.web.app.dcm.client.portal.TreeFiller;
import com.dalvelia.web.app.dcm.client.portal.TreeFillerScrollHandler;
import com.dalvelia.web.lib.portal.client.model.Instance;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.Series;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.model.TokenInfo;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryFrames extends QueryPage implements IControlHandler, ITreeFillerQueryHandler  {

    protected ControlsFrames filter = new ControlsFrames(this);
    protected FlowPanel instances = new FlowPanel();

    protected TreeFiller filler;
    
    protected Study sty;
    protected Series ser;
    
    protected Map<String, Instance> instsLookup;

    
    public QueryFrames() {

        setStylePrimaryName("qry-main");
        add(filter);
        
        instances.setStylePrimaryName("qry-entries");
        add(instances);
        
        filler = new TreeFiller(instances);
        instances.addDomHandler(new TreeFillerScrollHandler(filler, instances), ScrollEvent.getType());
    }

    public void update(Patient pat, Study sty, Series ser) {

        instances.clear();
        // Cleared so that fillInstances rebuilds the UID lookup for the new series instead of
        // reusing the previous one.
        instsLookup = null;
        
        filter.update(pat, sty, ser);
        // The controls are updated even for a null patient, so the bar empties as well; the list
        // then stays empty.
        if (pat == null) return;

        this.sty = sty;
        this.ser = ser;

        List<Instance> insts = ser.getInstances();
        if (insts != null) {
            fillInstances(insts);
        } else {
            filler.enroleSeries(sty, ser, this);
        }
   }

    protected void fillInstances(List<Instance> insts) {

        // The lookup is built once per update call, and a later fill in the same update reuses it.
        // Instances are keyed by UID, so with a duplicate UID the last instance wins.
        if (instsLookup == null) {     
            instsLookup = new HashMap<>();
            for (int i = 0; i < insts.size(); i++) {
                Instance inst = insts.get(i);
                instsLookup.put(inst.getUid(), inst);
            }
        }

        // Entries follow the series' token order, one per token, and each is matched to its
        // instance through the token's instance UID.
        Iterator<TokenInfo> itr = ser.tokenInfoIterator(sty);
        while (itr.hasNext()) {
            TokenInfo tok = itr.next();
            Instance inst = instsLookup.get(tok.getInsUid());
            instances.add(new EntryFrame<>(ser, inst, tok, filler));
        }       
    }

    
    public void refresh() {
        // nothing to do 
    }


    @Override
    public void triggerRequest() {
        // nothing to do
    }
    

    @Override
    public void show() {
        filler.begin();
    }


    @Override
    public void hide() {
        // Entries are dropped before the filler stops, so a later show starts from an empty list
        // until update runs again.
        instances.clear();
        filler.end();
    }


    @Override
    public boolean isOnScreen(int fromY, int toY) {
        return true;
    }


    @Override
    public void setUpdated() {
        fillInstances(ser.getInstances());
    }


    @Override
    public void setError(String type, String reason) {
        
    }


    @Override
    public ITreeFillerTokenHandler getTokenHandler() {
        return null;
    }

}
