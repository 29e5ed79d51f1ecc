package com.dalvelia.renderer.img.interaction.navi;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.HPUtils;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.gui.IButtonAvailableChecker;

import java.util.List;

import org.dcm4che2.data.DicomObject;

public class NavigationHandlerAvailable implements IButtonAvailableChecker {

	@Override
	public boolean isAvailable(ContextMenuInfo menInfo) {
		List<? extends IRenderer> renderers = menInfo.getRenderer();

		// No renderer may be loaded at the time
		if (renderers.isEmpty()) return false;
		
		// Count the tiles on the given displayset
		DicomObject ds = menInfo.getDisplaySet();
		int tileCount = HPUtils.countTilesDs(ds);
		
		ImageSetContainer cont = menInfo.getImageSetContainer();
		
		// If the imageset is already fully loaded just count the loaded tiles
		if (cont.getLoadStatus() == ImageSetContainer.LoadStatus.Finished){
			// For example, 5 loaded renderers on a 4-tile display set gives true; 4 on 4 gives
			// false.
			if (renderers.size() > tileCount) return true;
			else return false;
			
		// If the imageset is not fully loaded search for the number of tiles to be loaded in the meta-container
		} else {
			// The cast fails if the meta container stores a non-Integer under this key.
			Integer toLoad = (Integer)cont.getMetaContainer().get("toLoad");
			if (toLoad != null){
				if (toLoad > tileCount) return true;
				else return false;
				
			// If the number of tiles to be loaded is not known just assume there are more tiles
			} else {
				return true;
			}
		}
	}
}
