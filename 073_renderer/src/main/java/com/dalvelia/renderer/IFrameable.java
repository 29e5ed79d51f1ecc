package com.dalvelia.renderer;

import java.util.Map;

import org.dcm4che2.data.DicomObject;

/**
 * Renders the frames of a movie between key frames.
 */
public interface IFrameable {

	public void addKeyFrame(DicomObject keyFrame);

	/**
	 * @param time key frame index, the fraction blends to the next key frame
	 * @return the frame, its data under "rendition"
	 */
	public Map<String, Object> captureFrame(double time) throws Exception;

	public void putCustomParameter(Map<String, Object> custom);
}
