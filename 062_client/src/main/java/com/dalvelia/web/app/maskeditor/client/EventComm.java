/*
 * Routes all mask-editor traffic through the shared EventManager. The static senders build JSON
 * payloads addressed to the channel's mask handler. PresetHandler consumes incoming events, keeps
 * per-DS state in a DisplaySetMasksContainer and passes results on to the registered IMasksHandler
 * listeners. All state is static, so setChannel must run before connect or any sender, because
 * every address is built from chan.
 */
package com.dalvelia.web.app.maskeditor.client;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.maskeditor.client.gallery.MaskGalleryDisc;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventHandler;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.event.client.IEventHandler;
import com.dalvelia.web.lib.event.client.IResultInfo;
import com.dalvelia.web.lib.event.client.IUndoInfo;
import com.dalvelia.web.lib.event.client.SaveEventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulate the communication via the EventManager. Especially register the
 * actual handler.
 * 
 */
public class EventComm {

    protected static String sId;
    /**
     * Channel number as text; it prefixes every subscription path and destination, e.g. "3" gives
     * "ch.3.msk.handler".
     */
    protected static String chan;

    public EventComm() {
    }

    public static void setID(String sID) {

        EventComm.sId = sID;
    }

    public static void setChannel(String c) {

        chan = c;
    }

    /**
     * Kept from connect so disconnect can unregister the same instance.
     */
    protected static IEventHandler eHan;

    /**
     * A fixedDsNr above 0 binds the handler to that DS; any other value makes it follow the
     * focused DS. Subscribes to mask content, DS focus changes and the icon path for one shape.
     */
    public static void connect(int fixedDsNr) {

        // round icons in button mode
        boolean round = isButtonMode();

        // path for the previews
        String presetsPath;
        // Only one icon shape is subscribed, chosen from the listeners registered at this moment;
        // a MaskGalleryDisc registered later does not switch the path.
        if (round) {
            presetsPath = "ch." + chan + ".msk.display.icons.round";
        } else {
            presetsPath = "ch." + chan + ".msk.display.icons.rectangle";
        }

        // register event handler
        EventManager.getInstance().register(
                eHan = new SaveEventHandler(new PresetHandler(fixedDsNr)),
                new String[] { 
                        "ch." + chan + ".msk.display.content",
                        "ch." + chan + ".focus.displayset", 
                        presetsPath });
    }

    // ##################### disconnection of the plug-in #######################

    public static void disconnect() {

        EventManager.getInstance().unregister(eHan);
        EventManager.getInstance().unregister();
    }

    // ########### message senders

    public static void sendCheckPreviews(boolean round, JSONArray dsAndIds) {

        // The requested icon shape travels in the event name, not in the payload.
        String eventName;
        if (round) {
            eventName = "masks.icon.round";
        } else {
            eventName = "masks.icon.rect";
        }

        IEvent e = EventManager.getInstance().createEvent(eventName);
        e.setDestination("ch." + chan + ".msk.handler");

        // Payload is [ds, maskId1, maskId2, ...], as assembled by
        // DisplaySetMasks.checkRequestPreviews.
        e.setPayload(dsAndIds);
        e.sendAsync();
    }

    /**
     * Sends {"id": id, "param": value}; the alpha and color senders differ only in the event name.
     */
    public static void sendAlphaMaskEvent(String id, double param) {

        JSONObject params = buildJSON(id, param);

        IEvent e = EventManager.getInstance().createEvent("mask.prop.alpha");
        e.setDestination("ch." + chan + ".msk.handler");
        e.setDiscardInfo(EventDiscardInfo.Progress);
        e.setPayload(params);
        e.sendAsync();
    }

    public static void sendColorMaskEvent(String id, double param) {

        JSONObject params = buildJSON(id, param);

        IEvent e = EventManager.getInstance().createEvent("mask.prop.color");
        e.setDestination("ch." + chan + ".msk.handler");
        e.setDiscardInfo(EventDiscardInfo.Progress);
        e.setPayload(params);
        e.sendAsync();
    }

    /**
     * Same shape as the numeric senders, but param carries the preset name as a JSON string.
     */
    public static void sendPresetMaskEvent(String id, String preset) {

        JSONObject params = buildJSON(id, preset);

        IEvent e = EventManager.getInstance().createEvent("mask.prop.preset");
        e.setDestination("ch." + chan + ".msk.handler");
        e.setDiscardInfo(EventDiscardInfo.Progress);
        e.setPayload(params);
        e.sendAsync();
    }

    public static void sendSaveMaskEvent() {

        IEvent e = EventManager.getInstance().createEvent("mask.save");
        e.setDestination("ch." + chan + ".msk.handler");
        e.setDiscardInfo(EventDiscardInfo.Progress);
        e.sendAsync();
    }

    /**
     * Builds {"id": id, "param": number}; the String overload below differs only in the type of
     * param.
     */
    private static JSONObject buildJSON(String id, double param) {

        JSONObject jsn = new JSONObject();
        jsn.put("id", new JSONString(id));
        jsn.put("param", new JSONNumber(param));
        return jsn;
    }

    private static JSONObject buildJSON(String id, String param) {

        JSONObject jsn = new JSONObject();
        jsn.put("id", new JSONString(id));
        jsn.put("param", new JSONString(param));
        return jsn;
    }

    /**
     * Sends {"ds": ds, "maskId": preset} and then notifies local listeners at once, without
     * waiting for any reply.
     */
    public static void sendSelectMaskEvent(int ds, String preset) {

        JSONObject obj = new JSONObject();
        obj.put("ds", new JSONNumber(ds));
        obj.put("maskId", new JSONString(preset));

        IEvent e = EventManager.getInstance().createEvent("mask.selected");
        e.setDestination("ch." + chan + ".msk.handler");
        e.setPayload(obj);
        e.sendAsync();
        
        // notify handlers
        notifyMaskSelected(preset);
    }

    // #################### additional handler ####################################

    protected static List<IMasksHandler> handlers = new ArrayList<IMasksHandler>();

    /**
     * Listeners are notified in registration order; adding the same one twice makes it notified
     * twice, and remove drops only the first match.
     */
    public static void registerMaskHandler(IMasksHandler handler) {

        handlers.add(handler);
    }

    public static void unregisterMaskHandler(IMasksHandler handler) {

        handlers.remove(handler);
    }

    public static void notifyMasksAvailable(DisplaySetMasks dsPre) {

        for (int i = 0; i < handlers.size(); ++i) {

            handlers.get(i).notifyMasksAvailable(dsPre);
        }
    }
    
    public static void notifyMaskSelected(String preset) {

        for (int i = 0; i < handlers.size(); ++i) {

            handlers.get(i).notifyMaskSelected(preset);
        }
    }

    public static void notifyPresetPreview(String preset, Image preview) {

        for (int i = 0; i < handlers.size(); ++i) {

            handlers.get(i).notifyPresetPreview(preset, preview);
        }
    }

    /**
     * True as soon as any registered listener is a MaskGalleryDisc; with no listeners it is false,
     * and rectangle icons are used both for the subscription and the preview request.
     */
    public static boolean isButtonMode() {

        for (int i = 0; i < handlers.size(); ++i) {

            if (handlers.get(i) instanceof MaskGalleryDisc) {
                return true;
            }
        }
        
        return false;
    }

    // ######################## actual handler #######################################

    protected static class PresetHandler extends EventHandler {
    
        /**
         * Initialized before the constructor body runs, so displaysetBound can already use it from
         * the constructor.
         */
        protected DisplaySetMasksContainer dsCont = new DisplaySetMasksContainer();

        /**
         * Create the handler. If a DS number is specified as any integer
         * greater than 0, then this specific ds is used, independent of the
         * focussed ds.
         * 
         * @param fixedDsNr
         */
        public PresetHandler(int fixedDsNr) {
    
            // Values of 0 or below, like the -1 a context menu gets without dsNr, leave the
            // handler unbound and following focus. No presets are known yet here, so
            // displaysetBound only records the DS and returns early.
            if (fixedDsNr > 0) {
                displaysetBound(fixedDsNr);
            }
        }
    
        /**
         * Merges the full preset list into the container, which also flushes queued previews and
         * selections. Listeners hear about it only when the current DS is among the received sets.
         */
        protected void masksAvailable(JSONArray allPresets) {
    
            // update whole container
            dsCont.available(allPresets);
            
            // notify only if current DS is used for display
            DisplaySetMasks ds = dsCont.getCurrent();
            if (ds == null) {
                return;
            }
            // Listeners are told before previews are requested. checkRequestPreviews sends only
            // once per DisplaySetMasks, and later masks.display events reuse the same object
            // through setMasks, so they do not request again.
            notifyMasksAvailable(ds);
    
            // request previews
            ds.checkRequestPreviews();
        }
    
        /**
         * The image string is handed to Image unchanged, as its source.
         */
        protected void presetPreview(JSONNumber dsNrJSON, JSONString presetJSON, JSONString imgJSON) {
    
            // value extraction
            int dsNr = (int)dsNrJSON.doubleValue();
            String preset = presetJSON.stringValue();
            String base64 = imgJSON.stringValue();
            Image image = new Image(base64);
            
            // update only the received preview
            dsCont.preview(dsNr, preset, image);
            
            // only notify if tracking the specific DS
            DisplaySetMasks curr = dsCont.getCurrent();
            // The preview is stored even when it belongs to another DS, but listeners see it only
            // if the current DS matches. Example: with current DS 2, a preview for DS 1 is kept
            // but not announced.
            if (curr == null) {
                return;
            }
            if (curr.getDsNr() == dsNr) {
                notifyPresetPreview(preset, image);
            }
        }
    
        /**
         * Focus change; a bound handler ignores it, and the container's activate would refuse it
         * as well.
         */
        protected void displaysetActivate(JSONNumber dsNrJSON) {

            // ignore if DS is bound
            if (dsCont.isBound()) {
                return;
            }
            
            int dsNr = (int)dsNrJSON.doubleValue();
    
            // update active
            dsCont.activate(dsNr);

            // prepare
            DisplaySetMasks curr = dsCont.getCurrent();
            // null until the focused DS has been received with the preset list.
            if (curr == null) {
                return;
            }
            // Here previews are requested before listeners are notified, the reverse of
            // masksAvailable.
            curr.checkRequestPreviews();

            // notify
            notifyMasksAvailable(curr);
        }

        /**
         * Sets both the fixed and the current DS; unlike activate, it is never refused.
         */
        protected void displaysetBound(int dsNr) {
            
            // update active
            dsCont.bind(dsNr);

            // prepare
            DisplaySetMasks curr = dsCont.getCurrent();
            if (curr == null) {
                return;
            }
            curr.checkRequestPreviews();

            // notify
            notifyMasksAvailable(curr);
        }
    
        /**
         * Dispatches on the event id and ignores unknown ids. Each branch casts the payload to the
         * expected JSON type and throws on any other type.
         */
        @Override
        public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    
            if ("masks.display".equals(event.getEventId())) {

                // message from server about all available mask presets
                masksAvailable((JSONArray)event.getPayload());
            } else if ("activateDisplaySet".equals(event.getEventId())) {

                // reset DS, even if not used directly
                displaysetActivate((JSONNumber)event.getPayload());
            } else if ("preview".equals(event.getEventId())) {

                // one preview received
                JSONObject info = (JSONObject)event.getPayload();
                
                // A preview event without a preview object, or one without an img entry, is
                // dropped silently.
                if (!info.containsKey("preview")) {
                    return;
                }
                
                JSONObject jo = (JSONObject)info.get("preview");
                if (!jo.containsKey("img")) {
                    return;
                }
                
                // The DS number sits in the outer object, while id and img are in the nested
                // preview object.
                presetPreview(info.get("ds").isNumber(), jo.get("id").isString(), jo.get("img").isString());
            }
        }
    
        @Override
        public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    
            // nothing to do
        }
    }
}
