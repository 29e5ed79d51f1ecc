/*
 * Decides whether the cine button is offered: there must be more renderers than tiles in the
 * display set once loading is finished, or more frames due to load than tiles while loading runs.
 */
package com.dalvelia.renderer.img.interaction.cine;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.HPUtils;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.gui.IButtonAvailableChecker;

import java.util.List;

import org.dcm4che2.data.DicomObject;

public class CineHandlerAvailable implements IButtonAvailableChecker {

	@Override
	public boolean isAvailable(ContextMenuInfo menInfo) {
		// count renderers
		List<? extends IRenderer> renderers = menInfo.getRenderer();

		// With no renderers there is nothing to play.
		if (renderers.isEmpty())
			return false;

		DicomObject ds = menInfo.getDisplaySet();
		int tileCount = HPUtils.countTilesDs(ds);

		ImageSetContainer cont = menInfo.getImageSetContainer();
		
		// For example, 4 renderers and 4 tiles give false, and 5 renderers give true.
		if (cont.getLoadStatus() == ImageSetContainer.LoadStatus.Finished){
			if(renderers.size() > tileCount){
				return true;
			}else{
				return false;
			}
		}else{
			// While loading, the expected count in "toLoad" is compared with the tile count.
			Integer toLoad = (Integer)cont.getMetaContainer().get("toLoad");
			if (toLoad != null){
				if (toLoad.intValue() > tileCount){
					return true;
				}else{
					return false;
				}
			}else{
				// Without a "toLoad" entry the button is offered while loading.
				return true;
			}
		}
	}

}
