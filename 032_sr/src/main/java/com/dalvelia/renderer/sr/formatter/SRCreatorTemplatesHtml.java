/*
 * Finds, caches and parses HTML templates keyed by a code path built from subdirectory names
 * joined with backslashes. The first getInstance call runs the constructor, which scans the
 * bundled resources root and then the user's dalvelia root and registers each file named
 * template.html. getTemplate serves templates from that map. On a miss it tries Resources.load
 * once per code path, and the checked map makes later misses return null without loading again.
 * Each template handed out is parsed on that call, and a parse failure yields null.
 */
package com.dalvelia.renderer.sr.formatter;

import com.dalvelia.renderer.sr.util.template.RawTemplate;
import com.dalvelia.renderer.sr.util.template.Resources;

import java.io.File;
import java.util.HashMap;

public class SRCreatorTemplatesHtml {

    static private final boolean DEBUG = false;

    static public final String DalveliaDir = System.getProperty("user.home") + File.separator + "dalvelia";
    /**
     * Relative, so it resolves against the working directory when collectTemplates calls
     * getAbsoluteFile.
     */
    static public final String ResourcesDir = "resources";

    /**
     * Appended to each root, e.g. resources/templates/sr, so only this subtree is scanned.
     */
    static public final String TemplatesDir = "templates" + File.separator + "sr";
    static private final String TemplateFilename = "template.html";

    static private SRCreatorTemplatesHtml instance = null;

    /**
     * Both directory scans run inside the first call, so later lookups see only what was on disk
     * then.
     */
    static public SRCreatorTemplatesHtml getInstance() {
        if (instance == null)
            instance = new SRCreatorTemplatesHtml();
        return instance;
    }

    /**
     * Keys keep backslash separators, e.g. "a\b" for templates/sr/a/b/template.html; "" is a
     * template placed directly in the root.
     */
    private HashMap<String, RawTemplate> map = new HashMap<String, RawTemplate>();
    /**
     * Only presence matters: a code path is added before its resource lookup so a failing lookup
     * is never repeated.
     */
    private HashMap<String, Boolean> checked = new HashMap<String, Boolean>();

    /**
     * Bundled resources are collected first, so a template under the user's dalvelia dir with the
     * same code path replaces it in the map.
     */
    private SRCreatorTemplatesHtml() {
        collectTemplates(ResourcesDir, false);
        collectTemplates(DalveliaDir, true);
    }

    /**
     * A missing bundled root is skipped silently, while a missing user root logs a warning.
     */
    private void collectTemplates(String dir, boolean log) {
        File srTemplatesDir = new File(dir + File.separator + TemplatesDir).getAbsoluteFile();
        if (!srTemplatesDir.exists()) {
            if (log)
                log("WARNING: templates dir not exists " + srTemplatesDir);
            return;
        }
        log("DEBUG: collecting templates from " + srTemplatesDir);

        collectTemplates(srTemplatesDir, "");
    }

    /**
     * A file gets the code path of its directory relative to the root, e.g. root/x/y/template.html
     * gives "x\y".
     */
    private void collectTemplates(File file, String codePath) {
        if (file.isFile()) {
            addTemplateFromFile(file, codePath);
            return;
        }

        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Starts from the parent's path for each child so sibling directory names don't pile
            // up.
            String cp = codePath;
            if (files[i].isDirectory()) {
                // The separator goes only between segments, so first-level directories have no
                // leading backslash.
                if (cp.length() > 0)
                    cp += "\\";
                cp += files[i].getName();
            }
            collectTemplates(files[i], cp);
        }
    }

    private void addTemplateFromFile(File file, String codePath) {
        // Any other file in the tree is ignored.
        if (!file.getName().equals(TemplateFilename))
            return;
        // The map key keeps backslashes while RawTemplate gets the slash form, e.g. "x\y" becomes
        // "x/y".
        String path = codePath.replace('\\', '/');
        map.put(codePath, new RawTemplate(file, path));
    }

    private RawTemplate addTemplateFromResource(String codePath) {
        RawTemplate template = null;
        // Any exception from loading or construction is swallowed and the method returns null,
        // which getTemplate treats as no template.
        try {
            String src = Resources.load(codePath, TemplateFilename);
            if (src != null) {
                String path = codePath.replace('\\', '/');
                template = new RawTemplate(src, path);
                map.put(codePath, template);
            }
        }
        catch (Exception e) {
        }
        return template;
    }

    public RawTemplate getTemplate(String codePath) {
        RawTemplate template = map.get(codePath);
        if (template == null) {
            if (checked.get(codePath) != null)
                return null;
            checked.put(codePath,  true);

            template = addTemplateFromResource(codePath);
            if (template == null)
                return null;
        }
        try {
            // Runs on every call, including for templates already cached in the map.
            template.parse();
            return template;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes to standard output prefixed with the class's simple name.
     */
    static final protected void log(Object o) {
        System.out.println(SRCreatorTemplatesHtml.class.getSimpleName() + ": " + o);
    }

}
