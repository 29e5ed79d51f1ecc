/*
 * Starts removal of outdated sessions through the given Repo on every JMX notification; the
 * notification and handback are unused and any Throwable is printed, not rethrown.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.web.repo.service.Repo;

import javax.management.Notification;
import javax.management.NotificationListener;

public class CleanupListener implements NotificationListener {

	protected Repo repo;

	public CleanupListener(Repo repo) {
		this.repo = repo;
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		try{
			repo.cleanupOutdatedSessions();
		}catch(Throwable th){
			th.printStackTrace();
		}
	}
}
