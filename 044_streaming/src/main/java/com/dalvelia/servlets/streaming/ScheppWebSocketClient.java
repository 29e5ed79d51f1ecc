/*
 * Receives line-delimited JSON samples over a WebSocket, checks their package numbering and
 * acknowledges each message. onMessage parses every line and reads the package id from element 3
 * of its "Sync" array. It logs any gap against the expected next id, forwards the samples to the
 * IStreamingReceiverSchepp and answers with the ids it parsed. verifyOpen and verifyClosed wrap
 * connecting with retries and closing with a forced close.
 */
package com.dalvelia.servlets.streaming;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket client to receive Perpedes samples.
 * */
public class ScheppWebSocketClient extends WebSocketClient {
	
	
	/**
	 * Millisecond date format shared by all instances and fixed to UTC by the static block below.
	 */
	public static final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");
	static { df.setTimeZone(TimeZone.getTimeZone("UTC")); }
	
	/**
	 * Waits up to 10 seconds for the first connect, then makes up to five blocking reconnects 50
	 * ms apart, so at most six attempts. If all fail, or the thread is interrupted, the client is
	 * closed and a RuntimeException is thrown.
	 */
	public static void verifyOpen(ScheppWebSocketClient client, String sId) {
		try {
			int reConnect = 5;
			boolean connected = client.connectBlocking(10, TimeUnit.SECONDS);
			while (!connected && reConnect > 0) {
				System.out.println("{"+sId+"} Trying connecting to Perpedes Websocket ("+reConnect+"/5).");
				connected = client.reconnectBlocking();
				reConnect--;
				Thread.sleep(50L);
			}
			if (!connected) {
				client.close();
				System.out.println("{"+sId+"} Failed connecting to Perpedes Websocket.");
				throw new RuntimeException("Can not connect to Perpedes Websocket.");
			}
		}
		catch(InterruptedException ie) {
			client.close();
			throw new RuntimeException("Interrupted while connecting to Perpedes Websocket.");
		}
	}
	
	public static void verifyClosed(ScheppWebSocketClient client, String sId) {
		// Gives the remote side one second to close on its own before the state is checked. Errors
		// here are only printed, never thrown.
		try { Thread.sleep(1000L); } catch(Throwable th) {th.printStackTrace();}
		try {
			if (!client.isClosed()) {
				System.out.println("{"+sId+"} Perpedes did not close the websocket. Forcing close.");
				client.getConnection().closeConnection(1000, "Forcing close");
				if (!client.isClosed()) System.out.println("{"+sId+"} Still open.");
			}
		}
		catch(Throwable th) {
			th.printStackTrace();
		}
	}
	
	
	private int sessionId;
	private IStreamingReceiverSchepp receiver;
	/**
	 * -1 means no package has been seen yet; after that it holds the id expected next.
	 */
	private int nextPackageId = -1;
	
	/**
	 * Reused for every acknowledgement and cleared before each one.
	 */
	private StringBuilder sbResponse = new StringBuilder();
	
	/**
	 * \R matches any line break, including \r\n, so both line-ending styles split into samples.
	 */
	private Pattern linePattern = Pattern.compile("\\R");
	
	/**
	 * Create the client with sessionId and
	 * pass the received samples to the given receiver.
	 * 
	 * @param serverUri The url to the websocket server. Must not be null.
	 * @param sessionId Session-ID
	 * @param receiver The receiver for the samples
	 */
	public ScheppWebSocketClient(URI serverUri, int sessionId, IStreamingReceiverSchepp receiver) {
		super(serverUri);
		this.sessionId = sessionId;
		this.receiver = receiver;
	}
	
	
	/**
	 * Builds an acknowledgement such as {"Mov":[0],"Spd":[0],"Session":[7],"RID":[12,13]} for
	 * session 7 and ids 12 and 13. An empty list gives "RID":[]. A failing send is logged and
	 * dropped.
	 */
	private void sendResponseMessage(List<Integer> packageIds) {
		try {
			sbResponse.delete(0, sbResponse.length());
			sbResponse.append("{\"Mov\":[0],\"Spd\":[0],\"Session\":[");
			sbResponse.append(sessionId);
			sbResponse.append("],\"RID\":[");
			for (int i=0; i<packageIds.size(); i++) {
				sbResponse.append(packageIds.get(i));
				if (i<packageIds.size()-1) sbResponse.append(',');
			}
			sbResponse.append("]}");
			String responseMsg = sbResponse.toString();
			if (receiver.getDebugMode()) log("OUT:\n  "+responseMsg);
			send(responseMsg);
		}
		catch (RuntimeException e) {
			log("error while sending: "+e.toString());
		}
	}
	
	
	@Override
	public void onOpen( ServerHandshake handshakedata ) {
		if (receiver.getDebugMode()) log("onOpen()");
	}

	
	@Override
	public void onMessage( String message ) {
		ArrayList<JSONObject> samples = new ArrayList<JSONObject>();
		ArrayList<Integer> packageIds = new ArrayList<Integer>();
		if (receiver.getDebugMode()) log("IN:\n  "+message);
		// parse samples
		try {
			String[] lines = linePattern.split(message);
			for (String sampleString : lines) {
				// Lines that fail to parse are logged and skipped, so their ids are neither
				// checked nor acknowledged.
				if (sampleString.isEmpty()) continue;
				try {
					JSONObject sample  = new JSONObject(sampleString);
					int packageId = sample.getJSONArray("Sync").getInt(3);
					samples.add(sample);
					packageIds.add(packageId);
				}
				catch(JSONException e) {
					log("Illegal sample "+sampleString+". "+e.toString());
				}
			}
		}
		catch(Exception e) {
			log("Unexpected error while parsing message. Reason: "+e.toString());
			log("Failing message: "+message);
			e.printStackTrace();
		}
		// verify package ids
		boolean firstMessage = false;
		if (samples.size() != 0) {
			if (nextPackageId == -1) {
				// The first message with samples only seeds the expected id. Its samples are
				// acknowledged below but not forwarded.
				firstMessage = true;
				nextPackageId = packageIds.get(0);
			}
			for (int i=0; i<samples.size(); i++) {
				int id = packageIds.get(i);
				// Example: when 7 is expected and the ids are 7, 8, 11, the first two move the
				// expectation to 9. Then 11 logs the missing range [9,10] and sets the expectation
				// to 12.
				if (id == nextPackageId) nextPackageId++;
				else {
					log("ERROR: Missing packages with ids in range ["+nextPackageId+","+(id-1)+"]");
					nextPackageId = id +1; 
				}
			}
		}
		// add samples to set, send response
		if (!firstMessage) receiver.addSamples(samples);
		// Even a message with no valid sample forwards an empty list and is acknowledged with no
		// ids.
		sendResponseMessage(packageIds);
	}


	@Override
	public void onClose( int code, String reason, boolean remote ) {
		if (receiver.getDebugMode()) log("onClose("+code+","+reason+","+remote+")");
	}


	@Override
	public void onError( Exception ex ) {
		log("onError("+ex.toString()+")");
		ex.printStackTrace();
	}
	
	
	protected void log(String o) {
		System.out.println(this.getClass().getSimpleName()+": "+o);
	}

}
