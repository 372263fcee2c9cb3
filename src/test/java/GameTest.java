/*
 * Plays each game job through Phone, from the menu into a running level, and checks the canvas,
 * engine and overlay fields that result. Every test starts from a wiped record store through
 * Phone.atMenu or Phone.playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class GameTest
{
	/** Job 7: Continue loads the campaign at mission gamesPlayed behind the loading screen. */
	@Test
	public void campaignContinues() throws Exception
	{
		Phone phone = Phone.atMenu();
		// With two games played, Continue must start mission 2.
		phone.canvas.gamesPlayed = 2;
		phone.keys(new int[] {Phone.SELECT, Phone.SELECT});
		assertEquals(5, phone.menuId());
		// 18 frames after the tap the overlay still shows its loading screen, state 7 and screen
		// 0; at most 40 more frames reach state 2.
		phone.tap(Phone.SELECT, 18);
		assertEquals(7, phone.state());
		assertEquals(0, phone.screen());
		assertTrue(phone.until(2, 40));
		assertEquals(0, phone.canvas.mode);
		assertEquals(2, phone.canvas.currentLevel);
		assertNull(phone.menu());
	}

	/** New game clears the progress and starts the first mission. */
	@Test
	public void campaignNewGame() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.canvas.gamesPlayed = 2;
		phone.canvas.rank = 3;
		// Down picks the second row of menu 5, which must reset both rank and progress.
		phone.keys(new int[] {Phone.SELECT, Phone.SELECT, Phone.DOWN, Phone.SELECT});
		assertTrue(phone.until(2, 40));
		assertEquals(0, phone.canvas.currentLevel);
		assertEquals(0, phone.canvas.rank);
	}

	/** Job 8: cleared missions show by name and start; a locked one shows page 28. */
	@Test
	public void singleMission() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.canvas.levelCleared[1] = true;
		phone.keys(new int[] {Phone.SELECT, Phone.DOWN, Phone.SELECT});
		// Missions not cleared show as "???", while mission 1, marked cleared above, shows its
		// name.
		String[] items = (String[]) Phone.get(phone.menu(), "items");
		assertEquals(phone.canvas.missionNames[1], items[1]);
		assertEquals("???", items[0]);
		// SOFT2 leaves page 28 for the list again, then Down and Select start mission 1.
		phone.keys(new int[] {Phone.SELECT});
		assertEquals(28, phone.menuId());
		phone.keys(new int[] {Phone.SOFT2, Phone.DOWN, Phone.SELECT});
		assertTrue(phone.until(2, 60));
		assertEquals(1, phone.canvas.mode);
		assertEquals(1, phone.canvas.currentLevel);
	}

	/** Job 9: a locked area shows page 27; an unlocked one starts endless with the distance. */
	@Test
	public void endless() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.canvas.areaUnlocked[1] = true;
		phone.keys(new int[] {Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT});
		assertEquals(27, phone.menuId());
		phone.keys(new int[] {Phone.SOFT2, Phone.DOWN, Phone.SELECT});
		assertTrue(phone.until(2, 60));
		assertEquals(2, phone.canvas.mode);
		assertEquals(1, phone.canvas.selectedArea);
		phone.frames(100);
		// finalScore follows the scroll: elapsed shifted down 10 bits, then divided by 4, so 40960
		// gives 40 and then 10.
		assertEquals((phone.engine().elapsed >> 10) / 4, phone.canvas.finalScore);
		assertTrue(phone.canvas.finalScore > 0);
	}

	/** Job 10: the level scrolls, the hero drives, the turret aims, fires and the shield toggles. */
	@Test
	public void play() throws Exception
	{
		Phone phone = Phone.playing(0);
		Engine engine = phone.engine();
		AnimatedActor hero = engine.hero;
		int scrolled = engine.elapsed;
		// The hero's place on screen is its world x minus the scroll.
		int onScreen = hero.worldX - engine.elapsed;
		phone.canvas.keyPressed(Phone.RIGHT);
		phone.frames(10);
		phone.canvas.keyReleased(Phone.RIGHT);
		assertTrue(engine.elapsed > scrolled);
		// The hero moved further than the scroll, so it gained ground on screen.
		assertTrue(hero.worldX - engine.elapsed > onScreen);
		// Key 1 and Up each set the turret's velocity on one axis to -2520.
		phone.tap(Canvas.KEY_NUM1, 0);
		assertEquals(-2520, engine.partner.velocityX);
		phone.tap(Phone.UP, 0);
		assertEquals(-2520, engine.partner.velocityY);
		// Ammo is set just before the shot so the check doesn't depend on the level's starting
		// amount.
		AnimatedActor.ammo = 50;
		phone.tap(Phone.SELECT, 1);
		// One shot spends one, and a refill may come in the same frame.
		assertTrue(AnimatedActor.ammo <= 50);
		// The shot is the only creature, since playing dropped the waves.
		assertEquals(1, ((java.util.Vector) Phone.get(engine, "creatures")).size());
		// Down turns firing on and key 0 turns it off.
		phone.tap(Phone.DOWN, 0);
		assertTrue(AnimatedActor.firing);
		phone.tap(Canvas.KEY_NUM0, 0);
		assertFalse(AnimatedActor.firing);
		assertNotNull(Images.hudBackground);
	}

	/** Turret shots kill an enemy (a kill and its points) and shoot down a shell (50 points). */
	@Test
	public void shotsHitEnemiesAndShells() throws Exception
	{
		Phone phone = Phone.playing(0);
		AnimatedActor enemy = phone.enemyAboveTurret();
		// 40 frames give the shot time to climb the 40 pixels to the enemy.
		phone.tap(Phone.SELECT, 40);
		assertTrue(enemy.offscreen);
		assertEquals(1, phone.canvas.roundKills);
		assertEquals(300, phone.canvas.roundPoints);
		AmmoSprite shell = phone.shellAboveTurret();
		phone.tap(Phone.SELECT, 40);
		assertTrue(shell.offscreen);
		assertEquals(1, phone.canvas.roundKills);
		// The shell adds 50 points and no kill.
		assertEquals(350, phone.canvas.roundPoints);
	}

	/** A shell costs a life with the shield off, and ammo instead with it on. */
	@Test
	public void shieldTakesHitsOnAmmo() throws Exception
	{
		Phone phone = Phone.playing(0);
		// Lives start at 3; a level 1 shell with the shield off costs one.
		phone.shellOnHero(1);
		phone.frames(1);
		assertEquals(2, phone.canvas.lives);
		phone.tap(Phone.DOWN, 0);
		int ammo = AnimatedActor.ammo;
		phone.shellOnHero(10);
		phone.frames(1);
		assertEquals(2, phone.canvas.lives);
		// With the shield on, a level 10 shell leaves the lives alone and takes at least 9 ammo.
		assertTrue(AnimatedActor.ammo <= ammo - 9);
	}

	/** An ammo box adds 40, capped at 99; a star adds a life. */
	@Test
	public void pickups() throws Exception
	{
		Phone phone = Phone.playing(0);
		Engine engine = phone.engine();
		AnimatedActor.ammo = 30;
		engine.spawnEffect(engine.hero, 23);
		phone.frames(1);
		// 30 plus a 40 box gives 70; the bound of 71 leaves room for a refill in the same frame.
		assertTrue(AnimatedActor.ammo >= 70 && AnimatedActor.ammo <= 71);
		engine.spawnEffect(engine.hero, 23);
		phone.frames(1);
		// 70 + 40 = 110 is capped at 99.
		assertEquals(99, AnimatedActor.ammo);
		engine.spawnEffect(engine.hero, 26);
		phone.frames(1);
		assertEquals(4, phone.canvas.lives);
	}

	/** A key pressed and released within one frame is released once update has seen it. */
	@Test
	public void tappedKeyIsReleased() throws Exception
	{
		Phone phone = Phone.playing(0);
		AnimatedActor hero = phone.engine().hero;
		phone.tap(Phone.RIGHT, 0);
		// The tap's own frame still sees Right held.
		assertEquals(3, hero.state);
		phone.frames(1);
		// One frame later the released key has left keyState.
		assertEquals(0, phone.canvas.keyState);
		assertEquals(2, hero.state);
	}

	/** Job 12: a soft key pauses over the game; Resume goes back, Main menu leaves for menu 1. */
	@Test
	public void pause() throws Exception
	{
		Phone phone = Phone.playing(0);
		// One frame after the tap the overlay shows screen 2 over the game.
		phone.tap(Phone.SOFT1, 1);
		assertEquals(7, phone.state());
		assertEquals(2, phone.screen());
		assertTrue(phone.overlay().engineVisible);
		phone.tap(Phone.SELECT, 0);
		assertEquals(2, phone.state());
		phone.tap(Phone.SOFT2, 1);
		phone.tap(Phone.DOWN, 0);
		// SOFT2 pauses again, Down moves to the second item and Select leaves; two frames later
		// the game is gone, and ten more open menu 1.
		phone.tap(Phone.SELECT, 2);
		assertEquals(1, phone.state());
		assertNull(phone.engine());
		phone.frames(10);
		assertEquals(1, phone.menuId());
	}

	/** Job 13: hiding the game mid-play shows the resume prompt; a key goes back. */
	@Test
	public void resumeAfterHiding() throws Exception
	{
		Phone phone = Phone.playing(0);
		// Hiding and showing the canvas mid-play brings up screen 3, the resume prompt, within 5
		// frames.
		phone.canvas.hideNotify();
		phone.canvas.showNotify();
		phone.frames(5);
		assertEquals(7, phone.state());
		assertEquals(3, phone.screen());
		int scrolled = phone.engine().elapsed;
		// Any key resumes, and the next frame scrolls the level again.
		phone.tap(Phone.LEFT, 0);
		assertEquals(2, phone.state());
		phone.frames(1);
		assertTrue(phone.engine().elapsed > scrolled);
	}
}
