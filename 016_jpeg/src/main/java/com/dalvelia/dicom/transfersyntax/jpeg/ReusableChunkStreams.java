/*
 * Presents a list of equal-sized byte chunks holding contentLength bytes as an InputStream or
 * ImageInputStream, and collects output written through an OutputStream or IIntegerOutputStream
 * into a second list of chunks of the same size. The inner streams are non-static and share this
 * object's state. Readers walk the chunks by position, and the image reader's flush passes fully
 * read chunks to the recycle pool and nulls their slots. Both writers take their next chunk from
 * that pool through alloc before allocating a new array, then append it to chunksOut, which
 * getDecompressedChunks returns. Input chunks are therefore reused as output only after the image
 * stream has flushed past them.
 */
package com.dalvelia.dicom.transfersyntax.jpeg;

import com.dalvelia.utils.stream.IIntegerOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

public class ReusableChunkStreams {
	
	protected class ReusableChunksInputStream
	extends InputStream {
		
		int pos = 0;

		@Override
		public int read() throws IOException {
			if(pos >= contentLength)
				return -1;
			// chunkOffset holds the chunk number and chunkIndex the position inside it; with
			// chunkSize 4096 and pos 5000 they are 1 and 904.
			int chunkOffset = pos / chunkSize;
			int chunkIndex = pos - chunkOffset * chunkSize;
			pos++;
			return chunks.get(chunkOffset)[chunkIndex] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Clamps the count to the room in b after off, to len and to the bytes left before
			// contentLength; -1 is returned whenever that leaves nothing, including when len is 0.
			int readableBytes = b.length - off;
			readableBytes = Math.min(readableBytes, len);
			readableBytes = Math.min(readableBytes, (int) (contentLength - pos));
			if(readableBytes == 0)
				return -1;

			int chunkOffset = pos / chunkSize;
			int chunkIndex = pos - chunkOffset * chunkSize; 
			
			int firstLen, secondLen;
			byte[] first, secondByt;
			
			// Copies the rest of the current chunk, then chunkSize bytes at a time from the
			// following chunks.
			firstLen = Math.min(chunkSize - chunkIndex, readableBytes);
			first = chunks.get(chunkOffset);
			System.arraycopy(first, chunkIndex, b, off, firstLen);
			while(firstLen < readableBytes) {
				secondLen = Math.min(readableBytes - firstLen, chunkSize);
				secondByt = chunks.get(++chunkOffset);
				System.arraycopy(secondByt, 0, b, off+firstLen, secondLen);
				firstLen += secondLen;
			}
			
			
			pos += readableBytes;
			return readableBytes;
		}

		@Override
		public long skip(long n) throws IOException {
			// Moves the position without clamping to contentLength and reports all n bytes as
			// skipped; read() then returns -1 once pos is at or past the end.
			pos += n;
			return n;
		}
	}
	
	/**
	 * Reads the same chunk list through the streamPos field of ImageInputStreamImpl, so the
	 * inherited seek and mark work against it, and can release chunks already read.
	 */
	protected class ReusableChunksImageInputStream
	extends ImageInputStreamImpl {
		public int read() throws IOException {
			if(streamPos >= contentLength)
				return -1;
			int chunkOffset = (int) (streamPos / chunkSize);
			int chunkIndex = (int) (streamPos - chunkOffset * chunkSize);
			streamPos ++;
			return chunks.get(chunkOffset)[chunkIndex] & 0xFF;
		}
		
		public int read(byte[] b, int off, int len) throws IOException {
			int readableBytes = b.length - off;
			readableBytes = Math.min(readableBytes, len);
			readableBytes = Math.min(readableBytes, (int) (contentLength - streamPos));
			if(readableBytes == 0)
				return -1;

			int chunkOffset = (int) (streamPos / chunkSize);
			int chunkIndex = (int) (streamPos - chunkOffset * chunkSize); 
			int firstLen, secondLen;
			byte[] first, secondByt;
			
			firstLen = Math.min(chunkSize - chunkIndex, readableBytes);
			// A chunk number beyond the list for the first chunk of the copy is reported as end of
			// stream instead of an unchecked exception.
			try {
				first = chunks.get(chunkOffset);
				System.arraycopy(first, chunkIndex, b, off, firstLen);
			}
			catch(IndexOutOfBoundsException iob) {
				throw new EOFException(iob.getMessage().toString());
			}
			
			// As in the plain InputStream, this loop copies across any number of chunks,
			// chunkSize bytes at a time.
			while(firstLen < readableBytes) {
				secondLen = Math.min(readableBytes - firstLen, chunkSize);
				secondByt = chunks.get(++chunkOffset);
				System.arraycopy(secondByt, 0, b, off+firstLen, secondLen);
				firstLen += secondLen;
			}
			
			
			streamPos += readableBytes;
			// With autoFlush, each bulk read releases the chunks behind the new position; the
			// single-byte read never does.
			if(autoFlush)
				flushBefore(streamPos);
			return readableBytes;
		}
		
		public void flush() throws IOException {
			flushBefore(streamPos);
		}
		
		/**
		 * Frees chunks from flushedPos forward while more than one chunk's worth lies between
		 * flushedPos and streamPos, so the chunk being read stays. With chunkSize 100, flushedPos
		 * 0 and streamPos 250 it frees chunks 0 and 1 and leaves flushedPos at 200.
		 */
		public void flushBefore(long pos) throws IOException {
			int chunkOffset;
			while(streamPos - flushedPos > chunkSize) {
				chunkOffset = (int) (flushedPos / chunkSize);
				free(chunks.get(chunkOffset));
				// Nulling the slot keeps the same array from being read as input while a writer
				// fills it as output.
				chunks.set(chunkOffset, null);
				flushedPos += chunkSize;
			}
		}
	}
	protected class ReusableChunksOutputStream
	extends OutputStream {
		/**
		 * tot counts every byte written across all chunks; it fixes the shuffle phase when a write
		 * resumes in a new chunk.
		 */
		protected long tot=0;
		protected int pos;
		protected byte[] bytes;
		protected int[] shuffle;
		protected ReusableChunksOutputStream() {
			pos = chunkSize; //To cause initial grow.
			shuffle = null;
		}

		@Override
		public void write(int b) throws IOException {
			if(pos == chunkSize)
				grow();
			bytes[pos] = (byte) b;
			pos++;
			tot++;
		}
		
		public void setShuffle(int[] shuffle) {
			this.shuffle = shuffle;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			int bytesWritten = 0;
			while(len > 0) {
				int bytesLeft = chunkSize - pos;
				if(bytesLeft == 0) {
					grow();
					bytesLeft = chunkSize;
				}
				int bytesWriteable = Math.min(bytesLeft, len);
				if(shuffle != null) {
					int from, to;
					int sLen = shuffle.length;
					// modul is how far into a shuffle block the output already is. With sLen 3 and
					// a chunk ending after 4 bytes, the next pass has tot 4 and modul 1, and p 0
					// reads source byte 4 as the sequence 2,1,0,5,4,3 needs.
					int modul = (int) (tot % sLen);
					for(int p=0; p<bytesWriteable; p++) {
						to = pos+p;
						// Writes byte p from b[off + bytesWritten - modul + ((modul+p)/sLen)*sLen +
						// shuffle[(modul+p) % sLen]], so each byte comes from the start of its block.
						// Example: sLen 3, shuffle {2,1,0}, tot 0 writes source bytes 2,1,0,5,4,3.
						// Callers must keep len a whole multiple of sLen or the source index runs
						// past it.
						from = off+bytesWritten - modul + shuffle[(modul+p)%sLen] + (modul+p)/sLen*sLen;
						bytes[to] = b[from];
					}
				}
				else
					System.arraycopy(b, off+bytesWritten, bytes, pos, bytesWriteable);
				pos += bytesWriteable;
				tot += bytesWriteable;
				bytesWritten += bytesWriteable;
				len -= bytesWriteable;
			}
		}
		
		/**
		 * Takes the most recently freed chunk when there is one, else a new chunkSize array, and
		 * appends it to chunksOut at once, so the last listed chunk may be only partly written and
		 * a recycled one keeps its old bytes past that point.
		 */
		private void grow() {
			bytes = alloc();
			if(bytes == null)
				bytes = new byte[chunkSize];
			pos = 0;
			chunksOut.add(bytes);
		}
	}
	
	/**
	 * Writes integers of 1 to 4 bytes into the same chunksOut list as the byte stream, splitting a
	 * value across chunks where it does not fit.
	 */
	public class ReusableChunksIntegerOutputStream
	implements IIntegerOutputStream {
		
		protected int pos;
		protected byte[] bytes;
		
		public ReusableChunksIntegerOutputStream() {
			pos = chunkSize; //To cause initial grow.
		}

		/**
		 * Byte order depends on width: 2-byte values go low byte first, 3- and 4-byte values high
		 * byte first. Any bytesUsed other than 1, 2 or 3 writes 4 bytes, and pos is tested before
		 * each byte so a value can cross a chunk.
		 */
		public void write(int b, int bytesUsed) throws IOException {
			if(bytesUsed==1) {
				if(pos == chunkSize)
					grow();
				bytes[pos++] = (byte) b;

			}
			else if(bytesUsed == 2) {
				if(pos == chunkSize) {
					grow();
					bytes[pos++] = (byte) b;
					bytes[pos++] = (byte) (b>>8);
				}
				else if(pos == chunkSize-1) {
					bytes[pos++] = (byte) b;
					grow();
					bytes[pos++] = (byte) (b>>8);
				}
				else {
					bytes[pos++] = (byte) b;
					bytes[pos++] = (byte) (b>>8);
				}

			}
			else if(bytesUsed == 3) {
				if(pos == chunkSize)
					grow();
				bytes[pos++] = (byte) (b>>16);
				if(pos == chunkSize)
					grow();
				bytes[pos++] = (byte) (b>>8);
				if(pos == chunkSize)
					grow();
				bytes[pos++] = (byte) b;
			}
			else {
				if(pos == chunkSize)
					grow();
				bytes[pos++] = (byte) (b>>24);
				if(pos == chunkSize)
					grow();
				bytes[pos++] = (byte) (b>>16);
				if(pos == chunkSize)
					grow();
				bytes[pos++] = (byte) (b>>8);
				if(pos == chunkSize)
					grow();
				bytes[pos++] = (byte) b;
			}
		}
		
		public void write(int[] b, int bytesUsed) throws IOException {
			write(b, 0, b.length, bytesUsed);
		}

		@Override
		public void write(int[] b, int off, int len, int bytesUsed) throws IOException {
			// Each int is cut to its low byte, and each pass copies up to the end of the current
			// chunk.
			if(bytesUsed == 1) {
				int toCopyBts, toCopyOff;
				int copied = 0;
				while(len > 0) {
					if(pos == chunkSize)
						grow();
					toCopyBts = Math.min(len, chunkSize-pos);
					toCopyOff = off+copied;
					for(int i=0; i<toCopyBts; i++)
						bytes[pos+i] = (byte) b[toCopyOff+i];
					len -= toCopyBts;
					copied += toCopyBts;
					pos += toCopyBts;
				}
				return;
			}
			
			if(bytesUsed == 2) {
				int toCopyBts, toCopyOff;
				int copied = 0;
				while(len > 0) {
					// Fits whole 2-byte values into the room left; on the first call pos equals
					// chunkSize, so that pass copies nothing and only grows. With chunkSize 5, pos
					// 0 and len 4, two values fill bytes 0 to 3 and the third is split by the
					// branch below.
					toCopyBts = Math.min(2*len, chunkSize-pos);
					toCopyBts /= 2;
					toCopyOff = off+copied;
					for(int i=0; i<toCopyBts; i++) {
						bytes[pos+2*i] = (byte) b[toCopyOff+i];
						bytes[pos+2*i+1] = (byte) (b[toCopyOff+i]>>8);
					}
					len -= toCopyBts;
					copied += toCopyBts;
					pos += 2*toCopyBts;
					if(pos == chunkSize)
						grow();
					else if(pos == chunkSize-1 && len > 0) {
						// Next value straddles the chunk boundary.
						bytes[pos++] = (byte) b[off+copied];
						grow();
						bytes[pos++] = (byte) (b[off+copied]>>8);
						len--; copied++;
					}
				}
				return;
			}
			
			// Wider values go one at a time through write(int, int), which handles their chunk
			// crossings.
			for(int i=0; i<len; i++)
				write(b[off+i], bytesUsed);
			
		}

		
		private void grow() {
			bytes = alloc();
			if(bytes == null)
				bytes = new byte[chunkSize];
			pos = 0;
			chunksOut.add(bytes);
		}
	}
	
	protected List<byte[]> chunks;
	/**
	 * Writers fill recycled input chunks up to chunkSize, so input chunks must be at least that
	 * long.
	 */
	protected final int chunkSize;
	protected final long contentLength;
	/**
	 * chunksOut receives chunks from both output streams, in the order they grow.
	 */
	protected List<byte[]> chunksOut = new ArrayList<byte[]>();
	protected ReusableChunksInputStream in;
	protected ReusableChunksOutputStream out;
	protected ReusableChunksImageInputStream iin;
	protected ReusableChunksIntegerOutputStream ios;
	protected boolean autoFlush;
	/**
	 * recycle is a last-in, first-out pool filled by flushBefore and drained by the writers' grow.
	 */
	protected List<byte[]> recycle = new ArrayList<byte[]>();

	public ReusableChunkStreams(List<byte[]> chunks, int chunkSize, long contentLength) {
		this(chunks, chunkSize, contentLength, false);
	}
	
	public ReusableChunkStreams(List<byte[]> chunks, int chunkSize, long contentLength, boolean autoFlush) {
		this.chunks = chunks;
		this.chunkSize = chunkSize;
		this.contentLength = contentLength;
		this.autoFlush = autoFlush;
	}
	
	private synchronized void free(byte[] chunk) {
		recycle.add(chunk);
	}
	
	/**
	 * The unlocked emptiness test skips the lock when the pool is empty; the test is repeated
	 * under the lock before removing.
	 */
	private byte[] alloc() {
		if(recycle.isEmpty())
			return null;
		synchronized(this) {
			if(recycle.isEmpty())
				return null;
			return recycle.remove(recycle.size()-1);
		}
	}
	
	/**
	 * Each getter creates its stream once and returns the same object later, so its position
	 * carries over between calls.
	 */
	public InputStream getInputStream() {
		if(in == null)
			in = new ReusableChunksInputStream();
		return in;
	}
	
	public ImageInputStream getImageInputStream() {
		if(iin == null)
			iin = new ReusableChunksImageInputStream();
		return iin;
	}
	
	public OutputStream getOutputStream() {
		if(out == null)
			out = new ReusableChunksOutputStream();
		return out;
	}

	public IIntegerOutputStream getIntegerOutputStream() {
		if(ios == null)
			ios = new ReusableChunksIntegerOutputStream();
		return ios;
	}
	
	public List<byte[]> getDecompressedChunks() {
		return chunksOut;
	}
}
