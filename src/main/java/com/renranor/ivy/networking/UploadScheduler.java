/*
 * Runs one upload through the given social manager as a JavaFX task, publishing its status text as
 * the task message and failing the task on an ERROR status.
 */
package com.renranor.ivy.networking;

import javafx.concurrent.Task;

public class UploadScheduler extends Task<Void>{
	
	private NetworkStatusMessage message;
	private AbstractSocialManager mgr;

	public UploadScheduler(AbstractSocialManager mgr){
		this.mgr = mgr;

	}

	@Override
	protected Void call() throws Exception {
		message = mgr.upload();
		updateMessage(message.getMessage());
		if (message.getStatus().equals("ERROR")){
			throw new Exception();
		}
		return null;
	}
}
