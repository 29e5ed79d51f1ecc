/*
 * Transcodes a transport stream into an MP4 container. transcode wraps the raw streams and lets
 * Mp2Parser collect the packet payloads into an EncodedDataContainer. It then builds the MP4
 * container from that data and writes it out. On failure it logs the parser state and rethrows,
 * and it closes both streams in every case.
 */
package com.dalvelia.dicom.video.transcoder;

import com.dalvelia.utils.stream.TypeInputStream;
import com.dalvelia.utils.stream.TypeOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a MPEG-2 Transport Stream (MP2 TS) into
 * MPEG-4 (MP4 - Part 14) file container format.
 */
public class TranscoderMpg2TSToMp4 {

  private static final Logger       Log = LoggerFactory.getLogger(TranscoderMpg2TSToMp4.class);

  /**
   * Only the first byte is checked. An empty array throws ArrayIndexOutOfBoundsException.
   */
  public static boolean canConvert(byte[] header) {
    if (header[0] == Mp2Parser.SyncByte)
      return true;
    return false;
  }

  public void transcode(InputStream inStream, OutputStream outStream) throws IOException {
    TypeInputStream in = new TypeInputStream(inStream,false);
    TypeOutputStream out = new TypeOutputStream(outStream,false);
    Mp2Parser mp2Parser = new Mp2Parser();
    try {
      // parse MPEG-TS stream
      EncodedDataContainer cont = mp2Parser.parse(in);
      // create MP4 container
      Mp4.Cont c = Mp4.createContainer(0, cont);
      c.write(out);
      if (Log.isInfoEnabled())
        Log.info(toInfoLog(cont));
    } catch (Exception e) {
      // The parser state shows the payload buffer and stream position where parsing stopped.
      Log.error("Transcoding of MP2-TS to MP4 container failed:\n"+mp2Parser.dumpState());
      throw e;
    }
    finally {
      in.close();
      out.close();
    }
  }

  protected String toInfoLog(EncodedDataContainer cont) {
    AVCMetadata avc = cont.getMetadata();
    StringBuilder sb = new StringBuilder();
    // The value from computeTotalDuration(10) is divided by 10.0, so a result of 125 is logged as
    // 12.5s.
    sb.append("Transcoded MP2-TS to MP4: ")
      .append(avc.computeTotalDuration(10) / 10.0).append("s, ")
      .append(avc.samples.size()).append(" samples, ")
      .append(avc.totalSizeBytes).append(" bytes.");
    return sb.toString();
  }

}
