/*
 * Runs a menu screen as a four-phase state machine driven by tick. Phase 0 grows two panel extents
 * open, phase 1 reads host.pressedKeys to move the selection or run actions, phase 2 shrinks the
 * extents closed, and phase 3 runs any queued action and opens nextMenu. openMenu fills the title,
 * rows, per-row action and argument arrays and soft-key bindings for a menu id; runAction
 * interprets action codes; paint draws the result through drawMenu. Host calls that end or start
 * something are queued, so they run only after the close animation. setHost must be called before
 * tick, since input handling and several menus read the host.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuPanel {
   private StabCanvas host;
   private final int stateIdle = 0;
   private final int stateOne = 1;
   private final int stateFirst = 1;
   private final int stateTwo = 2;
   private final int stateFour = 4;
   private final int stateFive = 5;
   private final int stateSeven = 7;
   private final int stateEleven = 11;
   private final int stateThirteen = 13;
   private final int stateFourteen = 14;
   private final int stateFifteen = 15;
   private final int stateTwenty = 20;
   private final int stateTwentyOne = 21;
   private final int stateTwentyTwo = 22;
   private final int stateTwentyThree = 23;
   private final int stateTwentyFour = 24;
   private final int stateTwentyFive = 25;
   private final int stateTwentySix = 26;
   private final int stateTwentySeven = 27;
   private final int stateTwentyEight = 28;
   private final int stateTwentyNine = 29;
   private final int noSelection = -1;
   private final int modeZero = 0;
   private final int modeOne = 1;
   private final int modeFour = 4;
   private final int modeFive = 5;
   private final int modeSix = 6;
   private final int modeNine = 9;
   private final int modeTen = 10;
   private final int modeThirteen = 13;
   private final int modeFourteen = 14;
   private final int modeFifteen = 15;
   private final int modeSixteen = 16;
   private final int modeTwentyOne = 21;
   private final int modeTwentyTwo = 22;
   private final int modeTwentyThree = 23;
   private final int modeTwentyFour = 24;
   /**
    * Rows shown at once; drawMenu stops after this many, and the scroll limits in tick use
    * items.length minus this value.
    */
   private final int maxItems = 6;
   private int menuId;
   private int phase;
   /**
    * Panel extents animated by tick: opened in steps of 20 up to 62, whose double is 124, and
    * closed down to 1.
    */
   private int slotA;
   private int slotB;
   private int visibleCount;
   private int scrollTop;
   /**
    * Sets which extent moves first: side 0 opens slotA first and closes slotB first, and side 1
    * does the reverse. It is random at construction and flipped at each menu change.
    */
   private int side;
   private int selected;
   private int nextMenu;
   /**
    * Action run by the key with bit 4; openMenu always copies it from the left soft key.
    */
   private int pendingAction;
   private int pendingArg;
   /**
    * Action run in phase 3, after the close animation and before the next menu opens; -1 means
    * none.
    */
   private int queuedAction;
   private int queuedArg;
   private Font font;
   private String title;
   private String[] items;
   /**
    * Parallel to items and indexed by selected; action 1 looks up the selected row's action and
    * argument here. Menus whose soft keys act on selected directly leave it null.
    */
   private int[] itemActions;
   private int[] itemArgs;
   private String[] softKeyLabels = new String[2];
   private int[] softActions = new int[2];
   private int[] softArgs = new int[2];
   /**
    * 0 is a selectable centred list that wraps around; 1 is a left-aligned text page where up and
    * down only scroll.
    */
   private int alignMode;
   /**
    * Limit handed to TextWrapper.wrap for text pages; setHost sets it, so setHost must run before
    * any text page opens.
    */
   private int pageLimit;
   /**
    * Last selected row for each menu id, restored by openMenu; the 29 entries cover ids 0 to 28.
    */
   private int[] savedSelections;

   /**
    * Starts in phase 3 with nextMenu 1, so the first tick opens menu 1 directly.
    */
   public MenuPanel() {
      this.savedSelections = new int[29];

      for(int i = 0; i < 29; ++i) {
         this.savedSelections[i] = 0;
      }

      this.side = Engine.randomInt(2);
      this.phase = 3;
      this.nextMenu = 1;
      this.queuedAction = -1;
      this.queuedArg = -1;
   }

   public void setHost(StabCanvas canvas) {
      this.host = canvas;
      this.pageLimit = 109;
   }

   // phase 0 opens the panels, 1 handles input, 2 closes them, 3 switches to the next menu
   public void tick(long elapsed) {
      switch(this.phase) {
      case 0:
         // Opening example: an extent goes 1, 21, 41, 61, then 81, which is clamped to 62. Each
         // extent therefore takes four ticks, and phase 0 ends after eight.
         if (this.side == 0) {
            if ((this.slotA << 1) < 124) {
               this.slotA += 20;
               if ((this.slotA << 1) > 124) {
                  this.slotA = 62;
               }
            } else if ((this.slotB << 1) < 124) {
               this.slotB += 20;
               if ((this.slotB << 1) > 124) {
                  this.slotB = 62;
               }
            }
         } else if (this.side == 1) {
            if ((this.slotB << 1) < 124) {
               this.slotB += 20;
               if ((this.slotB << 1) > 124) {
                  this.slotB = 62;
               }
            } else if ((this.slotA << 1) < 124) {
               this.slotA += 20;
               if ((this.slotA << 1) > 124) {
                  this.slotA = 62;
               }
            }
         }

         // Input is accepted only once both extents are full.
         if ((this.slotA << 1) >= 124 && (this.slotB << 1) >= 124) {
            this.phase = 1;
         }
         break;
      case 1:
         // Keys are tested as bits, and each set bit is handled in order in the same tick, so one
         // tick can both move the selection and run an action.
         if ((this.host.pressedKeys & 8) != 0) {
            if (this.alignMode == 1 && this.scrollTop > 0) {
               --this.scrollTop;
            }

            if (this.alignMode == 0) {
               if (this.selected > 0) {
                  --this.selected;
                  // Keeps the selection below the top visible row while earlier rows remain
                  // hidden: with scrollTop 1, moving from row 2 to row 1 scrolls back to 0.
                  if (this.selected < this.scrollTop + 1 && this.scrollTop > 0) {
                     --this.scrollTop;
                  }
               } else if (this.items != null) {
                  // Wrapping up from the first row: with 7 rows this selects 6 and sets scrollTop
                  // to 1, the last full page. Lists shorter than maxItems clamp scrollTop to 0.
                  this.selected = this.items.length - 1;
                  this.scrollTop = this.items.length - this.maxItems;
                  if (this.scrollTop < 0) {
                     this.scrollTop = 0;
                  }
               }
            }

            // Stored so that openMenu restores this row when the menu is shown again.
            this.savedSelections[this.menuId] = this.selected;
         }

         if ((this.host.pressedKeys & 16) != 0) {
            if (this.alignMode == 1 && this.scrollTop < this.items.length - this.maxItems) {
               ++this.scrollTop;
            }

            if (this.alignMode == 0) {
               if (this.selected < this.items.length - 1) {
                  ++this.selected;
                  // Scrolls once the selection is more than 4 rows below scrollTop: with 7 rows,
                  // moving from 4 to 5 sets scrollTop to 1, so rows 1 to 6 show.
                  if (this.scrollTop < this.items.length - this.maxItems && this.selected - this.scrollTop > 4) {
                     ++this.scrollTop;
                  }
               } else {
                  // Wrapping down from the last row returns to the first page.
                  this.selected = 0;
                  this.scrollTop = 0;
               }
            }

            this.savedSelections[this.menuId] = this.selected;
         }

         // Bits 1 and 2 run the left and right soft-key bindings.
         if ((this.host.pressedKeys & 1) != 0) {
            this.runAction(this.softActions[0], this.softArgs[0]);
         }

         if ((this.host.pressedKeys & 2) != 0) {
            this.runAction(this.softActions[1], this.softArgs[1]);
         }

         if ((this.host.pressedKeys & 4) != 0) {
            // pendingAction mirrors the left soft key, so bit 4 does the same thing as bit 1.
            this.runAction(this.pendingAction, this.pendingArg);
         }
         break;
      case 2:
         // Closing runs in the reverse order of opening: 62, 42, 22, 2, then clamped to 1, which
         // is four ticks per extent.
         if (this.side == 0) {
            if (this.slotB > 1) {
               this.slotB -= 20;
               if (this.slotB < 1) {
                  this.slotB = 1;
               }
            } else if (this.slotA > 1) {
               this.slotA -= 20;
               if (this.slotA < 1) {
                  this.slotA = 1;
               }
            }
         } else if (this.side == 1) {
            if (this.slotA > 1) {
               this.slotA -= 20;
               if (this.slotA < 1) {
                  this.slotA = 1;
               }
            } else if (this.slotB > 1) {
               this.slotB -= 20;
               if (this.slotB < 1) {
                  this.slotB = 1;
               }
            }
         }

         if (this.slotA <= 1 && this.slotB <= 1) {
            this.phase = 3;
         }
         break;
      case 3:
         // A queued host call, such as starting a game or exiting, runs before the next menu is
         // built, and openMenu then clears it, so it runs once. nextMenu is opened afterwards in
         // every case and keeps its last value when the action set none.
         if (this.queuedAction >= 0) {
            this.runAction(this.queuedAction, this.queuedArg);
         }

         // Flipping side makes the next opening start from the other extent.
         if (this.side == 0) {
            this.side = 1;
         } else {
            this.side = 0;
         }

         this.openMenu(this.nextMenu);
      default:
      }
   }

   public void paint(Graphics graphics) {
      switch(this.menuId) {
      default:
         this.drawMenu(graphics);
      }
   }

   /**
    * Resets every binding to empty or -1 before the per-id setup, so anything a case does not set
    * stays inactive; a -1 action reaches runAction's default and does nothing. Setting phase 0
    * makes the new menu animate open. scrollTop restarts at 0 while selected is restored.
    */
   private void openMenu(int id) {
      this.queuedAction = -1;
      this.queuedArg = -1;
      this.font = StabCanvas.fontSmall;
      this.title = "";
      this.items = null;
      this.itemActions = null;
      this.itemArgs = null;
      this.softKeyLabels[0] = "";
      this.softKeyLabels[1] = "";
      this.softActions[0] = -1;
      this.softActions[1] = -1;
      this.pendingAction = -1;
      this.pendingArg = -1;
      this.softArgs[0] = -1;
      this.softArgs[1] = -1;
      this.menuId = id;
      this.scrollTop = 0;
      this.selected = this.savedSelections[this.menuId];
      this.slotA = 1;
      this.slotB = 1;
      this.phase = 0;
      switch(this.menuId) {
      case 1:
         this.title = StringTable.strings[13];
         // Rows and itemArgs line up: through action 0, each row opens the menu whose id sits at
         // the same index in itemArgs.
         this.items = new String[]{StringTable.strings[14], StringTable.strings[15], StringTable.strings[16], StringTable.strings[17], StringTable.strings[18], StringTable.strings[19]};
         this.itemActions = new int[]{0, 0, 0, 0, 0, 0};
         this.itemArgs = new int[]{2, 7, 11, 13, 14, 15};
         this.softKeyLabels[0] = StringTable.strings[31];
         this.softKeyLabels[1] = StringTable.strings[19];
         this.softActions[0] = 1;
         this.softActions[1] = 0;
         this.softArgs[1] = 15;
         this.alignMode = 0;
         break;
      case 2:
         this.title = StringTable.strings[20];
         this.items = new String[]{StringTable.strings[21], StringTable.strings[22], StringTable.strings[23]};
         // Before any game has been played, the first row runs action 21, which closes the panel
         // and resets progress, instead of opening menu 5. Phase 3 then reopens nextMenu, which
         // still holds 2 when this menu was reached from menu 1.
         if (this.host.gamesPlayed > 0) {
            this.itemActions = new int[]{0, 0, 0};
         } else {
            this.itemActions = new int[]{21, 0, 0};
         }

         this.itemArgs = new int[]{5, 4, 20};
         this.softKeyLabels[0] = StringTable.strings[31];
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[0] = 1;
         this.softActions[1] = 0;
         this.softArgs[1] = 1;
         this.alignMode = 0;
         break;
      case 4:
         this.title = StringTable.strings[22];
         // Seven mission rows; rows not cleared show strings[5] repeated three times. No
         // itemActions are set, so the left soft key runs action 15, which reads selected
         // directly.
         this.items = new String[7];

         for(int i = 0; i < 7; ++i) {
            if (this.host.levelCleared[i]) {
               this.items[i] = this.host.missionNames[i];
            } else {
               this.items[i] = StringTable.strings[5] + StringTable.strings[5] + StringTable.strings[5];
            }
         }

         this.softKeyLabels[0] = StringTable.strings[31];
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[0] = 15;
         this.softActions[1] = 0;
         this.softArgs[1] = 2;
         this.alignMode = 0;
         break;
      case 5:
         this.title = StringTable.strings[21];
         this.items = new String[]{StringTable.strings[24], StringTable.strings[25]};
         // itemArgs stays null, so action 1 passes -1 to actions 9 and 21, which do not read it.
         this.itemActions = new int[]{9, 21};
         this.softKeyLabels[0] = StringTable.strings[31];
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[0] = 1;
         this.softActions[1] = 0;
         this.softArgs[1] = 2;
         this.alignMode = 0;
         break;
      case 7:
         this.title = StringTable.strings[15];
         this.items = new String[]{StringTable.strings[21], StringTable.strings[22], StringTable.strings[23]};
         // Every row runs action 23, and the row's argument, 0 to 2, picks which records screen
         // the host shows after the close.
         this.itemActions = new int[]{23, 23, 23};
         this.itemArgs = new int[]{0, 1, 2};
         this.softKeyLabels[0] = StringTable.strings[31];
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[0] = 1;
         this.softActions[1] = 0;
         this.softArgs[1] = 1;
         this.alignMode = 0;
         break;
      case 11:
         this.title = StringTable.strings[16];
         // The single row comes from buildMessage; its action 4 toggles vibration and rewrites the
         // row in place without a transition.
         this.buildMessage();
         this.itemActions = new int[]{4};
         this.itemArgs = new int[]{-1};
         this.softKeyLabels[0] = StringTable.strings[31];
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[0] = 1;
         this.softActions[1] = 0;
         this.softArgs[1] = 1;
         this.alignMode = 0;
         break;
      case 13:
         this.title = StringTable.strings[17];
         this.items = new String[]{StringTable.strings[54], StringTable.strings[55], StringTable.strings[56]};
         this.itemActions = new int[]{0, 0, 0};
         this.itemArgs = new int[]{21, 22, 23};
         this.softKeyLabels[0] = StringTable.strings[31];
         this.softActions[0] = 1;
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[1] = 0;
         this.softArgs[1] = 1;
         this.alignMode = 0;
         break;
      case 14:
         this.title = StringTable.strings[18];
         // Text pages are wrapped with pageLimit as the limit and scrolled with alignMode 1. The
         // left soft binding stays -1 here, so bits 1 and 4 do nothing.
         this.items = TextWrapper.wrap(StabCanvas.copyright, StabCanvas.fontSmall, this.pageLimit);
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[1] = 0;
         this.softArgs[1] = 1;
         this.alignMode = 1;
         break;
      case 15:
         this.title = StringTable.strings[19];
         this.items = TextWrapper.wrap(StringTable.strings[30], StabCanvas.fontSmall, this.pageLimit);
         this.softKeyLabels[0] = StringTable.strings[33];
         this.softKeyLabels[1] = StringTable.strings[34];
         // The left soft key runs action 5, which closes the panel and then exits the application.
         this.softActions[0] = 5;
         this.softActions[1] = 0;
         this.softArgs[1] = 1;
         this.alignMode = 1;
         break;
      case 20:
         this.title = StringTable.strings[45];
         // Row index equals area index, because action 13 uses selected to look up areaUnlocked.
         this.items = new String[2];
         this.items[0] = StringTable.strings[85];
         this.items[1] = StringTable.strings[86];

         // Locked areas show strings[5] repeated three times. Only the label changes: the row
         // stays selectable, and action 13 sends it to menu 27.
         for(int i = 0; i < 2; ++i) {
            if (!this.host.areaUnlocked[i]) {
               this.items[i] = StringTable.strings[5] + StringTable.strings[5] + StringTable.strings[5];
            }
         }

         this.softKeyLabels[0] = StringTable.strings[31];
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[0] = 13;
         this.softActions[1] = 0;
         this.softArgs[1] = 2;
         this.alignMode = 0;
         break;
      case 21:
         this.title = StringTable.strings[54];
         // The text pages opened from menu 13 return to it through the right soft key, and those
         // opened from menu 23 return to 23.
         this.items = TextWrapper.wrap(StringTable.strings[159], StabCanvas.fontSmall, this.pageLimit);
         this.softKeyLabels[0] = "";
         this.softActions[0] = -1;
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[1] = 0;
         this.softArgs[1] = 13;
         this.alignMode = 1;
         break;
      case 22:
         this.title = StringTable.strings[55];
         this.items = TextWrapper.wrap(StringTable.strings[160], StabCanvas.fontSmall, this.pageLimit);
         this.softKeyLabels[0] = "";
         this.softActions[0] = -1;
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[1] = 0;
         this.softArgs[1] = 13;
         this.alignMode = 1;
         break;
      case 23:
         this.title = StringTable.strings[56];
         this.items = new String[]{StringTable.strings[21], StringTable.strings[22], StringTable.strings[23]};
         this.itemActions = new int[]{0, 0, 0};
         this.itemArgs = new int[]{24, 25, 26};
         this.softKeyLabels[0] = StringTable.strings[31];
         this.softActions[0] = 1;
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[1] = 0;
         this.softArgs[1] = 13;
         this.alignMode = 0;
         break;
      case 24:
         this.title = StringTable.strings[21];
         this.items = TextWrapper.wrap(StringTable.strings[161], StabCanvas.fontSmall, this.pageLimit);
         this.softKeyLabels[0] = "";
         this.softActions[0] = -1;
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[1] = 0;
         this.softArgs[1] = 23;
         this.alignMode = 1;
         break;
      case 25:
         this.title = StringTable.strings[22];
         this.items = TextWrapper.wrap(StringTable.strings[162], StabCanvas.fontSmall, this.pageLimit);
         this.softKeyLabels[0] = "";
         this.softActions[0] = -1;
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[1] = 0;
         this.softArgs[1] = 23;
         this.alignMode = 1;
         break;
      case 26:
         this.title = StringTable.strings[23];
         this.items = TextWrapper.wrap(StringTable.strings[163], StabCanvas.fontSmall, this.pageLimit);
         this.softKeyLabels[0] = "";
         this.softActions[0] = -1;
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[1] = 0;
         this.softArgs[1] = 23;
         this.alignMode = 1;
         break;
      case 27:
         this.title = StringTable.strings[58];
         // Menus 27 and 28 are the notices shown by actions 13 and 15 for locked rows; their right
         // soft key returns to the area list 20 or the mission list 4.
         this.items = TextWrapper.wrap(StringTable.strings[60], StabCanvas.fontSmall, this.pageLimit);
         this.softKeyLabels[0] = "";
         this.softActions[0] = -1;
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[1] = 0;
         this.softArgs[1] = 20;
         this.alignMode = 1;
         break;
      case 28:
         this.title = StringTable.strings[59];
         this.items = TextWrapper.wrap(StringTable.strings[61], StabCanvas.fontSmall, this.pageLimit);
         this.softKeyLabels[0] = "";
         this.softActions[0] = -1;
         this.softKeyLabels[1] = StringTable.strings[32];
         this.softActions[1] = 0;
         this.softArgs[1] = 4;
         this.alignMode = 1;
      }

      // At most maxItems rows are visible.
      this.visibleCount = this.items.length;
      if (this.visibleCount > this.maxItems) {
         this.visibleCount = this.maxItems;
      }

      // No case above sets pendingAction, so here it always takes the left soft key's action and
      // argument.
      if (this.pendingAction == -1) {
         this.pendingAction = this.softActions[0];
         this.pendingArg = this.softArgs[0];
      }

   }

   /**
    * Builds the vibration row from a shared prefix plus one of two texts chosen by
    * host.vibrationEnabled. It replaces items with a one-element array, so calling it again after
    * a toggle updates the row at once.
    */
   private void buildMessage() {
      String prefix = StringTable.strings[27] + StringTable.strings[1] + StringTable.strings[4];
      String enabledText = StringTable.strings[2] + StringTable.strings[28] + StringTable.strings[3];
      String disabledText = StringTable.strings[2] + StringTable.strings[29] + StringTable.strings[3];
      String message;
      if (this.host.vibrationEnabled) {
         message = prefix + enabledText;
      } else {
         message = prefix + disabledText;
      }

      this.items = new String[]{message};
   }

   /**
    * Each action code either starts a transition by setting phase 2, possibly with nextMenu or
    * queuedAction, or makes the host call that a queued code stands for. Codes not listed,
    * including -1, do nothing.
    */
   private void runAction(int action, int arg) {
      switch(action) {
      case 0:
         // Only starts the close animation; phase 3 opens arg once both extents reach 1.
         this.phase = 2;
         this.nextMenu = arg;
         break;
      case 1:
         // Dispatches the selected row: its action comes from itemActions, and its argument from
         // itemArgs, or -1 when the menu has no itemArgs.
         int itemAction = this.itemActions[this.selected];
         int itemArg;
         if (this.itemArgs != null) {
            itemArg = this.itemArgs[this.selected];
         } else {
            itemArg = -1;
         }

         this.runAction(itemAction, itemArg);
         break;
      case 4:
         if (this.host.vibrationEnabled) {
            this.host.disableVibration();
         } else {
            this.host.enableVibration();
         }

         this.buildMessage();
         break;
      case 5:
         // The exit, career, reset and records codes come in pairs: the first closes the panel and
         // queues the second, which makes the host call from phase 3.
         this.phase = 2;
         this.queuedAction = 6;
         break;
      case 6:
         this.host.exitApp();
         break;
      case 9:
         this.queuedAction = 10;
         this.phase = 2;
         break;
      case 10:
         this.host.startCareer();
         break;
      case 13:
         if (this.host.areaUnlocked[this.selected]) {
            this.phase = 2;
            this.queuedAction = 14;
            // Carries the chosen area index past openMenu, which resets selected.
            this.queuedArg = this.selected;
         } else {
            // A locked area goes to the notice menu 27 instead of starting anything.
            this.nextMenu = 27;
            this.phase = 2;
         }
         break;
      case 14:
         this.host.startEndless(arg);
         break;
      case 15:
         if (this.host.levelCleared[this.selected]) {
            this.phase = 2;
            this.queuedAction = 16;
            // Missions follow the same pattern as action 13: a cleared row's index is queued for
            // startLevel, and an uncleared row goes to menu 28.
            this.queuedArg = this.selected;
         } else {
            this.phase = 2;
            this.nextMenu = 28;
         }
         break;
      case 16:
         this.host.startLevel(arg);
         break;
      case 21:
         this.phase = 2;
         this.queuedAction = 22;
         break;
      case 22:
         this.host.resetProgress();
         break;
      case 23:
         this.phase = 2;
         this.queuedAction = 24;
         this.queuedArg = arg;
         break;
      case 24:
         // arg 0, 1 and 2 select career, mission and endless records; other values do nothing.
         switch(arg) {
         case 0:
            this.host.showCareerRecords();
            break;
         case 1:
            this.host.showMissionRecords();
            break;
         case 2:
            this.host.showEndlessRecords();
         }
         break;
      default:
         break;
      }

   }

   /**
    * Paints the fixed 128 by 128 area: black background, title, up to maxItems rows below the
    * title, a scroll bar for long lists and the two soft-key labels.
    */
   private void drawMenu(Graphics graphics) {
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
      if (this.title != null && this.title != "") {
         graphics.setColor(11184895);
         graphics.setFont(StabCanvas.fontSmall);
         // Anchor 17 is Graphics.HCENTER plus Graphics.TOP, which centres the title at x 64;
         // colour 11184895 is 0xAAAAFF.
         graphics.drawString(this.title, 64, 4, 17);
      }

      if (this.items != null) {
         graphics.setFont(this.font);
         graphics.setColor(16777215);
         int lineHeight = this.font.getHeight() + 1;
         // Rows start one line height plus 2 pixels below the title's top at y 4.
         int y = 4 + lineHeight + 2;

         for(int index = this.scrollTop; index < this.items.length; ++index) {
            if (index - this.scrollTop >= this.maxItems) {
               // Jumping index to the end stops the loop once maxItems rows have been drawn.
               index = this.items.length;
            } else {
               // Null or empty rows draw nothing but still take a line, which keeps later rows in
               // place.
               if (this.items[index] != null && this.items[index] != "") {
                  if (this.alignMode == 0) {
                     if (index == this.selected) {
                        // In lists the selected row is drawn red (0xFF0000) and the other rows
                        // white.
                        graphics.setColor(16711680);
                     } else {
                        graphics.setColor(16777215);
                     }

                     graphics.drawString(this.items[index], 64, y, 17);
                  } else if (this.alignMode == 1) {
                     // Anchor 20 is Graphics.TOP plus Graphics.LEFT, so text pages start at x 6.
                     graphics.drawString(this.items[index], 6, y, 20);
                  } else {
                     graphics.drawString(this.items[index], 64, y, 17);
                  }
               }

               y += lineHeight;
            }
         }

         // scroll bar, computed in 22.10 fixed point
         if (this.items.length > this.maxItems) {
            // The shift binds after the subtraction, so this is maxItems times lineHeight minus 14
            // pixels, in 22.10. With lineHeight 12 and 10 rows: the track is 58 px (59392), the
            // step is (59392 - 2048) / 10 = 5734, and the thumb is 6 * 5734 >> 10 = 33 px. At the
            // last scrollTop, 4, the offset is 22 px, so the thumb ends at 2 + 22 + 33 = 57,
            // inside the 58 px track.
            int trackHeight = this.maxItems * lineHeight - 8 - 6 << 10;
            int total = this.items.length;
            if (total < this.maxItems) {
               total = this.maxItems;
            }

            int step = (trackHeight - 2048) / total;
            int thumbHeight = this.maxItems * step >> 10;
            int thumbOffset = this.scrollTop * step >> 10;
            int top = 4 + lineHeight + 2;
            graphics.setColor(16711680);
            graphics.drawRect(117, top + 4, 6, trackHeight >> 10);
            graphics.fillRect(119, top + 4 + 2 + thumbOffset, 3, thumbHeight);
         }
      }

      graphics.setColor(16777215);
      graphics.setFont(StabCanvas.fontSoftKey);
      if (this.softKeyLabels[0] != null && this.softKeyLabels[0] != "") {
         // Anchors 36 and 40 are BOTTOM plus LEFT and BOTTOM plus RIGHT, which places the labels
         // in the lower corners.
         graphics.drawString(this.softKeyLabels[0], 4, 124, 36);
      }

      if (this.softKeyLabels[1] != null && this.softKeyLabels[1] != "") {
         graphics.drawString(this.softKeyLabels[1], 124, 124, 40);
      }

   }

   public void onClose() {
   }

   /**
    * Drops any queued action and sets phase 3 with nextMenu 1, so the next tick opens menu 1 at
    * once without closing; saved selections are kept.
    */
   public void resetState() {
      this.queuedAction = -1;
      this.phase = 3;
      this.nextMenu = 1;
   }
}
