/**
 * A boolean latch on the object's monitor: signal sets it and wakes waiters, await blocks until it
 * is set and leaves it set, and reset clears it. awaitTimeout ignores the flag and waits out the
 * full time.
 */
public class Gate
{
	private boolean signaled;

	public Gate(boolean initialState)
	{
		signaled = initialState;
	}

	public synchronized void reset()
	{
		signaled = false;
	}

	public synchronized void signal()
	{
		signaled = true;
		notifyAll();
	}

	public synchronized void await()
	{
		while (!signaled)
		{
			try
			{
				wait();
			}
			catch (Exception ie)
			{
			}
		}
	}

	public synchronized void awaitTimeout(long timeout)
	{
		long endTime = System.currentTimeMillis();
		long timeoutLeft = 0;
		while (timeoutLeft < timeout)
		{
			try
			{
				wait(timeout - timeoutLeft);
			}
			catch (Exception ie)
			{
			}
			timeoutLeft = System.currentTimeMillis() - endTime;
		}
	}
}
