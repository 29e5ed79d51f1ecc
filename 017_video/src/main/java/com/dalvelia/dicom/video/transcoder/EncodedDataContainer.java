/*
 * Collects slices of encoded video bytes, each with a presentation timestamp, and presents them as
 * one continuous byte stream. ChunksInputStream walks the chunk list in insertion order.
 * getMetadata wraps that stream in AVC.SkipPrefixInputStream, splits the bytes into NAL units at
 * each negative read, decodes each one-byte header and caches the resulting AVCMetadata. write
 * either copies the raw slices unchanged or uses that metadata to write each unit with a four-byte
 * big-endian length in front. Once built, the metadata is returned from the cache, so chunks added
 * after the first getMetadata call are not reflected in it.
 */
package com.dalvelia.dicom.video.transcoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//        
//    ----------------------------------NALU-----------------------------------------|    
//     Leading zero-byte |Start code prefix|NAL unit header|NAL unit payload|Trailing bytes
//        [1 byte]         0x000001 [3 byte]   [1 byte]     
//          
public class EncodedDataContainer {	
	private static final Logger Log = LoggerFactory.getLogger(EncodedDataContainer.class);
	
	/**
	 * Holds one slice b[fr..to) of a caller's array with its timestamp; the array is referenced,
	 * not copied, so the caller must leave it unchanged while the container is read.
	 */
	protected static class EncodedDataChunk {
		public byte[] b;
		public int fr;
		public int to;
		public long pts;
		public EncodedDataChunk(byte[] b, int fr, int to, long pts) {
			this.b=b;
			this.fr=fr;
			this.to=to;
			this.pts=pts;
		}
	}
	
	/**
	 * Slices in arrival order; every reader and the size computation walk them from the head.
	 */
	protected List<EncodedDataChunk> chunks;
	
	/**
	 * Cache filled by getMetadata; null until the first successful parse.
	 */
	protected AVCMetadata meta;
	
	public EncodedDataContainer() {
		chunks = new LinkedList<EncodedDataChunk>();
	}
	
	/**
	 * Offsets are kept as int, so slices of any length keep their sizes and reads.
	 */
	public void addChunk(byte[] b, int fr, int to, long pts) {
		// Empty slices (fr >= to) are accepted here and skipped later by ChunksInputStream.
		chunks.add(new EncodedDataChunk(b, fr, to, pts));
	}
	
	public int chunksRead() {
		return chunks.size();
	}
	
	/**
	 * Sums the slice lengths, start codes included; e.g. slices [0,10) and [4,7) give 13.
	 */
	public int computeSize() {
		int totalSize = 0 ;
		Iterator<EncodedDataChunk> itr = chunks.iterator();
		while(itr.hasNext()) {
			EncodedDataChunk chunk = itr.next();
			totalSize += (chunk.to - chunk.fr);
		}
		
		return totalSize;
	}
	
	
	/**
	 * With lengthInsteadOfToken false the slices are copied verbatim. With true, each NAL unit
	 * listed in the metadata is written as its size in four big-endian bytes followed by its
	 * bytes; e.g. size 300 gives 00 00 01 2C.
	 */
	public void write(OutputStream out, boolean lengthInsteadOfToken) throws IOException {		
		if(lengthInsteadOfToken) {
			// The metadata supplies the sizes, so its NAL list must follow the order in which the
			// units appear in the stream.
			AVCMetadata m = getMetadata();
			Iterator<AVC.NALU<?>> itrNalus = m.nalus.iterator();
			
			InputStream in = new AVC.SkipPrefixInputStream(createInputStream()); 
			int curr = -1;
			
			// When called the first time, the current position is before the start prefix
			for(curr = in.read() ; curr >= 0 ; curr = in.read()) {}		
			while( itrNalus.hasNext() ) {
				AVC.NALU<?> nalu = itrNalus.next();
				
				out.write( (nalu.getNaluSize() >> 24) & 0XFF );
				out.write( (nalu.getNaluSize() >> 16) & 0XFF );
				out.write( (nalu.getNaluSize() >>  8) & 0XFF );
				out.write( nalu.getNaluSize() & 0XFF );
				
				// Copies one unit; the negative read at the next start code or at stream end ends
				// it.
				for(curr = in.read() ; curr >= 0 ; curr = in.read()) {
					out.write(curr);
				}
			}
			in.close();	
		} else {
			Iterator<EncodedDataChunk> itr = chunks.iterator();
			while(itr.hasNext()) {
				EncodedDataChunk chunk = itr.next();
				out.write(chunk.b, chunk.fr, (chunk.to - chunk.fr) );
			}
		}
	}
	
	protected class ChunksInputStream extends InputStream{
		protected Iterator<EncodedDataChunk> itrChunks;
		protected EncodedDataChunk currChunk;
		protected int currIdx;
		
		protected ChunksInputStream() {
			itrChunks = EncodedDataContainer.this.chunks.iterator();
			this.currChunk = null;
			this.currIdx = -1;
		}

		@Override
		public int read() throws IOException {
			int currVal = -1;
			
			if(currChunk==null) {				
				if(!itrChunks.hasNext()) {
					return -1;
				} else {
					do {
						currChunk = itrChunks.next();
						currIdx = currChunk.fr;
					}
					while(currIdx >= currChunk.to && itrChunks.hasNext());
					
					// Reached only when the last remaining chunks were all empty.
					if(currIdx >= currChunk.to) {
						currChunk = null;
						return -1;
					}
				}				
			} 
						
			currVal = (0x000000FF & (int) currChunk.b[currIdx++]);
			
			// Clearing currChunk after its last byte makes the next call advance to the next
			// chunk.
			if(currIdx >= currChunk.to) {
				currChunk = null;
			}
			
			return currVal;
		}
		
		/**
		 * Valid only while a chunk is partly read, because read() clears currChunk after the last
		 * byte of each chunk and it is null before the first read.
		 */
		public long getCurrentPTS() {
			return currChunk.pts;
		}
	}
	
	public InputStream createInputStream() {
		return new ChunksInputStream();
	}
	
	/**
	 * Synchronized, so concurrent callers parse at most once and share the cached result; any
	 * exception is printed and null is returned, leaving the cache empty for a later call.
	 */
	public synchronized AVCMetadata getMetadata() {
		InputStream in = null;
		try {	
			if(meta!=null) {
				return meta;
			}
			
			AVCMetadata m = new AVCMetadata();
			
			ChunksInputStream chIn = (ChunksInputStream) createInputStream(); 
			in = new AVC.SkipPrefixInputStream(chIn);
			
			int curr = -1;
						
			// When called the first time, the current position is before the start prefix
			for(curr = in.read() ; curr >= 0 ; curr = in.read()) {}
			// -2 signals that the stream ended unexpectedly
			if(curr==-2) {
				throw new RuntimeException("Unexpected end of stream");
			}

			// For each NALU			
			boolean goOn = true;
			while(goOn){
				// NAL unit header - One byte
				// +---------------+
				// |0|1|2|3|4|5|6|7|
				// +-+-+-+-+-+-+-+-+
				// |F|NRI|  Type   |
				// +---------------+
				if( (curr=in.read()) < 0) {
					goOn = false;
					break;
				}
				
				int nalFlags = 0xFF & curr;
				if( (nalFlags & 0x10000000) > 0) {
					throw new RuntimeException("Forbidden flag ist set: 0x"+Integer.toHexString(nalFlags));
				}
				// Splits the header byte; e.g. 0x67 gives ref idc 3 from bits 5-6 and type 7 from
				// the low five bits.
				int nalRefIdc = (0x60 & nalFlags) >> 5;
				int nalUnitType = 0x1F & nalFlags;				
				
				// Payload				
				long pts = chIn.getCurrentPTS() ;
				// The size and bytes include the header byte, because curr still holds it when the
				// copy loops start.
				int naluSize = 0;
				byte[] naluByts = null;
				// Only, if the metadata is already computed
				if(m.isComplete() && !Log.isDebugEnabled()) {
					while(curr >= 0){					
						++naluSize;
						curr = in.read();
					}			
				} else {
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					while(curr >= 0){
						bOut.write(curr);
						curr = in.read();
					}
					naluSize = bOut.size();
					naluByts = bOut.toByteArray();
				}
				
				m.put(nalRefIdc, nalUnitType, naluSize, naluByts, pts);
			}
			
			m.complete();
			
			if(Log.isDebugEnabled()) {
				Log.debug(m.toString());
			}
			
			meta = m;
			
			return meta;
		} catch (Throwable th) {
			th.printStackTrace();
		} finally {
			try{
				if(in!=null) {
					in.close();
				}
			}catch(Throwable th2){}
		}
		return null;
	}
	
	protected void dbg() throws IOException {
		// Prints the first 201 stream bytes as hex, binary and decimal with their index; once the
		// stream ends, each line shows -1.
		int maxBytes = 200;
		int gotByte = -1;
		InputStream in = createInputStream();
		do{
			gotByte = in.read();
			System.out.println(
					String.format("%02x", gotByte) + " " + 
                    String.format("%8s", Integer.toBinaryString(gotByte)) + " " +
					String.format("%3s", gotByte+"") + " (" + (200 - maxBytes)+")"
				);
		}while(--maxBytes>=0);

	}
}
