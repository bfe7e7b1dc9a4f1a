import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also implements Runnable. Almost all state is static, so every instance shares it,
 * and values stay in place until something overwrites them.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static GloftSPKS midlet;
	public static GameCanvas instance;
	public static Thread gameThread;
	private static Graphics backBuffer2;

	public static boolean running = true;

	public static Image backBuffer;
	public static Graphics backGraphics;

	public static int[] pixelBuffer;
	private static int tickCount = 0;
	private static int frameCounter2 = 0;
	private static int frameDelta = 0;
	public static long lastFrameTime = 0L;
	private static boolean active = true;
	/**
	 * frameTimes holds 10 entries. frameTimeIndex is a byte, which can hold values up to 127.
	 */
	private static int[] frameTimes = new int[10];
	private static byte frameTimeIndex = 0;
	static int currentIndex;
	private static int[] slotFlags;
	private static int[] frameOffsets2;
	private static byte[] commandBuffer;
	private static int bufferIndex2;
	private static boolean dirty = false;

	private static byte[][][] tileData;

	private static byte[][][] frameTable;

	public static byte[] pageIndex;

	private static int[] resourceOffsets;

	/**
	 * Both layer entries start null until assigned.
	 */
	private static Sprite[] layers = new Sprite[2];

	private static int currentKeys;
	private static int prevLevel;
	private static int heldKeys;
	private static int lastPaintState;
	private static int combo;
	private static short[] offsetTable;

	private static boolean paused = false;

	private static Random random = new Random();
	private static Graphics screenGraphics;

	private static byte[] animData;
	private static short[] tileIds;
	private static short[] cellData;

	private static short[] tileIds2;

	private static int scrollX;
	private static int scrollY;
	private static int clipW;
	private static int clipH;

	private static int scrollX2;

	private static int clipY;
	private static int animX;
	private static int animY;
	private static int animZ;
	private static int animW;
	private static boolean animActive;
	private static int animElapsed;
	private static int animStep;
	private static int hudTimer;
	private static int hudStep;
	private static int hudPhase;
	private static int hudFrame;
	private static int hudMax;
	private static int hudCount;
	private static int elapsed;
	private static boolean hudVisible;
	public static int gameMode;
	public static int subMode;
	private static int countdown;
	private static int hintCount;

	private static boolean hintShown;

	public static int[] hintValues;
	private static int dirtyFlags;

	private static short[] dialogData;
	private static int dialogState;
	private static Sprite[] dialogSprites;
	private static Sprite[] iconSprites;

	private static short[] menuItems;
	private static short[] menuOffsets;
	private static short[] menuFlags;

	private static short[][] menuTables;
	private static boolean menuOpen;
	private static short[] menuSelection;

	private static boolean menuChanged;

	private static byte menuIndex;

	private static byte menuTop;

	private static byte menuCount;

	private static int cameraY;

	private static int bonusPoints;

	private static int comboCount;

	private static int recordFlagsR;

	private static int maxPos;

	private static int fillIndex;

	private static int cursorX;

	private static int targetIndex;

	private static int bufferIndex;

	private static boolean scrollLocked;
	private static int cursorY;
	private static int targetX;
	private static int targetY;
	private static int lastX;

	private static String titleText;
	private static int activeIndex;
	private static int chargeIndex;

	private static byte[] chargeLevels;

	private static byte[] facingTable;

	private static int savedFacing;

	private static short[] pathX;
	private static short[] pathY;

	private static short[] pathFlags;

	private static short[][] pathTables;

	private static short[] waypointData;

	private static short[][] animTables;
	private static short[][] frameRects;

	private static short[][] moduleRects;
	public static int[] paletteColors;
	public static int[] paletteAlt;
	public static short[][] fontMetrics;

	private static short statusWord;

	private static short[] statusValues;
	public static byte[] saveData;
	private static byte selectedOption;

	static {
		// Field initializers and static blocks run once, in source order, when the class is
		// initialized. A field read before its own block runs still holds the type's default
		// value.
		selectedOption = -1;
	}

	private static short searchKeyShort;

	private static int lastKey;

	private static boolean firstFrame;

	static {
		firstFrame = true;
	}

	private static long lastTickTime;

	static {
		lastTickTime = 0L;
	}

	private static int slotCount;

	/**
	 * Every slot array in this group is created with length 250, so an index valid in one is valid
	 * in all. Changing the capacity means changing each array here. Array entries start at 0, and
	 * slotSprites entries start at null.
	 */
	private static short[] slotIds = new short[250];
	private static Sprite[] slotSprites = new Sprite[250];
	private static byte[] slotTypes = new byte[250];
	public static short[] slotX = new short[250];
	public static short[] slotY = new short[250];
	public static byte[] slotStates = new byte[250];
	private static byte[] slotFrames = new byte[250];
	private static byte[] slotDirections = new byte[250];
	private static byte[] slotLayers = new byte[250];
	private static byte[] slotTimers = new byte[250];
	private static short[] slotVelX = new short[250];
	private static short[] slotVelY = new short[250];
	private static short[] slotTargetX = new short[250];
	private static short[] slotTargetY = new short[250];
	public static short[] slotWidth = new short[250];
	public static short[] slotHeight = new short[250];
	private static byte[] slotHealth = new byte[250];
	private static byte[] slotOwners = new byte[250];
	private static short[] slotStartX = new short[250];
	private static short[] slotStartY = new short[250];
	private static short[] slotValues = new short[250];
	private static byte[] slotPalettes = new byte[250];
	private static byte[] slotPriority = new byte[250];
	private static int[] slotColors = new int[250];
	private static int[] slotCounters = new int[250];
	private static byte[] slotModes = new byte[250];
	private static int[] slotSpeed = new int[250];
	private static int[] slotAccel = new int[250];
	private static int[] slotDelay = new int[250];
	private static int[] slotDuration = new int[250];
	private static byte[] slotVisible = new byte[250];
	private static int[] boundsRect = new int[4];
	private static int[] clipStack;
	private static int clipDepth;
	private static int layerCount;
	private static byte[][][] mapLayers;
	private static short[] mapWidths;
	private static short[] mapHeights;
	private static int[][] collisionMap;
	private static int[][] triggerMap;
	private static int[][] spawnMap;
	private static int spawnCount;

	static {
		spawnCount = 0;
	}

	private static int[] spawnQueue;
	private static int spawnIndex;
	private static byte[] levelData;
	/**
	 * levelStats has 28 entries, all starting at zero.
	 */
	private static int[] levelStats = new int[28];
	private static int levelNumber;
	/**
	 * Each high-score array in this group has 5 entries. They share one length, so an index valid
	 * in one is valid in all of them.
	 */
	private static int[] highScores = new int[5];
	private static int[] highLevels = new int[5];
	private static int[] highTimes = new int[5];
	private static int[] highCombos = new int[5];
	private static int[] highBonus = new int[5];
	private static int[] highKills = new int[5];
	private static int[] highHits = new int[5];
	private static int[] highMisses = new int[5];
	private static int[] highStreaks = new int[5];
	private static int[] highRounds = new int[5];
	private static int[] highCoins = new int[5];
	private static int[] highItems = new int[5];
	private static int[] highRanks = new int[5];
	private static int rankIndex;

	static {
		rankIndex = 0;
	}

	private static int rankLimit;

	static {
		rankLimit = 20;
	}

	private static short rankFlags;

	public static Actor[] actors;
	public static Actor[] enemies;
	public static Actor[] projectiles;
	private static Actor[] pickups;
	private static Actor[] effects;
	private static Actor[] obstacles;
	private static Actor[] allies;
	private static Actor[] bosses;
	private static Actor[] decorations;
	private static Actor[] spawners;
	private static Actor[] doors;
	private static Actor[] platforms;
	private static Actor[] triggers;
	private static Actor[] particles;
	public static Actor player;

	private static int playerAngle;

	static {
		playerAngle = 90;
	}

	private static int playerSpeed;
	private static int playerState;
	private static short[] playerFrames;
	private static Sprite[] playerSprites;
	private static long[][] timerTable;
	private static int[] timerValues;
	public static int[] itemCounts;
	private static int[] itemPrices;
	private static int itemIndex;
	private static int itemTotal;
	private static int selectedItem;

	static {
		selectedItem = -1;
	}

	private static int shopState;
	private static int[][] shopStock;

	static {
		// shopStock has 3 rows of 11 entries, all starting at zero.
		shopStock = new int[3][11];
	}

	private static int shopPage;
	private static int shopCursor;

	static {
		shopCursor = -1;
	}

	private static int shopScroll;

	static {
		shopScroll = 0;
	}

	private static int lastPurchase;

	static {
		lastPurchase = -1;
	}

	public static int money;
	private static int pendingPurchase;

	static {
		pendingPurchase = -1;
	}

	private static boolean shopOpen;
	/**
	 * touchX and touchY share length 4, so an index valid in one is valid in the other.
	 */
	private static int[] touchX = new int[4];
	private static int[] touchY = new int[4];
	private static int touchCount;
	private static int touchId;

	static {
		touchId = -1;
	}

	private static boolean touchActive;
	private static int dragX;
	private static int dragY;
	public static int[][][] missionData;

	static {
		// missionData is 3 x 30 x 5, all zero. Its first dimension of 3 matches the length of each
		// mission array below.
		missionData = new int[3][30][5];
	}

	public static int[] missionProgress = new int[3];
	public static int[] missionGoals = new int[3];
	private static int[] missionRewards = new int[3];
	public static int[] missionTimes = new int[3];
	public static int[] missionBest = new int[3];
	public static int[] missionStars = new int[3];
	public static int[] missionTries = new int[3];
	public static int[] missionUnlocked = new int[3];
	public static int missionCount;
	public static int currentMission;

	static {
		currentMission = -1;
	}

	private static int nextMission;

	static {
		nextMission = -1;
	}

	private static int missionTimer;
	private static int missionPhase;
	private static int missionResult;
	private static int missionScore;
	private static int missionBonus;
	public static int difficulty;
	private static boolean missionFailed;
	public static int selectedMission;

	static {
		selectedMission = -1;
	}

	private static boolean missionComplete;
	private static int resultTimer;
	private static int resultStep;
	private static int[] starX;
	private static int[] starY;
	private static int[] starSpeed;
	private static int[] starColor;
	private static int[] starSize;
	private static int[] starPhase;
	private static int[] starLife;
	private static int[] starDelay;
	private static short[][] starPatterns;
	private static int starCount;
	private static int starTimer;
	private static int starIndex;
	private static int starSeed;
	private static byte[] soundIds;
	static {
		soundIds = new byte[15];
	}

	private static byte[][] soundData;
	static {
		// new byte[15][] creates 15 null rows. Each row must be assigned before it is indexed.
		// soundIds and soundLoaded share the length 15.
		soundData = new byte[15][];
	}

	private static boolean[] soundLoaded;
	static {
		soundLoaded = new boolean[15];
	}

	private static boolean soundEnabled;
	static {
		soundEnabled = false;
	}

	private static boolean musicEnabled;
	static {
		musicEnabled = false;
	}

	private static int[] stringOffsets;
	static {
		stringOffsets = new int[150];
	}

	private static int currentSound;
	static {
		currentSound = -1;
	}

	private static boolean soundPlaying;
	private static boolean vibrationEnabled;
	private static int volume;
	private static int musicVolume;
	private static int soundTimer;

	static {
		soundTimer = 0;
	}

	private static int soundQueue;

	static {
		soundQueue = 0;
	}

	private static int queuedSound;

	static {
		queuedSound = -1;
	}

	private static int lastSound;

	static {
		lastSound = -1;
	}

	private static byte[] textBuffer;
	private static byte[] textWidths;
	private static Sprite[] fontSprites;
	private static int[] lineStarts;
	private static int[] lineWidths;
	private static byte lineCount;
	private static int[] weaponX;

	static {
		// Each weapon array below is created with length 2, so an index valid in one is valid in
		// all of them.
		weaponX = new int[2];
	}

	private static int[] weaponY;

	static {
		weaponY = new int[2];
	}

	private static byte[] weaponType;
	static {
		weaponType = new byte[2];
	}

	private static int[] weaponAmmo;

	static {
		weaponAmmo = new int[2];
	}

	private static int[] weaponCooldown;

	static {
		weaponCooldown = new int[2];
	}

	private static byte[] weaponLevel;
	static {
		weaponLevel = new byte[2];
	}

	private static byte[] weaponState;
	static {
		weaponState = new byte[2];
	}

	private static byte[] weaponFrame;
	static {
		weaponFrame = new byte[2];
	}

	private static int weaponIndex;
	private static short[][] weaponTables;
	private static short weaponFlags;

	private static int gateCount;
	private static Sprite[] gateSprites;
	static {
		// Each gate array below is created with length 4. The sprite entries start null.
		gateSprites = new Sprite[4];
	}

	private static int[] gateX;

	static {
		gateX = new int[4];
	}

	private static int[] gateY;

	static {
		gateY = new int[4];
	}

	private static int[][] gateRanges;

	static {
		gateRanges = new int[4][2];
	}

	private static int[][] gateLayouts;

	static {
		// gateLayouts has 7 rows of 4 entries each, all zero.
		gateLayouts = new int[7][4];
	}

	private static int[] gateTimers;

	static {
		gateTimers = new int[4];
	}

	private static int[] gateStates;

	static {
		gateStates = new int[4];
	}

	private static int openGate;

	static {
		openGate = -1;
	}

	private static int closingGate;

	static {
		closingGate = -1;
	}

	private static int bossX;
	private static int bossY;
	private static int bossHealth;
	private static int bossState;

	private static int bossTarget;

	static {
		bossTarget = -1;
	}

	private static int bossTimer;
	private static int bossPhase;
	private static int bossFrame;
	private static int bossAttack;
	private static byte bossType;
	private static byte[] bossPattern;
	private static int bossPatternIndex;
	private static int bossPatternTimer;

	private static int bossAlert;

	static {
		bossAlert = -1;
	}

	private static int shakeX;
	private static int shakeY;
	private static int shakeTimer;
	private static int shakePower;
	private static int shakeDecay;
	private static short[][] hudLayouts;
	private static short[][] hudIcons;
	private static short[][] hudLabels;
	private static boolean flashActive;
	private static int flashColor;

	static {
		flashColor = 16711680;
	}

	private static int flashTimer;
	private static boolean fadeActive;
	private static int fadeLevel;
	private static Sprite fadeSprite;
	private static int fadeStep;
	private static int fadeTarget;

	static {
		fadeTarget = 0;
	}

	private static int loadStep;
	private static int loadDelay;

	static {
		loadDelay = 1250;
	}

	private static byte loadState;
	private static int loadProgress;
	private static boolean loadDone;
	private static boolean loadError;

	static {
		loadError = false;
	}

	private static boolean resourcesFreed;

	static {
		resourcesFreed = false;
	}

	private static boolean demoMode;
	private static Random demoRandom;
	private static int demoTimer;
	private static int[] demoKeys;
	private static int demoIndex;
	private static int demoLength;
	private static int replayIndex;
	private static int replayLength;
	private static boolean replaying;
	private static byte replaySpeed;
	private static int tutorialStep;
	private static int[] tutorialFlags;
	private static boolean tutorialActive;
	private static byte tutorialPage;
	private static int tutorialTimer;
	private static int tutorialHint;

	static {
		tutorialHint = -1;
	}

	private static long pauseStart;

	static {
		pauseStart = 0L;
	}

	private static long pauseTotal;

	static {
		pauseTotal = 0L;
	}

	private static Sprite cursorSprite;

	static {
		cursorSprite = null;
	}

	private static byte cursorFrame;

	static {
		cursorFrame = 0;
	}

	private static short[] cursorPath;
	private static int[] cursorTrail;
	private static short cursorMin;
	private static short cursorMax;
	private static int arenaX;
	private static int arenaY;
	private static boolean arenaLocked;
	private static int arenaWidth;

	static {
		arenaWidth = 500;
	}

	private static int arenaHeight;

	static {
		arenaHeight = 250;
	}

	private static int arenaCenterX;

	static {
		arenaCenterX = 88;
	}

	private static int arenaCenterY;

	static {
		arenaCenterY = 132;
	}

	private static int arenaMargin;

	static {
		arenaMargin = 15;
	}

	private static int arenaRadius;

	static {
		arenaRadius = 70;
	}

	private static byte arenaType;
	private static int[] arenaStats;

	static {
		// arenaStats has 11 entries, all starting at zero.
		arenaStats = new int[11];
	}

	private static int[] arenaBounds;
	private static int roundNumber;
	private static int roundTimer;
	private static int roundScore;
	private static int roundKills;
	private static long roundStart;
	private static int roundState;
	private static int roundWins;
	private static int roundLosses;
	private static long roundEnd;
	private static int roundBonus;
	private static Sprite roundSprite;
	private static int popupX;

	static {
		popupX = 0;
	}

	private static int popupY;

	static {
		popupY = 0;
	}

	private static int popupTimer;

	static {
		popupTimer = 0;
	}

	private static int popupType;
	private static String[][] popupTexts;
	private static int popupLines;

	private static int popupWidth;
	private static int popupHeight;
	private static int popupScroll;
	private static int popupSelection;
	private static int popupResult;

	private static int comboTimer;
	private static int comboMultiplier;
	private static int[] comboX;
	private static int[] comboY;
	private static int[] comboValues;
	private static int[] comboTimers;

	private static int comboIndex;
	private static int[] comboHistory;
	private static int streakCount;
	private static int streakBest;
	private static int streakTimer;
	private static int streakBonus;
	private static int streakLevel;
	private static int lives;

	static {
		lives = 10;
	}

	private static int continues;

	static {
		continues = 1;
	}

	private static int stage;

	static {
		stage = 1;
	}

	private static Sprite stageSprite;
	private static Sprite stageBackground;
	private static int stageTimer;
	private static boolean stageCleared;

	static {
		stageCleared = false;
	}

	private static boolean stageFailed;
	private static boolean stageStarted;
	private static boolean bossStage;
	private static boolean bonusStage;
	private static boolean showIntro;

	static {
		showIntro = true;
	}

	private static boolean introDone;
	private static Sprite introSprite;
	private static short introFrame;

	static {
		introFrame = -1;
	}

	private static int introTimer;

	private static short[] creditsOffsets;
	private static short[] creditsWidths;
	private static short[] creditsColors;
	private static int creditsScroll;

	private static short[][] creditsLines;
	private static int creditsCount;
	private static int[][] explosionData;

	static {
		// explosionData has 16 rows of 4 entries, all starting at zero.
		explosionData = new int[16][4];
	}

	private static int explosionCount;

	static {
		explosionCount = 0;
	}

	private static int explosionTimer;
	private static int explosionX;
	private static int explosionY;
	private static int explosionRadius;
	private static boolean explosionsEnabled;

	static {
		explosionsEnabled = true;
	}

	private static short trackLength;
	private static short[][] trackPoints;

	private static short[][] trackSegments;

	private static int[][] trackCurves;
	private static int[] trackSpeeds;

	private static short trackIndex;
	private static int trackPosition;
	private static int trackLap;
	private static int[] lapTimes;
	private static int[] lapRecords;
	private static short[] checkpointIds;
	private static int checkpointIndex;
	private static short[][] checkpointData;
	private static short[][] checkpointRects;
	private static short[][] checkpointLinks;
	private static int[] radarX;
	private static int[] radarY;
	private static int[] radarColors;
	private static int[] radarTypes;
	private static int[] radarTimers;
	private static byte radarRange;
	private static byte radarMode;
	private static byte radarZoom;
	private static int radarCount;

	private static int radarSweep;
	private static int radarTarget;

	static {
		radarTarget = -1;
	}

	private static int[] powerLevels;

	static {
		// powerLevels has 5 entries, all starting at zero.
		powerLevels = new int[5];
	}

	private static int powerIndex;
	private static Sprite powerSprite;
	private static int powerActive;

	static {
		powerActive = -1;
	}

	private static int powerTimer;

	static {
		powerTimer = 0;
	}

	private static int powerQueued;

	static {
		powerQueued = -1;
	}

	private static int powerCharge;

	static {
		powerCharge = 0;
	}

	private static int powerDrain;

	static {
		powerDrain = 0;
	}

	private static boolean powerReady;
	private static int[] shieldValues;
	private static int[] shieldTimers;
	private static int shieldX;
	private static int shieldY;
	private static int shieldRadius;
	private static int shieldStrength;
	private static int shieldDecay;
	private static byte shieldType;
	private static byte shieldState;

	private static int leftGauge;

	static {
		leftGauge = 50;
	}

	private static int rightGauge;

	static {
		rightGauge = 50;
	}

	private static int gaugeX;
	private static int gaugeY;
	private static int gaugeWidth;
	private static int gaugeHeight;
	private static int gaugeTimer;
	private static byte gaugeMode;

	private static byte gaugeStyle;
	private static int leftGaugeTarget;

	static {
		leftGaugeTarget = 50;
	}

	private static int rightGaugeTarget;

	static {
		rightGaugeTarget = 50;
	}

	private static int meterValue;
	private static int meterMax;
	private static int meterStep;
	private static boolean meterFull;
	private static int meterTimer;

	private static int[] bitFlagTable;
	static {
		bitFlagTable = new int[] { 0, 4, 1, 1, 32, 4, 2, 2, 1, 2, 1, 2, 64, 32, 2, 1, 64, 64, 1, 4, 64, 1, 4, 1, 8, 2, 8, 2, 1,
				64, 64, 16, 128, 1, 1, 128, 4, 8, 1, 1, 2, 2, 1, 16, 1, 4, 2, 32, 4, 4, 128, 64, 128, 2, 1, 1, 128, 64,
				64, 32, 64, 1, 64, 64, 64, 64, 2, 2, 16, 64, 1, 32, 64, 128, 8, 64, 64, 64, 1, 128, 128, 4, 64, 2, 1, 2,
				64, 128, 1, 4, 128, 1, 128, 32, 128, 2, 64, 1, 128, 8, 64, 16, 1, 2, 1, 128, 128, 8, 64, 4 };
	}

	private static int[] bitStates;
	private static int bitIndex;
	private static int bitCount;
	private static int bitMask;
	private static int unlockCount;

	static {
		unlockCount = 0;
	}

	private static int unlockIndex;

	static {
		unlockIndex = 0;
	}

	private static int unlockTimer;
	private static int unlockX;
	private static int unlockY;
	private static int unlockState;

	private static int unlockFrame;
	private static Sprite unlockSprite;
	private static int[] powersOfTwo;

	static {
		// The table starts at 2, not 1: index i holds 1 << (i + 1), so index 0 is 2 and index 8 is
		// 512.
		powersOfTwo = new int[] { 2, 4, 8, 16, 32, 64, 128, 256, 512 };
	}

	private static int gridX;
	private static int gridY;
	private static int gridWidth;
	private static int gridHeight;
	private static int gridCellSize;
	private static int gridCols;
	private static int gridRows;
	private static int[][] gridCells;
	private static int gridCount;
	private static int[] gridOrder;
	private static int gridCursorX;
	private static int gridCursorY;
	private static int[][] gridMarks;

	private static int gridState;
	private static int[][] gridLinks;
	private static int[] gridScores;
	private static int gridSelection;
	private static Sprite gridSprite;
	private static int gridTimer;
	private static int gridPhase;
	private static Sprite arrowSprite;
	private static Sprite markerSprite;
	private static Sprite frameSprite;
	private static int panelCount;
	private static int[][] panelRects;
	private static int[][] panelColors;
	private static int[][] panelOffsets;
	private static int[][] panelItems;
	private static int[][] panelLinks;
	private static int[][] panelStates;
	private static int[][] panelTimers;

	private static int[][] panelAnims;
	private static int panelIndex;
	private static int panelScroll;
	private static int[] panelX;
	private static int[] panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int panelTop;
	private static int panelBottom;
	private static int panelMode;
	private static int[] panelValues;
	private static int panelSelection;
	private static int panelTimer;

	private static boolean panelOpen;
	private static boolean panelClosing;
	private static boolean panelDirty;
	private static boolean panelLocked;
	private static boolean panelConfirm;
	private static boolean panelCancel;
	private static long[] timestamps;
	private static int timestampIndex;
	private static int elapsedMillis;
	private static int frameBudget;

	private static int frameSkip;
	private static boolean lowFramerate;
	private static int saveSlot;
	private static int saveVersion;
	private static boolean saveDirty;
	private static int saveTimer;
	private static Sprite saveIcon;
	private static int saveFrame;
	private static boolean[] achievementFlags;
	private static boolean[] achievementShown;
	private static int[] achievementProgress;
	private static int achievementIndex;
	private static long achievementTime;
	private static boolean notificationsEnabled;

	static {
		notificationsEnabled = true;
	}

	private static int notificationTimer;
	private static int notificationX;
	private static int notificationY;
	private static boolean notificationVisible;

	private static byte[] recordBuffer;
	private static byte[] recordKeys;
	private static byte[] recordTimes;
	private static byte[] recordX;
	private static byte[] recordY;
	private static byte[] recordStates;
	private static int recordLength;
	private static byte[] playbackBuffer;
	private static byte[] playbackKeys;
	private static byte[] playbackTimes;
	private static byte[] playbackX;
	private static byte[] playbackY;
	private static int playbackLength;
	private static boolean playbackActive;
	private static long playbackStart;
	private static boolean playbackDone;
	private static int playbackIndex;
	private static byte[] cheatCode;
	private static int cheatIndex;
	private static int cheatTimer;
	private static long cheatTime;
	private static int warpX;
	private static int warpY;
	private static int warpTimer;
	private static int warpTarget;
	private static int warpState;
	private static int warpFrame;
	private static Sprite warpSprite;
	private static Random effectRandom;
	private static int effectCount;

	static {
		effectCount = 0;
	}

	private static Sprite sparkSprite;
	private static Sprite smokeSprite;
	private static Sprite glowSprite;
	private static Sprite trailSprite;
	private static boolean[] effectEnabled;

	private static boolean[] effectActive;
	private static boolean effectsOn;

	static {
		effectsOn = true;
	}

	private static int weatherType;
	private static int weatherTimer;
	private static int[][] weatherParticles;
	private static int[] weatherSpeeds;
	private static Sprite weatherSprite;
	private static int windX;
	private static int windY;

	// Fills a triangle with horizontal scanlines after sorting its vertices by y.
	private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
		// After this block, the vertex with the smallest y sits in slot 1. Only one branch runs,
		// and the other two vertices keep their order. Because the tests use <=, a tie still
		// swaps, which does no harm since tied vertices share the same y. The method draws with
		// the graphics' current colour and clip and sets neither.
		if (y2 <= y1 && y2 <= y3) {
			int tx = x1;
			x1 = x2;
			x2 = tx;
			int ty = y1;
			y1 = y2;
			y2 = ty;
		} else if (y3 <= y1 && y3 <= y2) {
			int tx = x1;
			x1 = x3;
			x3 = tx;
			int ty = y1;
			y1 = y3;
			y3 = ty;
		}
		// This swap orders the remaining two vertices, giving y1 <= y2 <= y3, which both loops
		// below rely on. For example, (5,9),(0,2),(7,4) becomes (0,2),(5,9),(7,4) after the first
		// block and (0,2),(7,4),(5,9) after this one.
		if (y3 < y2) {
			int tx = x2;
			x2 = x3;
			x3 = tx;
			int ty = y2;
			y2 = y3;
			y3 = ty;
		}

		// Both loops share row. When the upper loop runs it leaves row at y2 + 1, so the scanline
		// at y2 is drawn once, not twice. When y1 == y2 the upper loop is skipped and the lower
		// one starts at y2 itself.
		int row = y1;
		// The edge from vertex 1 to vertex 3 bounds every scanline on one side. The other side
		// follows edge 1-2 down to y2, then edge 2-3.
		int spanX = x3 - x1;
		int spanY = y3 - y1;
		// This guard keeps y2 - y1 out of the divisor when the top edge is flat. Whenever either
		// loop runs, spanY is at least 1, because y3 >= y2 > y1 here or y3 > y2 >= y1 below.
		if (y2 > y1) {
			for (; row <= y2; row++) {
				// Integer division truncates toward zero, so each x is rounded toward the start
				// vertex of its edge. Example with (0,0),(10,5),(0,10): row 2 runs from 0 + 10*2/5
				// = 4 to 0 + 0*2/10 = 0. drawLine accepts its endpoints in either order, so it
				// does not matter which edge lies on the left. The products are plain int
				// multiplications, so they wrap only for spans of tens of thousands of pixels on
				// both axes.
				graphics.drawLine(x1 + (x2 - x1) * (row - y1) / (y2 - y1), row, x1 + spanX * (row - y1) / spanY, row);
			}
		}
		// This guard keeps y3 - y2 out of the divisor when the bottom edge is flat. If all three y
		// values are equal, neither loop runs and nothing is drawn, however wide the triangle.
		if (y3 > y2) {
			for (; row <= y3; row++) {
				// Continuing the example, row 7 runs from 10 + (0 - 10)*2/5 = 6 to 0 + 0*7/10 = 0.
				graphics.drawLine(x2 + (x3 - x2) * (row - y2) / (y3 - y2), row, x1 + spanX * (row - y1) / spanY, row);
			}
		}
	}

}
