/*
 * Drives a game on a Nokia full-screen canvas as a state machine: update, called with elapsed
 * milliseconds, advances the current state, and paint draws it, ending every frame by signalling
 * tickLock. Key events become bit masks that each update reduces to pressed and released edges.
 * Startup loads settings, then strings, then the menu and overlay across successive updates. After
 * that, public methods switch the state between menu, game and overlay screens. Scores, progress
 * and settings live in public fields and persist as one record that saveData writes and
 * loadSettings reads in the same field order.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class StabCanvas extends FullCanvas {

 private Display display;


 public static String copyright ;
 /**
  * While timerRunning, update counts timerRemaining down by elapsed time; shakeX and shakeY are
  * the pixel offset paint applies the next time shaking is set, and paint clears shaking once
  * applied.
  */
 private boolean timerRunning;
 private long timerRemaining;
 private int shakeTimer;
 private boolean shaking;
 private int shakeX = 0;
 private int shakeY = 0;
 public NameForm nameForm;

 // game state
 public int lives;
 /**
  * Career rank from 0 to 4, raised only in recordResult and turned into text by rankName.
  */
 public int rank;
 /**
  * Lives carried between career levels; recordResult copies lives into it and resetProgress
  * restores 3.
  */
 public int careerLives;
 public int gamesPlayed;
 public int totalKills;
 public int totalWaves;
 public int roundKills;
 public int roundWaves;
 public int totalPoints;
 public int roundPoints;
 public int currentLevel;
 public int selectedArea;
 /**
  * 0 for career, 1 for a single level, 2 for endless, as set by startCareer, startLevel and
  * startEndless; recordResult, confirmName, loadEngine and expandMarkers branch on it.
  */
 public int mode;
 public boolean newRecord;
 public int finalScore;

 // saved high score tables
 public int careerPoints[] = new int[10];
 /**
  * Each table is a set of parallel arrays indexed by row. Career and endless tables have ten rows
  * kept in descending score order by confirmName's insert; the level table has seven rows, one per
  * level index.
  */
 public int careerKills[] = new int[10];
 public int careerWaves[] = new int[10];
 public String careerNames[] = new String[10];
 public int levelPoints[] = new int[7];
 public int levelKills[] = new int[7];
 public int levelWaves[] = new int[7];
 public String levelNames[] = new String[7];
 public int endlessPoints[] = new int[10];
 public int endlessKills[] = new int[10];
 public int endlessWaves[] = new int[10];
 public int endlessFinals[] = new int[10];
 public String endlessNames[] = new String[10];

 public String playerName;

 // highscores list related 
 public int highlightIndex = -1; // List with no pre-selected highlight
 
 private static final String[] languages = {"en", "ru"};
 /**
  * Persisted as the second record field and passed to loadStrings, which uses it only in log
  * messages.
  */
 private int loadSteps;

 public static final Font fontSmall = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
 public static final Font fontMedium = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
 public static final Font fontLarge = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
 public static final Font fontHud = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
 public static final Font fontSoftKey = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

 /**
  * Key bits come from keyMask. pressedKeys and releasedKeys hold the edges computed once per
  * update; keyState holds the keys now down and prevKeyState the keys down at the last update.
  */
 public int pressedKeys;
 public int keyState;
 public int prevKeyState;
 public int pendingReleases;
 public int releasedKeys;
 /**
  * While above zero, presses and repeats are ignored; update lowers it by one per call.
  */
 public int keyLockTimer;

 private STABMIDlet midlet;

 /**
  * 0 splash, 1 menu, 2 game, 5 menu loading, 7 and 8 overlay screens; substate orders the steps
  * inside states 0 and 5.
  */
 private int state;
 private int substate;

 private MenuPanel menu;
 private Engine engine;
 private Images overlay;

 /**
  * Both gates come from attach, which must run before the canvas is shown, hidden or painted,
  * since those callbacks use them.
  */
 private Gate tickLock;
 private Gate renderLock;
 
 public boolean vibrationEnabled;
 /**
  * One cleared flag per level and one unlock flag per area, set by recordResult and saved with the
  * record.
  */
 public boolean levelCleared[];
 public boolean areaUnlocked[];
 
 public String missionNames[];

 Image splashImage;


 /**
  * These defaults stay in force when loadSettings finds no saved record; if the splash image fails
  * to load, splashImage stays null.
  */
 public StabCanvas() {
  super();
  timerRunning = false;

  shaking = false;
  timerRemaining = 0;
  
  for (int i = 0; i < 10; i++) {
   careerPoints[i] = 0;
   careerKills[i] = 0;
   careerWaves[i] = 0;
   careerNames[i] = "";
  }

  for (int i = 0; i < 7; i++) {
   levelPoints[i] = 0;
   levelKills[i] = 0;
   levelWaves[i] = 0;
   levelNames[i] = "";
  }

  for (int i = 0; i < 10; i++) {
   endlessPoints[i] = 0;
   endlessKills[i] = 0;
   endlessWaves[i] = 0;
   endlessFinals[i] = 0;
   endlessNames[i] = "";
  }

  playerName = "";
  rank = 0;
  careerLives = 3;
  gamesPlayed = 0;
  totalKills = 0;
  totalWaves = 0;
  totalPoints = 0;
  currentLevel = 0;
  roundKills = 0;
  roundWaves = 0;
  roundPoints = 0;
  pressedKeys = 0;
  keyState = 0;
  prevKeyState = 0;
  pendingReleases = 0;
  releasedKeys = 0;
  keyLockTimer = 0;
  vibrationEnabled = true;
  loadSteps = 100;
  levelCleared = new boolean[7];
  for (int l = 0; l < 7; l++) {
   levelCleared[l] = false;
  }
  areaUnlocked = new boolean[2];
  for (int a = 0; a < 2; a++) {
   areaUnlocked[a] = false;
  }

  // initial state
  state = 0;
  substate = 0;
  // Reference point for the minimum 2500 ms splash checked in update.
  startTime = System.currentTimeMillis();
  try {
   splashImage = Image.createImage("/bbox.png");
  } catch (Exception e) { 
  }

 }
 
 public void attach(STABMIDlet _midlet, Gate _tickLock, Gate _renderLock, Display _display) {
  midlet = _midlet;
  tickLock = _tickLock;
  renderLock = _renderLock;
  display = _display;
 }
 
 /**
  * Leaving the screen mid-game swaps to the resume prompt overlay, so play does not continue at
  * once on return.
  */
 protected void hideNotify() {
  renderLock.reset();
  if (state == 2) resumeGame();
  if (engine != null) engine.pauseActors();
 }

 protected void showNotify() {
  renderLock.signal();
 }

 /**
  * Assigning rather than OR-ing means a new press replaces whatever key was held before.
  */
 protected void keyPressed(int keyCode) {
  if (keyLockTimer > 0) return;
  keyState = keyMask(keyCode);
 }

 protected void keyRepeated(int keyCode) {
  if (keyLockTimer > 0) return;
  keyState = keyMask(keyCode);
 }

 /**
  * If the last update already saw this key held, it is cleared now; otherwise the release waits in
  * pendingReleases. Example with select (4): press and release before an update leave keyState 4
  * and pendingReleases 4. The update then gives pressedKeys 4 and clears keyState, and the next
  * update reports releasedKeys 4.
  */
 protected void keyReleased(int keyCode) {
  if ( ( prevKeyState & keyMask(keyCode) ) != 0 ) {
   keyState &= ~keyMask(keyCode);
  } else {
   pendingReleases |= keyMask(keyCode);
  }
 }

 // Nokia key codes: arrows -1..-4, select -5, soft keys -6/-7, send -10, end -11
 private int keyMask(int keyCode) {
  // Each key maps to one bit so several can be tested with one mask; an arrow and its matching
  // number key share a bit, and unknown codes give 0, so pressing one clears keyState.
  switch (keyCode) {
   case -11:
   case -7: return 2;
   case -10:
   case -6: return 1;
   case -5:
   case KEY_NUM5: return 4;
   case -4:
   case KEY_NUM6: return 64;
   case -3:
   case KEY_NUM4: return 32;
   case -2:
   case KEY_NUM8: return 16;
   case -1:
   case KEY_NUM2: return 8;
   case KEY_NUM0: return 512;
   case KEY_NUM1: return 256;
   case KEY_NUM3: return 128;
   default: return 0;
  }
 }

 long startTime;

 /**
  * Runs the shake countdown, derives key edges, then performs one step of the current state.
  */
 public void update(long elapsed) {

  if (timerRunning) {
   timerRemaining -= elapsed;
   // A final shake at offset 0,0 is requested so that paint moves the origin back.
   if (timerRemaining <=0) {
    timerRunning = false;
    shaking = true;
    shakeX = 0;
    shakeY = 0;
   } else {
    shakeTimer -= elapsed;
    if (shakeTimer <=0) {
     // The sign and size for each axis come from separate Engine.randomInt draws.
     if (Engine.randomInt(2) == 0) { shakeX = -1*(1+Engine.randomInt(3)); } else { shakeX = (1+Engine.randomInt(3)); }
     if (Engine.randomInt(2) == 0) { shakeY = -1*(1+Engine.randomInt(3)); } else { shakeY = (1+Engine.randomInt(3)); }
     shaking = true;
    }

   }
  }

  if (keyLockTimer > 0) keyLockTimer--;

  // Edges must be taken before prevKeyState is overwritten; e.g. prev 8 and now 12 give
  // pressedKeys 4 and releasedKeys 0.
  pressedKeys = ~prevKeyState & keyState;
  releasedKeys = prevKeyState & ~keyState;
  prevKeyState = keyState;
  // A release noted before this update saw the press takes effect now that it has.
  keyState &= ~pendingReleases;
  pendingReleases = 0;

  switch (state) {

   // splash
   case 0: {
    switch (substate) {
     case 0: 
      // Settings load first, so loadStrings sees the saved player name when deciding whether to
      // replace it with the default.
      loadSettings();
      substate = 1; break;
     case 1: 
      // Runs on every update until 2500 ms have passed since construction; the return skips the
      // state change, which keeps the splash up at least that long.
      loadStrings(loadSteps);
      if (System.currentTimeMillis()-startTime < 2500) return; 
      state = 5; 
      substate = 1; splashImage = null; break;
    }
   } break;

   // menu
   case 1: {
    menu.tick(elapsed); 
   } break;
   // game
   case 2: {
    engine.update(elapsed);
   } break;
   // load menu
   case 5: {
    switch (substate) {
     // Menu and overlay are built on separate updates, so the state 5 loading screen is painted
     // between them; state 1 is entered only after both exist.
     case 1: menu = new MenuPanel(); menu.setHost(this); 
      substate = 2; break;
     case 2: overlay = new Images(this); state = 1; menu.resetState(); break;
    }
   } break;
   // overlay screens
   case 7:
   case 8: {
    overlay.update(elapsed);
   } break;
  }
 }

 public void paint(Graphics g) {
  // Translating by the difference from the current translation sets the absolute origin to the
  // shake offset; e.g. a current translation of 2 with shakeX -1 gives translate(-3), leaving -1.
  if (shaking) {
   g.translate(shakeX-g.getTranslateX(), shakeY-g.getTranslateY());
   shaking = false;
  }

  switch (state) {
   case 0: { 
    // The splash and loading screens clear a fixed 128 by 128 area, while the image is centred on
    // the real canvas size.
    g.setClip( 0, 0, 128, 128 );
    g.setColor( 0x00FFFFFF );
    g.fillRect( 0, 0, 128, 128 );
    g.drawImage( splashImage, getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER );
   } break;
   case 1: { 
    menu.paint(g);
   } break;
   case 2: { 
    engine.render(g);
   } break;
   case 5: 
   case 6: { 
    g.setClip( 0, 0, 128, 128 );
    g.setColor( 0x00000000 );
    g.fillRect( 0, 0, 128, 128 );
    g.setFont( fontSmall );
    g.setColor( 0x00FF0000 );
    g.drawString( StringTable.strings[8] + StringTable.strings[0] + StringTable.strings[0] + StringTable.strings[0], 64, 112, Graphics.HCENTER|Graphics.BOTTOM );
   } break;
   case 7: 
   // The overlay's visibility flags choose whether the menu and the game are painted underneath
   // it.
   case 8: { if (menu != null && overlay.menuVisible) menu.paint(g); if (engine != null && overlay.engineVisible) engine.render(g); overlay.paint(g); } break;
  }
  // Signalled once per paint in every state, after all drawing.
  tickLock.signal();
 }

 public void exitApp() {
  midlet.destroyApp(false);
 }
 
 public void enableVibration() { vibrationEnabled = true; }
 public void disableVibration() { vibrationEnabled = false; }

 /**
  * forceDefaultName is judged against the table loaded before this call, so a name equal to the
  * old default becomes the new table's default. Load failures are only logged. A new NameForm is
  * built on each call, so its labels come from the current table.
  */
 private void loadStrings(int step) {
  boolean forceDefaultName = false;
  if ("".equals(playerName) || playerName.equals(StringTable.strings[68]))
   forceDefaultName = true;

  String lang = "cn";
   try {     
    StringTable.load("/lang/" + lang + ".lng"); 
   } catch (Exception e) { 
    STABMIDlet.log("loadStringResources(" +step+ ")" + e.toString()); 

    try {     
     StringTable.load("/lang/cn.lng"); 
    } catch (Exception ex) { 
     STABMIDlet.log("loadStringResources(" +step+ ")" + ex.toString()); 
    }

   }

   missionNames = new String[7];
   for (int i = 0; i < 7; i++) {
    missionNames[i] = "UNHANDLED_MISSION";
   }
   missionNames[0] = StringTable.strings[76];
   missionNames[1] = StringTable.strings[77];
   missionNames[2] = StringTable.strings[78];
   missionNames[3] = StringTable.strings[79];
   missionNames[4] = StringTable.strings[80];
   missionNames[5] = StringTable.strings[81];
   missionNames[6] = StringTable.strings[82];

   copyright = "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u53d1\u884c  \u5ba2\u670d\u7535\u8bdd:000-00000000  wap\uff1awap.example";

   if (forceDefaultName) {
    playerName = StringTable.strings[68];
   }

   nameForm = new NameForm(this);
   nameForm.setNameField(playerName);
 }

 /**
  * Writes everything as one record. The field order must match loadSettings exactly, because
  * reading is purely sequential.
  */
 public void saveData() {
  RecordStore rs = null;
  try {
   rs = RecordStore.openRecordStore("STABStorage", true);
   if (rs != null) {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(buf);

    dos.writeBoolean(vibrationEnabled); // 1
    dos.writeInt(loadSteps); //2
    dos.writeInt(gamesPlayed); //3
    dos.writeInt(totalKills); //4
    dos.writeInt(totalWaves); //5
    dos.writeInt(totalPoints); //6
    dos.writeInt(rank); //7
    dos.writeInt(careerLives); //8
    // An empty name is replaced by the default in both the record and playerName.
    if ("".equals(playerName)) playerName = StringTable.strings[68];
    dos.writeUTF(playerName); //9
    for (int l = 0; l < 7; l++) {
      dos.writeBoolean(levelCleared[l]); //10-16
     }
     for (int a = 0; a < 2; a++) {
      dos.writeBoolean(areaUnlocked[a]);
     }
     for (int i = 0; i < 10; i++) {
      dos.writeUTF(careerNames[i]);
      dos.writeInt(careerPoints[i]);
      dos.writeInt(careerKills[i]);
      dos.writeInt(careerWaves[i]);
     }
     for (int l = 0; l < 7; l++) {
      dos.writeUTF(levelNames[l]);
      dos.writeInt(levelPoints[l]);
      dos.writeInt(levelKills[l]);
      dos.writeInt(levelWaves[l]);
     }
     for (int i = 0; i < 10; i++) {
      dos.writeUTF(endlessNames[i]);
      dos.writeInt(endlessFinals[i]);
      dos.writeInt(endlessPoints[i]);
      dos.writeInt(endlessKills[i]);
      dos.writeInt(endlessWaves[i]);
     }

     byte[] data = buf.toByteArray();
     // A new store gets the record through addRecord; after that, record 1 is overwritten, so
     // saves never add a second record.
     if (rs.getNumRecords()==0) {
      rs.addRecord( data, 0, data.length );
     } else {
      rs.setRecord( 1, data, 0, data.length );
     }
     data = null;
     buf.close(); buf = null;
     dos.close(); dos = null;
     rs.closeRecordStore();
     // Nulling rs after a normal close makes the close below run only when an exception skipped
     // this one.
     rs = null;
    }
   } catch (Exception e) {
    // Any failure, such as a full store, is only logged, and the data in memory is left as it is.
    STABMIDlet.log("saveGameData() : " + e ); 
   }
  try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
  }

  /**
   * With no record, the constructor defaults stay. A read failure partway leaves the earlier
   * fields loaded and the rest at their previous values.
   */
  private void loadSettings() {
   RecordStore rs = null;
   try {
    rs = RecordStore.openRecordStore("STABStorage", true);
    if (rs != null) {
     if (rs.getNumRecords() > 0) {
      byte[] data = rs.getRecord(1);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);

      vibrationEnabled = dis.readBoolean(); //1
      loadSteps = dis.readInt(); // 2
      gamesPlayed = dis.readInt(); //3
      totalKills = dis.readInt(); //4
      totalWaves = dis.readInt(); //5
      totalPoints = dis.readInt(); //6
      rank = dis.readInt(); //7
      careerLives = dis.readInt(); //8
      playerName = dis.readUTF(); //9
      if (playerName == "") playerName = StringTable.strings[68];
      for (int l = 0; l < 7; l++) {
       levelCleared[l] = dis.readBoolean(); //10-16
      }
      for (int a = 0; a < 2; a++) {
       areaUnlocked[a] = dis.readBoolean();
      }
      for (int i = 0; i < 10; i++) {
       careerNames[i] = dis.readUTF();
       careerPoints[i] = dis.readInt();
       careerKills[i] = dis.readInt();
       careerWaves[i] = dis.readInt();
      }
      for (int l = 0; l < 7; l++) {
       levelNames[l] = dis.readUTF();
       levelPoints[l] = dis.readInt();
       levelKills[l] = dis.readInt();
       levelWaves[l] = dis.readInt();
      }
      for (int i = 0; i < 10; i++) {
       endlessNames[i] = dis.readUTF();
       endlessFinals[i] = dis.readInt();
       endlessPoints[i] = dis.readInt();
       endlessKills[i] = dis.readInt();
       endlessWaves[i] = dis.readInt();
      }
      data = null;
      bais = null;
      dis = null;
      rs.closeRecordStore();
      rs = null;
     }
    }
   } catch (Exception e) {
    STABMIDlet.log("loadSettings() : " + e ); 
   }
   try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
  }

  /**
   * Because gamesPlayed is reset before startCareer, the career restarts at level 0; score tables,
   * levelCleared and areaUnlocked are kept.
   */
  public void resetProgress() {
   gamesPlayed = 0;
   totalKills = 0;
   totalWaves = 0; 
   totalPoints = 0;
   rank = 0;
   careerLives = 3;
   startCareer();
  }

  public void clearMenu() {
   STABMIDlet.log("STABCanvas::clearMenu()");
   if (menu != null) {
    menu.onClose();
    menu = null;
   }
  }

  /**
   * Builds the menu on step 0 and returns false; any later step returns true.
   */
  public boolean loadMenu(int step) {
   STABMIDlet.log("STABCanvas::loadMenu()");
   System.gc();
   if (step == 0) {
    menu = new MenuPanel();
    menu.setHost(this);
    return false;
   }
   return true;
  }

  public void clearEngine() {
   STABMIDlet.log("STABCanvas::clearEngine()");
   if (engine != null) {
    engine.unloadStage();
    engine = null;
   }
  }

  /**
   * Step 0 builds a new engine. Every step then forwards to it, loading by currentLevel in modes 0
   * and 1 or by selectedArea in mode 2, and returns the engine's result.
   */
  public boolean loadEngine(int step) {
   System.gc();
   if (step == 0) {
    // first step creates the engine
    engine = new Engine();
    engine.setGame(this);
   }

   if (mode != 2) 
    return engine.loadWithMode(currentLevel, step);
   else return engine.loadStage(selectedArea, step);
  }

  /**
   * Only the state changes; the engine must already be loaded, since update and paint call it in
   * state 2.
   */
  public void startEngine() {
   state = 2;
   System.gc();
  }

  public void showPauseMenu() {
   overlay.showPauseMenu();
   state = 7;
  }

  private void resumeGame() {
   overlay.showResumePrompt();
   state = 7;

  }

  public void showResults() {
   overlay.showResults();
   state = 7;
  }

  public void showGameOver() {
   overlay.showGameOver();
   state = 7;
  }

  public void recordResult() {
   if (mode == 0) {
    levelCleared[currentLevel] = true;
    // Engine.areaByLevel must give 0 or 1 here, since areaUnlocked has two entries.
    areaUnlocked[Engine.areaByLevel[currentLevel]] = true;
    totalKills += roundKills;
    totalWaves += roundWaves;
    totalPoints += roundPoints;
    // Lives left at the end of a career level carry into the next one.
    careerLives = lives;
    newRecord = false;
    // The tests run in order within one call, so rank can rise several steps at once; e.g. rank 1
    // with totalKills reaching 125 passes the 70 and 120 tests and ends at 3. gamesPlayed is
    // tested before its increment, so rank 4 needs eight earlier games.
    if (rank < 4) {
     if (gamesPlayed == 0 && rank < 1) {
      newRecord = true;
      rank = 1;
     }
     if (totalKills >= 70 && rank < 2) {
      newRecord = true;
      rank = 2;
     }
     if (totalKills >= 120 && rank < 3) {
      newRecord = true;
      rank = 3;
     }
     if (gamesPlayed >= 8 && rank < 4) {
      newRecord = true;
      rank = 4;
     }
    }
    gamesPlayed++;
    currentLevel++;
    // Seven cleared levels end the career, and its totals are then ranked against the career
    // table.
    if (currentLevel >= 7) {
     // Finds the first row with fewer stored points; that is where the new entry goes. Example:
     // points {50,40,0,...} and totalPoints 45 give index 1. Setting i to 10 ends the search.
     for (int i = 0 ; i < 10; i++) {
      if (totalPoints > careerPoints[i]) {
       highlightIndex = i;
       i = 10;
      }
    }
   }
  } else if (mode == 2) {
   // The same first-smaller search as the career table, comparing finalScore with endlessFinals.
   for (int i = 0 ; i < 10; i++) {
    if (finalScore > endlessFinals[i]) {
     highlightIndex = i;
     i = 10;
    }
   }
  } else if (mode == 1) {
   // A level row is replaced only when the new round points beat the stored ones.
   if (roundPoints > levelPoints[currentLevel]) {
    highlightIndex = currentLevel;
   }
  }

  // Saved in every mode, including the career progress updated above.
  saveData();

 }


 public void showMenu() {
  state = 1;
 }

 /**
  * loadEngine later reads the mode, currentLevel and selectedArea set by these start methods.
  */
 public void startLevel(int level) {
  mode = 1;
  currentLevel = level;
  overlay.prepareStage();

  state = 7;

 }

 public void startCareer() {
  mode = 0;
  // The career resumes after the last cleared level, because recordResult raises gamesPlayed and
  // currentLevel together in mode 0.
  currentLevel = gamesPlayed;
  overlay.prepareStage();
  
  state = 7;
 }

 public void startEndless(int _selectedArea) {
  mode = 2;
  selectedArea = _selectedArea;
  overlay.prepareStage();

  state = 7;

 }


 /**
  * Replaces each #NAME# pair, matched case-insensitively. RANK gives the career rank name, or rank
  * 0's name outside career mode, and VERSION gives the MIDlet-Version property. Unknown names
  * become UNKNOWN_MARKER and are logged. Every '#' needs a closing partner, or substring throws.
  * Example: 'Rank #rank#' in career mode at rank 2 becomes 'Rank ' plus strings[73].
  */
 public String expandMarkers(String str) {
  String repl;
  int pos = str.indexOf('#');
  int pos2;
  String macro;
  while (pos >= 0) {
   pos2 = str.indexOf('#', pos+1);
   macro = (str.substring(pos+1, pos2)).toUpperCase();
   repl = "UNKNOWN_MARKER";
   if (macro.equals("RANK")) {
    if (mode == 0) {
     repl = rankName(rank);
    } else {
     repl = rankName(0);
    }
   } else if (macro.equals("VERSION")) {
    repl = midlet.getAppProperty("MIDlet-Version");
   } else {
    STABMIDlet.log("STABCanvas::insertValues(" + str + ") : unknown marker : " + macro);
   }
   str = str.substring(0, pos) + repl + str.substring(pos2+1, str.length());
   pos = str.indexOf('#');
  }
  return str;
 }

 /**
  * Ranks 0 to 4 map to strings 71 to 75; any other value gives an empty string.
  */
 public static String rankName(int rank) {
  String result = "";
  switch (rank) {
   case 0: result = StringTable.strings[71]; break;
   case 1: result = StringTable.strings[72]; break;
   case 2: result = StringTable.strings[73]; break;
   case 3: result = StringTable.strings[74]; break;
   case 4: result = StringTable.strings[75]; break;
  }
  return result;
 }

 /**
  * Finds the endless row for finalScore the same way recordResult does, then shows the endless
  * results overlay.
  */
 public void finishEndless() {
  if (mode == 2) {
   for (int i = 0 ; i < 10; i++) {
    if (finalScore > endlessFinals[i]) {
     highlightIndex = i;
     i = 10;
    }
   }
  }
  overlay.showEndlessResults();
  state = 7;
 }

 /**
  * Starts the shake countdown run by update; time is in the same units as update's elapsed
  * argument.
  */
 public void startTimer(long time) {
  timerRunning = true;
  timerRemaining = time;
 }


 /**
  * Failures from the vibration call are ignored, so devices without vibration carry on.
  */
 public void vibrate(int duration) {
  try {
   DeviceControl.startVibra(50, duration);
  } catch (Exception e) {}
 }

 /**
  * The form's OK command calls confirmName, which puts this canvas back on the display.
  */
 public void showNameForm() {
  display.setCurrent(nameForm);
 }

 public void confirmName() {
  playerName = nameForm.getNameField();
  if ("".equals(playerName)) 
  playerName = StringTable.strings[68];

  if (mode == 2) {
   // Rows from highlightIndex to 8 move down one and row 9 is dropped before the new entry is
   // written; e.g. highlightIndex 1 moves rows 1 to 8 into 2 to 9. highlightIndex must come from
   // recordResult or finishEndless for this result.
   for (int i = 8; i >= highlightIndex; i--) {
    endlessNames[i+1] = endlessNames[i];
    endlessFinals[i+1] = endlessFinals[i];
    endlessPoints[i+1] = endlessPoints[i];
    endlessKills[i+1] = endlessKills[i];
    endlessWaves[i+1] = endlessWaves[i];
   }
   endlessNames[highlightIndex] = playerName;
   endlessFinals[highlightIndex] = finalScore;
   endlessPoints[highlightIndex] = roundPoints;
   endlessKills[highlightIndex] = roundKills;
   endlessWaves[highlightIndex] = roundWaves;
   overlay.showEndlessScores();
  } else if (mode == 0) {
   for (int i = 8; i >= highlightIndex; i--) {
    // Career rows store the accumulated totals rather than one round's figures.
    careerNames[i+1] = careerNames[i];
    careerPoints[i+1] = careerPoints[i];
    careerWaves[i+1] = careerWaves[i];
    careerKills[i+1] = careerKills[i];
   }
   careerNames[highlightIndex] = playerName;
   careerPoints[highlightIndex] = totalPoints;
   careerWaves[highlightIndex] = totalWaves;
   careerKills[highlightIndex] = totalKills;
    overlay.showCareerScores();
  } else if (mode == 1) {
   // Level rows are indexed by level and overwritten in place, not shifted.
   levelNames[highlightIndex] = playerName;
   levelPoints[highlightIndex] = roundPoints;
   levelWaves[highlightIndex] = roundWaves;
   levelKills[highlightIndex] = roundKills;
   overlay.showLevelScores();
  }

  // State 8 shows the score table chosen above once the display is back on this canvas.
  state = 8;
  display.setCurrent(this);
 }

 public void showEndlessRecords() {
  overlay.showEndlessRecords();
  state = 8;
 }

 public void showCareerRecords() {
  overlay.showCareerRecords();
  state = 8;
 }

 public void showMissionRecords() {
  overlay.showMissionRecords();
  state = 8;
 }


}
