// Stand-in for the dcm4che2 class org.dcm4che2.net.NewThreadExecutor, written for this project: runs
// each task on a new thread named after the executor.
package org.dcm4che2.net;

import java.util.concurrent.Executor;

public class NewThreadExecutor implements Executor {

	private final String name;
	private int count;

	public NewThreadExecutor(String name) {
		this.name = name;
	}

	public void execute(Runnable command) {
		int n;
		synchronized (this) {
			n = ++count;
		}
		new Thread(command, name + "-" + n).start();
	}
}
