/*
 * Loads the "hp" configuration section once, into one shared instance created when the class
 * initializes, and exposes the hanging protocol folder and the set of names whose automatic
 * selection is suppressed.
 */
package com.dalvelia.hp.internal.cfg;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.ConfigUtils;
import com.dalvelia.config.IConfig;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Accessor to config section "hp"
 *
 */
public class HPCfg {

  private static final HPCfg instance = new HPCfg();
  
  public static synchronized HPCfg getInstance() {
    return instance;
  }
  
  protected Set<String> suppressSelection;
  
  /**
   * The folder of the stored hanging protocols (hp.loc, relative to the config location); null
   * when not configured.
   */
  protected File folder;
  
  protected HPCfg() {
    
    IConfig cfgHP = ConfigAccess.getConfig().getConfig("hp");
    if (cfgHP == null) {
      // Without an "hp" section, both folder and suppressSelection stay null.
      return;
    }
    
    if (cfgHP.hasKey("loc")) {
      folder = new File(ConfigUtils.getFilePath(ConfigAccess.getConfig(), "hp.loc"));
    }
    
    IConfig cfgSup = cfgHP.getConfig("suppress");
    if (cfgSup == null) {
      // Without a "suppress" subsection the set stays null rather than empty, so callers of
      // getSuppressAutoSel must handle null.
      return;
    }
    
    
    suppressSelection = new HashSet<String>();
    
    Iterator<? extends IConfig> itr = cfgSup.getChildren();
    while (itr.hasNext()) {
      // Each child adds its "name" value; duplicate names collapse into one entry.
      suppressSelection.add(itr.next().getString("name"));
    }
    
  }
  
  public Set<String> getSuppressAutoSel() {
    return suppressSelection;
  }
  
  public File getFolder() {
    return folder;
  }
  
}
