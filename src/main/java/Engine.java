/*
 * Drives one level of a horizontally scrolling game on a 128x128 view. load is called with steps 0
 * through 15 to build the level a piece at a time, and after that the canvas calls update and
 * render each frame. update advances the fixed-point distance elapsed by scrollSpeed and scrolls
 * three image layers. It then moves and collides the unit, shot, hazard and follow-up actor lists,
 * and feeds enemy waves from a schedule of distance windows. A small state machine runs over this:
 * 1 plays, 0 waits for the field to clear, 2 fights the boss, 3 shows results and 4 leads to game
 * over.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Engine {

  public boolean ready;
  /**
   * Position and direction handed to the boss's spawnAt by launchBoss; neither is assigned in this
   * class.
   */
  public int bossY;
  public int bossDirection;
  /**
   * Boss energy used as the divisor of the 58-pixel bar; zero or less shows a full bar instead of
   * the boss's remaining lives.
   */
  public int energy;
  /**
   * 0 waits for the field to clear before entering nextState, 1 plays the level, 2 fights the
   * boss, 3 shows results, 4 leads to game over.
   */
  public int state;
  private int nextState;
  /**
   * Milliseconds: counted down from 3000 in state 0, counted up from 0 in state 4.
   */
  private int stateTimer;
  public int lastVariant;
  /**
   * Width in pixels (0 to 58) and RGB colour of the HUD bar, recomputed by updateHealthBar on
   * every update.
   */
  private int barWidth;
  private int barRed;
  private int barGreen;
  private int barBlue;

  private final int scale = 2048;
  /**
   * Level length per currentLevel in distance units (elapsed >> 10); outside mode 2, state 1 ends
   * once the distance reaches it, and the progress bar fills against it.
   */
  public static final int[] levelTimes = {
    2432, 3072, 4224, 4224, 4224, 4224, 4224
  };
  /**
   * Picks the image archive in load step 0, except in mode 2 where the area argument is used as
   * given.
   */
  public static final int[] areaByLevel = {
    0, 0, 0, 1, 1, 1, 1
  };
  /**
   * Shared by every engine and seeded once from the clock when the class loads.
   */
  private static Random random = new Random(System.currentTimeMillis());
  /**
   * Set to 124 at load step 13; spawnEffect derives the vertical position of the random type 26
   * hazard from it.
   */
  public int scrollStart;
  /**
   * Schedule entries {begin, end, type} not yet reached; updateSpawns moves them to readySpawns
   * once the distance passes begin.
   */
  private Vector pendingSpawns;
  private Vector readySpawns;
  /**
   * The running wave, or null; state 0 cannot finish while it is set.
   */
  private WaveScheduler spawner;
  /**
   * Distance travelled in 1/1024 units; it drives scrolling, spawning, the level end and the mode
   * 2 timer.
   */
  public int elapsed;
  public int scrollY;
  public AnimatedActor hero;
  public AnimatedActor partner;
  public AnimatedActor bossActor;
  /**
   * Enemy units from spawnUnit plus the boss, hit by player shots.
   */
  private Vector units;
  /**
   * Player shots (layer 0 in addCreature), tested against units and effects.
   */
  private Vector creatures;
  /**
   * Shots on other layers, tested against partner, then hero.
   */
  private Vector effects;
  /**
   * Follow-up actors attached to other actors; updated and painted last and never collided.
   */
  private Vector actors;
  /**
   * Hazards from spawnEffect, which hit partner and hero through checkActorCollision.
   */
  private Vector triggers;
  /**
   * These exist only while loading: created at step 1, marked at step 2, flags dropped after step
   * 8 and grid after step 10.
   */
  public boolean flags[];
  public boolean grid[][];
  private StabCanvas game;
  /**
   * Each layer has two frame slots; step 0 puts the same image in both.
   */
  private Image groundFrames[];
  private Image bgFrames[];
  private Image midFrames[];
  private Image groundImageA;
  private Image groundImageB;
  /**
   * Frame indices of the two images drawn side by side, and the phase in pixels, 0 to 127.
   */
  private int groundIndexA;
  private int groundIndexB;
  private int groundPhase;
  private Image bgImageA;
  private Image bgImageB;
  private int bgIndexA;
  private int bgIndexB;
  private int bgPhase;
  private Image midImageA;
  private Image midImageB;
  private int midIndexA;
  private int midIndexB;
  private int midPhase;
  /**
   * 2048 per update is two distance units: one background pixel, four middle-layer pixels and a
   * quarter ground pixel.
   */
  public int scrollSpeed;
  /**
   * Last multiple of 128 distance units seen in state 1; each new one gives a 7 in 100 chance of a
   * type 26 hazard.
   */
  int distanceStep;
  boolean ended;

  public Engine() {
  }

  public void setGame(StabCanvas game) {
    this.game = game;
  }

  public void update(long dt) {
    // Key bits 1 or 2 open the pause menu, but the rest of this update still runs.
    if ((game.pressedKeys & 1) != 0 || (game.pressedKeys & 2) != 0) {
      game.showPauseMenu();
    }
    elapsed += scrollSpeed;
    if (state == 1) {
      // 131072 is 128 << 10, so a roll happens once per 128 distance units; for example elapsed
      // 400000 gives step 3.
      int currentStep = elapsed / 131072;
      if (currentStep > distanceStep) {
        distanceStep = currentStep;
        if (randomInt(100) < 7) {
          spawnEffect(null, 26);
        }
      }
    }
    // Layers scroll first so they match the new distance, and spawning comes after every list has
    // dropped its offscreen entries, because a new wave needs units and effects to be empty.
    scrollGround();
    scrollBackground();
    scrollMiddle();
    updateUnits(dt);
    updateCreatures(dt);
    hero.update(dt);
    partner.update(dt);
    updateActors(dt);
    updateHazards(dt);
    updateSpawns();
    updateHealthBar();
    switch (state) {
    case 0:
      // The countdown only runs while every list and schedule is empty, so lingering enemies,
      // shots or hazards hold back the transition.
      if (triggers.size() == 0 && effects.size() == 0 && units.size() == 0 && spawner == null && readySpawns.size() == 0 && pendingSpawns.size() == 0) {
        stateTimer -= dt;
        if (stateTimer <= 0) {
          // The boss is spawned on the frame the state becomes 2; nextState is 2 only when
          // bossActor exists.
          if (nextState == 2) {
            launchBoss();
            state = nextState;
          } else {
            state = nextState;
          }
        }
      }
      break;

    case 1:
      // Mode 2 never ends by distance; otherwise, for example, level 0 ends once elapsed >> 10
      // reaches 2432.
      if (game.mode != 2 && elapsed >> 10 >= levelTimes[game.currentLevel]) {
        // Flags the running wave idle and clears both schedules, so no new wave starts and state 0
        // can complete.
        if (spawner != null) {
          spawner.idle = true;
        }
        pendingSpawns.removeAllElements();
        readySpawns.removeAllElements();
        state = 0;
        // With a boss the wait leads into state 2, otherwise straight to results.
        if (bossActor != null) {
          stateTimer = 3000;
          nextState = 2;
        } else {
          stateTimer = 3000;
          nextState = 3;
        }
      }
      break;

    case 2:
      // The boss going offscreen starts another 3000 ms wait that ends in results.
      if (bossActor.offscreen) {
        stateTimer = 3000;
        state = 0;
        nextState = 3;
      }
      break;

    case 3:
      // Called again on every update while the state stays 3.
      game.showResults();
      break;

    case 4:
      // Game over shows 1000 ms after onHeroDefeated reset stateTimer to 0.
      stateTimer += dt;
      if (stateTimer >= 1000) {
        game.showGameOver();
      }
      break;
    }
  }

  public void render(Graphics g) {
    renderScene(g);
    renderHud(g);
  }

  public static int randomInt(int n) {
    // n must be nonzero, since % 0 throws ArithmeticException.
    return Math.abs(random.nextInt()) % n;
  }

  private void updateCreatures(long dt) {
    // Player shots first: each moves, then hits units, then effects; any target made offscreen by
    // a hit is removed at once, and j-- keeps the element that shifts into its slot.
    for (int i = 0; i < creatures.size(); i++) {
      AmmoSprite sprite = (AmmoSprite)creatures.elementAt(i);
      sprite.update(dt);
      // The !sprite.offscreen test stops the scan as soon as the shot is marked offscreen.
      for (int j = 0; j < units.size() && !sprite.offscreen; j++) {
        Actor a = (Actor)units.elementAt(j);
        a.checkCollision(sprite);
        if (a.offscreen) {
          units.removeElementAt(j);
          j--;
        }
      }

      for (int j = 0; j < effects.size() && !sprite.offscreen; j++) {
        Actor a = (Actor)effects.elementAt(j);
        a.checkCollision(sprite);
        if (a.offscreen) {
          effects.removeElementAt(j);
          j--;
        }
      }

      // Stepping i back keeps the element shifted into slot i from being skipped.
      if (sprite.offscreen) {
        creatures.removeElementAt(i);
        i--;
        sprite = null;
      }
    }

    for (int i = 0; i < effects.size(); i++) {
      AmmoSprite sprite = (AmmoSprite)effects.elementAt(i);
      sprite.update(dt);
      if (!sprite.offscreen) {
        // The partner is tested first; the hero is tested only if the shot is still alive.
        partner.checkCollision(sprite);
        if (!sprite.offscreen) {
          hero.checkCollision(sprite);
        }
      }
      if (sprite.offscreen) {
        effects.removeElementAt(i);
        i--;
        sprite = null;
      }
    }

  }

  private void renderCreatures(Graphics g) {
    // Enemy-layer shots are painted first, so player shots appear over them.
    int cnt = effects.size();
    for (int i = 0; i < cnt; i++) {
      ((AmmoSprite)effects.elementAt(i)).paint(g);
    }

    int cnt2 = creatures.size();
    for (int i = 0; i < cnt2; i++) {
      ((AmmoSprite)creatures.elementAt(i)).paint(g);
    }

  }

  private void renderTopBar(Graphics g) {
    g.setColor(0);
    // The black 17-pixel strip is drawn, then ground image B goes under it with anchor 20
    // (TOP|LEFT).
    g.fillRect(0, 0, 128, 17);
    g.drawImage(groundImageB, 0, 17, 20);
  }

  private void renderBgLayer(Graphics g) {
    // Anchors 40 (BOTTOM|RIGHT) and 36 (BOTTOM|LEFT) put image A's right edge against image B's
    // left edge at x, bottoms on y 118; as bgPhase rises from 0 to 127 the seam moves from 128 to
    // 1, scrolling left.
    int x = 128 - bgPhase;
    g.drawImage(bgImageA, x, 118, 40);
    g.drawImage(bgImageB, x, 118, 36);
  }

  private void renderMidLayer(Graphics g) {
    // Same seam layout as the background, with bottoms on the view's lower edge, y 128.
    int x = 128 - midPhase;
    g.drawImage(midImageA, x, 128, 40);
    g.drawImage(midImageB, x, 128, 36);
  }

  private void scrollBackground() {
    // Phase is half the distance modulo 128: distance 300 gives 150 % 128 = 22. A phase lower than
    // last time means it wrapped, so both slots advance one frame cyclically.
    int n = (elapsed >> 10 >> 1) % 128;
    if (bgPhase > n) {
      if (bgIndexA < bgFrames.length - 1) {
        bgIndexA++;
      } else {
        bgIndexA = 0;
      }
      if (bgIndexB < bgFrames.length - 1) {
        bgIndexB++;
      } else {
        bgIndexB = 0;
      }
      bgImageA = bgFrames[bgIndexA];
      bgImageB = bgFrames[bgIndexB];
    }
    bgPhase = n;
  }

  private void scrollMiddle() {
    // Phase is twice the distance modulo 128, wrapping every 64 distance units; on a wrap slot A
    // takes B's frame and B moves on, so the pair stays continuous.
    int n = (elapsed >> 10 << 1) % 128;
    if (midPhase > n) {
      midIndexA = midIndexB;
      if (midIndexB < midFrames.length - 1) {
        midIndexB++;
      } else {
        midIndexB = 0;
      }
      midImageA = midImageB;
      midImageB = midFrames[midIndexB];
    }
    midPhase = n;
  }

  private void scrollGround() {
    // Distance >> 3 modulo 128, so the ground wraps only every 1024 distance units, advancing both
    // slots as the background does.
    int n = (elapsed >> 10 >> 1 >> 2) % 128;
    if (groundPhase > n) {
      if (groundIndexA < groundFrames.length - 1) {
        groundIndexA++;
      } else {
        groundIndexA = 0;
      }
      if (groundIndexB < groundFrames.length - 1) {
        groundIndexB++;
      } else {
        groundIndexB = 0;
      }
      groundImageA = groundFrames[groundIndexA];
      groundImageB = groundFrames[groundIndexB];
    }
    groundPhase = n;
  }

  public int getHeroX() {
    return hero.getWorldX();
  }

  public int getHeroY() {
    return hero.getWorldY();
  }

  public int getHeroOffsetX() {
    return hero.getOffsetX();
  }

  public int getHeroOffsetY() {
    return hero.getOffsetY();
  }

  /**
   * Layer 0, the player's shots, goes to creatures; any other layer goes to effects.
   */
  public void addCreature(AmmoSprite creature, int layer) {
    if (layer == 0) {
      creatures.addElement(creature);
    } else {
      effects.addElement(creature);
    }
  }

  private void updateUnits(long dt) {
    for (int i = 0; i < units.size(); i++) {
      Actor a = (Actor)units.elementAt(i);
      // A unit is removed on the update that leaves it offscreen.
      a.update(dt);
      if (a.offscreen) {
        units.removeElementAt(i);
        i--;
      }
    }
  }

  private void renderUnits(Graphics g) {
    for (int i = 0; i < units.size(); i++) {
      ((Actor)units.elementAt(i)).paint(g);
    }
  }

  public void spawnUnit(int type, int variant, int y, int wave) {
    // roundWaves counts every call, even for types whose layer is not 1; those types create
    // nothing.
    game.roundWaves++;
    switch (Actor.layerFor(type)) {
    case 1:
      AnimatedActor a = new AnimatedActor(this, game, type);
      // a stored variant of 100 means "not set"
      switch (type) {
      case 6:
        if (AnimatedActor.jumperVariant != 100) {
          variant = AnimatedActor.jumperVariant;
        }
        break;

      case 7:
        if (AnimatedActor.runnerVariant != 100) {
          variant = AnimatedActor.runnerVariant;
        }
        break;

      case 8:
        if (AnimatedActor.mineVariant != 100) {
          variant = AnimatedActor.mineVariant;
        }
        break;

      case 9:
        if (AnimatedActor.crawlerVariant != 100) {
          variant = AnimatedActor.crawlerVariant;
        }
        break;

      case 10:
        if (AnimatedActor.bikerVariant != 100) {
          variant = AnimatedActor.bikerVariant;
        }
        break;

      case 11:
        if (AnimatedActor.pilotVariant != 100) {
          variant = AnimatedActor.pilotVariant;
        }
        break;

      case 15:
        if (AnimatedActor.flagVariant != 100) {
          variant = AnimatedActor.flagVariant;
        }
        break;
        default: break;
      }
      // Placement uses the possibly replaced variant and y, and the wave index is passed on
      // through setTargetIndex.
      a.spawnAt(variant, y);
      a.setTargetIndex(wave);
      units.addElement(a);
      break;
      default: break;
    }
  }

  public void spawnActorFor(Actor actor) {
    // The new actor's type comes from the source actor's getTargetId; it stays in actors until it
    // goes offscreen.
    AnimatedActor effect = new AnimatedActor(this, game, actor.getTargetId());
    effect.attachTo(actor);
    actors.addElement(effect);
  }

  private void updateActors(long dt) {
    for (int i = 0; i < actors.size(); i++) {
      AnimatedActor a = (AnimatedActor)actors.elementAt(i);
      a.update(dt);
      if (a.offscreen) {
        actors.removeElementAt(i);
        i--;
      }
    }

  }

  private void renderActors(Graphics g) {
    for (int i = 0; i < actors.size(); i++) {
      ((AnimatedActor)actors.elementAt(i)).paint(g);
    }
  }

  public void onHeroDefeated(AmmoSprite sprite) {
    // Only when game.lives has dropped to zero or below: a follow-up actor is attached to hero
    // and partner, and state 4 starts its 1000 ms delay.
    if (game.lives <= 0) {
      spawnActorFor(hero);
      spawnActorFor(partner);
      state = 4;
      stateTimer = 0;
    }
  }

  private void renderScene(Graphics g) {
    // Everything is clipped to the 128x128 view and painted back to front: top strip, background,
    // middle layer, units, shots, hazards, hero and partner, then follow-up actors.
    g.setClip(0, 0, 128, 128);
    renderTopBar(g);
    renderBgLayer(g);
    renderMidLayer(g);
    renderUnits(g);
    renderCreatures(g);
    renderHazards(g);
    // Hero and partner are hidden once lives reach zero.
    if (game.lives > 0) {
      hero.paint(g);
      partner.paint(g);
    }
    renderActors(g);
  }

  private void renderHud(Graphics g) {
    g.setColor(0);
    // Black 58x8 slot for the bar; the filled part goes on top, then hudBackground over both.
    g.fillRect(35, 4, 58, 8);
    if (game.mode != 2) {
      g.setColor(barRed, barGreen, barBlue);
      g.fillRect(35, 4, barWidth, 8);
      g.drawImage(Images.hudBackground, 0, 0, 20);
    } else {
      g.drawImage(Images.hudBackground, 0, 0, 20);
      String timeText;
      // The distance >> 10 is divided by 4; its thousands become minutes and the rest a
      // three-digit field. For example 8200 gives 2050: minutes 2, seconds 50, printed as 050, and
      // finalScore 2050.
      int minutes = (elapsed >> 10) / 4 / 1000;
      int seconds = (elapsed >> 10) / 4 % 1000;
      if (seconds < 10) {
        timeText = new StringBuffer().append(minutes).append(StringTable.strings[0]).append("00").append(seconds).append(StringTable.strings[4]).append(StringTable.strings[66]).toString();
      } else if (seconds < 100) {
        timeText = new StringBuffer().append(minutes).append(StringTable.strings[0]).append("0").append(seconds).append(StringTable.strings[4]).append(StringTable.strings[66]).toString();
      } else {
        timeText = new StringBuffer().append(minutes).append(StringTable.strings[0]).append(seconds).append(StringTable.strings[4]).append(StringTable.strings[66]).toString();
      }

      game.finalScore = minutes * 1000 + seconds;
      g.setColor(6741350);
      g.setFont(StabCanvas.fontLarge);
      // Anchor 17 is TOP|HCENTER, centring the text at x 64.
      g.drawString(timeText, 64, 4, 17);
    }
    g.setFont(StabCanvas.fontHud);
    g.setColor(5614165);
    // Anchor 33 is BOTTOM|HCENTER: lives centred at x 19, ammo at x 109.
    g.drawString(new StringBuffer().append("").append(game.lives).toString(), 19, 15, 33);
    g.drawString(new StringBuffer().append("").append(AnimatedActor.ammo).toString(), 109, 15, 33);

    // The hero's extra drawing shows only while it is firing and lives remain.
    if (game.lives > 0 && AnimatedActor.firing) {
      hero.render(g);
    }
  }

  // Runs one step of the loading sequence; returns true once loading is complete.
  private boolean load(int level, int area, int step)
  {
    // Steps must run in order from 0 to 15, because later steps use what earlier ones build: step
    // 13 needs the frames from step 0 and the hero from step 12, and update needs the lists from
    // step 13. Steps 11, 14 and unknown values do nothing.
    boolean isComplete = false;
    switch (step) {
    case 0:
      STABMIDlet.log("loading sequence begin");
      game.highlightIndex = -1;
      ended = false;
      ready = false;
      distanceStep = 0;
      barWidth = 0;
      barRed = 85;
      barGreen = 170;
      barBlue = 85;
      if (game.mode == 0) {
        // In mode 0 the career lives, raised to at least 1, become the lives; other modes always
        // start with 3.
        if (game.careerLives < 1) {
          game.careerLives = 1;
        }
        game.lives = game.careerLives;
      } else {
        game.lives = 3;
      }
      game.roundKills = 0;
      game.roundWaves = 0;
      game.roundPoints = 0;
      game.newRecord = false;
      game.finalScore = 0;
      elapsed = 0;
      state = 1;
      lastVariant = -1;
      // Outside mode 2 the area follows the level and the argument is ignored.
      if (game.mode != 2) {
        area = areaByLevel[level];
      }
      String s = "";
      switch (area) {
      case 0:
        s = "/border.dat";
        break;

      case 1:
        s = "/nsk.dat";
        break;
        default: STABMIDlet.log(new StringBuffer().append("Engine::load() : unhandled area : ").append(area).toString()); break;
      }
      // Each of the three images is read once and placed in both slots of its layer.
      System.gc();
      ImageArchive.open(s, 0);
      bgFrames = new Image[2];
      midFrames = new Image[2];
      groundFrames = new Image[2];
      ImageArchive.readNext();
      bgFrames[0] = ImageArchive.loadImage(0);
      bgFrames[1] = bgFrames[0];
      ImageArchive.readNext();
      midFrames[0] = ImageArchive.loadImage(0);
      midFrames[1] = midFrames[0];
      ImageArchive.readNext();
      groundFrames[0] = ImageArchive.loadImage(0);
      groundFrames[1] = groundFrames[0];
      ImageArchive.close();
      break;

    case 1:
      // Cleared tables that step 2 then marks according to the level or mode.
      flags = new boolean[27];
      for (int l = 0; l < 27; l++) {
        flags[l] = false;
      }
      grid = new boolean[9][4];
      for (int i1 = 0; i1 < 9; i1++) {
        for (int j1 = 0; j1 < 4; j1++) {
          grid[i1][j1] = false;
        }
      }
      break;

    case 2:
      readySpawns = new Vector();
      pendingSpawns = new Vector();
      // Mode 2 uses one long schedule drawn from several levels; its last three entries have no
      // end (-1) and stay eligible once reached.
      if (game.mode == 2) {
        addSpawnEntry(6, 23, 581);
        addSpawnEntry(9, 72, 581);
        addSpawnEntry(7, 581, 654);
        addSpawnEntry(5, 654, 800);
        addSpawnEntry(7, 800, 872);
        addSpawnEntry(9, 872, 945);
        addSpawnEntry(5, 945, 1163);
        addSpawnEntry(4, 1163, 1309);
        addSpawnEntry(4, 1163, 1309);
        addSpawnEntry(99, 1309, 1818);
        addSpawnEntry(14, 1818, 1963);
        addSpawnEntry(5, 1963, 2109);
        addSpawnEntry(11, 2109, 2254);
        addSpawnEntry(15, 2254, 3200);
        addSpawnEntry(11, 3200, 3345);
        addSpawnEntry(22, 3345, 3418);
        addSpawnEntry(17, 3418, 3563);
        addSpawnEntry(18, 3563, 3781);
        addSpawnEntry(25, 3781, 3927);
        addSpawnEntry(28, 3927, 4800);
        addSpawnEntry(29, 4800, 5745);
        addSpawnEntry(31, 5745, 6036);
        addSpawnEntry(35, 6036, -1);
        addSpawnEntry(36, 7200, -1);
        addSpawnEntry(65, 8872, -1);
        flags[6] = true;
        grid[6][2] = true;
        flags[7] = true;
        grid[5][2] = true;
        flags[8] = true;
        grid[2][2] = true;
        flags[9] = true;
        grid[0][2] = true;
        flags[11] = true;
        grid[7][2] = true;
        grid[8][2] = true;
        flags[15] = true;
        grid[4][0] = true;
        flags[18] = true;
        grid[1][2] = true;
      } else {
        // A level with no case here, such as 6, gets an empty schedule.
        switch (level) {
        case 0:
          addSpawnEntry(6, 23, 581);
          addSpawnEntry(9, 72, 581);
          addSpawnEntry(7, 581, 654);
          addSpawnEntry(5, 654, 800);
          addSpawnEntry(7, 800, 872);
          addSpawnEntry(9, 872, 945);
          addSpawnEntry(5, 945, 1163);
          addSpawnEntry(4, 1163, 1309);
          addSpawnEntry(4, 1163, 1309);
          // The end distance scales levelTimes by 128/176: 2432 * 128 / 176 = 1768. Level 1 gives
          // 2234 and level 2 gives 3072.
          addSpawnEntry(99, 1309, levelTimes[0] * 128 / 176);
          flags[6] = true;
          grid[6][2] = true;
          flags[7] = true;
          grid[5][2] = true;
          flags[8] = true;
          grid[2][2] = true;
          break;
        case 1:
          addSpawnEntry(14, 23, 145);
          addSpawnEntry(5, 145, 290);
          addSpawnEntry(11, 290, 436);
          addSpawnEntry(75, 436, 581);
          addSpawnEntry(15, 581, 1527);
          addSpawnEntry(11, 1527, 1672);
          addSpawnEntry(16, 1672, levelTimes[1] * 128 / 176);
          flags[6] = true;
          grid[6][2] = true;
          flags[8] = true;
          grid[2][2] = true;
          flags[9] = true;
          grid[0][2] = true;
          flags[7] = true;
          grid[5][2] = true;
          flags[10] = true;
          grid[5][2] = true;
          break;
        case 2:
          addSpawnEntry(22, 23, 72);
          addSpawnEntry(17, 72, 218);
          addSpawnEntry(19, 218, 1527);
          addSpawnEntry(18, 1527, 1745);
          addSpawnEntry(20, 1745, levelTimes[2] * 128 / 176);
          flags[8] = true;
          grid[2][2] = true;
          flags[15] = true;
          grid[4][1] = true;
          flags[6] = true;
          grid[6][2] = true;
          flags[9] = true;
          grid[0][2] = true;
          flags[10] = true;
          grid[5][2] = true;
          break;
        case 3:
          addSpawnEntry(25, 23, 145);
          addSpawnEntry(28, 145, 1018);
          addSpawnEntry(29, 1018, 1963);
          addSpawnEntry(30, 1963, levelTimes[3]);
          flags[10] = true;
          grid[5][2] = true;
          flags[9] = true;
          grid[0][2] = true;
          flags[15] = true;
          grid[4][0] = true;
          flags[11] = true;
          grid[7][2] = true;
          grid[8][2] = true;
          flags[8] = true;
          grid[2][2] = true;
          break;
        case 4:
          addSpawnEntry(31, 23, 290);
          addSpawnEntry(35, 290, 1454);
          addSpawnEntry(36, 1454, levelTimes[4]);
          flags[6] = true;
          grid[6][2] = true;
          flags[7] = true;
          grid[5][2] = true;
          flags[8] = true;
          grid[2][2] = true;
          flags[18] = true;
          grid[1][2] = true;
          flags[11] = true;
          grid[7][2] = true;
          grid[8][2] = true;
          break;
        case 5:
          addSpawnEntry(41, 0, 1600);
          addSpawnEntry(42, 1600, levelTimes[5]);
          flags[9] = true;
          grid[0][2] = true;
          flags[7] = true;
          grid[5][2] = true;
          flags[8] = true;
          grid[2][2] = true;
          flags[18] = true;
          grid[1][2] = true;
          flags[15] = true;
          grid[4][1] = true;
          flags[10] = true;
          grid[5][2] = true;
          break;
        }
      }
      break;

    case 3:
      System.out.println("AnimatedActors preload... ");
      AnimatedActor.loadAssets(this, game, 0);
      break;

    case 4:
      AnimatedActor.loadAssets(this, game, 1);
      break;

    case 5:
      AnimatedActor.loadAssets(this, game, 2);
      break;

    case 6:
      AnimatedActor.loadAssets(this, game, 3);
      break;

    case 7:
      try {
        AnimatedActor.loadAssets(this, game, 4);
      } catch (Exception e) {
        System.out.println("dddddddddd");
      }
      break;

    case 8:
      AnimatedActor.loadAssets(this, game, 5);
      // flags is released after the last loadAssets group.
      flags = null;
      break;

    case 9:
      // Only level 6 outside mode 2 builds a boss here.
      if (game.mode != 2 && game.currentLevel == 6) {
        bossActor = new AnimatedActor(this, game, 20);
        grid[2][2] = true;
      }
      break;

    case 10:
      grid[3][0] = true;
      grid[3][1] = true;
      grid[3][3] = true;
      AmmoSprite.loadImages();
      // grid is released right after AmmoSprite.loadImages.
      grid = null;
      break;

    case 11:
    default:
      break;

    case 12:
      hero = new AnimatedActor(this, game, 0);
      partner = new AnimatedActor(this, game, 1);
      break;

    case 13:
      groundIndexA = 0;
      groundIndexB = 1;
      groundImageA = groundFrames[groundIndexA];
      groundImageB = groundFrames[groundIndexB];
      groundPhase = 0;
      bgIndexA = 0;
      bgIndexB = 1;
      bgImageA = bgFrames[bgIndexA];
      bgImageB = bgFrames[bgIndexB];
      bgPhase = 0;
      midIndexA = 0;
      midIndexB = 1;
      midImageA = midFrames[midIndexA];
      midImageB = midFrames[midIndexB];
      midPhase = 0;
      scrollSpeed = 2048;
      // Needs the hero created at step 12.
      hero.restartState();
      effects = new Vector();
      creatures = new Vector();
      units = new Vector();
      actors = new Vector();
      triggers = new Vector();
      scrollStart = 124;
      // No wave runs at the start; updateSpawns creates the first one once schedule entries become
      // ready.
      spawner = null;
      break;

    case 14:
      break;

    case 15:
      // Only this step returns true.
      isComplete = true;
      STABMIDlet.log("loading sequence completed");
      break;
    }

    return isComplete;
  }

  public boolean loadWithMode(int level, int step) {
    // Area 0 is passed; outside mode 2 it is replaced by areaByLevel.
    return load(level, 0, step);
  }

  public boolean loadStage(int area, int step) {
    // Level 0 is passed, so outside mode 2 the area becomes areaByLevel[0] and the level 0
    // schedule is used.
    return load(0, area, step);
  }

  public void unloadStage() {
    // Needs the frame arrays from load step 0; a second call without reloading throws
    // NullPointerException on the nulled arrays.
    AnimatedActor.releaseAssets();
    AmmoSprite.releaseImages();

    bgFrames[0] = null;
    bgFrames[1] = null;
    bgFrames = null;
    midFrames[0] = null;
    midFrames[1] = null;
    midFrames = null;
    groundFrames[0] = null;
    groundFrames[1] = null;
    groundFrames = null;
    midImageA = null;
    midImageB = null;
    bgImageA = null;
    bgImageB = null;
    groundImageA = null;
    groundImageB = null;

    System.gc();
  }

  public void launchBoss() {
    game.roundWaves++;

    // Reached from state 0 only after nextState was set to 2, which happens only when bossActor
    // exists.
    bossActor.spawnAt(bossDirection, bossY);
    units.addElement(bossActor);
  }

  // Entry layout: begin distance, end distance (-1 = open-ended), wave type.
  private void addSpawnEntry(int type, int begin, int end) {
    int[] entry = new int[3];
    entry[0] = begin;
    entry[1] = end;
    entry[2] = type;
    pendingSpawns.addElement(entry);
  }

  private void updateSpawns() {
    // While a wave runs, only it dispatches; a new wave is chosen only when no units and no
    // enemy-layer shots remain.
    if (spawner != null) {
      spawner.dispatchDue();
      if (spawner.idle) {
        spawner = null;
      }

    } else if (units.size() == 0 && effects.size() == 0) {
      for (int i = 0; i < readySpawns.size(); i++) {
        int[] entry = (int[])readySpawns.elementAt(i);
        // Drops ready entries whose end has passed; open-ended entries (-1) stay.
        if (elapsed >> 10 > entry[1] && entry[1] >= 0) {
          readySpawns.removeElementAt(i);
          i--;
        }
      }

      for (int i = 0; i < pendingSpawns.size(); i++) {
        int[] entry = (int[])pendingSpawns.elementAt(i);
        // Comparisons are strict. At distance 600, entry {581, 654} moves to ready, but at exactly
        // 581 it stays pending. An entry whose whole window has passed is discarded without ever
        // becoming ready.
        if (elapsed >> 10 > entry[0]) {
          pendingSpawns.removeElementAt(i);
          i--;
          if (elapsed >> 10 < entry[1] || entry[1] < 0) {
            readySpawns.addElement(entry);
          }
        }
      }

      if (readySpawns.size() > 0 && state == 1) {
        // A random ready entry starts a wave; the entry stays ready and can be picked again.
        int i = randomInt(readySpawns.size());
        int[] entry = (int[])readySpawns.elementAt(i);
        spawner = new WaveScheduler(this, entry[2]);
        spawner.setLastSpawnTime(elapsed >> 10);
      }
    }
  }

  public void spawnEffect(Actor actor, int effectType) {
    // With a source actor any type attaches to it; without one only type 26 spawns and other types
    // do nothing.
    if (actor != null) {
      AnimatedActor effect = new AnimatedActor(this, game, effectType);
      effect.attachTo(actor);
      triggers.addElement(effect);
    } else if (effectType == 26) {
      AnimatedActor a = new AnimatedActor(this, game, effectType);
      a.attachTo(hero);
      // 0x1e000 is 120 << 10, placing the hazard 120 distance units ahead of the current distance.
      a.setWorldX(elapsed + 0x1e000);
      // The shift applies after the subtraction, because - binds tighter than <<.
      a.setWorldY(scrollStart - a.getWidth2() << 10);
      triggers.addElement(a);
    }
  }

  private void updateHazards(long dt) {
    for (int i = 0; i < triggers.size(); i++) {
      AnimatedActor a = (AnimatedActor)triggers.elementAt(i);
      a.update(dt);
      // Hazards hit nobody once lives reach zero. The partner is checked before the hero.
      if (game.lives > 0 && !a.offscreen) {
        partner.checkActorCollision(a);
        if (!a.offscreen) {
          hero.checkActorCollision(a);
        }
      }
      // Removal plus i-- keeps the next hazard from being skipped.
      if (a.offscreen) {
        triggers.removeElementAt(i);
        i--;
        a = null;
      }
    }

  }

  private void renderHazards(Graphics g) {
    for (int i = 0; i < triggers.size(); i++) {
      ((AnimatedActor)triggers.elementAt(i)).paint(g);
    }
  }

  private void updateHealthBar() {
    // 59392 is 58 << 10, the full bar width in 1/1024 pixels.
    int barSpan = 59392;
    // Boss-related states: fighting, waiting to enter the boss or results, and results.
    if (state == 2 || state == 0 && nextState == 2 || state == 0 && nextState == 3 || state == 3) {
      if (energy > 0) {
        // Energy 10 gives step 5939; 5 lives give (5 * 5939) >> 10 = 28, drawn 29 wide. Each
        // update also moves the colour one step toward red 170, green 0, blue 0.
        int step = barSpan / energy;
        int lifes = bossActor.getLives();
        int lenBar = lifes * step >> 10;
        if (barRed < 170) {
          if (++barRed > 170) {
            barRed = 170;
          }
        }
        if (barGreen > 0) {
          if (--barGreen < 0) {
            barGreen = 0;
          }
        }
        if (barBlue > 0) {
          if (--barBlue < 0) {
            barBlue = 0;
          }
        }
        if (lifes > 0) {
          barWidth = lenBar + 1;
        } else {
          barWidth = 0;
        }
      } else {
        barWidth = 58;
        barRed = 86;
        barGreen = 170;
        barBlue = 85;
      }
    } else {
      int levelTime = levelTimes[game.currentLevel];
      // Progress bar: level 0 gives step 59392 / 2432 = 24, and distance 1216 gives (1216 * 24) >>
      // 10 = 28, drawn 29 wide; at full length the width is 57 + 1 = 58.
      int step = barSpan / levelTime;
      int curTime = elapsed >> 10;
      if (curTime > levelTime) {
        curTime = levelTime;
      }
      int lenBar = curTime * step >> 10;
      lenBar++;
      barRed = 85;
      barGreen = 170;
      barBlue = 85;
      barWidth = lenBar;
    }
  }

  public void pauseActors() {
    // The null checks allow calls before load step 12 creates hero and partner.
    if (hero != null) {
      hero.resetAction();
    }
    if (partner != null) {
      partner.resetAction();
    }
  }

  public void spawnRandomActor(Actor parent) {
    AnimatedActor a;
    // Every branch creates a type 5 actor, which is then attached to parent.
    switch (Math.abs(randomInt(3))) {
    case 0:
      a = new AnimatedActor(this, game, 5);
      break;

    case 1:
      a = new AnimatedActor(this, game, 5);
      break;

    default:
      a = new AnimatedActor(this, game, 5);
      break;
    }
    a.attachTo(parent);
    // Offsets are random amounts in 1/1024 units, taken from parent.height for x and parent.width
    // for y; both must be nonzero for randomInt.
    a.worldX = parent.worldX + Math.abs(randomInt(parent.height) << 10);
    a.worldY = parent.worldY + Math.abs(randomInt(parent.width) << 10);
    actors.addElement(a);
  }
}
