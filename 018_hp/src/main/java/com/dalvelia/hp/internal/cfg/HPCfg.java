package com.dalvelia.hp.internal.cfg;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Accessor to config section "hp"
 *
 */
public class HPCfg {

  /**
   * Eager singleton, so the config is read once when the class loads.
   */
  private static final HPCfg instance = new HPCfg();
  
  public static synchronized HPCfg getInstance() {
    return instance;
  }
  
  protected Set<String> suppressSelection;
  
  /**
   * suppressSelection stays null when the "hp" or "hp/suppress" section is absent; callers must
   * handle null as well as an empty set.
   */
  protected HPCfg() {
    
    IConfig cfgHP = ConfigAccess.getConfig().getConfig("hp");
    if (cfgHP == null) {
      return;
    }
    
    IConfig cfgSup = cfgHP.getConfig("suppress");
    if (cfgSup == null) {
      return;
    }
    
    
    suppressSelection = new HashSet<String>();
    
    Iterator<? extends IConfig> itr = cfgSup.getChildren();
    while (itr.hasNext()) {
      // Each child contributes its "name"; duplicate names collapse into one entry.
      suppressSelection.add(itr.next().getString("name"));
    }
    
  }
  
  public Set<String> getSuppressAutoSel() {
    return suppressSelection;
  }
  
}
