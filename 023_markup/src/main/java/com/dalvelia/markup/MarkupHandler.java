/*
 * Keeps markups in lists keyed by scope path and changes them in response to events that
 * handleEvent matches by id, decodes from Object arrays or JSON, and routes to one handler each.
 * Creating, deleting, clearing and updating a scope send a persistent markupsChanged event
 * addressed to that scope path, carrying its list. Restoring saved markups is a sequence:
 * restore-cleanup, one restore-markup per markup, then restore-update, which sends the
 * notification. The two visibility settings, dmgrVisi and annoVisi, are shared by all markups and
 * reapplied to every one on a toggle; annotation rotation also reads the layers registered through
 * setLayer.
 */
package com.dalvelia.markup;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.markup.internal.MarkupFactory;
import com.dalvelia.markup.internal.MarkupLayer;
import com.dalvelia.markup.internal.MarkupLayerDefault;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.Anno;
import com.dalvelia.markup.markups.Dmgr;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.markup.util.MarkupCompletion;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class MarkupHandler implements IEventHandler {

    /**
     * Event ids are resolved once from their names when the class loads; handleEvent compares each
     * incoming event against them.
     */
    protected static final int eventCreateMarkup = EventManager
            .getEventId("createMarkup");
    protected static final int eventAccessMarkup = EventManager
            .getEventId("accessMarkup");
    protected static final int eventModifyMarkup = EventManager
            .getEventId("modifyMarkup");
    protected static final int eventActionMarkup = EventManager
            .getEventId("actionMarkup");
    protected static final int eventDeleteMarkup = EventManager
            .getEventId("deleteMarkup");
    protected static final int eventRepositionMarkup = EventManager
            .getEventId("repositionMarkup");
    protected static final int eventRestoreCleanup = EventManager
            .getEventId("restoreCleanup");
    protected static final int eventRestoreMarkup = EventManager
            .getEventId("restoreMarkup");
    protected static final int eventRestoreUpdate = EventManager
            .getEventId("restoreUpdate");
    protected static final int eventAccessCompletion = EventManager
            .getEventId("accessCompletion");
    protected static final int eventPrepareShutDown = EventManager
            .getEventId("prepareShutDown");

    protected static final int eventClearMarkups = EventManager.getEventId("clearMarkups");
    protected static final int eventQueryMarkups = EventManager.getEventId("queryMarkups");
    protected static final int eventSetLayer = EventManager.getEventId("setLayer");

    protected static final int eventToggleDemogr = EventManager.getEventId("action.toggleDemogr");
    protected static final int eventToggleAnnos = EventManager.getEventId("action.toggleAnnos");

    /**
     * This is the outgoing notification sent to a scope path whenever its markups change.
     */
    protected static final int eventMarkupsChanged = EventManager.getEventId("markupsChanged");

    /**
     * Sent to "ren.*.front" after a visibility toggle.
     */
    protected static final int eventRenUpdate = EventManager.getEventId("ren.border");

    /**
     * Next id handed out by handleCreate(Object[]) and handleRestore, which both advance it. Ids
     * arriving through accessMarkup are used as given and do not advance it.
     */
    protected int uid = 10;
    /**
     * The map wrapper synchronizes map operations only; handleCleanup locks the list itself while
     * it removes entries.
     */
    protected Map<String,List<IMarkup>> markups =
        Collections.synchronizedMap(new HashMap<String,List<IMarkup>>());
    /**
     * Filled by handleSetLayer and keyed by the id MarkupLayer derives from each DicomObject; read
     * by handleRestore and rotateAnno.
     */
    protected Map<String,IMarkupLayer> layers = new HashMap<String,IMarkupLayer>();
    protected MarkupCompletion completion = new MarkupCompletion();
    protected IMarkupLayer defaultLayer = new MarkupLayerDefault();

    /**
     * Applied to every markup by both toggles and passed to each restored markup unless annoVisi
     * is User.
     */
    protected Dmgr dmgrVisi = Dmgr.Pat;
    protected Anno annoVisi = Anno.User;


    /**
     * Returns null, so this handler supplies no discard control.
     */
    public IDiscardControl provideAccessControl() {
        return null;
    }

    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
        if (event.getEventId() == eventCreateMarkup) {

            // A JSONArray payload is copied into an Object[] whose element 0 is read as a string,
            // the markup type the factory receives. The array must be non-empty, because element 0
            // is written unconditionally.
            Object pl = event.getPayload();
            if (pl instanceof JSONArray) {
                JSONArray ar = (JSONArray) pl;
                Object[] plObject = new Object[ar.length()];
                plObject[0] = ar.getString(0);
                for (int i = 1; i < ar.length(); i++) {
                   plObject[i] = ar.get(i);
                }
                pl = plObject;
            }
            handleCreate((Object[])pl, result);

        } else if (event.getEventId() == eventAccessMarkup) {
            // Accepts either a JSONArray or an Object[].
            handleAccess(toObjectArray(event.getPayload()), result);

        } else if (event.getEventId() == eventModifyMarkup) {
            // Payload layout: [markup id, point index, Point3d, optional info]; info is null when
            // only three entries are given.
            Object[] payload = (Object[])event.getPayload();
            int mId = (Integer)payload[0];
            int ptIdx = (Integer)payload[1];
            Point3d point = (Point3d)payload[2];
            Object info = payload.length>3? payload[3] : null;
            handleModify(mId, ptIdx, point, info);

        } else if (event.getEventId() == eventActionMarkup) {
            // xPos and yPos default to 0 when absent. "payload" may be a nested object or a string
            // of JSON text, which is parsed.
            JSONObject j = (JSONObject)event.getPayload();
            JSONObject payload = j.optJSONObject("payload");
            if (payload==null) {
                String p = j.getString("payload");
                payload = new JSONObject(p);
            }
            handleAction(j.optInt("xPos"), j.optInt("yPos"), payload);

        } else if (event.getEventId() == eventDeleteMarkup) {
            // A JSONObject carries a markup id as a string and is looked up across all scopes. An
            // unknown id yields null, which handleDelete(IMarkup) ignores.
            Object payload = event.getPayload();
            if (payload instanceof JSONObject) {
                String s = ((JSONObject)payload).getString("payload");
                payload = getMarkupById(new Integer(s));
            }
            if (payload instanceof List) {
                List<IMarkup> markupList = (List<IMarkup>)payload;
                handleDelete(markupList);
            } else {
                IMarkup markup = (IMarkup)payload;
                handleDelete(markup);
            }

        } else if (event.getEventId() == eventClearMarkups) {
            handleClear((String)event.getPayload());

        } else if (event.getEventId() == eventRepositionMarkup) {
            // Payload layout: [scope path, first matrix, second matrix], passed to reCalibrate in
            // that order.
            Object[] payload = (Object[])event.getPayload();
            String foR = (String)payload[0];
            Matrix4d pa2da = (Matrix4d)payload[1];
            Matrix4d da2pa = (Matrix4d)payload[2];
            handleReposition(foR, pa2da, da2pa);

        } else if (event.getEventId() == eventRestoreCleanup) {
            handleCleanup((String)event.getPayload());

        } else if (event.getEventId() == eventRestoreMarkup) {
            // Payload layout: [scope path, DicomObject, PatientSpaceTrafo, layer id, optional
            // type]; type is null when only four entries are given.
            Object[] payload = (Object[])event.getPayload();
            String foR = (String)payload[0];
            DicomObject obj = (DicomObject)payload[1];
            PatientSpaceTrafo pTrafo = (PatientSpaceTrafo)payload[2];
            String layer = (String)payload[3];
            String type = payload.length>4? (String)payload[4] : null;
            handleRestore(foR, pTrafo, obj, result, layer, type);

        } else if (event.getEventId() == eventRestoreUpdate) {
            // The notification is sent synchronously exactly when the caller supplied a result
            // collector.
            handleUpdate((String)event.getPayload(), result != null);

        } else if (event.getEventId() == eventAccessCompletion) {
            // Hands the shared completion object to the caller.
            if (result!=null)
                result.put("markuphandler", completion);

        } else if (event.getEventId() == eventQueryMarkups) {
            // A query without a result collector has nowhere to put its answer, so it is dropped.
            if (result==null)
                return;
            handleQuery((String)event.getPayload(), result);

        } else if (event.getEventId() == eventSetLayer) {
            Object[] payload = (Object[])event.getPayload();
            // Payload layout: [list of layer DicomObjects, scope path, visibility name].
            List<DicomObject> layers = (List)payload[0];
            String path = (String)payload[1];
            String visi = (String)payload[2];
            handleSetLayer(layers, path, visi);

        } else if (event.getEventId() == eventToggleDemogr) {
            toggleDemographics((JSONObject) event.getPayload());

        } else if (event.getEventId() == eventToggleAnnos) {
            toggleAnnotations((JSONObject) event.getPayload());

        } else if (event.getEventId() == eventPrepareShutDown) {
            // Stops the shared completion object before shutdown.
            completion.stop();
        }
    }

    public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    }

    /**
     * Copies JSONArray elements in order; any other payload is cast to Object[], so a payload of
     * another type throws ClassCastException.
     */
    private Object[] toObjectArray(Object pl) {
       Object[] payload;
         if (pl instanceof JSONArray) {
           JSONArray ar = (JSONArray) pl;
           payload = new Object[ar.length()];
           for (int i = 0; i < ar.length(); i++) {
               payload[i] = ar.get(i);
           }
       }
       else {
           payload = (Object[]) pl;
       }
         return payload;
    }


    /**
     * Takes the current uid and then advances it: the first call creates id 10, the next 11.
     */
    protected void handleCreate(Object[] payload, IResultInfo result) {

        handleCreate(uid++, payload, result);
    }

    /**
     * The factory receives the type name from payload[0], the id, the whole payload and the
     * default layer. A null result leaves the handler's state unchanged and puts nothing into
     * result.
     */
    protected void handleCreate(int id, Object[] payload, IResultInfo result) {

        IMarkup markup = MarkupFactory.getInstance().createMarkup(
                (String)payload[0], id, payload, defaultLayer);
        if (markup==null)
            return;

        // A plain markup created while annotations are None switches them to All first. That
        // toggle reapplies visibility to every existing markup and notifies the renderers.
        if (markup.getMarkupType()==MarkupType.Markup && annoVisi==Anno.None) {
            toggleAnnotations(new JSONObject().put("visibility", Anno.All.val()));
        }

        String scopePath = markup.getScopePath();
        List<IMarkup> markupsFoR = markups.get(scopePath);
        // A scope's list is created the first time a markup with that scope path is added.
        if (markupsFoR==null)
            markups.put(scopePath, markupsFoR=new ArrayList<IMarkup>());
        markupsFoR.add(markup);

        IEvent changedFoR = EventManager.getInstance().createEvent(eventMarkupsChanged);
        // The payload is the same list object stored in the map, not a new list.
        changedFoR.setPayload(markupsFoR);
        changedFoR.setPersistent(true);
        changedFoR.setDestination(null, scopePath);
        changedFoR.sendAsync(completion);

        // Callers receive both the markup and its id.
        if (result!=null) {
            result.put("markuphandler", markup);
            result.put("markup.id", id);
        }
    }

    /**
     * Needs at least six entries: [3] scope path, [4] id, [5] the JSONObject for action; shorter
     * payloads are ignored. For an unknown scope, the markup is created first and the lookup then
     * runs in the new list. For example, id 42 in a new scope is created, found again, and also
     * receives the action. The action path sends no markupsChanged event.
     */
    protected void handleAccess(Object[] payload, IResultInfo result) {

        if (payload.length < 6)
            return;

        String scopePath = (String)payload[3];
        int id = (Integer)payload[4];

        List<IMarkup> markupsFoR = markups.get(scopePath);
        if (markupsFoR==null) {
            handleCreate(id, payload, result);
            markupsFoR = markups.get(scopePath);
            // Still null when the factory returned nothing or the new markup's own scope path
            // differs from payload[3].
            if (markupsFoR==null)
                return;
        }

        IMarkup markup = getMarkupById(id, markupsFoR);
        if (markup==null) {
            handleCreate(id, payload, result);
        }  else {
            // Both positions are passed as -1.
            markup.action(-1, -1, (JSONObject)payload[5]);
        }
    }

    /**
     * An unknown id is ignored. The notification has no payload and is not marked persistent,
     * unlike those from create and delete.
     */
    protected void handleModify(int mId, int ptIdx, Point3d point, Object info) {
        IMarkup markup = getMarkupById(mId);
        if (markup==null)
            return;
        markup.modify(ptIdx, point, info);

        IEvent updateEvent = EventManager.getInstance().createEvent(eventMarkupsChanged);
        updateEvent.setDestination(null, markup.getScopePath());
        updateEvent.sendAsync(completion);
    }

    protected void handleAction(int xPos, int yPos, JSONObject payload) {
        // The id arrives as a string; a non-numeric value throws NumberFormatException.
        String mId = payload.getString("id");
        IMarkup markup = getMarkupById(Integer.parseInt(mId));
        if (markup==null)
            return;
        markup.action(xPos, yPos, payload);

        IEvent updateEvent = EventManager.getInstance().createEvent(eventMarkupsChanged);
        updateEvent.setDestination(null, markup.getScopePath());
        updateEvent.sendAsync(completion);

    }

    protected void handleDelete(IMarkup markup) {
        if (markup==null)
            return;
        // The markup itself can refuse deletion by returning false; it then stays listed and
        // nothing is sent.
        if (!markup.deleteMarkup())
            return;

        String scopePath = markup.getScopePath();
        List<IMarkup> markupsFoR = markups.get(scopePath);
        if (markupsFoR==null)
            return;

        // The notification is sent only if the markup was actually in its scope's list.
        if (markupsFoR.remove(markup)) {
            IEvent changedFoR = EventManager.getInstance().createEvent(eventMarkupsChanged);
            changedFoR.setPayload(markupsFoR);
            changedFoR.setPersistent(true);
            changedFoR.setDestination(null, scopePath);
            changedFoR.sendAsync(completion);
        }
    }

    /**
     * Markups are removed one by one, and one notification per affected scope is sent after the
     * loop. For example, three markups spread over two scopes produce two events. Markups that
     * refuse deletion or sit in no known scope are skipped.
     */
    protected void handleDelete(List<IMarkup> markupList) {
        if (markupList==null || markupList.size()==0)
            return;
        Set<String> scopePaths = new HashSet<String>();
        Iterator<IMarkup> markupIterator = markupList.iterator();
        while (markupIterator.hasNext()) {
            IMarkup markup = markupIterator.next();
            if (!markup.deleteMarkup())
                continue;

            String scopePath = markup.getScopePath();
            List<IMarkup> markupsFoR = markups.get(scopePath);
            if (markupsFoR==null)
                continue;

            if (markupsFoR.remove(markup))
                scopePaths.add(scopePath);
        }

        Iterator<String> scopeIterator = scopePaths.iterator();
        while (scopeIterator.hasNext()) {
            String scopePath = scopeIterator.next();
            List<IMarkup> markupsFoR = markups.get(scopePath);
            IEvent changedFoR = EventManager.getInstance().createEvent(eventMarkupsChanged);
            changedFoR.setPayload(markupsFoR);
            changedFoR.setPersistent(true);
            changedFoR.setDestination(null, scopePath);
            changedFoR.sendAsync(completion);
        }
    }

    /**
     * Drops the whole scope and sends an empty list even if the scope held nothing.
     */
    protected void handleClear(String path) {
        markups.remove(path);
        IEvent changedFoR = EventManager.getInstance().createEvent(eventMarkupsChanged);
        changedFoR.setPayload(Collections.emptyList());
        changedFoR.setPersistent(true);
        changedFoR.setDestination(null, path);
        changedFoR.sendAsync(completion);
    }


    /**
     * Recalibrates every markup in the scope with both matrices; no change event is sent.
     */
    protected void handleReposition(String foR, Matrix4d pa2da, Matrix4d da2pa) {
        List<IMarkup> markupsFoR = markups.get(foR);
        if (markupsFoR==null)
            return;

        for (int i=0; i<markupsFoR.size(); i++) {
            IMarkup m = markupsFoR.get(i);
            m.reCalibrate(pa2da, da2pa);
        }
    }

    /**
     * Removes only markups of type MarkupType.Markup; other types survive a restore.
     */
    protected void handleCleanup(String foR) {
        List<IMarkup> markupsFoR = markups.get(foR);
        if (markupsFoR==null)
            return;

        synchronized(markupsFoR) {
            for (int i=0; i<markupsFoR.size(); i++) {
                IMarkup m = markupsFoR.get(i);
                if (m.getMarkupType()==MarkupType.Markup) {
                    markupsFoR.remove(i);
                    // Stepping back keeps the next element from being skipped after the shift. For
                    // [M, X, M]: index 0 is removed, i becomes -1 then 0, X is kept, and index 1
                    // (the second M) is removed.
                    i--;
                }
            }
        }
    }


    /*
    markups restore workflow:
    - restore-cleanup foR
    - restore-markup foR
    - restore-markup foR
    ...
    - restore-update FoR  --> update visualization
    */

    protected void handleRestore(
            String foR, PatientSpaceTrafo pTrafo, DicomObject graAno,
            IResultInfo result, String layerId, String type) {

        // The list is read before the factory call and created only if the restore succeeds.
        List<IMarkup> markupsFoR = markups.get(foR);

        // An unregistered layer id gives a null layer to the factory.
        IMarkupLayer markupLayer = layers.get(layerId);
        IMarkup markup = MarkupFactory.getInstance().restoreMarkup(
                uid++, foR, pTrafo, graAno, markupLayer, type);
        // An unrecognised object is printed and skipped, but uid has already advanced.
        if (markup==null) {
	        System.out.println("unknown markup: "+graAno);
	        return;
        }

        // Under User, the markup keeps whatever visibility the factory gave it.
        if (annoVisi!=Anno.User)
            markup.setVisibility(dmgrVisi, annoVisi);

        if (markupsFoR==null)
            markups.put(foR, markupsFoR=new ArrayList<IMarkup>());
        // No notification here; restore-update sends one for the whole scope.
        markupsFoR.add(markup);

        if (result!=null)
            result.put("markuphandler", markup);
    }

    /**
     * Puts the scope's list into result only when the scope exists.
     */
    protected void handleQuery(String scopePath, IResultInfo result) {
        List<IMarkup> m = markups.get(scopePath);
        if (m==null)
            return;
        result.put("markuphandler", m);
    }

    protected void handleUpdate(String scopePath, boolean sync) {
        List<IMarkup> markupsFoR = markups.get(scopePath);
        if (markupsFoR==null)
            return;

        IEvent changedFoR = EventManager.getInstance().createEvent(eventMarkupsChanged);
        changedFoR.setPayload(markupsFoR);
        changedFoR.setPersistent(true);
        changedFoR.setDestination(null, scopePath);
        // In sync mode, completion is told directly after sendSync returns. An unknown scope sends
        // nothing in either mode.
        if (sync) {
            changedFoR.sendSync();
            completion.notifyCompleted();
        } else {
            changedFoR.sendAsync(completion);
        }
    }


    /**
     * Scans the scopes in map iteration order and returns the first markup with a matching uid, or
     * null.
     */
    protected IMarkup getMarkupById(int id) {
        Iterator<List<IMarkup>> it = markups.values().iterator();
        while (it.hasNext()) {
            IMarkup m = getMarkupById(id, it.next());
            if (m!=null)
                return m;
        }
        return null;
    }

    /**
     * Linear scan of one scope's list; returns null when no uid matches.
     */
    protected IMarkup getMarkupById(int id, List<IMarkup> markupsFoR) {
        for (int i=0; i<markupsFoR.size(); i++) {
            IMarkup m = markupsFoR.get(i);
            if (m.getUid()==id)
                return m;
        }
        return null;
    }


    /**
     * New layer ids get a MarkupLayer built with the resolved visibility name. Known ids are
     * updated from the new DicomObject, and the visibility name is not applied to them.
     */
    protected void handleSetLayer(List<DicomObject> markupLayers, String scopePath, String visi) {

        for (int i=0; i<markupLayers.size(); i++) {
            DicomObject layer = markupLayers.get(i);
            String layerId = MarkupLayer.getLayerId(layer);
            IMarkupLayer ml = layers.get(layerId);
            if (ml==null)
                layers.put(layerId, ml=new MarkupLayer(layer, Anno.resolve(visi)));
            else
                ml.update(layer);
        }
    }


    /**
     * An explicit visibility name sets the state, and an unresolvable name leaves it unchanged. A
     * missing name or a null payload rotates it instead. In every case the pair is reapplied to
     * all markups and the renderers are notified.
     */
    protected void toggleDemographics(JSONObject pl) {
        if (pl!=null) {
            String visi = pl.optString("visibility", null);
            if (visi!=null) {
                Dmgr dmgr = Dmgr.resolve(visi);
                if (dmgr!=null)
                    dmgrVisi = dmgr;
            } else
                dmgrVisi = Dmgr.rotate(dmgrVisi);
        } else
            dmgrVisi = Dmgr.rotate(dmgrVisi);

        Iterator<List<IMarkup>> itr = markups.values().iterator();
        while (itr.hasNext()) {
            List<IMarkup> markups = itr.next();
            for (int i=0; i<markups.size(); i++) {
                markups.get(i).setVisibility(dmgrVisi, annoVisi);
            }
        }

        IEvent update = EventManager.getInstance().createEvent(eventRenUpdate);
        update.setDestination(null, "ren.*.front");
        update.sendAsync();
    }


    /**
     * Same flow as toggleDemographics, but for annotation visibility; rotation goes through
     * rotateAnno.
     */
    protected void toggleAnnotations(JSONObject pl) {
        if (pl!=null) {
            String visi = pl.optString("visibility", null);
            if (visi!=null) {
                Anno anno = Anno.resolve(visi);
                if (anno!=null)
                    annoVisi = anno;
            } else
                annoVisi = rotateAnno();
        } else
            annoVisi = rotateAnno();

        Iterator<List<IMarkup>> itr = markups.values().iterator();
        while (itr.hasNext()) {
            List<IMarkup> markups = itr.next();
            for (int i=0; i<markups.size(); i++) {
                markups.get(i).setVisibility(dmgrVisi, annoVisi);
            }
        }

        IEvent update = EventManager.getInstance().createEvent(eventRenUpdate);
        update.setDestination(null, "ren.*.front");
        update.sendAsync();
    }


    /**
     * All and None swap. From User, the result is All if any registered layer has All visibility,
     * otherwise None, so with no layers it is None.
     */
    protected Anno rotateAnno() {
        if (annoVisi==Anno.All)
            return Anno.None;
        if (annoVisi==Anno.None)
            return Anno.All;
        // annoVisi==Anno.User
        boolean hasShowAll=false;
        Iterator<IMarkupLayer> itr = layers.values().iterator();
        while (itr.hasNext() && !hasShowAll) {
            hasShowAll = itr.next().getVisibility() == Anno.All;
        }
        return hasShowAll? Anno.All : Anno.None;
    }


    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        Iterator<Map.Entry<String,List<IMarkup>>> itr = markups.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String,List<IMarkup>> e = itr.next();
            buf.append(e.getKey()+"\n");
            List<IMarkup> l = e.getValue();
            for (int i=0; i<l.size(); i++) {
                buf.append("  "+l.get(i)+"\n");
            }
        }
        return buf.toString();
    }
}
