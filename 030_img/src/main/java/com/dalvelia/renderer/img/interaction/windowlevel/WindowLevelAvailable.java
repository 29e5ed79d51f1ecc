/*
 * Hides window/level buttons for color images: isAvailable returns false only when the first
 * instance of the first list has PhotometricInterpretation "RGB". Null or empty lists, and any
 * other or missing interpretation, leave the button available.
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.gui.IButtonAvailableChecker;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class WindowLevelAvailable implements IButtonAvailableChecker {

  @Override
  public boolean isAvailable(ContextMenuInfo menInfo) {
    List<List<IInstance>> instances = menInfo.getInstances();
    if (instances == null)
      return true;
    if (instances.isEmpty())
      return true;
    List<IInstance> first = instances.get(0);
    if (first.isEmpty())
      return true;

    IInstance inst = first.get(0);
    DicomObject dcm = inst.getDicomObject();
    String photoInterpr = dcm.getString(Tag.PhotometricInterpretation);
    if ("RGB".equals(photoInterpr))
      return false;
    return true; 
  }

}
