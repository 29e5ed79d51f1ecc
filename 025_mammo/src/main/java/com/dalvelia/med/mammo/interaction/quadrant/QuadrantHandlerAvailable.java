/*
 * Enables the quadrant button only for mammography data. isAvailable gives false when the instance
 * lists are null or empty, and otherwise tests only the first instance of the first list, which
 * must have the value "MG" at the given tag.
 */
package com.dalvelia.med.mammo.interaction.quadrant;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.gui.IButtonAvailableChecker;

import java.util.List;

public class QuadrantHandlerAvailable implements IButtonAvailableChecker {

    public boolean isAvailable(ContextMenuInfo menInfo) {
        List<List<IInstance>> instss = menInfo.getInstances();
        if (instss == null || instss.isEmpty()) {
            return false;
        }

        List<IInstance> insts = instss.get(0);
        if (insts == null || insts.isEmpty()) {
            return false;
        }
        // Later instances and lists are never examined.
        IInstance inst = insts.get(0);

        // Check Modality
        if (!"MG".equals(inst.getDicomObject().getString(0x00080060))) {
            return false;
        }

        return true;
    }
}
