/*
 * Sends a binary multi-part POST and decodes a reply that uses the same framing: a little-endian
 * 32-bit part count, then for each part a little-endian 32-bit length followed by that many bytes.
 * A request gathers its parts as Buffer objects. Each Buffer either wraps a byte range or streams
 * samples from an EegMultiplexGroup, with optional zero padding. doPost writes the parts through
 * HttpBuffers.write, and readResponse then fills an HttpResponse by reusing and growing its list
 * of Buffers. The Content-Length header is computed before anything is written, so each Buffer's
 * length must match the bytes its write method actually sends.
 */
package com.dalvelia.renderer.tail.neuro.internal;

import com.dalvelia.dicom.instances.EegMultiplexGroup;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class NeuroHttp
{
	public void doPost(String urlStr, HttpRequest req, HttpResponse rsp) throws Exception
	{
		URL url = new URL(urlStr);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// getContentLength sums only the payload bytes of the parts, so the count field and the
		// per-part length fields are added here.
		int contentLen = 4 + 4*req.getBufferCount() + req.getContentLength();
		// Example: two parts of 100 and 20 bytes give a header value of 4 + 2*4 + 120 = 132.
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.setRequestProperty("Content-Length", ""+contentLen);
		// Only the connect timeout is set here; no read timeout is set.
		con.setConnectTimeout(10000);
		con.setDoOutput(true);
		con.setDoInput(true);
		
		// The whole body must be written and the stream closed before readResponse asks for the
		// status code.
		OutputStream out = con.getOutputStream();
		req.write(out);
		out.close();
		
		readResponse(con, rsp);
	}
	
	/**
	 * Any status other than 200 throws before the body is touched, and a negative count or length
	 * read from the body is rejected with an IOException.
	 */
	private void readResponse(HttpURLConnection con, HttpResponse rsp) throws Exception
	{
		int rspCode = con.getResponseCode();
		if (rspCode != HttpURLConnection.HTTP_OK)
			throw new RuntimeException("HTTP ERROR: "+rspCode);
		
		InputStream in = con.getInputStream();
		int nParts = readInt(in);
		if (nParts < 0)
			throw new IOException("Invalid HTTP response part count: "+nParts);
		// Setting the count to zero keeps the old Buffer objects for reuse; if a part fails
		// partway, only the parts finished so far stay counted.
		rsp.createBuffers(0);
		for (int i = 0; i < nParts; i++)
		{
			int partLen = readInt(in);
			if (partLen < 0)
				throw new IOException("Invalid HTTP response part length: "+partLen);
			// A reused buffer's array may be longer than partLen, so readers must use
			// getBufferLength rather than the array length.
			byte[] part = readPart(in, partLen);
			rsp.createBuffers(i+1);
			rsp.resizeBuffer(i, partLen);
			System.arraycopy(part, 0, rsp.getBuffer(i).getBuffer(), 0, partLen);
		}
		in.close();
	}
	
	// reads a part incrementally, so memory grows only with the data actually received
	private static byte[] readPart(InputStream in, int partLen) throws IOException
	{
		// Chunks are capped at 64 KiB; a partLen of 0 skips the loop and returns an empty array.
		int chunkLen = Math.min(partLen, 65536);
		ByteArrayOutputStream part = new ByteArrayOutputStream(chunkLen);
		byte[] chunk = new byte[chunkLen];
		for (int done = 0; done < partLen;)
		{
			// read may return fewer bytes than requested, so the loop repeats until partLen bytes
			// have arrived; -1 means the stream ended early.
			int nRead = in.read(chunk, 0, Math.min(chunkLen, partLen-done));
			if (nRead < 0)
				throw new EOFException("HTTP response truncated");
			part.write(chunk, 0, nRead);
			done += nRead;
		}
		return part.toByteArray();
	}
	
	protected void log(Object o)
	{
		System.out.println(getClass().getSimpleName()+": "+o);
	}
	
	// little-endian 32 bit integer
	private static final void writeInt(OutputStream out, int val) throws IOException
	{
		// Example: 0x01020304 is written as the bytes 04 03 02 01.
		out.write(val >>>  0 & 0xff);
		out.write(val >>>  8 & 0xff);
		out.write(val >>> 16 & 0xff);
		out.write(val >>> 24 & 0xff);
	}
	
	private static final int readInt(InputStream in) throws IOException
	{
		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		int b3 = in.read();
		// read returns -1 at end of stream, so the OR is negative if any of the four bytes is
		// missing.
		if ((b0 | b1 | b2 | b3) < 0)
			throw new EOFException("HTTP response truncated");
		// The bytes 04 03 02 01 decode to 0x01020304; a top byte of 0x80 or more gives a negative
		// result, which readResponse rejects for counts and lengths.
		return b3 << 24 | (b2 & 0xff) << 16  | (b1 & 0xff) << 8  | (b0 & 0xff);
	}
	
	/**
	 * write emits the part count and then each Buffer's own length-prefixed data, which is why
	 * requests and responses share one framing.
	 */
	public static abstract class HttpBuffers
	{
		public abstract int getBufferCount();
		public abstract Buffer getBuffer(int idx);
		
		public void write(OutputStream out) throws Exception
		{
			int nParts = getBufferCount();
			writeInt(out, nParts);
			for (int i = 0; i < nParts; i++)
			{
				Buffer buf = getBuffer(i);
				buf.write(out);
			}
		}
	}
	
	/**
	 * Parts are sent in the order they are added, and the byte-array overloads keep a reference to
	 * the caller's array.
	 */
	public static class HttpRequest extends HttpBuffers
	{
		private ArrayList<Buffer> bufs = new ArrayList<Buffer>();
		
		public void addBuffer(Buffer buf)
		{
			bufs.add(buf);
		}
		
		public void addBuffer(byte[] buf)
		{
			addBuffer(buf, 0, buf.length);
		}
		
		public void addBuffer(byte[] buf, int off, int len)
		{
			addBuffer(new Buffer(buf, off, len));
		}
		
		public void addBuffer(JSONObject json)
		{
			// The JSON text is encoded with the platform default charset.
			addBuffer(json.toString().getBytes());
		}
		
		@Override
		public int getBufferCount()
		{
			return bufs.size();
		}

		@Override
		public Buffer getBuffer(int idx)
		{
			return bufs.get(idx);
		}
		
		/**
		 * Counts payload bytes only; a multiplex-group buffer contributes the byte length its
		 * constructor computed.
		 */
		public int getContentLength()
		{
			int nParts = getBufferCount();
			int contentLen = 0;
			for (int i = 0; i < nParts; i++)
				contentLen += getBuffer(i).getLength();
			return contentLen;
		}
	}
	
	/**
	 * The buffer list may hold more entries than nBufs; only indices below getBufferCount hold
	 * data from the latest response.
	 */
	public static class HttpResponse extends HttpBuffers
	{
		private int nBufs;
		private ArrayList<Buffer> bufs = new ArrayList<Buffer>();
		
		@Override
		public int getBufferCount()
		{
			return nBufs;
		}
		
		@Override
		public Buffer getBuffer(int idx)
		{
			return bufs.get(idx);
		}
		
		public byte[] getBufferData(int idx)
		{
			return bufs.get(idx).getBuffer();
		}
		
		public int getBufferLength(int idx)
		{
			return bufs.get(idx).getLength();
		}
		
		public JSONObject getBufferAsJSON(int idx)
		{
			// Decodes only the first getBufferLength bytes, using the default charset.
			return new JSONObject(new String(getBufferData(idx), 0, getBufferLength(idx)));
		}
		
		/**
		 * Grows the list but never shrinks it, and sets the visible count to exactly nMinBufs.
		 */
		private void createBuffers(int nMinBufs)
		{
			while (bufs.size() < nMinBufs)
				bufs.add(new Buffer());
			nBufs = nMinBufs;
		}
		
		private void resizeBuffer(int idx, int minLen)
		{
			bufs.get(idx).resize(minLen);
		}
	}
	
	/**
	 * Holds either a byte range (buf not null) or a sample range of a multiplex group plus padding
	 * samples; len is always the byte count that write sends after its length prefix.
	 */
	public static class Buffer
	{
		private byte[] buf;
		private int off, len;
		
		private EegMultiplexGroup muxGroup;
		private long muxGroupSampleOff, muxGroupSampleLen, paddingSampleLen;

		private Buffer()
		{
		}
		
		public Buffer(byte[] buf, int off, int len)
		{
			this.buf = buf;
			this.off = off;
			this.len = len;
		}
		
		public Buffer(EegMultiplexGroup muxGroup, int muxGroupSampleOff, int muxGroupSampleLen)
		{
			this(muxGroup, muxGroupSampleOff, muxGroupSampleLen, 0);
		}
		
		public Buffer(EegMultiplexGroup muxGroup, int muxGroupSampleOff, int muxGroupSampleLen, int paddingSampleLen)
		{
			this.muxGroup = muxGroup;
			this.muxGroupSampleOff = muxGroupSampleOff;
			this.muxGroupSampleLen = muxGroupSampleLen;
			this.paddingSampleLen = paddingSampleLen;
			// len covers both the data and the padding, so the length prefix matches what write
			// sends.
			this.len = (int) muxGroup.samples2bytes(muxGroupSampleLen+paddingSampleLen);	
		}
		
		public void write(OutputStream out) throws IOException
		{
			writeInt(out, len);
			if (buf != null)
			{
				out.write(buf, off, len);
			}
			else
			{
				muxGroup.write(muxGroupSampleOff, muxGroupSampleLen, out);
				if (paddingSampleLen > 0)
				{
					// The padding array is new, so Java fills it with zeros.
					int paddingByteLen = (int) muxGroup.samples2bytes(paddingSampleLen);
					byte[] tmp = new byte[paddingByteLen];
					out.write(tmp, 0, paddingByteLen);
				}
					
			}
		}
		
		public int getOffset()
		{
			return off;
		}
		
		public int getLength()
		{
			return len;
		}
		
		public byte[] getBuffer()
		{
			return buf;
		}
		
		/**
		 * A new array is allocated only when the current one is absent or too short, and its old
		 * contents are not kept.
		 */
		private void resize(int minLen)
		{
			if (buf == null || buf.length < minLen)
				buf = new byte[minLen];
			len = minLen;
		}
	}
}
