package com.dalvelia.renderer.vol;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.PixelPadding;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import java.util.List;

/*
 * represents a voxel volume with several metadata information
 */
public interface IVolume extends IInstance {

    // get the instances as requested before
    List<IInstance> getInstances();

    // get the internal volume event path
    String getEventPath();

    // get the size in X
    public int getXSize();

    // get the size in Y
    public int getYSize();

    // get the size in Z
    public int getZSize();

    // get the Y scaling factor
    public double getYScale();

    // get the Z scaling factor
    public double getZScale();

    // get the X spacing
    public double getXSpacing();

    // get the Y spacing
    public double getYSpacing();

    // get the Z spacing
    public double getZSpacing();

    // create a volume slice iterator
    public ISliceIterator getSliceIterator();

    // create a volume brick iterator
    public IBrickIterator getBrickIterator();

    // create a volume section iterator
    public ISectionIterator getSectionIterator();

    // create a volume section iterator
    public ISectionIterator getSectionIterator(int samplingMode);

    // create a volume vector iterator with normalized direction vector
    public ILineIterator getLineIterator(int mode, ILineIterator.IStopCriteria stopCriteria);

    // get the volume scaling factors
    public ScaleTo16Bit getScalingTo16bit();

    // get the volume pixel padding value
    public PixelPadding getPixelPadding();

    // get an add on data as requested before
    public Object getAddOn(String tag);

    // put an add on data as requested before
    public Object putAddOn(String tag, Object obj);

    // get the PatientSpaceTrafo as requested before
    public PatientSpaceTrafo getPatientSpaceTrafo();

    // fill the volume
    public void fillVolume(EventManager evMan);

    // fetch the volume content
    public void fetchVolume(EventManager evMan);
}
