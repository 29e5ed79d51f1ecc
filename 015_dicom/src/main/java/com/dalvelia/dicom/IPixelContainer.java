package com.dalvelia.dicom;

/**
 * This class is passed to the actual renderer to enable it in accessing the pixel data. 
 * 
 *
 */
public interface IPixelContainer {
	public Object getPixels();
	public int[] getOvlPixels();
	/**
	 * Frees the pixel data held by this container.
	 */
	public void releasePixels();
	/**
	 * Takes the instance because min and max may depend on it.
	 */
	public IHistogram getHistogram(IInstance inst);
	public PixelConversion getConversion();
	public void setDataContainer(IPixelDataSource container);
	public void readPostPixelData(IInstance inst);

	public DicomStreamData getOriginal();
}
