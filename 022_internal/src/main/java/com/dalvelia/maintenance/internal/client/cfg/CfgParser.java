package com.dalvelia.maintenance.internal.client.cfg;

import com.dalvelia.maintenance.internal.client.ClientInfo;
import com.dalvelia.utils.Base64;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Stores each config file as its own file under remote/cfg, with content held in memory as Base64.
 */
public class CfgParser {

  protected static final String ConfFolder = File.separator + "remote" + File.separator + "cfg";

  protected ClientInfo client;

  public CfgParser(ClientInfo client) {
    this.client = client;
  }

  public void readFile(File cFolder) throws Exception {
    File cfgFolder = new File(cFolder + ConfFolder);
    if (!cfgFolder.exists())
      return;

    // The previous CfgInfo is replaced, so the folder listing becomes the whole file set.
    CfgInfo cfg = client.infCfg = new CfgInfo();

    File[] cfgFiles = cfgFolder.listFiles();
    // listFiles returns null if the path is not a readable directory, which would throw here.
    for (int i = 0; i < cfgFiles.length; i++) {
      File cfgFile = cfgFiles[i];
      CfgInfo.CfgFile c = new CfgInfo.CfgFile();
      c.name = cfgFile.getName();
      c.content = new String(Base64.encode(FileUtils.readFile(cfgFile)));
      c.state = CfgInfo.State.Saved;

      cfg.files.add(c);
    }
  }

  public void writeFile(File cFolder) throws IOException {
    if (client.infCfg == null)
      return;

    CfgInfo cfg = client.infCfg;
    File cfgFolder = new File(cFolder + ConfFolder);
    // Creates the folder chain on first save; existing files not in the list are left in place.
    cfgFolder.mkdirs();
    for (int i = 0; i < cfg.files.size(); i++) {
      CfgInfo.CfgFile c = cfg.files.get(i);
      File cfgFile = new File(cfgFolder.getAbsolutePath() + File.separator + c.name);
      // Names such as "../x" resolve outside the folder and are skipped without writing.
      if (!isInFolder(cfgFolder, cfgFile))
        continue;
      FileUtils.writeFile(cfgFile, Base64.decode(c.content));
    }
  }

  private static boolean isInFolder(File folder, File file) throws IOException {
    String base = folder.getCanonicalPath();
    // The trailing separator keeps a sibling like "cfg2" from matching the prefix "cfg".
    if (!base.endsWith(File.separator))
      base = base + File.separator;
    return file.getCanonicalPath().startsWith(base);
  }
}
