/*
 * Holds a slide's stream data until pixels are first requested, then parses every TIFF image
 * directory into a linked chain of resolution levels. getPixels returns the last level parsed, and
 * following getHigherRes from it walks back through the file to the first image. The remaining
 * container methods do nothing or return null.
 */
package com.dalvelia.data.nondicom.svs.pixelcont;

import com.dalvelia.data.nondicom.svs.tiff.TiffLoDImage;
import com.dalvelia.data.nondicom.svs.tiff.TiffParser;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IHistogram;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.IPixelDataSource;
import com.dalvelia.dicom.PixelConversion;

public class PixelContainerSVS implements IPixelContainer
{
	protected DicomStreamData pixelData;
	protected TiffLoDImage lods;

	public PixelContainerSVS(DicomStreamData pixelData)
	{
		this.pixelData = pixelData;
	}

	public Object getPixels()
	{
		if (lods == null)
		{
			convertPixels();
		}
		return lods;
	}

	public void releasePixels()
	{
	}

	protected synchronized void convertPixels()
	{
		// Checked again under the lock so that concurrent first calls parse the data only once.
		if (lods != null) return;
		TiffParser parser = new TiffParser(pixelData.getInputStream());
		try
		{
			TiffLoDImage previous = null;
			// Each image is linked to the one read before it: a file with images A, B, C, D in
			// that order yields D, whose higher-res link is C, then B, then A, then null.
			TiffLoDImage img = parser.nextImage();
			while (img != null)
			{
				img.setHigherRes(previous);
				previous = img;
				img = parser.nextImage();
			}
			lods = previous;
		}
		catch (Throwable th)
		{
			// A parse failure is only printed, and levels already linked are lost because lods is
			// assigned only after the loop.
			th.printStackTrace();
		}
		// The stream data is dropped after the attempt, whether or not it succeeded.
		pixelData = null;
	}

	public void setDataContainer(IPixelDataSource pixelData)
	{}

	public IHistogram getHistogram(IInstance instance)
	{
		return null;
	}

	public PixelConversion getConversion()
	{
		return null;
	}

	public int[] getOvlPixels()
	{
		return null;
	}

	public void readPostPixelData(IInstance instance) {}

	public DicomStreamData getOriginal()
	{
		return null;
	}
}
