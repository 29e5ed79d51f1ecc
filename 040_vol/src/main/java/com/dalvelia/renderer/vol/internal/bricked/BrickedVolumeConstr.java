package com.dalvelia.renderer.vol.internal.bricked;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.vol.internal.Volume;
import com.dalvelia.renderer.vol.internal.VolumeConstr;
import com.dalvelia.renderer.vol.internal.VolumeFiller;

import java.util.List;

/**
 * Konstruiert ein BrickedVolume und
 * liefert den passenden BrickedVolumeFiller.
 */
public class BrickedVolumeConstr
    extends VolumeConstr
{
    /**
     * Das zuletzt erzeugte Volumen
     */
    protected BrickedVolume vol;

    /**
     * CTOR
     */
    public BrickedVolumeConstr()
    {
        super();
    }

    /**
     * Erzeugt das Volume Objekt
     */
    @Override
    protected Volume createVolumeInstance( List<IInstance> instances, String key )
    {
        // Kept here so that createVolumeFiller, which runs later, can hand the same volume to the
        // filler.
        vol = new BrickedVolume( instances, key );
        return vol;
    }

    /**
     * Stellt den Filler zur verfuegung
     */
    @Override
    protected VolumeFiller<BrickedVolume> createVolumeFiller()
    {
        // If no volume has been created before this call, vol is null and the filler gets null.
        return new BrickedVolumeFiller( vol,
            EventManager.getInstance() );
    }

}
