package com.dalvelia.renderer.tf;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Access to stored transfer function presets; the handler, the maintenance task and the watcher
 * reach presets only through this interface.
 */
public interface IPresetsLocation
{
  /**
   * Retrieve preset stored info.
   * Returned object has the following structure:
   * <pre>
   * { tf: { ... TF info ... }, display: { window, min, max, srcWindow, srcMin, srcMax, inverse, log }, modifiedTimestamp: ticks }
   * </pre>
   */
  public abstract JSONArray getAvailablePresets();

  /**
   * Returns requested preset config.
   * @param presetName base name of preset. null requests "currentSettings".
   */
  public abstract JSONObject getPreset(String presetName);

  /**
   * Retrieve rectangular histogram preview
   * @param presetName base name of preset. null requests "currentSettings".
   */
  public abstract JSONObject getPreview(String presetName, boolean withPoints);

  /**
   * Stores the given raw config as the "currentSettings" preset.
   * @param raw same format as returned by method <code>getPreset</code>
   * @param preview preview image of histogram as rectangle with axis information or null
   * @return equivalent of preset name, e.g. UID of stored preset
   */
  public abstract String storePreset(JSONObject raw, byte[] preview);

  /**
   * Converts available presets repository by adding missing files.
   * At least the following files are expected to exist: &lt;presetName&gt;.(tf|raw.json|histo.json|png).
   * The preset info must have a "ha" attribute - otherwise the preset is ignored.
   * Files are not overwritten when they exist or are synthesized.<br/>
   * As result the method returns a detailed textual report about the conversion progress and result.
   */
  public abstract String convertPresets();

  /**
   * @return last modification timestamps of all available presets.
   * Returned array contains following objects:
   * { preset: file name (including .tf), lstmod: last modified timestamp }
   */
  public abstract JSONArray getModifiedTimes();
}
