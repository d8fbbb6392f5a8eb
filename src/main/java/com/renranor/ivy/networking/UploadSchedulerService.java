/*
 * Hands out a fresh upload task for the same manager on every start or restart, because a JavaFX
 * Task can run only once.
 */
package com.renranor.ivy.networking;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UploadSchedulerService extends Service<Void>{
	private AbstractSocialManager mgr;

	public UploadSchedulerService(AbstractSocialManager mgr) {
		this.mgr = mgr;
	}

	@Override
	protected Task<Void> createTask() {
		return new UploadScheduler(mgr);
	}
}
