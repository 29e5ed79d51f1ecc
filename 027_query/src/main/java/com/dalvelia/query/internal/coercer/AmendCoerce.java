package com.dalvelia.query.internal.coercer;

import com.dalvelia.config.IConfig;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Coerce a dicom object by amend a value of dicom key, the value will only be changed if the original value for the dicom key is empty.
 *
 */
public class AmendCoerce implements IDataCoerce {

    protected int tag;
    protected String val;

    public AmendCoerce(final IConfig cfg) {
        tag = Tag.forName(cfg.getKey());
        val = cfg.getString("value");
    }

    @Override
    public void coerceDcmObject(final DicomObject dcm) {
        // Only an element already present is amended; a tag absent from the object is never added.
        if (!dcm.contains(tag)) {
            return;
        }

        final String current = dcm.getString(tag);
        // A null or empty current value counts as missing; any other value is kept as is.
        if (current != null && !current.isEmpty()) {
            return;
        }
        dcm.putString(tag, null, val);
    }
}
