package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.ihe.service.IheService;
import com.dalvelia.ihe.service.IheServiceConstr;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The WADO move service of the DICOM proxy, configured by "ihe.wadomove": the calling AE title
 * of its moves ("aet", when the request names none) and whether it answers in plain text
 * ("tianiMsg").
 */
public class WadoMove implements IheService
{
	public static class Constr implements IheServiceConstr
	{
		@Override
		public IheService create()
		{
			IConfig ihe = ConfigAccess.getConfig(EventManager.getInstance("ADMIN")).getConfig("ihe");
			IConfig cfg = ihe != null ? ihe.getConfig("wadomove") : null;
			if (cfg == null) return null;
			WadoMove wm = getInstance();
			wm.aet = cfg.get("aet", "DALVELIA");
			wm.tianiMsg = cfg.getBoolean("tianiMsg", false);
			return wm;
		}
	}

	protected static final WadoMove instance = new WadoMove();

	public static WadoMove getInstance()
	{
		return instance;
	}

	protected final MoveFeedbackRegistry feedbackRegistry = new MoveFeedbackRegistry();
	protected String aet;
	protected boolean tianiMsg;
	/**
	 * Runs the tasks with feedback; null while the service takes no tasks.
	 */
	protected ExecutorService executor;

	@Override
	public synchronized void start()
	{
		executor = Executors.newCachedThreadPool();
	}

	@Override
	public synchronized void pause()
	{
		if (executor != null) executor.shutdown();
	}

	@Override
	public synchronized void force()
	{
		if (executor != null) executor.shutdownNow();
	}

	@Override
	public synchronized void stop()
	{
		if (executor != null) executor.shutdownNow();
		executor = null;
	}

	public MoveFeedbackRegistry getFeedbackRegistry()
	{
		return feedbackRegistry;
	}

	public boolean isTianiMsg()
	{
		return tianiMsg;
	}

	protected synchronized void checkRunning() throws WadoMoveException
	{
		if (executor == null || executor.isShutdown()) throw new WadoMoveException("WADO move service is not running");
	}

	/**
	 * Moves at once; the transfer status as message.
	 */
	public JSONObject scheduleTask(MoveTask tsk) throws WadoMoveException
	{
		checkRunning();
		return new WadoMoveHandler(aet).move(tsk);
	}

	/**
	 * Moves on its own; the task's feedback tells how far it got.
	 */
	public synchronized void asyncTask(final MoveTask tsk) throws WadoMoveException
	{
		checkRunning();
		executor.execute(() -> {
			try {
				new WadoMoveHandler(aet).move(tsk);
			}
			catch (WadoMoveException e) {
				tsk.getFeedback().finished(false, e.getMessage());
			}
		});
	}
}
