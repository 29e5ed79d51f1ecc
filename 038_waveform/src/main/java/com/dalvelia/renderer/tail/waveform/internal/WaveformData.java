/*
 * Lazily decodes one channel of a DICOM waveform into a short array and derives its range,
 * sampling frequency, trigger position and a display scale. The first call to getSamples,
 * getSamplesMax or getSamplesMin loads everything under a lock. The scale, frequency and trigger
 * getters return values filled by that load, so one of those calls must come first. The multiplex
 * group and the channel come from two private tags holding 1-based indices.
 */
package com.dalvelia.renderer.tail.waveform.internal;

import com.dalvelia.codes.CodeUnitVoltage;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.instances.WaveData;
import com.dalvelia.dicom.instances.WaveMux;
import com.dalvelia.dicom.sopclasshandler.PixelContainerWAV;
import com.dalvelia.dicom.util.DcmValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class WaveformData {
    /**
     * Decoded values of the selected channel; it stays null until a load succeeds, and checkInit
     * tests exactly that.
     */
    protected short[] samples;
    protected int samplesMax;
    protected int samplesMin;
    protected double samplesSca;
    protected double samplesFreq;
    protected int samplesTrig;

    protected IInstance inst;

    /* ----------------------( object handling )--------------------------- */

    public WaveformData(IInstance inst)
    {
        this.inst = inst;
    }

    /* ----------------------( interface )--------------------------- */

    public short[] getSamples(){checkInit();return samples;}
    public int getSamplesMax() {checkInit();return samplesMax;}
    public int getSamplesMin() {checkInit(); 	return samplesMin;}

    public double getSamplesScale() { 	return samplesSca;}
    public double getSamplesFreq(){ 	return samplesFreq;}
    public int getSamplesTrig() { 	return samplesTrig;}

    private void checkInit()
    {
        // Unlocked fast path once loaded; the second test inside the lock keeps a thread that
        // waited from loading again.
        if (samples != null) return;

        synchronized (this)
        {
            if (samples != null) return;

            DicomObject dcm = inst.getDicomObject();

            // Waveform Sequence
            DicomObject wavMux = dcm.get(0x54000100).getDicomObject();

            // Only the first Waveform Sequence item is read.
            processSamples(dcm, wavMux);
        }
    }

    private void processSamples(DicomObject dcm, DicomObject wavMux)
    {

        // Allocate (Waveform Bits Allocated)
        int bitsAllocated = wavMux.getInt(0x54001004);

        // Channels (Number of Waveform Channels)
        int chans = wavMux.getInt(0x003A0005);

        // Samples (Number of Waveform Samples)
        int sams = wavMux.getInt(0x003A0010);

        // select array
        int muxIdx = dcm.getInt(dcm.resolveTag(0x00910050, "DALVELIA-CONVERTING")) - 1;

        // select position
        int chanIdx = dcm.getInt(dcm.resolveTag(0x00910051, "DALVELIA-CONVERTING")) - 1;

        // bytes / sample
        int bytesPerSam = bitsAllocated / 8;

        // An invalid layout returns without setting samples, so every later getter call tries the
        // load again.
        if (chans <= 0 || sams < 0 || bytesPerSam <= 0 || chanIdx < 0 || chanIdx >= chans)
        {
            System.out.println("In trouble with Waveform: invalid channel or sample layout ");
            return;
        }

        // Computed as a long so the product cannot wrap before the check: 5000 samples, 12
        // channels and 2 bytes give 120000 bytes.
        long totalLength = (long) sams * chans * bytesPerSam;
        if (totalLength > Integer.MAX_VALUE)
        {
            System.out.println("In trouble with Waveform: sample data too large ");
            return;
        }

        // array
        PixelContainerWAV cont = (PixelContainerWAV) inst.getPixelContainer();
        WaveData dataWav = (WaveData) cont.getPixels();

        WaveMux dataMux = dataWav.getMultiplexGroup(muxIdx);

        // length
        int length = (int) totalLength;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        // fill data
        try
        {
            // On an IOException, whatever bytes were written are still used; the clamp below keeps
            // reads inside them.
            dataMux.write(0, length, bOut);
        } catch (IOException io)
        {
            io.printStackTrace();
        }

        byte[] data = bOut.toByteArray();

        int samPerChan = 0;

        if (sams != 0)
            samPerChan = sams;
        else if (sams == 0)
        {
            System.out.println("In trouble with Waveform: can not determine samples per channel ");
            return;
        } else
            samPerChan = data.length / (bytesPerSam * chans);

        // Channels are interleaved per sample, so sample i of the channel starts at i*step + off.
        // The clamp counts whole samples present: 100 bytes, step 24, offset 6 and 2 bytes give
        // (100-6-2)/24+1 = 4 samples, the last at bytes 78 and 79.
        int step = chans * bytesPerSam;
        int off = chanIdx * bytesPerSam;

        // restrict to the samples actually present in the data
        if (data.length < off + bytesPerSam)
            samPerChan = 0;
        else
            samPerChan = Math.min(samPerChan, (data.length - off - bytesPerSam) / step + 1);

        // With zero samples, min and max keep these starting values.
        int min = Integer.MAX_VALUE;
        int max = -Integer.MAX_VALUE;

        // copy samples and find max and mins
        short[] processed = new short[samPerChan];

        if (bitsAllocated == 8)
        {
            for (int i = 0; i < samPerChan; i++)
            {
                byte raw = data[step * i + off];
                // 8-bit samples are unsigned, 0 to 255.
                short val = (short) (raw & 0xff);

                if (val < min) min = val;
                if (val > max) max = val;

                processed[i] = val;
            }
        } else if (bitsAllocated == 16)
        {
            // Byte order is whatever DcmValue reports for this object.
            boolean bigEndian = DcmValue.isBigEndian(dcm);

            for (int i = 0; i < samPerChan; i++)
            {
                int raw = 0;
                if (bigEndian)
                {
                    raw = ((data[step * i + off] & 0xff) << 8)
                            + (data[step * i + off + 1]&0xff);
                } else
                {
                    raw = (data[step * i + off]&0xff)
                            + ((data[step * i + off + 1] & 0xff) << 8);
                }

                // 16-bit samples are signed: the short cast turns 0xFFFF into -1.
                short val = (short) (raw & 0xffff);

                if (val < min) min = val;
                if (val > max) max = val;

                processed[i] = val;
            }
        }

        // save
        samplesMin = min;
        samplesMax = max;

        // frequency (Sampling Frequency)
        samplesFreq = wavMux.getDouble(0x003A001A);

        // trigger (Trigger Sample Position)
        samplesTrig = wavMux.getInt(0x0018106E);

        // def (Channel Definition Sequence)
        DicomElement chDefSeq = wavMux.get(0x003A0200);
        DicomObject chDefObj = chDefSeq.getDicomObject();

        // Channel Sensitivity and its Correction Factor
        double chSenFac = chDefObj.getDouble(0x003A0210, 1);
        // Sensitivity and its correction both default to 1 when absent.
        double chSenCor = chDefObj.getDouble(0x003A0212, 1);

        double toMicroV = 1; // factor to [uV]
        // Channel Sensitivity Units Sequence
        if (chDefObj.contains(0x003A0211))
        {
            DicomElement chSenSeq = chDefObj.get(0x003A0211);
            if (chSenSeq.countItems() > 0)
            {
                CodeUnitVoltage cV = new CodeUnitVoltage(chSenSeq.getDicomObject());
                // 1e6 times the unit's SI factor gives microvolts, e.g. a factor of 0.001 gives
                // 1000.
                toMicroV = 1e6 * cV.toSIUnit();
            }
        }

        // #TODO hack

        double aspect = 0.2 * samplesFreq / 500;
        // Example: 500 Hz gives aspect 0.2, and with sensitivity 2.5, correction 1 and factor 1000
        // the scale is 500. samples is assigned after this, last of all, because it is the loaded
        // marker.
        samplesSca = aspect * (chSenFac * chSenCor * toMicroV);

        // assign
        samples = processed;
    }
}
