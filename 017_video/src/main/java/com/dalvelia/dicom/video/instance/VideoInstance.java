/*
 * An Instance built from a DicomObject that reports the renderer type "video" and creates its
 * SelInstance counterpart as a SelVideoInstance wrapping itself.
 */
package com.dalvelia.dicom.video.instance;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.internal.Instance;
import com.dalvelia.dicom.video.IVideoInstance;

import org.dcm4che2.data.DicomObject;

public class VideoInstance extends Instance implements IVideoInstance {

	public VideoInstance(DicomObject reference, boolean hasPixels) {
		super(reference, hasPixels);
	}

	@Override
	public String getRendererType() {
		return "video";
	}
	
	@Override
	public IInstance createSelInstance() {
		return new SelVideoInstance(this);
	}

}
