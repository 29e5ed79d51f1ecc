/*
 * Packs doubles into 16-bit little-endian signed samples and unpacks them. Each value is divided
 * by sampleScale, rounded and stored as two bytes starting at offset; decoding multiplies by
 * sampleScale and then adds sampleOffset.
 */
package com.dalvelia.shared.neuro.therapy;

/**
 * Konvertiert eine Sequenz aus doubles in ein byte array. 
 * Ein double wird zu zwei bytes (signed short, low byte zuerst). 
 */
public class DoubleByteConverter {
	
	public static void encode(byte[] binary, double [] data, int offset, double sampleScale, int idxFrom, int idxTo) {
		// Returns before the range check, so an empty array never throws even though the default
		// range would be 0..-1.
		if (data.length==0) return;
		if (idxFrom>idxTo) throw new IllegalArgumentException("Range ["+idxFrom+","+idxTo+"] is invalid");
		// Both bounds are inclusive, and the value at index i lands at byte offset + 2*(i -
		// idxFrom).
		for (int i=idxFrom;i<=idxTo;i++) {
			double val=data[i];
			int irel = i-idxFrom;
			int idx = offset + 2*irel;
			encode(binary,val,idx,sampleScale);
		}
	}
	
	public static void encode(byte[] binary, double [] data, int offset, double sampleScale) {
		encode(binary, data, offset, sampleScale, 0,data.length-1);
	}
	
	public static void encode(byte[] binary, double val, int idx, double sampleScale) {
		// Example: 1.5 with scale 0.01 gives 150, stored as bytes 0x96, 0x00. The cast keeps only
		// the low 16 bits.
		short sample = (short)Math.round(val/sampleScale);
		binary[idx] = (byte)(sample&0xFF); 
		binary[idx+1] = (byte)((sample>>8)&0xFF);
	}
	
	public static double [] decode(int byteOffset, int byteLength, double sampleScale, double sampleOffset, byte[] binary) {
		// An odd byteLength leaves its last byte unread.
		double [] data = new double [byteLength/2];
		for (int i=0;i<data.length;i++) {
			int b0 = (int)binary[byteOffset+2*i];
			int b1 = (int)binary[byteOffset+2*i+1];
			// The high byte stays sign-extended while the low byte is masked, restoring the signed
			// short.
			int val = (b1<<8) + (b0&0xFF);
			data[i]=val*sampleScale+sampleOffset;
		}		
		return data;
	}
}
