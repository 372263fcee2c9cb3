/*
 * Drives a fresh STABMIDlet from tests the way the phone would: presses and releases go to its
 * canvas, and each frame is update(50) then paint into an offscreen 128x128 image. Helpers bring
 * the game to the menu or into a running level, place enemies and shells where the turret or hero
 * will meet them, and read private state by reflection. Tests call atMenu or playing first, then
 * tap, keys or frames, then check fields.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Plays the game as the phone does: a new STABMIDlet, keys through its canvas, and frames as
 * GameLoop runs them (update(50), then paint).
 */
public class Phone
{
	// Key codes of MicroEmulator's default phone.
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

	public STABMIDlet midlet;
	public StabCanvas canvas;
	/**
	 * Offscreen target for paint, sized to the 128x128 screen.
	 */
	private Graphics graphics = Image.createImage(128, 128).getGraphics();

	/**
	 * A new MIDlet on the record store as it is; wipe drops the store first.
	 */
	public Phone(boolean wipe) throws Exception
	{
		if (wipe)
		{
			try
			{
				// A missing store throws; the failure is ignored so wiping a phone with no store
				// still works.
				RecordStore.deleteRecordStore("STABStorage");
			}
			catch (Exception e)
			{
			}
		}
		midlet = new STABMIDlet();
		// The canvas is taken from the MIDlet by reflection.
		canvas = (StabCanvas) get(midlet, "canvas");
	}

	/**
	 * A new game through its splash to main menu 1, open and taking keys.
	 */
	public static Phone atMenu() throws Exception
	{
		Phone phone = new Phone(true);
		phone.toMenu();
		return phone;
	}

	/**
	 * Single mission level started from the menu, running, with its waves dropped: nothing but
	 * what a test puts there crosses the turret's line of fire.
	 */
	public static Phone playing(int level) throws Exception
	{
		Phone phone = atMenu();
		phone.canvas.startLevel(level);
		// Up to 100 frames for the level to load and start; the queued spawns are then dropped so
		// only a test's actors appear.
		phone.until(2, 100);
		((java.util.Vector) get(phone.engine(), "pendingSpawns")).removeAllElements();
		return phone;
	}

	/**
	 * Moves the level, the hero with it, to the end of the mission's time; whatever else is on
	 * the screen drops behind.
	 */
	public void skipToEnd()
	{
		Engine engine = engine();
		// levelTimes is shifted 10 bits into world units; moving the hero by the same distance
		// keeps its place on screen.
		int distance = (Engine.levelTimes[canvas.currentLevel] << 10) - engine.elapsed;
		engine.elapsed += distance;
		engine.hero.worldX += distance;
	}

	/**
	 * Runs frames until the overlay shows screen, at most limit of them.
	 */
	public boolean untilScreen(int wanted, int limit)
	{
		// States 7 and up run the overlay, so its screen is only read then.
		for (int i = 0; i < limit && !(state() >= 7 && screen() == wanted); i++)
		{
			frames(1);
		}
		return state() >= 7 && screen() == wanted;
	}

	public int screen()
	{
		return ((Integer) get(overlay(), "screen")).intValue();
	}

	/**
	 * A level 0 runner standing still 40 pixels up, above the turret's muzzle.
	 */
	public AnimatedActor enemyAboveTurret()
	{
		Engine engine = engine();
		AnimatedActor enemy = new AnimatedActor(engine, canvas, 7);
		// 40 << 10 is 40 pixels in world units.
		enemy.spawnAt(1, 40 << 10);
		// height << 9 is half the height in world units, so the enemy is centred on the muzzle's
		// x.
		enemy.worldX = muzzleX() - (enemy.height << 9);
		// A walkStep and fireInterval of 0 keep it standing still.
		enemy.walkStep = 0;
		enemy.fireInterval = 0;
		((java.util.Vector) get(engine, "units")).addElement(enemy);
		return enemy;
	}

	private int muzzleX()
	{
		AnimatedActor turret = engine().partner;
		// + binds tighter than <<, so offset and pivot are added in pixels and then shifted.
		return turret.worldX + (turret.offsetX + turret.pivotX << 10);
	}

	/**
	 * An enemy shell that hits for level, standing still at (x, y) in world units.
	 */
	public AmmoSprite shellAt(int x, int y, int level)
	{
		Engine engine = engine();
		// The shell's owner is a fresh type 7 actor that is never added to the engine.
		AmmoSprite shell = new AmmoSprite(engine, canvas, new AnimatedActor(engine, canvas, 7));
		shell.shotLevel = level;
		shell.initAt(1, x, y, 0, 0);
		engine.addCreature(shell, 1);
		return shell;
	}

	public AmmoSprite shellOnHero(int level)
	{
		AnimatedActor hero = engine().hero;
		// Adding half the hero's height to x and half its width to y puts the shell at its centre.
		return shellAt(hero.worldX + (hero.height << 9), hero.worldY + (hero.width << 9), level);
	}

	public AmmoSprite shellAboveTurret()
	{
		return shellAt(muzzleX(), 40 << 10, 1);
	}

	/**
	 * Presses OK on the name form after typing name into it.
	 */
	public void answerNameForm(String name) throws Exception
	{
		canvas.nameForm.setNameField(name);
		// okCommand is read by reflection and fired as if the form had issued it.
		canvas.nameForm.commandAction((javax.microedition.lcdui.Command) get(canvas.nameForm, "okCommand"), canvas.nameForm);
	}

	public void toMenu() throws Exception
	{
		// Frames alone may not leave state 0, so each is followed by 20 ms of real time; 20 more
		// frames then let the menu open.
		while (state() == 0)
		{
			frames(1);
			Thread.sleep(20);
		}
		frames(20);
	}

	public void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			// 50 ms per frame, as GameLoop passes.
			canvas.update(50);
			canvas.paint(graphics);
		}
	}

	/**
	 * Presses and releases a key within one frame, then runs the frames after it.
	 */
	public void tap(int keyCode, int after)
	{
		// Both arrive before the next frame, so that frame sees a press that is already released.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frames(1 + after);
	}

	/**
	 * Taps each key with time for the menu panels to slide between them.
	 */
	public void keys(int[] keyCodes)
	{
		for (int i = 0; i < keyCodes.length; i++)
		{
			// 20 frames after each tap leave time for the panels to slide.
			tap(keyCodes[i], 20);
		}
	}

	/**
	 * What the game and the emulator print to standard output while the keys are tapped and the
	 * frames run.
	 */
	public String printedDuring(int[] keyCodes, int count)
	{
		String printed;
		EmulatorRunner.capture();
		try
		{
			keys(keyCodes);
			frames(count);
		}
		finally
		{
			// The finally restores System.out even when a frame throws.
			printed = EmulatorRunner.printed();
		}
		return printed;
	}

	/**
	 * Whether the display shows screen, waiting up to two seconds: the emulator switches screens
	 * on its own thread.
	 */
	public boolean shows(Object screen) throws InterruptedException
	{
		// 40 tries of 50 ms make the two seconds.
		for (int i = 0; i < 40 && midlet.display.getCurrent() != screen; i++)
		{
			Thread.sleep(50);
		}
		return midlet.display.getCurrent() == screen;
	}

	public int state()
	{
		return ((Integer) get(canvas, "state")).intValue();
	}

	public MenuPanel menu()
	{
		return (MenuPanel) get(canvas, "menu");
	}

	public Engine engine()
	{
		return (Engine) get(canvas, "engine");
	}

	public Images overlay()
	{
		return (Images) get(canvas, "overlay");
	}

	public int menuId()
	{
		return ((Integer) get(menu(), "menuId")).intValue();
	}

	/**
	 * Runs frames until the canvas reaches state, at most limit of them.
	 */
	public boolean until(int wanted, int limit)
	{
		for (int i = 0; i < limit && state() != wanted; i++)
		{
			frames(1);
		}
		return state() == wanted;
	}

	public static Object get(Object owner, String name)
	{
		try
		{
			// The search climbs superclasses, so inherited private fields are found too.
			Field field = field(owner.getClass(), name);
			return field.get(owner);
		}
		catch (Exception e)
		{
			// Reflection failures become unchecked so callers need not declare them.
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class type, String name) throws NoSuchFieldException
	{
		while (true)
		{
			try
			{
				Field field = type.getDeclaredField(name);
				// setAccessible lets private fields be read.
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
				type = type.getSuperclass();
				if (type == null)
				{
					throw e;
				}
			}
		}
	}
}
