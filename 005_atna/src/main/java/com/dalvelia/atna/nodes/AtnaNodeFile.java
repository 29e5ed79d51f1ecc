/*
 * Appends each published message, plus a newline, to a single file named by the text after "://"
 * in the URL. The stream is opened once in the constructor and kept for every later publish.
 * publish does nothing when opening the stream failed.
 */
package com.dalvelia.atna.nodes;

import com.dalvelia.atna.message.Event;
import com.dalvelia.config.IConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AtnaNodeFile extends AtnaNode 
{
	public static class Constr implements IAtnaNodeConstr
	{
		@Override public AtnaNode create(String url, IConfig cfg) {return new AtnaNodeFile(url);}
	}
	
	protected OutputStream out;
	
	public AtnaNodeFile(String url)
	{
		try
		{
			String fileName = url.substring(url.indexOf("://")+"://".length());	
			File atnaFile = new File(fileName);
			// The XML header is written only when this call created the file, so reopening an
			// existing file appends without a second header.
			boolean created = atnaFile.createNewFile();
	        out = new FileOutputStream(atnaFile, true);
	        if (created) out.write(XmlFileHeader);
		}
		catch(Throwable th) {th.printStackTrace();}
	}
	@Override
	public void publish(Event eve, String msg)
	{
		if (out == null) return;
		try 
		{
			out.write(msg.getBytes(Utf8));
			out.write("\n".getBytes(Utf8));
	        out.flush();
		} 
		catch (Throwable th) {th.printStackTrace();}
	}

}
