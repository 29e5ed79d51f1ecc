/*
 * Runs one streaming session across all configured exporters and builds the final waveform DICOM
 * object. streamingStart either turns the session off for a missing or placeholder patient ID, or
 * starts a watchdog thread and creates the exporters; streamingNext forwards chunks and pushes the
 * deadline back. The session ends through streamingEnd or through the watchdog after 60 seconds
 * without a heartbeat. Either way, end builds the object from the instance and hands it to every
 * exporter. The finisher's canceled flag lets only one of the two paths call end.
 */
package com.dalvelia.streaming.export;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.instances.WaveData;
import com.dalvelia.dicom.instances.WaveMux;
import com.dalvelia.dicom.sopclasshandler.PixelContainerWAV;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;

public class StreamExporters {
    /**
     * A patient ID with this value marks a stream that is not stored.
     */
    public static final String NotToStorePatId = "UNSPECIFIED";
    protected List<StreamExporter> exporter;

    /**
     * Watchdog thread that calls end itself if no heartbeat arrives before the deadline.
     */
    protected class ExportFinisher extends Thread {
        protected static final long TimeoutMillis = 60000L;
        protected long storeTimeMillis;
        protected boolean canceled;

        public ExportFinisher() {
            canceled = false;
            heartBeat();
        }

        /**
         * Moves the deadline to 60 seconds from now; the wait loop rechecks the deadline each time
         * it wakes, so a heartbeat extends the wait rather than ending it.
         */
        public void heartBeat() {
            storeTimeMillis = System.currentTimeMillis() + TimeoutMillis;
        }

        /**
         * Returns true only for the first caller, which then owns finishing; notify wakes the
         * waiting run loop.
         */
        public synchronized boolean cancel() {
            boolean ret = !canceled;
            canceled = true;
            notify();
            return ret;
        }

        public void run() {
            boolean finish = false;
            synchronized (this) {
                // Loops because wait can return before the deadline. With 60000 ms left it waits
                // 60000 ms; if a heartbeat moved the deadline in the meantime, it waits again for
                // the remainder.
                for (long currTime = System.currentTimeMillis(); currTime < storeTimeMillis && !canceled; currTime = System.currentTimeMillis()) {
                    try {
                        wait(storeTimeMillis - currTime);
                    } catch (Throwable th) {
                        // ignore
                    }
                }
                // Setting canceled here makes a later cancel return false, so streamingEnd does
                // not call end again after a timeout.
                finish = !canceled;
                canceled = true;
            }
            // end runs outside the monitor, so a concurrent cancel does not wait for the export to
            // finish.
            if (finish) {
                end();
            }
        }
    }

    /**
     * The constructor calls heartBeat, so the first deadline counts from when this object is
     * created, not from streamingStart.
     */
    protected ExportFinisher finisher = new ExportFinisher();
    protected IInstance inst;

    public void streamingStart(IInstance inst, JSONObject header) {
        String patId = inst.getDicomObject().getString(Tag.PatientID);
        if ((patId == null) || patId.equals(NotToStorePatId)) {
            // A null finisher turns every later call into a no-op.
            finisher = null;
        } else {
            // A Thread can be started only once, so each StreamExporters instance handles a single
            // session.
            finisher.start();
            this.inst = inst;
            exporter = StreamExporterFactory.getInstance().createExporter();
            for (int i = 0; i < exporter.size(); i++) {
                exporter.get(i).streamingStart(inst, header);
            }
        }
    }

    public void streamingNext(Map<String, String> header, byte[] pixels) {
        if (finisher == null) {
            return;
        }
        finisher.heartBeat();

        for (int i = 0; i < exporter.size(); i++) {
            exporter.get(i).streamingNext(header, pixels);
        }
    }

    /**
     * Cancels without exporting; the watchdog then exits without calling end.
     */
    public void streamingCancel() {
        if (finisher == null) {
            return;
        }
        finisher.cancel();
    }

    public DicomObject streamingEnd() {
        if (finisher == null) {
            return null;
        }
        // Goes on only if the watchdog has not already timed out and finished.
        if (finisher.cancel()) {
            return end();
        }
        return null;
    }

    /**
     * Hands an object built elsewhere to every exporter; the finisher's state is not touched.
     */
    public void streamingExport(DicomObject dst) {
        if (finisher == null) {
            return;
        }
        try {
            for (int i = 0; i < exporter.size(); i++) {
                exporter.get(i).streamingEnd(dst);
            }
        } catch (Throwable th) {
            System.out.println("Streaming export failed!");
            th.printStackTrace();
        }
    }

    /**
     * Runs either on the caller's thread from streamingEnd or on the watchdog thread. Errors are
     * printed and give null.
     */
    protected DicomObject end() {
        try {
            DicomObject dst = createDcm();
            for (int i = 0; i < exporter.size(); i++) {
                exporter.get(i).streamingEnd(dst);
            }
            return dst;
        } catch (Throwable th) {
            System.out.println("Streaming export failed!");
            th.printStackTrace();
        }
        return null;
    }

    protected DicomObject createDcm() throws Exception {
        DicomObject dst = new BasicDicomObject();
        inst.getDicomObject().copyTo(dst);
        // Expects the instance to hold waveform pixels; any other pixel container fails the cast,
        // and end returns null.
        PixelContainerWAV pixWav = (PixelContainerWAV) inst.getPixelContainer();
        WaveData wd = (WaveData) pixWav.getPixels();
        // Waveform sequence item i is paired with multiplex group i of the pixel data.
        DicomElement wavSeq = dst.get(Tag.WaveformSequence);
        for (int i = 0; i < wavSeq.countItems(); i++) {
            DicomObject wavObj = wavSeq.getDicomObject(i);
            WaveMux wavMux = wd.getMultiplexGroup(i);
            // The size is samples times bytes per sample frame: 1000 samples with a 16-byte stride
            // give 16000 bytes.
            int bytesLen = (int) (wavMux.getAvailableSamples() * wavMux.getSampleStrideBytes());
            ByteArrayOutputStream bOut = new ByteArrayOutputStream(bytesLen);
            wavMux.write(0L, bytesLen, bOut);
            wavObj.putBytes(Tag.WaveformData, VR.OB, bOut.toByteArray());
            // The sample count is set to match the data just written.
            wavObj.putInt(Tag.NumberOfWaveformSamples, VR.UL, (int) wavMux.getAvailableSamples());
        }
        return dst;

    }
}
