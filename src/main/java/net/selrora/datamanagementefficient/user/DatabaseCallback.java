package net.selrora.datamanagementefficient.user;

/**
 * Receives the result of an AsyncDataManager operation on the UI thread.
 */
public interface DatabaseCallback<T> {
	void onComplete(T result);
}
