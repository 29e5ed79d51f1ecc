/*
 * Holds a video object's pixel data as one byte array, read from the pixel data source on the
 * first getPixels call. Only getPixels gives data. Overlay pixels, conversion, original stream and
 * histogram all return null, and the setter and post-read hooks do nothing.
 */
package com.dalvelia.dicom.video.sopclasshandler;

import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IHistogram;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.IPixelDataSource;
import com.dalvelia.dicom.PixelConversion;

public class PixelContainerVideo implements IPixelContainer {
	
	protected IPixelDataSource pixelData;
	/**
	 * Filled once by convertPixels and null until the first getPixels call.
	 */
	protected byte[] videoStream;
	
	public PixelContainerVideo(DicomStreamData pixelData) {
		this.pixelData = pixelData;
	}
	
	@Override
	public Object getPixels() {
		// Fast path without the lock: if the array is already set, a local copy of the field is
		// returned; otherwise convertPixels does the read under the lock.
		byte[] _videoStream = videoStream;
		if (_videoStream == null)
			_videoStream = convertPixels();
		
		return _videoStream;
	}
	
	protected synchronized byte[] convertPixels() {
		// Re-checking under the lock means that when two callers arrive first together, the source
		// is read only once; the second caller gets the array the first one stored.
		if (videoStream != null)
			return videoStream;
		
		byte[] _videoStream = pixelData.accessB();
		// Once the source is dropped here, a second read would fail; the null check above keeps
		// any later call from reaching this line.
		pixelData = null;
		
		videoStream = _videoStream;
		return videoStream;
	}
	
	@Override
	public int[] getOvlPixels() {
		return null;
	}
	
	@Override
	public PixelConversion getConversion() {
		return null;
	}
	
	@Override
	public DicomStreamData getOriginal() {
		return null;
	}
	
	@Override
	public void setDataContainer(IPixelDataSource pixelData) {
	}
	
	@Override
	public void releasePixels() {
		// the pixel data source is released once the stream has been read
	}
	
	@Override
	public void readPostPixelData(IInstance instance) {
	}
	
	@Override
	public IHistogram getHistogram(IInstance instance) {
		return null;
	}
	

}
