/*
 * Streams a zip of the archive directory as a download whose file name carries the current
 * timestamp. If that fails, the exception text is written to the response and status 500 is set.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class Backup 
{
	static protected final DateFormat df = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss");

	static public void doBackup(HttpServletResponse resp, Map<String, String> commands) throws IOException 
	{
		String path = "/media/archive/";
		try
		{
			// Headers and content type go out before any zip bytes, since they can no longer
			// change once the response is committed.
			resp.setHeader("Content-Disposition", new StringBuilder("attachment; filename=backup_").append(df.format(new Date())).append(".zip").toString());
			resp.setContentType("application/zip");
			resp.setStatus(200);
			FileUtils.zip(new File(path), resp.getOutputStream());
		}
		catch(Throwable th)
		{
			System.out.println("ScheppServlet Backup ERROR");
			th.printStackTrace();
			resp.getOutputStream().write(th.toString().getBytes());
			resp.setStatus(500);
		}
	}
}
