/*
 * Application entry point. The constructor builds the canvas, the game loop and two gates that
 * start unsignaled, then gives both gates to both. startApp shows the canvas and starts the loop
 * thread, and destroyApp saves canvas data before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class STABMIDlet extends MIDlet
{
	private static STABMIDlet instance = null;

	private StabCanvas canvas;
	private GameLoop gameLoop;
	private Gate tickLock;
	private Gate renderLock;
	Display display;
	boolean started;

	public STABMIDlet() 
	{
		instance = this;

		canvas = new StabCanvas();
		gameLoop = new GameLoop();
		tickLock = new Gate(false);
		renderLock = new Gate(false);
		display = Display.getDisplay(this);
		canvas.attach(this, tickLock, renderLock, display);
		gameLoop.attach(canvas, tickLock, renderLock);
	}

	protected void startApp()
	{
		// The flag stops a later startApp, such as after a resume, from starting the same thread
		// again, which Thread forbids.
		if (!started)
		{
			display.setCurrent(canvas);
			gameLoop.start();
			started = true;
		}
	}

	protected void pauseApp()
	{
	}

	/**
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected void destroyApp(boolean unconditional)
	{
		canvas.saveData();
		notifyDestroyed();
	}

	public static void log(String message)
	{
		System.out.println(message);
	}
}
