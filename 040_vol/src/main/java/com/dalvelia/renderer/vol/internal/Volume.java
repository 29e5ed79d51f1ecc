package com.dalvelia.renderer.vol.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.PixelConversion;
import com.dalvelia.dicom.sorter.ImageOrientationPatientSorter;
import com.dalvelia.dicom.sorter.ImagePositionPatientSorter;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.dicom.util.DcmWarning;
import com.dalvelia.dicom.util.PixelPadding;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.ImageSetLoadedSync;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;
import com.dalvelia.renderer.vol.ScaleTo16Bit;
import com.dalvelia.renderer.vol.patientspace.VolumePatientSpaceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Abstract volume implementation.
 *
 * Implements most of the generic functionality, namely
 * - Loading the volumes on request
 * - Volume layout
 * - Add-on management
 */
public abstract class Volume extends VolumeInstance {

    /** Event identifier for requesting loading of this volume */
    protected static final int eventLoadPixels = EventManager.getEventId("loadPixels");

    /** Unique volume key */
    protected String key;

    /** Dimension of volume in X direction */
    protected int xSize;
    /** Dimension of volume in Y direction */
    protected int ySize;
    /** Dimension of volume in Z direction */
    protected int zSize;

    /** Scale of volume in Y direction relative to X scale */
    protected double yScale;
    /** Scale of volume in Z direction relative to X scale */
    protected double zScale;

    /** Image spacing in X direction */
    protected double xSpacing;
    /** Image spacing in Y direction */
    protected double ySpacing;
    /** Volume spacing in Z direction */
    protected double zSpacing;

    /** Intensity scaling to 16 bit values */
    protected ScaleTo16Bit intensityScaling;

    /** Pixel padding structure */
    protected PixelPadding pixelPadding;
    /** Global pixel conversion */
    protected PixelConversion pixelConversion;
    /** Flag indicating that this volume needs a global pixel conversion operation */
    protected boolean hasPixelConversion;

    /** Global Value Transformation */
    protected IValueTrafo valTra;
    /** PatientSpace transformation for this volume */
    protected PatientSpaceTrafo pTrafo;

    /** Optional add-ons */
    protected Map<String, Object> addOns = new HashMap<String, Object>();

    /**
     * Volume constructor
     * @param instances
     *          List of instances to combine to a volume
     * @param key
     *          Key string, created from the 2D instance set (first/last key)
     */
    public Volume(List<IInstance> instances, String key) {
        super(instances);

        String sessionId = EventManager.getInstance().getSessionId();
        // The "_prev" suffix is stripped so that a preview session and its main session produce
        // the same volume key.
        if (sessionId.endsWith("_prev")) {
            sessionId = sessionId.substring(0, sessionId.length() - 5);
        }

        this.key = key + "-" + sessionId;

        // initGeometry must run before VolumePatientSpaceInfo is built below, since that object is
        // created from this volume's sizes and spacings.
        initGeometry();
        // The first instance stands for the whole series for padding and pixel-conversion
        // settings. An empty instance list throws here.
        IInstance inst = instances.get(0);
        this.pixelPadding = DcmValue.getPixelPaddingValues(inst.getDicomObject(), inst.getValueTrafo().getSafeValueRange());
        this.hasPixelConversion = inst.needsPixelConversion();

        this.pTrafo = PatientSpaceTrafoFactory.getInstance()
                .createPatientSpaceTrafo(new VolumePatientSpaceInfo(this));
    }

    /**
     * Set size of the volume.
     *
     * @param xSize
     *          Size in X direction
     * @param ySize
     *          Size in Y direction
     * @param zSize
     *          Size in Z direction
     */
    public void setSize(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    /**
     * Get size of volume in X direction
     * @return Size in X direction
     */
    public int getXSize() {
        return xSize;
    }

    /**
     * Get size of volume in Y direction
     * @return Size in Y direction
     */
    public int getYSize() {
        return ySize;
    }

    /**
     * Get size of volume in Z direction
     * @return Size in Z direction
     */
    public int getZSize() {
        return zSize;
    }

    /**
     * Returns the scale relative to the X scaling
     * @return Y scale
     */
    public double getYScale() {
        return yScale;
    }

    /**
     * Returns the scale relative to the X scaling
     * @return Z scale
     */
    public double getZScale() {
        return zScale;
    }

    /**
     * Returns image spacing in X direction
     * @return X spacing
     */
    public double getXSpacing() {
        return xSpacing;
    }

    /**
     * Returns image spacing in Y direction
     * @return Y spacing
     */
    public double getYSpacing() {
        return ySpacing;
    }

    /**
     * Returns image spacing in Z direction
     * @return Z spacing
     */
    public double getZSpacing() {
        return zSpacing;
    }

    /**
     * Returns the list of containing instances
     */
    public List<IInstance> getInstances() {
        return instances;
    }

    /**
     * Returns representative DICOM object
     */
    public DicomObject getDicomObject() {
        return instances.get(0).getDicomObject();
    }

    /**
     * Initializes the volume geometry
     * relevant values
     */
    protected void initGeometry() {
        String sId = EventManager.getInstance().getSessionId();
        if (instances == null) {
            System.out
                    .println("{" + sId + "} No Volume possible.");
            return;
        }

        IInstance first = instances.get(0);
        // First and last instances must be in stack order, because the Z extent is taken from
        // their positions.
        IInstance last = instances.get(instances.size() - 1);

        // Columns give the X size and rows the Y size. The Z size is the instance count.
        setSize(
                DcmValue.getCols(first.getDicomObject()),
                DcmValue.getRows(first.getDicomObject()), instances.size());
        System.out.println("{" + sId + "} VOL: xSize= " + xSize + " ySize = "
                + ySize + " zSize = " + zSize);
        //
        // SPACING
        // ---
        double xDim, yDim, zDim;

        double zStart, zEnd;
        double[] spacing = DcmValue.getPixelSpacing(first.getDicomObject());

        double[] boundingBox = new double[6];
        boundingBox[0] = 0;
        boundingBox[1] = 0;
        boundingBox[2] = 0;

        if (first.getDicomObject().containsValue(
                Tag.ImagePositionPatient)) {
            // positions of first and last slice, sorted along the stack axis
            double[] f0 = first
                    .getDicomObject().getDoubles(
                            Tag.ImagePositionPatient);
            double[] f1 = last
                    .getDicomObject().getDoubles(
                            Tag.ImagePositionPatient);
            Vector3d vec = new Vector3d();
            DcmWarning warn = new DcmWarning();
            int stackAxis = ImageOrientationPatientSorter.computeStackAxis(
                    first.getDicomObject(), f0, f1, vec, instances, warn);
            // -1 from the orientation-based sorter falls back to position-based axis detection.
            stackAxis = stackAxis == -1 ? ImagePositionPatientSorter
                    .computeStackAxis(first.getDicomObject(), f0, f1)
                    : stackAxis;
            if (warn.getWarning() != null)
                System.out.println("{" + sId + "} VOL: "
                        + warn.getWarning());

            zStart = first.getDicomObject().getDoubles(
                    Tag.ImagePositionPatient)[stackAxis];
            zEnd = last
                    .getDicomObject().getDoubles(
                            Tag.ImagePositionPatient)[stackAxis];

        } else if (first.getDicomObject().containsValue(
                Tag.SliceLocation)) {
            /*
             * Slice location of first and last slice
             */
            zStart = first.getDicomObject().getDouble(
                    Tag.SliceLocation);
            zEnd = last.getDicomObject().getDouble(
                    Tag.SliceLocation);
        } else if (first.getDicomObject().containsValue(
                Tag.SpacingBetweenSlices)) {
            /*
             * Spacing between slices multiplied by the number of frames
             */
            zStart = 0.0;
            // Only frame numbers are used here, so the span is the frame difference times the
            // spacing. Example: frames 1..11 with 2.5 spacing give 25.
            zEnd = (last.getFrameNr() - first.getFrameNr())
                    * (first.getDicomObject().getDouble(
                    Tag.SpacingBetweenSlices));

        } else if (first.getDicomObject().containsValue(
                Tag.SliceThickness)) {
            /*
             * Slice thickness multiplied by the number of frames
             */
            zStart = 0.0;
            zEnd = (last.getFrameNr() - first.getFrameNr())
                    * (first.getDicomObject().getDouble(
                    Tag.SliceThickness));
        } else {

            System.out
                    .println("FAILED to parse between slice spacing!");
            zStart = 0.0;
            // With no usable tag the Z extent defaults to 1.
            zEnd = 1;
        }

        // size of the data
        // pixel spacing is given as row spacing first
        xDim = spacing[1] * (xSize - 1);
        yDim = spacing[0] * (ySize - 1);
        zDim = Math.abs(zEnd - zStart);
        // store them
        boundingBox[3] = xDim;
        boundingBox[4] = yDim;
        boundingBox[5] = zDim;

        System.out.println("{" + sId + "} VOL: xDim= " + boundingBox[3]
                + "mm yDim = " + boundingBox[4] + "mm zDim = "
                + boundingBox[5] + "mm");

        xSpacing = spacing[1];
        ySpacing = spacing[0];
        // Slice spacing is the extent over zSize - 1 gaps. A single-slice volume divides by zero,
        // giving NaN or Infinity.
        zSpacing = (boundingBox[5] / (zSize - 1));

        // Scales are relative to X spacing and made absolute, so a negative spacing does not flip
        // the sign.
        yScale = Math.abs(ySpacing / xSpacing);
        zScale = Math.abs(zSpacing / xSpacing);

        System.out.println("{" + sId + "} VOL: xSpacing= " + xSpacing
                + " ySpacing= " + ySpacing + " zSpacing = " + zSpacing);
        System.out.println("{" + sId + "} VOL: yScale= " + yScale
                + " zScale= " + zScale);

        intensityScaling = new ScaleTo16Bit(first);
        System.out.println("{" + sId + "} VOL: intensityScaling= "
                + intensityScaling);
    }

    /**
     * Get key string
     * @return Key string
     */
    public String getKey() {
        return key;
    }

    /**
     * Since volumes cannot be selected, this method does intentionally produce
     * an exception.
     */
    public IInstance createSelInstance() {
        throw new RuntimeException(
                "Don't create a selected instance from a volume!");
    }

    @Override
    public String getEventPath() {
        // Dots are replaced because the event path uses '.' as a separator. This must match the
        // paths VolumeFiller registers.
        return "data.instance." + getKey().replace('.', '_');
    }

    @Override
    public ScaleTo16Bit getScalingTo16bit() {
        return intensityScaling;
    }

    @Override
    public PixelPadding getPixelPadding() {
        return pixelPadding;
    }

    @Override
    public Object getAddOn(String key) {
        return addOns.get(key);
    }

    @Override
    public Object putAddOn(String key, Object obj) {
        return addOns.put(key, obj);
    }

    public boolean hasPixelConversion() {
        return hasPixelConversion;
    }

    /**
     * Computes the global pixel conversion, using the maximum shift of all instances
     */
    public void computeGlobalPixelConversion() {
        int shift = 0;
        for (int i = 0; i < instances.size(); i++) {
            PixelConversion conv = instances.get(i).getPixelContainer().getConversion();
            // The largest shift is used so that every instance's values fit the common conversion.
            // The offset is always 0.
            if (conv.getShift() > shift) {
                shift = conv.getShift();
            }
        }

        pixelConversion = new PixelConversion();
        pixelConversion.setShiftAndOffset(shift, 0);
    }

    public PixelConversion getPixelConversion() {
        return pixelConversion;
    }

    @Override
    public IValueTrafo getValueTrafo() {
        // Double-checked lazy creation. Without volatile, another thread may see a partly built
        // valTra.
        if (valTra == null) {
            synchronized (this) {
                if (valTra == null) {
                    valTra = instances.get(0).getValueTrafo().createVolValTrafo(instances);
                }
            }
        }
        return valTra;
    }

    @Override
    public PatientSpaceTrafo getPatientSpaceTrafo() {
        return pTrafo;
    }

    /** Volume filled? */
    protected boolean filled = false;

    @Override
    public void fillVolume(EventManager man) {
        // Unsynchronized fast path. The second check inside the lock keeps fill() from running
        // twice.
        if (filled)
            return;

        synchronized (this) {
            if (filled)
                return;

            fill(man);
            filled = true;
        }

    }

    /**
     * Override this method for filling the underlying data structures
     * @param man
     *            EventManager instance
     */
    protected abstract void fill(EventManager man);

    protected boolean fetched = false;

    @Override
    public void fetchVolume(EventManager man) {
        if (fetched)
            return;

        synchronized (this) {
            if (fetched)
                return;

            // fetched is set only after fetch returns, so an exception leaves the volume fetchable
            // again.
            fetch(man);
            fetched = true;
        }

    }

    /**
     * Initiates fetching the pixel data
     * @param man
     *            EventManager instance
     */
    public void fetch(EventManager man) {
        IEvent e = man.createEvent(eventLoadPixels);
        e.setPayload(instances);
        e.setDestination(null, "ch.0.data.handler");
        e.sendAsync();

        // The global conversion needs every instance's shift, so this blocks until all pixel data
        // has arrived.
        if (hasPixelConversion()) {
            new ImageSetLoadedSync(instances).waitForCompletion();
            computeGlobalPixelConversion();
        }
    }
}
