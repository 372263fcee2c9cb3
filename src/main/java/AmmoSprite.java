/*
 * Moves a projectile actor each update and retires it at the ground line. loadImages fills a
 * shared table of images by shot type and variant, and must run with Actor.world set before any
 * AmmoSprite is built, because the constructor reads its image from that table. The constructor
 * copies shot data from the firing actor, and initAt sets the type, position and step. update then
 * adds the world scroll and the step, and on landing deactivate may ask the world to spawn an
 * actor for the shot.
 */
import javax.microedition.lcdui.Image;

/**
 * A projectile or shell, positioned in 22.10 fixed point. shotType selects the image row (0 to 8),
 * shotVariant selects the variant (0 to 3), and shotLevel holds the level.
 */
public class AmmoSprite extends Actor {
   private int type;
   private int stepX;
   private int stepY;
   private static Image[][] images;
   public int sourceKind;

   public AmmoSprite(Engine engine, StabCanvas canvas, Actor source) {
      super(engine, canvas, 2);
      this.shotType = source.shotType;
      this.shotVariant = source.shotVariant;
      this.shotLevel = source.shotLevel;
      this.walkSpeed = source.groundY;
      this.sourceKind = source.kind;
      this.image = images[this.shotType][this.shotVariant];
      // Types 3 and 8 get targetId -1 and no collision, so deactivate never spawns anything for
      // them; every other type targets 5.
      switch(this.shotType) {
      case 3:
         this.collidable = false;
         this.targetId = -1;
         break;
      case 8:
         this.targetId = -1;
         this.collidable = false;
         break;
      default:
         this.targetId = 5;
         this.collidable = true;
      }

      this.height = this.image.getWidth();
      this.width = this.image.getHeight();
      this.offsetX = 0;
      this.offsetY = 0;
      this.state = 5;
      this.frame = 0;
   }

   public void update(long elapsed) {
      switch(this.sourceKind) {
      case 2:
         switch(this.shotType) {
         case 8:
            // accelerate downwards up to a terminal speed
            if (this.stepY < 2520) {
               // From 0 this reaches 2512 after 16 updates and is clamped to 2520 on the 17th.
               this.stepY += 157;
               if (this.stepY > 2520) {
                  this.stepY = 2520;
               }
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      this.worldX += Actor.world.scrollSpeed;
      this.worldX += this.stepX;
      this.worldY += this.stepY;
      // The subtraction binds before the shift, so the ground line is scrollStart minus width in
      // pixels, moved into 22.10. With 100 and 8, the shot lands once worldY reaches 94208.
      if (this.worldY >= Actor.world.scrollStart - this.width << 10) {
         this.deactivate(true);
         // a type 7 shell bursts into two type 8 fragments on landing
         if (this.shotType == 7) {
            // Both fragments are fired with velocityY -2520 and a horizontal speed of 840 plus
            // Engine.randomInt(1680). The speed is negated for the second fragment, so they spread
            // to either side.
            this.shotVariant = 2;
            this.pivotX = this.image.getWidth() >> 1;
            this.pivotY = 0;
            this.velocityY = -2520;
            this.velocityX = 840 + Engine.randomInt(1680);
            this.shotType = 8;
            this.shotLevel = 2;
            this.fire();
            this.velocityY = -2520;
            this.velocityX = -1 * (840 + Engine.randomInt(1680));
            this.shotType = 8;
            this.shotLevel = 2;
            this.fire();
         }
      }

      this.updateVisibility();
   }

   public static void loadImages() {
      if (images == null) {
         images = new Image[9][4];
      }

      ImageArchive.open("/ammo.dat", 0);

      // readNext runs for every row, wanted or not, which keeps the archive position in step with
      // the row index. Images from an earlier load stay in the table unless releaseImages ran
      // first.
      for(int i = 0; i < 9; ++i) {
         ImageArchive.readNext();
         if (Actor.world.grid[i][0]) {
            images[i][0] = ImageArchive.loadImage(18);
         }

         if (Actor.world.grid[i][1]) {
            images[i][1] = ImageArchive.loadImage(16);
         }

         if (Actor.world.grid[i][2]) {
            images[i][2] = ImageArchive.loadImage(0);
         }

         if (Actor.world.grid[i][3]) {
            images[i][3] = ImageArchive.loadImage(4);
         }
      }

      ImageArchive.close();
   }

   public int getType() {
      return this.type;
   }

   protected void initAt(int type, int x, int y, int stepX, int stepY) {
      this.type = type;
      this.worldX = x;
      this.worldY = y;
      this.stepX = stepX;
      this.stepY = stepY;
      // Half the image size, converted to 22.10, is taken off, so x and y become the centre: a
      // 16-pixel-wide image moves worldX back by 8192.
      this.worldX -= this.image.getWidth() << 10 >> 1;
      this.worldY -= this.image.getHeight() << 10 >> 1;
   }

   /**
    * Points go only to a type 1 shot hitting a type 0; both shots are deactivated with spawning
    * either way.
    */
   public void onCollide(AmmoSprite other) {
      if (this.type == 1 && other.type == 0) {
         Actor.screen.roundPoints += 50;
      }

      other.deactivate(true);
      this.deactivate(true);
   }

   public void deactivate(boolean spawn) {
      this.offscreen = true;
      if (this.targetId >= 0 && spawn) {
         Actor.world.spawnActorFor(this);
      }

   }

   public int getLevel() {
      return this.shotLevel;
   }

   /**
    * Returns 0 rather than throwing while the table or the entry is missing; an index outside 9 by
    * 4 still throws.
    */
   public static int getImageWidth(int type, int variant) {
      return images != null && images[type][variant] != null ? images[type][variant].getWidth() : 0;
   }

   public static int getImageHeight(int type, int variant) {
      return images != null && images[type][variant] != null ? images[type][variant].getHeight() : 0;
   }

   public static void releaseImages() {
      images = null;
   }
}
