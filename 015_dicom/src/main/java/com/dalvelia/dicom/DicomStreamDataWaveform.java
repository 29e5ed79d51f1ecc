package com.dalvelia.dicom;

import com.dalvelia.dicom.instances.WaveData;
import com.dalvelia.dicom.instances.WaveMux;
import com.dalvelia.dicom.internal.MultiFrameBasicDicomObject;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

/**
 * StreamData implementation of waveform data sequence.
 * This does not manipulate the waveform data sequence in any kind (like pixel data DicomStreamDataPixel),
 * it keeps the waveform mux/channel data model structure and saves the chunks of waveform into it.
 * The data mux/channel is linked to dicom object directly but not given via the add methods.
 * After all data is read, the rest of the dicom object is linked to fill the dicom object with real data.
 */
public class DicomStreamDataWaveform extends DicomStreamData
{
    protected WaveData data;

    public DicomStreamDataWaveform (DicomObject dcm, String tsuid)
    {
        // Keeps the base object of a multi frame wrapper, so the waveform items and the tail are
        // written into the shared object.
        super (dcm instanceof MultiFrameBasicDicomObject
                ? ((MultiFrameBasicDicomObject) dcm).getBaseObject ()
                : dcm, tsuid);

        data = new WaveData ();
    }

    public void read (InputStream in) throws IOException
    {
        DicomElement seqWav = dcm.get (Tag.WaveformSequence);
        // Starts with the last item already read into the sequence; its sample data comes next in
        // the stream.
        DicomObject objWav = seqWav.getDicomObject (seqWav.countItems () - 1);
        DicomInputStream dIn;
        DicomObject tail;

        while (objWav != null)
        {
            // read the data for the current item, starting with the last item already in the sequence
            readWaveformData (in, objWav);

            objWav = readWaveformHeader (in);

            // objWav == null indicates end of dicom object instream
            if (objWav != null)
                seqWav.addDicomObject (objWav);
        } /* while */

        // finally link the rest of the tag!
        dIn = ((DicomInputStream) (Object) in);
        tail = dIn.readDicomObject ();
        tail.copyTo (dcm);
        
        notifyAvailable ();
    } /* read */

    protected void readWaveformData (InputStream in, DicomObject objWav) throws IOException
    {
        int cntSampl = objWav.getInt (Tag.NumberOfWaveformSamples);
        WaveMux mux = data.create (objWav, cntSampl);
        int sampleStrideBytes = mux.getSampleStrideBytes ();
        int chunkSize = mux.getChunkSize ();
        // The byte count comes from samples * stride, so reading stops at the item's end and does
        // not run into the next header.
        int c = cntSampl * sampleStrideBytes; // bytes left to read
        int r = chunkSize;
        byte [] buffer = new byte [chunkSize];
        int bPos = 0;
        int toRead;

        while (c > 0 && r > 0)
        {
            toRead = Math.min (chunkSize - bPos, c);
            r = in.read (buffer, bPos, toRead);

            // A read of 0 or less ends the loop through the r > 0 test, possibly before c reaches
            // 0.
            if (r <= 0)
                continue;

            if (bPos + r == chunkSize)
            {
                // list buffer filled
                mux.add (buffer, chunkSize);
                buffer = new byte [chunkSize];
                bPos = 0;
            }
            else
                bPos += r;

            c -= r;
        } /* while */

        // if some data left over
        if (bPos > 0)
            mux.add (buffer, bPos);
    } /* readWaveformData */

    protected DicomObject readWaveformHeader (InputStream in) throws IOException
    {
        DicomObject dcmMux;
        DicomInputStream dIn = (DicomInputStream) (Object) in;
        int tag = 0;

        try
        {
            // The first readHeader only finds out whether the stream has ended; its tag is thrown
            // away.
            tag = dIn.readHeader ();
        }
        catch (EOFException eof)
        {
            // end of stream
            return null;
        }

        // peek at the next header
        dIn.mark (12);
        tag = dIn.readHeader ();
        dIn.reset ();

        if (tag == Tag.Item)
        {
            dcmMux = new BasicDicomObject ();
            dIn.readItem (dcmMux);

            return dcmMux;
        }

        // we did not read a wave sequence item
        return null;
    } /* readWaveformHeader */

    public WaveData accessD ()
    {
        return data;
    }

    public InputStream getInStream () throws IOException
    {
        return null;
    }

    public InputStream getInputStream ()
    {
        return null;
    }
}
