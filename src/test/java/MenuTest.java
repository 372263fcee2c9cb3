/*
 * Drives the menus through Phone and checks where each key leads, reading MenuPanel's private
 * fields by reflection. Also covers vibration on hits, text wrapping and saving on exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MenuTest
{
	/**
	 * The menu's selected row and item texts are read by reflection through Phone.get.
	 */
	private static int selected(Phone phone)
	{
		return ((Integer) Phone.get(phone.menu(), "selected")).intValue();
	}

	private static String[] items(Phone phone)
	{
		return (String[]) Phone.get(phone.menu(), "items");
	}

	/** Job 2: the selection moves and wraps, select opens a sub-menu, Back returns to its row. */
	@Test
	public void menuNavigation() throws Exception
	{
		Phone phone = Phone.atMenu();
		// Up from the first of menu 1's six rows wraps to row 5; three Downs then wrap through 0
		// to 2.
		phone.keys(new int[] {Phone.UP});
		assertEquals(5, selected(phone));
		phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN});
		assertEquals(2, selected(phone));
		phone.keys(new int[] {Phone.SELECT});
		assertEquals(11, phone.menuId());
		// SOFT2 goes back to menu 1 with row 2 still selected.
		phone.keys(new int[] {Phone.SOFT2});
		assertEquals(1, phone.menuId());
		assertEquals(2, selected(phone));
		// Up twice reaches row 0, whose menu 2 has three items.
		phone.keys(new int[] {Phone.UP, Phone.UP, Phone.SELECT});
		assertEquals(2, phone.menuId());
		assertEquals(3, items(phone).length);
	}

	/** Job 3: the vibration line toggles the setting off and on. */
	@Test
	public void vibrationSetting() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.SELECT});
		// Row 2 opens a menu whose first line shows strings[28] while vibration is on and
		// strings[29] once it is off.
		assertTrue(items(phone)[0].indexOf(StringTable.strings[28]) >= 0);
		phone.keys(new int[] {Phone.SELECT});
		assertFalse(phone.canvas.vibrationEnabled);
		assertTrue(items(phone)[0].indexOf(StringTable.strings[29]) >= 0);
		phone.keys(new int[] {Phone.SELECT});
		assertTrue(phone.canvas.vibrationEnabled);
	}

	/** A hit vibrates the phone while the setting is on, and not while it is off. */
	@Test
	public void hitVibratesOnlyWhileOn() throws Exception
	{
		Phone phone = Phone.playing(0);
		phone.shellOnHero(1);
		// The emulator prints startVibra when the game vibrates; printedDuring collects that
		// output over two frames.
		assertTrue(phone.printedDuring(new int[0], 2).indexOf("startVibra") >= 0);
		assertEquals(2, phone.canvas.lives);
		phone.canvas.disableVibration();
		phone.shellOnHero(1);
		assertTrue(phone.printedDuring(new int[0], 2).indexOf("startVibra") < 0);
		// With vibration off the hit still costs a life, the second one lost.
		assertEquals(1, phone.canvas.lives);
	}

	/** Job 4: help topics open wrapped pages that scroll with down and up. */
	@Test
	public void helpPages() throws Exception
	{
		Phone phone = Phone.atMenu();
		// Row 3 and then its first topic open page 21, long enough to scroll.
		phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT});
		assertEquals(21, phone.menuId());
		String[] lines = items(phone);
		assertTrue(lines.length > 6);
		phone.keys(new int[] {Phone.DOWN});
		assertEquals(1, ((Integer) Phone.get(phone.menu(), "scrollTop")).intValue());
		// Up, back, then the third topic of row 3's menu lead to page 26.
		phone.keys(new int[] {Phone.UP, Phone.SOFT2, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT});
		assertEquals(26, phone.menuId());
		assertTrue(items(phone).length > 1);
	}

	/** Job 5: the about page shows the copyright text, wrapped. */
	@Test
	public void about() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.keys(new int[] {Phone.UP, Phone.UP, Phone.SELECT});
		assertEquals(14, phone.menuId());
		String[] lines = items(phone);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
		{
			text.append(lines[i]);
		}
		assertTrue(lines.length > 1);
		// The joined lines equal the text exactly, so wrapping only splits it and drops or adds no
		// character.
		assertEquals(StabCanvas.copyright, text.toString());
	}

	/** Wrapping narrower than one character gives each character a line, and ends. */
	@Test(timeout = 10000)
	public void wrapNarrowerThanACharacter()
	{
		// The timeout fails the test if wrapping never ends.
		assertArrayEquals(new String[] {"a", "b"}, TextWrapper.wrap("ab", StabCanvas.fontSmall, 1));
	}

	/** Job 6: Exit asks first; No returns, Yes saves and ends the MIDlet. */
	@Test
	public void exit() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.keys(new int[] {Phone.SOFT2});
		assertEquals(15, phone.menuId());
		phone.keys(new int[] {Phone.SOFT2});
		assertEquals(1, phone.menuId());
		phone.canvas.gamesPlayed = 4;
		phone.keys(new int[] {Phone.UP, Phone.SELECT});
		// SOFT1 answers Yes, and the emulator prints notifyDestroyed when the MIDlet ends.
		assertTrue(phone.printedDuring(new int[] {Phone.SOFT1}, 0).indexOf("notifyDestroyed") >= 0);
		// A new MIDlet on the kept store reads back gamesPlayed 4, proving Yes saved it.
		Phone again = new Phone(false);
		again.toMenu();
		assertEquals(4, again.canvas.gamesPlayed);
	}
}
