package com.dalvelia.ihe.servlets.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

/**
 * Process-wide in-memory store of downloadable content, keyed by random ids. Entries expire by
 * idle time or use count, and a low-priority background thread removes them.
 */
public class ContentCache {

	private static ContentCache instance;
	
	// ------------------ Static
	
	public static final synchronized ContentCache getInstance() {
		if (instance == null)
			instance = new ContentCache();
		return instance;
	}
	
	// ------------------ internals

	private HashMap<String, ContentEntry> entries;
	
	private CleanupThread cleanupThread;
	
	private ContentCache() {
		entries = new HashMap<String, ContentEntry>();
	}
	
	/**
	 * @param maxAge  milliseconds
	 * @param maxUse  Number of retrievals until removal. <br/>
	 *                You have to retrieve the data with ohe use of getContentData() so
	 *                the cleaner can recognize content that may be deleted.
	 * @return The content id.
	 */
	public synchronized String add(byte[] data, String contentType, long maxAge, int maxUse) {
		return add(data, contentType, maxAge, maxUse, "");
	}
	
	/**
	 * @param maxAge  milliseconds
	 * @param maxUse  Number of retrievals until removal. <br/>
	 *                You have to retrieve the data with ohe use of getContentData() so
	 *                the cleaner can recognize content that may be deleted.
	 * @param idPrefix if possible prepend the ID with it. E.g. the value may be "myTask-", this would make
	 *                 it easy to distiguesh ids belonging for the same task.
	 * @return The content id.
	 */
	public synchronized String add(byte[] data, String contentType, long maxAge, int maxUse, String idPrefix) {
		// The random UUID keeps ids unique, so the prefix is only a readable tag. For example,
		// "XdsQueryReq-" followed by a UUID.
		String id = idPrefix + UUID.randomUUID().toString();
		ContentEntry entry = new ContentEntry(data, contentType, maxAge, maxUse);
		entries.put(id, entry);
		// The cleanup thread is started lazily, at most once per instance.
		startCleanupThread();
		return id;
	}
	
	public synchronized String getContentType(String id) {
		ContentEntry entry = entries.get(id);
		if (entry == null)
			return null;
		return entry.contentType;		
	}

	public synchronized byte[] getContentData(String id) {
		return getContentData(id, false);
	}
	
	/**
	 * Every read counts as a use and resets the idle timer. An entry is removed on the read that
	 * reaches maxUse, and that read still returns the data.
	 */
	public synchronized byte[] getContentData(String id, boolean forceRemove) {
		ContentEntry entry = entries.get(id);
		if (entry == null)
			return null;
		entry.curUse++;
		entry.lastUseTime = System.currentTimeMillis();
		if (forceRemove || entry.isToBeRemoved()) {
			entries.remove(id);
		}
		return entry.data;
	}
	
	private synchronized void startCleanupThread() {
		if (cleanupThread != null)
			return;
		cleanupThread = new CleanupThread();
		cleanupThread.start();
	}
	
	/**
	 * Returns true when no entries remain, which tells the caller to stop the cleanup thread.
	 */
	private synchronized boolean handleCleanupThread() {
		Set<String> keys = entries.keySet();
		ArrayList<String> keysToRemove = null;
		for (String key : keys) {
			ContentEntry entry = entries.get(key);
			if (entry.isToBeRemoved()) {
				if (keysToRemove == null)
					keysToRemove = new ArrayList<String>();
				keysToRemove.add(key);
			}
		}
		// Remove after the iteration so the key set is not modified while looping over it.
		if (keysToRemove != null) {
			for (int i=0; i<keysToRemove.size(); i++) {
				entries.remove(keysToRemove.get(i));
			}
		}
		if (entries.size() == 0)
			return true; // This will make the cleanup thread quit and release reference to this instance.
		return false;
	}

	// ====================================================================================================
	// ====================================================================================================
	// ====================================================================================================
	class ContentEntry {
		byte[] data;
		String contentType;
		long maxAge;
		long lastUseTime;
		int maxUse;
		int curUse;
		
		public ContentEntry(byte[] data, String contentType, long maxAge, int maxUse) {
			this.data = data;
			this.contentType = contentType;
			this.maxAge = maxAge;
			this.maxUse = maxUse;
			lastUseTime = System.currentTimeMillis();
		}
		
		/**
		 * A negative maxAge disables idle expiry and a maxUse of -1 disables use counting. With
		 * both disabled, an entry is never removed by the cleaner. The age is measured from the
		 * last use, not from creation.
		 */
		public boolean isToBeRemoved() {
			if (maxAge >= 0) {
				if (System.currentTimeMillis() - lastUseTime >= maxAge)
					return true;
			}
			if (maxUse != -1) {
				if (curUse >= maxUse)
					return true;
			}
			return false;
		}
	}

	// ====================================================================================================
	// ====================================================================================================
	// ====================================================================================================
	class CleanupThread extends Thread {

		public CleanupThread() {
			setPriority(Thread.MIN_PRIORITY);
		}
		
		@Override
		public void run() {
			while (true) {
				try {
					// The cleaner checks for expired entries every 10 seconds, so entries may
					// outlive maxAge by up to that long.
					sleep(10000);
				} catch (Exception e) {
					; // OK
				}
				synchronized (ContentCache.this) {
					if (handleCleanupThread()) {
						// No more content is available. Nothing more to do for this cleanup thread.
						// The cache stays the singleton; a later add() starts a new cleanup thread.
						cleanupThread = null;
						break;
					}
				}
			}
		}
		
	}
}
