/*
 * Fills a study tree on screen as needed: it queries series for studies, queries instances for
 * series and loads preview images. It sends one request at a time, and only for rows the handlers
 * report inside the visible band of relWig. Callers enrol work into three queues between begin()
 * and end(); start() launches a single chain in which each finished request calls checkSchedule()
 * to pick the next visible task. Preview image tasks are served before series tasks, and series
 * tasks before study tasks. When no queued task is visible, the chain stops until another start()
 * arrives, for example from a scroll.
 */
package com.dalvelia.web.app.dcm.client.portal;

import com.google.gwt.event.dom.client.ErrorEvent;
import com.google.gwt.event.dom.client.ErrorHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.dcm.client.portal.studies.EntryStudy;
import com.dalvelia.web.app.dcm.client.query.login.Login;
import com.dalvelia.web.app.dcm.client.query.prev.Previews;
import com.dalvelia.web.app.dcm.client.query.prev.WadoRequest;
import com.dalvelia.web.app.dcm.client.query.qido.IQidoParam;
import com.dalvelia.web.app.dcm.client.query.qido.QidoRequest;
import com.dalvelia.web.lib.portal.client.model.Instance;
import com.dalvelia.web.lib.portal.client.model.InstanceSortImgNr;
import com.dalvelia.web.lib.portal.client.model.Series;
import com.dalvelia.web.lib.portal.client.model.SeriesSortDate;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.model.TokenInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TreeFiller
{
	/**
	 * True while a chain is running. start() sets it, and checkSchedule() clears it only when no
	 * queued task is visible, so work enrolled during a running chain just joins the queues.
	 */
	protected boolean schedulingInProgress = false;
	protected List<StudyTask>  studyTasks;
	protected List<SeriesTask> seriesTasks;
	protected List<TokenTask>  tokenTasks;
	protected FlowPanel relWig;

	public TreeFiller(FlowPanel relWig)
	{
		this.relWig = relWig;
	}

	/**
	 * Must be called before enrolling, because the enrol methods ignore work while the queues are
	 * null; creating new lists also drops any tasks left from an earlier session.
	 */
	public void begin()
	{
		schedulingInProgress = false;
		studyTasks  = new LinkedList<StudyTask> ();
		seriesTasks = new LinkedList<SeriesTask>();
	    tokenTasks  = new LinkedList<TokenTask> ();
	}

	/**
	 * Queues only studies whose series list is still null, so studies already filled are not
	 * queried again, then starts the chain if it is idle.
	 */
	public void enroleStudies(List<EntryStudy<?>> stysUi)
	{
		if (studyTasks == null)
			return;

		for (int i=0; i < stysUi.size(); i++)
		{
			EntryStudy<?> styUi = stysUi.get(i);
			if (styUi.getStudy().getSeries() == null)
				studyTasks.add(new StudyTask(styUi.getStudy(), styUi));
		}
		start();
	}

	public void enroleSeries(Study sty, Series ser, ITreeFillerQueryHandler handler)
	{
		if (seriesTasks == null)
			return;

		// A series whose instances are already loaded is not queued, but start() still runs so
		// pending visible work proceeds.
		if (ser.getInstances() == null)
			seriesTasks.add(new SeriesTask(sty, ser, handler));
		start();
	}

	public void enroleToken(TokenInfo tok, Series ser, ITreeFillerTokenHandler handler)
	{
		if (tokenTasks == null)
			return;

		tokenTasks.add(new TokenTask(tok, ser, handler));
		start();
	}

	public void start()
	{
		// Only one scheduling chain runs at a time
		if (schedulingInProgress)
			return;
		else
			schedulingInProgress = true;

		checkSchedule();
	}

	/**
	 * Afterwards checkSchedule sees null queues, so callbacks of requests still in flight end the
	 * chain and reset the flag instead of scheduling more.
	 */
	public void end()
	{
		studyTasks  = null;
		seriesTasks = null;
	    tokenTasks  = null;
	}

	protected void checkSchedule()
	{
		if (checkSchedule(tokenTasks ))
			return;

		if (checkSchedule(seriesTasks))
			return;

		if (checkSchedule(studyTasks ))
			return;

		schedulingInProgress = false;
	}

	/**
	 * Takes the first task in list order whose handler reports it inside the band, removes it and
	 * fires it after a 10 ms timer delay; tasks off screen stay queued for a later pass. For
	 * example, with relWig at absolute top 120 and height 600 the band runs from 120 to 720.
	 * Returns false for a null or empty list or when nothing is visible, so the caller tries the
	 * next queue.
	 */
	protected boolean checkSchedule(List<? extends Task> tasks)
	{
		if (tasks == null || tasks.isEmpty())
			return false;

		int fromY = relWig.getAbsoluteTop();
		int toY   = relWig.getAbsoluteTop() + relWig.getOffsetHeight();

		for (Iterator<? extends Task> itr = tasks.iterator(); itr.hasNext(); )
		{
			Task task = itr.next();
			if (task.isOnScreen(fromY, toY))
			{
				itr.remove();
				task.schedule(10);
				return true;
			}
		}
		return false;
	}

	/**
	 * Each task is a GWT Timer whose run() issues one request, and the callback of that request
	 * drives the next checkSchedule().
	 */
	protected abstract class Task extends Timer
	{
		public abstract boolean isOnScreen(int fromY, int toY);
	}

	// *************************************************************************
	// Study / Series level Query
	// *************************************************************************

	protected class StudyTask extends Task
	{
		protected ITreeFillerQueryHandler han;
		protected Study sty;

		public StudyTask(Study sty, ITreeFillerQueryHandler han)
		{
			this.sty = sty;
			this.han = han;
		}

		public boolean isOnScreen(int fromY, int toY)
		{
			return han.isOnScreen(fromY, toY);
		}

		/**
		 * Requests the series level of the study with an empty parameter list, and StudyCallback
		 * stores the result on the same Study object.
		 */
		public void run()
		{
			List<IQidoParam> params = new ArrayList<IQidoParam>();
			QidoRequest.requestSerLvl(sty.getUid(), sty.getRetrieveLocationUid(), params,
					new StudyCallback(sty, han));
		}

		public String toString()
		{
			return "SeriesTask: " + sty;
		}
	}

	protected class StudyCallback implements RequestCallback
	{
		protected ITreeFillerQueryHandler han;
		protected Study sty;

		public StudyCallback(Study sty, ITreeFillerQueryHandler han)
		{
			this.sty = sty;
			this.han = han;
		}

		/**
		 * On 200 it parses the body as a JSON array of series, sorts them with
		 * SeriesSortDate(false), stores them on the study and tells the handler to refresh. 401
		 * and 403 are reported as access forbidden and this callback is passed to Login.login;
		 * status 0 is reported as a lost connection. Every branch ends in checkSchedule() so the
		 * chain continues after a failure.
		 */
		public void onResponseReceived(Request request, Response response)
		{
			if (response.getStatusCode() == 200)
			{
				JSONArray           sers = JSONParser.parseStrict(response.getText()).isArray();
				List<Series> sorted = new ArrayList<Series>(sers.size());
				for (int i=0; i < sers.size(); i++)
					sorted.add(new Series(sers.get(i).isObject()));

				Collections.sort(sorted, new SeriesSortDate(false));

				sty.setSeries(sorted);
				han.setUpdated();
			}
			else if (response.getStatusCode() == 403 || response.getStatusCode() == 401)
			{
				han.setError("Access forbidden.", "");
				Login.login(this);
			}
			else if (response.getStatusCode() == 0)
				han.setError("Connection to server lost.", "");
			else
				han.setError(response.getStatusText(), response.getText());

			checkSchedule();
		}

		/**
		 * Transport errors also call checkSchedule, so the chain moves on to the next visible
		 * task.
		 */
		public void onError(Request request, Throwable exception)
		{
			han.setError(exception.toString(), "");
			checkSchedule();
		}
	}

	// *************************************************************************
	// Instance level Query
	// *************************************************************************

	protected class SeriesTask extends Task
	{
		protected ITreeFillerQueryHandler han;
		protected Study sty;
		protected Series ser;

		public SeriesTask(Study sty, Series ser, ITreeFillerQueryHandler han)
		{
			this.sty = sty;
			this.ser = ser;
			this.han = han;
		}

		public boolean isOnScreen(int fromY, int toY)
		{
			return han.isOnScreen(fromY, toY);
		}

		public void run()
		{
			List<IQidoParam> params = new ArrayList<IQidoParam>();
			QidoRequest.requestInsLvl(sty.getUid(), ser.getUid(), sty.getRetrieveLocationUid(),
					params, new SeriesCallback(sty, ser, han));
		}

		public String toString()
		{
			return "SeriesTask: " + ser;
		}
	}

	protected class SeriesCallback implements RequestCallback
	{
		protected ITreeFillerQueryHandler han;
		protected Study sty;
		protected Series ser;

		public SeriesCallback(Study sty, Series ser, ITreeFillerQueryHandler han)
		{
			this.sty = sty;
			this.ser = ser;
			this.han = han;
		}

		/**
		 * Uses the same status handling as StudyCallback. On 200 it stores the instances sorted by
		 * InstanceSortImgNr(true), then, if the handler offers a token handler, enrols up to
		 * Previews.maxSeriesPreviews() preview tokens from the series.
		 */
		public void onResponseReceived(Request request, Response response)
		{
			if (response.getStatusCode() == 200)
			{
				JSONArray           insts = JSONParser.parseStrict(response.getText()).isArray();
				List<Instance> sorted = new ArrayList<Instance>(insts.size());
				for (int i=0; i < insts.size(); i++)
					sorted.add(new Instance(insts.get(i).isObject()));

				Collections.sort(sorted, new InstanceSortImgNr(true));
				ser.setInstances(sorted);
				han.setUpdated();

				ITreeFillerTokenHandler tokHan = han.getTokenHandler();
				if (tokHan != null)
				{
					Iterator<TokenInfo> itr = ser.tokenInfoIterator(sty);
					// Tokens are enrolled while the chain runs, so start() returns at once, and
					// the checkSchedule() below picks the token queue first. With a limit of 5 and
					// 8 tokens, only the first 5 are queued.
					for (int count=0;
								itr.hasNext() && count < Previews.maxSeriesPreviews();
								 count++)
						enroleToken(itr.next(), ser, tokHan);
				}
			}
			else if (response.getStatusCode() == 403 || response.getStatusCode() == 401)
			{
				han.setError("Access forbidden.", "");
				Login.login(this);
			}
			else if (response.getStatusCode() == 0)
				han.setError("Connection to server lost.", "");
			else
				han.setError(response.getStatusText(), response.getText());

			checkSchedule();
		}

		public void onError(Request request, Throwable exception)
		{
			han.setError(exception.toString(), "");
			checkSchedule();
		}
	}

	// *************************************************************************
	// Image request
	// *************************************************************************

	protected class TokenTask extends Task
	{
		protected ITreeFillerTokenHandler han;
		protected Series ser;
		protected TokenInfo  tok;

		public TokenTask(TokenInfo tok, Series ser, ITreeFillerTokenHandler han)
		{
			this.tok = tok;
			this.ser = ser;
			this.han = han;
		}

		public boolean isOnScreen(int fromY, int toY)
		{
			return han.isOnScreen(fromY, toY);
		}

		/**
		 * Builds the WADO image request at the token's width and height and gives the callback
		 * both to the request and to the image's error handler. The image is added to the handler
		 * immediately, and the callback continues the chain when a response, load or error
		 * arrives.
		 */
		public void run()
		{
			TokenCallback callback = new TokenCallback();
			Image img = WadoRequest.requestInsImage(tok.getStyUid(), tok.getSerUid(),
					tok.getInsUid(), tok.getFraNr(), tok.getCls(),
					ser.getRetrieveLocationUid(), ser.getRetrieveUrl(),
					tok.getWidth(), tok.getHeight(),
					callback);
			img.addErrorHandler(callback);

			img.setPixelSize(tok.getWidth(), tok.getHeight());
			han.addToken(tok, img);
		}

		public String toString()
		{
			return "TokenTask: " + ser;
		}
	}

	/**
	 * A response, an image load or an error moves the schedule forward, so a failed image does
	 * not stop the chain.
	 */
	protected class TokenCallback implements RequestCallback, LoadHandler, ErrorHandler
	{
		public void onResponseReceived(Request request, Response response)
		{
			checkSchedule();
		}

		public void onError(Request request, Throwable exception)
		{
			checkSchedule();
		}

		public void onLoad(LoadEvent event)
		{
			checkSchedule();
		}

		public void onError(ErrorEvent event)
		{
			checkSchedule();
		}
	}
}
