/*
 * Runs a side-scrolling platform game as a MIDP MIDlet. A worker thread started in the constructor
 * loops at about 25 ticks per second. Each tick it copies input from the screen object, advances
 * the tick state machine and repaints. tick moves through splash images, menus and gameplay.
 * Gameplay loads a level's tile map and chunk index, then each tick updates pooled enemies,
 * chasers, the boss, crawlers, the player and pickups, all sharing the player fields and one
 * projectile slot pool that also holds the player's body and arm sprites. Collision reads tile
 * flags on a 12-pixel grid stored in 16-column chunks, and settings plus the reached level persist
 * in a four-byte record.
 */
package UnderWorld;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet implements Runnable
{
	GameScreen screen;
	Thread gameThread;
	/**
	 * Position in the five-seed ring used by nextRandom; it runs from 0 up to 24 and is then reset
	 * to 0.
	 */
	int rngIndex = 0;
	/**
	 * Seeds mixed in place by nextRandom, so the sequence depends on every earlier call.
	 */
	int[] rngSeeds = { 440777937, 1385877358, -210086711, 541049956, 838251821 };
	/**
	 * run loops while this is 0; it is volatile because destroyApp can set it from a system
	 * thread.
	 */
	volatile int exitRequested = 0;
	long frameStartTime;
	/**
	 * Milliseconds to sleep after a tick: 40 minus the time the tick and paint took, at least 1,
	 * and kept unchanged while backgrounded.
	 */
	int frameDelay;
	long lastTickTime;
	/**
	 * Input snapshot copied from the screen each tick; the prev fields hold the previous tick, so
	 * a fresh press is a raw value that differs from its prev value.
	 */
	int rawDir;
	int rawAction;
	int rawKeys;
	int rawFire;
	int prevDir;
	int prevAction;
	int prevKeys;
	int prevFire;
	int musicOn = 1;
	int soundOn = 1;
	int savedLevel = 0;
	int difficulty = 1;
	/**
	 * State of the tick machine: 0-1 start up, 50-55 splash images, 70-72 menus, 100-104 level
	 * load, play and reload.
	 */
	int gameState = 0;
	/**
	 * backgrounded stops ticks in run; pausedByUser makes state 102 drop back to the menu on the
	 * next tick.
	 */
	volatile boolean backgrounded = false;
	volatile boolean pausedByUser;
	boolean worldRedrawNeeded = false;
	int levelIndex;
	/**
	 * Width and height in tiles for each level, as pairs: 256x64, 416x64 and 528x32.
	 */
	int[] levelSizes = { 256, 64, 416, 64, 528, 32 };
	int mapWidth = 1;
	int mapHeight = 1;
	/**
	 * Tile bytes stored in runs of 16 columns; tileIndex maps chunk number row * (mapWidth / 16) +
	 * column / 16 to the start of that run.
	 */
	byte[] tileMap;
	short[] tileIndex;
	int transitionCode;
	boolean switchPressed;
	int switchTimer;
	boolean bossArea;
	boolean bossReached;
	int spawnTimer = 40;
	int tileAnimPhase;
	/**
	 * Flag bits per tile byte, indexed by the signed tile value plus 128 so -128..127 map to
	 * 0..255. The code tests value 1 for walls, mask 3 for floors and value 16 when spawning and
	 * in Patroller.chase.
	 */
	byte[] tileFlags = new byte[256];
	static final int numLevelTiles = 16;
	int projectileCount;
	/**
	 * Pool of 16 slots: the first projectileCount entries of projectileFreeList name live slots in
	 * projectiles, the rest name free ones.
	 */
	int[] projectileFreeList;
	SpriteAnimation[] projectiles;
	/**
	 * Aim point set each tick by whichever enemy, chaser or boss is in front of the player;
	 * targetHit tells updatePlayer that one exists.
	 */
	int targetPixelX;
	int targetPixelY;
	int frameReady;
	boolean targetHit;
	int nearestDist;
	/**
	 * Nearest enemy or chaser in front of the player this tick, the one shoot marks as hurt;
	 * cleared at the end of updateEnemies.
	 */
	SpriteAnimation focusHitTarget;
	static final int screenWidth = 60;
	static final int maxRows = 60;
	static final int tileSize = 66;
	static final int pickupLimit = 16;
	static final int startFlag = 1;
	static final int playerWidth = 28;
	static final int playerHeight = 59;
	static final int cameraX = 16;
	static final int maxHealth = 3;
	static final int tileLimit = 11;
	static final int levelTimeLimit = 30;
	boolean invulnerable = false;
	int playerX;
	int playerY;
	int facingDir = 1;
	int playerState;
	int stepIndex;
	int animOffset;
	int tapTicks;
	int swingLevel;
	int health;
	int bullets;
	int stateCounter;
	int idleCounter;
	int hitboxB;
	int hitboxA;
	int hitboxC;
	boolean armsShown;
	boolean canShoot;
	boolean leftHeld;
	boolean rightHeld;
	int animCode;
	int flashBits = 0;
	int flashTimer = 0;
	boolean dashing;
	int splashSlot;
	int[] hitOffsets = new int[3];
	/**
	 * Indexed by angle * 20 / 256 (0..19) from computeAngle; gives the arm aim level 0..4 that
	 * swingLevel moves toward one step per tick.
	 */
	final byte[] slideCurve = { 2, 3, 3, 4, 4, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2 };
	/**
	 * Maps swingLevel 0..4 to a frame offset added to the aiming arm sheets in placeArms.
	 */
	final byte[] wallJumpDirs = { 4, 3, 0, 1, 2 };
	/**
	 * Body frames of the state-3 move during which playerHitsBox can report a hit.
	 */
	byte[] strikeFrames = { 2, 4, 8, 12, 14 };
	byte[] jumpTable;
	byte[] jumpCurveLow = { -10, -9, -8, -7, -7, -6, -6, -5, -4, -3, -2, -2, -1, -1, -1, 0, 0, 0 };
	byte[] jumpCurveHigh = { -14, -13, -23, -10, -9, -9, -8, -8, -7, -7, -6, -6, -5, -4, -3, -2, -2, -1, -1, -1, 0,
			0, 0 };
	int tickCounter = 0;
	/**
	 * Fall speed per tick while falling, from 1 up to 9 px; the last entry repeats once the index
	 * sticks at the end.
	 */
	byte[] walkCurve = { 1, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	int ropeStep = 0;
	int queuedStrikes;
	boolean strikeLanded;
	/**
	 * Knockback distances per tick, 21 px over six ticks, used by the player, Chaser and
	 * Patroller.
	 */
	byte[] swayCurve = { 6, 5, 4, 3, 2, 1 };
	int curveIndex;
	/**
	 * Vertical steps for death and dive falls: three upward ticks totaling 5 px, then speeds
	 * growing to 7 px, which repeats.
	 */
	byte[] fallCurve = { -3, -2, -2, -1, -1, 0, 0, 0, 1, 1, 2, 2, 3, 4, 5, 6, 7 };
	int shakeStep;
	static final int frameDelayPerTick = 4;
	static final int bossHitboxW = 8;
	static final int bossHitboxH = 24;
	static final int bossOffsetX = 44;
	static final int bossOffsetY = 36;
	/**
	 * Patroller hop arc: rises 24 px over ten ticks, then drops 19 px over eleven.
	 */
	int[] ladderCurve = { -4, -4, -3, -3, -3, -2, -2, -1, -1, -1, 0, 0, 0, 1, 1, 1, 2, 2, 3, 4, 5 };
	/**
	 * Patroller float-down speeds, growing to 5 px per tick, which repeats.
	 */
	int[] crawlCurve = { 1, 1, 1, 2, 2, 3, 4, 5 };
	static final int enemySlotMax = 3;
	int enemyCount;
	int[] enemyFreeList;
	/**
	 * Pool of three Patrollers with the same free-list layout as the projectile pool.
	 */
	Patroller[] enemies;
	static final int bossSlotCount = 2;
	static final int scoreBonus = 20;
	static final int spareLimit = 3;
	static final int enemyCap = 20;
	static final int slotMask = 63;
	static final int effectLimit = 16;
	int chaserCount;
	int[] chaserFreeList;
	/**
	 * Pool of 16 Chasers, filled from level object data.
	 */
	Chaser[] chasers;
	boolean redrawNeeded = false;
	boolean mainMenu;
	int dialogTimer = 0;
	int hudStartX;
	int hudLimitX;
	int gapCount;
	int scoreDisplay;
	int bulletSlot;
	int fadeStep = 0;
	int hudTimer;
	int pendingMenuState = 0;
	int menuPhase = 0;
	boolean gameWon;
	static final int maxProjectiles = 48;
	/**
	 * Up to 48 boxes of {column, row, mode} in tile units, created by loadLevelObjects.
	 */
	short[][] pickups;
	int[] pickupSlots;
	int pickupCount = 0;
	static final int fallLimit = 30;
	static final int idleLimit = 20;
	static final int cameraOffsetX = 40;
	static final int jumpLimit = 60;
	static final int bossMaxHits = 100;
	static final int dyingThreshold = 80;
	int bossSlot;
	int bossFacing;
	int bossMode;
	int bossSubStep;
	int moveCounter;
	int targetX;
	int startX;
	int quakeX;
	int bossHealth;
	int bossTrackSlot;
	int bossPhase;
	/**
	 * Boss jump heights per tick: rises 85 px over 16 ticks, then comes down; 34 entries, and the
	 * index sticks at the last while falling.
	 */
	byte[] arcCurve = { -12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -3, -2, -2, -1, -1, -1, 0, 0, 0, 1, 1, 1, 2, 2, 3, 4,
			5, 6, 7, 8, 8, 8, 8, 8 };
	int swingStep;
	boolean fireRequested;
	boolean rageOver;
	SpriteAnimation focusActor;
	final int fixedRecordSize = 8;
	int[] projectileSlotsIdx;
	int[] actorSlots;
	int actorCount = 0;
	/**
	 * 64 tangent thresholds in 1024ths, loaded from archive entry 19 and searched by computeAngle.
	 */
	short[] tangents = new short[64];
	int cheatStepA = 0;
	int cheatStepB = 0;
	/**
	 * Default record: music, sound, reached level and difficulty, written as record 1 on first
	 * run.
	 */
	byte[] saveData = { 1, 1, 0, 1 };

	/**
	 * The game thread starts here, not in startApp. A later startApp only clears backgrounded: the
	 * screen stays current, and setting it again would make the host hide it after showing it.
	 */
	public Game()
	{
		System.gc();
		screen = new GameScreen(this);
		System.gc();
		Display.getDisplay(this).setCurrent(screen);
		gameThread = new Thread(this);
		System.gc();
		gameThread.start();
	}

	public void startApp()
	{
		// Only clears the flag; run resumes ticking on its next loop.
		backgrounded = false;
	}

	public void pauseApp()
	{
		// pausedByUser makes state 102 return to the menu on the first tick after resuming.
		pausedByUser = true;
		backgrounded = true;
		notifyPaused();
	}

	/**
	 * The system calls this, or run() does once the menu's Exit has set exitRequested to 1. Setting
	 * 2 keeps run() from calling it again after the system has.
	 */
	public void destroyApp(boolean unconditional)
	{
		// Settings are written before exit, so the reached level survives.
		saveSettings();
		exitRequested = 2;
		notifyDestroyed();
	}

	public int scaleValue(int value, int divisor, int factor)
	{
		// Multiplies before dividing so fractions are kept; scaleValue(10, 34, -100) gives -1000 /
		// 34 = -29, truncated toward zero.
		return value * factor / divisor;
	}

	// Cheap pseudo-random value in the range [0, range)
	public int nextRandom(int range)
	{
		// XORs the current seed with the next one in the ring of five, then moves the index on.
		rngSeeds[rngIndex % 5] = rngSeeds[rngIndex % 5] ^ rngSeeds[++rngIndex % 5];
		if (rngIndex > 23)
		{
			rngIndex = 0;
		}
		// Shifts the chosen seed right by rngIndex, keeps the low 8 bits and scales them into [0,
		// range); a byte of 200 with range 3 gives 600 >> 8 = 2.
		return (rngSeeds[rngIndex % 5] >> rngIndex & 0xFF) * range >> 8;
	}

	public void run()
	{
		System.gc();
		loadSettingsAndHud();
		System.gc();
		screen.loadAssets();
		System.gc();
		// While backgrounded the loop still sleeps frameDelay each pass but skips input, ticks and
		// painting.
		while (exitRequested == 0)
		{
			if (!backgrounded)
			{
				frameStartTime = System.currentTimeMillis();
				updateInputState();
				tick();
				screen.firstPaint = true;
				screen.repaint();
				// serviceRepaints waits for the paint to finish, so the measured frame time
				// includes drawing.
				screen.serviceRepaints();
				// A tick and paint taking 15 ms leaves a 25 ms sleep; anything over 39 ms is
				// clamped to 1 ms.
				frameDelay = 40 - (int) (System.currentTimeMillis() - frameStartTime);
				if (frameDelay < 1)
				{
					frameDelay = 1;
				}
			}
			try
			{
				Thread.sleep(frameDelay);
			}
			catch (InterruptedException ex)
			{
			}
		}
		// Value 1 means the menu asked to exit; value 2 means destroyApp already ran and must not
		// run again.
		if (exitRequested == 1)
		{
			destroyApp(true);
		}
	}

	public void loadBytes(byte[] buffer, String path)
	{
		System.gc();
		// A missing resource gives a null stream; the exception that follows is caught and the
		// buffer stays as it was.
		InputStream resourceAsStream = getClass().getResourceAsStream(path);
		try
		{
			// A read may return fewer bytes than asked, so it goes on until the buffer is full or the
			// file ends.
			int offset = 0;
			int count;
			while ((count = resourceAsStream.read(buffer, offset, buffer.length - offset)) > 0)
			{
				offset += count;
			}
			resourceAsStream.close();
		}
		catch (Exception ex)
		{
		}
		System.gc();
	}

	public void loadShorts(short[] values, String path)
	{
		System.gc();
		InputStream resourceAsStream = getClass().getResourceAsStream(path);
		try
		{
			for (int index = 0; index < values.length; index++)
			{
				// Values are big-endian; each read returns 0..255 for real data, so the low byte
				// is ORed without a mask.
				values[index] = (short) (resourceAsStream.read() << 8);
				values[index] |= (resourceAsStream.read());
			}
			resourceAsStream.close();
		}
		catch (Exception ex)
		{
		}
		System.gc();
	}

	public byte[][][] loadTileGrid(String path)
	{
		System.gc();
		DataInputStream resourceAsStream = new DataInputStream(getClass().getResourceAsStream(path));
		byte[][][] grid = null;
		try
		{
			// Layout: a 16-bit row count, then per row a 16-bit cell count, then per cell a 16-bit
			// length and that many bytes. On failure the partly filled grid, or null, is returned.
			grid = new byte[resourceAsStream.read() << 8 | resourceAsStream.read()][][];
			for (int row = 0; row < grid.length; row++)
			{
				grid[row] = new byte[resourceAsStream.read() << 8 | resourceAsStream.read()][];
				for (int col = 0; col < grid[row].length; col++)
				{
					int length = resourceAsStream.read() << 8 | resourceAsStream.read();
					grid[row][col] = new byte[length];
					resourceAsStream.readFully(grid[row][col], 0, length);
				}
			}
			resourceAsStream.close();
		}
		catch (Exception ex)
		{
		}
		System.gc();
		return grid;
	}

	public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Edges are inclusive, so rectangles that only touch count as overlapping: x1 = 0, w1 = 10
		// and x2 = 10 overlap.
		return x2 <= x1 + w1 && x2 + w2 >= x1 && y2 <= y1 + h1 && y2 + h2 >= y1;
	}

	public void updateInputState()
	{
		// The previous snapshot must be saved before reading the new one, or every edge test would
		// see no change.
		this.prevDir = this.rawDir;
		this.prevAction = this.rawAction;
		this.prevKeys = this.rawKeys;
		this.prevFire = this.rawFire;
		this.rawDir = this.screen.dirX;
		this.rawAction = this.screen.dirY;
		this.rawKeys = this.screen.digitKey;
		this.rawFire = this.screen.softKey;
		// Only a newly pressed non-zero key feeds the cheat sequences, so holding a key counts
		// once.
		if (this.rawKeys != 0 && this.rawKeys != this.prevKeys)
		{
			updateCheatCodes(this.rawKeys);
		}
	}

	public void loadSettingsAndHud()
	{
		loadSettings();
		this.levelIndex = this.savedLevel;
		// The entry holds 64 big-endian signed 16-bit values; the high byte keeps its sign and the
		// low byte is masked to 0..255.
		byte[] tableBytes = this.screen.readArchiveEntry(19);
		for (int i = 0; i < this.tangents.length; i++)
		{
			this.tangents[i] = (short) (tableBytes[i * 2] << 8 | tableBytes[i * 2 + 1] & 0xFF);
		}
	}

	public void tick()
	{
		// Several cases have no break, so one tick runs the following case too: 70 into 71 and 72,
		// and 100 into 101 and 102.
		switch (this.gameState)
		{
		case 0:
			++this.gameState;
			break;

		case 1:
			this.mainMenu = true;
			this.gameState = 50;
			break;

		case 50:
			// Each splash state sets a black fill, requests a redraw and hands the screen an
			// image, then the next state waits.
			this.screen.fillColor = 0;
			this.screen.redrawPending = true;
			this.screen.pendingImage = this.screen.loadImage("/Sony.png");
			this.stateCounter = 0;
			++this.gameState;
			break;

		case 51:
			// The first image stays for 101 ticks, about four seconds; the second for 91.
			if (++this.stateCounter > 100)
			{
				++this.gameState;
			}
			break;

		case 52:
			this.screen.fillColor = 0;
			this.screen.redrawPending = true;
			this.screen.pendingImage = this.screen.loadImage("/Microjocs.png");
			this.stateCounter = 0;
			++this.gameState;
			break;

		case 53:
			if (++this.stateCounter > 90)
			{
				++this.gameState;
			}
			break;

		case 54:
			this.screen.fillColor = 0;
			this.screen.redrawPending = true;
			this.screen.pendingImage = this.screen.loadImage("/Portada.png");
			this.stateCounter = 0;
			this.screen.playSoundEvent(0);
			++this.gameState;
			break;

		case 55:
			// The title stays until 121 ticks pass or any soft key or digit key reads non-zero.
			if (++this.stateCounter <= 120 && this.rawFire == 0 && this.rawKeys == 0)
			{
				break;
			}
			System.gc();
			this.gameState = 70;
			break;

		case 70:
			showIntro();
			++this.gameState;

		case 71:
			enterMenu();
			if (this.screen.currentSound != 1)
			{
				this.screen.playSoundEvent(0);
			}
			++this.gameState;

		case 72:
			if (handleMenus())
			{
				this.screen.stopAllSounds();
				endLoading();
				// From the main menu a new game goes through startLevel; from the pause menu play
				// resumes at 102 after the screen reloads its level tables.
				this.gameState = 100;
				if (!this.mainMenu)
				{
					this.screen.loadLevelTables();
					this.pausedByUser = false;
					this.gameState = 102;
				}
			}
			break;

		case 100:
			startLevel();
			++this.gameState;

		case 101:
			startGameplay();
			++this.gameState;
			this.pausedByUser = false;

		case 102:
			// Gameplay continues unless the app was backgrounded or a fresh press of soft key -1
			// arrived. Either case returns to the menu with mainMenu cleared.
			if (!this.pausedByUser && (this.rawFire != -1 || this.rawFire == this.prevFire))
			{
				// canAdvance runs one world tick; it returns false while no transition code is
				// set, and the level carries on.
				if (!canAdvance())
					break;
				unloadLevel();
				this.screen.releaseMemoryOnExit();
				this.gameState = 103;
				// Code 1 advances to the next level and saves it; code 2 retries the current
				// level.
				if (this.transitionCode == 1)
				{
					this.screen.playSoundEvent(1);
					this.gameState = 103;
					++this.levelIndex;
					// After the third level the game resets to level 0 and opens menu state 9
					// through state 70.
					if (this.levelIndex == 3)
					{
						finishLevel();
						this.levelIndex = 0;
						this.pendingMenuState = 9;
						this.mainMenu = true;
						this.gameState = 70;
					}
					this.savedLevel = this.levelIndex;
					saveSettings();
				}
				else if (this.transitionCode == 2)
				{
					// On a retry in level 2, bossReached keeps the boss-area start if the player
					// had entered it.
					this.bossReached = this.bossArea;
					this.bullets = 50;
				}
				this.transitionCode = 0;
				break;
			}
			// Backgrounding or a fresh press of soft key -1 pauses: the menu opens with mainMenu
			// false, so choosing to go on resumes at 102.
			this.pausedByUser = false;
			this.mainMenu = false;
			this.gameState = 70;
			this.screen.onPause();
			System.gc();
			break;

		case 103:
			// States 103 and 104 reload the level through 101 without startLevel, so levelIndex,
			// bullets and bossReached are kept.
			this.screen.releaseMemoryLater();
			this.screen.enterMenuScreen(1);
			this.redrawNeeded = true;
			++this.gameState;
			break;

		case 104:
			this.screen.releaseMemoryAfterLoad();
			this.gameState = 101;
		}
	}

	public void startLevel()
	{
		// A new game starts at the last saved level, not always at level 0.
		this.levelIndex = this.savedLevel;
		this.worldRedrawNeeded = false;
		this.bossReached = false;
		this.bullets = 50;
		idleAction();
		this.screen.releaseMemory();
	}

	public void startGameplay()
	{
		loadLevelData();
		this.screen.setupLevel();
	}

	public void finishLevel()
	{
		this.worldRedrawNeeded = false;
		unloadLevel();
		this.screen.releaseMemoryOnExit();
		this.screen.releaseMemoryOnHide();
	}

	public boolean canAdvance()
	{
		handleSpecialKeys();
		updateEnemies();
		if (this.transitionCode != 0)
		{
			return true;
		}
		// worldRedrawNeeded is set only while play continues in the level.
		this.worldRedrawNeeded = true;
		return false;
	}

	public void idleAction()
	{
	}

	public void unloadLevel()
	{
		// Dropping every pool and the tile map lets the garbage collector reclaim them before the
		// next level loads.
		clearEnemyTable();
		clearChasers();
		resetBoss();
		clearActors();
		clearHitboxes();
		clearPickups();
		clearProjectiles();
		this.tileMap = null;
		System.gc();
	}

	public void loadLevelData()
	{
		System.gc();
		this.transitionCode = 0;
		this.bossArea = false;
		// levelSizes stores width then height per level.
		this.mapWidth = this.levelSizes[this.levelIndex * 2 + 0];
		this.mapHeight = this.levelSizes[this.levelIndex * 2 + 1];
		// Byte sizes of each level's tile file, and below, entry counts of its chunk index: 16x64,
		// 26x64 and 33x32 chunks.
		this.tileMap = new byte[new int[] { 11600, 11760, 8368 }[this.levelIndex]];
		loadBytes(this.tileMap, new StringBuffer().append("/Fase").append(this.levelIndex).append(".map").toString());
		this.tileIndex = new short[new int[] { 1024, 1664, 1056 }[this.levelIndex]];
		byte[] tileBytes = new byte[this.tileIndex.length * 2];
		loadBytes(tileBytes, new StringBuffer().append("/Fase").append(this.levelIndex).append(".tab").toString());
		for (int index = 0; index < this.tileIndex.length; index++)
		{
			// Index entries are big-endian 16-bit offsets into tileMap.
			this.tileIndex[index] = (short) (tileBytes[index * 2] << 8 | tileBytes[index * 2 + 1] & 0xFF);
		}
		int offset = 0;
		for (int j = 0; j < this.tileIndex.length; j++)
		{
			// Each entry of -1 is replaced in order by 0, 16, 32 and so on, so those chunks point
			// at consecutive 16-byte runs from the start of tileMap.
			if (this.tileIndex[j] == -1)
			{
				this.tileIndex[j] = (short) offset;
				offset += 16;
			}
		}
		// The pools and hitboxes must exist before spawnPlayer, because startStand reconfigures
		// slot hitboxB.
		initProjectiles();
		initPickups();
		initEnemyPool();
		initChasers();
		resetBoss();
		initActors();
		initHitboxes();
		// Spawn points are in pixels, tile times 12; y = -60 puts the player above the map so they
		// fall in.
		switch (this.levelIndex)
		{
		case 0:
			spawnPlayer(0 * 12, 2 * 12);
			break;

		case 1:
			spawnPlayer(14 * 12, -60);
			break;

		case 2:
			if (!this.bossReached)
			{
				spawnPlayer(4 * 12, -60);
				break;
			}
			// Once the boss area has been reached, level 2 restarts at column 479, just before the
			// arena at column 487.
			spawnPlayer(479 * 12, 16 * 12);
		}
		loadLevelObjects();
	}

	public void loadLevelObjects()
	{
		// Level objects are 3-byte records in archive entries 7, 8 and 9: a 16-bit column, then a
		// byte whose top two bits give the kind and low six bits the row.
		byte[] objectData = this.screen.readArchiveEntry(7 + this.levelIndex);
		for (int index = 0; index < objectData.length; index += 3)
		{
			// Top bits 11 place a Chaser in pixels; otherwise the top bits become the pickup mode
			// 0..2. Bytes 0x01, 0x2C, 0xC5 give a Chaser at column 300, row 5, that is (3600, 60).
			if ((objectData[index + 2] & 0xC0) == 192)
			{
				addChaser((objectData[index] << 8 | objectData[index + 1] & 0xFF) * 12,
						(objectData[index + 2] & 0x3F) * 12);
			}
			else
			{
				addPickup(objectData[index] << 8 | objectData[index + 1] & 0xFF, objectData[index + 2] & 0x3F,
						objectData[index + 2] >> 6 & 0x3);
			}
		}
		switch (this.levelIndex)
		{
		case 1:
			this.switchPressed = false;
			this.switchTimer = 15;
			// Sets two tiles, columns 406 and 408 on row 60, to tile value -51; checkLevelExit
			// clears them to 0 once the switch is struck.
			this.tileMap[this.tileIndex[60 * (this.mapWidth / 16) + 25] + 6] = -51;
			this.tileMap[this.tileIndex[60 * (this.mapWidth / 16) + 25] + 8] = -51;
			break;
		}
	}

	public void updateEnemies()
	{
		// Enemies compare their distance against nearestDist, so it is reset high before they run.
		// targetHit is cleared so only this tick's enemies can set it.
		this.nearestDist = 15000;
		this.targetHit = false;
		cullEnemies();
		cullChasers();
		updateBoss();
		cullActors();
		// The player is updated after all enemies, so updatePlayer and shoot see this tick's
		// target.
		updatePlayer();
		cullPickups();
		cullProjectiles();
		placeArms();
		checkLevelExit();
		this.focusHitTarget = null;
		// The timer is refilled by difficulty: 100, 75 or 50 ticks, and a quarter of that while
		// dashing is set. No spawns happen in the boss area. The spawn column lies just
		// off-screen on the side the player faces.
		if (!this.bossArea && this.spawnTimer > 0 && --this.spawnTimer == 0)
		{
			this.spawnTimer = new byte[] { 100, 75, 50 }[this.difficulty];
			if (this.dashing)
			{
				this.spawnTimer /= 4;
			}
			// Snaps the search start to the top of the player's tile row.
			int spawnY = this.playerY - this.playerY % 12;
			int spawnX = this.facingDir == 1 ? this.screen.cameraX + this.screen.viewWidth
					: this.screen.cameraX - 60;
			// One spawn in three searches upward up to five rows for a 60-px strip that has flag
			// 16 throughout and nothing solid below it. The others search downward up to ten rows
			// for floor with 60 px of free space above.
			if (nextRandom(3) == 0)
			{
				for (int attempt = 0; attempt < 5; attempt++)
				{
					if (tileMaskAnd(spawnX, spawnY, 59, 0, 16) != 0 && tileBlocked(spawnX, spawnY + 12, 59, 59, 3) == 0)
					{
						spawnEnemy(spawnX, spawnY + 12, this.facingDir * -1, 1);
						return;
					}
					spawnY -= 12;
				}
				// If no spot is found the spawn is skipped, but the timer has already been
				// refilled.
				return;
			}
			for (int attempt = 0; attempt < 10; attempt++)
			{
				if (tileMaskAnd(spawnX, spawnY, 59, 0, 3) != 0 && tileBlocked(spawnX, spawnY - 60, 59, 59, 3) == 0)
				{
					spawnEnemy(spawnX, spawnY, this.facingDir * -1, 0);
					return;
				}
				spawnY += 12;
			}
			return;
		}
	}

	public void checkLevelExit()
	{
		switch (this.levelIndex)
		{
		case 1:
			// The switch is a 24x24 box at tile (266, 53) that only the state-3 move can strike.
			if (playerHitsBox(266 * 12, 53 * 12, 24, 24))
			{
				this.switchPressed = true;
				this.tileMap[this.tileIndex[60 * (this.mapWidth / 16) + 25] + 6] = 0;
				this.tileMap[this.tileIndex[60 * (this.mapWidth / 16) + 25] + 8] = 0;
			}
			// After the press switchTimer counts up by one per tick from 15 and stops at 32.
			if (this.switchPressed && this.switchTimer < 32)
			{
				this.switchTimer++;
			}
			break;

		case 2:
			// Crossing column 487 in level 2 happens once: the enemy, chaser and pickup pools are
			// reset, which clears whatever was left, and the boss spawns.
			if (!this.bossArea && this.playerX > 487 * 12)
			{
				this.bossArea = true;
				initChasers();
				initEnemyPool();
				initPickups();
				this.screen.onResume();
				spawnBoss();
			}
			break;
		}
	}

	public int tileFlagAt(int x, int y, int mask)
	{
		// Coordinates are clamped into the map first, so points outside read the nearest edge
		// tile.
		if (y < 0)
		{
			y = 0;
		}
		else if (y >= this.mapHeight * 12)
		{
			y = (this.mapHeight - 1) * 12;
		}
		if (x < 0)
		{
			x = 0;
		}
		else if (x >= this.mapWidth * 12)
		{
			x = (this.mapWidth - 1) * 12;
		}
		// For x = 200, y = 30 and mapWidth 256: row 2, column 16, chunk 2 * 16 + 1 = 33, byte
		// tileIndex[33] + 0.
		return this.tileFlags[this.tileMap[this.tileIndex[y / 12 * (this.mapWidth / 16) + x / 12 / 16]
				+ (x / 12 & 0xF)] + 128] & mask;
	}

	public int tileBlocked(int x, int y, int w, int h, int mask)
	{
		// At the far edges the box collapses to the last row or column with size 1 instead of
		// reading past the map.
		if (y < 0)
		{
			y = 0;
		}
		else if (y + h >= this.mapHeight * 12)
		{
			y = (this.mapHeight - 1) * 12;
			h = 1;
		}
		if (x < 0)
		{
			x = 0;
		}
		else if (x + w >= this.mapWidth * 12)
		{
			x = (this.mapWidth - 1) * 12;
			w = 1;
		}
		int startCol = x / 12;
		// Spans count the extra cells covered, including the one holding x + w: x = 20 and w = 27
		// give column 1 and span 2, so columns 1 to 3.
		int colSpan = (x + w) / 12 - startCol;
		int startRow = y / 12;
		int rowSpan = (y + h) / 12 - startRow;
		int bits = 0;
		int rowBase = startRow * (this.mapWidth / 16);
		for (; rowSpan > -1; --rowSpan)
		{
			for (int col = colSpan; col > -1; --col)
			{
				bits |= this.tileFlags[this.tileMap[this.tileIndex[rowBase + (startCol + col) / 16]
						+ (startCol + col & 0xF)] + 128];
			}
			rowBase += this.mapWidth / 16;
		}
		// ORs the flags of every covered cell, so one matching cell is enough for a non-zero
		// result.
		return bits & mask;
	}

	public int tileMaskAnd(int x, int y, int w, int h, int mask)
	{
		if (y < 0)
		{
			y = 0;
		}
		else if (y + h >= this.mapHeight * 12)
		{
			y = (this.mapHeight - 1) * 12;
			h = 1;
		}
		if (x < 0)
		{
			x = 0;
		}
		else if (x + w >= this.mapWidth * 12)
		{
			x = (this.mapWidth - 1) * 12;
			w = 1;
		}
		int startCol = x / 12;
		int colSpan = (x + w) / 12 - startCol;
		int startRow = y / 12;
		int rowSpan = (y + h) / 12 - startRow;
		// Starts at all bits set and ANDs each cell, so the result keeps only the bits that every
		// covered cell shares.
		int bits = -1;
		int rowBase = startRow * (this.mapWidth / 16);
		for (; rowSpan > -1; --rowSpan)
		{
			for (int col = colSpan; col > -1; --col)
			{
				bits &= this.tileFlags[this.tileMap[this.tileIndex[rowBase + (startCol + col) / 16]
						+ (startCol + col & 0xF)] + 128];
			}
			rowBase += this.mapWidth / 16;
		}
		return bits & mask;
	}

	public int addProjectile(int slot, int x, int y, int group, int frames, int delay, int flags)
	{
		// A negative slot takes a free slot from the pool and returns -1 when all 16 are used; a
		// valid slot is reconfigured in place without using another.
		if (slot < 0)
		{
			if (this.projectileCount == 16)
			{
				return -1;
			}
			slot = this.projectileFreeList[this.projectileCount++];
			this.projectiles[slot] = new SpriteAnimation();
		}
		this.projectiles[slot].configure(x, y, group, frames, delay, flags);
		return slot;
	}

	public int restartProjectile(int slot, int group, int frames, int delay, int flags)
	{
		// Keeps the slot's current position and changes only its animation.
		return addProjectile(slot, this.projectiles[slot].originX, this.projectiles[slot].originY, group, frames, delay,
				flags);
	}

	public void initProjectiles()
	{
		this.projectileCount = 0;
		this.projectileFreeList = new int[16];
		this.projectiles = new SpriteAnimation[16];
		for (int index = 0; index < 16; index++)
		{
			this.projectileFreeList[index] = index;
		}
	}

	public int freeProjectile(int slot)
	{
		if (slot != -1)
		{
			// The slot stays in the live list with zeroed frameCount and loopsRemaining; -1 is
			// returned so callers can store it as their empty slot value.
			this.projectiles[slot].frameCount = 0;
			this.projectiles[slot].loopsRemaining = 0;
		}
		return -1;
	}

	public void clearProjectiles()
	{
		this.projectiles = null;
		this.projectileFreeList = null;
		this.projectileCount = 0;
	}

	public void cullProjectiles()
	{
		// Each live slot advances once; a slot whose advance returns true is released by
		// swap-remove.
		for (int index = 0; index < this.projectileCount; index++)
		{
			if (this.projectiles[this.projectileFreeList[index]].advance())
			{
				int slot = this.projectileFreeList[index];
				this.projectiles[slot] = null;
				// The last live entry takes the freed position and the freed slot moves into the
				// free part: live [4, 7, 2] with 7 done becomes [4, 2] with 7 free.
				this.projectileFreeList[index] = this.projectileFreeList[--this.projectileCount];
				this.projectileFreeList[this.projectileCount] = slot;
				// The swapped-in entry must be checked on this same pass.
				--index;
			}
		}
	}

	/**
	 * The pool is empty here, so these take slots 0, 1 and 2. hitboxB follows the player position,
	 * and placeArms places hitboxA and hitboxC relative to it. hitOffsets is indexed by
	 * direction + 1 and gives the left edge, middle and right edge (16, 30, 43) of the 28-pixel
	 * body that starts 16 px into the sprite.
	 */
	public void initHitboxes()
	{
		this.hitboxA = addProjectile(-1, 10, 10, 0, 1, 1, 34);
		this.hitboxB = addProjectile(-1, 10, 10, 0, 1, 1, 34);
		this.hitboxC = addProjectile(-1, 10, 10, 0, 1, 1, 34);
		this.hitOffsets[0] = 16;
		this.hitOffsets[1] = 30;
		this.hitOffsets[2] = 43;
	}

	public void clearHitboxes()
	{
		this.hitboxB = -1;
		this.hitboxA = -1;
		this.hitboxC = -1;
	}

	public void spawnPlayer(int x, int y)
	{
		this.playerX = x;
		this.playerY = y;
		this.health = 30;
		this.facingDir = 1;
		if (this.bullets < 50)
		{
			this.bullets = 50;
		}
		this.canShoot = true;
		this.splashSlot = -1;
		startStand();
	}

	public void updatePlayer()
	{
		// Angle from the player's aim point, 10 px below the top or 22 px while crouched, to the
		// target point; both x values carry the same +30.
		int angle = computeAngle(
				this.targetPixelY - (this.playerY + (this.playerState != 6 ? 10 : 22)),
				this.targetPixelX + 30 - (this.playerX + 30));
		// angle * 20 / 256 maps 0..255 to 0..19; angle 64 gives index 5 and aim level 4.
		byte slide = this.slideCurve[scaleValue(angle, 256, 20)];
		if (this.swingLevel > 0 && slide < this.swingLevel)
		{
			--this.swingLevel;
		}
		else if (this.swingLevel < 4 && slide > this.swingLevel)
		{
			++this.swingLevel;
		}
		// Shooting needs bullets and either a target in front or a flash still running from the
		// last shot.
		this.canShoot = this.bullets != 0 && (this.targetHit || this.leftHeld || this.rightHeld);
		// No shooting when the aim line lies within the lower 30 px of the body.
		if (rectsOverlap(this.playerX + 16, this.playerY + 30, 28, 30, this.targetPixelX + 30 - 30,
				this.targetPixelY, 60, 2))
		{
			this.canShoot = false;
		}
		updatePlayerState();
		// Keeps the 28-px body, which starts 16 px into the sprite, inside the map; 44 is 16 + 28.
		if (this.playerX + 16 < 0)
		{
			this.playerX = -16;
		}
		else if (this.playerX + 16 + 28 > this.mapWidth * 12)
		{
			this.playerX = this.mapWidth * 12 - 44;
		}
		if (this.bossArea && this.playerX < 487 * 12)
		{
			this.playerX = 487 * 12;
		}
		// Falling below the map in the last 20 columns of levels 0 and 1 advances the level;
		// anywhere else it plays a sound and retries.
		if (this.playerY > this.mapHeight * 12)
		{
			if (this.levelIndex < 2 && this.playerX > (this.mapWidth - 20) * 12)
			{
				this.transitionCode = 1;
			}
			else
			{
				this.screen.playSound(6, 1);
				this.transitionCode = 2;
			}
		}
		// hold is true while the body animation still has loops left, which lets trackSplash
		// replay the splash.
		this.splashSlot = trackSplash(this.playerX, this.playerY, 60, this.splashSlot,
				this.projectiles[this.hitboxB].loopsRemaining != 0);
	}

	public void placeArms()
	{
		// The body sprite follows the player each tick, shifted by animOffset during the state-3
		// move.
		this.projectiles[this.hitboxB].originX = this.playerX + this.animOffset;
		this.projectiles[this.hitboxB].originY = this.playerY;
		// Facing left selects frames 112 entries further on, and the arms copy that offset.
		this.projectiles[this.hitboxB].mirrorOffset = this.facingDir == 1 ? 0 : 112;
		if (!this.armsShown)
		{
			// Without arms both arm slots get imageGroup 15, the same value the dive blink
			// alternates with.
			this.projectiles[this.hitboxC].imageGroup = 15;
			this.projectiles[this.hitboxA].imageGroup = 15;
		}
		else
		{
			this.projectiles[this.hitboxC].imageGroup = 0;
			this.projectiles[this.hitboxA].imageGroup = 0;
			this.projectiles[this.hitboxC].mirrorOffset = this.projectiles[this.hitboxB].mirrorOffset;
			this.projectiles[this.hitboxA].mirrorOffset = this.projectiles[this.hitboxB].mirrorOffset;
			if (!this.canShoot)
			{
				// Without a shot the arms follow the body frame: front arm 7 frames on, back arm
				// 14 frames on from the body sheet.
				this.projectiles[this.hitboxC].sheetIndex = this.projectiles[this.hitboxB].sheetIndex + 7
						+ this.projectiles[this.hitboxB].currentFrame;
				this.projectiles[this.hitboxA].sheetIndex = this.projectiles[this.hitboxB].sheetIndex + 14
						+ this.projectiles[this.hitboxB].currentFrame;
				this.projectiles[this.hitboxC].originX = this.playerX + this.animOffset;
				this.projectiles[this.hitboxC].originY = this.playerY;
				this.projectiles[this.hitboxA].originX = this.playerX + this.animOffset;
				this.projectiles[this.hitboxA].originY = this.playerY;
			}
			else
			{
				// When aiming, the arm frame comes from swingLevel; the extra 14 picks the firing
				// frame for the arm whose flash flag is set.
				this.projectiles[this.hitboxC].sheetIndex = 84 + this.wallJumpDirs[this.swingLevel]
						+ (this.rightHeld ? 14 : 0);
				this.projectiles[this.hitboxA].sheetIndex = 91 + this.wallJumpDirs[this.swingLevel]
						+ (this.leftHeld ? 14 : 0);
				// Anchor tables hold 6 values per frame, x at +0 and y at +1, and are taken
				// relative to frame 0.
				int frameIndex = (this.animCode + this.projectiles[this.hitboxB].currentFrame) * 6;
				// During the dash the front arm shifts 3 px toward the facing side.
				int handOffset = this.playerState != 4 ? 0 : 3;
				if (this.facingDir == 1)
				{
					this.projectiles[this.hitboxC].originX = this.screen.frontArmAnchors[frameIndex]
							- this.screen.frontArmAnchors[0] + this.playerX + this.animOffset + handOffset;
					this.projectiles[this.hitboxA].originX = this.screen.backArmAnchors[frameIndex]
							- this.screen.backArmAnchors[0] + this.playerX + this.animOffset;
				}
				else
				{
					// Facing left reverses the anchor differences to mirror the arms around the
					// body.
					this.projectiles[this.hitboxC].originX = this.screen.frontArmAnchors[0]
							- this.screen.frontArmAnchors[frameIndex] + this.playerX + this.animOffset - handOffset;
					this.projectiles[this.hitboxA].originX = this.screen.backArmAnchors[0]
							- this.screen.backArmAnchors[frameIndex] + this.playerX + this.animOffset;
				}
				this.projectiles[this.hitboxC].originY = this.screen.frontArmAnchors[frameIndex + 1]
						- this.screen.frontArmAnchors[1] + this.playerY - 16;
				this.projectiles[this.hitboxA].originY = this.screen.backArmAnchors[frameIndex + 1]
						- this.screen.backArmAnchors[1] + this.playerY - 16;
			}
		}
		// leftHeld or rightHeld, set by shoot, lasts the three ticks of flashTimer.
		if ((this.leftHeld || this.rightHeld) && this.flashTimer > 0 && --this.flashTimer == 0)
		{
			this.leftHeld = false;
			this.rightHeld = false;
		}
	}

	public boolean onStrikeFrame()
	{
		if (this.playerState == 3)
		{
			// Compares the body's current frame against each entry of strikeFrames.
			for (int index = 0; index < this.strikeFrames.length; index++)
			{
				if (this.strikeFrames[index] == this.projectiles[this.hitboxB].currentFrame)
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * True only during state 3 on one of the strikeFrames frames. The test box is 20x60 in front of
	 * the player: at x+40 facing right, at x facing left.
	 */
	public boolean playerHitsBox(int x, int y, int w, int h)
	{
		if (this.playerState == 3 && onStrikeFrame() && this.playerState < 10 && rectsOverlap(x, y, w, h,
				this.playerX + (this.facingDir != 1 ? 0 : 40), this.playerY, 20, 60))
		{
			return true;
		}
		return false;
	}

	public void updatePlayerState()
	{
		// Enemy code treats playerState 10 or above as untouchable; values with no case leave the
		// player frozen.
		switch (this.playerState)
		{
		case 0:
			stand();
			break;

		case 1:
			jumpAscent();
			break;

		case 2:
			fallStep();
			break;

		case 3:
			strikeStep();
			break;

		case 4:
			dashStep();
			break;

		case 5:
			slideStep();
			break;

		case 6:
			crouchStep();
			break;

		case 80:
			deathStep();
			break;
		}
	}

	public boolean isAirborne()
	{
		// Tests a line one pixel below the feet across the body width for floor flags.
		return tileBlocked(this.playerX + 16, this.playerY + 60, 27, 0, 3) == 0;
	}

	public boolean canStep(int dx)
	{
		// Tests the body box shifted by dx against walls only.
		return tileBlocked(this.playerX + 16 + dx, this.playerY + 1, 27, 58, 1) == 0;
	}

	public void startStand()
	{
		// Snaps the feet to a tile top: playerY 100 gives (160 / 12) * 12 - 60 = 96.
		this.playerY = (this.playerY + 60) / 12 * 12 - 60;
		addProjectile(this.hitboxB, this.playerX, this.playerY, 0, 7, 1, 33);
		this.armsShown = true;
		this.animOffset = 0;
		this.animCode = 0;
		// Starting at 10 lets a fresh press toward the facing side on the next tick count as a
		// double tap.
		this.tapTicks = 10;
		this.dashing = false;
		this.playerState = 0;
	}

	public void stand()
	{
		// Checks run in priority order: dash key, strike, crouch, falling, jump, then walking.
		if (this.rawKeys == 10 && this.rawKeys != this.prevKeys)
		{
			startDash();
			return;
		}
		if (this.rawFire > 0 && this.rawFire != this.prevFire)
		{
			startStrike();
			return;
		}
		if (this.rawAction == 1 && this.rawAction != this.prevAction)
		{
			startCrouch();
			return;
		}
		if (isAirborne())
		{
			startFalling();
			return;
		}
		if (this.rawAction == -1 && this.rawAction != this.prevAction)
		{
			startJump(0);
			return;
		}
		// A second press toward the facing side within 10 ticks of the previous press calls
		// startDash(). tapTicks counts up to 20 from each new press.
		if (this.rawDir != 0 && this.prevDir == 0)
		{
			if (this.rawDir == this.facingDir && this.tapTicks <= 10)
			{
				startDash();
				return;
			}
			this.tapTicks = 0;
		}
		if (this.tapTicks < 20)
		{
			++this.tapTicks;
		}
		// Walking moves 3 px per tick.
		int step = this.rawDir * 3;
		if (this.rawDir == 0)
		{
			// With no direction held the walk animation is parked on frame 0.
			this.projectiles[this.hitboxB].currentFrame = 0;
			this.projectiles[this.hitboxB].loopsRemaining = 0;
		}
		else if (tileBlocked(this.playerX + this.hitOffsets[this.rawDir + 1] + step, this.playerY + 1, 0, 58, 1) == 0)
		{
			this.playerX += step;
			this.facingDir = this.rawDir;
			this.projectiles[this.hitboxB].loopsRemaining = 1;
		}
		else if (tileBlocked(this.playerX + this.hitOffsets[this.rawDir + 1] + step, this.playerY + 1 - 12, 0, 58,
				1) == 0)
		{
			this.playerY -= 12;
			this.playerX += step;
			this.facingDir = this.rawDir;
			this.projectiles[this.hitboxB].loopsRemaining = 1;
		}
	}

	public void startDash()
	{
		addProjectile(this.hitboxB, this.playerX, this.playerY, 21, 6, 1, 1);
		this.armsShown = true;
		this.animOffset = 0;
		this.animCode = 7;
		this.dashing = true;
		this.playerState = 4;
	}

	public void dashStep()
	{
		// Shooting needs canShoot here, so a fire press without a target does nothing while
		// dashing.
		if (this.canShoot && this.rawFire > 0 && this.rawFire != this.prevFire)
		{
			shoot();
			return;
		}
		if (this.rawAction == 1 && this.rawAction != this.prevAction)
		{
			startCrouch();
			return;
		}
		if (isAirborne())
		{
			startFalling();
			return;
		}
		if (this.rawAction == -1 && this.rawAction != this.prevAction)
		{
			startJump(0);
			return;
		}
		// Any fresh direction press ends the dash.
		if (this.rawDir != 0 && this.prevDir == 0)
		{
			startStand();
			return;
		}
		// Dashing moves 6 px per tick in the facing direction, steps up one tile where possible,
		// and stops at a wall.
		int step = this.facingDir * 6;
		if (tileBlocked(this.playerX + this.hitOffsets[this.facingDir + 1] + step, this.playerY + 1, 0, 58, 1) == 0)
		{
			this.playerX += step;
			return;
		}
		if (tileBlocked(this.playerX + this.hitOffsets[this.facingDir + 1] + step, this.playerY + 1 - 12, 0, 58, 1) == 0)
		{
			this.playerY -= 12;
			this.playerX += step;
			return;
		}
		startStand();
	}

	/**
	 * jumpCurveLow rises 72 px over 18 ticks; jumpCurveHigh rises 139 px over 23 ticks. stepIndex 0
	 * waits for body frame 1 before moving, and kind 1 skips that wait.
	 */
	public void startJump(int kind)
	{
		this.jumpTable = kind == 0 ? this.jumpCurveLow : this.jumpCurveHigh;
		addProjectile(this.hitboxB, this.playerX, this.playerY, 63, 2, 1, 2);
		this.armsShown = true;
		this.animOffset = 0;
		this.animCode = 14;
		this.tickCounter = 0;
		this.stepIndex = kind;
		this.playerState = 1;
	}

	public void jumpAscent()
	{
		if (this.canShoot && this.rawFire > 0 && this.rawFire != this.prevFire)
		{
			shoot();
			return;
		}
		switch (this.stepIndex)
		{
		// Waits for body frame 1 before the rise starts.
		case 0:
			if (this.projectiles[this.hitboxB].currentFrame == 1)
			{
				++this.stepIndex;
			}
			break;

		case 1:
			// Air control moves 3 px toward the held direction, testing only below the top 24 px
			// of the body.
			if (!this.dashing)
			{
				int step = this.rawDir * 3;
				if (this.rawDir != 0 && tileBlocked(this.playerX + this.hitOffsets[this.rawDir + 1] + step,
						this.playerY + 1 + 12 * 2, 0, 59 - 12 * 2 - 1, 1) == 0)
				{
					this.playerX += step;
					this.facingDir = this.rawDir;
				}
			}
			else
			{
				// A dashing jump keeps moving 6 px per tick without input.
				int step = this.facingDir * 3;
				if (tileBlocked(this.playerX + this.hitOffsets[this.facingDir + 1] + step * 2,
						this.playerY + 1 + 12 * 2, 27, 59 - 12 * 2 - 1, 1) == 0)
				{
					this.playerX += step * 2;
				}
			}
			// Rises by the jump table, -10 px on the first tick of the low jump; running out of
			// table ends the rise.
			this.playerY += this.jumpTable[this.tickCounter];
			if (++this.tickCounter == this.jumpTable.length)
			{
				startFalling();
				return;
			}
			// Hitting a ceiling 24 px below the sprite top ends the rise early.
			if (tileBlocked(this.playerX + 16, this.playerY + 1 + 12 * 2, 27, 0, 1) != 0)
			{
				startFalling();
				return;
			}
			break;
		}
	}

	public void startFalling()
	{
		addProjectile(this.hitboxB, this.playerX, this.playerY, 65, 3, 1, 34);
		this.armsShown = true;
		this.animOffset = 0;
		this.animCode = 16;
		this.stepIndex = 0;
		this.ropeStep = 0;
		this.playerState = 2;
	}

	public void fallStep()
	{
		if (this.canShoot && this.rawFire > 0 && this.rawFire != this.prevFire)
		{
			shoot();
			return;
		}
		switch (this.stepIndex)
		{
		case 0:
			// Air control while falling is the same as in jumpAscent, but a blocked dash clears
			// dashing so rawDir steers from then on.
			if (!this.dashing)
			{
				int step = this.rawDir * 3;
				if (this.rawDir != 0 && tileBlocked(this.playerX + this.hitOffsets[this.rawDir + 1] + step,
						this.playerY + 1 + 12 * 2, 0, 59 - 12 * 2 - 1, 1) == 0)
				{
					this.playerX += step;
					this.facingDir = this.rawDir;
				}
			}
			else
			{
				int step = this.facingDir * 3;
				if (tileBlocked(this.playerX + this.hitOffsets[this.facingDir + 1] + step * 2,
						this.playerY + 1 + 12 * 2, 27, 59 - 12 * 2 - 1, 1) == 0)
				{
					this.playerX += step * 2;
				}
				else
				{
					this.dashing = false;
				}
			}
			// Fall speed grows by walkCurve and stays at 9 px per tick once the index sticks at
			// the end.
			this.playerY += this.walkCurve[this.ropeStep];
			if (++this.ropeStep == this.walkCurve.length)
			{
				--this.ropeStep;
			}
			if (!isAirborne())
			{
				this.playerY = (this.playerY + 60) / 12 * 12 - 60;
				// A landing within the first eight ticks (at most 29 px fallen) returns straight
				// to standing or dashing. A longer fall first plays two landing loops in stepIndex
				// 1.
				if (this.ropeStep < this.walkCurve.length - 1)
				{
					if (this.dashing)
					{
						startDash();
					}
					else
					{
						startStand();
					}
					return;
				}
				this.projectiles[this.hitboxB].loopsRemaining = 2;
				++this.stepIndex;
			}
			break;

		case 1:
			// After a long fall the player stands once the two landing loops finish.
			if (this.projectiles[this.hitboxB].loopsRemaining == 0
					&& this.projectiles[this.hitboxB].ticksUntilStep == 0)
			{
				startStand();
			}
			break;
		}
	}

	/**
	 * While bullets > 0 and canShoot is set, this calls shoot instead of starting the move.
	 */
	public void startStrike()
	{
		if (this.bullets > 0 && this.canShoot)
		{
			shoot();
			return;
		}
		// Uses body group 42 with 15 frames over 4 loops; the arms are hidden for the move.
		addProjectile(this.hitboxB, this.playerX, this.playerY, 42, 15, 1, 2);
		this.armsShown = false;
		// Shifts the sprite 11 px toward the facing side.
		this.animOffset = this.facingDir * 11;
		this.projectiles[this.hitboxB].loopsRemaining = 4;
		this.queuedStrikes = 0;
		this.strikeLanded = false;
		this.stepIndex = 0;
		this.playerState = 3;
	}

	public void strikeStep()
	{
		// Extra fresh presses of soft key 2 queue follow-ups of 2, 4 and 5 loops, at most three.
		// The move ends when none is queued or when strikeLanded is set.
		if (this.screen.active && this.rawFire == 2 && this.rawFire != this.prevFire)
		{
			++this.queuedStrikes;
		}
		if (this.projectiles[this.hitboxB].loopsRemaining == 0
				&& this.projectiles[this.hitboxB].ticksUntilStep == 0)
		{
			if (this.queuedStrikes == 0 || this.stepIndex == 3)
			{
				startStand();
				return;
			}
			// Follow-ups take 2, 4 and 5 loops in order; stepIndex 3 means all three are used.
			this.projectiles[this.hitboxB].loopsRemaining = new byte[] { 2, 4, 5 }[this.stepIndex++];
			--this.queuedStrikes;
		}
		// A landed strike ends the move at the next frame boundary, even with loops left.
		if (this.strikeLanded && this.projectiles[this.hitboxB].ticksUntilStep == 0)
		{
			startStand();
			return;
		}
	}

	/**
	 * Marks the nearest targeted enemy as hurt. With no such enemy it sets fireRequested, which
	 * updateBoss counts as a hit on the boss. Each call costs one bullet, and at 0 canShoot is
	 * cleared.
	 */
	public void shoot()
	{
		if (this.focusHitTarget != null)
		{
			if (this.focusHitTarget instanceof Chaser)
			{
				((Chaser) this.focusHitTarget).hurt = true;
			}
			else if (this.focusHitTarget instanceof Patroller)
			{
				((Patroller) this.focusHitTarget).hurt = true;
			}
		}
		else
		{
			this.fireRequested = true;
		}
		// The shot that empties the last bullet plays no sound and shows no flash.
		if (--this.bullets <= 0)
		{
			this.bullets = 0;
			this.canShoot = false;
			return;
		}
		this.screen.playSound(0, 1);
		// flashBits flips between 0 and all bits set, so the flash alternates arms: right on the
		// first shot, left on the second.
		this.flashBits ^= 0xFFFFFFFF;
		this.flashTimer = 3;
		if (this.flashBits == 0)
		{
			this.leftHeld = true;
		}
		else
		{
			this.rightHeld = true;
		}
	}

	/**
	 * Pushes the player away from facing and costs one health. Ignored while invulnerable or while
	 * playerState is 70 or more. Running out of health calls die instead.
	 */
	public void hurtPlayer(int facing)
	{
		if (this.invulnerable || this.playerState >= 70)
		{
			return;
		}
		this.facingDir = facing;
		if (--this.health <= 0)
		{
			die();
			return;
		}
		this.screen.vibrate(75);
		addProjectile(this.hitboxB, this.playerX, this.playerY, 57, 1, 1, 34);
		this.armsShown = false;
		this.animOffset = 0;
		this.animCode = 57;
		this.curveIndex = 0;
		// State 5 is knockback, run by slideStep.
		this.playerState = 5;
	}

	public void slideStep()
	{
		// Pushes the player 21 px away from facingDir over six ticks, only where walls allow.
		int step = this.swayCurve[this.curveIndex] * (this.facingDir * -1);
		if (canStep(step))
		{
			this.playerX += step;
		}
		if (++this.curveIndex == this.swayCurve.length)
		{
			startStand();
		}
	}

	public void startCrouch()
	{
		this.dashing = false;
		// The crouch animation, group 66, uses 2 frames with delay 2.
		addProjectile(this.hitboxB, this.playerX, this.playerY, 66, 2, 2, 2);
		this.armsShown = true;
		this.animOffset = 0;
		this.animCode = 17;
		this.idleCounter = 0;
		this.playerState = 6;
	}

	public void crouchStep()
	{
		// Holding down through the twelfth consecutive tick starts the high jump.
		if (this.rawAction == 1)
		{
			if (this.idleCounter++ > 10)
			{
				startJump(1);
				return;
			}
		}
		else
		{
			this.idleCounter = 0;
		}
		// Up, or a fresh press toward the facing side, stands the player back up.
		if (this.rawAction == -1 || this.rawDir != this.prevDir && this.rawDir == this.facingDir)
		{
			startStand();
			return;
		}
		if (this.rawFire > 0 && this.rawFire != this.prevFire)
		{
			startStrike();
			return;
		}
		// Pressing away from the facing side turns without moving.
		if (this.rawDir == this.facingDir * -1)
		{
			this.facingDir *= -1;
		}
		// A fresh down press drops through the floor only where the floor under the feet has no
		// wall bit (value 1).
		if (this.rawAction == 1 && this.rawAction != this.prevAction
				&& tileBlocked(this.playerX + 16, this.playerY + 60, 27, 0, 1) == 0)
		{
			this.playerY += 12;
			startFalling();
			return;
		}
	}

	public void die()
	{
		// State 80 is above 70, so hurtPlayer ignores further hits while dying.
		this.screen.playSound(6, 1);
		addProjectile(this.hitboxB, this.playerX, this.playerY, 57, 4, 1, 34);
		this.projectiles[this.hitboxB].loopsRemaining = 1;
		this.armsShown = false;
		this.animOffset = 0;
		this.curveIndex = 0;
		this.shakeStep = 0;
		this.stepIndex = 0;
		this.playerState = 80;
	}

	public void deathStep()
	{
		switch (this.stepIndex)
		{
		// Vibrates each tick until the body animation reports loops or a pending step, then starts
		// one more loop and moves on.
		case 0:
			this.screen.vibrate(400);
			if (this.projectiles[this.hitboxB].loopsRemaining != 0
					|| this.projectiles[this.hitboxB].ticksUntilStep != 0)
			{
				this.projectiles[this.hitboxB].loopsRemaining = 1;
				++this.stepIndex;
			}
			break;

		case 1:
			// The body is pushed back by swayCurve and arcs up then down by fallCurve, both
			// indices sticking at their last entry.
			int step = this.swayCurve[this.curveIndex] * (this.facingDir * -1);
			if (canStep(step))
			{
				this.playerX += step;
			}
			if (++this.curveIndex == this.swayCurve.length)
			{
				--this.curveIndex;
			}
			this.playerY += this.fallCurve[this.shakeStep];
			if (++this.shakeStep == this.fallCurve.length)
			{
				--this.shakeStep;
			}
			// At step 10 the body animation plays one more loop.
			if (this.shakeStep == 10)
			{
				this.projectiles[this.hitboxB].loopsRemaining = 1;
			}
			if (this.shakeStep > 10 && tileBlocked(this.playerX + 16, this.playerY + 36, 28, 0, 3) != 0)
			{
				this.playerY = (this.playerY + 36) / 12 * 12 - 36;
				this.playerY -= 24;
				this.projectiles[this.hitboxB].loopsRemaining = 1;
				++this.stepIndex;
				this.stateCounter = 0;
			}
			break;

		case 2:
			// 51 ticks after landing, code 2 makes tick retry the level.
			if (++this.stateCounter > 50)
			{
				this.transitionCode = 2;
			}
			break;
		}
	}

	public int trackSplash(int x, int y, int w, int slot, boolean hold)
	{
		// Splashes exist only in level 2, where screen.rowBounds gives a row value per column,
		// stored every second entry.
		if (this.levelIndex == 2)
		{
			// col is the centre column times 2; top is the row above y, and bottom lies w / 12
			// rows below it, 5 rows for a width of 60.
			int col = (x + w / 2) / 12 * 2;
			int top = y / 12 - 1;
			int bottom = top + w / 12;
			// A splash shows only while that column's row value lies strictly between top and
			// bottom.
			if (this.screen.rowBounds[col] != 0 && top < this.screen.rowBounds[col]
					&& bottom > this.screen.rowBounds[col])
			{
				if (slot == -1)
				{
					// A new splash starts at (0, 0) and is placed from the next call; if the pool
					// is full the slot stays -1 and a later call tries again.
					slot = addProjectile(-1, 0, 0, 0, 6, 2, 770);
				}
				else
				{
					if (this.projectiles[slot].loopsRemaining == 0 && hold)
					{
						restartProjectile(slot, 3, 3, 2, 770);
					}
					this.projectiles[slot].originX = x + w / 2 - 20;
					this.projectiles[slot].originY = this.screen.rowBounds[col] * 12 + 4;
				}
			}
			else if (slot != -1)
			{
				// On leaving, the splash is restarted with group 0, 6 frames and flags 768, and
				// the slot is given up.
				restartProjectile(slot, 0, 6, 2, 768);
				slot = -1;
			}
		}
		return slot;
	}

	public int spawnEnemy(int x, int y, int facing, int mode)
	{
		if (this.enemyCount == 3)
		{
			return -1;
		}
		int adjustedY;
		if (mode == 0)
		{
			// Mode 0 puts the 60-px sprite on top of the found tile row: y = 300 gives 300 - (0 +
			// 60) = 240. Mode 1 only snaps to the row.
			adjustedY = y - (y % 12 + 60);
		}
		else
		{
			adjustedY = y - y % 12;
		}
		int enemy = this.enemyFreeList[this.enemyCount++];
		this.enemies[enemy] = new Patroller();
		this.enemies[enemy].originX = x;
		this.enemies[enemy].originY = adjustedY;
		this.enemies[enemy].facing = facing;
		// Half the walkers are alerted and hop once when the player comes within 8 tiles.
		this.enemies[enemy].alerted = nextRandom(2) == 0;
		if (mode == 0)
		{
			this.enemies[enemy].startWalk();
		}
		else
		{
			this.enemies[enemy].startChase();
		}
		return enemy;
	}

	public void initEnemyPool()
	{
		this.enemyCount = 0;
		this.enemyFreeList = new int[3];
		this.enemies = new Patroller[3];
		for (int index = 0; index < 3; index++)
		{
			this.enemyFreeList[index] = index;
		}
	}

	public void removeEnemy(int index)
	{
		// index is a position in the live list, not a pool slot.
		int enemy = this.enemyFreeList[index];
		this.enemies[enemy] = null;
		this.enemyFreeList[index] = this.enemyFreeList[--this.enemyCount];
		this.enemyFreeList[this.enemyCount] = enemy;
	}

	public void clearEnemyTable()
	{
		this.enemyFreeList = null;
		this.enemies = null;
		this.enemyCount = 0;
	}

	public void cullEnemies()
	{
		// Same swap-remove as cullProjectiles; a Patroller is removed once its advance returns
		// true.
		for (int index = 0; index < this.enemyCount; index++)
		{
			if (this.enemies[this.enemyFreeList[index]].advance())
			{
				int enemy = this.enemyFreeList[index];
				this.enemies[enemy] = null;
				this.enemyFreeList[index] = this.enemyFreeList[--this.enemyCount];
				this.enemyFreeList[this.enemyCount] = enemy;
				--index;
			}
		}
	}

	public int addChaser(int x, int y)
	{
		if (this.chaserCount == 16)
		{
			return -1;
		}
		// Snaps to the row and sets the 66-px sprite on top of it: row 10 gives 120 - 66 = 54.
		int adjustedY = y - (y % 12 + 66);
		int slot = this.chaserFreeList[this.chaserCount++];
		this.chasers[slot] = new Chaser();
		this.chasers[slot].originX = x;
		this.chasers[slot].originY = adjustedY;
		this.chasers[slot].startIdle();
		return slot;
	}

	public void initChasers()
	{
		this.chaserCount = 0;
		this.chaserFreeList = new int[16];
		this.chasers = new Chaser[16];
		for (int index = 0; index < 16; index++)
		{
			this.chaserFreeList[index] = index;
		}
	}

	public void removeChaser(int index)
	{
		int chaser = this.chaserFreeList[index];
		this.chasers[chaser] = null;
		this.chaserFreeList[index] = this.chaserFreeList[--this.chaserCount];
		this.chaserFreeList[this.chaserCount] = chaser;
	}

	public void clearChasers()
	{
		this.chaserFreeList = null;
		this.chasers = null;
		this.chaserCount = 0;
	}

	public void cullChasers()
	{
		for (int index = 0; index < this.chaserCount; index++)
		{
			if (this.chasers[this.chaserFreeList[index]].advance())
			{
				int chaser = this.chaserFreeList[index];
				this.chasers[chaser] = null;
				this.chaserFreeList[index] = this.chaserFreeList[--this.chaserCount];
				this.chaserFreeList[this.chaserCount] = chaser;
				--index;
			}
		}
	}

	public void showIntro()
	{
		this.menuPhase = 0;
		this.screen.releaseMemoryLater();
	}

	public void endLoading()
	{
		this.screen.releaseMemoryAfterLoad();
		this.redrawNeeded = false;
	}

	public void enterMenu()
	{
		this.menuPhase = 0;
		this.fadeStep = 0;
		this.scoreDisplay = 0;
		this.hudTimer = 0;
		// The HUD text starts at the right screen edge and runs 215 px further.
		this.hudStartX = this.screen.screenWidth;
		this.hudLimitX = this.hudStartX + 215;
		// pendingMenuState is used once, then reset to the plain menu.
		this.screen.enterMenuScreen(this.pendingMenuState);
		this.pendingMenuState = 0;
		this.redrawNeeded = true;
	}

	/**
	 * Returns true once menuPhase is 2. Menu input is edge-triggered. Phase 1 becomes 2 with one
	 * more redraw before a later call reports done.
	 */
	public boolean handleMenus()
	{
		// Menu input is a direction change or a fresh soft-key press above 0; applyMenuChoice runs
		// only when handleMenuInput returns true.
		if (this.screen.handleMenuInput(this.rawAction != this.prevAction ? this.rawAction : 0,
				this.rawFire > 0 && this.prevFire != this.rawFire))
		{
			this.screen.applyMenuChoice();
		}
		// dialogTimer counts down to a follow-up screen: state 7 after a win, otherwise the main
		// menu.
		if (this.dialogTimer > 0 && --this.dialogTimer == 0)
		{
			if (this.gameWon)
			{
				this.screen.setMenuState(7);
			}
			else
			{
				this.mainMenu = true;
				this.screen.setMenuState(0);
			}
		}
		if (this.menuPhase == 2)
		{
			return true;
		}
		if (this.menuPhase == 1)
		{
			this.menuPhase = 2;
			this.screen.setMenuState(1);
			this.redrawNeeded = true;
		}
		if (this.screen.menuMode == 2 || this.screen.menuDirty)
		{
			this.screen.menuDirty = false;
			this.redrawNeeded = true;
		}
		return false;
	}

	public int addPickup(int x, int y, int mode)
	{
		// Capacity is 48; x and y are tile units and mode is 0..2.
		if (this.pickupCount == 48)
		{
			return -1;
		}
		this.pickups[this.pickupCount] = new short[3];
		this.pickups[this.pickupCount][0] = (short) x;
		this.pickups[this.pickupCount][1] = (short) y;
		this.pickups[this.pickupCount][2] = (short) mode;
		return this.pickupCount++;
	}

	/**
	 * Mode 0 refills health to 30, mode 1 adds 10 up to 30, and mode 2 adds 10 bullets up to 999.
	 * Returning true makes cullPickups remove the box.
	 */
	public boolean collectPickup(short[] box)
	{
		// Each box is one 12-px tile, tested against the 28x59 body.
		if (rectsOverlap(this.playerX + 16, this.playerY + 1, 28, 59, box[0] * 12, box[1] * 12, 12, 12))
		{
			this.screen.playSound(7, 1);
			switch (box[2])
			{
			case 0:
				this.health = 30;
				break;

			case 1:
				this.health += 10;
				if (this.health > 30)
				{
					this.health = 30;
				}
				break;

			case 2:
				this.bullets += 10;
				if (this.bullets > 999)
				{
					this.bullets = 999;
				}
				break;
			}
			return true;
		}
		return false;
	}

	public void initPickups()
	{
		this.pickupCount = 0;
		this.pickups = new short[48][];
		this.pickupSlots = new int[48];
		for (int index = 0; index < 48; index++)
		{
			this.pickupSlots[index] = index;
		}
	}

	public void clearPickups()
	{
		this.pickupSlots = null;
		this.pickups = null;
		this.pickupCount = 0;
	}

	/**
	 * Same swap-remove as cullProjectiles, through pickupSlots.
	 */
	public void cullPickups()
	{
		for (int index = 0; index < this.pickupCount; index++)
		{
			if (collectPickup(this.pickups[this.pickupSlots[index]]))
			{
				int slot = this.pickupSlots[index];
				this.pickups[slot] = null;
				this.pickupSlots[index] = this.pickupSlots[--this.pickupCount];
				this.pickupSlots[this.pickupCount] = slot;
				--index;
			}
		}
	}

	public void resetBoss()
	{
		// -1 in bossSlot makes updateBoss return at once.
		this.bossSlot = -1;
		this.focusActor = null;
		this.bossTrackSlot = -1;
	}

	/**
	 * The boss lives in the projectile slot held by bossSlot. bossHealth counts remaining hits
	 * down from 100.
	 */
	public void spawnBoss()
	{
		// Places the boss so that its centre, 50 px in, stands at column 514 and its 80-px height
		// ends on row 22.
		this.bossSlot = addProjectile(this.bossSlot, 514 * 12 - 50, 22 * 12 - 80, 0, 1, 2, 1025);
		this.bossFacing = -1;
		this.quakeX = 0;
		this.bossHealth = 100;
		this.fireRequested = false;
		startBossIdle();
	}

	public void updateBoss()
	{
		if (this.bossSlot == -1)
		{
			return;
		}
		// focusActor is refreshed each tick and is the boss sprite for every boss method.
		this.focusActor = this.projectiles[this.bossSlot];
		if (this.bossMode < 80)
		{
			// A hit is the state-3 move overlapping the boss, or shoot with no other target.
			// Each hit removes one of bossHealth, never going below 0.
			if (this.fireRequested || playerHitsBox(this.focusActor.originX + 30, this.focusActor.originY + 20, 40, 60))
			{
				this.fireRequested = false;
				if (--this.bossHealth < 0)
				{
					this.bossHealth = 0;
				}
				// In phase 3 a hit landed with no bullets left ends the rage early.
				if (this.bossPhase == 3 && this.bullets == 0)
				{
					this.rageOver = true;
				}
			}
			// When the boss is on screen in front of the player, its centre becomes the aim point.
			// nearestDist and focusHitTarget are left alone, so a shot still goes to an enemy
			// picked earlier in the tick.
			if (rectsOverlap(this.focusActor.originX, this.focusActor.originY, 100, 80, this.screen.cameraX,
					this.screen.cameraY, this.screen.viewWidth, this.screen.viewHeight)
					&& (this.facingDir == 1 && this.focusActor.originX - this.playerX > 0
							|| this.facingDir == -1 && this.focusActor.originX - this.playerX < 0))
			{
				this.targetHit = true;
				this.targetPixelX = this.focusActor.originX + 50;
				this.targetPixelY = this.focusActor.originY + 40;
			}
		}
		// The boss has its own splash tracker, 100 px wide.
		this.bossTrackSlot = trackSplash(this.focusActor.originX, this.focusActor.originY, 100, this.bossTrackSlot,
				true);
		// Modes: 0 rage or final fall, 1 jump, 2 strike, 3 idle.
		switch (this.bossMode)
		{
		case 0:
			bossRage();
			break;

		case 1:
			bossWalk();
			break;

		case 2:
			bossStrike();
			break;

		case 3:
			bossIdle();
			break;
		}
		// Once the falling boss is 50 px past the map bottom, the level is finished.
		if (this.focusActor.originY - 50 > this.mapHeight * 12)
		{
			this.transitionCode = 1;
		}
		this.focusActor.mirrorOffset = this.bossFacing == 1 ? 0 : 8;
	}

	public void chooseBossMove(int nextPhase)
	{
		// In phases before 3, a player whose body centre line lies in the 50x36 box in front of
		// the boss is struck; if it lies in the box behind, the boss turns first.
		if (this.bossPhase < 3 && this.playerState < 10 && rectsOverlap(
				this.focusActor.originX + (this.bossFacing != 1 ? 0 : 50), this.focusActor.originY + 20, 50, 36,
				this.playerX + 16 + 14, this.playerY + 1, 2, 59))
		{
			startBossStrike();
			return;
		}
		if (this.bossPhase < 3 && this.playerState < 10 && rectsOverlap(
				this.focusActor.originX + (this.bossFacing == 1 ? 0 : 50), this.focusActor.originY + 20, 50, 36,
				this.playerX + 16 + 14, this.playerY + 1, 2, 59))
		{
			this.bossFacing *= -1;
			startBossStrike();
			return;
		}
		// Phases 0, 1 and 2 jump to columns 510, 514 and 521 in turn; phase 3 starts the rage with
		// moveCounter at 0.
		switch (this.bossPhase)
		{
		case 0:
			this.bossFacing = 1;
			setBossMove(1, 510, 1);
			return;

		case 1:
			setBossMove(1, 514, 2);
			return;

		case 2:
			setBossMove(1, 521, 3);
			return;

		case 3:
			this.bossFacing = 1;
			restartProjectile(this.bossSlot, 6, 2, 4, 1025);
			this.moveCounter = 0;
			this.rageOver = false;
			break;
		}
		this.bossPhase = nextPhase;
		this.bossMode = 0;
	}

	/**
	 * In phase 3 the screen shakes, and every 8th tick a crawler drops at a random column 491..514
	 * on row 10. The phase ends after 64 ticks or once rageOver is set, then jumps at the player.
	 * With bossHealth at 0 it enters phase 4, where the boss falls by walkCurve.
	 */
	public void bossRage()
	{
		if (this.bossPhase == 3)
		{
			if (this.bossHealth == 0)
			{
				this.quakeX = 0;
				++this.bossPhase;
				return;
			}
			if (this.moveCounter < 64)
			{
				// The map shifts 4 px on every frame except 0, shaking with the boss animation.
				this.screen.mapShiftX = this.focusActor.currentFrame == 0 ? 0 : 4;
			}
			else
			{
				this.rageOver = true;
			}
			// The pre-increment makes ticks 7, 15, 23 and so on drop a crawler.
			if ((++this.moveCounter & 7) == 7)
			{
				addCrawler(491 * 12 + nextRandom(24 * 12), 10 * 12);
			}
			if (this.rageOver)
			{
				this.rageOver = false;
				this.screen.mapShiftX = 0;
				setBossMove(0, 0, -1);
				this.bossFacing = -1;
				return;
			}
		}
		else if (this.bossPhase == 4)
		{
			// The defeated boss drops by walkCurve until updateBoss sees it below the map.
			this.focusActor.originY += this.walkCurve[this.quakeX];
			if (++this.quakeX == this.walkCurve.length)
			{
				--this.quakeX;
			}
		}
	}

	public void setBossMove(int mode, int tiles, int phase)
	{
		this.bossPhase = phase;
		// Every jump restarts the boss sprite with the jump animation.
		restartProjectile(this.bossSlot, 1, 3, 0, 1058);
		switch (mode)
		{
		case 0:
			// Mode 0 jumps at the player: it lands near 20 px right of the player's centre when
			// the player is left of column 502, otherwise near 20 px left.
			this.startX = this.focusActor.originX + 50;
			if (this.playerX + 30 < 502 * 12)
			{
				this.targetX = this.startX - (this.playerX + 30) - 20;
			}
			else
			{
				this.targetX = this.startX - (this.playerX + 30) + 20;
			}
			this.swingStep = 0;
			break;

		case 1:
			// Mode 1 jumps to a column: with centre 6168, column 510 gives targetX 48, and at
			// swingStep 17 the centre is 6168 - 17 * 48 / 34 = 6144.
			this.targetX = this.focusActor.originX + 50 - tiles * 12;
			this.startX = this.focusActor.originX + 50;
			this.swingStep = 0;
			break;
		}
		this.moveCounter = 0;
		this.bossSubStep = 0;
		this.bossMode = 1;
	}

	public void bossWalk()
	{
		// Frame 2 of the jump hurts a player in the 50x15 box in front of the boss.
		if (this.focusActor.currentFrame == 2 && this.playerState < 10 && rectsOverlap(
				this.focusActor.originX + (this.bossFacing != 1 ? 0 : 50), this.focusActor.originY + 20, 50, 15,
				this.playerX + 16 + 14, this.playerY + 1, 2, 59))
		{
			hurtPlayer(this.bossFacing * -1);
		}
		switch (this.bossSubStep)
		{
		case 0:
			// The boss crouches for 11 ticks, then one animation loop starts the jump.
			if (++this.moveCounter > 10)
			{
				this.moveCounter = 0;
				this.focusActor.loopsRemaining = 1;
				++this.bossSubStep;
			}
			break;

		case 1:
			int arcX = this.startX - scaleValue(this.swingStep, this.arcCurve.length, this.targetX);
			this.focusActor.originX = arcX - 50;
			this.focusActor.originY += this.arcCurve[this.swingStep];
			if (++this.swingStep == this.arcCurve.length)
			{
				--this.swingStep;
			}
			// Outside phase 3, descending faster than 3 px per tick on frame 1 replays one loop.
			if (this.bossPhase != 3 && this.focusActor.currentFrame == 1 && this.arcCurve[this.swingStep] > 3)
			{
				this.focusActor.loopsRemaining = 1;
			}
			// Landing is tested only while descending, at the boss's centre bottom; the feet are
			// then snapped to the tile top.
			if (this.arcCurve[this.swingStep] > 0 && tileBlocked(this.focusActor.originX + 50,
					this.focusActor.originY + 80, 0, 0, 3) != 0)
			{
				this.focusActor.originY = (this.focusActor.originY + 80) / 12 * 12 - 80;
				++this.bossSubStep;
				restartProjectile(this.bossSlot, 0, 1, 2, 1026);
			}
			break;

		case 2:
			// A 7-tick pause follows landing, skipped in phase 3.
			if (this.bossPhase == 3 || ++this.moveCounter > 6)
			{
				++this.bossSubStep;
			}
			break;

		case 3:
			if (this.bossPhase == -1)
			{
				startBossIdle();
			}
			else
			{
				chooseBossMove(this.bossPhase);
			}
			break;
		}
	}

	public void startBossStrike()
	{
		restartProjectile(this.bossSlot, 4, 2, 6, 1026);
		this.moveCounter = 0;
		this.bossSubStep = 0;
		this.bossMode = 2;
	}

	public void bossStrike()
	{
		switch (this.bossSubStep)
		{
		case 0:
			// The strike hurts through a 50x60 box in front for as long as its animation runs.
			if (this.playerState < 10 && rectsOverlap(this.focusActor.originX + (this.bossFacing != 1 ? 0 : 50),
					this.focusActor.originY + 20, 50, 60, this.playerX + 16 + 14, this.playerY + 1, 2, 59))
			{
				hurtPlayer(this.bossFacing * -1);
			}
			if (this.focusActor.loopsRemaining == 0)
			{
				restartProjectile(this.bossSlot, 0, 1, 2, 1026);
				++this.bossSubStep;
			}
			break;

		case 1:
			// After the strike the boss rests 9 ticks, then goes idle.
			if (++this.moveCounter > 8)
			{
				startBossIdle();
			}
			break;
		}
	}

	public void startBossIdle()
	{
		restartProjectile(this.bossSlot, 0, 1, 2, 1026);
		this.moveCounter = 0;
		this.bossMode = 3;
	}

	/**
	 * After 10 + random(10) ticks it jumps at the player with phase -1, which returns here. This
	 * repeats up to three times in a row while bossHealth > 0. After that comes a phase-0 jump, which
	 * leads into the column sequence.
	 */
	public void bossIdle()
	{
		// The boss faces the player every idle tick.
		this.bossFacing = this.playerX + 30 < this.focusActor.originX + 50 ? -1 : 1;
		// The boss strikes a close player only after more than 8 idle ticks.
		if (this.moveCounter > 8 && this.playerState < 10 && rectsOverlap(
				this.focusActor.originX + (this.bossFacing != 1 ? 0 : 50), this.focusActor.originY + 20, 50, 36,
				this.playerX + 16 + 14, this.playerY + 1, 2, 59))
		{
			startBossStrike();
			return;
		}
		if (++this.moveCounter > 10 + nextRandom(10))
		{
			if (this.bossHealth != 0 && ++this.quakeX <= 3)
			{
				setBossMove(0, 0, -1);
			}
			else
			{
				this.quakeX = 0;
				setBossMove(0, 0, 0);
			}
		}
	}

	public int addCrawler(int x, int y)
	{
		// Needs a free crawler entry and a free projectile slot; the entry records which slot it
		// drives.
		if (this.actorCount == 8)
		{
			return -1;
		}
		int projectile = addProjectile(-1, x, y, 7, 3, 1, 769);
		if (projectile == -1)
		{
			return -1;
		}
		int slot = this.actorSlots[this.actorCount++];
		this.projectileSlotsIdx[slot] = projectile;
		return slot;
	}

	public boolean updateCrawler(int slot)
	{
		// slot is a projectile slot. Crawlers fall 4 px per tick.
		this.projectiles[slot].originY += 4;
		if (this.projectiles[slot].originY + 16 > 25 * 12)
		{
			// Below row 25 the crawler is replaced in the same slot by a 6-frame animation, and
			// returning true frees only the crawler entry.
			addProjectile(slot, this.projectiles[slot].originX - 6, this.projectiles[slot].originY - 8, 0, 6, 2, 768);
			return true;
		}
		// A 2x2 core against the body; the knockback pushes the player back from their own facing.
		if (this.playerState < 10 && rectsOverlap(this.projectiles[slot].originX + 7,
				this.projectiles[slot].originY + 7, 2, 2, this.playerX + 16, this.playerY + 1, 28, 59))
		{
			hurtPlayer(this.facingDir);
		}
		return false;
	}

	public void initActors()
	{
		this.actorCount = 0;
		this.projectileSlotsIdx = new int[8];
		this.actorSlots = new int[8];
		for (int index = 0; index < 8; index++)
		{
			this.actorSlots[index] = index;
		}
	}

	public void clearActors()
	{
		this.actorSlots = null;
		this.projectileSlotsIdx = null;
		this.actorCount = 0;
	}

	public void cullActors()
	{
		for (int index = 0; index < this.actorCount; index++)
		{
			// Same swap-remove as cullProjectiles, through actorSlots, with projectileSlotsIdx
			// giving each entry's projectile slot.
			if (updateCrawler(this.projectileSlotsIdx[this.actorSlots[index]]))
			{
				int slot = this.actorSlots[index];
				this.actorSlots[index] = this.actorSlots[--this.actorCount];
				this.actorSlots[this.actorCount] = slot;
				--index;
			}
		}
	}

	// Angle of the vector (dx, dy) in 256 steps, looked up in the tangent table
	int computeAngle(int dy, int dx)
	{
		int index = 0;
		int ratio;
		if (dx != 0)
		{
			// ratio is |dy / dx| in 1024ths; dx = 0 gives 99999, beyond the table, so the index
			// becomes 63.
			ratio = (dy << 10) / dx;
		}
		else
		{
			ratio = 99999;
		}
		if (ratio < 0)
		{
			ratio = -ratio;
		}
		// Finds the first threshold at or above ratio, at most 63, so one quadrant spans 64 steps.
		for (; this.tangents[index] < ratio && index < 63; ++index)
		{
		}
		// Quadrants map to 0..63, 65..128, 128..191 and 193..256 mod 256, by the signs of dx and
		// dy.
		if (dy >= 0 && dx >= 0)
		{
			return index;
		}
		if (dy >= 0 && dx < 0)
		{
			return 128 - index;
		}
		if (dy < 0 && dx < 0)
		{
			return 128 + index;
		}
		return (256 - index) % 256;
	}

	/**
	 * 35 and 42 are the MIDP codes for '#' and '*'. '#' sets transition code 1 and '*' toggles
	 * invulnerable.
	 */
	public void handleSpecialKeys()
	{
		if (this.rawKeys == 35 && this.rawKeys != this.prevKeys)
		{
			this.transitionCode = 1;
		}
		if (this.rawKeys == 42 && this.rawKeys != this.prevKeys)
		{
			this.invulnerable = !this.invulnerable;
		}
	}

	/**
	 * Each sequence advances one step per fresh key. A wrong key resets progress and is not
	 * counted as the first key of a new attempt. The first sequence sets bullets to 999; the second
	 * refills health.
	 */
	public void updateCheatCodes(int key)
	{
		byte[] codeA = { 2, 2, 2, 2, 4, 4, 4, 6, 6 };
		if (codeA[this.cheatStepA++] != key)
		{
			this.cheatStepA = 0;
		}
		if (codeA.length == this.cheatStepA)
		{
			this.cheatStepA = 0;
			this.bullets = 999;
		}
		byte[] codeB = { 2, 2, 5, 5, 5, 6, 6, 6, 6, 6, 6, 3 };
		if (codeB[this.cheatStepB++] != key)
		{
			this.cheatStepB = 0;
		}
		if (codeB.length == this.cheatStepB)
		{
			this.cheatStepB = 0;
			this.health = 30;
		}
	}

	public void loadSettings()
	{
		System.gc();
		try
		{
			// The store is created if missing; on the first run the defaults are written as record
			// 1, the first record ID.
			RecordStore store = RecordStore.openRecordStore("uw.cfg", true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(this.saveData, 0, this.saveData.length);
			}
			else
			{
				this.saveData = store.getRecord(1);
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
		// Bytes come from the stored record or from the defaults; level and difficulty out of
		// range fall back to 0 and 1.
		this.musicOn = this.saveData[0];
		this.soundOn = this.saveData[1];
		this.savedLevel = this.saveData[2];
		if (this.savedLevel < 0 || this.savedLevel > 2)
		{
			this.savedLevel = 0;
		}
		this.difficulty = this.saveData[3];
		if (this.difficulty < 0 || this.difficulty > 2)
		{
			this.difficulty = 1;
		}
		System.gc();
	}

	/**
	 * synchronized, so a save from destroyApp on a system thread cannot interleave with one from
	 * tick.
	 */
	public synchronized void saveSettings()
	{
		System.gc();
		this.saveData[0] = (byte) this.musicOn;
		this.saveData[1] = (byte) this.soundOn;
		this.saveData[2] = (byte) this.savedLevel;
		this.saveData[3] = (byte) this.difficulty;
		try
		{
			RecordStore store = RecordStore.openRecordStore("uw.cfg", true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(this.saveData, 0, this.saveData.length);
			}
			else
			{
				store.setRecord(1, this.saveData, 0, this.saveData.length);
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
		System.gc();
	}

	/**
	 * An enemy placed from level data that patrols its ledge, attacks a player on its row and
	 * takes three hits before its dive.
	 */
	public class Chaser extends SpriteAnimation
	{
		/**
		 * States: 0 patrol, 3 attack, 7 pause, 70 knockback, 80 dive.
		 */
		int state = 0;
		int phase;
		int facing = 1;
		int timer;
		int moveIndex = 0;
		int fallIndex = 0;
		int turnMode;
		int hitsLeft = 3;
		boolean finished = false;
		boolean hurt = false;
		boolean outsideView = false;

		public boolean advance()
		{
			if (this.state < 80)
			{
				// More than 32 px left or right, or 24 px up or down, outside the view, the chaser
				// is frozen: it neither acts nor animates.
				this.outsideView = !Game.this.rectsOverlap(this.originX, this.originY, 66, 66,
						Game.this.screen.cameraX - 32, Game.this.screen.cameraY - 24, Game.this.screen.viewWidth + 64,
						Game.this.screen.viewHeight + 48);
				if (this.outsideView)
					return false;
				// A hit from shoot costs one of hitsLeft and pushes it back.
				if (this.hurt)
				{
					this.hurt = false;
					retreat();
					return false;
				}
				if (Game.this.rectsOverlap(this.originX, this.originY, 66, 66, Game.this.screen.cameraX,
						Game.this.screen.cameraY, Game.this.screen.viewWidth, Game.this.screen.viewHeight)
						&& (Game.this.facingDir == 1 && this.originX - Game.this.playerX > 0
								|| Game.this.facingDir == -1 && this.originX - Game.this.playerX < 0))
				{
					Game.this.targetHit = true;
					// Manhattan distance; a chaser 100 px ahead and 20 px above scores 120 and
					// wins over one scoring 150.
					int dist = Math.abs(this.originX - Game.this.playerX) + Math.abs(this.originY - Game.this.playerY);
					if (Game.this.nearestDist > dist)
					{
						Game.this.nearestDist = dist;
						Game.this.targetPixelX = this.originX;
						Game.this.targetPixelY = this.originY + 33;
						Game.this.focusHitTarget = this;
					}
				}
			}
			switch (this.state)
			{
			case 0:
				patrol();
				break;

			case 3:
				windUp();
				break;

			case 7:
				waitThenTurn();
				break;

			case 70:
				walkBack();
				break;

			case 80:
				dive();
				break;
			}
			this.mirrorOffset = this.facing == 1 ? 0 : 10;
			// Once the dive has finished, returning true lets cullChasers free the slot.
			if (this.finished)
				return true;
			return super.advance();
		}

		public boolean canMove(int dx)
		{
			// The 19-px body column must be clear of walls and floors, and floor must lie under
			// its whole width, so chasers never walk off ledges.
			return Game.this.tileBlocked(this.originX + 20 + dx, this.originY + 3, 19, 62, 3) == 0
					&& Game.this.tileMaskAnd(this.originX + 20 + dx, this.originY + 66, 19, 0, 3) != 0;
		}

		public void startPause(int duration, int turn)
		{
			this.turnMode = turn;
			this.timer = duration;
			this.restart(0, 3, 1, 545);
			this.state = 7;
		}

		public void startAttack()
		{
			this.restart(3, 2, 1, 513);
			this.timer = 10;
			this.state = 3;
		}

		/**
		 * Same sequence as Patroller.dive, ending with finished set.
		 */
		public void dive()
		{
			switch (this.phase)
			{
			case 0:
				int step = Game.this.swayCurve[this.fallIndex] * (this.facing * -1);
				if (++this.fallIndex == Game.this.swayCurve.length)
				{
					--this.fallIndex;
				}
				if (Game.this.tileBlocked(this.originX + 20 + step, this.originY + 3, 19, 62, 3) == 0)
				{
					this.originX += step;
				}
				this.originY += Game.this.fallCurve[this.moveIndex];
				if (++this.moveIndex == Game.this.fallCurve.length)
				{
					--this.moveIndex;
				}
				if (Game.this.tileBlocked(this.originX + 20, this.originY + 3 + 63, 19, 0, 3) != 0)
				{
					// Snaps the 66-px sprite onto the tile row it landed on.
					this.originY = (this.originY + 3 + 63) / 12 * 12 - 66;
					++this.phase;
					this.timer = 50;
				}
				break;

			case 1:
				if (this.timer > 0 && --this.timer == 0)
				{
					this.timer = 30;
					++this.phase;
				}
				break;

			case 2:
				// Alternates imageGroup with 15 every tick during the last 30 ticks.
				this.imageGroup = (this.timer & 1) == 0 ? 2 : 15;
				if (this.timer > 0 && --this.timer == 0)
				{
					++this.phase;
				}
				break;

			case 3:
				this.finished = true;
				break;
			}
		}

		public void startDive()
		{
			this.restart(5, 4, 2, 514);
			this.facing = Game.this.facingDir * -1;
			this.moveIndex = 0;
			this.fallIndex = 0;
			this.phase = 0;
			this.state = 80;
		}

		public void retreat()
		{
			// The third hit starts the dive instead of knockback.
			if (--this.hitsLeft == 0)
			{
				startDive();
				return;
			}
			this.restart(5, 1, 1, 513);
			this.facing = Game.this.facingDir * -1;
			this.moveIndex = 0;
			this.state = 70;
		}

		public void patrol()
		{
			// When the patrol timer runs out, a 30-tick pause starts with a random choice to turn
			// afterward.
			if (this.timer > 0 && --this.timer == 0)
			{
				startPause(30, Game.this.nextRandom(2));
			}
			// The player's state-3 move striking its body box counts as a hit and ends the
			// player's move early.
			if (Game.this.playerHitsBox(this.originX + 20, this.originY + 22, 20, 22))
			{
				Game.this.strikeLanded = true;
				retreat();
				return;
			}
			// It attacks a player on its row, within 10 px vertically, in front and closer than
			// half the view width.
			if (Game.this.playerState < 10 && this.originY > Game.this.playerY - 10
					&& this.originY < Game.this.playerY + 10
					&& (this.facing == 1 && Game.this.playerX > this.originX
							&& Game.this.playerX - this.originX < Game.this.screen.viewWidth / 2
							|| this.facing == -1 && Game.this.playerX < this.originX
									&& this.originX - Game.this.playerX < Game.this.screen.viewWidth / 2))
			{
				startAttack();
				return;
			}
			// It moves 2 px per tick and turns at walls or ledge ends.
			int step = this.facing * 2;
			if (canMove(step))
			{
				this.originX += step;
			}
			else
			{
				this.facing *= -1;
			}
		}

		public void startIdle()
		{
			this.restart(0, 3, 1, 513);
			// A patrol lasts 50 to 129 ticks.
			this.timer = 50 + Game.this.nextRandom(80);
			this.state = 0;
		}

		public void waitThenTurn()
		{
			if (Game.this.playerHitsBox(this.originX + 20, this.originY + 22, 20, 22))
			{
				Game.this.strikeLanded = true;
				retreat();
				return;
			}
			if (Game.this.playerState < 10 && this.originY > Game.this.playerY - 10
					&& this.originY < Game.this.playerY + 10
					&& (this.facing == 1 && Game.this.playerX > this.originX
							&& Game.this.playerX - this.originX < Game.this.screen.viewWidth / 2
							|| this.facing == -1 && Game.this.playerX < this.originX
									&& this.originX - Game.this.playerX < Game.this.screen.viewWidth / 2))
			{
				startAttack();
				return;
			}
			// The pause timer counts down before the optional turn.
			if (this.timer > 0)
			{
				--this.timer;
				return;
			}
			switch (this.turnMode)
			{
			case 1:
				this.facing *= -1;
				break;
			}
			startIdle();
		}

		public void walkBack()
		{
			// Knocked back 21 px over six ticks, then patrols again.
			int step = Game.this.swayCurve[this.moveIndex] * (this.facing * -1);
			if (canMove(step))
			{
				this.originX += step;
			}
			if (++this.moveIndex == Game.this.swayCurve.length)
			{
				startIdle();
			}
		}

		public void windUp()
		{
			// The attack lasts 10 ticks, then the chaser turns round and patrols.
			if (this.timer > 0 && --this.timer == 0)
			{
				this.facing *= -1;
				startIdle();
				return;
			}
			// Compares heights only: the player is hurt while their body spans the rows 14 to 15
			// px below the chaser's top.
			if (this.originY + 14 > Game.this.playerY + 1 && this.originY + 15 < Game.this.playerY + 1 + 59)
			{
				Game.this.hurtPlayer(this.facing * -1);
			}
		}
	}

	/**
	 * An enemy spawned near the screen edge that walks, hops, floats down and chases, takes four
	 * hits and removes itself after 25 ticks off screen.
	 */
	public class Patroller extends SpriteAnimation
	{
		int state = 0;
		int phase;
		int facing = 1;
		int timer;
		int moveIndex = 0;
		int swayIndex;
		int turnMode;
		int hitsLeft = 4;
		boolean pendingFlag;
		boolean finished;
		boolean alerted;
		boolean hurt = false;
		/**
		 * Counts ticks outside the view margin; it refills to 25 on each tick inside.
		 */
		short sightTimer = 25;
		int trackSlot = -1;

		public boolean advance()
		{
			if (this.state < 80)
			{
				if (!Game.this.rectsOverlap(this.originX, this.originY, 60, 60, Game.this.screen.cameraX - 32,
						Game.this.screen.cameraY - 24, Game.this.screen.viewWidth + 64,
						Game.this.screen.viewHeight + 48))
				{
					// Removal frees the splash slot first so it does not linger.
					if (--this.sightTimer < 0)
					{
						if (this.trackSlot != -1)
						{
							Game.this.freeProjectile(this.trackSlot);
						}
						return true;
					}
				}
				else
				{
					this.sightTimer = 25;
				}
				if (this.hurt)
				{
					this.hurt = false;
					retreat(1);
					return false;
				}
				if (Game.this.rectsOverlap(this.originX, this.originY, 60, 60, Game.this.screen.cameraX,
						Game.this.screen.cameraY, Game.this.screen.viewWidth, Game.this.screen.viewHeight)
						&& (Game.this.facingDir == 1 && this.originX - Game.this.playerX > 0
								|| Game.this.facingDir == -1 && this.originX - Game.this.playerX < 0))
				{
					Game.this.targetHit = true;
					int dist = Math.abs(this.originX - Game.this.playerX) + Math.abs(this.originY - Game.this.playerY);
					if (Game.this.nearestDist > dist)
					{
						Game.this.nearestDist = dist;
						Game.this.targetPixelX = this.originX;
						// In the chase state the aim point sits 4 px below its top instead of 42.
						Game.this.targetPixelY = this.state != 8 ? this.originY + 42 : this.originY + 4;
						Game.this.focusHitTarget = this;
					}
				}
			}
			switch (this.state)
			{
			case 0:
				walk();
				break;

			case 1:
				hop();
				break;

			case 2:
				floatDown();
				break;

			case 3:
				attack();
				break;

			case 5:
				walkBack();
				break;

			case 7:
				stunned();
				break;

			case 8:
				chase();
				break;

			case 80:
				dive();
				break;
			}
			// Tracks a 36-px splash 24 px below its top each tick, even during the dive.
			this.trackSlot = Game.this.trackSplash(this.originX, this.originY + 24, 36, this.trackSlot, true);
			if (this.finished)
			{
				if (this.trackSlot != -1)
				{
					Game.this.freeProjectile(this.trackSlot);
				}
				return true;
			}
			// Facing left selects frames 20 entries further on.
			this.mirrorOffset = this.facing == 1 ? 0 : 20;
			return super.advance();
		}

		public boolean canMove(int dx)
		{
			// Tests the 43x35 body box, from x+8 and y+24, against walls only.
			return Game.this.tileBlocked(this.originX + 8 + dx, this.originY + 24, 43, 35, 1) == 0;
		}

		public void chase()
		{
			// A player inside a 30x120 column 60 px ahead makes it drop into a float.
			if (Game.this.rectsOverlap(this.originX + 30 + 60 * this.facing, this.originY, 30, 120, Game.this.playerX + 16,
					Game.this.playerY + 1, 28, 59))
			{
				startFloat();
				return;
			}
			// Moves 4 px only while the strip just above it has flag 16 throughout, otherwise
			// turns.
			if (Game.this.tileMaskAnd(this.originX + 8 + this.facing * 4, this.originY - 4, 43, 0, 16) != 0)
			{
				this.originX += this.facing * 4;
			}
			else
			{
				this.facing *= -1;
			}
			if (Game.this.playerHitsBox(this.originX + 8, this.originY + 20, 44, 20))
			{
				Game.this.strikeLanded = true;
				retreat(1);
			}
		}

		public void startDive()
		{
			this.restart(10, 5, 2, 258);
			this.facing = Game.this.facingDir * -1;
			this.moveIndex = 0;
			this.swayIndex = 0;
			this.phase = 0;
			this.state = 80;
		}

		public void startChase()
		{
			this.restart(15, 4, 1, 257);
			this.timer = 0;
			this.state = 8;
		}

		public void retreat(int turn)
		{
			if (--this.hitsLeft == 0)
			{
				startDive();
				return;
			}
			// The knockback sprite group is 10 or 11, chosen by turn.
			this.restart(10 + turn, 1, 1, 257);
			this.facing = Game.this.facingDir * -1;
			this.moveIndex = 0;
			this.state = 5;
		}

		public void walk()
		{
			// No floor under the feet starts a float down.
			if (Game.this.tileBlocked(this.originX + 8, this.originY + 60, 43, 0, 3) == 0)
			{
				startFloat();
				return;
			}
			if (this.alerted && Game.this.playerX - 8 * 12 < this.originX
					&& Game.this.playerX + 8 * 12 > this.originX)
			{
				this.alerted = false;
				startHop();
				return;
			}
			if (Game.this.playerHitsBox(this.originX + 8, this.originY + 20, 44, 20))
			{
				Game.this.strikeLanded = true;
				retreat(0);
				return;
			}
			// A player whose body centre line touches the 22-px half of its body in front gets
			// attacked.
			if (Game.this.playerState < 10 && Game.this.rectsOverlap(this.originX + 8 + (this.facing != 1 ? 0 : 22),
					this.originY + 24, 22, 36, Game.this.playerX + 16 + 14, Game.this.playerY + 1, 2, 59))
			{
				startAttack();
				return;
			}
			// Walks 4 px per tick, steps up one tile when blocked, and turns at a higher wall.
			int step = this.facing * 4;
			if (canMove(step))
			{
				this.originX += step;
			}
			else if (Game.this.tileBlocked(this.originX + 8 + step, this.originY + 24 - 12, 43, 35, 1) == 0)
			{
				this.originX += this.facing * 4;
				this.originY -= 12;
			}
			else
			{
				this.facing *= -1;
				return;
			}
			// Every 16 walking ticks it turns toward the player.
			if (++this.timer > 15)
			{
				this.timer = 0;
				this.facing = Game.this.playerX - this.originX < 0 ? -1 : 1;
			}
		}

		public void startHop()
		{
			this.restart(1, 3, 1, 290);
			this.moveIndex = 0;
			this.state = 1;
		}

		public void hop()
		{
			// Hop drift is 3 px right or 5 px left.
			int step = this.facing * 4 - 1;
			if (canMove(step))
			{
				this.originX += step;
			}
			this.originY += Game.this.ladderCurve[this.moveIndex];
			if (++this.moveIndex == Game.this.ladderCurve.length)
			{
				startFloat();
				return;
			}
			// Hitting a wall or ceiling ends the hop early.
			if (Game.this.tileBlocked(this.originX + 8, this.originY + 24, 43, 35, 1) != 0)
			{
				startFloat();
			}
		}

		public void startFloat()
		{
			this.restart(2, 1, 1, 290);
			this.moveIndex = 0;
			this.state = 2;
		}

		public void floatDown()
		{
			// Drifts 1 px per tick toward facing while falling by crawlCurve.
			int step = this.facing;
			if (canMove(step))
			{
				this.originX += step;
			}
			this.originY += Game.this.crawlCurve[this.moveIndex];
			if (++this.moveIndex == Game.this.crawlCurve.length)
			{
				--this.moveIndex;
			}
			if (Game.this.tileBlocked(this.originX + 8, this.originY + 60, 43, 0, 3) != 0)
			{
				startWalk();
			}
		}

		public void startWalk()
		{
			// Snaps the 60-px sprite onto the tile top below: y = 250 gives 310 / 12 * 12 - 60 =
			// 240.
			this.originY = (this.originY + 60) / 12 * 12 - 60;
			this.restart(0, 4, 1, 257);
			this.timer = 0;
			this.state = 0;
		}

		public void stunned()
		{
			if (Game.this.playerHitsBox(this.originX + 8, this.originY + 20, 44, 20))
			{
				Game.this.strikeLanded = true;
				retreat(0);
				return;
			}
			// The stun timer counts down before any attack check.
			if (this.timer > 0)
			{
				--this.timer;
				return;
			}
			if (Game.this.playerState < 10 && Game.this.rectsOverlap(this.originX + 8 + (this.facing != 1 ? 0 : 22),
					this.originY + 24, 22, 36, Game.this.playerX + 16 + 14, Game.this.playerY + 1, 2, 59))
			{
				startAttack();
				return;
			}
			switch (this.turnMode)
			{
			case 1:
				this.facing *= -1;
				break;
			}
			startWalk();
		}

		public void startStun(int time, int mode)
		{
			this.turnMode = mode;
			this.timer = time;
			this.state = 7;
		}

		public void walkBack()
		{
			int step = Game.this.swayCurve[this.moveIndex] * (this.facing * -1);
			if (canMove(step))
			{
				this.originX += step;
			}
			if (++this.moveIndex == Game.this.swayCurve.length)
			{
				// After knockback it floats if unsupported, else hops or turns and walks, at
				// random.
				if (Game.this.tileBlocked(this.originX + 8, this.originY + 60, 43, 0, 3) == 0)
				{
					startFloat();
					return;
				}
				if (Game.this.nextRandom(2) == 0)
				{
					startHop();
				}
				else
				{
					this.facing *= -1;
					startWalk();
				}
			}
		}

		public void startAttack()
		{
			this.restart(5, 3, 2, 258);
			this.state = 3;
		}

		public void attack()
		{
			// The player is hurt once, when frame 1 starts, and is pushed away from the patroller.
			if (this.currentFrame == 1 && this.ticksUntilStep == 0)
			{
				Game.this.facingDir = this.facing * -1;
				Game.this.hurtPlayer(this.facing * -1);
			}
			// When the attack animation ends, it rests 10 ticks and then turns round.
			if (this.loopsRemaining == 0 && this.ticksUntilStep == 0)
			{
				this.restart(0, 4, 1, 289);
				startStun(10, 1);
				return;
			}
		}

		/**
		 * Sequence: pushed back and falling, 50 ticks at rest, 30 ticks alternating imageGroup,
		 * then finished.
		 */
		public void dive()
		{
			switch (this.phase)
			{
			case 0:
				int step = Game.this.swayCurve[this.swayIndex] * (this.facing * -1);
				if (++this.swayIndex == Game.this.swayCurve.length)
				{
					--this.swayIndex;
				}
				if (canMove(step))
				{
					this.originX += step;
				}
				this.originY += Game.this.fallCurve[this.moveIndex];
				if (++this.moveIndex == Game.this.fallCurve.length)
				{
					--this.moveIndex;
				}
				// Lands when the line under its 60-px body meets floor, then snaps onto the tile
				// row.
				if (Game.this.tileBlocked(this.originX + 8, this.originY + 24 + 36, 43, 0, 3) != 0)
				{
					this.originY = (this.originY + 24 + 36) / 12 * 12 - 60;
					++this.phase;
					this.timer = 50;
				}
				break;

			case 1:
				if (this.timer > 0 && --this.timer == 0)
				{
					this.timer = 30;
					++this.phase;
				}
				break;

			case 2:
				this.imageGroup = (this.timer & 1) == 0 ? 1 : 15;
				if (this.timer > 0 && --this.timer == 0)
				{
					++this.phase;
				}
				break;

			case 3:
				this.finished = true;
				break;
			}
		}
	}
}
