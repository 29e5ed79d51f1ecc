/*
 * Serves CSS and images for the web pages, choosing the reply from the query string.
 * type=contextMenu returns a bundled classpath stylesheet. filename and resource return a file
 * from the stylesheet folder, as CSS or as PNG, and are refused with 404 when their canonical path
 * ends outside that folder. Otherwise the main stylesheet comes from dynamic.css, else static.css,
 * else a bundled fallback; static and fallback text stay cached, while dynamic.css is reread on
 * each request.
 */
package com.dalvelia.servlets.internal.stylesheet;

import com.dalvelia.common.servlets.Product;
import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that handles stylesheets and stylesheet pictures for the web
 * server.
 */
public class StyleSheetServlet extends DalveliaHttpServlet {

    protected static final String styleSheetFolder = "stylesheet";

    /**
     * Cached main stylesheet text; null means the next default request searches the files again.
     */
    protected String cssFile;

    /**
     * True while the main stylesheet comes from dynamic.css, in which case cssFile is cleared
     * after each response.
     */
    protected boolean dynamic = false;

    /**
     * Loaded on first use and then kept for the servlet's lifetime.
     */
    protected String cssContextMenuFile;


    /**
     * Handles a stylesheet request. In case of css it will just write out the
     * cascading stylesheet code. In a filename or resource request it will
     * look in the "Product.getInstance().getLocation()/stylesheet" folder for
     * the matching file; paths leaving that folder are answered with a 404.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Without a query string commands stays null and the request falls through to the main
        // stylesheet branch.
        Map<String, String> commands = req.getQueryString() != null ? ServletUtils
                .parseCommands(req.getQueryString()) : null;

        if (commands != null && commands.containsKey("type")
                && commands.get("type").equals("contextMenu")) {

            if (cssContextMenuFile == null) {
                InputStream in = this.getClass().getClassLoader()
                        .getResourceAsStream(
                                "com/dalvelia/servlets/contextmenu.css");
                cssContextMenuFile = getString(in);
            }

            resp.setContentType("text/css;charset=ISO-8859-1");
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentLength(cssContextMenuFile.length());
            resp.getWriter().write(cssContextMenuFile);
        } else if (commands != null && commands.containsKey("filename")) {

            String filename = commands.get("filename");
            // The requested name is joined to the folder as given, so it may contain subfolders or
            // "../"; the check below decides whether it is served.
            File f = new File(getProductLocation()
                    + File.separator + filename);
            if (!isInProductLocation(f)) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            InputStream in = new FileInputStream(f);
            String custom;
            try {
                custom = getString(in);
            } finally {
                in.close();
            }

            resp.setContentType("text/css;charset=ISO-8859-1");
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentLength(custom.length());
            resp.getWriter().write(custom);
        } else if (commands != null && commands.containsKey("resource")) {
            String filename = commands.get("resource");
            File f = new File(getProductLocation()
                    + File.separator + filename);
            if (!isInProductLocation(f)) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // The buffer is the file length plus ten bytes and is filled by one read call, whose
            // return value sets both the content length and the bytes written.
            byte[] buff = new byte[(int) f.length() + 10];
            InputStream in = null;

            try {
                in = new FileInputStream(f);
                int read = in.read(buff);

                resp.setContentType("image/png");
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.setContentLength(read);
                resp.getOutputStream().write(buff, 0, read);
            } finally {
                // If opening the file failed, in is still null; the exception from close is
                // swallowed so the original failure propagates.
                try {
                    in.close();
                } catch (Exception e) { /* No worries */
                }
            }
        } else {
            String css = cssFile;
            // No cached text means the last stylesheet was dynamic or none has been loaded yet;
            // dynamic is set true even when dynamic.css is missing, and the static branch resets
            // it.
            if (css == null) {
                //Look for the dynamic css
                File f = new File(getProductLocation()
                        + File.separator + "dynamic.css");

                if (f.exists()) {
                    InputStream in = new FileInputStream(f);
                    try {
                        cssFile = css = getString(in);
                    } finally {
                        in.close();
                    }
                }

                dynamic = true;
            }

            // Also reached when dynamic.css is absent; static.css or the fallback is then cached
            // with dynamic false, so later requests skip the file lookups.
            if (css == null) {
                //No dynamic file, look for static one
                File f = new File(getProductLocation()
                        + File.separator + "static.css");

                if (f.exists()) {
                    InputStream in = new FileInputStream(f);
                    try {
                        cssFile = css = getString(in);
                    } finally {
                        in.close();
                    }
                }

                dynamic = false;
            }

            if (css == null) {
                //Couldn't find anything load a very very simple css
                InputStream in = this.getClass().getClassLoader()
                        .getResourceAsStream(
                                "com/dalvelia/servlets/fallback.css");
                cssFile = css = getString(in);
            }

            resp.setContentType("text/css;charset=ISO-8859-1");
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentLength(css.length());
            resp.getWriter().write(css);

            // Clearing the cache makes the next request reread dynamic.css, so edits to it show
            // without a restart.
            if (dynamic) {
                cssFile = null;
            }
        }
    }


    /**
     * Reads until the end of the stream; bytes are decoded with the platform charset.
     */
    protected String getString(InputStream in) throws IOException {
        StringBuffer buff = new StringBuffer();
        byte[] buffer = new byte[1000];

        int bytesRead;
        do {
            bytesRead = in.read(buffer);
            // A zero-length read appends nothing; the loop ends only when read returns -1.
            if (bytesRead > 0) {
                buff.append(new String(buffer, 0, bytesRead));
            }
        } while (bytesRead != -1);

        return buff.toString();
    }


    protected String getProductLocation() {
        return Product.getInstance().getLocation() + File.separator
                + "stylesheet";
    }


    // Rejects requested paths that resolve outside the stylesheet folder.
    private boolean isInProductLocation(File f) throws IOException {
        // The trailing separator keeps a sibling such as "stylesheet2/x.css" from passing the
        // prefix test; "../secret.txt" resolves above the folder and fails.
        String base = new File(getProductLocation()).getCanonicalPath()
                + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }

}
