/**
 * Paces the game at 20 updates per second. Once renderLock opens and at least 50 ms have passed,
 * it calls canvas.update with the measured gap, repaints, and blocks until tickLock is signaled. A
 * shorter gap is slept off in tickLock.awaitTimeout.
 */
public class GameLoop extends Thread
{
private final int frameMillis;
	private StabCanvas canvas;
	private Gate tickLock;
	private Gate renderLock;
	private long lastTime;
	private long elapsed;

	public GameLoop()
	{
                frameMillis = 1000 / 20;
		lastTime = System.currentTimeMillis() - frameMillis - 1;
	}

	public void attach(StabCanvas canvas, Gate tickLock, Gate renderLock)
	{
		this.canvas = canvas;
		this.tickLock = tickLock;
		this.renderLock = renderLock;
	}

	public void run()
	{
		while (true)
		{
			renderLock.await();
			long now = System.currentTimeMillis();
			elapsed = now - lastTime;
			if (elapsed >= frameMillis)
			{
				lastTime = now;
				canvas.update(elapsed);
				renderLock.await();
				// tickLock is cleared before the repaint so the await below waits for a fresh
				// signal.
				tickLock.reset();
				canvas.repaint();
				tickLock.await();
			}
			else
			{
				try
				{
					tickLock.awaitTimeout(frameMillis - elapsed);
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
