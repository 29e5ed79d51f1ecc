/*
 * Serves an admin-only HTML status console for the session subsystem. doGet checks admin login,
 * then picks a fragment by the suffix of the path info (sessions, memory, threads, dumps, one
 * thread's stack trace, or a combined page) and writes it as the response body. Paths without
 * "CONTENT" go first to DumpManager.handleCommand and fall back to the base page that the
 * constructor loads from htmlpage.xml. Session rows come from a sorted snapshot of
 * Sessions.getRunningSessions, and their links start with the request's scheme prefix. The
 * known-thread lookup tables are static, built on first use and shared by all instances.
 */
package com.dalvelia.sessions.internal;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.servlets.LoginCheck;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionServlet extends DalveliaHttpServlet {
	
	/**
	 * Charset name used both in the Content-Type header and for URL-encoding session ids in links.
	 */
	public static final String UTF8 = "UTF-8";
	
	/**
	 * Whole HTML shell from htmlpage.xml, sent when nothing else handles the request; this and
	 * style stay null if the constructor's loading fails, since it only prints the error.
	 */
	protected String basePage;
	protected String style;
	
	/**
	 * Exact thread names and name prefixes classed as platform or container threads; both are
	 * filled on the first isKnownJavaThread call.
	 */
	protected static Set<String> knownThreads;
	protected static String[] knownThreadsPrefix;
	
	/**
	 * Orders sessions by last action, most recent first: with o1 at 1000 and o2 at 3000 the result
	 * is 2000, which is positive, so o1 sorts after o2.
	 */
	protected static class LastAccessSorting implements Comparator<SessionContext> {
		public int compare(SessionContext o1, SessionContext o2) {
			return (int) (o2.getLastAction() - o1.getLastAction());
		}
	}
	
	/**
	 * Reads htmlpage.xml with one read into a 4000-byte buffer and builds the page from the bytes
	 * actually read.
	 */
	public SessionServlet() {
		try {
			byte[] buffer = new byte[4000];
			int count = getClass().getResourceAsStream("htmlpage.xml").read(buffer);
			basePage = new String(buffer, 0, count);
			
			// extract the css style definitions, reused by the stack trace page
			style = basePage.substring(
					basePage.indexOf("<style>"), 
					basePage.indexOf("</style>") + "</style>".length()
				);
			
		} catch (Throwable th) {
			// An exception from reading the resource or from cutting out the style block is
			// printed, and the servlet is still constructed.
			th.printStackTrace();
		}
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
	throws IOException 
	{
		// Nothing further is written when LoginCheck.checkAdmin returns false.
		if (!LoginCheck.checkAdmin(req, res)) {
			return;
		}
		
		// Status, content type and default header are set before the content is chosen, so they
		// are in place even on the path where DumpManager returns an empty string and this method
		// writes no body.
		res.setStatus(HttpServletResponse.SC_OK);
		res.setContentType("text/html;charset="+UTF8);
		writeDefaultHeader(res);
		
		String content = null;
		String url = req.getRequestURL().toString();
		String prot = url.substring(0, url.indexOf(":") + 1);
		String pathInfo = req.getPathInfo();
		// A request to the servlet root has no path info; mapping it to "/" sends it to
		// DumpManager and then to the base page.
		if (pathInfo == null) {
			pathInfo = "/";
		}
		// Matching is by suffix, so "/a/CONTENT.MEMORY.ALL" is served too; a path that contains
		// CONTENT but ends with none of the names gets the combined page.
		if (pathInfo.contains("CONTENT")) {
			if (pathInfo.endsWith("CONTENT.SESSIONS")) {
				content = getSessionStatus(prot);
				
			} else if (pathInfo.endsWith("CONTENT.MEMORY.HIDDEN")) {
				content = getMemory(false);
			
			} else if (pathInfo.endsWith("CONTENT.MEMORY.ALL")) {
				content = getMemory(true);
				
			} else if (pathInfo.endsWith("CONTENT.THREADS.HIDDEN")) {
				// The token itself is passed as the subset; getRunningThreads only checks whether
				// it ends with CONTENT.THREADS.ALL.
				content = getRunningThreads("CONTENT.THREADS.HIDDEN");
				
			} else if (pathInfo.endsWith("CONTENT.THREADS.ALL")) {
				content = getRunningThreads("CONTENT.THREADS.ALL");
			
			} else if (pathInfo.endsWith("CONTENT.DUMPS.HIDDEN")) {
				content = getDumps(prot, false);
				
			} else if (pathInfo.endsWith("CONTENT.DUMPS.ALL")) {
				content = getDumps(prot, true);
				
			} else if (pathInfo.endsWith("CONTENT.TRACE")) {
				// The id query parameter must be a decimal thread id, because getStackTrace parses
				// it with Long.parseLong.
				Map<String, String> cmd = ServletUtils.parseCommands(req.getQueryString());
				String id = cmd.get("id");
				content = getStackTrace(id);
				
			} else {
				content = getContent(prot);
			}
			
		} else {
			// Null from DumpManager means it did not handle the request, so the base page is sent;
			// an empty string means it handled the response itself, so nothing is written here;
			// any other string becomes the body.
			content = DumpManager.getInstance().handleCommand(req, res);
			if (content != null) {
				if (content.length() == 0) {
					return;
				}
			} else {
				content = basePage;
			}
		}
		
		// Write failures are printed and not rethrown.
		try {
			OutputStream out = res.getOutputStream();
			BufferedOutputStream bOut = new BufferedOutputStream(out);
			bOut.write(content.getBytes());
			bOut.flush();
			out.close();
			
		} catch(Throwable th) {
			th.printStackTrace();
		}
	}
	
	/**
	 * The dumps section is requested with show set to false, so it is always empty here, and the
	 * null thread subset lists known platform threads as well.
	 */
	protected String getContent(String prot) {
		StringBuilder sb = new StringBuilder();
		sb.append("<h2>Sessions</h2>");
		sb.append(getSessionStatus(prot));
		sb.append("<h2>Memory</h2>");
		sb.append(getMemory(false));
		sb.append("<h2>Threads</h2>");
		sb.append(getRunningThreads(null));
		sb.append("<h2>Dumps</h2>");
		sb.append(getDumps(prot, false));
		return sb.toString();
	}
	
	/**
	 * Builds one table row per session from a snapshot copy, sorted newest last action first.
	 * Every session gets a Kill link; only Running and Inactive sessions also get View, Trace and
	 * Dump links, and Stopped sessions are drawn in light blue.
	 */
	protected String getSessionStatus(String prot) {
		Sessions sessions = Sessions.getInstance();
		List<SessionContext> contexts = new ArrayList<SessionContext>(
				sessions.getRunningSessions()
			);
		Collections.sort(contexts, new LastAccessSorting());
		// SimpleDateFormat is not thread-safe, so fresh instances are made on each call instead of
		// being shared by concurrent requests.
		DateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
		DateFormat formatTimeout = new SimpleDateFormat("mm:ss");
		
		StringBuilder sb = new StringBuilder();
		sb.append("<table cellspacing='6' cellpadding='2'>\n");
		sb.append("<tr>\n");
		sb.append("<td><b>Session id</b></td>\n");
		sb.append("<td><b>Creation date</b></td>\n");
		sb.append("<td><b>Last access</b></td>\n");
		sb.append("<td><b>Timeout</b></td>\n");
		sb.append("<td><b>Status</b></td>\n");
		sb.append("<td><b>Action</b></td>\n");
		sb.append("</tr>\n");
		for (int i=0; i<contexts.size(); i++) {
			SessionContext cont = contexts.get(i);
			if (cont.getSessionState() == SessionState.Stopped) {
				sb.append("<tr style='color:#80C0FF'>\n");
			} else {
				sb.append("<tr>\n");
			}
			sb.append("<td>\n");
			sb.append(escapeHtml(cont.getSessionId()));
			sb.append("</td>\n");
			sb.append("<td>\n");
			sb.append(formatDate.format(new Date(cont.getCreationTime())));
			sb.append("</td>\n");
			sb.append("<td>\n");
			sb.append(formatDate.format(new Date(cont.getLastAction())));
			sb.append("</td>\n");
			sb.append("<td>\n");
			// The timeout in milliseconds is shown as minutes and seconds of a Date, e.g. 90000
			// shows 01:30; an hour or more wraps, so 3690000 also shows 01:30.
			sb.append(formatTimeout.format(new Date(cont.getSessionTimeout())));
			sb.append("</td>\n");
			sb.append("<td>\n");
			sb.append(cont.getSessionState());
			sb.append("</td>\n");
			sb.append("<td>\n");
			// Kill posts a setSessionTimeout event with payload 0 to sessioncontroler rather than
			// stopping the session here; the id is URL-encoded so characters like & cannot break
			// the query string.
			sb.append("<a href=\"javascript:post('" + prot + "../event?sId=" + encodeParam(cont.getSessionId())
					+ "&eId=setSessionTimeout&ePayload=0&eDest=sessioncontroler')\"> ");
			sb.append("Kill");
			sb.append("</a>");
			sb.append("</td>\n");
			if (cont.getSessionState() == SessionState.Running
					|| cont.getSessionState() == SessionState.Inactive) 
			{
				sb.append("<td>\n");
				sb.append("<a href=\"" + prot + "../../renderer.html?sId=" + encodeParam(cont.getSessionId())
						+ "&disp=pg.ds&NoSize=0\" target=\"_blank\"> ");
				sb.append("View");
				sb.append("</a>");
				sb.append("</td>\n");
				sb.append("<td>\n");
				sb.append("<a href=\"" + prot + "../eventtrace?sId=" + encodeParam(cont.getSessionId())
						+ "\" target=\"_blank\"> ");
				sb.append("Trace");
				sb.append("</a>");
				sb.append("</td>\n");
				sb.append("<td>\n");
				sb.append("<a href=\"javascript:post('" + prot + "../event?sId=" + encodeParam(cont.getSessionId())
						+ "&eId=dumpData&eDest=ch.0.data.handler')\"> ");
				sb.append("Dump");
				sb.append("</a>");
				sb.append("</td>\n");
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
		
		return sb.toString();
	}
	
	/**
	 * String.valueOf turns a null id into "null". Every Java platform must support UTF-8, so the
	 * checked exception is only wrapped to satisfy the compiler.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Replaces the five HTML-special characters with entities so ids and names display as text,
	 * e.g. a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Heap figures come from Runtime and are shown in KB using integer division; Used is total
	 * minus free, e.g. a total of 512000 KB with 128000 KB free shows 384000 KB. When showAll is
	 * set, each JVM memory pool adds a row in which the first column is the pool's max minus used
	 * and the second column is blank.
	 */
	protected String getMemory(boolean showAll) {
		StringBuilder sb = new StringBuilder();
		
		long freeMemory = Runtime.getRuntime().freeMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();
		
		sb.append("<table cellspacing='6' cellpadding='2'>\n");
		sb.append("<tr>\n");
		sb.append("<td><b>Free memory</b></td>\n");
		sb.append("<td><b>Total memory</b></td>\n");
		sb.append("<td><b>Max memory</b></td>\n");
		sb.append("<td><b>Used</b></td>\n");
		sb.append("</tr>\n");
		
		sb.append("<tr>\n");
		sb.append("<td align=right>"+(freeMemory/1024)+"KB</td>\n");
		sb.append("<td align=right>"+(totalMemory/1024)+"KB</td>\n");
		sb.append("<td align=right>"+(maxMemory/1024)+"KB</td>\n");
		sb.append("<td align=right>"+((totalMemory-freeMemory)/1024)+"KB</td>\n");
		sb.append("</tr>\n");
		
		if (showAll) {
			List<MemoryPoolMXBean> mBeans = ManagementFactory.getMemoryPoolMXBeans();
			for (int i=0; i<mBeans.size(); i++) {
				MemoryPoolMXBean mBean = mBeans.get(i);
				long max = mBean.getUsage().getMax();
				long total = mBean.getUsage().getUsed();
				long free = max - total;
				
				sb.append("<tr style='color:#80C0FF'>\n");
				sb.append("<td align=right>"+(free/1024)+"KB</td>\n");
				sb.append("<td></td>\n");
				sb.append("<td align=right>"+(max/1024)+"KB</td>\n");
				sb.append("<td align=right>"+(total/1024)+"KB</td>\n");
				sb.append("<td>"+mBean.getName()+"</td>\n");
				sb.append("</tr>\n");
			}
		}
		
		sb.append("</table>\n");
		
		return sb.toString();
	}
	
	/**
	 * Climbs to the root thread group so that enumerate sees threads of every group, not only the
	 * caller's group. The array is twice activeCount because that count is only an estimate and
	 * enumerate drops threads that do not fit; unused slots stay null and are skipped below.
	 */
	protected String getRunningThreads(String subset) {
		ThreadGroup top = Thread.currentThread().getThreadGroup();
		ThreadGroup run = top;
		while ((run = top.getParent()) != null) {
			top = run;
		}
		Thread[] threads = new Thread[top.activeCount() * 2];
		top.enumerate(threads, true);
		
		List<Thread> javaThreads = new ArrayList<Thread>();
		List<Thread> critThreads = new ArrayList<Thread>();
		
		for (int i=0; i<threads.length; i++) {
			final Thread t = threads[i];
			if (t != null) {
				if (isKnownJavaThread(t)) {
					javaThreads.add(t);
				} else {
					critThreads.add(t);
				}
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("<table cellspacing='2' cellpadding='2'>\n");
		sb.append("<tr>\n");
		sb.append("<td><b>Thread name</b></td>\n");
		sb.append("<td><b>State</b></td>\n");
		sb.append("<td><b>Priority</b></td>\n");
		sb.append("<td><b>Stack</b></td>\n");
		sb.append("<td><b>Class</b></td>\n");
		sb.append("<td><b>Classloader</b></td>\n");
		sb.append("</tr>\n");
		
		// Threads not recognised as platform threads are listed first in darker blue; known ones
		// follow in light blue only when subset is null or ends with CONTENT.THREADS.ALL.
		for (int i=0; i<critThreads.size(); i++) {
			final Thread t = critThreads.get(i);
			addThreadRow(sb, t, "0080FF");
		}
		
		if (subset == null || subset.endsWith("CONTENT.THREADS.ALL")) {
			for (int i=0; i<javaThreads.size(); i++) {
				final Thread t = javaThreads.get(i);
				addThreadRow(sb, t, "80C0FF");
			}
		}
		
		sb.append("</table>\n");
		return sb.toString();
	}
	
	/**
	 * Checks the thread name against the exact-name set first and then against each prefix, e.g.
	 * "AWT-EventQueue-0" matches by prefix.
	 */
	protected boolean isKnownJavaThread(Thread thread) {
		// Both lookup tables are built in this one block, so the prefix array is set whenever the
		// name set is.
		if (knownThreads == null) {
			knownThreads = new HashSet<String>();
			knownThreads.add("Finalizer");
			knownThreads.add("AWT-Shutdown");
			knownThreads.add("AWT-Windows");
			knownThreads.add("Start Level Event Dispatcher");
			knownThreads.add("Framework Event Dispatcher");
			knownThreads.add("Worker-JM");
			knownThreads.add("KeepAlive cleaner");
			knownThreads.add("Session cleaner");
			knownThreads.add("TJWS - Http Server");
			knownThreads.add("Java2D Disposer");
			knownThreads.add("Reference Handler");
			knownThreads.add("Signal Dispatcher");
			knownThreads.add("Start Level Event Dispatcher");
			knownThreads.add("State Data Manager");
			knownThreads.add("ConsoleSocketGetter");
			knownThreads.add("Attach Listener");
			knownThreads.add("Code server listener");
			knownThreads.add("ServerSocketRefresh");
			knownThreads.add("IdleRemover");
			knownThreads.add("RMI Reaper");
			knownThreads.add("GC Daemon");
			knownThreads.add("DestroyJavaVM");
			knownThreads.add("ScannerThread");
			knownThreads.add("SubscriptionWatchDog");
			knownThreads.add("secondaryServerSocketThread");
			knownThreads.add("DefaultQuartzScheduler_QuartzSchedulerThread");
			knownThreads.add("JBossLifeThread");
			knownThreads.add("MySQL Statement Cancellation Timer");
			knownThreads.add("Reference Reaper");
			knownThreads.add("ConnectionValidator");
			knownThreads.add("Transaction Expired Entry Monitor");
			knownThreads.add("Periodic Recovery");
			knownThreads.add("management Accept");
			knownThreads.add("default Accept");
			knownThreads.add("Transaction Reaper");
			
			knownThreadsPrefix = 
				new String[] {
					"AWT-EventQueue-",
					"Acme.Utils.ThreadPool",
					"DefaultQuartzScheduler_Worker-",
					"http-0.0.0.0-",
					"RMI TCP Accept-",
					"Listener:",
					"AcceptorThread#0:",
					"TCPServer-",
					"ajp-0.0.0.0-",
					"btpool0-",
					"com.google.gwt.thirdparty",
					"default task-",
					"management task-",
					"default I/O-",
					"MSC service thread ",
					"ServerService Thread Pool",
					"management I/O-",
					"DeploymentScanner-threads - ",
					"Transaction Reaper Worker ",
					"Active Thread: Equinox Container:",
					"Start Level: Equinox Container:",
					"Refresh Thread: Equinox Container:",
					"Framework Event Dispatcher: org.eclipse.osgi.",
					"ServerDeploymentRepository-temp-threads - "
				};
		}
		final String name = thread.getName();
		
		if (knownThreads.contains(name)) {
			return true;
		}
		for (int i=0; i<knownThreadsPrefix.length; i++) {
			if (name.startsWith(knownThreadsPrefix[i])) {
				return true;
			}
		}
		if (name.startsWith("AWT-EventQueue-")) {
			return true;
		}
		if (name.startsWith("Acme.Utils.ThreadPool")) {
			return true;
		}
		
		return false;
	}
	
	protected void addThreadRow(
			StringBuilder sb, 
			final Thread t,
			final String color
		) {
		sb.append("<tr style='color:#"+color+"'>\n");
		String name = t.getName();
		// Names longer than 50 characters are cut to 50 and marked with " (...)".
		if (name.length() > 50) {
			name = name.substring(0, 50);
			name = name+" (...)";
		}
		sb.append("<td>\n");
		sb.append(escapeHtml(name));
		sb.append("</td>\n");
		sb.append("<td>\n");
		sb.append(t.getState());
		sb.append("</td>\n");
		sb.append("<td>\n");
		sb.append(t.getPriority());
		sb.append("</td>\n");
		sb.append("<td>\n");
		// The relative link resolves against the current page's path to CONTENT.TRACE, which doGet
		// routes to getStackTrace with this id.
		sb.append("<a href=\"CONTENT.TRACE?id=" + t.getId() + "\" target=\"_blank\"> trace </a>");
		sb.append("</td>\n");
		sb.append("<td>\n");
		sb.append(t.getClass());
		sb.append("</td>\n");
		sb.append("<td>\n");
		// The class loader's hash code tells loaders apart; a class loaded by the bootstrap loader
		// has a null loader and gets an empty cell.
		sb.append((t.getClass().getClassLoader() != null) ? t.getClass().getClassLoader().hashCode() : "");
		sb.append("</td>\n");
		sb.append("</tr>\n");
	}
	
	/**
	 * Builds a standalone page for one thread. It enumerates threads from the root group in the
	 * same way as getRunningThreads, searches them by id (the last match wins), and lists one
	 * frame per row as class.method (file:line), reusing the style block cut from htmlpage.xml.
	 */
	protected String getStackTrace(String id) {
		long threadId = Long.parseLong(id);
		ThreadGroup top = Thread.currentThread().getThreadGroup();
		ThreadGroup run = top;
		while ((run = top.getParent()) != null) {
			top = run;
		}
		Thread[] threads = new Thread[top.activeCount() * 2];
		top.enumerate(threads, true);
	
		Thread threadToDump = null;
		for (int i=0; i<threads.length; i++) {
			Thread t = threads[i];
			if (t != null && t.getId() == threadId) {
				threadToDump = t;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("<HTML>");
		sb.append("<HEAD>");
		sb.append("<TITLE>"+escapeHtml(threadToDump.getName())+"</TITLE>");
		sb.append(style);
		sb.append("</HEAD>");
		sb.append("<BODY>");
		sb.append("<table cellspacing='0' cellpadding='0'>\n");
		StackTraceElement[] trace = threadToDump.getStackTrace();
		for (int i=0; i<trace.length; i++) {
			final StackTraceElement t = trace[i];
			sb.append("<tr>\n");
			sb.append("<td>\n");
			sb.append(t.getClassName() + "." + t.getMethodName()
					+ " (" + t.getFileName() + ":" + t.getLineNumber() + ")");
			sb.append("</td>\n");
			sb.append("</tr>\n");
		}
		sb.append("</table>");
		sb.append("</BODY>");
		sb.append("</HTML>");
		
		return sb.toString();
	}
	
	/**
	 * Returns an empty string unless show is true; otherwise it refreshes DumpManager and lets it
	 * append its HTML, with links built from prot.
	 */
	protected String getDumps(String prot, boolean show) {
		if (!show) {
			return "";
		}
		
		StringBuilder s = new StringBuilder();
		DumpManager dm = DumpManager.getInstance();
		dm.update();
		dm.getHtml(prot, s);
		return s.toString();
	}
	
    /**
     * On servlet shutdown, sends a killAllSessions event to sessioncontroler through the ADMIN
     * event manager before the parent cleanup runs; sendAsync means this method does not wait for
     * the sessions to stop.
     */
    public void destroy() {
    	System.out.println("SessionServlet.destroy called ...");
    	
    	IEvent e = EventManager
    			.getInstance("ADMIN")
    			.createEvent(EventManager.getEventId("killAllSessions"));
    	e.setDestination(null, "sessioncontroler");
    	e.sendAsync();
    	
		super.destroy();
	}
}
