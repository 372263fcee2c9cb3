/*
 * Drives the game in the emulator to check what follows a round: mission results and rank-up, the
 * boss fight, game over in both modes, the record tables, name entry and saved progress. Each test
 * gets a Phone, either at the menu or already playing, and sets canvas fields directly to build
 * its case. It then advances frames or feeds keys and reads the outcome from canvas fields, the
 * current overlay and the record store. lines and values read the overlay's text arrays through
 * Phone.get, and answer presses select once the new screen takes keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ResultTest
{
	private static String[] lines(Phone phone)
	{
		return (String[]) Phone.get(phone.overlay(), "lines");
	}

	private static String[] values(Phone phone)
	{
		return (String[]) Phone.get(phone.overlay(), "values");
	}

	/** Waits out the key lock of a new screen, then taps select. */
	private static void answer(Phone phone)
	{
		phone.frames(10);
		phone.tap(Phone.SELECT, 2);
	}

	/** Job 14: a won mission shows results and the rank-up, saves, and the campaign goes on. */
	@Test
	public void missionResults() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.canvas.resetProgress();
		phone.until(2, 60);
		phone.skipToEnd();
		assertTrue(phone.untilScreen(4, 1000));
		String[] lines = lines(phone);
		// The first results line is string 39, a colon and the kill count of the round.
		assertEquals(StringTable.strings[39] + ": " + phone.canvas.roundKills, lines[0]);
		// The fourth line names rank 1, which shows the rank-up after the first won mission.
		assertTrue(lines[3].indexOf(StabCanvas.rankName(1)) >= 0);
		assertTrue(phone.canvas.levelCleared[0]);
		assertEquals(1, phone.canvas.gamesPlayed);
		// The results save the progress, so the store exists and holds exactly one record.
		assertEquals(1, RecordStore.openRecordStore("STABStorage", false).getNumRecords());
		answer(phone);
		assertTrue(phone.until(2, 40));
		// The campaign moves on from level 0 to level 1.
		assertEquals(1, phone.canvas.currentLevel);
	}

	/** Job 11: on mission 7 the boss walks in after the time, loses lives to shots and blows up. */
	@Test
	public void boss() throws Exception
	{
		Phone phone = Phone.atMenu();
		// With six games played, startCareer starts at the seventh mission, the boss mission.
		phone.canvas.gamesPlayed = 6;
		phone.canvas.startCareer();
		phone.until(2, 60);
		// Both life counts are raised only once play has begun, so the hero lives through the wait
		// for the boss.
		phone.canvas.careerLives = 99;
		phone.canvas.lives = 99;
		Engine engine = phone.engine();
		phone.skipToEnd();
		// The loop gives up after 500 frames, so a boss that never comes fails the assertion below
		// rather than hanging the test.
		for (int i = 0; i < 500 && engine.state != 2; i++)
		{
			phone.frames(1);
		}
		assertEquals(2, engine.state);
		AnimatedActor boss = engine.bossActor;
		// Select is held down with no release, so the hero keeps firing while the frames run.
		phone.canvas.keyPressed(Phone.SELECT);
		// The boss starts with 50 lives, and the loop ends at the first hit.
		for (int i = 0; i < 500 && boss.getLives() == 50; i++)
		{
			phone.frames(1);
		}
		assertTrue(boss.getLives() < 50);
		assertTrue(((Integer) Phone.get(engine, "barWidth")).intValue() < 58);
		// With one life left, the next hit destroys the boss and ends the mission.
		boss.lives = 1;
		assertTrue(phone.untilScreen(4, 1000));
		phone.canvas.keyReleased(Phone.SELECT);
		// The round earns at least 5000 points.
		assertTrue(phone.canvas.roundPoints >= 5000);
		// After the seventh mission the campaign is over: name entry for the career table.
		answer(phone);
		assertTrue(phone.shows(phone.canvas.nameForm));
		// Ending the campaign sets the games count and the level back to 0 and points the name
		// form at the top row.
		assertEquals(0, phone.canvas.gamesPlayed);
		assertEquals(0, phone.canvas.currentLevel);
		assertEquals(0, phone.canvas.highlightIndex);
	}

	/** Job 15: a mission won with more points than its row asks a name, then shows the row. */
	@Test
	public void singleMissionRecord() throws Exception
	{
		Phone phone = Phone.playing(0);
		phone.enemyAboveTurret();
		phone.tap(Phone.SELECT, 40);
		// The single kill is worth 300 points.
		assertEquals(300, phone.canvas.roundPoints);
		phone.skipToEnd();
		assertTrue(phone.untilScreen(4, 1000));
		phone.frames(10);
		// The key goes down on the results and comes up on the name form.
		phone.canvas.keyPressed(Phone.SELECT);
		phone.frames(1);
		assertTrue(phone.shows(phone.canvas.nameForm));
		phone.answerNameForm("ACE");
		assertEquals(8, phone.state());
		assertEquals("ACE", phone.canvas.levelNames[0]);
		assertEquals(300, phone.canvas.levelPoints[0]);
		// The new record goes into row 0, and that row is highlighted.
		assertEquals(0, ((Integer) Phone.get(phone.overlay(), "highlightFirst")).intValue());
		assertEquals("300", values(phone)[0]);
		// The first key on the table leaves it.
		answer(phone);
		phone.frames(10);
		// The table closes to the main menu, menu 1.
		assertEquals(1, phone.state());
		assertEquals(1, phone.menuId());
	}

	/** Job 16: lives at 0 give game over, then the menu. */
	@Test
	public void gameOver() throws Exception
	{
		Phone phone = Phone.playing(0);
		// With one life left, one shell on the hero brings the lives to 0.
		phone.canvas.lives = 1;
		phone.shellOnHero(1);
		assertTrue(phone.untilScreen(5, 60));
		// The game-over overlay is drawn with the play field still shown under it.
		assertTrue(phone.overlay().engineVisible);
		answer(phone);
		phone.frames(10);
		assertEquals(1, phone.state());
		// Leaving game over drops the engine.
		assertNull(phone.engine());
	}

	/** Job 16 in endless: results, name entry for the top ten, then the endless table. */
	@Test
	public void endlessGameOver() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.canvas.startEndless(0);
		phone.until(2, 60);
		// The hundred frames let the run cover some distance before the hero dies, so the distance
		// is above 0.
		phone.frames(100);
		phone.canvas.lives = 1;
		phone.shellOnHero(1);
		assertTrue(phone.untilScreen(5, 60));
		answer(phone);
		assertEquals(6, phone.screen());
		int distance = phone.canvas.finalScore;
		assertTrue(distance > 0 && distance < 1000);
		// A distance of 50 shows as 0.050, then string 66.
		assertTrue(lines(phone)[0].endsWith("0.0" + distance + " " + StringTable.strings[66]));
		answer(phone);
		phone.answerNameForm("RUNNER");
		assertEquals(7, phone.screen());
		assertEquals("RUNNER", phone.canvas.endlessNames[0]);
		assertEquals(distance, phone.canvas.endlessFinals[0]);
	}

	/** Job 17: Records opens the career, mission and endless tables over the menu. */
	@Test
	public void records() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.canvas.careerNames[0] = "A";
		phone.canvas.careerPoints[0] = 900;
		phone.canvas.levelNames[2] = "B";
		phone.canvas.endlessFinals[0] = 2500;
		phone.keys(new int[] {Phone.DOWN, Phone.SELECT, Phone.SELECT});
		// Down and select open Records, and the second select opens the career table.
		assertEquals(8, phone.state());
		assertTrue(phone.overlay().menuVisible);
		assertTrue(lines(phone)[0].endsWith("A"));
		assertEquals("900", values(phone)[0]);
		phone.keys(new int[] {Phone.SOFT2});
		assertEquals(7, phone.menuId());
		phone.keys(new int[] {Phone.DOWN, Phone.SELECT});
		// Mission 2's heading sits at index 6 of the lines, and its name row follows at index 7.
		assertEquals(phone.canvas.missionNames[2], lines(phone)[6]);
		assertTrue(lines(phone)[7].endsWith("B"));
		phone.keys(new int[] {Phone.SOFT2, Phone.DOWN, Phone.SELECT});
		// Values group by thousands with a dot, so 2500 shows as 2.500, then string 66.
		assertEquals("2.500 " + StringTable.strings[66], values(phone)[0]);
		phone.keys(new int[] {Phone.DOWN});
		// One press of down scrolls the endless table by one row.
		assertEquals(1, ((Integer) Phone.get(phone.overlay(), "scrollTop")).intValue());
	}

	/** Job 18: the name form takes 12 characters and OK stores the name in the row. */
	@Test
	public void nameEntry() throws Exception
	{
		Phone phone = Phone.atMenu();
		// Mode 0 with row 0 sends the name to careerNames[0], along with totalPoints.
		phone.canvas.mode = 0;
		phone.canvas.highlightIndex = 0;
		phone.canvas.totalPoints = 120;
		phone.canvas.showNameForm();
		TextField field = (TextField) Phone.get(phone.canvas.nameForm, "nameField");
		assertEquals(12, field.getMaxSize());
		assertEquals(StringTable.strings[64], phone.canvas.nameForm.getTitle());
		phone.answerNameForm("Pilot");
		assertEquals("Pilot", phone.canvas.careerNames[0]);
		assertEquals(120, phone.canvas.careerPoints[0]);
		assertTrue(phone.shows(phone.canvas));
	}

	/** An empty name becomes the default name. */
	@Test
	public void emptyNameBecomesDefault() throws Exception
	{
		Phone phone = Phone.atMenu();
		// Mode 1 with row 2 sends the name to levelNames[2].
		phone.canvas.mode = 1;
		phone.canvas.highlightIndex = 2;
		phone.canvas.showNameForm();
		phone.answerNameForm("");
		// An empty answer stores string 68 both in the row and as the player name.
		assertEquals(StringTable.strings[68], phone.canvas.levelNames[2]);
		assertEquals(StringTable.strings[68], phone.canvas.playerName);
	}

	/** Job 19: progress, the vibration setting and the tables come back on a new start. */
	@Test
	public void savedProgress() throws Exception
	{
		Phone phone = Phone.atMenu();
		// This key run turns vibration off, as the next assertion checks.
		phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT});
		assertFalse(phone.canvas.vibrationEnabled);
		// These fields are set after the vibration change, so the new start shows them only if
		// destroyApp saves them.
		phone.canvas.gamesPlayed = 3;
		phone.canvas.levelCleared[2] = true;
		phone.canvas.areaUnlocked[0] = true;
		phone.canvas.careerNames[0] = "Z";
		phone.canvas.levelPoints[1] = 40;
		phone.canvas.endlessFinals[0] = 1500;
		phone.midlet.destroyApp(true);
		Phone again = new Phone(false);
		again.toMenu();
		StabCanvas canvas = again.canvas;
		assertFalse(canvas.vibrationEnabled);
		assertEquals(3, canvas.gamesPlayed);
		assertTrue(canvas.levelCleared[2]);
		assertTrue(canvas.areaUnlocked[0]);
		assertEquals("Z", canvas.careerNames[0]);
		assertEquals(40, canvas.levelPoints[1]);
		assertEquals(1500, canvas.endlessFinals[0]);
	}
}
