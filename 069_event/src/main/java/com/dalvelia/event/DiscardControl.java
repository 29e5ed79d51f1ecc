package com.dalvelia.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lets one thread at a time into its handler. Asynchronous events wait in a queue, highest priority
 * first, and a waiting progress event is discarded when a newer event of the same id comes for the
 * same handler.
 */
class DiscardControl implements IDiscardControl {

	protected static class Pending implements Comparable<Pending> {
		protected final IEventHandler handler;
		protected final Delivery delivery;
		protected final long seq;

		protected Pending(IEventHandler handler, Delivery delivery, long seq) {
			this.handler = handler;
			this.delivery = delivery;
			this.seq = seq;
		}

		public int compareTo(Pending o) {
			int c = delivery.event.priority.compareTo(o.delivery.event.priority);
			return c != 0 ? c : Long.compare(seq, o.seq);
		}
	}

	protected final ReentrantLock lock = new ReentrantLock(true);
	protected final PriorityQueue<Pending> pending = new PriorityQueue<Pending>();
	protected long seq;
	protected boolean draining;

	void deliverSync(IEventHandler handler, Event event, IResultInfo result) {
		lock.lock();
		try {
			event.man.handle(handler, event, result);
		} finally {
			lock.unlock();
		}
	}

	void enqueue(IEventHandler handler, Delivery delivery) {
		List<Delivery> discarded = new ArrayList<Delivery>();
		boolean start;
		synchronized (this) {
			Iterator<Pending> itr = pending.iterator();
			while (itr.hasNext()) {
				Pending p = itr.next();
				if (p.handler == handler && p.delivery.event.eventId == delivery.event.eventId
						&& p.delivery.event.discardInfo == EventDiscardInfo.Progress) {
					itr.remove();
					discarded.add(p.delivery);
				}
			}
			pending.add(new Pending(handler, delivery, seq++));
			start = !draining;
			draining = true;
		}
		for (Delivery d : discarded) {
			d.done();
		}
		if (start) {
			EventManager.pool.execute(this::drain);
		}
	}

	protected void drain() {
		while (true) {
			Pending p;
			synchronized (this) {
				p = pending.poll();
				if (p == null) {
					draining = false;
					return;
				}
			}
			lock.lock();
			try {
				p.delivery.deliver(p.handler);
			} finally {
				lock.unlock();
			}
		}
	}
}
