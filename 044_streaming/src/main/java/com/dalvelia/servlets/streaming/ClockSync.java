/*
 * Compares the local clock with time samples from a perpedes websocket feed and, when the two
 * differ, sets the OS clock with sudo date. PerpedesSync.assureSyncThread looks up the websocket
 * endpoint through an ADMIN event and starts one shared sync thread. Each later call keeps that
 * thread alive, and the thread fills a ten-slot ring of offsets. readPerpedesDate adds the
 * averaged offset to the local time, and syncClock writes that result with writeOSDate. The flags
 * availOSDate and availPerpedes turn off further attempts after the first failure.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.file.FileUtils;

import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ClockSync 
{
	/**
	 * Matches the output format of date -R. It is used under synchronized because SimpleDateFormat
	 * keeps mutable state.
	 */
	static protected final SimpleDateFormat dfRead = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	static protected final int eventAccessStream = EventManager.getEventId("accessStream");

	/**
	 * OS date access is tried only off Windows; any later read or write failure clears it for the
	 * rest of the process.
	 */
	static protected boolean availOSDate = !System.getProperty("os.name").startsWith("Windows");
	static public Date readOSDate()
	{
		if(!availOSDate)
			return null;
		try
		{
			Process proc = Runtime.getRuntime().exec("date -R");
			InputStream in = proc.getInputStream();
			// The output of date -R is read in full and then parsed; a parse failure also lands in
			// the catch and turns off OS date access.
			byte[] buf = FileUtils.readFile(in);
			in.close();
			String dateStr = new String(buf);
			synchronized(dfRead)
			{
				return dfRead.parse(dateStr);
			}
		}
		catch(Throwable th)
		{
			th.printStackTrace();
			availOSDate = false;
			return null;
		}
	}
	
	static protected final SimpleDateFormat dfWrite = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
	/**
	 * Returns null on success, or a message when the OS date is unavailable or the command throws;
	 * the command's output is only logged.
	 */
	static public String writeOSDate(Date date)
	{
		if(!availOSDate)
			return "Not available";
		try
		{
			// The arguments go as an array, so the formatted date, spaces included, reaches date
			// as a single argument.
			String[] cmd = new String[]{"sudo", "date", "--set", dfWrite.format(date)};
			Process proc = Runtime.getRuntime().exec(cmd);
			InputStream in = proc.getInputStream();
			byte[] buf = FileUtils.readFile(in);
			in.close();
			System.out.println("CMD ret: " + new String(buf));
			return null;
		}
		catch(Throwable th)
		{
			th.printStackTrace();
			availOSDate = false;
			return new String(th.getMessage());
		}
	}
	
	/**
	 * Set to false when the receiver lookup reports failure; after that, every sync and every read
	 * returns early.
	 */
	static protected boolean availPerpedes = true;
	/**
	 * The single running PerpedesSync, guarded by PerpedesSync.class; it is reset to null when the
	 * thread ends or fails to connect.
	 */
	static protected PerpedesSync syncThread;

	static public Date readPerpedesDate()
	{
		if(!availPerpedes)
			return null;
		// Each read also renews the sync thread's keep-alive, so regular polling keeps the
		// websocket open.
		PerpedesSync.assureSyncThread();
		if(syncThread == null)
			return null;
		if(!syncThread.isAvgValid())
			return null;
		Date now = new Date();
		// Example: an average offset of 1500 ms means the remote clock is 1.5 s ahead, so the
		// result is the local time plus 1500 ms.
		return new Date(now.getTime() + syncThread.getAvgValue());
	}

	static public void syncClock()
	{
		if(!availPerpedes)
		{
			System.out.println("Clock sync: Perpedes not available. (abort)");
			return;
		}
		PerpedesSync.assureSyncThread();
		// wait 2 seconds for sync thread
		try { Thread.sleep(2000); } catch(Throwable e){}
		
		// A thread started only just now may not have ten samples yet; readPerpedesDate then
		// returns null and the sync aborts.
		Date timePerpedes = readPerpedesDate(), 
			timeLocal = new Date();
		if(timePerpedes == null)
		{
			System.out.println("Clock sync: No valid time form Perpedes. (abort)");
			return;
		}
		long diff = Math.abs(timePerpedes.getTime() - timeLocal.getTime());
		// Offsets under 20 ms are ignored; for example, a remote clock 15 ms ahead leaves the OS
		// clock unchanged.
		if(diff < 20)
		{
			System.out.println(new StringBuilder("Clock sync: Difference in time too short: ").append(diff).append("ms. (abort)").toString());
			return;
		}
		// ScheppWebSocketClient.df is also used when samples are parsed, so formatting holds its
		// lock as well.
		synchronized(ScheppWebSocketClient.df)
		{
			System.out.println(new StringBuilder("Clock sync: Setting current Server time (")
				.append(ScheppWebSocketClient.df.format(timeLocal))
				.append(") to ")
				.append(ScheppWebSocketClient.df.format(timePerpedes)).toString());
		}
		String ret = writeOSDate(timePerpedes);
		if(ret != null)
		{
			System.out.println(new StringBuilder("Clock sync: Setting time failed:").append(ret).append(". (failed)").toString());
			return;
		}
		
		System.out.println(new StringBuilder("Clock sync: Setting time success:").append(new Date().toString()).toString());
	}
	
	/**
	 * Holds a websocket to the receiver as a sample listener and averages the remote-minus-local
	 * offset of each single-sample batch. The thread closes the socket once no notify has arrived
	 * within Timeout.
	 */
	static protected class PerpedesSync extends Thread implements IStreamingReceiverSchepp
	{
		public static void assureSyncThread()
		{
			if(!availPerpedes)
				return;
			
			// The class lock makes check-and-create atomic, so concurrent callers cannot both
			// start a thread; an existing thread just has its keep-alive renewed.
			synchronized(PerpedesSync.class)
			{
				if(syncThread != null)
				{
					syncThread.notifyTimeout();
					return;
				}
			
				EventManager man = EventManager.getInstance("ADMIN");
				IEvent query = man.createEvent(eventAccessStream);
				query.setDestination(null, "receiver.schepp");
				query.setPayload(Collections.emptyMap());
				IResultInfo res = query.sendSync();
				// The reply carries s for status, r for the failure reason, and c holding Host
				// plus Port and Session arrays, of which only the first entries are used.
				JSONObject jsonResponse = (JSONObject)res.get("scheppreceiver");

				if(!"success".equals(jsonResponse.get("s")))
				{
					// disables all further sync attempts
					availPerpedes = false;
					System.out.println(new StringBuilder("Clocksync failed: ").append(jsonResponse.get("r")).toString());
					return;
				}
				JSONObject c = jsonResponse
						.getJSONObject("c");
				String wsHost = c.getString("Host");
				int wsPort = c.getJSONArray("Port").getInt(0);
				int wsSession = c.getJSONArray("Session").getInt(0);
				// If building the URI or constructing the thread fails, syncThread stays null, so
				// the next call tries again.
				try 
				{
					URI websocketURI = new URI(String.format("ws://%s:%d", wsHost, wsPort));
					syncThread = new PerpedesSync(websocketURI, wsSession);
					syncThread.start();
				} catch (Throwable th) 
				{
					th.printStackTrace();
				}
			}
		}

		/**
		 * Keep-alive window in ms: the loop checks every 5 s and ends once 5 s have passed without
		 * a notifyTimeout.
		 */
		protected static final long Timeout = 5000;
		
		long lastNotify;
		ScheppWebSocketClient websocket = null;
		
		public PerpedesSync(URI websocketURI, int wsSession)
		{
			lastNotify = System.currentTimeMillis();
			websocket = new ScheppWebSocketClient(
					websocketURI, 
					wsSession, 
					this);
			websocket.setConnectionLostTimeout(0);
		}

		@Override
		public void run() 
		{
			try
			{
				// If opening fails, the shared reference is cleared so a later assureSyncThread
				// can retry, and the error is rethrown to end this thread.
				ScheppWebSocketClient.verifyOpen(websocket, "ClockSync");
			}
			catch(Throwable th)
			{
				websocket = null;
				synchronized(PerpedesSync.class)
				{
					syncThread = null;
				}
				throw th;
			}
			System.out.println("ClockSync: Perpedes sync started.");
			long currTime = System.currentTimeMillis();
			// With lastNotify L and no further notify, one 5000 ms sleep puts currTime at or past
			// L+5000 and the loop ends; the socket therefore lives about 5 to 10 s after the last
			// notify.
			while(lastNotify + Timeout > currTime)
			{
				try { Thread.sleep(Timeout); } catch(Throwable e){}
				currTime = System.currentTimeMillis();
			}
			
			websocket.close();
			ScheppWebSocketClient.verifyClosed(websocket, "ClockSync");
			synchronized(PerpedesSync.class)
			{
				syncThread = null;
			}
			System.out.println(new StringBuilder("ClockSync: Perpedes sync finished: ")
					.append(isAvgValid() ? getAvgValue() : "not enough samples." )
					.toString());
		}

		/**
		 * Ring of the last ten offsets. avgSum keeps their total by subtracting whichever slot is
		 * overwritten, and each slot starts at zero.
		 */
		long[] avgVal = new long[10];
		int avgCnt = 0;
		long avgSum = 0;
		
		public PerpedesSync()
		{
			for(int i = 0; i < avgVal.length; i++)
				avgVal[i] = 0;
		}
		
		@Override
		public boolean getDebugMode() {
			return false;
		}

		@Override
		public void addSamples(ArrayList<JSONObject> samples) 
		{
			// Only batches of exactly one sample count; any other batch is dropped.
			if(samples == null || samples.size() != 1)
				return;
			
			long nowLocal = System.currentTimeMillis();
			JSONObject sample = samples.get(0);
			String ti = sample.getString("Ti");
			try
			{
				Date nowP = null;
				synchronized(ScheppWebSocketClient.df)
				{
					nowP = ScheppWebSocketClient.df.parse(ti);
				}
				long nowPerpedes = nowP.getTime();
				// Positive means the remote clock is ahead. Example: if the slot held 40 and the
				// new diff is 60, avgSum grows by 20.
				long diffNew = nowPerpedes - nowLocal;
				long diffOld = avgVal[avgCnt % avgVal.length];
				
				avgVal[avgCnt % avgVal.length] = diffNew;
				avgSum = avgSum - diffOld + diffNew;
				avgCnt++;
			}catch(Throwable e)
			{
			}
		}

		public void notifyTimeout() 
		{
			lastNotify = System.currentTimeMillis();
		}

		/**
		 * Becomes valid once the ring has been filled once; after that it holds the latest ten
		 * offsets.
		 */
		public boolean isAvgValid() 
		{
			if(avgCnt >= avgVal.length)
				return true;
			return false;
		}

		public long getAvgValue() 
		{
			// Integer division truncates toward zero; for example, a sum of 15 over ten slots
			// gives 1 ms.
			return avgSum / avgVal.length;
		}
	}
}
