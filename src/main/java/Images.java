/*
 * Runs the screens between menu and play as a small state machine: each show or prepare method
 * fills the title and lines through open, picks a screen id and sets whether the menu or the game
 * stays beneath. update then reads the canvas's pressed keys once per tick and either moves to
 * another screen or hands control back to the canvas. paint draws whichever screen is current from
 * the same fields. Loading and leaving spread their work over several ticks through step, and the
 * result and record screens read and write the canvas's round counts, record tables and saved
 * data.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens between the menu and the running game, on a 128x128 display: loading, pause, the
 * resume prompt, results, game over and the three record tables. StabCanvas hands each tick and
 * paint here in its states 7 and 8.
 */
public class Images {
   /**
    * Loaded once by the constructor; if the image can't be read the failure is only logged and the
    * field is left unset.
    */
   public static Image hudBackground;
   /**
    * Set by open, true only for record tables opened from the menu; update uses it to return to
    * that menu instead of leaving for a new one.
    */
   public boolean menuVisible;
   /**
    * True for the pause, resume, result and game over boxes, which paint over the game; false for
    * loading, leaving and the tables, which fill the whole screen.
    */
   public boolean engineVisible;
   /**
    * The ids are final fields with constant initialisers, so the switches in update and paint can
    * use them as case labels.
    */
   private final int screenLoading = 0;
   private final int screenLeaving = 1;
   private final int screenPause = 2;
   private final int screenResume = 3;
   private final int screenResults = 4;
   private final int screenGameOver = 5;
   private final int screenEndless = 6;
   private final int screenTable = 7;
   private StabCanvas canvas;
   /**
    * One of the ids above; open writes it last.
    */
   private int screen;
   /**
    * Tick counter for the loading and leaving screens, reset to 0 by open.
    */
   private int step;
   /**
    * Pause item under the cursor, 0 or 1.
    */
   private int selected;
   private String title;
   private String[] lines;
   /**
    * Right-aligned column of the tables, one entry per line; only the first line of a row has
    * text.
    */
   private String[] values;
   /**
    * Range of table lines drawn highlighted; both stay -1 when no row is highlighted, so no line
    * falls in the range.
    */
   private int highlightFirst;
   private int highlightLast;
   /**
    * Index of the first table line drawn, kept by showTable and update between 0 and lines.length
    * minus visibleLines.
    */
   private int scrollTop;

   public Images(StabCanvas canvas) {
      this.canvas = canvas;

      try {
         hudBackground = Image.createImage("/hud.png");
      } catch (Exception e) {
         STABMIDlet.log("Images() : " + e);
      }

   }

   /**
    * Loads the game chosen by the canvas's mode, level and area, one engine step per tick.
    */
   public void prepareStage() {
      // Passes the current title and lines on unchanged, since the loading screen paints only its
      // fixed text.
      this.open(this.screenLoading, false, false, this.title, this.lines);
   }

   public void showPauseMenu() {
      this.selected = 0;
      // update resumes the game on item 0 and leaves for the menu on item 1.
      this.open(this.screenPause, false, true, StringTable.strings[35], new String[]{StringTable.strings[24], StringTable.strings[13]});
   }

   public void showResumePrompt() {
      // Wrapped to 100 pixels so it fits inside the 112-pixel box.
      this.open(this.screenResume, false, true, StringTable.strings[35], TextWrapper.wrap(StringTable.strings[37], StabCanvas.fontSmall, 100));
   }

   public void showResults() {
      // recordResult runs first so that newRecord, read next, refers to this round.
      this.canvas.recordResult();
      String[] rankUp = new String[0];
      if (this.canvas.newRecord) {
         // Markers are expanded before wrapping so line breaks are measured on the final text.
         rankUp = TextWrapper.wrap(this.canvas.expandMarkers(StringTable.strings[42]), StabCanvas.fontSmall, 100);
      }

      // Three fixed lines for kills, waves and points, then the wrapped rank-up lines; with no new
      // record the copy adds nothing.
      String[] results = new String[3 + rankUp.length];
      results[0] = this.label(39) + this.canvas.roundKills;
      results[1] = this.label(40) + this.canvas.roundWaves;
      results[2] = this.label(41) + this.canvas.roundPoints;
      System.arraycopy(rankUp, 0, results, 3, rankUp.length);
      this.open(this.screenResults, false, true, StringTable.strings[38], results);
      this.canvas.keyLockTimer = 10;
   }

   public void showGameOver() {
      this.open(this.screenGameOver, false, true, StringTable.strings[43], new String[]{this.label(39) + this.canvas.roundKills, this.label(41) + this.canvas.roundPoints});
      this.canvas.keyLockTimer = 10;
   }

   public void showEndlessResults() {
      // The distance line is built from finalScore in the same form as the endless table's value
      // column.
      this.open(this.screenEndless, false, true, StringTable.strings[23], new String[]{this.label(44) + distance(this.canvas.finalScore), this.label(39) + this.canvas.roundKills, this.label(41) + this.canvas.roundPoints});
      this.canvas.keyLockTimer = 10;
   }

   public void showCareerScores() {
      // highlightIndex marks the row this round just entered; saveData runs once the table has
      // been built.
      this.showTable(0, this.canvas.highlightIndex, false);
      this.canvas.saveData();
   }

   public void showLevelScores() {
      this.showTable(1, this.canvas.highlightIndex, false);
      this.canvas.saveData();
   }

   public void showEndlessScores() {
      this.showTable(2, this.canvas.highlightIndex, false);
      this.canvas.saveData();
   }

   // Menu 7 (Records) runs these with its items Campaign, Missions and Endless.
   public void showCareerRecords() {
      // -1 matches no row, so nothing is highlighted and the table opens at its top.
      this.showTable(0, -1, true);
   }

   public void showMissionRecords() {
      this.showTable(1, -1, true);
   }

   public void showEndlessRecords() {
      this.showTable(2, -1, true);
   }

   /**
    * The screen changes last, so a paint in between never finds a screen without its lines.
    */
   private void open(int id, boolean menu, boolean engine, String title, String[] lines) {
      this.title = title;
      this.lines = lines;
      this.step = 0;
      this.menuVisible = menu;
      this.engineVisible = engine;
      this.screen = id;
   }

   private String label(int index) {
      // Prefix before each count: the string at index, followed by strings 1 and 4.
      return StringTable.strings[index] + StringTable.strings[1] + StringTable.strings[4];
   }

   /**
    * Writes a distance as the HUD does: 2500 gives "2.500" and the unit.
    */
   private static String distance(int value) {
      // Adding 1000 before dropping the first digit pads the remainder to three digits: 2005 gives
      // "1005", then "005", so the number reads 2, strings[0], 005.
      String digits = "" + (1000 + value % 1000);
      return value / 1000 + StringTable.strings[0] + digits.substring(1) + StringTable.strings[4] + StringTable.strings[66];
   }

   /**
    * Table 0 is the career, 1 the missions and 2 endless. Each row takes two or three lines, and
    * the lines of row highlight are drawn red.
    */
   private void showTable(int table, int highlight, boolean menu) {
      // Career and endless keep 10 rows and missions 7; career rows take 2 lines and the others 3,
      // so the tables hold 20, 21 and 30 lines.
      int rows = table == 1 ? 7 : 10;
      int perRow = table == 0 ? 2 : 3;
      String[] rowLines = new String[rows * perRow];
      String[] rowValues = new String[rows * perRow];
      int top = 0;
      this.highlightFirst = -1;
      this.highlightLast = -1;

      for(int i = 0; i < rows; ++i) {
         int first = i * perRow;
         for(int j = first; j < first + perRow; ++j) {
            // Every value starts empty so paint can draw the column for every line; only the row's
            // first line gets a number.
            rowValues[j] = "";
         }

         if (table == 0) {
            rowLines[first] = i + 1 + StringTable.strings[0] + StringTable.strings[4] + this.canvas.careerNames[i];
            rowValues[first] = "" + this.canvas.careerPoints[i];
            rowLines[first + 1] = this.details(this.canvas.careerKills[i], this.canvas.careerWaves[i]);
         } else if (table == 1) {
            rowLines[first] = this.canvas.missionNames[i];
            rowValues[first] = "" + this.canvas.levelPoints[i];
            rowLines[first + 1] = StringTable.strings[4] + StringTable.strings[4] + this.canvas.levelNames[i];
            rowLines[first + 2] = this.details(this.canvas.levelKills[i], this.canvas.levelWaves[i]);
         } else {
            rowLines[first] = i + 1 + StringTable.strings[0] + StringTable.strings[4] + this.canvas.endlessNames[i];
            rowValues[first] = distance(this.canvas.endlessFinals[i]);
            rowLines[first + 1] = StringTable.strings[4] + StringTable.strings[4] + this.label(41) + this.canvas.endlessPoints[i];
            rowLines[first + 2] = this.details(this.canvas.endlessKills[i], this.canvas.endlessWaves[i]);
         }

         if (i == highlight) {
            this.highlightFirst = first;
            this.highlightLast = first + perRow - 1;
            // The new row comes into view from the top.
            top = first;
         }
      }

      this.scrollTop = Math.min(top, rowLines.length - this.visibleLines());
      this.values = rowValues;
      // Titles are the consecutive strings 21, 22 and 23 for tables 0, 1 and 2.
      this.open(this.screenTable, menu, false, StringTable.strings[21 + table], rowLines);
      this.canvas.keyLockTimer = 10;
   }

   private String details(int kills, int waves) {
      return StringTable.strings[4] + StringTable.strings[4] + this.label(39) + kills + StringTable.strings[4] + this.label(40) + waves;
   }

   private int visibleLines() {
      // Lines that fit between the header and y 110, above the soft key: for a font 12 pixels
      // high, top is 19 and (110 - 19) / 13 gives 7.
      return (110 - this.top()) / (StabCanvas.fontSmall.getHeight() + 1);
   }

   private int top() {
      // A 4-pixel margin, the title line with its 1-pixel gap, then 2 more pixels before the first
      // row.
      return 4 + StabCanvas.fontSmall.getHeight() + 1 + 2;
   }

   /**
    * Back from a game to a new menu, which opens menu 1.
    */
   private void leave() {
      // Title and lines are passed on unchanged; the leaving screen paints the same fixed loading
      // text.
      this.open(this.screenLeaving, false, false, this.title, this.lines);
   }

   public void update(long elapsed) {
      // Read once so every check in this tick sees the same key set.
      int keys = this.canvas.pressedKeys;
      switch(this.screen) {
      case screenLoading:
         // Tick 0 only clears the menu and the game; each later tick gives loadEngine one step,
         // numbered from 0, until it returns true and the game starts.
         if (this.step == 0) {
            this.canvas.clearMenu();
            this.canvas.clearEngine();
         } else if (this.canvas.loadEngine(this.step - 1)) {
            this.canvas.startEngine();
         }

         ++this.step;
         break;
      case screenLeaving:
         // Clearing the game and the menu's load step 0 share tick 0; later ticks call loadMenu
         // with step until it returns true, then show the menu.
         if (this.step == 0) {
            this.canvas.clearEngine();
            this.canvas.loadMenu(0);
            this.step = 1;
         } else if (this.canvas.loadMenu(this.step)) {
            this.canvas.showMenu();
         }
         break;
      case screenPause:
         // Up or down moves between the two items.
         if ((keys & 24) != 0) {
            this.selected = 1 - this.selected;
         }

         // && binds tighter than ||: bit 2 always resumes, while the bits in 5 resume on item 0
         // and fall through to leave on item 1.
         if ((keys & 2) != 0 || (keys & 5) != 0 && this.selected == 0) {
            this.canvas.startEngine();
         } else if ((keys & 5) != 0) {
            this.leave();
         }
         break;
      case screenResume:
         if (keys != 0) {
            this.canvas.startEngine();
         }
         break;
      case screenResults:
         if (keys != 0) {
            // In the campaign (mode 0) a result before level 7 goes straight back to the loading
            // screen for the canvas's current level.
            if (this.canvas.mode == 0 && this.canvas.currentLevel < 7) {
               this.prepareStage();
            } else {
               if (this.canvas.mode == 0) {
                  // The campaign is over. Back at mission 0, Continue and Endless never hand Engine an
                  // eighth mission.
                  this.canvas.gamesPlayed = 0;
                  this.canvas.currentLevel = 0;
                  this.canvas.saveData();
               }

               this.nameOrMenu();
            }
         }
         break;
      case screenGameOver:
         if (keys != 0) {
            // Endless (mode 2) ends through the canvas; any other mode goes back to a new menu.
            if (this.canvas.mode == 2) {
               this.canvas.finishEndless();
            } else {
               this.leave();
            }
         }
         break;
      case screenEndless:
         if (keys != 0) {
            this.nameOrMenu();
         }
         break;
      case screenTable:
         // Bit 8 scrolls one line up and bit 16 one line down, each stopping at the same bounds as
         // showTable's clamp.
         if ((keys & 8) != 0 && this.scrollTop > 0) {
            --this.scrollTop;
         }

         if ((keys & 16) != 0 && this.scrollTop < this.lines.length - this.visibleLines()) {
            ++this.scrollTop;
         }

         if ((keys & 7) != 0) {
            // A table opened from the menu goes back to it; one after a game goes to a new menu.
            if (this.menuVisible) {
               this.canvas.showMenu();
            } else {
               this.leave();
            }
         }
      }

   }

   private void nameOrMenu() {
      // A highlighted row means this round made a record table, so the name form comes before any
      // menu.
      if (this.canvas.highlightIndex >= 0) {
         // The form takes the keys from here, so the canvas sees none of their releases: back on
         // the canvas, the first key is a new press.
         this.canvas.keyState = 0;
         this.canvas.prevKeyState = 0;
         this.canvas.showNameForm();
      } else {
         this.leave();
      }

   }

   public void paint(Graphics graphics) {
      // Resets the clip to the whole 128x128 screen so an earlier clip can't cut these screens.
      graphics.setClip(0, 0, 128, 128);
      Font font = StabCanvas.fontSmall;
      int lineHeight = font.getHeight() + 1;
      switch(this.screen) {
      case screenLoading:
      case screenLeaving:
         // The loading screen of StabCanvas state 5.
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
         graphics.setFont(font);
         graphics.setColor(16711680);
         // Anchor 33 is HCENTER | BOTTOM, so the text's bottom centre sits at (64, 112).
         graphics.drawString(StringTable.strings[8] + StringTable.strings[0] + StringTable.strings[0] + StringTable.strings[0], 64, 112, 33);
         break;
      case screenTable:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
         graphics.setFont(font);
         graphics.setColor(11184895);
         graphics.drawString(this.title, 64, 4, 17);
         int y = this.top();

         for(int i = this.scrollTop; i < this.lines.length && i < this.scrollTop + this.visibleLines(); ++i) {
            if (i >= this.highlightFirst && i <= this.highlightLast) {
               graphics.setColor(16711680);
            } else {
               graphics.setColor(16777215);
            }

            graphics.drawString(this.lines[i], 4, y, 20);
            // Anchor 24 is TOP | RIGHT, so values end at x 124 while lines start at x 4 under
            // anchor 20, TOP | LEFT.
            graphics.drawString(this.values[i], 124, y, 24);
            y += lineHeight;
         }

         this.softKey(graphics, 1, StringTable.strings[32]);
         break;
      default:
         // A framed box over the game, tall enough for the title and the lines.
         int height = (this.lines.length + 1) * lineHeight + 12;
         int boxTop = 64 - height / 2;
         graphics.setColor(0);
         graphics.fillRect(8, boxTop, 112, height);
         graphics.setColor(16711680);
         // drawRect covers width + 1 by height + 1 pixels, so 111 and height - 1 outline exactly
         // the filled area.
         graphics.drawRect(8, boxTop, 111, height - 1);
         graphics.setFont(font);
         graphics.setColor(11184895);
         graphics.drawString(this.title, 64, boxTop + 4, 17);

         for(int i = 0; i < this.lines.length; ++i) {
            if (this.screen == this.screenPause && i == this.selected) {
               graphics.setColor(16711680);
            } else {
               graphics.setColor(16777215);
            }

            // Line i sits i + 1 line heights below the box's inner top, leaving the first slot to
            // the title.
            graphics.drawString(this.lines[i], 64, boxTop + 6 + (i + 1) * lineHeight, 17);
         }

         if (this.screen == this.screenPause) {
            // Only the pause box shows two soft keys; the other boxes show just the right one.
            this.softKey(graphics, 0, StringTable.strings[31]);
            this.softKey(graphics, 1, StringTable.strings[32]);
         } else {
            this.softKey(graphics, 1, StringTable.strings[24]);
         }
      }

   }

   // Side 0 is the bottom left corner and 1 the bottom right, as in MenuPanel.
   private void softKey(Graphics graphics, int side, String text) {
      graphics.setFont(StabCanvas.fontSoftKey);
      graphics.setColor(0);
      int width = StabCanvas.fontSoftKey.stringWidth(text);
      // Left labels start at x 4; right labels end at x 124.
      int x = side == 0 ? 4 : 124 - width;
      // Backing one pixel wider than the text on each side, so the label stays readable over the
      // game.
      graphics.fillRect(x - 1, 123 - StabCanvas.fontSoftKey.getHeight(), width + 2, StabCanvas.fontSoftKey.getHeight() + 2);
      graphics.setColor(16777215);
      // Anchor 36 is LEFT | BOTTOM, so the text's bottom edge sits at y 124.
      graphics.drawString(text, x, 124, 36);
   }
}
