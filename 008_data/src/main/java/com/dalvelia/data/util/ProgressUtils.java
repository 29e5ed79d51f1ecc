/*
 * Reports lightweight loading progress as an asynchronous event carrying the loaded fraction. The
 * shorter overloads fill in the default EventManager and no forced update.
 */
package com.dalvelia.data.util;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

public class ProgressUtils {

    protected static final int eventLWProgress = EventManager.getEventId("lightweightProgress");
    
    public static void progressLW(double instancesLoaded,int instancesToLoad){
        progressLW(EventManager.getInstance(),instancesLoaded,instancesToLoad);
    }
    
    public static void progressLW(double instancesLoaded,int instancesToLoad,boolean forceUpdate){
        progressLW(EventManager.getInstance(), instancesLoaded, instancesToLoad, forceUpdate);
    }
    
    public static void progressLW(EventManager man, double instancesLoaded,int instancesToLoad){
        progressLW(man, instancesLoaded, instancesToLoad, false);
    }
    
    public static void progressLW(EventManager man, double instancesLoaded,int instancesToLoad,boolean forceUpdate){

        // Throttles events: one is sent on every 16th instance, for any total from 1 to 15, at
        // completion, or when forced. For 100 instances, 32 sends 0.32 while 33 sends nothing.
        boolean doUpdate = (instancesLoaded%16==0)||(instancesToLoad>0&&instancesToLoad<16)||(instancesLoaded==instancesToLoad)||forceUpdate;
        if(doUpdate){
            // An unknown total of 0 is replaced by loaded+1, which avoids division by zero and
            // keeps the fraction below 1. For example, 16 loaded gives 16/17.
            if(instancesToLoad==0)instancesToLoad=(int)(instancesLoaded+1);
            double frac = instancesLoaded/(double)instancesToLoad;
            progressSend(man, frac);
        }
    }
    
    protected static void progressSend(EventManager man, double frac){
        IEvent info=man.createEvent(eventLWProgress);
        info.setPayload(new Double(frac));
        info.setDestination(null,"info.startup");
        info.sendAsync();
    } 
    
    
    
}
