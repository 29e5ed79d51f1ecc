/*
 * Collects a video stored as byte chunks into one MP4 byte array. The chunks are joined and
 * decapsulated, then the first 20 bytes are checked. MP4 data is copied unchanged, an MPEG-2
 * transport stream is transcoded, and any other format raises an exception that includes a dump of
 * those bytes.
 */
package com.dalvelia.dicom.video.transfersyntaxhandler;

import com.dalvelia.dicom.streams.ChunksInputStream;
import com.dalvelia.dicom.streams.DecapsulateInputStream;
import com.dalvelia.dicom.transfersyntaxhandler.ITransferSyntaxHandler;
import com.dalvelia.dicom.transfersyntaxhandler.VRLittleEndianTS;
import com.dalvelia.dicom.video.transcoder.Mp4;
import com.dalvelia.dicom.video.transcoder.TranscoderMpg2TSToMp4;
import com.dalvelia.utils.dbg.ByteArrayDump;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.HeaderAccessInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class Mpeg4HP41TS extends VRLittleEndianTS implements ITransferSyntaxHandler {

	@Override
	public byte[] convertB(List<byte[]> chunks, int chunkLen,
			long videoLength) {
		try {
			ChunksInputStream chIn = new ChunksInputStream(chunks,
					chunkLen, videoLength);
			DecapsulateInputStream decapsIn = new DecapsulateInputStream(chIn);
			// keeps the first 20 bytes available to detect the stream format
			HeaderAccessInputStream in = new HeaderAccessInputStream(
					decapsIn, 20);
			// The initial capacity is the encapsulated video length, so copying a stream of
			// roughly that size needs little regrowth.
			ByteArrayOutputStream bOut = new ByteArrayOutputStream(
					(int) videoLength);

			byte[] header = in.getHeader();
			if (Mp4.isMp4(header)) {
				FileUtils.copy(in, bOut);
				
			} else {
				if (TranscoderMpg2TSToMp4.canConvert(header)) {
					TranscoderMpg2TSToMp4 t = new TranscoderMpg2TSToMp4();
					t.transcode(in, bOut);
					
				} else {
					// The stream is closed here because the throw skips the close after the
					// branches.
					in.close();
					throw new RuntimeException("No converter available for video stream: " +
							ByteArrayDump.dump(header, 0, header.length));
				}
			}
			
			in.close();
			return bOut.toByteArray();
			
		} catch (IOException io) {
			// On an I/O failure only the stack trace is printed and the method returns null, so
			// callers must handle a null result.
			io.printStackTrace();
		}
		return null;
	}
}
