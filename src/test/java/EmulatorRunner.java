/*
 * Gives JUnit each test class as loaded inside a headless MicroEmulator started once, instead of
 * the class it asked for, and lets tests capture standard output across that boundary. load builds
 * the shared MIDlet class loader on first use, and every test class, with the game classes it
 * touches, comes through it.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator, as the phone runs the game: the emulator starts headless
 * once, and each test class is loaded through a MIDlet class loader over the built classes, so the
 * game reads its resources as it does on the phone.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner
{
	/**
	 * Shared by every test class, so the emulator and its loader are set up once per JVM; load is
	 * synchronized around that setup.
	 */
	private static MIDletClassLoader loader;
	private static PrintStream out;
	private static ByteArrayOutputStream printed;

	public EmulatorRunner(Class testClass) throws InitializationError
	{
		super(load(testClass));
	}

	private static synchronized Class load(Class testClass) throws InitializationError
	{
		try
		{
			if (loader == null)
			{
				System.setProperty("java.awt.headless", "true");
				// Record stores are kept in memory, as the option asks.
				Headless.main(new String[] {"--rms", "memory"});
				loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader())
				{
					// JUnit, Hamcrest, emulator and runner classes come from the parent, so the
					// runner and the loaded tests share one copy of them; game and test classes
					// load through this loader.
					public boolean classLoadByParent(String className)
					{
						return super.classLoadByParent(className) || className.startsWith("org.junit.")
								|| className.startsWith("org.hamcrest.") || className.startsWith("org.microemu.")
								|| className.equals("EmulatorRunner");
					}
				};
				loader.configure(new MIDletClassLoaderConfig(), true);
				loader.addURL(new File("target/classes").toURI().toURL());
				loader.addURL(new File("target/test-classes").toURI().toURL());
				// Resources the game asks for resolve through the same loader, over the built
				// classes.
				MIDletResourceLoader.classLoader = loader;
			}
			return loader.loadClass(testClass.getName());
		}
		catch (Exception e)
		{
			throw new InitializationError(e);
		}
	}

	/**
	 * Collects what is printed to standard output until printed is called. It lives here because
	 * the emulator rewrites System.out in the classes it loads.
	 */
	public static void capture()
	{
		// capture must run before printed, which puts back the stream saved here.
		out = System.out;
		printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
	}

	public static String printed()
	{
		System.setOut(out);
		return printed.toString();
	}
}
