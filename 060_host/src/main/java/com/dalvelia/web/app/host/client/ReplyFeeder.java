package com.dalvelia.web.app.host.client;

import com.dalvelia.web.lib.event.client.ICallbackHandler;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.event.client.IResultInfo;

/**
 * Triggered when an event sent to the renderer id finished. Feeds the polling if necessary.
 */
public class ReplyFeeder implements ICallbackHandler {
	/**
	 * Set only by setCommInProgress; cleared when the last reply arrives with no follow-up
	 * pending, or when any send fails.
	 */
	protected boolean comm = false;

	protected IEvent followUp;

	public boolean isCommInProgress() {
		return comm;
	}
	
	public void setCommInProgress () {
		comm = true;
	}
	
	public void setFollowUp (IEvent followUp) {
		this.followUp = followUp;
	}

	@Override
	public void eventFinished (IResultInfo result) {
		// a follow-up is pending -> send it, communication stays in progress
		if (followUp != null) {
			// The same handler is passed on so the follow-up's reply lands here again and can
			// chain a further follow-up.
			followUp.sendAsync(this);
			followUp = null;
		}
		else
			// finished -> stop polling
			comm = false;
	}

	@Override
	public void eventFailed () {
		// A failure drops any pending follow-up, so it is never sent after an error.
		comm = false;
		followUp = null;
	}
}
