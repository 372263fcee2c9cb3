/*
 * Turns a wave-type number into a fixed script of enemy spawns and plays it back against the
 * horizontal scroll of the Engine. The constructor looks up the script and packs each entry into
 * an int array with the kind's spawn band and two delays. dispatchDue compares the scroll in
 * pixels with the last spawn position and hands the due head entry to spawn. spawn picks a y
 * inside the band, resolves the variant code and asks the Engine to create the unit. The Engine's
 * lastVariant field is read and written here, so alternation follows whatever last set it.
 */
import java.util.Vector;

/**
 * Holds a queue of waves of one wave type and releases them one at a time, each after a delay
 * counted from the previous spawn.
 */
public class WaveScheduler
{
	/**
	 * waveType selects the script in the constructor and is passed on to Engine.spawnUnit with
	 * every unit.
	 */
	private int waveType; 
	/**
	 * This is the scroll position in pixels (world.elapsed >> 10) of the last spawn. It stays 0
	 * until a spawn or setLastSpawnTime sets it.
	 */
	private int lastSpawnTime; 
	/**
	 * A queue of int[6] entries in enqueue's layout; dispatchDue only ever looks at index 0.
	 */
	private Vector pending; 
	private Engine world; 
	/**
	 * Only a dispatchDue call that finds the queue empty sets this, so it turns true one call
	 * after the last spawn, not on that spawn.
	 */
	public boolean idle; 

	public WaveScheduler(Engine world, int waveType)
	{
		this.world = world;
		this.waveType = waveType;
		pending = new Vector();
		// Only the listed wave types get waves. Any other value leaves the queue empty, and
		// the first dispatchDue then sets idle. Waves leave in the order they were enqueued.
		switch (this.waveType)
		{
			case 3: 
				// spawn passes variant 1 through unchanged, so both units of this type use it.
				enqueue(7, 1, 0, 0); 
				enqueue(7, 1, 0, -20); 
				break;
			case 4: 
				enqueue(7, 1, 0, 0);
				enqueue(8, 100, 0, -10);
				break;
			case 5: 
				enqueue(6, 100, 0, 0);
				enqueue(6, 100, 0, -10);
				break;
			case 6: 
				enqueue(6, 100, 0, 0);
				break;
			case 7: 
				enqueue(7, 1, 0, 0);
				break;
			case 9: 
				enqueue(8, 100, 0, 0);
				break;
			case 11: 
				enqueue(8, 100, 0, 0);
				enqueue(6, 100, 30, -7);
				enqueue(9, 100, 50, -20);
				break;
			case 14: 
				enqueue(9, 100, 0, 0);
				break;
			case 15: 
				enqueue(8, 100, 0, 0);
				enqueue(6, 100, 80, -15);
				enqueue(8, 100, 50, -55);
				enqueue(7, 100, 60, -55); 
				enqueue(6, 100, 150, -20);
				enqueue(9, 100, 70, -60);
				enqueue(7, 100, 80, -55); 
				enqueue(8, 100, 150, -50);
				enqueue(6, 100, 90, -15);
				enqueue(7, 100, 60, -55);
				break;
			case 16: 
				enqueue(9, 100, 10, -35); 
				enqueue(7, 100, 80, -30); 
				enqueue(8, 100, 90, -55); 
				enqueue(7, 100, 60, -20); 
				enqueue(6, 100, 70, -30); 
				enqueue(10, 0, 140, -60);
				enqueue(6, 100, 100, -50);
				enqueue(7, 100, 80, -70); 
				enqueue(9, 100, 120, -40); 
				enqueue(9, 100, 90, -60); 
				enqueue(8, 100, 140, -10); 
				enqueue(6, 100, 80, -15); 
				enqueue(10, 0, 90, -30);
				break;
			case 17: 
				enqueue(8, 100, 0, 0); 
				enqueue(6, 100, 40, -20);
				enqueue(9, 100, 80, -15);
				enqueue(8, 100, 30, -30);
				break;
			case 18: 
				enqueue(15, 100, 0, 0);
				enqueue(6, 100, 60, -20);
				enqueue(6, 100, 90, -40); 
				enqueue(6, 100, 70, -10);
				break;
			case 19: 
				enqueue(6, 100, 0, -20);
				enqueue(9, 100, 90, -35);
				enqueue(9, 100, 40, -35);
				enqueue(8, 100, 70, -35);

				enqueue(10, 0, 140, -20);
				enqueue(6, 100, 80, -20);
				enqueue(8, 100, 60, -35);
				enqueue(6, 100, 140, -50);
				enqueue(8, 100, 40, -40);
				enqueue(15, 100, 150, -60);

				enqueue(9, 100, 150, -20); 
				enqueue(6, 100, 90, -15);
				enqueue(10, 0, 120, -15);
				enqueue(6, 100, 90, -15);
				enqueue(8, 100, 100, -40);
				enqueue(15, 100, 130, -60);
				break;
			case 20: 
				enqueue(6, 100, 0, -20);
				enqueue(6, 100, 90, -40);
				enqueue(6, 100, 90, -60);
				enqueue(10, 0, 120, -40);
				enqueue(9, 100, 90, -35);

				enqueue(8, 100, 180, -40);
				enqueue(9, 100, 80, -65);
				enqueue(9, 100, 130, -35);
				enqueue(8, 100, 60, -35);
				enqueue(6, 100, 160, -35); 
				enqueue(15, 100, 130, -35); 
				enqueue(8, 0, 120, -35); 
				enqueue(15, 100, 140, -20); 
				enqueue(6, 100, 120, -50); 
				enqueue(10, 0, 130, -20); 
				enqueue(15, 100, 70, -60); 
				break;
			case 22: 
				enqueue(15, 100, 0, 0); 
				break;
			case 25: 
				enqueue(11, 100, 0, 0);
				enqueue(15, 100, 140, -40); 
				break;
			case 28: 
				enqueue(11, 100, 0, 0);

				enqueue(9, 100, 130, -60); 
				enqueue(8, 100, 70, -40); 
				enqueue(15, 100, 160, -60); 
				enqueue(9, 100, 130, -30); 
				enqueue(11, 100, 130, -40); 
				enqueue(15, 100, 140, -40); 
				break;
			case 29: 
				enqueue(9, 100, 0, 0);
				enqueue(11, 100, 100, -60); 
				enqueue(9, 100, 120, -30); 
				enqueue(8, 100, 50, -30); 
				enqueue(15, 100, 150, -40); 

				enqueue(11, 100, 90, -80); 
				enqueue(9, 100, 60, -20); 
				enqueue(15, 100, 110, -60); 
				enqueue(8, 100, 40, -30); 
				enqueue(11, 100, 120, -20); 

				enqueue(8, 100, 80, -30); 
				enqueue(9, 100, 110, -30); 
				break;
			case 30: 
				enqueue(11, 100, 0, 0); 
				enqueue(9, 100, 50, -40); 
				enqueue(8, 100, 70, -30); 
				enqueue(9, 100, 140, -40); 
				enqueue(9, 100, 30, -40); 

				enqueue(10, 0, 100, -60);
				enqueue(8, 100, 40, -30); 
				enqueue(15, 100, 160, -20); 
				enqueue(8, 100, 40, -30); 
				enqueue(9, 100, 70, -40); 

				enqueue(11, 100, 90, -80); 
				enqueue(10, 0, 140, -60);
				enqueue(15, 100, 70, -20); 
				enqueue(11, 100, 120, -60); 
				enqueue(11, 100, 30, -30); 
				enqueue(11, 100, 50, -60); 
				break;
			case 31: 
				enqueue(8, 100, 0, 0); 
				enqueue(8, 100, 60, -40); 
				enqueue(11, 100, 70, -60); 
				enqueue(7, 100, 40, -50); 
				enqueue(7, 100, 60, -40);
				enqueue(11, 100, 20, -60); 
				break;
			case 35: 
				enqueue(18, 100, 0, 0); 
				enqueue(6, 100, 120, -50);
				enqueue(7, 100, 60, -30);
				enqueue(7, 100, 30, -30);
				enqueue(6, 100, 120, -50);
				enqueue(11, 100, 30, -30);
				enqueue(18, 100, 60, -20);
				enqueue(8, 100, 90, -30);

				enqueue(6, 100, 120, -50);
				enqueue(6, 100, 20, -20);
				enqueue(6, 100, 20, -30);
				enqueue(8, 100, 90, -40);
				enqueue(11, 100, 110, -60);

				enqueue(7, 100, 70, -30);
				enqueue(18, 100, 80, -20);
				enqueue(7, 100, 30, -70);
				enqueue(8, 100, 90, -10);
				enqueue(6, 100, 40, -50);
				enqueue(18, 100, 70, -40);
				enqueue(11, 100, 90, -30); 
				break;
			case 36: 
				enqueue(11, 100, 0, 0); 
				enqueue(8, 100, 70, -30);
				enqueue(6, 100, 80, -50);
				enqueue(18, 100, 120, -40);
				enqueue(11, 100, 90, -80);
				enqueue(6, 100, 50, -50);

				enqueue(7, 100, 120, -50);
				// A positive windowHi is kept as given, so this entry waits a fixed 30 + 30 = 60
				// scroll pixels after the previous spawn.
				enqueue(6, 100, 30, 30);
				enqueue(18, 100, 60, -20);
				enqueue(8, 100, 60, -30);
				enqueue(11, 100, 90, -70);
				enqueue(6, 100, 120, -50);

				enqueue(8, 100, 50, -20);
				enqueue(6, 100, 80, -20);
				enqueue(7, 100, 60, -40);
				enqueue(11, 100, 80, -20);
				enqueue(8, 100, 120, -40);
				enqueue(18, 100, 60, -20);

				enqueue(8, 100, 30, -40);
				enqueue(6, 100, 80, -50);
				enqueue(11, 100, 90, -80);
				enqueue(18, 100, 130, -40);
				enqueue(18, 100, 70, -20);
				enqueue(18, 100, 50, -40);
				break;
			case 41: 
				enqueue(8, 100, 0, 0);
				enqueue(7, 100, 30, -20);
				enqueue(9, 100, 80, -50);
				enqueue(10, 0, 40, -50);
				enqueue(8, 100, 90, -20);

				enqueue(18, 100, 80, -50);
				enqueue(8, 100, 30, -10);
				enqueue(8, 100, 70, -20);
				enqueue(9, 100, 60, -20);
				enqueue(7, 100, 50, -20);

				enqueue(8, 0, 80, -50);
				enqueue(9, 100, 100, -20);
				enqueue(9, 100, 70, -30);
				enqueue(18, 100, 60, -50);
				enqueue(15, 100, 80, -50); 

				enqueue(18, 0, 100, -50);
				enqueue(9, 100, 80, -20); 
				enqueue(15, 100, 30, -50); 
				enqueue(9, 100, 60, -50);
				enqueue(10, 100, 70, -50); 

				enqueue(9, 0, 40, -50);
				enqueue(18, 100, 70, -50); 
				enqueue(15, 100, 20, -50); 
				enqueue(8, 0, 20, -50); 
				enqueue(18, 100, 80, -40);
				enqueue(15, 100, 40, -50);
				// Variant 200 gives the opposite of the variant spawned just before, read from
				// world.lastVariant when this entry spawns.
				enqueue(15, 200, 0, -50);
				break;
			case 42: 
				enqueue(9, 100, 0, 0);
				enqueue(10, 100, 30, -20);
				enqueue(8, 100, 50, -10);
				enqueue(18, 100, 40, -40);
				enqueue(7, 0, 60, -50);
				enqueue(9, 100, 100, -40);
				enqueue(18, 100, 50, -40);
				enqueue(15, 100, 70, -50);
				enqueue(9, 100, 60, -20);
				enqueue(18, 0, 20, -50);
				
				enqueue(8, 100, 120, -20);
				enqueue(18, 100, 80, -40);
				enqueue(9, 100, 30, -30);
				enqueue(15, 100, 40, -50);
				enqueue(8, 100, 120, -20);
				
				enqueue(7, 100, 70, -20);					
				enqueue(10, 0, 40, -50);
				enqueue(9, 100, 120, -60);
				enqueue(15, 100, 40, -50);
				enqueue(18, 100, 90, -40);

				enqueue(7, 100, 50, -20);
				enqueue(10, 100, 40, -40);
				enqueue(18, 100, 80, -40);
				// Delays 0 and 0 make this entry due on the first call after the previous spawn
				// where the scroll pixel has moved past it, and 200 gives it the opposite variant.
				enqueue(18, 200, 0, 0);
				enqueue(18, 100, 80, -40);
				enqueue(18, 200, 0, 0);

				enqueue(15, 100, 60, -50);
				enqueue(9, 100, 120, -60);
				enqueue(15, 100, 40, -50);
				break;
			case 65: 
				enqueue(9, 200, 20, -20);
				enqueue(8, 100, 30, -20);
				enqueue(8, 100, 80, -20);
				enqueue(6, 100, 40, -20);
				enqueue(11, 100, 10, -20);
				
				enqueue(7, 100, 20, -20);
				enqueue(6, 100, 60, -20);
				enqueue(6, 100, 20, -20);
				enqueue(6, 100, 50, -20);
				enqueue(8, 100, 30, -20);

				enqueue(11, 100, 90, -40);
				enqueue(9, 100, 30, -40);
				enqueue(8, 100, 30, -20);
				enqueue(8, 100, 50, -20);
				enqueue(8, 100, 10, -20);
				enqueue(6, 0, 120, -20);
				
				enqueue(9, 200, 20, -20);
				enqueue(9, 100, 30, -20);
				enqueue(9, 100, 80, -20);
				enqueue(6, 100, 40, -20);
				enqueue(11, 100, 10, -20);
				
				enqueue(7, 100, 20, -20);
				enqueue(6, 100, 60, -20);
				enqueue(7, 100, 110, -20);
				enqueue(6, 100, 20, -20);
				enqueue(6, 100, 50, -20);

				enqueue(15, 100, 30, -20);
				enqueue(8, 100, 90, -70);
				enqueue(9, 100, 30, -40);
				enqueue(6, 100, 30, -20);
				enqueue(9, 100, 50, -20);
				enqueue(7, 100, 10, -20);
				break;
			case 75: 
				enqueue(10, 0, 0, 0); 
				break;
			case 99: 
				enqueue(8, 100, 0, 0);
				// The second kind 8 unit flips the variant the first one stored in lastVariant: 1
				// becomes 0, and anything else becomes 1.
				enqueue(8, 200, 0, 0);
				enqueue(6, 100, 160, -20);
				enqueue(7, 1, 100, -30);
				enqueue(8, 100, 80, -40);
				enqueue(6, 100, 90, -40);
				enqueue(7, 1, 80, -60);
				break;
		}
		idle = false;
	}

	public void dispatchDue()
	{
		if (pending.size() > 0)
		{
			int[] wave = (int[]) pending.elementAt(0);
			// Only the head entry is checked, so at most one wave leaves per call, and a long
			// delay holds back every entry behind it. The test is strict: delays summing to 60
			// after lastSpawnTime 200 need a scroll of 261.
			if ((world.elapsed >> 10) > (lastSpawnTime + wave[4]
					+ wave[5])) 
			{
				pending.removeElementAt(0); 
				spawn(wave);
				// The next delay counts from the scroll at this spawn, not from when the entry
				// became due, so a late call pushes every later wave back as well.
				lastSpawnTime = world.elapsed >> 10;
			}
		}
		else
		{
			idle = true; 
		}
	}

	private void spawn(int[] wave)
	{
		int kind = wave[0];
		int variant = wave[1];
		int lo = wave[2];
		int hi = wave[3];
		// + binds tighter than <<, so the whole pixel sum is shifted into fixed-point. For
		// example, lo 20 and a random result of 5 give 25 << 10 = 25600.
		int y = lo + Engine.randomInt(hi - lo + 1) << 10;
		// 100 picks a random variant, 200 alternates with the previous one
		switch (variant)
		{
			case 100: 
				variant = Engine.randomInt(2);
				break;
			case 200: 
				if (world.lastVariant == 1)
				{
					variant = 0;
				}
				else
				{
					variant = 1;
				}
				break;
		}
		// Any other variant code, such as 0 or 1, passes through unchanged. lastVariant lives on
		// the Engine rather than here, so 200 alternates against whatever last wrote it there.
		world.lastVariant = variant;
		world.spawnUnit(kind, variant, y, waveType);
	}

	private void enqueue(int kind, int variant, int windowLo, int windowHi)
	{
		// layout: kind, variant, lowest and highest spawn y, delays
		int[] wave = new int[6];
		wave[0] = kind;
		wave[1] = variant;
		// Negative delays are replaced by Engine.randomInt of that value when the entry is queued,
		// so it happens once, not at spawn time. The constructor's table passes no negative
		// windowLo, so there only windowHi takes this path.
		if (windowLo < 0)
		{
			windowLo = Engine.randomInt(windowLo);
		}
		if (windowHi < 0)
		{
			windowHi = Engine.randomInt(windowHi);
		}
		wave[4] = windowLo;
		wave[5] = windowHi;
		// Slots 2 and 3 take the kind's lowest and highest spawn y, and spawn places the enemy
		// between them.
		wave[2] = AnimatedActor.getSpawnTop(kind);
		wave[3] = AnimatedActor.getSpawnBottom(kind);
		pending.addElement(wave);
	}

	public void setLastSpawnTime(int lastSpawnTime)
	{
		this.lastSpawnTime = lastSpawnTime;
	}
}
