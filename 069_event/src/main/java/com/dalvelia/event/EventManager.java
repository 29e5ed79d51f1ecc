package com.dalvelia.event;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The event manager of one session, found by the session's name. Handlers are registered at dot
 * separated paths; events are created here and sent to them synchronously or asynchronously.
 * <p>
 * Each session creates the handlers of the extension point {@value #ExtPtHandler} (attributes
 * "class" and "path", several paths separated by commas) when its first event is sent, and the
 * handlers of {@value #ExtPtDynamicHandler} (paths below "ch.&lt;channel&gt;.") for each channel the
 * first time an event is sent to a path "ch.&lt;channel&gt;...". The manager itself listens at
 * "event": "sessionShutDown" (which hands back an {@link IShutDownNotifier} as result "sync") and
 * "managerShutDown" send "prepareShutDown" to all handlers and end the session.
 */
public class EventManager {

	protected static final String ExtPtHandler = "com.dalvelia.event.EventHandler";
	protected static final String ExtPtDynamicHandler = "com.dalvelia.event.DynamicEventHandler";

	protected static final Map<String, Integer> eventIds = new HashMap<String, Integer>();
	protected static final List<String> eventNames = new ArrayList<String>();

	protected static final int eventSessionShutDown = getEventId("sessionShutDown");
	protected static final int eventManagerShutDown = getEventId("managerShutDown");
	protected static final int eventPrepareShutDown = getEventId("prepareShutDown");

	protected static final Map<String, EventManager> instances = new LinkedHashMap<String, EventManager>();

	/** Set by "managerShutDown", which ends the last session when the server stops. */
	protected static boolean stopping;

	/** The manager whose event the thread handles. */
	static final InheritableThreadLocal<EventManager> current = new InheritableThreadLocal<EventManager>();

	static final ExecutorService pool = Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
		protected final AtomicInteger count = new AtomicInteger();

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "event-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * @return the id of the event name, the same for every session; ids start at 1
	 */
	public static int getEventId(String name) {
		synchronized (eventIds) {
			Integer id = eventIds.get(name);
			if (id == null) {
				eventNames.add(name);
				eventIds.put(name, id = eventNames.size());
			}
			return id;
		}
	}

	public static String getEventName(int eventId) {
		synchronized (eventIds) {
			return (eventId > 0 && eventId <= eventNames.size()) ? eventNames.get(eventId - 1) : null;
		}
	}

	/**
	 * @return the manager of the session, created on first use
	 */
	public static EventManager getInstance(String sessionId) {
		synchronized (instances) {
			EventManager man = instances.get(sessionId);
			if (man == null) {
				instances.put(sessionId, man = new EventManager(sessionId));
				stopping = false;
			}
			return man;
		}
	}

	/**
	 * @return the manager whose event the current thread (or the thread that started it) handles,
	 *         null outside of any
	 */
	public static EventManager getInstance() {
		return current.get();
	}

	public static String getCurrentSessionId() {
		EventManager man = current.get();
		return (man != null) ? man.sessionId : null;
	}

	public static boolean isActive(String sessionId) {
		synchronized (instances) {
			return instances.containsKey(sessionId);
		}
	}

	/**
	 * @return the number of sessions, -1 while the server stops
	 */
	public static int countRunningInstances() {
		synchronized (instances) {
			return stopping ? -1 : instances.size();
		}
	}

	public static String[] getRunningInstances() {
		synchronized (instances) {
			return instances.keySet().toArray(new String[0]);
		}
	}

	public static <T extends IEventHandler> IEventHandlerProvider<T> createEventHandlerProvider(final T handler) {
		return new IEventHandlerProvider<T>() {
			public Iterator<T> iterator() {
				return Collections.singletonList(handler).iterator();
			}

			public Iterator<T> iterator(IEvent event, String suffix) {
				return iterator();
			}

			@Override
			public String toString() {
				return String.valueOf(handler);
			}
		};
	}

	/**
	 * @return a provider of all the handlers of the list, in list order
	 */
	public static <T extends IEventHandler> IEventHandlerProvider<T> createEventHandlerProvider(final List<T> handlers) {
		return new IEventHandlerProvider<T>() {
			public Iterator<T> iterator() {
				return handlers.iterator();
			}

			public Iterator<T> iterator(IEvent event, String suffix) {
				return iterator();
			}

			@Override
			public String toString() {
				return String.valueOf(handlers);
			}
		};
	}

	public static IDiscardControl createDiscardControl() {
		return new DiscardControl();
	}

	/**
	 * @param free paths (such as "gui.access") whose events reach the handler at once, without
	 *        waiting for the events the handler is busy with
	 */
	public static IDiscardControl createDiscardControl(final String[] free) {
		return new DiscardControl() {
			protected boolean isFree(Event e) {
				for (String f : free) {
					if (e.path != null && (e.path.equals(f) || e.path.endsWith("." + f))) {
						return true;
					}
				}
				return false;
			}

			@Override
			void deliverSync(IEventHandler handler, Event e, IResultInfo result) {
				if (isFree(e)) {
					e.man.handle(handler, e, result);
				} else {
					super.deliverSync(handler, e, result);
				}
			}

			@Override
			void enqueue(IEventHandler handler, Delivery delivery) {
				if (isFree(delivery.event)) {
					pool.execute(() -> delivery.deliver(handler));
				} else {
					super.enqueue(handler, delivery);
				}
			}
		};
	}

	protected final String sessionId;
	protected final Registry registry = new Registry();
	protected final WeakReference<IEventHandlerProvider<? extends IEventHandler>> registryRef = new WeakReference<IEventHandlerProvider<? extends IEventHandler>>(registry);
	protected final Map<String, IEvent> persistent = new LinkedHashMap<String, IEvent>() {
		@Override
		public synchronized String toString() {
			StringBuilder buf = new StringBuilder();
			for (IEvent e : values()) {
				buf.append(e).append('\n');
			}
			return buf.toString();
		}
	};
	protected final Map<String, Object> sessionCache = new HashMap<String, Object>();
	protected final Map<String, Object> shared = new HashMap<String, Object>();
	protected final Object createLock = new Object();
	protected boolean handlersCreated;
	protected volatile boolean handlersDone;
	protected final Set<String> channelsCreated = new HashSet<String>();
	protected final Set<String> channelsDone = ConcurrentHashMap.newKeySet();

	protected EventManager(String sessionId) {
		this.sessionId = sessionId;
		registry.add(createEventHandlerProvider(new ManagerHandler()), "event");
	}

	public String getSessionId() {
		return sessionId;
	}

	public IEvent createEvent(int eventId) {
		return new Event(this, eventId);
	}

	public void register(IEventHandlerProvider<? extends IEventHandler> provider, String... paths) {
		register(provider, Arrays.asList(paths));
	}

	/**
	 * Registers the provider at the paths and sends it the persistent events kept for them; a
	 * persistent event sent meanwhile reaches it once, either kept or sent (see prepare).
	 */
	public void register(IEventHandlerProvider<? extends IEventHandler> provider, Collection<String> paths) {
		List<IEvent> kept;
		synchronized (persistent) {
			for (String path : paths) {
				registry.add(provider, path);
			}
			kept = new ArrayList<IEvent>(persistent.values());
		}
		for (IEvent k : kept) {
			Event e = (Event) k;
			for (String path : paths) {
				if (Registry.matches(e.path, path)) {
					deliverAsync(e, collect(provider.iterator(e, Registry.suffix(e.path, path))), null);
					break;
				}
			}
		}
	}

	public void unregister(IEventHandlerProvider<? extends IEventHandler> provider) {
		registry.remove(provider);
	}

	/**
	 * @return all handlers of the session as one provider: asked with a path it gives the handlers
	 *         an event to that path reaches
	 */
	public WeakReference<IEventHandlerProvider<? extends IEventHandler>> getRegistry() {
		return registryRef;
	}

	/**
	 * @return the persistent events kept, by path and event name
	 */
	public Map<String, IEvent> getPersistent() {
		return persistent;
	}

	public Object getSessionCachedObject(String key) {
		synchronized (sessionCache) {
			return sessionCache.get(key);
		}
	}

	public void putSessionCachedObject(String key, Object value) {
		synchronized (sessionCache) {
			sessionCache.put(key, value);
		}
	}

	/**
	 * The handlers of the event run side by side (one waits for what another answers); the caller's
	 * thread takes the last one and returns when all are done.
	 */
	IResultInfo sendSync(Event e) {
		List<IEventHandler> handlers = prepare(e);
		IResultInfo result = new ResultInfo();
		List<Future<?>> others = new ArrayList<Future<?>>();
		for (int i = 0; i < handlers.size(); i++) {
			IEventHandler handler = handlers.get(i);
			Runnable delivery = () -> {
				IDiscardControl control = handler.provideAccessControl();
				if (control instanceof DiscardControl) {
					((DiscardControl) control).deliverSync(handler, e, result);
				} else {
					handle(handler, e, result);
				}
			};
			if (i < handlers.size() - 1) {
				others.add(pool.submit(delivery));
			} else {
				delivery.run();
			}
		}
		for (Future<?> other : others) {
			try {
				other.get();
			} catch (InterruptedException | ExecutionException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	void sendAsync(Event e, ICallbackHandler callback) {
		deliverAsync(e, prepare(e), callback);
	}

	protected void deliverAsync(Event e, List<IEventHandler> handlers, ICallbackHandler callback) {
		final Delivery delivery = new Delivery(e, (callback != null) ? new ResultInfo() : null, callback, handlers.size());
		if (handlers.isEmpty()) {
			if (callback != null) {
				pool.execute(delivery::finish);
			}
			return;
		}
		for (final IEventHandler handler : handlers) {
			IDiscardControl control = handler.provideAccessControl();
			if (control instanceof DiscardControl) {
				((DiscardControl) control).enqueue(handler, delivery);
			} else {
				pool.execute(() -> delivery.deliver(handler));
			}
		}
	}

	/**
	 * Creates the handlers the event may need, keeps it when persistent and finds its handlers.
	 */
	protected List<IEventHandler> prepare(Event e) {
		createHandlers();
		if (e.path != null) {
			createChannel(e.path);
			if (e.persistent) {
				String key = e.path + " " + getEventName(e.eventId);
				synchronized (persistent) {
					persistent.remove(key);
					persistent.put(key, e);
					// the handlers are found under the same lock as register keeps them
					return collect((e.provider != null) ? e.provider.iterator(e, e.path) : registry.iterator(e, e.path));
				}
			}
		}
		return collect((e.provider != null) ? e.provider.iterator(e, e.path) : registry.iterator(e, e.path));
	}

	protected static List<IEventHandler> collect(Iterator<? extends IEventHandler> itr) {
		List<IEventHandler> handlers = new ArrayList<IEventHandler>();
		while (itr.hasNext()) {
			handlers.add(itr.next());
		}
		return handlers;
	}

	void handle(IEventHandler handler, Event e, IResultInfo result) {
		EventManager before = current.get();
		current.set(this);
		try {
			handler.handleEvent(e, null, result);
		} catch (Throwable th) {
			System.out.println("{" + sessionId + "} Handler " + handler + " failed on " + e);
			th.printStackTrace();
		} finally {
			current.set(before);
		}
	}

	/**
	 * Other threads wait until the handlers are created; the creating thread itself (a handler's
	 * constructor sending an event) goes on.
	 */
	protected void createHandlers() {
		if (handlersDone) {
			return;
		}
		synchronized (createLock) {
			if (handlersCreated) {
				return;
			}
			handlersCreated = true;
			for (OSGIAccess ext : getExtensions(ExtPtHandler)) {
				IEventHandler handler = create(ext);
				if (handler != null) {
					List<String> paths = new ArrayList<String>();
					for (String p : ext.getAttribute("path").split(",")) {
						paths.add(p.trim());
					}
					register(createEventHandlerProvider(handler), paths);
				}
			}
			handlersDone = true;
		}
	}

	protected void createChannel(String path) {
		if (!path.startsWith("ch.")) {
			return;
		}
		int end = path.indexOf('.', 3);
		String chan = (end < 0) ? path.substring(3) : path.substring(3, end);
		if ("*".equals(chan) || channelsDone.contains(chan)) {
			return;
		}
		synchronized (createLock) {
			if (!channelsCreated.add(chan)) {
				return;
			}
			for (OSGIAccess ext : getExtensions(ExtPtDynamicHandler)) {
				IEventHandler handler = create(ext);
				if (handler == null) {
					continue;
				}
				if (handler instanceof IDynamicEventHandler) {
					EventManager before = current.get();
					current.set(this);
					try {
						((IDynamicEventHandler) handler).setSharedInfo(chan, shared);
					} finally {
						current.set(before);
					}
				}
				List<String> paths = new ArrayList<String>();
				for (String p : ext.getAttribute("path").split(",")) {
					paths.add("ch." + chan + "." + p.trim());
				}
				register(createEventHandlerProvider(handler), paths);
			}
			channelsDone.add(chan);
		}
	}

	protected IEventHandler create(OSGIAccess ext) {
		EventManager before = current.get();
		current.set(this);
		try {
			return (IEventHandler) ext.createExecutable("class");
		} finally {
			current.set(before);
		}
	}

	protected static List<OSGIAccess> getExtensions(String extPt) {
		return OSGIFactory.createExtensionsList(extPt, new IOSGIHandler<String, OSGIAccess>() {
			public OSGIAccess createRuntime(OSGIAccess access) {
				return access;
			}

			public String getKey(OSGIAccess access) {
				return access.getAttribute("path");
			}
		});
	}

	/**
	 * Sends "prepareShutDown" to all handlers, then ends the session.
	 */
	protected void shutDown(CountDownLatch done) {
		try {
			IEvent prepare = createEvent(eventPrepareShutDown);
			prepare.setDestination(null, null);
			prepare.sendSync();
		} finally {
			synchronized (instances) {
				if (instances.get(sessionId) == this) {
					instances.remove(sessionId);
				}
			}
			registry.clear();
			synchronized (persistent) {
				persistent.clear();
			}
			done.countDown();
		}
	}

	protected class ManagerHandler implements IEventHandler, IShutDownNotifier {

		protected final CountDownLatch done = new CountDownLatch(1);

		public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			if (event.getEventId() == eventManagerShutDown) {
				synchronized (instances) {
					stopping = true;
				}
			}
			if (event.getEventId() == eventSessionShutDown || event.getEventId() == eventManagerShutDown) {
				if (result != null) {
					result.put("sync", this);
				}
				pool.execute(() -> shutDown(done));
			}
		}

		public void waitForShutDown() {
			try {
				done.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		}

		public IDiscardControl provideAccessControl() {
			return null;
		}

		@Override
		public String toString() {
			return "EventManager " + sessionId;
		}
	}
}
