package com.dalvelia.renderer.tail.neuro.internal;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.WaveCacheFiller;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.WaveCacheFillerEncevis;
import com.dalvelia.renderer.tail.neuro.internal.eeg.EegMontage;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;
import com.dalvelia.renderer.tail.neuro.internal.processing.Processing;

import java.net.ConnectException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class implements the Encevis mode of the EEG DICOM data source.
 */
public class EegSourceEncevis extends EegSource {

    protected static final long IncMillis = 10000; //10sec increment

    protected IEegInstance instEEG;
    protected EnceServer serv;
    protected WaveCacheFillerEncevis cacheFiller;

    protected JSONObject initResp;

    /**
     * Connects to the Encevis server and reads montages and filters.
     */
    public EegSourceEncevis(IEegInstance instEEG) throws Exception {
        this.instEEG = instEEG;

        serv = new EnceServer(instEEG);

        //try to start streaming mode on server
        JSONObject initResp = serv.initStream();

        //set acqu time and first/last available sample times
        acquisitionTimeMillis = instEEG.getAcquisitionTimeMillis();
        long fr = instEEG.getFirstSampleMillis();
        long to = instEEG.getLastSampleMillis();
        // A last sample time of -1 means the instance is still streaming. totalTimeMillis then
        // stays -1, and getTotalTimeMillis reads the growing value from the instance instead.
        totalTimeMillis = (to == -1) ? -1 : to - fr;

        //create cacheFiller object
        cacheFiller = new WaveCacheFillerEncevis(serv);

        //montages (default montage and available montages)
        montageDefault = initResp.getString("defaultMontage");
        // getJSONArray throws if availableMontages is absent, so the constructor fails and
        // createSource falls back to the native source.
        JSONArray monList = initResp.getJSONArray("availableMontages");
        montages = new EegMontage[monList.length()];
        for (int i = 0; i < montages.length; i++) {
            String montageName = monList.getString(i);
            // This makes one server round trip per montage name, all done inside the constructor.
            JSONObject montage = serv.queryMontage(montageName);
            //create montage model
            JSONArray channelNames = EnceServer.getChannelNames(montage);
            montages[i] = new EegMontage(montageName, channelNames);
        }

        //filters (default values)
        filtersLo = initResp.optJSONArray("lowPassFrequencies");
        filtersHi = initResp.optJSONArray("highPassFrequencies");
        // These defaults are used only when the server sends no frequency lists. The 0 entries
        // differ from the native source's -1 for OFF.
        if (filtersLo == null) filtersLo = new JSONArray(new double[] { 0, 10, 15, 20, 30, 45, 70 });
        if (filtersHi == null) filtersHi = new JSONArray(new double[] { 0, 0.2, 0.5, 1, 2, 5 });
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#handleStreamingEnd()
     */
    @Override
    public void handleStreamingEnd() {
        //pass info to server
        serv.handleStreamingEnd();

        //set first/last available sample times
        long fr = instEEG.getFirstSampleMillis();
        long to = instEEG.getLastSampleMillis();
        // The streaming end is first passed to the server, then the times are recomputed. A
        // finished stream now reports a fixed total, unless the instance still returns -1.
        totalTimeMillis = (to == -1) ? -1 : to - fr;
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getTotalTimeMillis()
     */
    @Override
    public long getTotalTimeMillis() {
        if (totalTimeMillis == -1) {
            //instance returns LastAvailableSampleTime during streaming mode
            return instEEG.getLastAvailableSampleMillis();
        }
        return super.getTotalTimeMillis();
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getInfo()
     */
    @Override
    public String getInfo() {
        return getClass().getSimpleName() + " " + EnceServer.getUrl();
    }

    /**
     * @see com.dalvelia.renderer.tail.neuro.internal.IEegSource#getWaveCacheFiller()
     */
    @Override
    public WaveCacheFiller getWaveCacheFiller() {
        return cacheFiller;
    }

    /**
     * This method starts processing on Encevis server. In order to stream the results a raw processing session is init'd.
     * The results are requested repeatedly and appended to the respective markers.
     */
    @Override
    public void doProcess(Processing processing, Markers markers, String dest, int maxProcessingResults) {
        log("Start EEG data processing.");

        try {
            //set total time to markers object
            markers.setTotalTimeMillis(getTotalTimeMillis());
            markers.setAcquisitionTimeMillis(acquisitionTimeMillis);

            //this call inits the processing at the server with the respective default config
            JSONObject initProcResp = serv.initProcessing();
            //retrieve tokens
            JSONArray muxIds = initProcResp.optJSONArray("multiplexGroupIds");
            JSONArray offs = initProcResp.optJSONArray("reqDataOffsetSamples");
            JSONArray lens = initProcResp.optJSONArray("reqDataLengthSamples");
            // The server keeps processing going only by returning multiplex group ids. A missing
            // or empty list means nothing is to be requested.
            boolean continueProc = (muxIds != null && muxIds.length() > 0);

            if (!continueProc) {
                log("EnceServer has no/empty multiplexGroupIds. Processing not triggered.");
                markers.setErrorCondition("EnceServer has no/empty multiplexGroupIds. Processing not triggered.");
                fireProcessingProgress(processing, markers, dest);
                // In this case the end event is fired here and again after the try block, so
                // listeners receive End twice.
                fireProcessingEnd(processing, markers, dest);
            }

            // mockup is never assigned here, so simulated results are not added in this path.
            ProcessingMockup mockup = null;
            long mockupDoneTimeMillis = 0;
            int nProcessingResults = 0;
            while (continueProc) {
                //call raw processing to retrieve data
                JSONObject dataResp = serv.enceRawProcessingData(muxIds, offs, lens);
                nProcessingResults++;

                //optionally add simulated processing results
                if (mockup != null) {
                    long procMillis = mockup.process(dataResp, getTotalTimeMillis() - mockupDoneTimeMillis);
                    mockupDoneTimeMillis += procMillis;
                }
                log("DEBUG PROCESSING RESULT: " + dataResp);

                //set total time to markers object (ensure we update possibly changed total time during streaming mode)
                markers.setTotalTimeMillis(getTotalTimeMillis());
                //handle information + append to markers
                markers.append(dataResp);

                //check whether to continue processing
                muxIds = dataResp.optJSONArray("multiplexGroupIds");
                offs = dataResp.optJSONArray("reqDataOffsetSamples");
                lens = dataResp.optJSONArray("reqDataLengthSamples");
                continueProc = (muxIds != null && muxIds.length() > 0);
                // -1 means unlimited. Otherwise the loop stops after maxProcessingResults server
                // responses even if the server asks for more.
                if (maxProcessingResults != -1 && nProcessingResults >= maxProcessingResults) {
                    continueProc = false;
                }

                //update progress (limited to total time) and send progress event
                long progressMillis = dataResp.getLong("progressMillis");
                // During streaming, the total time can lag behind server progress. The clamp keeps
                // progress from exceeding the reported total.
                if (progressMillis > getTotalTimeMillis()) progressMillis = getTotalTimeMillis();
                markers.setProgressTimeMillis(progressMillis);
                fireProcessingProgress(processing, markers, dest);
            }
        } catch (Throwable th) {
            th.printStackTrace();

            String error = "EnceServer ";
            // Only a ConnectException gets a fixed text. Other failures show their own message,
            // which may be null and would appear as "EnceServer null".
            if (th instanceof ConnectException) {
                error += "not reachable.";
            } else {
                error += th.getMessage();
            }

            markers.setErrorCondition(error);
            fireProcessingProgress(processing, markers, dest);
        }

        //send progress event ENDED
        fireProcessingEnd(processing, markers, dest);

        log("Finished EEG data processing.");
    }

    // ************************************************
    //                 HELPER
    // ************************************************

    /**
     * Prints the given message prefixed with the class name.
     */
    protected void log(Object o) {
        System.out.println(getClass().getSimpleName() + ": " + o);
    }

}
