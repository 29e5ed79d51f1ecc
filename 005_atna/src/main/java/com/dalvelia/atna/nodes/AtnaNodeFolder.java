/*
 * Writes each published message to its own XML file named by the event id, inside a folder named
 * by the text after "://" in the URL. If that folder path contains %y, each publish replaces %y,
 * %m and %d with the current year, month and day. It then creates the folder tree before writing.
 */
package com.dalvelia.atna.nodes;

import com.dalvelia.atna.message.Event;
import com.dalvelia.config.IConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AtnaNodeFolder extends AtnaNode 
{
	public static class Constr implements IAtnaNodeConstr
	{
		@Override public AtnaNode create(String url, IConfig cfg) {return new AtnaNodeFolder(url);}
	}
		
	protected String folderName;
	protected boolean dated;
	
	protected AtnaNodeFolder(String url)
	{
		try
		{
			String fileName = url.substring(url.indexOf("://")+"://".length());
			this.folderName = fileName+File.separator;
			// Only %y turns on substitution; a path holding %m or %d but no %y keeps them as
			// literal text.
			this.dated = folderName.contains("%y");
		}
		catch(Throwable th) {th.printStackTrace();}
	}
	
	protected static final SimpleDateFormat fmYear = new SimpleDateFormat("yyyy");
	protected static final SimpleDateFormat fmMonth = new SimpleDateFormat("MM");
	protected static final SimpleDateFormat fmDay = new SimpleDateFormat("dd");
	
	@Override
	public void publish(Event eve, String msg)
	{
		if (folderName == null) return;
		String fName = folderName;
		if (dated) {
			Date date = new Date();
			// SimpleDateFormat is not thread-safe
			synchronized(AtnaNodeFolder.class) {
				fName = fName.replace("%y", fmYear.format(date));
				fName = fName.replace("%m", fmMonth.format(date));
				fName = fName.replace("%d", fmDay.format(date));}
		}
		new File(fName).mkdirs();
		String fileName = fName+eve.getId()+".xml";
		try 
		{
			File atnaFile = new File(fileName);
	        OutputStream out = new FileOutputStream(atnaFile, true);
	        // The header is written on each publish and the stream appends, so a repeated event id
	        // puts a second header in the same file.
	        out.write(XmlFileHeader);
	        out.write(msg.getBytes(Utf8));
	        out.flush();
	        out.close();
		} 
		catch (Throwable th) {th.printStackTrace();}
	}
}
