/*
 * Handles the presets.convert event by converting the file-based presets repository through
 * AvailablePresets. When the sender supplied a result holder, the textual conversion report is
 * returned under the key "presethandler".
 */
package com.dalvelia.renderer.tf;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.tf.internal.AvailablePresets;
import com.dalvelia.renderer.tf.internal.FilePresetsLocation;

public class PresetMaintenance implements IEventHandler
{
  protected static final int eventConvertPresets   = EventManager.getEventId("presets.convert");

  public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result)
  {
    if (event.getEventId() == eventConvertPresets) {
      String answer = handleConvertPresets();
      // Without a result holder the conversion still runs, but its report is discarded.
      if (result != null) result.put("presethandler", answer);
    }
  }

  public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result)
  {
  }

  public IDiscardControl provideAccessControl()
  {
    return null;
  }

  protected String handleConvertPresets()
  {
    return new AvailablePresets(FilePresetsLocation.getInstance()).convertPresets();
  }
}
