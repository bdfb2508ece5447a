package COM.landevan.jca;

/**
 * Runs a garbage collection with finalization, so that temporary key objects whose Java keys are
 * no longer used are destroyed on the token (Cleanup in the key classes).
 */
public class ARJCA_gc extends Thread
{
	private ARJCA_Log Log;

	public ARJCA_gc(ARJCA_Log log)
	{
		Log = log;
		setDaemon(true);
	}

	public void run()
	{
		Log.Log("Garbage collection start",2);
		System.gc();
		System.runFinalization();
		Log.Log("Garbage collection end",2);
	}
}
