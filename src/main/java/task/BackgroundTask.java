package task;

/**
 * Work that runs on its own thread once start() is called, or on the caller's thread after
 * setSynchronous(). Subclasses post to the UI thread themselves.
 */
public abstract class BackgroundTask implements Runnable {
	boolean synchronous;

	@Override
	public abstract void run();

	public void setSynchronous() {
		synchronous = true;
	}

	public void start() {
		if (synchronous)
			run();
		else
			new Thread(this).start();
	}
}
