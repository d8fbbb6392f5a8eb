package com.renranor.ivy.ui;

/**
 * Interface to monitor the status of services.
 *
 */
public interface ServiceStatusListener {
    /**
     * Called when a monitored service has finished.
     */
    public void serviceCompleted();
}
