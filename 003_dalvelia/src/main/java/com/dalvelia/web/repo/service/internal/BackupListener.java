/*
 * Runs a session backup through the given Repo each time a JMX notification arrives, ignoring the
 * notification's content and printing any Throwable instead of rethrowing it.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.web.repo.service.Repo;

import javax.management.Notification;
import javax.management.NotificationListener;

public class BackupListener implements NotificationListener {

	protected Repo repo;
	
	public BackupListener(Repo repo) {
		this.repo = repo;
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		try{
			repo.backupSessions();
		}catch(Throwable th){
			th.printStackTrace();
		}
	}
}
