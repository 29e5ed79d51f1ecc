/*
 * Keeps running timing statistics for one attached client, taken from JSON reports and turned back
 * into a JSON summary. update reads each sample in a report. A load sample overwrites a single
 * load time. Every other sample goes into a ten-slot ring, and the per-phase sums over that ring
 * stay current by subtracting the slot's old value and adding the new one. toJSON divides those
 * sums by the ring size to give averages, and reset zeroes the ring, the sums and the sample
 * count.
 */
package com.dalvelia.profiling.performance;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerfSlave
{
    /**
     * Built as "Slave" followed by the number passed to the constructor, so 3 gives "Slave3".
     */
    protected String id;
    protected String timestamp;
    protected String sId;
    /**
     * Finish minus start of the most recent "L" sample; only a later load sample replaces it, and
     * reset leaves it as it is.
     */
    protected int    loadTime;
    /**
     * Number of non-load samples since construction or the last reset; unlike the ring it keeps
     * growing past ten.
     */
    protected int    count;
    
    /**
     * One set of durations in the units of the reported timestamps; each name without a trailing O
     * is a phase length, and each name ending in O is how far that phase started after the Java
     * start sJ.
     */
    protected static class Sample {
        public int total;
        public int java;
        public int nativ;
        public int nativO;
        public int resam;
        public int resamO;
        public int compr;
        public int comprO;
        public int volsh;
        public int volshO;
        public int gpu;
        public int gpuO;
        public int access;
        public int accessO;
        
        public void reset() {
            total   = 0;
            java    = 0;
            nativ   = 0;
            nativO  = 0;
            resam   = 0;
            resamO  = 0;
            compr   = 0;
            comprO  = 0;
            volsh   = 0;
            volshO  = 0;
            gpu     = 0;
            gpuO    = 0;
            access  = 0;
            accessO = 0;
        }
    };
    
    /**
     * Ring of the last ten render samples; each slot keeps the values it added so they can be
     * taken back out of renderTime when the slot is overwritten.
     */
    protected Sample[] renderTimes   = new Sample[10];
    /**
     * Per-field sums over all ten slots, not averages; after every sample each field equals the
     * sum of that field across renderTimes.
     */
    protected Sample   renderTime    = new Sample();
    /**
     * Next slot to overwrite; reset does not move it, so after a reset new samples continue around
     * the ring from where it stood.
     */
    protected int      renderTimePos;
    
    public PerfSlave(int id, String timestamp) {
        this.id = "Slave" + id;
        this.timestamp = timestamp;
        // Slots must exist before update reads them; the sums start at zero to match the empty
        // slots.
        for(int i = 0; i < renderTimes.length; ++i)
            renderTimes[i] = new Sample();
    }
    
    public String getId() {
        return id;
    }
    
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Zeroes slots and sums together so each sum still matches its slots; sId, loadTime and
     * renderTimePos are kept.
     */
    public void reset() {
        for(int i = 0; i < renderTimes.length; ++i)
            renderTimes[i].reset();
        renderTime.reset();
        count = 0;
    }
    
    public boolean update(final JSONObject obj) {
        // A report may carry no sample array; sId is still taken from it and true is returned.
        final String newSId = obj.getString("sId");
        if(newSId != null)
            sId = newSId;
        if(obj.has("sam")) {
            JSONArray samples = obj.getJSONArray("sam");
            for(int i = 0; i < samples.length(); ++i) {
                final JSONObject sample = samples.getJSONObject(i);
                final long sT = sample.getLong("sT");
                final long fT = sample.getLong("fT");
                final String type = sample.getString("ty");
                // Any type other than "L" is handled as a render sample.
                if("L".equals(type)) {
                    loadTime = (int)(fT - sT);
                } else {
                    // Example: if this slot held total 30 and the sum is 200, a new sample with sT
                    // 1000 and fT 1050 makes the sum 200 - 30 + 50 = 220 and the slot 50.
                    final Sample prv = renderTimes[renderTimePos];
                    // Differences of long timestamps are narrowed to int, so each span is taken to
                    // fit in that range.
                    final int total = (int)(fT - sT);
                    renderTime.total = renderTime.total - prv.total + total;
                    prv.total = total;
                    final long sJ = sample.getLong("sJ");
                    final long fJ = sample.getLong("fJ");
                    final int javaTime = (int)(fJ - sJ);
                    renderTime.java = renderTime.java - prv.java + javaTime;
                    prv.java = javaTime;
                    // Both start and finish must be present; with only one of them the phase
                    // counts as absent.
                    if(sample.has("sN") && sample.has("fN")) {
                        final long sN = sample.getLong("sN");
                        final long fN = sample.getLong("fN");
                        final int nativ = (int)(fN - sN);
                        renderTime.nativ = renderTime.nativ - prv.nativ + nativ;
                        prv.nativ = nativ;
                        // Offset from the Java start: with sJ 1000 and sN 1012, nativO is 12.
                        final int nativO = (int)(sN - sJ);
                        renderTime.nativO = renderTime.nativO - prv.nativO + nativO;
                        prv.nativO = nativO;
                    } else {
                        renderTime.nativ = renderTime.nativ - prv.nativ;
                        renderTime.nativO = renderTime.nativO - prv.nativO;
                        prv.nativ = 0;
                        prv.nativO = 0;
                    }
                    // The resam, compr, volsh, gpu and access blocks below follow the same pattern
                    // as the native block, each with its own key pair and offset from sJ.
                    if(sample.has("sR") && sample.has("fR")) {
                        final long sR = sample.getLong("sR");
                        final long fR = sample.getLong("fR");
                        final int resam = (int)(fR - sR);
                        renderTime.resam = renderTime.resam - prv.resam + resam;
                        prv.resam = resam;
                        final int resamO = (int)(sR - sJ);
                        renderTime.resamO = renderTime.resamO - prv.resamO + resamO;
                        prv.resamO = resamO;
                    } else {
                        renderTime.resam = renderTime.resam - prv.resam;
                        renderTime.resamO = renderTime.resamO - prv.resamO;
                        prv.resam = 0;
                        prv.resamO = 0;
                    }
                    if(sample.has("sC") && sample.has("fC")) {
                        final long sC = sample.getLong("sC");
                        final long fC = sample.getLong("fC");
                        final int compr = (int)(fC - sC);
                        renderTime.compr = renderTime.compr - prv.compr + compr;
                        prv.compr = compr;
                        final int comprO = (int)(sC - sJ);
                        renderTime.comprO = renderTime.comprO - prv.comprO + comprO;
                        prv.comprO = comprO;
                    } else {
                        renderTime.compr = renderTime.compr - prv.compr;
                        renderTime.comprO = renderTime.comprO - prv.comprO;
                        prv.compr = 0;
                        prv.comprO = 0;
                    }
                    if(sample.has("sV") && sample.has("fV")) {
                        final long sV = sample.getLong("sV");
                        final long fV = sample.getLong("fV");
                        final int volsh = (int)(fV - sV);
                        renderTime.volsh = renderTime.volsh - prv.volsh + volsh;
                        prv.volsh = volsh;
                        final int volshO = (int)(sV - sJ);
                        renderTime.volshO = renderTime.volshO - prv.volshO + volshO;
                        prv.volshO = volshO;
                    } else {
                        renderTime.volsh = renderTime.volsh - prv.volsh;
                        renderTime.volshO = renderTime.volshO - prv.volshO;
                        prv.volsh = 0;
                        prv.volshO = 0;
                    }
                    if(sample.has("sG") && sample.has("fG")) {
                        final long sG = sample.getLong("sG");
                        final long fG = sample.getLong("fG");
                        final int gpu = (int)(fG - sG);
                        renderTime.gpu = renderTime.gpu - prv.gpu + gpu;
                        prv.gpu = gpu;
                        final int gpuO = (int)(sG - sJ);
                        renderTime.gpuO = renderTime.gpuO - prv.gpuO + gpuO;
                        prv.gpuO = gpuO;
                    } else {
                        renderTime.gpu = renderTime.gpu - prv.gpu;
                        renderTime.gpuO = renderTime.gpuO - prv.gpuO;
                        prv.gpu = 0;
                        prv.gpuO = 0;
                    }
                    if(sample.has("sA") && sample.has("fA")) {
                        final long sA = sample.getLong("sA");
                        final long fA = sample.getLong("fA");
                        final int access = (int)(fA - sA);
                        renderTime.access = renderTime.access - prv.access + access;
                        prv.access = access;
                        final int accessO = (int)(sA - sJ);
                        renderTime.accessO = renderTime.accessO - prv.accessO + accessO;
                        prv.accessO = accessO;
                    } else {
                        renderTime.access = renderTime.access - prv.access;
                        renderTime.accessO = renderTime.accessO - prv.accessO;
                        prv.access = 0;
                        prv.accessO = 0;
                    }
                    // Only render samples are counted; the slot pointer advances after the slot is
                    // fully written, wrapping from 9 back to 0.
                    ++count;
                    renderTimePos = (renderTimePos + 1) % renderTimes.length;
                }
            }
            return true;
        }
        return true;
    }
    
    /**
     * Builds the per-slave entry that the master puts into its notifications.
     */
    public JSONObject toJSON() {
        final JSONObject cont = new JSONObject();
        
        cont.put("id",   id);
        cont.put("sId",  sId);
        cont.put("load", loadTime);
        cont.put("cntS", count);
        // Averages always divide by the ring size of ten, even before ten samples have arrived:
        // three samples of 40 give a sum of 120 and a totA of 12.0.
        cont.put("totA", (double)renderTime.total / (double)renderTimes.length);
        cont.put("javA", (double)renderTime.java / (double)renderTimes.length);
        // A phase and its offset appear only while the summed duration is non-zero, so a phase
        // that no sample in the ring reported is left out; the offset is not checked on its own.
        if(renderTime.nativ != 0) {
            cont.put("natA", (double)renderTime.nativ / (double)renderTimes.length);
            cont.put("natO", (double)renderTime.nativO / (double)renderTimes.length);
        }
        if(renderTime.resam != 0) {
            cont.put("resA", (double)renderTime.resam / (double)renderTimes.length);
            cont.put("resO", (double)renderTime.resamO / (double)renderTimes.length);
        }
        if(renderTime.compr != 0) {
            cont.put("cmpA", (double)renderTime.compr / (double)renderTimes.length);
            cont.put("cmpO", (double)renderTime.comprO / (double)renderTimes.length);
        }
        if(renderTime.volsh != 0) {
            cont.put("volA", (double)renderTime.volsh / (double)renderTimes.length);
            cont.put("volO", (double)renderTime.volshO / (double)renderTimes.length);
        }
        if(renderTime.gpu != 0) {
            cont.put("gpuA", (double)renderTime.gpu / (double)renderTimes.length);
            cont.put("gpuO", (double)renderTime.gpuO / (double)renderTimes.length);
        }
        if(renderTime.access != 0) {
            cont.put("accA", (double)renderTime.access / (double)renderTimes.length);
            cont.put("accO", (double)renderTime.accessO / (double)renderTimes.length);
        }
        
        return cont;
    }
}
