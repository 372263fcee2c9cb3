/*
 * Runs the animated actors of a side-scrolling shooter: a key-driven hero (kind 0), its turret
 * (kind 1), hostile kinds that shoot and award points, a blow effect (kind 5) and two pickups
 * (kinds 23 and 26). Positions are fixed point with 10 fractional bits, so 1024 units make one
 * pixel. Static loadAssets reads shared images and frame tables from archives in numbered stages.
 * Each constructor points the instance at its kind's tables, sets its stats and enters a first
 * state through setState2. Each update advances the frame sequence, adds world.scrollSpeed and
 * runs a per-kind routine that moves, fires and changes state, again only through setState2. The
 * hero's ammo, firing flag and hit puff are static, so updatePlayer, onCollide,
 * checkActorCollision and render all share them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * height and width hold the current image's width and height respectively (see setFrame), and the
 * whole class reads height as the horizontal extent.
 */
public class AnimatedActor extends Actor {

    /**
     * Update countdown used only in the death state of kind 20: each time it reaches 0 a random
     * actor is spawned and the countdown restarts at 3.
     */
    private int fireTimer;

    /**
     * Position in frameSequence of the frame being shown; 1 is the first frame because entry 0
     * holds the duration.
     */
    private int frameIndex = 0;
    /**
     * Set by setFrames; update reads it every tick, so a kind must have loaded a sequence through
     * setState2 before its first update.
     */
    private int[] frameSequence = null;
    /**
     * Kind 5 reads this to remove itself after one pass of its sequence.
     */
    private boolean animLooped = false;
    /**
     * Ticks spent on the current frame, compared against frameSequence[0].
     */
    private int frameTick = 0;

    /**
     * Shield puff frames: updatePlayer cycles every frame but the last, and onCollide shows the
     * last one for 150 ms when a hit is absorbed.
     */
    private static Image[] puffImages;

    private static Image[] playerImages;
    /**
     * Pixel offsets per hero image, added to the drawing position; image 2 sits one pixel higher.
     */
    private static int[][] playerOffsets;
    private static int puffFrame;
    private static boolean puffActive;
    private static int puffTimer;
    /**
     * The rows of baseOffsets, leftFrames, rightFrames and idleFrames are frame sequences indexed
     * by direction; setState2 picks among them for kind 0 by state and by whether
     * world.scrollSpeed is positive.
     */
    private static int[][] baseOffsets;
    private static int[][] leftFrames;
    private static int[][] rightFrames;
    /**
     * Duration in ticks for rightFrames[0], so direction 0 walks at one tick per frame while
     * direction 1 uses three.
     */
    private static int baseSide = 1;
    private static int[][] idleFrames;

    /**
     * Shared by every instance and at most 99: raised by one every 500 ms in updatePlayer, drained
     * while firing, spent to absorb hits and raised by 40 by a kind 23 pickup.
     */
    public static int ammo;
    /**
     * Milliseconds since the last regeneration step; it is reset to 0 rather than reduced by 500,
     * so any excess time is dropped.
     */
    private static int ammoTimer;

    /**
     * True after a regeneration step; cleared by a drain step, an absorbed hit or any constructor
     * call.
     */
    public static boolean ammoTicked;
    /**
     * Toggled by keys 16 or 512; while true, ammo drains and onCollide treats most hits as
     * absorbed.
     */
    public static boolean firing;
    /**
     * Milliseconds since the last drain step while firing.
     */
    private static int drainTimer;

    /**
     * Images 0 and 1 come from one archive entry loaded with arguments 0 and 2; image 2 comes from
     * the next entry.
     */
    private static Image[] turretImages;
    private static int[][] turretOffsets;
    /**
     * Single-frame sequences for the turret: C shows image 2, A image 0 and B image 1; setState2
     * chooses among them by turretMode.
     */
    private static int[][] cannonOffsetsC;
    private static int[][] cannonOffsetsA;
    private static int[][] cannonOffsetsB;
    /**
     * Static, so every turret instance shares one aiming mode: 0 shoots left, 1 right and 2 up
     * (see setTurretMode).
     */
    private static int turretMode;

    /**
     * Zero offsets for both frames, used by all ground kinds.
     */
    private static int[][] standOffsets;
    /**
     * Single-frame sequences: direction 1 shows image 0 and direction 0 shows image 1, which
     * matches what loadEnemyAssets loads for variants 1 and 0.
     */
    private static int[][] hitOffsets;

    /**
     * Two slots per kind, indexed as hitOffsets picks them; a slot stays null when the level's
     * variant needs only the other facing.
     */
    private static Image[] jumperImages;
    private static Image[] runnerImages;
    private static Image[] mineImages;
    private static Image[] crawlerImages;
    private static Image[] bikerImages;
    private static Image[] pilotImages;
    private static Image[] bombImages;
    private static Image[] flagImages;
    private static int[][] flagOffsets;
    /**
     * flagLeftOffsets and flagRightOffsets are single-frame sequences like hitOffsets, held for 2,
     * 3 or 1 ticks.
     */
    private static int[][] flagLeftOffsets;
    private static int[][] flagRightOffsets;

    private static Image[] warImages;
    private static int[][] warOffsets;
    /**
     * A still single-frame sequence for both directions of the one boss image.
     */
    private static int[][] warStates;

    private static Image[] blowImages;
    /**
     * Frames 1 and 2 are drawn 10 pixels up and left of frame 0.
     */
    private static int[][] blowOffsets;
    private static int[][] knockFrames;

    private static Image[] bonusImages;
    private static int[][] bonusOffsets;
    /**
     * Alternates frames 0 and 1 every 2 ticks; both frames are the same image and bonusOffsets
     * lifts the second by a pixel, so the pickup bobs.
     */
    private static int[][] bonusPathA;

    private static Image[] bonusAltImages;
    private static int[][] bonusAltOffsets;
    /**
     * Shows frames 0 and 1 for direction 1 and frames 2 and 3 for direction 0, four ticks each.
     */
    private static int[][] bonusPathB;
    /**
     * These two point at the static tables chosen for this kind; setFrame indexes both by the
     * current image index.
     */
    private Image[] frameImages = null;
    private int[][] frameOffsets = null;
    /**
     * Image index read from frameSequence[frameIndex].
     */
    private int currentFrame = 0;
    /**
     * Per-kind counter: shots in a burst for kinds 8 and 18, volleys for kind 20, and in the boss
     * death state a countdown in milliseconds.
     */
    private int cycleCount;
    private static int[][] sizeTable;
    /**
     * Static side that kind 20 sweeps from: 0 aims from the left edge rightwards, 1 from the right
     * edge leftwards; flipped before each set of volleys.
     */
    private static int swapSide;
    /**
     * Bomb's stopping point measured from world.elapsed, so scrolling does not move it.
     */
    private int targetX;
    /**
     * Facing needed this level: 100 means both are loaded, any other value is the only direction
     * the kind starts in; set by loadEnemyAssets and read by the constructor.
     */
    public static int jumperVariant;
    public static int runnerVariant;
    public static int spawnVariant;
    public static int crawlerVariant;
    public static int bikerVariant;
    public static int pilotVariant;
    public static int mineVariant;
    public static int flagVariant;

    /**
     * Requires loadAssets to have run for this kind's tables, since setState2 reads them. Branches
     * that read this.image call setState2 first, because setState2 is what loads the first frame.
     * Kinds not listed only log.
     */
    public AnimatedActor(Engine engine, StabCanvas canvas, int type) {
        super(engine, canvas, type);
        // ammoTicked is static, so creating an actor of any kind clears it.
        ammoTicked = false;
        switch (this.kind) {
            case 0:
                // Puff state is static and shared; resetting it here starts the hero with no hit
                // puff showing.
                puffFrame = 0;
                puffTimer = 0;
                puffActive = false;
                this.frameImages = playerImages;
                this.frameOffsets = playerOffsets;
                this.setState2(2, 0);
                this.worldX = 184 << 8;
                // 8 + 2 binds before the shift, so this y value is shifted by 10 bits.
                this.worldY = (125 - this.image.getHeight()) << 8 + 2;
                this.targetId = 5;
                // The hero starts with full ammo and not firing.
                ammo = 99;
                ammoTimer = 0;
                drainTimer = 0;
                firing = false;
                break;
            case 1:
                // turretMode is set before setState2 so it selects cannonOffsetsC; setTurretMode
                // then sets the shot velocity and pivot for the upward mode.
                turretMode = 2;
                this.frameImages = turretImages;
                this.frameOffsets = turretOffsets;
                this.setState2(0, 0);
                this.setTurretMode(2);
                // Sits at the hero's position plus the hero's pixel offset shifted into world
                // units; updateStanding repeats this every tick.
                this.worldX = world.getHeroX() + (world.getHeroOffsetX() << 10);
                this.worldY = world.getHeroY() + (world.getHeroOffsetY() << 10);
                this.targetId = 5;
                this.shotType = 3;
                this.shotVariant = 3;
                break;
            case 5:
                // Plays knockFrames once; updateLooping removes it when the sequence wraps.
                this.frameImages = blowImages;
                this.frameOffsets = blowOffsets;
                this.setState2(6, 0);
                break;
            case 6:
                this.frameImages = jumperImages;
                this.frameOffsets = standOffsets;
                // Variant 100 means both facings are loaded and the start direction is 0; spawnAt
                // later sets the direction it enters from.
                if (jumperVariant != 100) {
                    this.setState2(5, jumperVariant);
                } else {
                    this.setState2(5, 0);
                }

                // Pivot at the bottom centre of the frame setState2 just loaded. lives is lowered
                // by each shot's level in onCollide, and points go to screen.roundPoints on the
                // kill.
                this.pivotX = this.image.getWidth() >> 1;
                this.pivotY = this.image.getHeight() - 1;
                this.targetId = 5;
                this.lives = 2;
                this.shotLevel = 1;
                this.points = 100;
                this.walkSpeed = 1675;
                this.fireInterval = 26;
                this.shotType = 6;
                this.velocityY = 1417;
                this.shotVariant = 2;
                break;
            case 7:
                this.frameImages = runnerImages;
                this.frameOffsets = standOffsets;
                if (runnerVariant != 100) {
                    this.setState2(5, runnerVariant);
                } else {
                    this.setState2(5, 0);
                }

                this.pivotX = this.image.getWidth() >> 1;
                this.pivotY = this.image.getHeight() - 1;
                this.targetId = 5;
                this.lives = 1;
                this.shotLevel = 3;
                this.points = 300;
                this.walkSpeed = 5957;
                this.shotType = 5;
                this.velocityY = 5041;
                this.fireInterval = 1;
                this.shotVariant = 2;
                break;
            case 8:
                this.frameImages = mineImages;
                this.frameOffsets = standOffsets;
                if (mineVariant != 100) {
                    this.setState2(5, mineVariant);
                } else {
                    this.setState2(5, 0);
                }

                this.pivotX = this.image.getWidth() >> 1;
                this.pivotY = this.image.getHeight() - 1;
                this.targetId = 5;
                this.lives = 3;
                this.shotLevel = 2;
                this.points = 200;
                this.walkSpeed = 1303;
                this.shotType = 2;
                this.velocityY = 1102;
                this.fireInterval = 5;
                // cycleCount 0 arms the mine's first burst in updateMine.
                this.cycleCount = 0;
                this.shotVariant = 2;
                break;
            case 9:
                this.frameImages = crawlerImages;
                this.frameOffsets = standOffsets;
                if (crawlerVariant != 100) {
                    this.setState2(5, crawlerVariant);
                } else {
                    this.setState2(5, 0);
                }

                this.pivotX = this.image.getWidth() >> 1;
                this.pivotY = this.image.getHeight() - 1;
                this.targetId = 5;
                this.lives = 3;
                this.shotLevel = 3;
                this.points = 300;
                this.walkSpeed = 2234;
                this.shotType = 0;
                // velocityY is handed to shots; updateCrawler also divides by it to work out how
                // many ticks its shot falls.
                this.velocityY = 1890;
                this.fireInterval = 20;
                this.cycleCount = 0;
                this.shotVariant = 2;
                break;
            case 10:
                this.frameImages = bikerImages;
                this.frameOffsets = standOffsets;
                // The biker starts in state 9, which sets walkStep to 1489, moving right.
                if (bikerVariant != 100) {
                    this.setState2(9, bikerVariant);
                } else {
                    this.setState2(9, 0);
                }

                this.pivotX = this.image.getWidth() >> 1;
                this.pivotY = this.image.getHeight() - 1;
                this.targetId = 5;
                this.lives = 4;
                this.shotLevel = 2;
                this.walkSpeed = 1489;
                this.shotType = 5;
                this.velocityY = 945;
                this.fireInterval = 48;
                this.shotVariant = 2;
                this.points = 400;
                break;
            case 11:
                this.frameImages = pilotImages;
                this.frameOffsets = standOffsets;
                if (pilotVariant != 100) {
                    this.setState2(5, pilotVariant);
                } else {
                    this.setState2(5, 0);
                }

                this.pivotX = this.image.getWidth() >> 1;
                this.pivotY = this.image.getHeight() - 1;
                this.targetId = 5;
                this.lives = 4;
                this.shotLevel = 1;
                this.walkSpeed = 2234;
                this.shotType = 7;
                this.velocityY = 1260;
                this.shotVariant = 2;
                this.fireInterval = 25;
                this.points = 500;
                break;
            case 15:
                this.frameImages = flagImages;
                this.frameOffsets = flagOffsets;
                if (flagVariant != 100) {
                    // The flag starts in state 3, walking into the view; animFrame sums
                    // milliseconds while it stands in state 2, and setState2 never resets it.
                    this.setState2(3, flagVariant);
                } else {
                    this.setState2(3, 0);
                }

                this.targetId = 5;
                this.lives = 3;
                this.shotLevel = 2;
                this.points = 500;
                this.shotType = 4;
                this.velocityY = 0;
                this.animFrame = 0;
                break;
            case 18:
                this.cycleCount = 0;
                this.frameImages = bombImages;
                this.frameOffsets = standOffsets;
                // State 2 picks a target on the first update and moves on at once.
                this.setState2(2, 0);
                this.targetId = 5;
                this.lives = 6;
                this.shotLevel = 3;
                this.points = 800;
                this.shotType = 1;
                this.velocityY = 1260;
                this.walkSpeed = 2234;
                this.fireInterval = 10;
                this.pivotX = this.image.getWidth() >> 1;
                this.pivotY = this.image.getHeight() - 1;
                this.shotVariant = 2;
                break;
            case 20:
                this.frameImages = warImages;
                this.frameOffsets = warOffsets;
                // setState2 zeroes elapsed, so the 800 ms wait set below must come after it.
                this.setState2(5, 0);
                this.lives = 50;
                this.shotLevel = 2;
                this.pivotX = this.image.getWidth() >> 1;
                this.pivotY = this.image.getHeight() - 1;
                this.walkSpeed = 2234;
                // Also resets the world's boss values: y at 56 pixels, direction 0 and energy 50,
                // matching lives.
                world.bossY = 56 << 8;
                world.bossDirection = 0;
                world.energy = 50;
                this.shotVariant = 2;
                this.velocityY = 2520;
                this.elapsed = 800;
                this.fireInterval = 10;
                this.shotType = 2;
                this.points = 5000;
                this.targetId = 5;
                break;
            case 23:
                this.frameImages = bonusImages;
                this.frameOffsets = bonusOffsets;
                // Kind 23 always uses direction 1, frames 0 and 1 of bonusPathA.
                this.setState2(5, 1);
                this.lives = 1;
                break;
            case 26:
                this.frameImages = bonusAltImages;
                this.frameOffsets = bonusAltOffsets;
                // Kind 26 takes direction 0 or 1 from Engine.randomInt(2), which selects one of
                // two image pairs in bonusPathB.
                this.setState2(5, Engine.randomInt(2));
                this.lives = 1;
                break;
            default:
                STABMIDlet.log("AnimatedActor(): unhandled Actor type (" + this.kind + ") !");
        }

        // Set after the switch because every setState2 call above zeroes attackCooldown. It gives
        // the first shot a random head start below fireInterval.
        this.attackCooldown = Engine.randomInt(this.fireInterval);
    }

    /**
     * Called once per tick with delta in milliseconds. It advances the animation, carries the
     * actor with the scroll, then runs the kind's routine, which sees animLooped for this tick
     * only.
     */
    public void update(long delta) {
        ++this.frameTick;
        ++this.spawnTimer;
        // Example with leftFrames (duration 2, frames 0 to 3): index 1 at the start, index 2 two
        // updates later, and after index 4 it wraps to index 1 and sets animLooped.
        if (this.frameTick >= this.frameSequence[0]) {
            this.frameTick = 0;
            if (this.frameIndex < this.frameSequence.length - 1) {
                this.setFrame(this.frameIndex + 1);
            } else {
                this.setFrame(1);
                // animLooped is true only during this tick's per-kind update; the end of update
                // clears it.
                this.animLooped = true;
            }
        }

        // Every kind, the hero included, is carried by world.scrollSpeed before its own movement.
        this.worldX += world.scrollSpeed;
        switch (this.kind) {
            case 0:
                this.updatePlayer(delta);
                break;
            case 1:
                this.updateStanding(delta);
                break;
            case 5:
                this.updateLooping();
                break;
            case 6:
                this.updateWalker();
                break;
            case 7:
                this.updateRunner();
                break;
            case 8:
                this.updateMine();
                break;
            case 9:
                this.updateCrawler();
                break;
            case 10:
                this.updateBiker();
                break;
            case 11:
                this.updatePilot();
                break;
            case 15:
                this.updateFlag(delta);
                break;
            case 18:
                this.updateBomb();
                break;
            case 20:
                this.updateWar(delta);
                break;
            case 23:
            case 26:
                this.updateFloater();
                break;
            default:
                STABMIDlet.log("AnimatedActor::update(" + delta + ") : unhandled type (" + this.kind + ") !");
        }

        this.animLooped = false;
    }

    /**
     * Stage 0 must come first because it stores engine and canvas in the static world and screen
     * fields that the other stages read.
     */
    public static void loadAssets(Engine engine, StabCanvas canvas, int stage) {
        switch (stage) {
            case 0:
                world = engine;
                screen = canvas;
                loadPlayerAssets();
                break;
            case 1:
                loadEnemyAssets();
                break;
            case 2:
                loadBlowAssets();
                break;
            case 3:
                loadBonusAssets();
                break;
            case 4:
                // Kind 20 assets are loaded only outside mode 2 and on level 6; any exception just
                // prints a line.
                if (screen.mode != 2 && screen.currentLevel == 6) {
                    try {
                        loadWarAssets();
                    } catch (Exception e) {
                        System.out.println("EEEEEEEEEEEE");
                    }
                }
                break;
            case 5:
                // Indexed by actor kind, 0 to 26: the lowest and highest y, in pixels, that a wave
                // spawns the kind at. Kinds not set here report 0 and 0.
                sizeTable = new int[27][2];
                sizeTable[6][0] = 39;
                sizeTable[6][1] = 59;
                sizeTable[7][0] = 9;
                sizeTable[7][1] = 14;
                sizeTable[8][0] = 14;
                sizeTable[8][1] = 39;
                sizeTable[9][0] = 14;
                sizeTable[9][1] = 39;
                sizeTable[10][0] = 64;
                sizeTable[10][1] = 67;
                sizeTable[11][0] = 19;
                sizeTable[11][1] = 29;
                sizeTable[15][0] = 86;
                sizeTable[15][1] = 86;
                sizeTable[18][0] = 29;
                sizeTable[18][1] = 39;
                sizeTable[20][0] = 14;
                sizeTable[20][1] = 14;
        }

    }

    /**
     * The one way to change state: it zeroes spawnTimer, frame, attackCooldown and elapsed, so
     * callers that must keep one of them (biker, bomb, boss, flag) write it back afterwards. It
     * then loads the animation for kind, state and direction, and for some kinds also sets the
     * step or shot values.
     */
    private void setState2(int state, int direction) {
        this.spawnTimer = 0;
        this.frame = 0;
        this.attackCooldown = 0;
        this.elapsed = 0;
        this.state = state;
        this.direction = direction;
        switch (this.kind) {
            case 0:
                // With positive scroll the standing state animates through leftFrames; otherwise
                // it holds frame 0.
                if (world.scrollSpeed > 0) {
                    switch (this.state) {
                        case 2:
                            this.setFrames(leftFrames[this.direction]);
                            break;
                        case 3:
                            this.setFrames(rightFrames[this.direction]);
                    }
                } else {
                    switch (this.state) {
                        case 2:
                            this.setFrames(baseOffsets[this.direction]);
                            break;
                        case 3:
                            this.setFrames(idleFrames[this.direction]);
                    }
                }
                break;
            case 1:
                switch (this.state) {
                    case 0:
                        switch (turretMode) {
                            case 0:
                                this.setFrames(cannonOffsetsA[this.direction]);
                                break;
                            case 1:
                                this.setFrames(cannonOffsetsB[this.direction]);
                                break;
                            case 2:
                                this.setFrames(cannonOffsetsC[this.direction]);
                        }
                        break;
                    case 4:
                        // updateStanding overwrites this with 500 right after entering state 4;
                        // restartState in state 4 keeps 1024, which already passes the 500 ms
                        // firing threshold.
                        this.attackCooldown = 1024;
                }
                break;
            // Kind 5 has an animation only for state 6; other states keep the current sequence,
            // and the return ends setState2 either way.
            case 5:
                switch (this.state) {
                    case 6:
                        this.setFrames(knockFrames[this.direction]);
                    default:
                        return;
                }
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 18:
                // Ground kinds hold one still frame per direction; their movement comes from the
                // walkStep set in spawnAt.
                this.setFrames(hitOffsets[this.direction]);
                break;
            case 10:
                // walkStep is the per-tick horizontal step: 0 while standing, 1489 in state 9 and
                // -1489 in state 10.
                switch (this.state) {
                    case 5:
                        this.walkStep = 0;
                        break;
                    case 9:
                        this.walkStep = 1489;
                        break;
                    case 10:
                        this.walkStep = -1489;
                }

                this.setFrames(hitOffsets[this.direction]);
                break;
            case 15:
                // The flag's shot variant follows its facing.
                this.shotVariant = this.direction;
                switch (this.state) {
                    case 2:
                        this.setFrames(flagLeftOffsets[this.direction]);
                        this.walkSpeed = 0;
                        break;
                    case 3:
                        this.setFrames(flagRightOffsets[this.direction]);
                        this.walkSpeed = 2978;
                        break;
                    case 7:
                        this.setFrames(flagRightOffsets[this.direction]);
                        this.walkSpeed = -2978;
                }

                // walkStep is the per-tick horizontal step: walkSpeed for direction 0, its negative for
                // direction 1. State 3 gives ±2978, state 7 reverses that so the flag leaves the
                // way it came, and state 2 (walkSpeed 0) holds it still.
                switch (this.direction) {
                    case 0:
                        // Facing 0 sends shots right at 1489 per tick from pivot (44, 4); facing 1
                        // sends them left from pivot (4, 4).
                        this.velocityX = 1489;
                        this.pivotX = 44;
                        this.pivotY = 4;
                        this.walkStep = this.walkSpeed;
                        return;
                    case 1:
                        this.velocityX = -1489;
                        this.pivotX = 4;
                        this.pivotY = 4;
                        this.walkStep = -1 * this.walkSpeed;
                    default:
                        return;
                }
            case 20:
                // Only state 5 loads the boss frame; states 4 and 8 keep it.
                switch (this.state) {
                    case 5:
                        this.setFrames(warStates[this.direction]);
                    default:
                        return;
                }
            case 23:
                this.setFrames(bonusPathA[this.direction]);
                break;
            case 26:
                this.setFrames(bonusPathB[this.direction]);
                break;
            default:
                STABMIDlet.log("setState(" + state + ", " + direction + ") : unhandled type (" + this.kind + ") !");
        }

    }

    // The first entry of a sequence is the frame duration in ticks, the rest are frame indices.
    private void setFrames(int[] sequence) {
        // Restarts at the first frame with a fresh tick count and clears animLooped, so a state
        // change mid-sequence never reports a wrap.
        this.frameSequence = sequence;
        this.setFrame(1);
        this.frameTick = 0;
        this.animLooped = false;
    }

    private void setFrame(int index) {
        this.frameIndex = index;
        // Loads the image and pixel offsets for frameSequence[index]. height takes the image's
        // width and width its height, and the rest of the class reads them that way round.
        this.currentFrame = this.frameSequence[this.frameIndex];
        this.image = this.frameImages[this.currentFrame];
        this.height = this.image.getWidth();
        this.width = this.image.getHeight();
        this.offsetX = this.frameOffsets[this.currentFrame][0];
        this.offsetY = this.frameOffsets[this.currentFrame][1];
    }

    //#region Asset loading
    private static void loadPlayerAssets() {
        // Read in order: four hero frames, four puff frames, then two turret entries. Each
        // readNext moves to the next entry, so the order of these calls must match the file.
        ImageArchive.open("/player.dat", 0);

        try {
            playerImages = new Image[4];
            ImageArchive.readNext();
            playerImages[0] = ImageArchive.loadImage(0);
            ImageArchive.readNext();
            playerImages[1] = ImageArchive.loadImage(0);
            ImageArchive.readNext();
            playerImages[2] = ImageArchive.loadImage(0);
            ImageArchive.readNext();
            playerImages[3] = ImageArchive.loadImage(0);
        } catch (Exception e) {
            STABMIDlet.log("loadPlatform (image_platform): " + e);
        }

        playerOffsets = new int[4][2];
        playerOffsets[0][0] = 0;
        playerOffsets[0][1] = 0;
        playerOffsets[1][0] = 0;
        playerOffsets[1][1] = 0;
        playerOffsets[2][0] = 0;
        playerOffsets[2][1] = -1;
        playerOffsets[3][0] = 0;
        playerOffsets[3][1] = 0;
        // One still frame held for 1024 ticks, used for standing when the scroll is not positive.
        baseOffsets = new int[2][2];
        baseOffsets[1][0] = 1024;
        baseOffsets[1][1] = 0;
        baseOffsets[0][0] = 1024;
        baseOffsets[0][1] = 0;
        // Frames 0 to 3 at two ticks each for either direction.
        leftFrames = new int[2][5];
        leftFrames[1][0] = 2;
        leftFrames[1][1] = 0;
        leftFrames[1][2] = 1;
        leftFrames[1][3] = 2;
        leftFrames[1][4] = 3;
        leftFrames[0][0] = 2;
        leftFrames[0][1] = 0;
        leftFrames[0][2] = 1;
        leftFrames[0][3] = 2;
        leftFrames[0][4] = 3;
        rightFrames = new int[2][5];
        rightFrames[1][0] = 3;
        rightFrames[1][1] = 0;
        rightFrames[1][2] = 1;
        rightFrames[1][3] = 2;
        rightFrames[1][4] = 3;
        // Direction 0 takes its duration from baseSide (1) while direction 1 uses 3, so the two
        // facings animate at different rates.
        rightFrames[0][0] = baseSide;
        rightFrames[0][1] = 0;
        rightFrames[0][2] = 1;
        rightFrames[0][3] = 2;
        rightFrames[0][4] = 3;
        idleFrames = new int[2][5];
        idleFrames[1][0] = 2;
        idleFrames[1][1] = 0;
        idleFrames[1][2] = 1;
        idleFrames[1][3] = 2;
        idleFrames[1][4] = 3;
        idleFrames[0][0] = 2;
        idleFrames[0][1] = 0;
        idleFrames[0][2] = 1;
        idleFrames[0][3] = 2;
        idleFrames[0][4] = 3;
        // Frames 0 to 2 loop as the idle puff; frame 3 is the hit puff.
        puffImages = new Image[4];
        ImageArchive.readNext();
        puffImages[0] = ImageArchive.loadImage(0);
        ImageArchive.readNext();
        puffImages[1] = ImageArchive.loadImage(0);
        ImageArchive.readNext();
        puffImages[2] = ImageArchive.loadImage(0);
        ImageArchive.readNext();
        puffImages[3] = ImageArchive.loadImage(0);

        try {
            turretImages = new Image[3];
            ImageArchive.readNext();
            turretImages[0] = ImageArchive.loadImage(0);
            turretImages[1] = ImageArchive.loadImage(2);
            ImageArchive.readNext();
            turretImages[2] = ImageArchive.loadImage(0);
        } catch (Exception e) {
            STABMIDlet.log("loadTurret (image_turret): " + e);
        }

        turretOffsets = new int[3][2];
        turretOffsets[0][0] = 7;
        turretOffsets[0][1] = -1;
        turretOffsets[1][0] = 17;
        turretOffsets[1][1] = -1;
        turretOffsets[2][0] = 17;
        turretOffsets[2][1] = -7;
        // Each cannon sequence holds one turret image for 1024 ticks: A image 0, B image 1, C
        // image 2.
        cannonOffsetsA = new int[2][2];
        cannonOffsetsA[1][0] = 1024;
        cannonOffsetsA[1][1] = 0;
        cannonOffsetsA[0][0] = 1024;
        cannonOffsetsA[0][1] = 0;
        cannonOffsetsB = new int[2][2];
        cannonOffsetsB[1][0] = 1024;
        cannonOffsetsB[1][1] = 1;
        cannonOffsetsB[0][0] = 1024;
        cannonOffsetsB[0][1] = 1;
        cannonOffsetsC = new int[2][2];
        cannonOffsetsC[1][0] = 1024;
        cannonOffsetsC[1][1] = 2;
        cannonOffsetsC[0][0] = 1024;
        cannonOffsetsC[0][1] = 2;
        ImageArchive.close();
    }

    // Variant 100 loads both facings, 1 only the first, any other value only the second.
    private static void loadEnemyAssets() {
        // Every variant starts at 100 (both facings), and each level case narrows some kinds to
        // one facing. Mode 2 is handled as level -1, and a level not listed keeps 100 for all
        // kinds.
        jumperVariant = 100;
        runnerVariant = 100;
        mineVariant = 100;
        crawlerVariant = 100;
        bikerVariant = 100;
        pilotVariant = 100;
        spawnVariant = 100;
        flagVariant = 100;
        int level;
        if (screen.mode == 2) {
            level = -1;
        } else {
            level = screen.currentLevel;
        }

        switch (level) {
            case -1:
                jumperVariant = 1;
                runnerVariant = 0;
                mineVariant = 1;
                crawlerVariant = 0;
                spawnVariant = 100;
                pilotVariant = 0;
                flagVariant = 0;
                break;
            case 0:
                runnerVariant = 1;
                break;
            case 1:
                jumperVariant = 1;
                runnerVariant = 0;
                mineVariant = 1;
                crawlerVariant = 1;
                bikerVariant = 0;
                break;
            case 2:
                jumperVariant = 0;
                mineVariant = 1;
                crawlerVariant = 0;
                bikerVariant = 0;
                flagVariant = 1;
                break;
            case 3:
                mineVariant = 0;
                crawlerVariant = 1;
                bikerVariant = 0;
                pilotVariant = 1;
                flagVariant = 0;
                break;
            case 4:
                runnerVariant = 0;
                mineVariant = 1;
                spawnVariant = 100;
                pilotVariant = 0;
                break;
            case 5:
                runnerVariant = 0;
                mineVariant = 1;
                crawlerVariant = 0;
                spawnVariant = 100;
                bikerVariant = 0;
                flagVariant = 1;
                break;
            default:
                break;
        }

        standOffsets = new int[2][2];
        standOffsets[0][0] = 0;
        standOffsets[0][1] = 0;
        standOffsets[1][0] = 0;
        standOffsets[1][1] = 0;
        // Direction 1 shows image 0 and direction 0 image 1.
        hitOffsets = new int[2][2];
        hitOffsets[1][0] = 1024;
        hitOffsets[1][1] = 0;
        hitOffsets[0][0] = 1024;
        hitOffsets[0][1] = 1;
        // enemies.dat holds one entry per kind in a fixed order; readNext runs for every entry
        // even when world.flags leaves a kind unloaded, so later entries stay aligned.
        ImageArchive.open("/enemies.dat", 0);
        ImageArchive.readNext();
        // world.flags is indexed by kind number: 9, 18, 8, 6, 10, 15, 11 and 7 here, in the
        // archive's order.
        if (world.flags[9]) {
            crawlerImages = new Image[2];
            if (crawlerVariant == 100) {
                crawlerImages[0] = ImageArchive.loadImage(0);
                crawlerImages[1] = ImageArchive.loadImage(2);
            } else if (crawlerVariant == 1) {
                crawlerImages[0] = ImageArchive.loadImage(0);
            } else {
                crawlerImages[1] = ImageArchive.loadImage(2);
            }
        }

        ImageArchive.readNext();
        if (world.flags[18]) {
            // The bomb has one image shared by both slots, so either direction draws it.
            bombImages = new Image[2];
            bombImages[0] = ImageArchive.loadImage(0);
            bombImages[1] = bombImages[0];
        }

        ImageArchive.readNext();
        if (world.flags[8]) {
            mineImages = new Image[2];
            if (mineVariant == 100) {
                mineImages[0] = ImageArchive.loadImage(0);
                mineImages[1] = ImageArchive.loadImage(2);
            } else if (mineVariant == 1) {
                mineImages[0] = ImageArchive.loadImage(0);
            } else {
                mineImages[1] = ImageArchive.loadImage(2);
            }
        }

        ImageArchive.readNext();
        if (world.flags[6]) {
            jumperImages = new Image[2];
            if (jumperVariant == 100) {
                jumperImages[0] = ImageArchive.loadImage(0);
                jumperImages[1] = ImageArchive.loadImage(2);
            } else if (jumperVariant == 1) {
                jumperImages[0] = ImageArchive.loadImage(0);
            } else {
                jumperImages[1] = ImageArchive.loadImage(2);
            }
        }

        ImageArchive.readNext();
        if (world.flags[10]) {
            bikerImages = new Image[2];
            if (bikerVariant == 100) {
                bikerImages[0] = ImageArchive.loadImage(0);
                bikerImages[1] = ImageArchive.loadImage(2);
            } else if (bikerVariant == 1) {
                bikerImages[0] = ImageArchive.loadImage(0);
            } else {
                bikerImages[1] = ImageArchive.loadImage(2);
            }
        }

        // Unlike the other kinds, the flag's readNext sits inside each branch, but either way it
        // advances exactly one entry.
        if (world.flags[15]) {
            flagImages = new Image[2];
            ImageArchive.readNext();
            if (flagVariant == 100) {
                flagImages[0] = ImageArchive.loadImage(0);
                flagImages[1] = ImageArchive.loadImage(2);
            } else if (flagVariant == 1) {
                flagImages[0] = ImageArchive.loadImage(0);
            } else {
                flagImages[1] = ImageArchive.loadImage(2);
            }

            // flagImages always has two slots, so there are two zero offsets.
            flagOffsets = new int[flagImages.length][2];

            for (int i = 0; i < flagOffsets.length; ++i) {
                flagOffsets[i][0] = 0;
                flagOffsets[i][1] = 0;
            }

            flagLeftOffsets = new int[2][2];
            flagLeftOffsets[1][0] = 2;
            flagLeftOffsets[1][1] = 0;
            flagLeftOffsets[0][0] = 2;
            flagLeftOffsets[0][1] = 1;
            flagRightOffsets = new int[2][2];
            flagRightOffsets[1][0] = 3;
            flagRightOffsets[1][1] = 0;
            flagRightOffsets[0][0] = 1;
            flagRightOffsets[0][1] = 1;
        } else {
            ImageArchive.readNext();
        }

        ImageArchive.readNext();
        if (world.flags[11]) {
            pilotImages = new Image[2];
            if (pilotVariant == 100) {
                pilotImages[0] = ImageArchive.loadImage(0);
                pilotImages[1] = ImageArchive.loadImage(2);
            } else if (pilotVariant == 1) {
                pilotImages[0] = ImageArchive.loadImage(0);
            } else {
                pilotImages[1] = ImageArchive.loadImage(2);
            }
        }

        ImageArchive.readNext();
        if (world.flags[7]) {
            runnerImages = new Image[2];
            if (runnerVariant == 100) {
                runnerImages[0] = ImageArchive.loadImage(0);
                runnerImages[1] = ImageArchive.loadImage(2);
            } else if (runnerVariant == 1) {
                runnerImages[0] = ImageArchive.loadImage(0);
            } else {
                runnerImages[1] = ImageArchive.loadImage(2);
            }
        }

        ImageArchive.close();
    }

    private static void loadBlowAssets() {
        ImageArchive.open("/blows.dat", 0);
        blowImages = new Image[3];

        // Three entries, one image each.
        for (int i = 0; i < 3; ++i) {
            ImageArchive.readNext();
            blowImages[i] = ImageArchive.loadImage(0);
        }

        blowOffsets = new int[3][2];
        blowOffsets[0][0] = 0;
        blowOffsets[0][1] = 0;
        blowOffsets[1][0] = -10;
        blowOffsets[1][1] = -10;
        blowOffsets[2][0] = -10;
        blowOffsets[2][1] = -10;
        // Frames 0, 1, 2 at two ticks each; the sequence wraps on the sixth update, which is when
        // updateLooping removes the blow.
        knockFrames = new int[2][4];
        knockFrames[1][0] = 2;
        knockFrames[1][1] = 0;
        knockFrames[1][2] = 1;
        knockFrames[1][3] = 2;
        knockFrames[0][0] = 2;
        knockFrames[0][1] = 0;
        knockFrames[0][2] = 1;
        knockFrames[0][3] = 2;
        ImageArchive.close();
    }

    private static void loadBonusAssets() {
        ImageArchive.open("/bonus.dat", 0);
        bonusImages = new Image[2];
        ImageArchive.readNext();
        bonusImages[0] = ImageArchive.loadImage(0);
        // readNext passes over the second entry without loading it; bonusImages[1] reuses the
        // first image.
        ImageArchive.readNext();
        bonusImages[1] = bonusImages[0];
        bonusAltImages = new Image[4];
        // Each of the next two entries yields an image loaded with 0 and one loaded with 2; the
        // second kind fills slots 2 and 3, which only direction 0 uses.
        ImageArchive.readNext();
        bonusAltImages[0] = ImageArchive.loadImage(0);
        bonusAltImages[2] = ImageArchive.loadImage(2);
        ImageArchive.readNext();
        bonusAltImages[1] = ImageArchive.loadImage(0);
        bonusAltImages[3] = ImageArchive.loadImage(2);
        ImageArchive.close();
        bonusOffsets = new int[2][2];
        bonusOffsets[0][0] = 0;
        bonusOffsets[0][1] = 0;
        bonusOffsets[1][0] = 0;
        bonusOffsets[1][1] = -1;
        bonusAltOffsets = new int[4][2];
        bonusAltOffsets[0][0] = 0;
        bonusAltOffsets[0][1] = 0;
        bonusAltOffsets[1][0] = 0;
        bonusAltOffsets[1][1] = 1;
        bonusAltOffsets[2][0] = 0;
        bonusAltOffsets[2][1] = 0;
        bonusAltOffsets[3][0] = 0;
        bonusAltOffsets[3][1] = 1;
        bonusPathA = new int[2][3];
        bonusPathA[1][0] = 2;
        bonusPathA[1][1] = 0;
        bonusPathA[1][2] = 1;
        bonusPathA[0][0] = 2;
        bonusPathA[0][1] = 0;
        bonusPathA[0][2] = 1;
        bonusPathB = new int[2][3];
        bonusPathB[1][0] = 4;
        bonusPathB[1][1] = 0;
        bonusPathB[1][2] = 1;
        bonusPathB[0][0] = 4;
        bonusPathB[0][1] = 2;
        bonusPathB[0][2] = 3;
    }
    //#endregion

    private void updatePlayer(long delta) {
        // While the hit puff shows it stays on its frame for 150 ms; otherwise the idle puff steps
        // through frames 0 to length - 2, one per update.
        if (puffActive) {
            puffTimer = (int) (puffTimer + delta);
            if (puffTimer >= 150) {
                puffFrame = 0;
                puffTimer = 0;
                puffActive = false;
            }
        } else {
            ++puffFrame;
            if (puffFrame > puffImages.length - 1 - 1) {
                puffFrame = 0;
            }
        }

        // One ammo per 500 ms, capped at 99. With the drain below, firing loses about 2 ammo a
        // second net, so a full 99 lasts roughly 50 seconds.
        ammoTimer = (int) (ammoTimer + delta);
        if (ammoTimer >= 500) {
            ammoTicked = true;
            ++ammo;
            if (ammo > 99) {
                ammo = 99;
            }

            ammoTimer = 0;
        }

        // Firing drains one ammo per 250 ms and switches itself off once ammo is 0.
        if (firing) {
            if (ammo <= 0) {
                firing = false;
            } else {
                drainTimer = (int) (drainTimer + delta);
                if (drainTimer >= 250) {
                    --ammo;
                    ammoTicked = false;
                    drainTimer = 0;
                }
            }
        }

        // Keys 16 and 512 toggle firing; turning it on needs ammo and restarts the drain timer, so
        // the first drain comes a full 250 ms later.
        if ((screen.pressedKeys & 16) != 0 || (screen.pressedKeys & 512) != 0) {
            if (firing) {
                firing = false;
            } else if (ammo > 0) {
                firing = true;
                drainTimer = 0;
            }
        }
        // State 2 stands: key 32 starts moving in direction 1 (left) and key 64 in direction 0
        // (right). If both are pressed in one tick, the later check wins and the hero moves right.
        switch (this.state) {
            case 2:
                if ((screen.pressedKeys & 32) != 0) {
                    this.setState2(3, 1);
                }

                if ((screen.pressedKeys & 64) != 0) {
                    this.setState2(3, 0);
                }
                break;
            case 3:
                ++this.frame;
                if (this.direction == 1) {
                    // 3723 units a tick, about 3.6 pixels. Reaching world.elapsed, the view's left
                    // edge, clamps the hero there and stands it.
                    this.worldX -= 3723;
                    if (this.worldX < world.elapsed) {
                        this.worldX = world.elapsed;
                        this.setState2(2, this.direction);
                    }
                }

                if (this.direction == 0) {
                    this.worldX += 3723;
                    // 131072 is 128 pixels past world.elapsed; the hero's right edge, found from
                    // its height field, is kept inside that limit.
                    if (this.worldX + (this.height << 10) > world.elapsed + 131072) {
                        this.worldX = world.elapsed + 131072 - (this.height << 10);
                        this.setState2(2, this.direction);
                    }
                }

                // Releasing the key for the current direction stands the hero; releasing the other
                // key does nothing.
                if ((screen.releasedKeys & 32) != 0 && this.direction == 1) {
                    this.setState2(2, 1);
                }

                if ((screen.releasedKeys & 64) != 0 && this.direction == 0) {
                    this.setState2(2, 0);
                }
        }

    }

    private void updateStanding(long delta) {
        // The turret follows the hero every tick, so the scroll that update added is overwritten
        // here.
        this.worldX = world.getHeroX() + (world.getHeroOffsetX() << 10);
        this.worldY = world.getHeroY() + (world.getHeroOffsetY() << 10);
        switch (this.state) {
            case 0:
                // Key 4 starts firing; 500 makes the first shot go out on the next update if there
                // is ammo.
                if ((screen.pressedKeys & 4) != 0) {
                    this.setState2(4, this.direction);
                    this.attackCooldown = 500;
                }

                // Keys 256, 128 and 8 select modes 0, 1 and 2; setTurretMode also re-enters state
                // 0 so the matching image shows.
                if ((screen.pressedKeys & 256) != 0) {
                    this.setTurretMode(0);
                }

                if ((screen.pressedKeys & 128) != 0) {
                    this.setTurretMode(1);
                }

                if ((screen.pressedKeys & 8) != 0) {
                    this.setTurretMode(2);
                }
                break;
            case 4:
                // In state 4 attackCooldown counts milliseconds; fire is called on each update
                // where it is 500 or more and ammo is above 0, and releasing key 4 returns to
                // state 0.
                this.attackCooldown = (int) (this.attackCooldown + delta);

                if (this.attackCooldown >= 500 && ammo > 0) {
                    this.fire();
                }

                if ((screen.releasedKeys & 4) != 0) {
                    this.setState2(0, this.direction);
                }
        }

    }

    private void updateFloater() {
        switch (this.state) {
            case 0:
                // update already added scrollSpeed, so subtracting it twice leaves a net drift of
                // one scrollSpeed against the scroll.
                this.worldX -= world.scrollSpeed << 1;
                break;
            case 5:
                // Falls 1260 units, about 1.2 pixels, per tick.
                this.worldY += 1260;
                // The shift applies after the subtraction, so the floor is (scrollStart - width)
                // << 10, with the bottom edge resting on scrollStart. On landing, state is written
                // directly rather than through setState2, so the animation keeps running.
                if (this.worldY >= world.scrollStart - this.width << 10) {
                    this.worldY = world.scrollStart - this.width << 10;
                    this.state = 0;
                }
        }

        // Visibility is checked after this tick's movement.
        this.updateVisibility();
    }

    private void updateLooping() {
        // Once the blow's sequence has wrapped it is marked offscreen, after one full pass.
        if (this.animLooped) {
            this.offscreen = true;
        }

        this.updateVisibility();
    }

    private void updateRunner() {
        // walkStep comes from spawnAt; the runner keeps moving whether or not it has fired.
        this.worldX += this.walkStep;
        switch (this.state) {
            case 5:
                // fireInterval doubles as a one-shot flag. The runner fires once as it crosses the
                // partner: the partner's right edge for direction 1, its left edge otherwise.
                // Setting fireInterval to 0 stops further shots.
                if (this.fireInterval != 0) {
                    if (this.direction == 1) {
                        if (this.worldX < world.partner.worldX + (world.partner.height << 10)) {
                            this.fire();
                            this.fireInterval = 0;
                        }
                    } else if (this.worldX > world.partner.worldX) {
                        this.fire();
                        this.fireInterval = 0;
                    }
                }
        }

        this.updateVisibility();
    }

    /**
     * The mine fires two bursts of three, one as it nears the hero and one once it has passed, and
     * keeps walking throughout.
     */
    private void updateMine() {
        this.worldX += this.walkStep;
        switch (this.state) {
            case 4:
                // Each update at or past fireInterval fires a shot and counts it; after shots 3
                // and 6 it returns to state 5, which zeroes attackCooldown.
                ++this.attackCooldown;
                if (this.attackCooldown >= this.fireInterval) {
                    this.fire();
                    ++this.cycleCount;
                    if (this.cycleCount == 3 || this.cycleCount == 6) {
                        this.setState2(5, this.direction);
                    }
                }
                break;
            case 5:
                if (this.cycleCount == 0) {
                    if (this.direction == 1) {
                        // First trigger, with hero width w in pixels: walking left (direction 1)
                        // it starts when its pivot is less than 2w + 4 pixels right of the hero's
                        // left edge; walking right, when the pivot passes w + 2 pixels left of
                        // that edge. Example: w 10 and direction 1 trigger 24 pixels right of the
                        // hero.
                        if (this.worldX + (this.pivotX << 10) < world.hero.worldX + ((world.hero.height << 1) + 2 + 2 << 10)) {
                            this.setState2(4, this.direction);
                        }
                    } else if (this.worldX + (this.pivotX << 10) > world.hero.worldX - (world.hero.height + 2 << 10)) {
                        this.setState2(4, this.direction);
                    }
                } else if (this.cycleCount == 3) {
                    if (this.direction == 1) {
                        if (this.worldX + (this.pivotX << 10) < world.hero.worldX - 4096) {
                            this.setState2(4, this.direction);
                        }
                    } else if (this.worldX + (this.pivotX << 10) > world.hero.worldX + ((world.hero.height + 2) << 10)) {
                        this.setState2(4, this.direction);
                    }
                }
        }

        this.updateVisibility();
    }

    /**
     * The biker stays over the hero: it stops and fires while its pivot is within the hero's span,
     * and rides at 1489 per tick to catch up once the hero leaves it. attackCooldown counts in
     * every state.
     */
    private void updateBiker() {
        this.worldX += this.walkStep;
        ++this.attackCooldown;
        int savedCooldown;
        switch (this.state) {
            case 5:
                if (this.attackCooldown >= this.fireInterval) {
                    this.fire();
                }

                if (this.worldX + (this.pivotX << 10) < world.hero.worldX) {
                    // setState2 zeroes attackCooldown, so it is saved and restored to keep the
                    // firing rhythm across the switch. Direction is always passed as 0, so the
                    // biker always shows hitOffsets[0].
                    savedCooldown = this.attackCooldown;
                    this.setState2(9, 0);
                    this.attackCooldown = savedCooldown;
                } else if (this.worldX + (this.pivotX << 10) > world.hero.worldX + (world.hero.height << 10)) {
                    savedCooldown = this.attackCooldown;
                    this.setState2(10, 0);
                    this.attackCooldown = savedCooldown;
                }
                break;
            case 9:
            case 10:
                // Strictly inside the hero's span it stops again.
                if (this.worldX + (this.pivotX << 10) > world.hero.worldX && this.worldX + (this.pivotX << 10) < world.hero.worldX + (world.hero.height << 10)) {
                    savedCooldown = this.attackCooldown;
                    this.setState2(5, 0);
                    this.attackCooldown = savedCooldown;
                }
        }

        this.updateVisibility();
    }

    private void updateCrawler() {
        this.worldX += this.walkStep;
        switch (this.state) {
            case 5:
                ++this.attackCooldown;
                if (this.attackCooldown >= this.fireInterval) {
                    // Aim at a random point in the half of the screen where the hero is.
                    int halfScreen = 65536;
                    int aimX = world.elapsed + Engine.randomInt(halfScreen);
                    // 65536 is 64 pixels, half the 128-pixel view: the aim moves to the right half
                    // when the hero's right edge is past the middle.
                    if (world.hero.worldX + (world.hero.height << 10) > world.elapsed + halfScreen) {
                        aimX += halfScreen;
                    }

                    // dx runs from the shot's left edge, the pivot minus half the shot image
                    // width, to aimX; dy runs from the shot's bottom to the ground line at
                    // world.scrollStart pixels.
                    int dx = aimX - (this.worldX + (this.pivotX << 10) - (AmmoSprite.getImageWidth(this.shotType, this.shotVariant) >> 1 << 10));
                    int dy = (world.scrollStart << 10) - (this.worldY + (this.pivotY << 10) + AmmoSprite.getImageHeight(this.shotType, this.shotVariant));
                    // Guards the division by velocityY below.
                    if (this.velocityY == 0) {
                        this.velocityY = 1;
                    }

                    // steps is how many ticks the shot falls, so velocityX = dx / steps lands it
                    // at aimX. Example: dy 61440 (60 pixels) and velocityY 1890 give 32 steps; dx
                    // 40960 then gives velocityX 1280. A target less than one step below gives 0
                    // steps, raised to 1.
                    int steps = dy / this.velocityY;
                    if (steps == 0) {
                        steps = 1;
                    }

                    this.velocityX = dx / steps;
                    this.fire();
                }
                break;
            default:
                break;
        }

        this.updateVisibility();
    }

    private void updatePilot() {
        // Keeps walking and, in state 5, fires whenever attackCooldown has reached fireInterval.
        this.worldX += this.walkStep;
        switch (this.state) {
            case 5:
                ++this.attackCooldown;
                if (this.attackCooldown >= this.fireInterval) {
                    this.fire();
                }
        }

        this.updateVisibility();
    }

    /**
     * The flag walks in (state 3), stops at the view edge and fires while standing (state 2), then
     * after 5000 ms standing walks back out (state 7).
     */
    private void updateFlag(long delta) {
        this.worldX += this.walkStep;
        switch (this.state) {
            case 2:
                // elapsed counts milliseconds in state 2, and fire is called on each update while
                // it is 1800 or more.
                this.elapsed = (int) (this.elapsed + delta);
                if (this.elapsed >= 1800) {
                    this.fire();
                }

                // setState2 does not reset animFrame, so the 5000 ms is counted across all time
                // spent in state 2.
                this.animFrame = (int) (this.animFrame + delta);
                if (this.animFrame >= 5000) {
                    this.setState2(7, this.direction);
                }
                break;
            case 3:
                if (this.direction == 1) {
                    // Walking left (direction 1) it stops with its right edge at the view's right
                    // limit; walking right it stops at world.elapsed. elapsed is set to 1800 after
                    // setState2 zeroed it, so the first shot goes out on the next update.
                    if (this.worldX <= world.elapsed + 131072 - (this.height << 10)) {
                        this.worldX = world.elapsed + 131072 - (this.height << 10);
                        this.setState2(2, this.direction);
                        this.elapsed = 1800;
                    }
                } else if (this.worldX >= world.elapsed) {
                    this.worldX = world.elapsed;
                    this.setState2(2, this.direction);
                    this.elapsed = 1800;
                }
                break;
            default:
                break;
        }

        this.updateVisibility();
    }

    /**
     * Cycle: state 2 picks a target, state 5 walks to it, state 4 fires four shots, then back to
     * state 2.
     */
    private void updateBomb() {
        switch (this.state) {
            case 2:
                if (this.direction == 0) {
                    // targetX is measured from the view's left edge: 17 pixels (17408) plus half a
                    // draw from Engine.randomInt(34816), ahead of the bomb in its walking
                    // direction. Example: 50 pixels into the view, moving right, with a draw of
                    // 10000 gives 51200 + 17408 + 5000 = 73608, about 72 pixels.
                    this.targetX = this.worldX - world.elapsed + 17408 + (Engine.randomInt(34816) >> 1);
                    this.walkStep = 2234;
                } else {
                    this.targetX = this.worldX - world.elapsed - 17408 - (Engine.randomInt(34816) >> 1);
                    this.walkStep = -2234;
                }

                this.setState2(5, this.direction);
                break;
            case 4:
                ++this.attackCooldown;
                // Each update at or past fireInterval fires and counts a shot; the fourth shot
                // ends the stop.
                if (this.attackCooldown >= this.fireInterval) {
                    this.fire();
                    ++this.cycleCount;
                    if (this.cycleCount >= 4) {
                        this.setState2(2, this.direction);
                    }
                }
                break;
            case 5:
                this.worldX += this.walkStep;
                if (this.direction == 0) {
                    // Compared relative to the view, so the target moves with the scroll.
                    if (this.worldX - world.elapsed >= this.targetX) {
                        this.setState2(4, this.direction);
                        this.cycleCount = 0;
                        // Set after setState2 zeroed it. With fireInterval 10, the first of four shots
                        // fires on the next update.
                        this.attackCooldown = 10;
                    }
                } else if (this.worldX - world.elapsed <= this.targetX) {
                    this.setState2(4, this.direction);
                    this.cycleCount = 0;
                    this.attackCooldown = 10;
                }
        }

        this.updateVisibility();
    }

    /**
     * States: 5 moves to the view's centre and waits, 4 fires eight double volleys, 8 is the death
     * sequence. It never calls updateVisibility; in this class the boss is only marked offscreen
     * at the end of state 8.
     */
    public void updateWar(long delta) {
        switch (this.state) {
            case 4:
                ++this.attackCooldown;
                if (this.attackCooldown >= this.fireInterval) {
                    // The shift applies to the sum, so margin is the hero's getHeight2 plus the
                    // shot width in pixels, moved into world units; it keeps the sweep that far
                    // from the view's edges.
                    int margin = world.hero.getHeight2() + AmmoSprite.getImageWidth(this.shotType, 2) << 10;
                    int spread = AmmoSprite.getImageWidth(this.shotType, 2) + 1;
                    // Each volley of two shots sweeps across the screen from one side to the other.
                    if (swapSide == 0) {
                        // Aim for volley n from the left: world.elapsed + margin + n times one
                        // eighth of (128 pixels - margin). Example: a 20-pixel margin gives steps
                        // of 13824 units, about 13.5 pixels, so volleys 0 to 7 aim from 20 to
                        // about 114.5 pixels.
                        int dx = world.elapsed + margin + (131072 - margin) / 8 * this.cycleCount - (this.worldX + (this.pivotX << 10) - (AmmoSprite.getImageWidth(this.shotType, this.shotVariant) >> 1 << 10));
                        int dy = (world.scrollStart << 10) - (this.worldY + (this.pivotY << 10) + AmmoSprite.getImageHeight(this.shotType, this.shotVariant));
                        if (this.velocityY == 0) {
                            this.velocityY = 1;
                        }

                        int steps = dy / this.velocityY;
                        if (steps == 0) {
                            steps = 1;
                        }

                        this.velocityX = dx / steps;
                        this.fire();
                        // The second shot starts spread pixels to the side with the same velocity,
                        // then pivotX is put back.
                        this.pivotX += spread;
                        this.fire();
                        this.pivotX -= spread;
                    } else {
                        int dx = world.elapsed + 131072 - margin - (131072 - margin) / 8 * this.cycleCount - (this.worldX + (this.pivotX << 10) - (AmmoSprite.getImageWidth(this.shotType, this.shotVariant) >> 1 << 10));
                        int dy = (world.scrollStart << 10) - (this.worldY + (this.pivotY << 10) + AmmoSprite.getImageHeight(this.shotType, this.shotVariant));
                        if (this.velocityY == 0) {
                            this.velocityY = 1;
                        }

                        int steps = dy / this.velocityY;
                        if (steps == 0) {
                            steps = 1;
                        }

                        this.velocityX = dx / steps;
                        this.fire();
                        this.pivotX -= spread;
                        this.fire();
                        this.pivotX += spread;
                    }

                    ++this.cycleCount;
                    // After eight volleys it returns to state 5; setState2 zeroed elapsed, so
                    // elapsed and fireInterval are set again and the next wait is 800 ms.
                    if (this.cycleCount >= 8) {
                        this.attackCooldown = 0;
                        this.setState2(5, this.direction);
                        this.elapsed = 800;
                        this.fireInterval = 10;
                        this.cycleCount = 0;
                    }
                }

                // Death: collision is turned off, cycleCount becomes a 2048 ms countdown, and
                // fireTimer 0 makes the first random actor spawn on the next update.
                if (this.lives <= 0) {
                    this.setState2(8, this.direction);
                    this.cycleCount = 2048;
                    this.fireTimer = 0;
                    this.collidable = false;
                }
                break;
            case 5:
                // Moves by walkStep while its centre is left of the view's centre (65536, 64
                // pixels), then holds centred there and counts milliseconds in attackCooldown.
                if (this.worldX + (this.height << 10) / 2 < world.elapsed + 65536) {
                    this.worldX += this.walkStep;
                } else {
                    this.worldX = world.elapsed + 65536 - (this.height << 10) / 2;
                    this.attackCooldown = (int) (this.attackCooldown + delta);
                    // After elapsed ms (800) the sweep side flips and the volleys begin; elapsed
                    // and fireInterval are set again after setState2 zeroes elapsed.
                    if (this.attackCooldown >= this.elapsed) {
                        this.attackCooldown = 0;
                        if (swapSide == 1) {
                            swapSide = 0;
                        } else {
                            swapSide = 1;
                        }

                        this.setState2(4, this.direction);
                        this.elapsed = 800;
                        this.fireInterval = 10;
                    }
                }

                if (this.lives <= 0) {
                    this.setState2(8, this.direction);
                    this.collidable = false;
                    this.cycleCount = 2048;
                    this.fireTimer = 0;
                }
                break;
            case 8:
                // Calls screen.startTimer with 250 ms on every update of the death state.
                screen.startTimer(250L);
                this.cycleCount = (int) (this.cycleCount - delta);
                // fireTimer counts updates: a random actor every third update until the 2048 ms
                // run out.
                --this.fireTimer;
                if (this.fireTimer <= 0) {
                    world.spawnRandomActor(this);
                    this.fireTimer = 3;
                }

                if (this.cycleCount <= 0) {
                    this.offscreen = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both getters read sizeTable, so loadAssets stage 5 must have run; kinds with no entry return
     * 0.
     */
    public static int getSpawnTop(int type) {
        return sizeTable[type][0];
    }

    public static int getSpawnBottom(int type) {
        return sizeTable[type][1];
    }

    /**
     * Pixel overlap of a pickup with this actor, after subtracting world.scrollY vertically and
     * world.elapsed horizontally. Vertically it only checks that the other's bottom edge lies
     * below this top edge.
     */
    public void checkActorCollision(AnimatedActor other) {
        int top = (this.worldY - world.scrollY >> 10) + this.offsetY;
        if ((other.worldY - world.scrollY >> 10) + other.offsetY + other.width > top) {
            // The horizontal test uses the height fields, which hold frame widths; offsetX and
            // offsetY are pixel offsets added after the shift.
            int left = (this.worldX - world.elapsed >> 10) + this.offsetX;
            int otherLeft = (other.worldX - world.elapsed >> 10) + other.offsetX;
            if (otherLeft + other.height > left && otherLeft < left + this.height) {
                switch (other.kind) {
                    case 23:
                        // Kind 23 adds 40 ammo and kind 26 adds one to screen.lives. Any other
                        // overlapping kind is still removed. Ammo is capped at 99 afterwards.
                        ammo += 40;
                        break;
                    case 26:
                        ++screen.lives;
                }

                if (ammo > 99) {
                    ammo = 99;
                }

                other.offscreen = true;
            }
        }

    }

    public void render(Graphics graphics) {
        // Draws only the shared puff, about one pixel left of the frame's centre (height is its
        // width). Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the puff's bottom sits at
        // (worldY >> 10) + frame height + 2 * offsetY + 5, with no world.scrollY subtracted.
        graphics.drawImage(puffImages[puffFrame], (this.worldX - world.elapsed >> 10) + this.height / 2 + this.offsetX - 1, (this.worldY >> 10) + this.width + this.offsetY * 2 + 5, 33);
    }

    /**
     * Re-enters the current state: timers go back to 0 and the animation restarts; for kind 0 the
     * sequence is picked again from the current world.scrollSpeed.
     */
    public void restartState() {
        this.setState2(this.state, this.direction);
    }

    /**
     * Returns the hero to standing and the turret to its idle state, keeping direction; other
     * kinds are left alone.
     */
    public void resetAction() {
        if (this.kind == 0) {
            this.setState2(2, this.direction);
        }

        if (this.kind == 1) {
            this.setState2(0, this.direction);
        }

    }

    /**
     * Hostile kinds take damage here; kinds 0 and 1 go through the shield and ammo path below.
     */
    protected void onCollide(AmmoSprite shot) {
        if (this.kind != 1 && this.kind != 0) {
            // An actor whose lives are already 0 or less ignores the shot and leaves it active.
            if (this.lives > 0) {
                shot.deactivate(true);
                this.lives -= shot.getLevel();
                if (this.lives <= 0) {
                    ++screen.roundKills;
                    screen.roundPoints += this.points;
                    // The boss (kind 20) stays in play, and updateWar sees lives at 0 and starts
                    // its death state.
                    if (this.kind != 20) {
                        this.offscreen = true;
                        if (this.targetId >= 0) {
                            world.spawnActorFor(this);
                        }

                        switch (this.kind) {
                            case 15:
                                // A flag facing 1 leaves a kind 26 pickup when
                                // Engine.randomInt(100) is below 60; other killed kinds leave a
                                // kind 23 pickup when it is below 20.
                                if (this.direction == 1 && Engine.randomInt(100) < 60) {
                                    world.spawnEffect(this, 26);
                                }
                                break;
                            default:
                                if (Engine.randomInt(100) < 20) {
                                    world.spawnEffect(this, 23);
                                }
                                break;
                        }
                    }
                }
            }
        } else {
            int hit = shot.getLevel();
            // While firing, the shield absorbs hits except from one kind of shot.
            if (firing && (shot.shotType != 8 || shot.sourceKind != 2)) {
                puffActive = true;
                puffTimer = 0;
                puffFrame = puffImages.length - 1;
                if (screen.vibrationEnabled) {
                    screen.vibrate(100);
                }
            } else {
                if (screen.vibrationEnabled) {
                    screen.vibrate(200);
                }

                screen.startTimer(200L);
            }

            shot.deactivate(!firing);
            // Only shots whose shotType is not 8 are paid for from ammo. Ammo absorbs the hit
            // first and the rest carries on. Example: ammo 5 and hit 8 leave ammo 0 and hit 3.
            if (firing && shot.shotType != 8) {
                ammoTicked = false;
                if (ammo >= hit) {
                    ammo -= hit;
                    hit = 0;
                } else {
                    hit -= ammo;
                    ammo = 0;
                }
            }

            // Any hit left over lowers screen.lives, floored at 0, and is passed to
            // world.onHeroDefeated.
            if (hit > 0) {
                // In world state 2 a hit also sets world.ready.
                if (world.state == 2) {
                    world.ready = true;
                }

                screen.lives -= hit;
                if (screen.lives < 0) {
                    screen.lives = 0;
                }

                world.onHeroDefeated(shot);
            }
        }
    }

    /**
     * Places the actor just outside the 128-pixel span on its entry side. Direction 1 starts at
     * the right edge moving left, and direction 0 starts one extent left of world.elapsed moving
     * right. setState2 runs first so height matches the new frame. walkStep is written after it
     * because setState2 sets walkStep for kinds 10 and 15. Example: walkSpeed 2234 moves about 2.2
     * pixels per tick.
     */
    public void spawnAt(int direction, int y) {
        this.direction = direction;
        this.worldY = y;
        this.setState2(this.state, this.direction);
        this.cooldown = 0;
        if (this.direction == 1) {
            this.worldX = world.elapsed + 131072;
            this.walkStep = -1 * this.walkSpeed;
        } else {
            this.worldX = world.elapsed - (this.height << 10);
            this.walkStep = this.walkSpeed;
        }

    }

    /**
     * Centres this actor on the other's current frame, then copies its walk speed and direction and
     * restarts the current state.
     */
    public void attachTo(Actor other) {
        int otherX = other.worldX + (other.offsetX << 10);
        int otherY = other.worldY + (other.offsetY << 10);
        // height and width hold the other frame's width and height, in pixels, shifted into world
        // units.
        int otherWidth = other.height << 10;
        int otherHeight = other.width << 10;
        this.worldX = otherX + (otherWidth >> 1) - (this.offsetX << 10) - (this.height << 10 >> 1);
        this.worldY = otherY + (otherHeight >> 1) - (this.offsetY << 10) - (this.width << 10 >> 1);
        this.walkSpeed = other.walkSpeed;
        this.direction = other.direction;
        this.setState2(this.state, this.direction);
    }

    /**
     * Sets shot velocity, pivot and variant for the mode, then re-enters state 0 so setState2
     * shows the matching cannon image. 2520 is about 2.5 pixels per tick.
     */
    private void setTurretMode(int mode) {
        turretMode = mode;
        switch (turretMode) {
            case 0:
                this.velocityY = 0;
                this.velocityX = -2520;
                this.pivotX = 0;
                this.pivotY = 2;
                this.shotVariant = 1;
                break;
            case 1:
                this.velocityY = 0;
                this.velocityX = 2520;
                this.pivotX = 10;
                this.pivotY = 2;
                this.shotVariant = 0;
                break;
            case 2:
                this.velocityY = -2520;
                this.velocityX = 0;
                this.pivotX = 3;
                this.pivotY = 0;
                this.shotVariant = 3;
        }

        this.setState2(0, this.direction);
    }

    /**
     * Drops the static image and table references; loadAssets must run again before new actors of
     * an affected kind are built or a puff is drawn.
     */
    public static void releaseAssets() {
        pilotImages = null;
        bikerImages = null;
        bonusImages = null;
        bonusOffsets = null;
        bonusPathA = null;
        bonusAltImages = null;
        bonusAltOffsets = null;
        bonusPathB = null;
        sizeTable = null;
        warImages = null;
        warOffsets = null;
        warStates = null;
        puffImages = null;
        playerImages = null;
        playerOffsets = null;
        baseOffsets = null;
        leftFrames = null;
        rightFrames = null;
        turretImages = null;
        turretOffsets = null;
        cannonOffsetsC = null;
        cannonOffsetsA = null;
        cannonOffsetsB = null;
        standOffsets = null;
        hitOffsets = null;
        jumperImages = null;
        runnerImages = null;
        mineImages = null;
        crawlerImages = null;
        flagImages = null;
        flagOffsets = null;
        flagLeftOffsets = null;
        flagRightOffsets = null;
        bombImages = null;
        blowImages = null;
        blowOffsets = null;
        knockFrames = null;
    }

    /**
     * One entry, loaded with argument 2, and a still single-frame sequence for both directions.
     */
    private static void loadWarAssets() {
        ImageArchive.open("/war.dat", 0);
        warImages = new Image[1];

        for (int i = 0; i < 1; ++i) {
            ImageArchive.readNext();
            warImages[i] = ImageArchive.loadImage(2);
        }

        warOffsets = new int[1][2];
        warOffsets[0][0] = 0;
        warOffsets[0][1] = 0;
        warStates = new int[2][2];
        warStates[1][0] = 1;
        warStates[1][1] = 0;
        warStates[0][0] = 1;
        warStates[0][1] = 0;
        ImageArchive.close();
    }

    /**
     * Walks by walkStep and, in state 5, fires on each update where attackCooldown is at or past
     * fireInterval.
     */
    private void updateWalker() {
        this.worldX += this.walkStep;
        switch (this.state) {
            case 5:
                ++this.attackCooldown;
                if (this.attackCooldown >= this.fireInterval) {
                    this.fire();
                }
        }

        this.updateVisibility();
    }
}
