/*
 * Sends each message over TLS to the URL's host and port as a syslog-style record. The constructor
 * parses the URL and builds a socket factory from the "ksLoc" and "ksPwd" keystore settings. If
 * that fails, it falls back to the platform default factory, then records the process id. publish
 * builds a header from the event, appends the XML header and the message, and writes them with a
 * length prefix on a new socket.
 */
package com.dalvelia.atna.nodes;

import com.dalvelia.atna.message.Event;
import com.dalvelia.config.IConfig;
import com.dalvelia.utils.https.HttpsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public class AtnaNodeServer extends AtnaNode 
{
	public static class Constr implements IAtnaNodeConstr
	{
		@Override public AtnaNode create(String url, IConfig cfg) {return new AtnaNodeServer(url,cfg);}
	}
	
	protected URL url;
	protected SSLSocketFactory ssl;
	protected String processId;
	
	public AtnaNodeServer(String url, IConfig cfg)
	{
		try {this.url = new URL(url);}
		catch(MalformedURLException e) {e.printStackTrace();}
		
		try
		{
			// If either setting is missing or the keystore cannot be loaded, the catch only prints
			// a warning and ssl stays null for the fallback below.
			String crtPwd = cfg.getString("ksPwd");
			String crtPath = cfg.getString("ksLoc");
			File crtFile = new File(crtPath);
			ssl = HttpsUtils.createFactory(crtFile, crtPwd);
		}
		catch(Exception e) {System.out.println("Warning no SSL Certificate specified for ATNA connection to "+url);}
		
		try
		{
			if (ssl == null) ssl = (SSLSocketFactory) SSLSocketFactory.getDefault(); 
		}
		catch (Exception xe) {xe.printStackTrace();}
		
		// runtime name is usually "pid@host"
		this.processId = ManagementFactory.getRuntimeMXBean().getName();
		if (processId != null) {
			int idx = processId.indexOf('@');
			// Keeps the part before '@', so "1234@host" becomes "1234"; a name with no '@' is used
			// as it is.
			if (idx >= 0) processId = processId.substring(0, idx);
		}
	}
	
	@Override
	public void publish(Event eve, String msg)
	{
		if (url == null) return;
		
        // The priority is facility times 8 plus severity, so facility 10 with severity 5 gives 85.
        int status = eve.getFacility() * 8 + eve.getSeverity();
        int version = 1;
        StringBuilder buf = new StringBuilder();
        buf.append("<");
        buf.append(status);
        buf.append(">");
        buf.append(version);
        buf.append(" ");
        buf.append(eve.getDateRfc());
        buf.append(" ");
        buf.append("DALVELIA-SERVER");
        buf.append(" ");
        buf.append("DALVELIA");
        buf.append(" ");
        buf.append(processId);
        buf.append(" ");
        buf.append("IHE+RFC-3881");
        buf.append(" - ");
        String tcpHeader = buf.toString();

        byte[] h = tcpHeader.getBytes(Utf8);
        byte[] x = XmlFileHeader;
        byte[] m = msg.getBytes(Utf8);
        // len counts bytes, not characters, across all three parts, and it is the count sent ahead
        // of the frame.
        int len = h.length + x.length + m.length;
        
        try
        {
          ByteArrayOutputStream by = new ByteArrayOutputStream(len);
          by.write(h);
          by.write(x);
          by.write(m);
          byte[] c = by.toByteArray();
          
          InetAddress adr = InetAddress.getByName(url.getHost());
          // A socket is opened for each message; url.getPort() gives -1 when the URL has no
          // explicit port.
          Socket sock = ssl.createSocket(adr, url.getPort());
          OutputStream out = sock.getOutputStream();
          // octet-counting framing: length prefix followed by the message
          out.write((len+" ").getBytes());
          out.write(c);
          out.flush();
	      out.close();
        }
        catch(Throwable t) {t.printStackTrace();}
	}
}
