package com.dalvelia.web.app.tfeditor.client;

import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFAlphaHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;

import java.util.List;

/**
 * Interface for handling preset events to update composite/gallery
 */
public interface IPresetHandler {

  /**
   * Call to notify new preset info for all possible presets (overwrite of existing info)
   * @param ds
   */
  void notifyPresetAvailable(DisplaySetPresets ds);

  /**
   * Callback method to notify new preview image for the given preset
   * @param preset
   * @param preview
   */
  void notifyPresetPreview(String preset, Image preview);

  /**
   * Callback method to notify when the preset was selected
   * @param preset
   */
  void notifyPresetSelected(String preset);

  /**
   * Callback for notifying TF settings (e.g. from protocol) as update of the ones that are immediately computed
   * locally by the user
   *
   * @param alphaHandles
   *          new (incoming) alpha handles
   * @param colorHandles
   *          new (incoming) color handles
   * @param volIdx
   *          the volume for which the handles were updated
   */
  void notifyHandlesUpdated(List<TFAlphaHandle> alphaHandles, List<TFColorHandle> colorHandles, int volIdx);

}
