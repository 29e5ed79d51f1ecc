/*
 * Enables the set-live action only when the first instance of the first instance group in the
 * context menu is a Secondary Capture image. A null or empty group list, or an empty first group,
 * disables it, and no other group or instance is examined.
 */
package com.dalvelia.renderer.tail.img.image.internal.interaction.setlive;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.gui.IButtonAvailableChecker;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;

public class SetLiveAvailable implements IButtonAvailableChecker {

	public SetLiveAvailable(){}
	
	@Override
	public boolean isAvailable(ContextMenuInfo menInfo) {
		 List<List<IInstance>> instances = menInfo.getInstances();
		 if( instances == null )
			 return false;
		 if( instances.isEmpty() )
			 return false;
		 
		 List<IInstance> first = instances.get(0);
		 if( first.isEmpty() )
			 return false;
		 
		 IInstance inst = first.get(0);
		 DicomObject dcm = inst.getDicomObject();
		 
		 
		 // A missing SOP Class UID yields null, which fails the comparison and disables the
		 // action.
		 String sopClass = dcm.getString( Tag.SOPClassUID );
		 if( ! UID.SecondaryCaptureImageStorage.equals( sopClass ) )
			 return false;
		 
		 return true;
	}
}
