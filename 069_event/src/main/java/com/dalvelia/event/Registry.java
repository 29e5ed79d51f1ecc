package com.dalvelia.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The handler providers of one session by path. Paths are dot separated; "*" stands for any one
 * part. An event reaches the providers registered at its path, above it (they get the rest of the
 * path as suffix) and below it.
 */
class Registry implements IEventHandlerProvider<IEventHandler> {

	protected static class Registration {
		protected final IEventHandlerProvider<? extends IEventHandler> provider;
		protected final String path;

		protected Registration(IEventHandlerProvider<? extends IEventHandler> provider, String path) {
			this.provider = provider;
			this.path = path;
		}
	}

	protected final List<Registration> registrations = new ArrayList<Registration>();

	protected synchronized void add(IEventHandlerProvider<? extends IEventHandler> provider, String path) {
		registrations.add(new Registration(provider, path));
	}

	protected synchronized void remove(IEventHandlerProvider<? extends IEventHandler> provider) {
		Iterator<Registration> itr = registrations.iterator();
		while (itr.hasNext()) {
			if (itr.next().provider == provider) {
				itr.remove();
			}
		}
	}

	protected synchronized void clear() {
		registrations.clear();
	}

	protected synchronized List<Registration> snapshot() {
		return new ArrayList<Registration>(registrations);
	}

	/**
	 * @return true when the event path is the registered path, above or below it; a null event path
	 *         matches every path
	 */
	static boolean matches(String path, String registered) {
		if (path == null) {
			return true;
		}
		String[] p = path.split("\\.");
		String[] r = registered.split("\\.");
		for (int i = 0; i < Math.min(p.length, r.length); i++) {
			if (!p[i].equals(r[i]) && !"*".equals(p[i]) && !"*".equals(r[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the part of the event path below the registered path, null when there is none
	 */
	static String suffix(String path, String registered) {
		if (path == null) {
			return null;
		}
		String[] p = path.split("\\.");
		int depth = registered.split("\\.").length;
		if (p.length <= depth) {
			return null;
		}
		StringBuilder buf = new StringBuilder(p[depth]);
		for (int i = depth + 1; i < p.length; i++) {
			buf.append('.').append(p[i]);
		}
		return buf.toString();
	}

	public Iterator<IEventHandler> iterator() {
		return collect(null, null, true);
	}

	public Iterator<IEventHandler> iterator(IEvent event, String path) {
		return collect(event, path, false);
	}

	protected Iterator<IEventHandler> collect(IEvent event, String path, boolean all) {
		List<IEventHandler> handlers = new ArrayList<IEventHandler>();
		Set<IEventHandler> seen = Collections.newSetFromMap(new IdentityHashMap<IEventHandler, Boolean>());
		for (Registration reg : snapshot()) {
			if (!all && !matches(path, reg.path)) {
				continue;
			}
			Iterator<? extends IEventHandler> itr = all ? reg.provider.iterator() : reg.provider.iterator(event, suffix(path, reg.path));
			while (itr.hasNext()) {
				IEventHandler handler = itr.next();
				if (seen.add(handler)) {
					handlers.add(handler);
				}
			}
		}
		return handlers.iterator();
	}

	/**
	 * One line per registration: path and provider.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (Registration reg : snapshot()) {
			buf.append(reg.path).append(" : ").append(reg.provider).append('\n');
		}
		return buf.toString();
	}
}
