package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The feedbacks of the latest move tasks (at most MaxFeedbacks), oldest first.
 */
public class MoveFeedbackRegistry
{
	protected static final int MaxFeedbacks = 100;

	/**
	 * Synchronized on itself, so a reader that walks it holds its monitor.
	 */
	protected final List<MoveFeedback> feedbacks = Collections.synchronizedList(new ArrayList<MoveFeedback>());

	public void add(MoveFeedback fb)
	{
		synchronized (feedbacks)
		{
			feedbacks.add(fb);
			if (feedbacks.size() > MaxFeedbacks) feedbacks.remove(0);
		}
	}

	public MoveFeedback getFeedback(String id)
	{
		synchronized (feedbacks)
		{
			for (MoveFeedback fb : feedbacks)
				if (fb.getId().equals(id)) return fb;
		}
		return null;
	}

	public List<MoveFeedback> getFeedbacks()
	{
		return feedbacks;
	}
}
