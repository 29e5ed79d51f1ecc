/*
 * Buffers events for browser clients and hands them out by long polling, answering the register,
 * poll and unregister events that EventHandlerServlet sends. Each client, keyed by its manager id,
 * gets a ClientContext. Every registration wraps a new WebClientProxyHandler in a provider
 * registered with the session's EventManager; the handler is given the context's pendingEvents
 * list and the context itself. doPoll waits on that list's monitor and then drains it into a JSON
 * array. handleEvent dispatches on event id and stores any string reply under
 * "WebClientEventHandler". This class only ever sets the stopped and reconnect flags to true, and
 * each one changes the answer to every later poll.
 */
package com.dalvelia.servlets.internal.eventhandler;

import com.dalvelia.event.ConcurrentConnectionsTracer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.servlets.internal.HostNameScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This handler has a polling architecture.
 * Thus it collects all Events to deliver them
 * later on by the polling action
 */
public class WebClientEventHandler implements IEventHandler {

    protected static final int eventRegisterWebHandler   = EventManager.getEventId("registerWebHandler");
    protected static final int eventUnregisterWebHandler = EventManager.getEventId("unregisterWebHandler");
    protected static final int eventPollWebHandler 		 = EventManager.getEventId("pollWebHandler");

    protected static final int eventInterruptPollWebHandler = EventManager.getEventId("interruptPollWebHandler");
    protected static final int eventPrepareShutDown = EventManager.getEventId("prepareShutDown");
    protected static final int eventReconnectSession = EventManager.getEventId("reconnectSession");

    /**
     * Shared by all clients of this handler, so ids run h0, h1, h2 and so on in call order and
     * never repeat.
     */
    protected AtomicInteger handlerId = new AtomicInteger();
    /**
     * Maps manager id to its context; doRegister, doUnregister and cleanUp hold this map's lock
     * while reading or changing it.
     */
    protected Map<String, ClientContext> clients = new HashMap<String, ClientContext>();

    protected boolean stopped = false;
    protected boolean reconnect = false;

    protected class ClientContext {
        /**
         * Also serves as the monitor that doPoll waits on and that doInterrupt and cleanUp notify.
         */
        protected List<WebClientProxyHandler> pendingEvents = new LinkedList<WebClientProxyHandler>();
        protected List<IEventHandlerProvider<WebClientProxyHandler>> registeredHandlers = new ArrayList<IEventHandlerProvider<WebClientProxyHandler>>();
        protected String mId;

        public ClientContext(String mId){
            this.mId = mId;
            System.out.println("{"+EventManager.getInstance().getSessionId()+"} Client context created: "+mId);
        }

        public void register(String id, String path){

            IEventHandlerProvider<WebClientProxyHandler> prov = EventManager.createEventHandlerProvider(
                    new WebClientProxyHandler(id, pendingEvents, this));

            // A path with commas is split, so "a,b" registers one provider for both paths.
            // StringTokenizer skips empty tokens, so "a,,b" also gives two paths.
            if(path.indexOf(',') >= 0){
                StringTokenizer tok = new StringTokenizer(path, ",");
                List<String> paths = new ArrayList<String>();
                while(tok.hasMoreTokens())
                    paths.add(tok.nextToken());
                EventManager.getInstance().register(prov, paths.toArray(new String[0]));
            }else
                EventManager.getInstance().register(prov, path);

            // The provider is recorded only after EventManager registration returns, so unregister
            // and cleanUp see only providers that were registered.
            synchronized(registeredHandlers){
                registeredHandlers.add(prov);
            }
        }

        /**
         * Matches the id against the first handler each provider yields; an unknown id changes
         * nothing. Returning right after the removal keeps the index loop valid.
         */
        public void unregister(String handlerId){

            synchronized(registeredHandlers){
                for(int i=0;i<registeredHandlers.size();i++){
                    IEventHandlerProvider<WebClientProxyHandler> prov = registeredHandlers.get(i);
                    WebClientProxyHandler han = prov.iterator().next();
                    if(handlerId.equals(han.getId())){
                        EventManager.getInstance().unregister(prov);
                        registeredHandlers.remove(i);
                        return;
                    }

                }
            }
        }

        /**
         * Removing the context from clients first makes a second call return at once, so the
         * handlers are unregistered only once. Each proxy handler is notified to wake any thread
         * waiting on it. Pollers waiting in doPoll are woken before the list is cleared.
         */
        public void cleanUp(){

            synchronized(clients){
                //Remove from client list
                ClientContext ctx = clients.remove(mId);
                if(ctx == null)
                    return;
            }

            System.out.println("{"+EventManager.getInstance().getSessionId()+"} Client context deleted: "+mId);
            synchronized(registeredHandlers){
                EventManager man = EventManager.getInstance();
                //Unregister all handlers
                for(int i=0;i<registeredHandlers.size();i++){
                    IEventHandlerProvider<WebClientProxyHandler> prov = registeredHandlers.get(i);
                    man.unregister(prov);
                    Iterator<WebClientProxyHandler> itr = prov.iterator();
                    while(itr.hasNext()){
                        WebClientProxyHandler han = itr.next();
                        synchronized(han){
                            han.notifyAll();
                        }
                    }
                }

                //Remove all registered handlers
                registeredHandlers.clear();

                //Stop Tracing
                ConcurrentConnectionsTracer.getInstance().type(man.getSessionId(), mId);
            }

            synchronized(pendingEvents){
                pendingEvents.notifyAll();
            }
            pendingEvents.clear();
        }
    }

    /**
     * The checks run in this order. If stopped is already set the reply is "[]"; if reconnect is
     * set it is ["RECONNECT"]. An unknown manager id, never registered or already cleaned up,
     * gives ["ERROR"].
     */
    protected String doPoll(String managerId){

        JSONArray jsonResult = new JSONArray();

        //If we receive a poll after eventPrepareShutDown,
        //we send an empty result to the client.
        if(stopped){
            return jsonResult.toString();
        }    

        //If we receive a poll after eventReconnectSession,
        //we send a RECONNECT message to the client.
        if(reconnect){
            jsonResult.put("RECONNECT");
            return jsonResult.toString();
        }


        ClientContext context = clients.get(managerId); 
        if(context == null){ //Error
            jsonResult.put("ERROR"); 
            return jsonResult.toString();	 
        }

        List<WebClientProxyHandler> pendingEvents = context.pendingEvents;

        synchronized(pendingEvents){
            // Waits only when nothing is queued, and for at most 8000 ms; doInterrupt, cleanUp or
            // any other notify on the list ends the wait early. A timeout with nothing queued
            // skips the drain loop and returns "[]".
            if(pendingEvents.isEmpty()){
                try{			
                    pendingEvents.wait(8000);
                }catch(InterruptedException e){e.printStackTrace();}
            }

            //If a reconnect was requested, tell the client to reconnect 
            if(reconnect){
                jsonResult.put("RECONNECT");
                return jsonResult.toString();	
            }

            //If we were programmed to stop, send an error to the client 
            if(stopped){
                jsonResult.put("ERROR");
                return jsonResult.toString();	
            }


            // Drains the queue oldest first, one entry per handler, e.g.
            // [{"id":"h0","event":{"eId":"save","payload":{...},"disc":...}}]. The queue is
            // emptied under the same lock, so each queued handler goes to only one poll.
            while(!pendingEvents.isEmpty()){
                WebClientProxyHandler	handler = pendingEvents.remove(0);
                JSONObject info = new JSONObject();
                info.put("id", handler.getId());
                info.put("event", createJSON(handler.consume()));

                jsonResult.put(info);
            }
        }
        return jsonResult.toString();
    }

    /**
     * Every call advances the id counter. Only the first registration for a manager id creates its
     * context and adds "si", the session id. It also adds "ht" and "pt" when HostNameScheduler
     * returns a host. Later registrations get only something like {"id":"h5"}.
     */
    protected String doRegister(String managerId, String path, String host){

        String id = new StringBuilder("h").append(handlerId.getAndIncrement()).toString();
        JSONObject jsonResult = new JSONObject();

        //Get the ClientContext or create a new one
        ClientContext context = null;
        synchronized(clients){
            context = clients.get(managerId);
            if(context == null){
                clients.put(managerId, context  = new ClientContext(managerId));
                //Ask the HostNameScheduler for the next host to use
                HostNameScheduler.HostName h = HostNameScheduler.getInstance().getNextHost(host);
                if(h != null){
                    jsonResult.put("ht", h.host);
                    jsonResult.put("pt", h.port);
                }
                //Return also the real sessionId
                jsonResult.put("si", EventManager.getInstance().getSessionId());
            }
        }

        // Runs outside the clients lock.
        context.register(id, path);

        try{
            jsonResult.put("id", id);
        }catch(Throwable th){th.printStackTrace();}

        return jsonResult.toString();
    }

    protected void doInterrupt(){

        Iterator<ClientContext> itr = clients.values().iterator();
        while(itr.hasNext()){
            ClientContext context = itr.next();
            List<WebClientProxyHandler> pendingEvents = context.pendingEvents;
            synchronized(pendingEvents){
                // notify wakes at most one poll waiting on each context's list; a context with no
                // waiting poll is unaffected.
                pendingEvents.notify();
            }
        }
    }

    /**
     * Returns null in every case, so handleEvent stores no reply and the servlet's "OK" is the
     * only answer.
     */
    protected String doUnregister(String managerId, String handlerId){

        //Get the ClientContext
        ClientContext context = null;
        synchronized(clients){
            context = clients.get(managerId);
        }
        if(context == null)
            return null;
        //Without a handler id the whole client context is cleaned up
        if(handlerId != null)
            context.unregister(handlerId);
        else
            context.cleanUp();

        return null;
    }



    protected JSONObject createJSON(IEvent e){

        JSONObject o = new JSONObject();
        o.put("eId", EventManager.getEventName(e.getEventId()));
        Object obj = e.getPayload();
        // Payloads of other types are left out, so the client gets only eId and disc for them; eId
        // carries the event name, not the numeric id.
        if(obj instanceof JSONObject  || obj instanceof JSONArray 
        || obj instanceof String 	  || obj instanceof Integer
        || obj instanceof Long 		  || obj instanceof Double
        || obj instanceof Boolean)
            o.put("payload", e.getPayload());
        o.put("disc", e.getDiscardInfo());

        return o;
    }

    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {

        String reply = null;
        //Handle registration request
        if(event.getEventId() == eventRegisterWebHandler){
            // The casts rely on EventHandlerServlet sending String arrays in the order managerId,
            // path, host, or managerId, handlerId.
            String[] regInfo = (String[])event.getPayload();
            reply = doRegister(regInfo[0], regInfo[1], regInfo[2]);
        }else
            //Handle polling requests
            if(event.getEventId() == eventPollWebHandler){
                reply = doPoll((String)event.getPayload());
            }else
                //Handle unregister request
                if(event.getEventId() == eventUnregisterWebHandler){
                    String[] unregInfo = (String[])event.getPayload();
                    reply = doUnregister(unregInfo[0], unregInfo[1]);
                }else
                    //When receiving the eventInterruptPollWebHandler event all waiting polls are interrupted
                    if(event.getEventId() == eventInterruptPollWebHandler){
                        doInterrupt();
                    }else
                        //When receiving the eventPrepareShutDown event, the stopped variable is set to true
                        //and all waiting polls are interrupted to send an ERROR message to the client
                        if(event.getEventId() == eventPrepareShutDown){

                        // The flag is set before the pollers are woken, so each woken poll sees it
                        // after its wait and answers ["ERROR"] unless reconnect is also set.
                        stopped = true;
                        doInterrupt();
                    }else
                        //When receiving the eventReconnectSession, the reconnect variable is set to true and all waiting polls are interrupted
                        //to send an RECONNECT message to the client
                        if(event.getEventId() == eventReconnectSession){
                        reconnect = true;
                        doInterrupt();
                    }

        //Send reply
        if(result != null && reply != null){
            result.put("WebClientEventHandler", reply);
        }
    }

    public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {		
        //Nothing to be done
    }

    public IDiscardControl provideAccessControl() {
        return null;
    }
}
