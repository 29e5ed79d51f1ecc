/*
 * Writes chosen label bricks to a file and checks a label mask against such a file. Each record
 * holds the brick index as four little-endian bytes and a type byte. Type 2 is followed by one
 * label byte; other types are followed by the whole label array. The check reads records in the
 * order the mask's visible-brick iterator gives indices, so the records must be written in that
 * order.
 */
package com.dalvelia.seg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LabelMaskDebug 
{
	public void writeLabelMask(String fileName, int indexesToUpload[], byte[] type, byte[] label, byte[][] classi)
	{
		FileOutputStream fOut = null;
		try
		{
			File file = new File(fileName);
			fOut = new FileOutputStream(file);
			for (int i=0;i<indexesToUpload.length;++i)
			{
				int idx = indexesToUpload[i];
				// Index 0x01020304 is written as the bytes 04 03 02 01.
				fOut.write(idx & 0xff);
				fOut.write((idx >> 8) & 0xff);
				fOut.write((idx >> 16) & 0xff);
				fOut.write((idx >> 24) & 0xff);
				fOut.write(type[idx]);
				// type 2 bricks carry a single label, all others a label per voxel
				if (type[idx]==2)
				{
					fOut.write(label[idx]);
				} else {
					fOut.write(classi[idx]);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try
			{
				// Close failures are ignored, including the NullPointerException raised when the
				// file was never opened.
				fOut.close();
			} catch (Exception e) {
			}
		}
	}
	public boolean compareLabelMask(String fileName, ILabelMask labelMask)
	{
		FileInputStream fIn = null;
		try
		{
			byte[] buff = null;
			File file = new File(fileName);
			fIn = new FileInputStream(file);
			ILabelBrickIterator bItr = labelMask.getVisibleBrickIterator();
			while (bItr.hasNext())
			{
				int idx = bItr.nextIdx();
				int idxF = (fIn.read() & 0xff) + ((fIn.read() & 0xff)<<8) + ((fIn.read() & 0xff)<<16) + ((fIn.read() & 0xff)<<24);
				if (idx!=idxF) return false;
				int typeF = fIn.read();
				ILabelBrick brick = bItr.getBrick(idx);
				if (brick.getType() != typeF) return false;
				
				if (brick.getType()!=2)
				{
					byte c[] = brick.getLabels();
					// One buffer, sized from the first per-voxel brick, is reused for every later
					// brick.
					if (buff==null) buff = new byte[c.length];
					fIn.read(buff);
					for (int j=0;j<c.length;++j)
						if (c[j]!=buff[j]) return false; 
				} else {
					int labelF = fIn.read();
					// Masking with 0xff compares the label as unsigned, to match read(); label -1
					// equals 255.
					if ((brick.getLabel() & 0xff)!=labelF) return false;
				}
			}
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		} finally {
			try
			{
				fIn.close();
			} catch (Exception e) {
			}
		}
	}
}
