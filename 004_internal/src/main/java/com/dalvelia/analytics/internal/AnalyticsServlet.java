package com.dalvelia.analytics.internal;

import com.dalvelia.analytics.internal.content.ContentProviders;
import com.dalvelia.common.servlets.Product;
import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers range=yyyy-MM-dd with the report (ContentProviders as JSON) of the stored analytics of
 * the sessions that started on that day, by the start their key begins with.
 */
public class AnalyticsServlet extends SecureServlet {
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        writeDefaultHeader(resp);
        if (!checkAccess(req, resp, "analytics")) return;
        
        String range = ServletUtils.parseCommands(req.getQueryString()).get("range");
        if (range == null || !range.matches("\\d{4}-\\d{2}-\\d{2}")) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "range=yyyy-MM-dd expected");
            return;
        }
        
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<Analytic> analytics = new ArrayList<Analytic>();
        File[] files = new File(Product.getInstance().getLocation(), AnalyticsStorage.analyticsSubFolder).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (!name.matches("\\d{1,18}-.*\\.xml")) continue;
            if (!range.equals(day.format(new Date(Long.parseLong(name.substring(0, name.indexOf('-'))))))) continue;
            try {
                analytics.add(Analytic.read(files[i]));
            } catch (Exception e) {
                System.out.println("Analytics: " + name + " not read: " + e);
            }
        }
        
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(new ContentProviders(analytics).getJson().toString());
    }

}
