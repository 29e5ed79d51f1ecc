/*
 * Wraps an IVideoInstance through SelInstance, so the wrapper is both a SelInstance and an
 * IVideoInstance; VideoInstance.createSelInstance builds it around itself.
 */
package com.dalvelia.dicom.video.instance;

import com.dalvelia.dicom.internal.SelInstance;
import com.dalvelia.dicom.video.IVideoInstance;

public class SelVideoInstance extends SelInstance<IVideoInstance> implements IVideoInstance {

    public SelVideoInstance(IVideoInstance instance) {
        super(instance);
    }

}
