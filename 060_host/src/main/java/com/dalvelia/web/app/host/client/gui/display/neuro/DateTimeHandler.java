/*
 * Keeps a pair of date and time text fields in step with a time offset into recorded data. init
 * stores the acquisition start and the latest allowed offset, update writes an offset into the
 * fields, and onChange parses the fields, clamps the result and sends a "time.set" event. Pasted
 * text is parsed leniently and applied through onChange, and the last valid texts are restored
 * when parsing fails.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.Timer;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.Date;
import java.util.logging.Level;

public class DateTimeHandler implements ChangeHandler, NeuroText.PasteListener {
	private String destination;
	private NeuroText txtDate, txtTime;
	private long dataAcqTimeMillis, maxTimeMillis;
	private String lastValidDateStr, lastValidTimeStr;

	private Date tmpDate = new Date();
	/**
	 * Date pattern, a space, then time pattern, matching the text that onChange builds from both
	 * fields.
	 */
	public static final DateTimeFormat fmt = DateTimeFormat.getFormat(
			TimeLinePanel.dateFmt.getPattern()+" "+TimeLinePanel.timeFmt.getPattern());

	public DateTimeHandler(String destination, NeuroText txtDate, NeuroText txtTime) {
		this.destination = destination;
		this.txtDate = txtDate;
		this.txtTime = txtTime;
		txtDate.setPasteListener(this);
		txtTime.setPasteListener(this);
	}

	public void init(long dataAcqTimeMillis, long dataLengthMillis, long viewWidthMillis) {
		this.dataAcqTimeMillis = dataAcqTimeMillis;
		// Latest start offset at which a full view still fits: 60000 ms of data with a 10000 ms
		// view gives 50000, and a view longer than the data gives 0.
		maxTimeMillis = dataLengthMillis-viewWidthMillis;
		if( maxTimeMillis < 0 )
			maxTimeMillis = 0;
		storeLastValidTexts();
	}

	public void update(long t) { // time is relative to start of data
		tmpDate.setTime(t+dataAcqTimeMillis);
		txtDate.setText(TimeLinePanel.dateFmt.format(tmpDate));
		txtTime.setText(TimeLinePanel.timeFmt.format(tmpDate));
		storeLastValidTexts();
	}

	public void storeLastValidTexts() {
		lastValidDateStr = txtDate.getText();
		lastValidTimeStr = txtTime.getText();
	}

	@Override
	public void onChange(ChangeEvent event) {
		try {
			Date date = fmt.parse(txtDate.getText()+" "+txtTime.getText());
			long t = date.getTime();
			t -= dataAcqTimeMillis; // time relative to start of data
			boolean updateText = false;
			// Out-of-range times are clamped and written back, so the fields show the time
			// actually sent.
			if( t < 0 ) { t = 0; updateText = true; }
			if( t > maxTimeMillis ) { t = maxTimeMillis; updateText = true; }
			if( updateText )
				update(t);

			IEvent e = EventManager.getInstance().createEvent("time.set");
			e.setDestination(destination);
			e.setDiscardInfo(EventDiscardInfo.Single);
			e.setPayload(new JSONString(t+""));
			e.sendAsync();
		}
		catch(Exception e) {
			log(e);
			txtDate.setText(lastValidDateStr);
			txtTime.setText(lastValidTimeStr);
		}
	}

	@Override
	public void onPaste(NeuroText src, String txt) {
		// Tries the pasted text as a full date and time, then as a time with the last valid date,
		// then as a date with the last valid time. If none of these parses, the last valid texts
		// are used.
		String dateStr = lastValidDateStr, timeStr = lastValidTimeStr;
		Date date = null;
		if( date == null ) {
			try { date = fmt.parse(txt); }
			catch(Exception e) {}
		}
		if( date == null ) {
			try { date = fmt.parse(lastValidDateStr+" "+txt); }
			catch(Exception e) {}
		}
		if( date == null ) {
			try { date = fmt.parse(txt+" "+lastValidTimeStr); }
			catch(Exception e) {}
		}
		if( date != null ) {
			try {
				dateStr = TimeLinePanel.dateFmt.format(date);
				timeStr = TimeLinePanel.timeFmt.format(date);
			}
			catch(Exception e) {}
		}
		final String newDateStr = dateStr, newTimeStr = timeStr;
		// The timer runs after the current paste event is handled, then applies the texts through
		// onChange, which sends the event.
		Timer timer = new Timer() {
			@Override
			public void run() {
				txtDate.setText(newDateStr);
				txtTime.setText(newTimeStr);
				DateTimeHandler.this.onChange(null);
			}
		};
		timer.schedule(10);
	}

	public void copyToClipboard() {
		String s = txtDate.getText()+" "+txtTime.getText();
		setClipboardText(s);
	}

	/**
	 * Uses window.clipboardData when present; otherwise it copies through a temporary textarea and
	 * execCommand('copy').
	 */
	private static native boolean setClipboardText(String text) /*-{
		if( !$wnd.clipboardData ) {
			var doc = $wnd.document;
			var el = doc.createElement('textarea');
			el.value = text;
			doc.body.appendChild(el);
			el.select();
			var ok = doc.execCommand('copy');
			doc.body.removeChild(el);
			return ok;
		}
		return $wnd.clipboardData.setData('Text', text);
	}-*/;

	protected void log(Object o) {
		ConsoleLog.log(Level.SEVERE, "DateTimeHandler: "+o);
	}

}
