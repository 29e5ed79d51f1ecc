/*
 * Lists the dump entries found in the product's dump directory as an HTML table, and serves the
 * download and delete requests that its links produce. update() rescans the directory and merges
 * each dump's directory and ZIP into one entry keyed by the shared name, newest first. getHtml
 * renders that list, and handleCommand dispatches the request parameters. The constructor reads
 * one config value once, and that value decides whether downloads are offered and served.
 */
package com.dalvelia.sessions.internal;

import com.dalvelia.common.servlets.Product;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DumpManager {

   static private class DumpEntry implements Comparable<DumpEntry> {
      static private final int STATE_NOT_EXISTS = 0;
      static private final int STATE_IN_PROGRESS = 1;
      static private final int STATE_EXISTS = 2;
      static private final DateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
      
      /**
       * Builds the key by stripping at most two extensions that follow the last underscore. For
       * example, "abc_1234.zip.tmp" and "abc_1234.tmp" both give "abc_1234". Names that start with
       * "_tmp" or contain no underscore give null and are ignored.
       */
      static private String getKey(File f) {
         String fn = f.getName();
         if (fn.startsWith("_tmp"))
            return null;
         int sepInd = fn.lastIndexOf('_');
         if (sepInd == -1)
            return null;
         int extInd = fn.lastIndexOf('.');
         if (extInd != -1 && extInd > sepInd)
            fn = fn.substring(0, extInd);
         extInd = fn.lastIndexOf('.');
         if (extInd != -1 && extInd > sepInd)
            fn = fn.substring(0, extInd);
         return fn;
      }

      private String key;
      private String sessionID;
      private long timeMillis;
      private int dirState = STATE_NOT_EXISTS;
      private int zipState = STATE_NOT_EXISTS;

      public DumpEntry() {}
      
      /**
       * Splits the key at its last underscore, so "abc_1234" gives session "abc" and time 1234. A
       * suffix that is not numeric makes parseLong throw out of update(). A ".tmp" name marks that
       * half as in progress. A directory sets dirState, and anything else sets zipState.
       */
      public void addFileOrDir(File f) {
         key = getKey(f);
         int sepInd = key.lastIndexOf('_');
         sessionID = key.substring(0, sepInd);
         timeMillis = Long.parseLong(key.substring(sepInd + 1));
         
         String fn = f.getName();
         boolean isTmp = fn.endsWith(".tmp");
         int state = isTmp ? STATE_IN_PROGRESS : STATE_EXISTS;
         if (f.isDirectory())
            dirState = state;
         else
            zipState = state;
      }
      
      public void getHtml(String prot, StringBuilder s) {
         s.append("<tr>");
         s.append("<td>" + key + "</td>");
         s.append("<td>" + dateFmt.format(new Date(timeMillis)) + "</td>");
         // While either half is still being written, the row shows only a progress note and no
         // actions.
         boolean isInProgress = (dirState == STATE_IN_PROGRESS || zipState == STATE_IN_PROGRESS);
         if (isInProgress) {
            s.append("<td>In progress...</td>");
         }
         else {
            if (zipState == STATE_EXISTS) {
               String zipFn = key + ".zip";
               if (DumpManager.getInstance().isAllowDumpDownload) {
                  s.append("<td><a target=\"_blank\" href=\"?getzip="+ zipFn+ "\">Download ZIP</a></td>\n");
               }
               else {
                  s.append("<td></td>");
               }
               s.append("<td><a href=\"javascript:post('"+ prot + "?delzip=" + zipFn + "')\">Delete ZIP</td>\n");
            }
            else {
               s.append("<td></td>");
               s.append("<td></td>");
            }
            if (dirState == STATE_EXISTS) {
               String dirFn = key;
               s.append("<td><a href=\"javascript:post('"+ prot + "?deldir=" + dirFn + "')\">Delete DIR</td>\n");
            }
            else {
               s.append("<td></td>");
            }
         }  
         s.append("</tr>\n");
      }
      
      @Override
      public boolean equals(Object obj) {
         if (obj == null)
            return false;
         if (obj == this)
            return true;
         return key.equals(((DumpEntry)obj).key);
      }

      @Override
      public int compareTo(DumpEntry o) {
         // The operands are reversed so that Collections.sort puts the newest timestamp first.
         return Long.compare(o.timeMillis, this.timeMillis);
      }
   }
   
   private static final int queryConfigEvent = EventManager.getEventId("queryConfig");
   private static final String CFG_KEY_ALLOW_DUMP_DOWNLOAD = "security.sessions.allowDumpDownload";

   private static final String cfgSubFolder = "config";
   private static final String dumpSubFolder = "dump";
   /**
    * Lazily created by the synchronized getInstance, so the config query in the constructor runs
    * once per class load.
    */
   private static DumpManager instance;
   
   public static final synchronized DumpManager getInstance() {
      if (instance == null)
         instance = new DumpManager();
      return instance;
   }
   
   private boolean isAllowDumpDownload;
   private File cfgDir;
   private File cfgFile;
   private File dumpDir;
   /**
    * The list is rebuilt by update() and read by getHtml. It holds at most one entry per key.
    */
   private ArrayList<DumpEntry> entries = new ArrayList<DumpEntry>();
   
   /**
    * The directories are derived from the product location. Download permission comes from a
    * synchronous queryConfig event sent through the "ADMIN" event manager. Only a value equal to
    * "true", ignoring case, enables downloads. A missing value leaves the flag false.
    */
   private DumpManager() {
      cfgDir = new File(Product.getInstance().getLocation() + File.separator + cfgSubFolder);
      cfgFile = new File(cfgDir, "cfg.xml");
      dumpDir = new File(Product.getInstance().getLocation() + File.separator + dumpSubFolder);
      EventManager eventManager = EventManager.getInstance("ADMIN");
      IEvent event = eventManager.createEvent(queryConfigEvent);
      event.setPayload(CFG_KEY_ALLOW_DUMP_DOWNLOAD);
      event.setDestination(null, "cfg.handler");
      IResultInfo res = event.sendSync();
      String val = (String)res.get(CFG_KEY_ALLOW_DUMP_DOWNLOAD);
      if (val != null) {
         isAllowDumpDownload = val.equalsIgnoreCase("true");
      }
   }
   
   public File getDumpDir() {
      return dumpDir;
   }
   
   public void update() {
      entries.clear();
      // listFiles returns null when the directory is missing or cannot be read, and the list then
      // stays empty.
      File[] files = dumpDir.listFiles();
      if (files == null)
         return;
      for (int i = 0; i < files.length; ++i) {
         File file = files[i];
         addFileOrDir(file);
      }
      Collections.sort(entries);
   }
   
   /**
    * A linear search by key lets a dump's directory and its ZIP, such as "abc_1234" and
    * "abc_1234.zip", update the same entry instead of creating two.
    */
   private void addFileOrDir(File f) {
      String key = DumpEntry.getKey(f);
      if (key == null || key.length() == 0)
         return;
      
      DumpEntry entry = null;
      int n = entries.size();
      for (int i = 0; i < n; ++i) {
         DumpEntry e = entries.get(i);
         if (e.key.equals(key)) {
            entry = e;
            break;
         }
      }
      if (entry == null) {
         entry = new DumpEntry();
         entries.add(entry);
      }
      entry.addFileOrDir(f);
   }
   
   public void getHtml(String prot, StringBuilder s) {
      // When downloads are disabled, the page explains which file and key to change. The table is
      // still listed, because the delete links stay usable.
      if (!isAllowDumpDownload) {
         s.append("<table cellspacing='2' cellpadding='2'>\n");
         s.append("<tr><td><b>Dump downloading is not allowed.</b></td></tr>");
         s.append("<tr><td>To allow dump downloading modify the config.</td></tr>");
         s.append("<tr><td>Config file: " + cfgFile + "</td></tr>");
         s.append("<tr><td>Config key: " + CFG_KEY_ALLOW_DUMP_DOWNLOAD + "</td></tr>");
         s.append("</table>\n");
         s.append("<br>\n");
      }
      s.append("<table cellspacing='2' cellpadding='2'>\n");
      s.append("<tr>\n");
      s.append("<td><b>Filename</b></td>\n");
      s.append("<td><b>Creation date</b></td>\n");
      s.append("<td><b>Action</b></td>\n");
      s.append("</tr>\n");

      int n = entries.size();
      for (int i = 0; i < n; ++i) {
         DumpEntry entry = entries.get(i);
         entry.getHtml(prot, s);
      }
      
      s.append("</table>\n");
   }

   /**
    * Parameters are checked in the order getzip, delzip, deldir, and the first non-empty one wins.
    * null means that none of them was present.
    */
   public String handleCommand(HttpServletRequest req, HttpServletResponse res) {
      String fn = req.getParameter("getzip"); // ZIP file
      if (fn != null && fn.length() > 0) {
         return handleGetZip(fn, res);
      }
      fn = req.getParameter("delzip"); // ZIP file
      if (fn != null && fn.length() > 0) {
         return handleDelZip(fn, res);
      }
      fn = req.getParameter("deldir"); // directory
      if (fn != null && fn.length() > 0) {
         return handleDelDir(fn, res);
      }
      return null;
   }

   // only plain names directly inside the dump directory are accepted
   private static boolean isPlainFileName(String fn) {
      // A name that contains a separator fails the comparison, because getName keeps only its last
      // part. For example, "x/abc.zip" becomes "abc.zip".
      return fn.equals(new File(fn).getName()) && !fn.equals(".") && !fn.equals("..");
   }

   private String handleGetZip(String fn, HttpServletResponse res) {
      // Downloads are refused here as well as hidden in the table, so a hand-written getzip
      // request gets no file while the flag is false.
      if (!isAllowDumpDownload)
         return "<b>Nice try ;)</b>";
      if (!isPlainFileName(fn))
         return "<b>Nice try ;)</b>";
      
      File dumpDir = getDumpDir();
      File zipFile = new File(dumpDir, fn);
      log("getzip " + zipFile);
      if (!zipFile.exists()) {
         res.setStatus(404);
         return "File not found:<br>" + zipFile;
      }
      
      res.setContentType("application/octet-stream");
      // The length is cast to int, so the declared length is only correct for files below 2 GiB.
      res.setContentLength((int) zipFile.length());
      res.setHeader("Pragma", "public");
      res.setHeader("Expires", "0");
      res.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
      res.setHeader("Cache-Control", "public");
      res.setHeader("Content-Description", "File Transfer");
      res.setHeader("Content-Disposition", "attachment; filename=\"" + zipFile.getName() + "\"");
      res.setHeader("Content-Transfer-Encoding", "binary");

      RandomAccessFile fin = null;
      BufferedOutputStream out = null;
      try {
         fin = new RandomAccessFile(zipFile, "r");
         out = new BufferedOutputStream(res.getOutputStream());
         byte[] buf = new byte[4096];
         // The file is copied in 4096-byte chunks. A 10000-byte file goes out as 4096, 4096 and
         // 1808 bytes, and readFully throws if the file shrinks meanwhile.
         for (long remain = fin.length(); remain > 0; ) {
            int n = (int) Math.min(remain, buf.length);
            fin.readFully(buf, 0, n);
            out.write(buf, 0, n);
            remain -= n;
         }
         // An empty string signals that the body has already been written to the response.
         return "";
      }
      catch (Exception e) {
         return "Transfer failed:<br>" + zipFile + "<br><br>" + e.toString();
      }
      finally {
         // Either stream may still be null if opening failed. The empty catches also absorb the
         // resulting NullPointerException and any close error.
         try { fin.close(); } catch (Exception e) {}
         try { out.close(); } catch (Exception e) {}
      }
   }
   
   /**
    * Deletes whatever the plain name refers to inside the dump directory. The result of delete is
    * ignored, so the caller always gets an empty string.
    */
   private String handleDelZip(String fn, HttpServletResponse res) {
      if (!isPlainFileName(fn))
         return "";
      File f = new File(dumpDir, fn);
      log("delzip " + f);
      delete(f);
      return "";
   }

   private String handleDelDir(String fn, HttpServletResponse res) {
      if (!isPlainFileName(fn))
         return "";
      File f = new File(dumpDir, fn);
      log("deldir " + f);
      delete(f);
      return "";
   }
   
   /**
    * Recurses depth first, because File.delete fails on a non-empty directory. It keeps going
    * after a failure and reports false if any single deletion failed.
    */
   private boolean delete(File f) {
      boolean success = true;
      if (f.isDirectory()) {
         File[] files = f.listFiles();
         for (int i = 0; i < files.length; ++i) {
            if (!delete(files[i]))
               success = false;
         }
         if (!f.delete())
            success = false;
         return success;
      }
      if (!f.delete())
         success = false;
      return success;
   }

   /**
    * Writes to standard output, prefixed with the class name.
    */
   private static void log(Object o) {
      System.out.println(DumpManager.class.getSimpleName() + ": " + o);
   }
}
