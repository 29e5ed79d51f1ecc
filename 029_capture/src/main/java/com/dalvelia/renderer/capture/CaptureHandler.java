/*
 * Keeps a per-channel list of movies, each an ordered set of captured frames, and serves capture
 * events that add, fetch, reorder, remove and clear frames, define or delete movies, and encode a
 * whole movie or a single frame through MovieCaptureFactory. handleEvent dispatches on the event
 * id. Handlers that change the movie list then announce the new state with persistent asynchronous
 * events addressed under "ch.<chan>.capture.<mov>", so setSharedInfo must run first to set the
 * channel. activeMovie selects the movie that receives added frames. A movie's encoded bytes are
 * cached on the Movie and returned by later create or prepare requests while that cache is set.
 */
package com.dalvelia.renderer.capture;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.capture.internal.MovieCaptureFactory;
import com.dalvelia.renderer.capture.internal.movie.Frame;
import com.dalvelia.renderer.capture.internal.movie.Movie;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class CaptureHandler implements IDynamicEventHandler {
    /**
     * Channel name from setSharedInfo; every outgoing destination is built from it.
     */
    protected String chan;
    
    /**
     * Ids resolved once from their names; the last three (available, reordered, movie update) are
     * the ids of the notifications this handler sends rather than requests it handles.
     */
    protected static final int eventCapturesAdd = EventManager.getEventId("captures.add");
    protected static final int eventCapturesGet = EventManager.getEventId("captures.get");
    protected static final int eventCapturesReorder = EventManager.getEventId("captures.reorder");
    protected static final int eventCapturesRemove = EventManager.getEventId("captures.remove");
    protected static final int eventCapturesMovieNew = EventManager.getEventId("captures.movie.new");
    protected static final int eventCapturesMovieCreate = EventManager.getEventId("captures.movie.create");
    protected static final int eventCapturesMoviePrep = EventManager.getEventId("captures.movie.prepare");
    protected static final int eventCapturesMovieClear = EventManager.getEventId("captures.movie.clear");
    protected static final int eventCapturesRendCreate = EventManager.getEventId("captures.rend.create");
    protected static final int eventCapturesAvailable = EventManager.getEventId("captures.available");
    protected static final int eventCapturesReordered = EventManager.getEventId("captures.reordered");
    protected static final int eventMoviesUpdate = EventManager.getEventId("captures.movie.update");

    /**
     * Movies are addressed by list position in every request and notification, so removing one
     * shifts the indexes of all later movies down by one.
     */
    protected List<Movie> movies = new ArrayList<Movie>();
    /**
     * Index of the movie that capturesAdd appends to; it changes when a movie is created,
     * configured or deleted.
     */
    protected int activeMovie = 0;
    
    @Override
    public void setSharedInfo(String chan, Map<String, Object> shared) {
        this.chan = chan;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
        if (event.getEventId() == eventCapturesAdd) {
            capturesAdd((Map<String, Object>) event.getPayload(), result);
        }
        else if (event.getEventId() == eventCapturesGet) {
            capturesGet((String) event.getPayload(), result);
        }
        else if (event.getEventId() == eventCapturesReorder) {
            capturesReorder((JSONObject) event.getPayload());
        }
        else if (event.getEventId() == eventCapturesRemove) {
            capturesRemove((JSONObject) event.getPayload());
        }
        else if (event.getEventId() == eventCapturesMovieNew) {
            capturesMovieNew((JSONObject) event.getPayload());
        }
        else if (event.getEventId() == eventCapturesMovieClear) {
            capturesMovieClear((JSONObject) event.getPayload());
        }
        else if (event.getEventId() == eventCapturesMovieCreate) {
            // A create request takes either a full argument map, which encodes independently of
            // the stored movies, or a movie index given as an Integer or a numeric String.
            if (event.getPayload() instanceof Map) {
                capturesMovieCreate((Map<String, Object>) event.getPayload(), result);
            }
            else if (event.getPayload() instanceof Integer) {
                Movie m = movies.get((Integer) event.getPayload());
                capturesMovieCreate(m, result);                
            }
            else {
                Movie m = movies.get(Integer.parseInt((String) event.getPayload()));
                capturesMovieCreate(m, result);                
            }
        }
        else if (event.getEventId() == eventCapturesMoviePrep) {
            // Prepare encodes and caches the movie without returning anything, so a later create
            // request can reuse the cached bytes.
            Movie m = null;
            if (event.getPayload() instanceof Integer) {
                m = movies.get((Integer) event.getPayload());
            }
            else {
                m = movies.get(Integer.parseInt((String) event.getPayload()));
            }

            capturesMovieCreate(m, null);                            
        }
        else if (event.getEventId() == eventCapturesRendCreate) {
            captureRendCreate((Map<String, Object>) event.getPayload(), result);
        }
    }

    /**
     * Appends a rendition as a frame of the active movie, first creating a default 640x360 movie
     * named "Video" when the list is empty. The document UID is looked up in the root's DocUidMap
     * by the series UID of the first instance; it stays null when there are no instances or no
     * map.
     */
    @SuppressWarnings("unchecked")
    protected void capturesAdd(Map<String, Object> rendition, IResultInfo result) {
        synchronized(movies) {
            if (movies.isEmpty()) {
                newMovie(0, "Video", 640, 360, 60, 20);
            }    
        }
        String docUid = null;
        List<IInstance> insts = (List<IInstance>) rendition.get("instances");
        if (insts != null && !insts.isEmpty()) {
            ISeries ser = insts.get(0).getSeries();
            Map<String, Object> metaInfo = ser.getStudy().getPatient().getRoot().getMetaInfo();
            Map<String, String> docUidMap = (Map<String, String>) metaInfo.get("DocUidMap");
            if (docUidMap != null) {
                // keyed by the Series Instance UID (0020,000E)
                docUid = docUidMap.get(ser.getDicomObject().getString(0x0020000E));
            }
        }

        Frame frame = new Frame(rendition);
        Movie mov = movies.get(activeMovie);
        mov.addFrame(frame);
        String base64 = frame.getBase64();
        // A frame without a base64 image stays in the movie, but nothing is announced and no
        // response is written.
        if (base64 == null) return;
        // The order update lists all frame ids of the movie and is sent before the capture update.
        updateOrder(activeMovie, mov.getIds());
        updateCaptures(activeMovie, frame.getFrameId(), base64, docUid);        
        if (result != null) {
            respond(mov, result);
        }
    }
    
    /**
     * Writes every frame of the movie, in movie order, as an {id, im} pair under the "capture"
     * key.
     */
    protected void respond(Movie mov, IResultInfo result) {
        List<Frame> frames = mov.getFrames();
        JSONArray rsp = new JSONArray();
        for (int i = 0; i < frames.size(); i++) {
            Frame frame = frames.get(i);
            JSONObject fr = new JSONObject();
            fr.put("id", frame.getFrameId());
            fr.put("im", frame.getBase64());
            rsp.put(fr);
        }
        result.put("capture", rsp);        
    }

    /**
     * The path has the form "mov.<m>.…cap.<c>": "mov.2.cap.5" gives movie 2 and frame 5. The frame
     * number is a list position, not a frame id, and the raw rendition bytes are returned.
     */
    protected void capturesGet(String path, IResultInfo result) {
        if (result == null) return;
        String movIdxS = path.substring("mov.".length());
        movIdxS = movIdxS.substring(0, movIdxS.indexOf("."));
        String capIdxS = path.substring(path.indexOf("cap.") + "cap.".length());
        int movIdx = Integer.parseInt(movIdxS);
        int capIdx = Integer.parseInt(capIdxS);

        Movie m = movies.get(movIdx);
        if (m == null) return;
        Frame f = m.getFrames().get(capIdx);
        if (f == null) return;
        byte[] ren = f.getRendition();
        if (ren == null) return;
        result.put("capture", ren);
    }

    /**
     * Moves the frame whose id is fraId to position dstIdx and then broadcasts the new id order.
     */
    protected void capturesReorder(JSONObject info) {
        int movIdx = info.getInt("movIdx");
        int dstIdx = info.getInt("dstIdx");
        int fraId = info.getInt("fraId");

        Movie m = movies.get(movIdx);
        if (m == null) return;
        m.reorder(fraId, dstIdx);
        updateOrder(movIdx, m.getIds());
    }

    /**
     * Removes the frame by its id, then sends the new order and a capture update whose image and
     * document UID are null.
     */
    protected void capturesRemove(JSONObject info) {
        int movIdx = info.getInt("movIdx");
        int fraId = info.getInt("fraId");

        Movie m = movies.get(movIdx);
        if (m == null) return;
        m.remove(fraId);
        updateOrder(movIdx, m.getIds());
        updateCaptures(movIdx, fraId, null, null);        
    }

    protected void capturesMovieClear(JSONObject info) {
        int movIdx = info.getInt("movIdx");
        Movie m = movies.get(movIdx);
        if (m == null) return;
        // The ids are copied before clear so that each removed frame can still be announced
        // afterwards.
        List<Frame> fras = m.getFrames();
        int[] ids = new int[fras.size()];
        for (int i = 0; i < fras.size(); i++) {
            ids[i] = fras.get(i).getFrameId();
        }
        m.clear();
        updateOrder(movIdx, m.getIds());
        for (int i = 0; i < ids.length; i++) {
            updateCaptures(movIdx, ids[i], null, null);        
        }
    }

    /**
     * With "mov" and "name" it reconfigures that movie and makes it active; with "mov" alone it
     * deletes that movie; with only "name" it appends a new movie and makes it active. Frame
     * counts are capped at 300 and fps at 100.
     */
    protected void capturesMovieNew(JSONObject info) {
        if (info.has("mov")) {
            int mov = info.getInt("mov");
            if (info.has("name")) {
                activeMovie = mov;
                Movie m = movies.get(activeMovie);
                m.setDim(check(info.getInt("hDim")), check(info.getInt("vDim")));            
                m.setNrOfFrames(Math.min(info.getInt("nrOfFrames"), 300));            
                m.setFps(Math.min(info.getInt("fps"), 100));            
            }
            else {
                deleteMovie(mov);
                if (activeMovie > 0) {
                    activeMovie -= activeMovie;
                }                
            }
            // After a deletion the active index can reach the list size (deleting the only movie
            // leaves size 0), so the selection is announced only while the index is in range.
            if (activeMovie < movies.size()) {
                Movie m = movies.get(activeMovie);
                selectMovie(activeMovie, m.getName(), m.getHDim(), m.getVDim(), m.getNrOfFrames(), m.getFps());
            }
        }
        else if (info.has("name")) {
            String name = info.getString("name");
            int newIdx = movies.size();
            int vDim = check(info.getInt("vDim"));
            int hDim = check(info.getInt("hDim"));
            int nrOfFrames = Math.min(info.getInt("nrOfFrames"), 300);
            int fps = Math.min(info.getInt("fps"), 100);
            activeMovie = newIdx;
            newMovie(newIdx, name, hDim, vDim, nrOfFrames, fps);
        }
    }
    
    /**
     * Clamps a dimension to 0..1024 and rounds it to the nearest multiple of 4. For example, 1030
     * gives 1024, and 642 gives 644 because 642/4 = 160.5 rounds to 161.
     */
    protected int check(int dim) {
        if (dim > 1024) dim = 1024;
        if (dim < 0) dim = 0;
        return (int) (Math.round(dim / 4.0) * 4);
    }

    /**
     * Appends at the end of the list, so idx must equal the current size for the announced index
     * to match the movie's position.
     */
    protected void newMovie(int idx, String name, int hDim, int vDim, int nrOfFrames, int fps) {
        Movie mov = new Movie();
        mov.setName(name);
        mov.setDim(hDim, vDim);            
        mov.setNrOfFrames(nrOfFrames);            
        mov.setFps(fps);            
        movies.add(mov);
        updateMovie(idx, mov.getName(), hDim, vDim, nrOfFrames, fps);
    }

    /**
     * Only announces the settings; no state changes here.
     */
    protected void selectMovie(int idx, String name, int hDim, int vDim, int nrOfFrames, int fps) {
        updateMovie(idx, name, hDim, vDim, nrOfFrames, fps);
    }

    /**
     * An out-of-range index still sends an update with a null name and zero settings. Frame
     * removals are sent only when a movie was removed, and they use the old index.
     */
    protected void deleteMovie(int idx) {
        Movie rem = idx >= 0 && idx < movies.size() ? movies.remove(idx) : null;
        updateMovie(idx, null, 0, 0, 0, 0);
        if (rem != null) {
            List<Frame> frames = rem.getFrames();
            for (int i = 0; i < frames.size(); i++) {
                updateCaptures(idx, frames.get(i).getFrameId(), null, null);        
            }
        }
    }

    /**
     * Encodes one frame as a single-frame movie at 1 fps. The scope looks like "mov.<m>.….<f>":
     * the movie index lies between the first two dots and the frame index follows the last dot, so
     * "mov.1.cap.3" gives movie 1, frame 3.
     */
    @SuppressWarnings("unchecked")
    protected void captureRendCreate(Map<String, Object> args, IResultInfo result) {
        String scope = (String) args.get("scope");
        int movIdx = Integer.parseInt(scope.substring("mov.".length(), scope.indexOf('.', "mov.".length())));
        int fraIdx = Integer.parseInt(scope.substring(scope.lastIndexOf('.') + 1));
        Movie m = movies.get(movIdx);
        Frame f = m.getFrames().get(fraIdx);

        byte[] content = f.getRendition();
        List<DicomObject> captures = new ArrayList<DicomObject>(1);
        captures.add(MovieCaptureFactory.getInstance().convert(content));        

        int[] size = (int[]) args.get("size");
        // Without a requested size, the frame's display size is scaled by limit and written back
        // into args for the caller.
        if (size == null) {
            size = limit(f.getDisplaySize());
            args.put("size", size);
        }
        
        int width = size[0];
        int height = size[1];
        int nrOfFrames = 1;
        int fps = 1;
        String format = (String) args.get("compression");        
        
        ByteArrayOutputStream out = new ByteArrayOutputStream(128 * 1024);
        MovieCaptureFactory.getInstance().capture(format, captures, width, height, out, nrOfFrames, fps);            
        byte[] mov = out.toByteArray();        
        
        // The same bytes go under both rendition keys, and the whole args map is returned as
        // "ren0".
        args.put("rendition-exif", mov);
        args.put("rendition", mov);
        result.put("ren0", args);                
    }

    /**
     * Scales width and height together by powers of two to bring them toward 512..2048, changing
     * the given array in place and returning it. For 300x200, the width loop doubles to 600x400
     * and the height loop then doubles to 1200x800. A zero side skips its own loops.
     */
    protected int[] limit(int[] size) {
        if (size == null) {
            return null;
        }
        double wi = size[0];
        double hi = size[1];
        
        while (wi != 0 && wi < 512) {
            wi *= 2.0;
            hi *= 2.0;
        }
        while (hi != 0 && hi < 512) {
            wi *= 2.0;
            hi *= 2.0;
        }
        while (wi != 0 && wi > 2048) {
            wi *= 0.5;
            hi *= 0.5;
        }
        while (hi != 0 && hi > 2048) {
            wi *= 0.5;
            hi *= 0.5;
        }
        
        // Adding 0.5 before the cast rounds non-negative values to the nearest integer.
        size[0] = (int) (wi + 0.5);
        size[1] = (int) (hi + 0.5);

        return size;
    }    
    
    /**
     * Encodes from arguments supplied by the caller; a String or a list of DicomObjects for frames
     * selects a different capture overload. It does nothing without a result, and it adds the
     * encoded bytes to args under "movie".
     */
    @SuppressWarnings("unchecked")
    protected void capturesMovieCreate(Map<String, Object> args, IResultInfo result) {
        if (result == null) return;
        int width = (Integer) args.get("width");
        int height = (Integer) args.get("height");
        int nrOfFrames = (Integer) args.get("nrOfFrames");
        int fps = (Integer) args.get("fps");        
        String format = (String) args.get("format");
        Object frames = args.get("frames");
        ByteArrayOutputStream out = new ByteArrayOutputStream(128 * 1024);
        if (frames instanceof String) {
            MovieCaptureFactory.getInstance().capture(format, (String) frames, width, height, out, nrOfFrames, fps);
        }
        else {
            MovieCaptureFactory.getInstance().capture(format, (List<DicomObject>) frames, width, height, out, nrOfFrames, fps);            
        }
        args.put("movie", out.toByteArray());
        result.put("ren0", args);                        
    }
    
    /**
     * Returns the cached encoding when present. Otherwise it converts each frame's rendition to a
     * DicomObject, encodes them in "mov" format using the movie's size, frame count and fps, and
     * caches the bytes. With a null result, as the prepare event passes, it only fills the cache.
     */
    protected void capturesMovieCreate(Movie m, IResultInfo result) {
        
        byte[] mov = m.getCachedMovie();
        if (mov != null) {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("movie", mov);
            if (result != null) {
                result.put("ren0", args);
            }
            return;
        }        
        
        int width = m.getHDim();
        int height = m.getVDim();
        int nrOfFrames = m.getNrOfFrames();
        int fps = m.getFps();
        String format = "mov";
        List<Frame> frames = m.getFrames();
        List<DicomObject> captures = new ArrayList<DicomObject>(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            Frame f = frames.get(i);
            byte[] content = f.getRendition();
            captures.add(MovieCaptureFactory.getInstance().convert(content));        
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(128 * 1024);
        MovieCaptureFactory.getInstance().capture(format, captures, width, height, out, nrOfFrames, fps);        
        mov = out.toByteArray();        
        m.setCachedMovie(mov);
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("movie", mov);
        if (result != null) {
            result.put("ren0", args);        
        }
    }
        
    /**
     * Persistent capture event addressed to a single capture, "ch.<chan>.capture.<mov>.<id>";
     * removals send it with a null image.
     */
    protected void updateCaptures(int mov, int id, String base64, String dId) {
        JSONObject payload = new JSONObject();
        payload.put("img", base64);
        payload.put("id", id);
        payload.put("mov", mov);        
        payload.put("dId", dId);
        IEvent update = EventManager.getInstance().createEvent(eventCapturesAvailable);
        update.setPayload(payload);
        update.setPersistent(true);
        update.setDestination(null, "ch." + chan + ".capture." + mov + "." + id);
        update.sendAsync();
    }
    
    /**
     * Persistent order event for the whole movie, carrying the frame ids in movie order.
     */
    protected void updateOrder(int mov, int[] fraIds) {
        JSONObject payload = new JSONObject();
        payload.put("mov", mov);        
        payload.put("fraIds", new JSONArray(fraIds));
        IEvent update = EventManager.getInstance().createEvent(eventCapturesReordered);
        update.setPayload(payload);
        update.setPersistent(true);
        update.setDestination(null, "ch." + chan + ".capture." + mov);
        update.sendAsync();
    }    

    /**
     * Persistent settings event for one movie; deletion sends it with a null name and zero values.
     */
    protected void updateMovie(int mov, String name, int hDim, int vDim, int nrOfFrames, int fps) {
        JSONObject payload = new JSONObject();
        payload.put("mov", mov);
        payload.put("name", name);
        payload.put("hDim", hDim);        
        payload.put("vDim", vDim);        
        payload.put("nrOfFrames", nrOfFrames);
        payload.put("fps", fps);
        IEvent update = EventManager.getInstance().createEvent(eventMoviesUpdate);
        update.setPayload(payload);
        update.setPersistent(true);
        update.setDestination(null, "ch." + chan + ".capture." + mov);
        update.sendAsync();
    }    
    
    /**
     * Undo events are accepted and ignored.
     */
    @Override
    public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    }

    @Override
    public IDiscardControl provideAccessControl() {
        return null;
    }
}
