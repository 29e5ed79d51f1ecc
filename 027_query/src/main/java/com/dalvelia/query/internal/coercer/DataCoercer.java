/*
 * Builds an ordered list of coercers from the children of the "dicom.query.coerce" config node and
 * applies them in config order to each DICOM object passed in. Only children of type "amend"
 * become coercers; the rest, and any that throw while being built, are printed as warnings and
 * skipped.
 */
package com.dalvelia.query.internal.coercer;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;

public class DataCoercer {

    /**
     * Created eagerly at class initialisation, so the config is read once and shared by every
     * caller.
     */
    protected static final DataCoercer instance = new DataCoercer();

    public static DataCoercer getInstance() {
        return instance;
    }

    protected List<IDataCoerce> coercers;

    protected DataCoercer() {
        IConfig cfg = null;
        try {
            cfg = ConfigAccess.getConfig().getConfig("dicom.query.coerce");
        } catch (final Throwable t) { }
        if (cfg == null) {
            return;
        }

        final Iterator<? extends IConfig> cfgItr = cfg.getChildren();
        if (!cfgItr.hasNext()) {
            return;
        }

        coercers = new ArrayList<IDataCoerce>();

        while (cfgItr.hasNext()) {
            final IConfig cfgEle = cfgItr.next();

            final String type = cfgEle.getString("type");

            try {
                if ("amend".equals(type)) {
                    coercers.add(new AmendCoerce(cfgEle));
                } else {
                    System.out.println("WARN: Unknown data coerce type: " + type);
                }
            } catch (final Throwable th) {
                System.out.println("WARN: Exception occured creating data corece node.");
                System.out.println(th);
                System.out.println(cfgEle);
            }
        }
    }

    public void coerceDcmObject(final DicomObject dcm) {
        // Null when the config is absent or has no children; unknown types instead leave an empty
        // list.
        if (coercers == null) {
            return;
        }

        for (int i = 0; i < coercers.size(); ++i) {
            coercers.get(i).coerceDcmObject(dcm);
        }
    }
}
