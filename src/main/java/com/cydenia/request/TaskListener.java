package com.cydenia.request;

/**
 * Told when a request has answered its callback, so the scheduler can start the next one.
 */
public interface TaskListener {
	void onTaskFinished();

	void onTaskFailed();
}
