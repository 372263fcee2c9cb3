/*
 * Starts the MIDlet from the splash, state 0, and checks that it reaches main menu 1 with all 164
 * strings loaded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartTest
{
	/** Job 1: splash, strings, saved data and loading text, then main menu 1 with six items. */
	@Test
	public void startReachesMainMenu() throws Exception
	{
		Phone phone = new Phone(true);
		assertEquals(0, phone.state());
		phone.toMenu();
		assertEquals(164, StringTable.strings.length);
		assertEquals(1, phone.state());
		assertEquals(1, phone.menuId());
		// The menu's items array is read through Phone.get; it holds six strings, from string 14
		// to string 19.
		String[] items = (String[]) Phone.get(phone.menu(), "items");
		assertEquals(6, items.length);
		assertEquals(StringTable.strings[14], items[0]);
		assertEquals(StringTable.strings[19], items[5]);
	}
}
