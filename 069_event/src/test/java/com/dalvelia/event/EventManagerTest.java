package com.dalvelia.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventManagerTest {

	static final int eventTest = EventManager.getEventId("test");

	/** Records what reaches it and answers with the payload. */
	static class Recorder implements IEventHandler {
		final List<Object> payloads = new CopyOnWriteArrayList<Object>();
		final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
		final List<EventManager> managers = new CopyOnWriteArrayList<EventManager>();
		final List<Integer> ids = new CopyOnWriteArrayList<Integer>();
		final IDiscardControl discard;
		CountDownLatch arrived = new CountDownLatch(1);
		CountDownLatch release;

		Recorder(IDiscardControl discard) {
			this.discard = discard;
		}

		public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			payloads.add(event.getPayload());
			ids.add(event.getEventId());
			threads.add(Thread.currentThread());
			managers.add(EventManager.getInstance());
			if (result != null)
				result.put("recorder", event.getPayload());
			arrived.countDown();
			try {
				if (release != null)
					release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}

		public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		}

		public IDiscardControl provideAccessControl() {
			return discard;
		}
	}

	static IEvent event(EventManager man, String path, Object payload) {
		IEvent e = man.createEvent(eventTest);
		e.setDestination(null, path);
		e.setPayload(payload);
		return e;
	}

	@Test
	void syncEventReachesHandlerOfItsDestinationAndReturnsResult() {
		EventManager man = EventManager.getInstance("sync");
		Recorder handler = new Recorder(null);
		Recorder other = new Recorder(null);
		man.register(EventManager.createEventHandlerProvider(handler), "ch.0.test.handler");
		man.register(EventManager.createEventHandlerProvider(other), "ch.0.other");

		IResultInfo result = event(man, "ch.0.test.handler", "hello").sendSync();

		assertEquals("hello", result.get("recorder"));
		assertEquals(List.of("hello"), handler.payloads);
		assertSame(Thread.currentThread(), handler.threads.get(0));
		assertSame(man, handler.managers.get(0));
		assertTrue(other.payloads.isEmpty());
	}

	/**
	 * The handlers of one synchronous event run side by side, as one waits for what another sends
	 * (the presets of a selected hanging protocol wait for the user interface to clear); the sender
	 * goes on when all are done.
	 */
	@Test
	void handlersOfSyncEventRunSideBySide() {
		EventManager man = EventManager.getInstance("side");
		Recorder waiting = new Recorder(null);
		waiting.release = new CountDownLatch(1);
		Recorder answering = new Recorder(null) {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				super.handleEvent(event, undo, result);
				waiting.release.countDown();
			}
		};
		man.register(EventManager.createEventHandlerProvider(waiting), "ch.0.hp.notify");
		man.register(EventManager.createEventHandlerProvider(answering), "ch.0.hp.notify");

		long start = System.currentTimeMillis();
		event(man, "ch.0.hp.notify", "selected").sendSync();

		assertTrue(System.currentTimeMillis() - start < 4000);
		assertEquals(List.of("selected"), waiting.payloads);
		assertEquals(List.of("selected"), answering.payloads);
	}

	@Test
	void asyncEventArrivesOnAnotherThreadAndCallsBack() throws InterruptedException {
		EventManager man = EventManager.getInstance("async");
		Recorder handler = new Recorder(EventManager.createDiscardControl());
		man.register(EventManager.createEventHandlerProvider(handler), "test.handler");
		CountDownLatch called = new CountDownLatch(1);
		IResultInfo[] back = new IResultInfo[1];

		event(man, "test.handler", 42).sendAsync((e, r) -> {
			back[0] = r;
			called.countDown();
		});

		assertTrue(called.await(5, TimeUnit.SECONDS));
		assertNotSame(Thread.currentThread(), handler.threads.get(0));
		assertSame(man, handler.managers.get(0));
		assertEquals(42, back[0].get("recorder"));
	}

	@Test
	void eventWithoutHandlerGivesEmptyResult() throws InterruptedException {
		EventManager man = EventManager.getInstance("nohandler");
		IResultInfo result = event(man, "nobody.here", "x").sendSync();
		assertNotNull(result);
		assertNull(result.get("recorder"));
		assertTrue(result.entrySet().isEmpty());

		CountDownLatch called = new CountDownLatch(1);
		event(man, "nobody.here", "x").sendAsync((e, r) -> called.countDown());
		assertTrue(called.await(5, TimeUnit.SECONDS));
	}

	@Test
	void pathsReachHandlersAtAboveAndBelowTheDestination() {
		EventManager man = EventManager.getInstance("paths");
		Recorder instances = new Recorder(null);
		Recorder renderer = new Recorder(null);
		Recorder other = new Recorder(null);
		man.register(EventManager.createEventHandlerProvider(instances), "data.instance");
		man.register(EventManager.createEventHandlerProvider(renderer), "ren.3.front", "ren.3.back");
		man.register(EventManager.createEventHandlerProvider(other), "data.other");

		event(man, "data.instance.1_2_3", "loaded").sendSync();
		event(man, "ren", "resize").sendSync();
		event(man, "ren.*.front", "border").sendSync();
		event(man, null, "all").sendSync();

		assertEquals(List.of("loaded", "all"), instances.payloads);
		assertEquals(List.of("resize", "border", "all"), renderer.payloads);
		assertEquals(List.of("all"), other.payloads);
	}

	@Test
	void pendingProgressEventIsDiscardedForNewerOne() throws InterruptedException {
		EventManager man = EventManager.getInstance("discard");
		Recorder handler = new Recorder(EventManager.createDiscardControl());
		handler.release = new CountDownLatch(1);
		man.register(EventManager.createEventHandlerProvider(handler), "slow");

		event(man, "slow", "first").sendAsync();
		assertTrue(handler.arrived.await(5, TimeUnit.SECONDS));
		for (String p : new String[] { "p1", "p2", "s1", "s2", "p3" }) {
			IEvent e = event(man, "slow", p);
			e.setDiscardInfo(p.startsWith("p") ? EventDiscardInfo.Progress : EventDiscardInfo.Single);
			e.sendAsync();
		}
		handler.arrived = new CountDownLatch(4);
		handler.release.countDown();

		assertFalse(handler.arrived.await(1, TimeUnit.SECONDS));
		assertEquals(List.of("first", "s1", "s2", "p3"), handler.payloads);
	}

	@Test
	void persistentEventReachesHandlerRegisteredLater() throws InterruptedException {
		EventManager man = EventManager.getInstance("persistent");
		IEvent e = event(man, "ch.1.hp.notify", "selected");
		e.setPersistent(true);
		e.sendAsync();

		Recorder late = new Recorder(null);
		man.register(EventManager.createEventHandlerProvider(late), "ch.1.hp.notify");

		assertTrue(late.arrived.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("selected"), late.payloads);
	}

	@Test
	void sessionShutDownPreparesHandlersAndEndsSession() {
		EventManager man = EventManager.getInstance("shutdown");
		Recorder handler = new Recorder(null);
		man.register(EventManager.createEventHandlerProvider(handler), "some.handler");
		assertTrue(EventManager.isActive("shutdown"));

		IEvent kill = man.createEvent(EventManager.getEventId("sessionShutDown"));
		kill.setDestination(null, "event");
		((IShutDownNotifier) kill.sendSync().get("sync")).waitForShutDown();

		assertEquals(List.of(EventManager.getEventId("prepareShutDown")), handler.ids);
		assertFalse(EventManager.isActive("shutdown"));
		assertNotSame(man, EventManager.getInstance("shutdown"));
	}
}
