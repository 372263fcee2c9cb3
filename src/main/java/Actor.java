/*
 * Common state and behaviour for on-screen objects. Each instance holds a fixed-point world
 * position, pixel offsets and extents, an image and combat counters, while the Engine and canvas
 * are static and shared by all instances. paint and updateVisibility turn the world position into
 * screen pixels with the same formula, so drawing and culling agree. fire builds an AmmoSprite at
 * the pivot point and registers it with the engine. checkCollision tests a shot's box against this
 * one and passes hits to onCollide, which is empty here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for on-screen objects. Positions are fixed-point with 10 fraction bits. The view is a 128
 * by 128 pixel area, offset by world.elapsed horizontally and by world.scrollY vertically.
 */
public abstract class Actor
{
	protected int kind; 
	public boolean offscreen;

	protected int state; 
	protected int shotVariant;
	/**
	 *  it's mean the position X of the Character in the map
	 */
	public int worldX; 
	public int worldY; 

	protected int offsetX; 
	protected int offsetY; 
	public int height;
	public int width; 
	protected Image image; 
	protected int pivotX; 
	protected int pivotY;
	/**
	 * These are static, so every constructor overwrites them and all actors share the last Engine
	 * and canvas passed in.
	 */
	protected static Engine world;
	protected static StabCanvas canvas;
	/**
	 * Set by AnimatedActor.loadAssets; the canvas whose keys and score the actors use.
	 */
	protected static StabCanvas screen;
	protected int direction; 
	protected int lives; 
	protected boolean collidable; 
	protected int points; 
	protected int spawnTimer; 
	protected int cooldown; 
	protected int fireInterval; 
	protected int elapsed;
	protected int targetIndex = -1;
	protected int targetId;
	protected int animFrame = 0;
	protected int frame;
	protected int shotType;

	protected int attackCooldown;
	protected int velocityX;
	protected int velocityY;
	/**
	 * 315 << 2 = 1260. The constructor copies it into velocityY, which is the vertical speed fire
	 * gives to new shots.
	 */
	protected  int groundY = 315<<2;
	protected int shotLevel = 1;
	protected int stepSize = 2;
	public Actor(Engine world, StabCanvas canvas, int kind)
	{
		this.shotType = 3;
		this.velocityY = this.groundY;
		this.velocityX = 0 ;
		Actor.world = world;
		Actor.canvas = canvas;
		this.kind = kind;
		this.state = 0;
		this.offscreen = false;
		this.spawnTimer = 0;
		this.worldX = 0;
		this.worldY = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.width = 0;
		this.height = 0;
		this.frame = 0;
		this.attackCooldown = 0;
		this.image = null;
		this.pivotX = 0;
		this.pivotY = 0;
		this.points = 1;
		this.walkStep = 0;
		this.cooldown = 0;
		this.walkSpeed = 0;
		this.lives = 1; 
		this.collidable = true;
		this.targetId = -1;
		this.fireInterval = 1;
		this.elapsed = 0;
	}

	public abstract void update(long delta);

	public void paint(Graphics graphics)
	{
		// world coordinates are fixed-point with 10 fraction bits
		int screenX = ((worldX - world.elapsed) >> 10) + offsetX;
		// For example, worldX 51200, elapsed 10240 and offsetX -4 give screenX 50 - 10 - 4 = 36.
		// The horizontal extent tested is height and the vertical one is width. updateVisibility
		// and checkCollision use the same pairing, so a change must reach all three.
		if ((screenX < 128) && (screenX + height > 0))
		{
			int screenY = ((worldY - world.scrollY) >> 10) + offsetY;
			if ((screenY < 128) && (screenY + width > 0))
			{
				graphics.drawImage(image, screenX, screenY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Report the position of the state in the map (the whole map)
	 * @return 
	 * 	position X in world of the state (the avatar or the sprite in the map)
	 */
	public int getWorldX()
	{
		return worldX;
	}

	public void setWorldX(int worldX)
	{
		this.worldX = worldX;
	}
	
	public int getWorldY()
	{
		return worldY;
	}

	public void setWorldY(int worldY)
	{
		this.worldY = worldY;
	}

	public int getOffsetX()
	{
		return offsetX;
	}

	public int getOffsetY()
	{
		return offsetY;
	}

	protected void updateVisibility()
	{
		// offscreen is sticky: nothing in this class clears it once set. An actor with no lives is
		// flagged without any position test.
		if (offscreen)
		{
			return; 
		}
		else if (lives <= 0)
		{
			offscreen = true; 
			return;
		}
		int screenX = ((worldX - world.elapsed) >> 10) + offsetX;
		if (screenX >= 128)
		{
			offscreen = true; 
			return;
		}
		else if (screenX + height < 0)
		{
			offscreen = true; 
			return;
		}
		int screenY = ((worldY - world.scrollY) >> 10) + offsetY;
		if (screenY >= 128)
		{
			offscreen = true; 
			return;
		}
		else if (screenY + width < 0)
		{
			offscreen = true; 
			return;
		}
	}

	protected AmmoSprite fire()
	{
		AmmoSprite newMissile = new AmmoSprite(world, canvas, this);
		int positionX;
		int positionY;
		if (kind == 7)
		{
			// kind 7 fires from the partner's horizontal position
			positionX = world.partner.worldX + ((world.partner.offsetX + world.partner.pivotX) << 10);
			positionY = worldY + ((offsetY + pivotY) << 10);
		}
		else
		{
			// The pixel offset plus pivot is shifted into fixed-point: offsetX 2 and pivotX 6 add
			// 8 << 10 = 8192 to worldX.
			positionX = worldX + ((offsetX + pivotX) << 10);
			positionY = worldY + ((offsetY + pivotY) << 10);
		}
		int type;
		
		if ((kind == 0) || (kind == 1))
		{
			type = 0;
			// Only kinds 0 and 1 use the shared AnimatedActor ammo count, and each shot they fire
			// also clears ammoTicked.
			AnimatedActor.ammo--;
			AnimatedActor.ammoTicked = false; 
		}
		else
		{
			type = 1;
		}
		newMissile.initAt(type, positionX, positionY, velocityX, velocityY);
		world.addCreature(newMissile, type);
		
		this.attackCooldown = 0;
		this.elapsed = 0;
		return newMissile;
	}

	protected int walkStep;
	protected int walkSpeed;

	public void checkCollision(AmmoSprite target)
	{
		if (!collidable) 
		{
			
		}
		else if (target.getType() == 0)
		{
			
			int top = ((worldY - world.scrollY) >> 10) + offsetY;
			int bottom = top + width;

			
			int tTop = ((target.worldY - world.scrollY) >> 10) + target.offsetY;
			int tBottom = tTop + target.width;
			// Type 0 shots need the boxes to overlap on both axes. The right-edge test uses <=, so
			// a shot that only touches the right side still counts.
			if (tTop < bottom)
			{
				
				int left = ((worldX - world.elapsed) >> 10) + offsetX;
				int right = left + height;

				int tLeft = ((target.worldX - world.elapsed) >> 10) + target.offsetX;
				int tRight = tLeft + target.height;
				
				if ((tRight > left) && (tLeft <= right) && (tBottom > top))
				{
					onCollide(target);
				}
			}
		}
		else
		{
			
			int top = ((worldY - world.scrollY) >> 10) + offsetY;

			
			int tTop = ((target.worldY - world.scrollY) >> 10) + target.offsetY;
			int tBottom = tTop + target.width;

			// Other shot types are tested on one vertical side only: any shot whose bottom lies
			// below this actor's top counts. For example, with top 50, a shot spanning 100 to 105
			// still hits when the x ranges overlap.
			if (tBottom > top)
			{
				
				int left = ((worldX - world.elapsed) >> 10) + offsetX;
				int right = left + height;

				int tLeft = ((target.worldX - world.elapsed) >> 10) + target.offsetX;
				int tRight = tLeft + target.height;

				if ((tRight > left) && (tLeft < right))
				{
					onCollide(target);
				}
			}
		}
	}

	protected void onCollide(AmmoSprite target)
	{
	}

	public static int layerFor(int kind)
	{
		// Kind 2 gets layer 2, and every other kind gets layer 1.
		int newLayer = 1;
		switch (kind)
		{
			case 2:	
			newLayer = 2;
				break;
		}
		return newLayer;
	}

	public int getTargetId()
	{
		return targetId;
	}

	public int getLives()
	{
		return lives;
	}
	
	public int getHeight2()
	{
		return height;
	}
	
	public int getWidth2()
	{
		return width;
	}
	
	public void setTargetIndex(int index)
	{
		targetIndex = index;
	}
}
