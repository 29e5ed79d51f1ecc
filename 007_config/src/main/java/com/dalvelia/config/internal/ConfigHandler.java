/*
 * Answers configuration events from the event system. accessConfig and accessLocation return the
 * root tree and the source location, locationConfig sets that location, and queryConfig looks up a
 * single key, fields of all children, or a whole subtree. The source is created through
 * OSGIFactory. The root is fetched from the source on first use and gets build, release and
 * application-class entries read from classpath files. Both are static, so every handler instance
 * answers from the same tree.
 */
package com.dalvelia.config.internal;

import com.dalvelia.config.IConfig;
import com.dalvelia.config.IConfigSource;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.utils.file.FileUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigHandler implements IEventHandler {
  
  private static final Logger Log = LoggerFactory.getLogger(ConfigHandler.class);
  
  /**
   * Event ids are resolved once by name when the class loads; handleEvent compares incoming ids
   * against them.
   */
  protected static final int accessConfigEvent = EventManager.getEventId("accessConfig");
  protected static final int locationConfigEvent = EventManager.getEventId("locationConfig");
  protected static final int accessLocationEvent = EventManager.getEventId("accessLocation");
  protected static final int queryConfigEvent = EventManager.getEventId("queryConfig");
  
  protected static IConfigSource source;
  protected static IConfig root;
  
  /**
   * Created lazily on the first call. The constructor calls this so that handleEvent, which reads
   * the field directly, finds it set.
   */
  public static IConfigSource getConfigSource() {
    if(source == null) source = (IConfigSource)OSGIFactory.createSingleExtension("com.dalvelia.config.ConfigSource");
    return source;
  }
  
  public ConfigHandler() {
    getConfigSource(); // init source
  }
  
  /**
   * Built only once: the first call takes the tree from the source and adds the version entries,
   * and later calls return the same tree. If a version file fails to read or has fewer than two
   * lines, the exception is printed and root keeps no version entries.
   */
  protected IConfig getRoot() {
    if(root == null){
      root = source.getRoot();
      
      //@formatter:off
      try {
        
        /*
         read build.txt and release.txt from the version folder of the classpath
         first line is the number, second line the date
         a numeric release number marks a release
         */
        String[] build  = readFileAsStrings("version/build.txt");
        String[] release = readFileAsStrings("version/release.txt");
        
        String buildNumber = build[0];
        String buildDate   = build[1];

        String releaseNumber = release[0];
        String releaseDate   = release[1];
        
        // simple algorithm to determine if it is a PROD or DEV env
        boolean isRelease = false;
        // Example: release number "12" parses, so isRelease becomes true; any text that
        // Integer.parseInt rejects leaves it false.
        try{ Integer.parseInt(releaseNumber); isRelease = true; }catch(Exception ig){}
        
        String classCfg = null;
        // A missing or unreadable application.class leaves classCfg null, which selects VIEW in
        // both branches.
        try{ classCfg = root.getString("application.class"); }catch(Throwable ig){}

        // decide which application to run (DIAG, DEMO or VIEW)
        String appClass;
        if(isRelease){
          if("DIAG".equals(classCfg)) appClass = "DIAG"; // Diag in PROD
          else if("DIAGdev".equals(classCfg)) appClass = "DIAG"; // Diag in PROD
          else if("DEMO".equals(classCfg)) appClass = "DEMO"; // DEMO in PROD
          else appClass = "VIEW"; // VIEW in PROD
        }else{
          if("DIAG".equals(classCfg)) appClass = "VIEW"; // DIAG in DEV not visible
          else if("DIAGdev".equals(classCfg)) appClass = "DIAG"; // Diag in DEV for testing
          else if("DEMO".equals(classCfg)) appClass = "DEMO"; // DEMO in DEV for testing
          else appClass = "VIEW"; // VIEW in DEV for testing
        }
        
        // put logic result into config
        root.putString("buildNumber", buildNumber);
        root.putString("buildDate", buildDate);
        root.putString("releaseNumber", releaseNumber);
        root.putString("releaseDate", releaseDate);
        root.putString("isRelease", isRelease+"");
        root.putString("class", appClass); // this value will be "DIAG", "DEMO" or "VIEW" (default)

      } catch (Exception e) {
        e.printStackTrace();
      }
      
      //@formatter:on
      
    }
    
    return root;
  }
  
  @Override
  public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    // accessConfig and accessLocation put their answer under the key "ConfigHandler";
    // locationConfig expects a String payload and returns nothing.
    if(event.getEventId() == accessConfigEvent) result.put("ConfigHandler", getRoot());
    else if(event.getEventId() == locationConfigEvent) source.setLocation((String)event.getPayload());
    else if(event.getEventId() == accessLocationEvent) result.put("ConfigHandler", source.getLocation());
    else if(event.getEventId() == queryConfigEvent)
      try {
        queryConfig((String) event.getPayload(), result);
      }catch(Throwable th) {
        // Any Throwable from the query is only logged with the session id, and the result gets no
        // entry for that query.
        Log.warn("{{}} Config key {} is not configured.", EventManager.getInstance().getSessionId(), event.getPayload());
      }
  }
  
  /**
   * The ".[" test comes first, so a query containing ".[" is treated as a list query even if it
   * ends in ".*".
   */
  protected void queryConfig(String key, IResultInfo result) {
    if(key.contains(".[")) queryConfigList(key, result);
    else if(key.endsWith(".*")) queryConfigChildren(key, result);
    else queryConfigSimple(key, result);
  }
  
  protected void queryConfigSimple(String key, IResultInfo result) {
    String value = getRoot().getString(key);
    result.put(key, value);
  }
  
  /**
   * Example: "servers.[name, KEY]" yields one String array per child of servers, holding the
   * child's name value and its key. The text between ".[" and the final character is split on
   * commas and trimmed.
   */
  protected void queryConfigList(String query, IResultInfo result) {
    String queryPath = query.substring(0, query.indexOf(".["));
    IConfig valuePath = getRoot().getConfig(queryPath);
    if(valuePath == null) return;
    
    String queryKeys = query.substring(query.indexOf(".[")+".[".length(), query.length()-1);
    List<String> keys = new ArrayList<String>();
    StringTokenizer tok = new StringTokenizer(queryKeys, ",");
    while(tok.hasMoreTokens()) keys.add(tok.nextToken().trim());
    
    Iterator<? extends IConfig> itr = valuePath.getChildren();
    List<String[]> values = new ArrayList<String[]>();
    while(itr.hasNext()) {
      IConfig source = itr.next();
      String[] vals = new String[keys.size()]; 
      for(int i=0; i < keys.size(); i++){
        try {
          String key = keys.get(i);
          // A field the child cannot read leaves null in that slot, so every array keeps one slot
          // per requested key.
          vals[i] = "KEY".equals(key) ? source.getKey() : source.getString(key);
        }catch(RuntimeException e) {}
      }
      values.add(vals);
    }
    
    result.put(query, values);
  }
  
  protected void queryConfigChildren(String query, IResultInfo result) {
    String queryPath = query.substring(0, query.indexOf(".*"));
    IConfig valuePath = getRoot().getConfig(queryPath);
    if(valuePath == null) return;
    
    Map<String, Object> values = rekChildren(valuePath);
    
    result.put(query, values);
  }
  
  /**
   * Each child maps to its own nested map and each value key maps to its first string. Values are
   * written after children, so a value sharing a child's name replaces that child's map.
   */
  protected Map<String, Object> rekChildren(IConfig valuePath){
    Map<String, Object> values = new HashMap<String, Object>();
    
    Iterator<? extends IConfig> cItr = valuePath.getChildren();
    while(cItr.hasNext()) {
      IConfig source = cItr.next();
      values.put(source.getKey(), rekChildren(source));
    }

    Iterator<String> vItr = valuePath.getValueKeys();
    while(vItr.hasNext()) { 
      String vKey = vItr.next();
      values.put(vKey, valuePath.getString(vKey));
    }
    
    return values;
  }
  
  @Override
  public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {}

  protected IDiscardControl discard = EventManager.createDiscardControl();
  
  @Override
  public IDiscardControl provideAccessControl() {
    return discard;
  }
  
  /**
   * Splits the resource text on line feeds, so index 0 holds the number and index 1 the date.
   */
  private static String[] readFileAsStrings(String resName) throws Exception {
    InputStream in = ConfigHandler.class.getClassLoader().getResourceAsStream(resName);
    byte[] content = FileUtils.readFile(in);
    in.close();
    return new String(content).split("\\n");
  }

}
