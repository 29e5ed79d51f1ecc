package com.dalvelia.dicom.transfersyntax.jpeg.jpg;

import com.github.jaiimageio.stream.SegmentedImageInputStream;
import com.dalvelia.dicom.transfersyntax.jpeg.CompressedDicomStreamParser;
import com.dalvelia.dicom.transfersyntax.jpeg.CompressedTS;
import com.dalvelia.dicom.transfersyntax.jpeg.ReusableChunkStreams;
import com.dalvelia.dicom.transfersyntax.jpeg.internal.JpegLosslessReader;
import com.dalvelia.dicom.transfersyntaxhandler.ITransferSyntaxHandler;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.List;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class JpegLosslessTS extends CompressedTS implements ITransferSyntaxHandler {

	@Override
	protected ImageReader getImageReader() {
		return new JpegLosslessReader((ImageReaderSpi)null);
	}

	/**
	 * Prints the frame's data as hex to standard out, starting a new line at every 0xff marker
	 * byte so each segment can be seen with its starting offset.
	 */
	protected void debugOut(List<byte[]> chunks, int chunkSize, long contentLength, int frames) throws IOException {

		// convert the in memory list of lists to an input stream
		ReusableChunkStreams streams = new ReusableChunkStreams(chunks, chunkSize, contentLength);

		// setup a MemoryCacheImageInputStream to access the images data
		ImageInputStream iis = new MemoryCacheImageInputStream(streams.getInputStream());
		iis.setByteOrder(ByteOrder.LITTLE_ENDIAN);

		// the parser enriches the stream with knowledge on item's lengths
		CompressedDicomStreamParser itemParser = new CompressedDicomStreamParser(iis, frames);
		// the SegmentedImageInputStream simulates a single stream based on
		// the underlying image input stream, but skips the item header data.
		// i.e. the read operation will skip over the tag, item length and
		// potential padding

		SegmentedImageInputStream siis = null;
		try {

			siis = new SegmentedImageInputStream(iis, itemParser);

			StringBuffer buff = new StringBuffer();
			int lineLength = 0;
			int maxLen = 16;
			int absolutPos = 0;
			int linePos = 0;
			// absolutPos counts bytes already read, so the current byte sits at absolutPos - 1.
			int byteValue = siis.read();
			absolutPos++;
			while (byteValue!=-1) {
				// The marker byte and the byte after it go on the new line's first positions
				// without counting toward lineLength, so a marker line holds up to 16 data bytes
				// more.
				if (byteValue==0xff) {
					for (int i=lineLength; i < maxLen; ++i)
						buff.append("   ");
					System.out.println(buff.toString() + " (" + linePos + ")");
					linePos = absolutPos - 1;
					lineLength = 0;
					buff = new StringBuffer();
					buff.append(Integer.toHexString(byteValue));
					buff.append(" ");
					byteValue = siis.read();
					absolutPos++;
					// A read of -1 here, at end of stream, is printed as "ffffffff" and the loop
					// then ends on the next read.
					if (byteValue<0x10)
						buff.append("0");
					buff.append(Integer.toHexString(byteValue));
					buff.append(" ");
				}
				else if (lineLength == maxLen) {
					// lineLength equals maxLen here, so this loop appends no padding.
					for (int i=lineLength; i < maxLen; ++i)
						buff.append("   ");
					System.out.println(buff.toString() + " (" + linePos + ")");
					linePos = absolutPos - 1;
					lineLength = 0;
					buff = new StringBuffer();
					buff.append("      ");
				}
				else {
					if (byteValue<0x10)
						buff.append("0");
					buff.append(Integer.toHexString(byteValue));
					buff.append(" ");
					++lineLength;
				}
				byteValue = siis.read();
				absolutPos++;
			}
		}
		finally {
			// siis stays null when its constructor throws, and that null-pointer failure is
			// swallowed here too.
			try { siis.close(); } catch(Exception ex) {}
		}
	}
}
