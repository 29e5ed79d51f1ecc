package com.dalvelia.event;

/**
 * One sending of an event to its handlers; calls the callback when the last handler is done.
 */
class Delivery {

	protected final Event event;
	protected final IResultInfo result;
	protected final ICallbackHandler callback;
	protected int remaining;

	Delivery(Event event, IResultInfo result, ICallbackHandler callback, int handlers) {
		this.event = event;
		this.result = result;
		this.callback = callback;
		this.remaining = handlers;
	}

	void deliver(IEventHandler handler) {
		try {
			event.man.handle(handler, event, result);
		} finally {
			done();
		}
	}

	/**
	 * Counts one handler as done, whether it received the event or the event was discarded for it.
	 */
	void done() {
		synchronized (this) {
			if (--remaining > 0) {
				return;
			}
		}
		finish();
	}

	void finish() {
		if (callback == null) {
			return;
		}
		EventManager before = EventManager.current.get();
		EventManager.current.set(event.man);
		try {
			callback.handleCallback(event, result);
		} catch (Throwable th) {
			System.out.println("{" + event.man.getSessionId() + "} Callback failed for " + event);
			th.printStackTrace();
		} finally {
			EventManager.current.set(before);
		}
	}
}
