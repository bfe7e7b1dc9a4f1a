import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A Canvas that also implements Runnable. Almost all state is static, so every instance shares it,
 * and values stay in place until something overwrites them.
 */
public final class GameCanvas extends Canvas implements Runnable {
	// Application and game loop
	// The MIDlet instance, used for application property queries.
	public static GloftSPKS midlet;
	public static GameCanvas instance;
	public static Thread gameThread;
	// Graphics handed to paint().
	private static Graphics paintGraphics;

	// Set by the MIDlet from other threads, while run() spins on it: volatile, so the loop sees it.
	public static volatile boolean appPaused = true;

	public static Image backBuffer;
	public static Graphics backGraphics;

	// One int per pixel of the 176 x 220 screen.
	public static int[] pixelBuffer;
	private static int tickCount = 0;
	private static int scrollTextTicks = 0;
	// Stores the time delta in milliseconds between frames.
	private static int frameDelta = 0;
	// Stores the timestamp of the last rendered frame.
	public static long lastFrameTime = 0L;
	// Throttles the loop to about 50 ms per frame.
	private static boolean throttleFrames = true;
	/**
	 * frameTimes holds 10 entries. frameTimeIndex is a byte, which can hold values up to 127.
	 */
	// Buffer for frame time averaging
	private static int[] frameTimes = new int[10];
	// Index for frame time buffer
	private static byte frameTimeIndex = 0;
	// Index of active state in stateStack.
	static int currentIndex;
	// Stack of state IDs.
	/**
	 * One entry per screen at currentIndex: the high bit is set once entered, and the low 31 bits
	 * hold the screen id.
	 */
	private static int[] stateStack;
	// Buffer offset saved at each state push
	private static int[] stateCommandOffsets;
	private static byte[] commandBuffer;
	private static int commandPos;
	private static boolean dirty = false;

	private static byte[][][] chunkCache;

	private static byte[][][] barCache;

	public static byte[] resourceBars;

	private static int[] resourceEntries;

	/**
	 * Both font entries start null until assigned.
	 */
	private static Sprite[] textFonts = new Sprite[2];

	// Input Handling
	private static int currentKeys;
	private static int frameHeldKeys;
	// The bitmask of keys currently held down.
	private static int heldKeys;
	// The bitmask of keys pressed, accumulated until cleared.
	private static int pendingPressedKeys;
	// The bitmask of keys released, accumulated until cleared.
	private static int releasedKeys;
	private static short[] sineTable;

	private static boolean restartRoomMusic = false;

	private static Random random = new Random();
	private static Graphics screenGraphics;

	private static byte[] digitBuffer;
	private static short[] pendingIds;
	private static short[] pendingArgs;

	private static short[] slotHandles;

	private static int viewportX;
	private static int viewportY;
	private static int viewportWidth;
	private static int viewportHeight;

	private static int innerX;

	private static int innerY;
	private static int innerWidth;
	private static int innerHeight;
	private static int roomWidth;
	private static int roomHeight;
	private static boolean placeCameraOnEnter;
	private static int animElapsed;
	private static int animStep;
	private static int revealedChars;
	private static int revealProgress;
	private static int revealState;
	private static int pageTextStart;
	private static int revealSpeed;
	private static int wholeLinesDrawn;
	private static int linesDrawn;
	private static boolean pageFinished;
	public static int currentRoom;
	public static int loadedRoom;
	private static int taskStartRoom;
	private static int lastRoom;

	private static boolean creditsAfterEnding;

	public static int[] scratchRect;
	private static int dirtyFlags;

	private static short[] slotClipRect;
	private static int dialogState;
	private static Sprite[] uiSprites;
	private static Sprite[] iconSprites;

	private static short[] progressCounters;
	private static short[] menuOffsets;
	private static short[] menuFlags;

	private static short[][] menuTables;
	private static boolean barTransitionArmed;
	private static short[] menuSelection;

	private static boolean menuChanged;

	private static byte menuIndex;

	private static byte menuCursor;

	private static byte menuPage;

	private static int creditsSpeed;

	private static int creditsScrollY;

	private static int creditsScrollFixed;

	private static int creditsScrollMin;

	private static int creditsScrollMax;

	private static int creditsWindowTime;

	private static int creditsWindowMoved;

	private static int hoveredHotspot;

	private static int savedHotspot;

	private static boolean hintReady;
	private static int hintTimer;
	private static int hoverCursorFlags;
	private static int targetY;
	private static int waitTimer;

	private static String titleText;
	private static int activeIndex;
	private static int savedCursorId;

	private static byte[] fontCharMap;

	private static byte[] fontSpecialCharMap;

	private static int savedFacing;

	private static short[] pathX;
	private static short[] pathY;

	private static short[] itemAttrs;

	private static short[][] itemDefs;

	private static short[] roomTable;

	private static short[][] levelGroups;
	private static short[][] characterDefs;

	private static short[][] menuPages;
	public static int[] actorDefData;
	public static int[] actorDefOffsets;
	public static short[][] itemTable;

	private static short statusWord;

	private static short[] sectionSizes;
	public static byte[] saveData;
	private static byte recordStoreNumber;

	static {
		// Field initializers and static blocks run once, in source order, when the class is
		// initialized. A field read before its own block runs still holds the type's default
		// value.
		recordStoreNumber = -1;
	}

	private static short chosenDifficulty;

	private static int talkShowCount;

	private static boolean idleCheckEnabled;

	static {
		idleCheckEnabled = true;
	}

	private static long lastPaintTime;

	static {
		lastPaintTime = 0L;
	}

	/** Number of slots currently taken from the free list {@link #slotIds}. */
	private static int slotCount;

	/**
	 * Every slot array in this group is created with length 250, so an index valid in one is valid
	 * in all. Changing the capacity means changing each array here. Array entries start at 0, and
	 * slotSprites entries start at null.
	 */
	/**
	 * Free list: the first slotCount entries are taken slot indexes and the rest are free. All
	 * per-slot arrays below share these 250 indexes.
	 */
	private static short[] slotIds = new short[250];
	/**
	 * Slot pool: eight parallel arrays of 250 entries indexed by the same handle. slotHandles
	 * stores such handles, with -1 meaning none.
	 */
	/**
	 * slotSprites and slotDrawnX are parallel arrays of MAX_SLOT entries.
	 */
	private static Sprite[] slotSprites = new Sprite[250];
	private static byte[] slotPalette = new byte[250];
	public static short[] slotX = new short[250];
	public static short[] slotY = new short[250];
	public static byte[] slotAnims = new byte[250];
	private static byte[] slotFrames = new byte[250];
	private static byte[] slotFrameTimers = new byte[250];
	private static byte[] slotLayers = new byte[250];
	private static byte[] slotPlayModes = new byte[250];
	private static short[] slotDrawnX = new short[250];
	private static short[] slotDrawnY = new short[250];
	private static short[] slotBoundsX = new short[250];
	private static short[] slotBoundsY = new short[250];
	public static short[] slotWidth = new short[250];
	public static short[] slotHeight = new short[250];
	private static byte[] slotNextAnim = new byte[250];
	private static byte[] slotNextMode = new byte[250];
	private static short[] slotEndEvents = new short[250];
	private static short[] slotFlag16Events = new short[250];
	private static short[] slotFlag32Events = new short[250];
	/** Per-slot bits: 0x01, 0x02 from creation, 0x04 cleared on sprite change, 0x20 changed, 0x40 active. */
	private static byte[] slotBits = new byte[250];
	private static byte[] slotDrawFlags = new byte[250];
	private static int[] slotFrameStep = new int[250];
	private static int[] slotFrameFraction = new int[250];
	private static byte[] slotAnchors = new byte[250];
	private static int[] slotBoundLinks = new int[250];
	private static int[] slotLinks = new int[250];
	private static int[] slotPrevLinkValues = new int[250];
	private static int[] slotLinkValues = new int[250];
	private static byte[] slotLinkKinds = new byte[250];
	private static int[] boundsRect = new int[4];
	private static int[] scriptQueue;
	private static int scriptQueueHead;
	private static int currentScriptGroup;
	private static byte[][][] scriptTracks;
	private static short[] scriptGroupIds;
	private static short[] scriptGroupTicks;
	private static int[][] scriptReadOffsets;
	private static int[][] scriptResumePoints;
	private static int[][] scriptActorIds;
	private static int scriptFlags;

	static {
		scriptFlags = 0;
	}

	private static int[] scriptWait;
	private static int scriptTimeBank;
	private static byte[] commandArgLengths;
	/**
	 * eventQueue has 28 entries, all starting at zero.
	 */
	private static int[] eventQueue = new int[28];
	private static int eventQueueLength;
	/**
	 * Each high-score array in this group has 5 entries. They share one length, so an index valid
	 * in one is valid in all of them.
	 */
	private static int[] viewCenterX = new int[5];
	private static int[] viewCenterY = new int[5];
	private static int[] viewWidth = new int[5];
	private static int[] viewHeight = new int[5];
	private static int[] viewFixedX = new int[5];
	private static int[] viewFixedY = new int[5];
	private static int[] drawnCenterX = new int[5];
	private static int[] drawnCenterY = new int[5];
	private static int[] viewMinX = new int[5];
	private static int[] viewMaxX = new int[5];
	private static int[] viewMinY = new int[5];
	private static int[] viewMaxY = new int[5];
	private static int[] viewMoveModes = new int[5];
	private static int viewLevel;

	static {
		viewLevel = 0;
	}

	private static int blinkPeriod;

	static {
		blinkPeriod = 20;
	}

	private static short roomActorCount;

	public static Actor[] actors;
	public static Actor[] spriteActors;
	public static Actor[] hotspots;
	private static Actor[] pickups;
	private static Actor[] effects;
	private static Actor[] eventActors;
	private static Actor[] allies;
	private static Actor[] bosses;
	private static Actor[] decorations;
	private static Actor[] spawners;
	private static Actor[] doors;
	private static Actor[] platforms;
	private static Actor[] triggers;
	private static Actor[] particles;
	public static Actor roomActor;

	private static int playerAngle;

	static {
		playerAngle = 90;
	}

	private static int actorCount;
	private static int spriteSlotCount;
	private static short[] spriteSlotIds;
	private static Sprite[] actorSprites;
	private static long[][] eventConditions;
	private static int[] roomActorCounts;
	public static int[] actorStates;
	private static int[] roomOrder;
	private static int transitionFromId;
	private static int transitionMode;
	private static int transitionStep;

	static {
		transitionStep = -1;
	}

	private static int transitionToId;
	private static int[][] panels;

	static {
		// panels has 3 rows of 11 entries, all starting at zero.
		panels = new int[3][11];
	}

	private static int openPanelCount;
	// -1 already satisfies a type 5 condition, which holds whenever scriptCountdown is 0 or less.
	private static int scriptCountdown;

	static {
		scriptCountdown = -1;
	}

	private static int scriptCounter;

	static {
		scriptCounter = 0;
	}

	private static int blinkCounter;

	static {
		blinkCounter = -1;
	}

	public static int cursorVerb;
	private static int tweenStep;

	static {
		tweenStep = -1;
	}

	private static boolean tweenHolds;
	/**
	 * tweenRect and tweenTargetRect share length 4, so an index valid in one is valid in the other.
	 */
	private static int[] tweenRect = new int[4];
	private static int[] tweenTargetRect = new int[4];
	private static int transitionSteps;
	private static int tweenEndEntry;

	static {
		tweenEndEntry = -1;
	}

	private static boolean waveMode;
	private static int hotspotProximity;
	private static int wavePhase;
	public static int[][][] pathPoints;

	static {
		// pathPoints is 3 x 30 x 5, all zero. Its first dimension of 3 matches the length of each
		// mission array below.
		pathPoints = new int[3][30][5];
	}

	public static int[] pathPointIndex = new int[3];
	public static int[] pathLengths = new int[3];
	private static int[] pathActorIds = new int[3];
	public static int[] pathStepTimes = new int[3];
	public static int[] pathStartX = new int[3];
	public static int[] pathStartY = new int[3];
	public static int[] pathElapsed = new int[3];
	public static int[] missionUnlocked = new int[3];
	public static int currentChapter;
	public static int lastReachedChapter;

	static {
		lastReachedChapter = -1;
	}

	private static int highestChapter;

	static {
		highestChapter = -1;
	}

	private static int focusedActorId;
	private static int missionPhase;
	private static int pendingPointerFlags;
	private static int pendingPointerX;
	private static int pendingPointerY;
	public static int jitterRange;
	private static boolean captureTransition;
	public static int clockSlot;

	static {
		clockSlot = -1;
	}

	private static boolean drawingViewport;
	private static int pointerStepX;
	private static int pointerStepY;
	/**
	 * Pointer coordinates are stored with 8 fractional bits; see the shifts by 8 when reading and
	 * setting them.
	 */
	private static int[] pointerX;
	private static int[] pointerY;
	private static int[] starSpeed;
	private static int[] starColor;
	private static int[] pointerMaxX;
	private static int[] pointerMinY;
	private static int[] pointerMaxY;
	private static int[] pointerFlags;
	private static short[][] pointerSlots;
	private static int pointerFrame;
	private static int starTimer;
	private static int starIndex;
	private static int talkCloseTimer;
	// Progress through each key sequence
	private static byte[] sequenceProgress;
	static {
		sequenceProgress = new byte[15];
	}

	// Key sequences, as key bit numbers
	private static byte[][] keySequences;
	static {
		// new byte[15][] creates 15 null rows. Each row must be assigned before it is indexed.
		// sequenceProgress and sequenceTriggers share the length 15.
		keySequences = new byte[15][];
	}

	// Toggled when a key sequence is completed
	private static boolean[] sequenceTriggers;
	static {
		sequenceTriggers = new boolean[15];
	}

	private static boolean showRecording;
	static {
		showRecording = false;
	}

	private static boolean allUnlocked;
	static {
		allUnlocked = false;
	}

	private static int[] stringOffsets;
	static {
		stringOffsets = new int[150];
	}

	private static int statusLabelId;
	static {
		statusLabelId = -1;
	}

	private static boolean statusPanelShown;
	private static boolean barsVisible;
	private static int softKeyIconFlags;
	private static int softKeyIconBlinkTimer;
	private static int softKeyDrawFlags;

	static {
		softKeyDrawFlags = 0;
	}

	private static int softKeyPressFrames;

	static {
		softKeyPressFrames = 0;
	}

	private static int rightSoftKeyId;

	static {
		rightSoftKeyId = -1;
	}

	private static int leftSoftKeyId;

	static {
		leftSoftKeyId = -1;
	}

	private static byte[] leftSoftKeyText;
	private static byte[] rightSoftKeyText;
	private static Sprite[] cachedSprites;
	private static int[] cachedSpriteKeys;
	private static int[] cachedSpriteRefs;
	private static byte spriteCacheCursor;
	private static int[] progressWidth;

	static {
		// Each weapon array below is created with length 2, so an index valid in one is valid in
		// all of them.
		progressWidth = new int[2];
	}

	private static int[] progressHeight;

	static {
		progressHeight = new int[2];
	}

	private static byte[] progressState;
	static {
		progressState = new byte[2];
	}

	private static int[] progressTotal;

	static {
		progressTotal = new int[2];
	}

	private static int[] progressValue;

	static {
		progressValue = new int[2];
	}

	private static byte[] progressMode;
	static {
		progressMode = new byte[2];
	}

	private static byte[] progressBackFrame;
	static {
		progressBackFrame = new byte[2];
	}

	private static byte[] progressFillFrame;
	static {
		progressFillFrame = new byte[2];
	}

	private static int progressIndex;
	private static short[][] searchTable;
	private static short searchKey;

	private static int talkBoxY;
	private static Sprite[] portraitSprites;
	static {
		// Each gate array below is created with length 4. The sprite entries start null.
		portraitSprites = new Sprite[4];
	}

	private static int[] portraitCharacters;

	static {
		portraitCharacters = new int[4];
	}

	private static int[] portraitFrames;

	static {
		portraitFrames = new int[4];
	}

	/**
	 * Stored x and y per portrait side, filled when a dialog record is read.
	 */
	private static int[][] portraitPositions;

	static {
		portraitPositions = new int[4][2];
	}

	private static int[][] characterViews;

	static {
		// characterViews has 7 rows of 4 entries each, all zero.
		characterViews = new int[7][4];
	}

	private static int[] portraitAlphaTargets;

	static {
		portraitAlphaTargets = new int[4];
	}

	private static int[] portraitAlphas;

	static {
		portraitAlphas = new int[4];
	}

	private static int speakerSide;

	static {
		speakerSide = -1;
	}

	private static int previousSpeakerSide;

	static {
		previousSpeakerSide = -1;
	}

	private static int talkFadeProgress;
	private static int talkPhase;
	private static int talkType;
	private static int talkTitleText;

	private static int talkChoiceSet;

	static {
		talkChoiceSet = -1;
	}

	private static int talkTextId;
	private static int talkLayoutSide;
	private static int portraitSideMask;
	private static int talkLineOffset;
	private static byte talkPageIndex;
	private static byte[] talkPageLines;
	private static int textLineCount;
	private static int talkHeaderHeight;

	private static int meterTarget;

	static {
		meterTarget = -1;
	}

	private static int meterDisplayed;
	private static int panelSlideMode;
	private static int panelSlideTimer;
	private static int talkBoxHeight;
	private static int shakeDecay;
	private static short[][] talkChoiceTexts;
	private static short[][] talkChoiceScripts;
	private static short[][] talkChoiceStates;
	private static boolean dimItemText;
	private static int flashColor;

	static {
		flashColor = 16711680;
	}

	private static int clockStart;
	private static boolean savedSoundEnabled;
	private static int minigameType;
	private static Sprite loadingSprite;
	private static int loadingStep;
	private static int loadingFrame;

	static {
		loadingFrame = 0;
	}

	private static int loadingTime;
	private static int minLoadingTime;

	static {
		minLoadingTime = 1250;
	}

	private static byte minigamePhase;
	private static int loadProgress;
	private static boolean minigameEndRequested;
	private static boolean minigameActive;

	static {
		minigameActive = false;
	}

	private static boolean minigameEntered;

	static {
		minigameEntered = false;
	}

	private static boolean minigameFromMenu;
	private static Random minigameRandom;
	private static int itemListCount;
	private static int[] itemListEntries;
	private static int itemListIndex;
	private static int itemListKind;
	private static int itemListVerb;
	private static int itemListMask;
	private static boolean itemScriptRunning;
	private static byte itemListPhase;
	private static int itemListSlide;
	private static int[] categoryBarItems;
	private static boolean categoryBarEmpty;
	private static byte categoryBarPhase;
	private static int categoryBarSlide;
	private static int lastCategory;

	static {
		lastCategory = -1;
	}

	private static long splashElapsed;

	static {
		splashElapsed = 0L;
	}

	private static long splashUpdates;

	static {
		splashUpdates = 0L;
	}

	private static Sprite splashSprite;

	static {
		splashSprite = null;
	}

	private static byte splashStage;

	static {
		splashStage = 0;
	}

	private static short[] loadStepQueue;
	private static int[] loadStepArgs;
	private static short loadStepCount;
	private static short loadStepIndex;
	private static int loadQueueKind;
	private static int loadingTipFrame;
	private static boolean loadStepsSuspended;
	private static int wheelSlideTime;

	static {
		wheelSlideTime = 500;
	}

	private static int wheelTurnTime;

	static {
		wheelTurnTime = 250;
	}

	private static int wheelCenterX;

	static {
		wheelCenterX = 88;
	}

	private static int wheelCenterY;

	static {
		wheelCenterY = 132;
	}

	private static int wheelIconOffsetY;

	static {
		wheelIconOffsetY = 15;
	}

	private static int wheelIconSpacing;

	static {
		wheelIconSpacing = 70;
	}

	private static byte wheelPhase;
	private static int[] verbEnabled;

	static {
		// verbEnabled has 11 entries, all starting at zero.
		verbEnabled = new int[11];
	}

	private static int[] wheelVerbs;
	private static int wheelPrevIndex;
	private static int wheelNextIndex;
	private static int wheelIndex;
	private static int wheelStep;
	private static long wheelSlideElapsed;
	private static int wheelY;
	private static int wheelTurnDirection;
	private static int wheelIncomingIndex;
	private static long wheelTurnElapsed;
	private static int wheelTurnOffset;
	private static Sprite wheelSprite;
	private static int firstTabDocumentCount;

	static {
		firstTabDocumentCount = 0;
	}

	private static int secondTabDocumentCount;

	static {
		secondTabDocumentCount = 0;
	}

	private static int thirdTabDocumentCount;

	static {
		thirdTabDocumentCount = 0;
	}

	private static int viewerReturnPhase;
	private static String[][] wordRows;
	private static int textListFont;

	private static int textListX;
	private static int textListY;
	private static int textListWidth;
	private static int listScrollPixels;
	private static int firstVisibleRow;

	private static int listRowCount;
	private static int touchedCommand;
	private static int[] shownTabFlags;
	private static int[] firstTabDocuments;
	private static int[] secondTabDocuments;
	private static int[] thirdTabDocuments;

	private static int openDocumentOffset;
	private static int[] documentFields;
	private static int viewerPointerX;
	private static int viewerPointerY;
	private static int viewerPointerHoldFrames;
	private static int viewerPointerSpeed;
	private static int viewerPointerOnLink;
	private static int viewerPointerMaxSpeed;

	static {
		viewerPointerMaxSpeed = 10;
	}

	private static int viewerPointerMinSpeed;

	static {
		viewerPointerMinSpeed = 1;
	}

	private static int viewerPointerAcceleration;

	static {
		viewerPointerAcceleration = 1;
	}

	private static Sprite viewerSprite;
	private static Sprite documentImage;
	private static int stageTimer;
	private static boolean savedStatusPanelShown;

	static {
		savedStatusPanelShown = false;
	}

	private static boolean inMainMenu;
	private static boolean scrollUpPressed;
	private static boolean scrollDownPressed;
	private static boolean inPauseMenu;
	private static boolean showIntro;

	static {
		showIntro = true;
	}

	private static boolean introDone;
	private static Sprite extrasSprite;
	private static short extrasSlot;

	static {
		extrasSlot = -1;
	}

	private static int minigameWinFlags;

	private static short[] eventTemplates;
	private static short[] eventBuffer;
	private static short[] eventOrders;
	private static int openEventCount;

	private static short[][] menuRecords;
	private static int dialogTargetHeight;
	/**
	 * Up to 16 postponed events, each holding id, arg, type and extra.
	 */
	private static int[][] queuedEvents;

	static {
		// queuedEvents has 16 rows of 4 entries, all starting at zero.
		queuedEvents = new int[16][4];
	}

	private static int queuedEventCount;

	static {
		queuedEventCount = 0;
	}

	private static int dialogWidth;
	private static int dialogHeight;
	private static int dialogX;
	private static int dialogY;
	private static boolean pauseMenuDrawn;

	static {
		pauseMenuDrawn = true;
	}

	private static short pagedTextId;
	private static short[][] softKeySets;

	private static short[][] panelItemData;

	private static int[][] panelPositions;
	private static int[] screenPanelIds;

	private static short trackIndex;
	private static int panelDrawX;
	private static int panelDrawY;
	private static int[] panelRedrawFlags;
	private static int[] panelDirtyItems;
	private static short[] softKeyTexts;
	private static int pendingCommandId;
	private static short[][] listItemTexts;
	private static short[][] listItemStyles;
	private static short[][] listItemFlags;
	private static int[] listLengths;
	private static int[] listCursors;
	private static int[] savedListCursors;
	private static int[] listFirstShown;
	private static int[] listLastShown;
	private static byte activeList;
	private static byte textScrollLine;
	private static byte maxTextScroll;
	private static int reinitFramesLeft;

	private static int musicDelay;
	private static int delayedMusicId;

	static {
		delayedMusicId = -1;
	}

	private static int[] playStats;

	static {
		// playStats has 5 entries, all starting at zero.
		playStats = new int[5];
	}

	private static int statsScreenTicks;
	private static Sprite statsScreenSprite;
	private static int overlayDuration;

	static {
		overlayDuration = -1;
	}

	private static int powerTimer;

	static {
		powerTimer = 0;
	}

	private static int overlayElapsed;

	static {
		overlayElapsed = -1;
	}

	private static int powerCharge;

	static {
		powerCharge = 0;
	}

	private static int powerDrain;

	static {
		powerDrain = 0;
	}

	private static boolean animSlotsReady;
	private static int[] animSlots;
	private static int[] animSources;
	private static int viewShakeX;
	private static int viewShakeY;
	private static int viewShakeTimer;
	private static int viewShakePhaseX;
	private static int viewShakePhaseY;
	private static byte viewShakeDirX;
	private static byte viewShakeDirY;

	private static int viewShakeWidthX;

	static {
		viewShakeWidthX = 50;
	}

	private static int viewShakeWidthY;

	static {
		viewShakeWidthY = 50;
	}

	private static int boxShakeX;
	private static int boxShakeY;
	private static int boxShakeTimer;
	private static int boxShakePhaseX;
	private static int boxShakePhaseY;
	private static byte boxShakeDirX;

	private static byte boxShakeDirY;
	private static int boxShakeWidthX;

	static {
		boxShakeWidthX = 50;
	}

	private static int boxShakeWidthY;

	static {
		boxShakeWidthY = 50;
	}

	private static int fadeColor;
	private static int fadeElapsed;
	private static int fadeDuration;
	private static boolean fadingIn;
	private static int fadeMode;

	private static int[] tileLevelData;
	static {
		tileLevelData = new int[] { 0, 4, 1, 1, 32, 4, 2, 2, 1, 2, 1, 2, 64, 32, 2, 1, 64, 64, 1, 4, 64, 1, 4, 1, 8, 2, 8, 2, 1,
				64, 64, 16, 128, 1, 1, 128, 4, 8, 1, 1, 2, 2, 1, 16, 1, 4, 2, 32, 4, 4, 128, 64, 128, 2, 1, 1, 128, 64,
				64, 32, 64, 1, 64, 64, 64, 64, 2, 2, 16, 64, 1, 32, 64, 128, 8, 64, 64, 64, 1, 128, 128, 4, 64, 2, 1, 2,
				64, 128, 1, 4, 128, 1, 128, 32, 128, 2, 64, 1, 128, 8, 64, 16, 1, 2, 1, 128, 128, 8, 64, 4 };
	}

	// cell flags: 0xFF tile type, 0xF00 direction group, 0xF000 layer
	private static int[] tileCells;
	private static int flowCell;
	private static int startCell;
	private static int goalCell;
	private static int demoTileLevel;

	static {
		demoTileLevel = 0;
	}

	private static int storyTileLevel;

	static {
		storyTileLevel = 0;
	}

	private static int tileLevel;
	private static int markedCell;
	private static int cursorCell;
	private static int flowTicks;

	private static int flowDelay;
	private static Sprite tileSprite;
	/**
	 * The nine region bits in reading order, the same values regionFlag returns.
	 */
	private static int[] regionBits;

	static {
		// The table starts at 2, not 1: index i holds 1 << (i + 1), so index 0 is 2 and index 8 is
		// 512.
		regionBits = new int[] { 2, 4, 8, 16, 32, 64, 128, 256, 512 };
	}

	private static int hitCount;
	private static int missCount;
	private static int spawnTimer;
	private static int spawnInterval;
	private static int targetLifetime;
	private static int spawnRate;
	private static int freeLanes;
	/**
	 * Three lanes: [0] region bit (0 = free), [1] colour, [2] ms left.
	 */
	private static int[][] flashLanes;
	private static int sourceCount;
	private static int[] sourcePoints;
	private static int sinkCount;
	private static int sinksLeft;
	/**
	 * Per sink: [0] x << 16 | y, [1] its region bit, [2] 1 once picked in the current round.
	 */
	private static int[][] sinks;

	private static int liveTargets;
	private static int[][] targetSlots;
	/**
	 * Filled by loadRegionRect: x, y, width, height, then region index 1..9.
	 */
	private static int[] layoutRect;
	private static int phaseTimer;
	private static Sprite missMarkerSprite;
	private static int introShown;
	private static int hitGoal;
	private static Sprite reflexSprite;
	private static Sprite segmentSprite;
	private static Sprite barSprite;
	private static int segmentCount;
	/**
	 * Segment x positions in pixels shifted left 8 bits; one segment is segmentSpacing pixels wide.
	 */
	private static int[][] segmentX;
	private static int[][] segmentY;
	/**
	 * Segment phase in degrees shifted left 8 bits; neighbours differ by 7680 (30 degrees), so one
	 * segmentSpacing of x equals 30 degrees.
	 */
	private static int[][] segmentAngle;
	private static int[][] segmentType;
	private static int[][] segmentJitterX;
	private static int[][] segmentJitterY;
	private static int[][] jitterVelocityX;

	private static int[][] jitterVelocityY;
	private static int jitterSpeed;
	private static int jitterLimit;
	private static int[] savedSegmentX;
	private static int[] savedSegmentAngle;
	private static int nextPieceX;
	private static int shotY;
	private static int shotType;
	private static int nextShotType;
	private static int launcherX;
	private static int[] aimSegments;
	private static int aimRow;
	private static int segmentSpacing;

	private static boolean shotInserting;
	private static boolean shotFlying;
	private static boolean runVanishing;
	private static boolean gapClosing;
	private static boolean chainTimeUp;
	private static boolean chainTargetReached;
	/**
	 * Per-row animation clock for shiftSegments; 0 means idle, any other value means a shift is
	 * running.
	 */
	private static long[] rowShiftClocks;
	private static int landingRow;
	private static int vanishFrame;
	private static int runStart;

	private static int runEnd;
	private static boolean insertShiftedLeft;
	private static int runLength;
	private static int segmentTypeCount;
	private static boolean chainWon;
	private static int chainEndTimer;
	private static Sprite filterRowSprite;
	private static int correctFilterCount;
	private static boolean[] filterAnswer;
	private static boolean[] filterChosen;
	private static int[] filterWeights;
	private static int filterWeightSum;
	private static long decryptSeedTime;
	private static boolean decryptScreenVisible;

	static {
		decryptScreenVisible = true;
	}

	private static int filterCursor;
	private static int lastToggledFilter;
	private static int filterMistakes;
	private static boolean wrongFilterSet;

	private static byte[] plainText;
	private static byte[] shownText;
	private static byte[] maskChars;
	private static byte[] charMarks;
	private static byte[] decoyChars;
	private static byte[] digitChars;
	private static int decryptRevealLength;
	private static byte[] charPalettes;
	private static byte[] charHighlights;
	private static byte[] highlightTimers;
	private static byte[] charEffects;
	private static byte[] prevCharEffects;
	private static int decryptRevealTimer;
	private static boolean decryptRevealTick;
	private static long solvedFlashTimer;
	private static boolean solvedFlashOn;
	private static int litLamps;
	private static byte[] lampSequence;
	private static int lampSequenceLength;
	private static int lampSequenceStep;
	private static long signalTimeLeft;
	private static int stepDelay;
	private static int pointsPerRound;
	private static int signalRound;
	private static int livesLeft;
	private static int signalScore;
	private static int pendingSignalState;
	private static Sprite lampSprite;
	private static Random lampSequenceRandom;
	private static int stepMarkerCount;

	static {
		stepMarkerCount = 0;
	}

	private static Sprite matchPictureSprite;
	private static Sprite optionRowSprite;
	private static Sprite puzzleFrameSprite;
	private static Sprite matchSolvedSprite;
	private static boolean[] optionTargets;

	private static boolean[] optionStates;
	private static boolean matchScreenVisible;

	static {
		matchScreenVisible = true;
	}

	private static int optionCursor;
	private static int mismatchCount;
	private static int[][] distortionBars;
	private static int[] noiseSeeds;
	private static Sprite puzzleBackdropSprite;
	private static int waveScroll;
	private static int spreadScroll;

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


    public GameCanvas() {
        super();
        setFullScreenMode(true);
        instance = this;

        stateStack = new int[16];
        stateCommandOffsets = new int[16];
        commandBuffer = new byte[64];
        currentIndex = -1;
        commandPos = 0;

        currentRoom = -1;
        lastRoom = -1;
        creditsAfterEnding = false;
        screenGraphics = paintGraphics;

        backBuffer = Image.createImage(176, 220);
        pixelBuffer = new int[38720];
        backGraphics = backBuffer.getGraphics();
        GameInit.init(midlet, this, 176, 220);

        digitBuffer = new byte[8];
        slotHandles = new short[58];
        for (int i = 0; i < 58; i++) {
            slotHandles[i] = -1;
        }

        statusPanelShown = true;
        talkPageLines = new byte[12];
        initSpriteCache();

        viewShakeTimer = -1;
        fadeDuration = -1;
        fadingIn = false;
        animElapsed = -1;
        revealState = -1;
        pageFinished = false;

        initAnimSlots();
        scratchRect = new int[4];

        roomActorCount = 0;
        roomActor = new Actor();
        roomActor.setLimit(16);
        slotClipRect = new short[4];
        uiSprites = new Sprite[8];
        iconSprites = new Sprite[4];

        menuSelection = new short[3];
        menuChanged = false;
        resetSlots();
        titleText = null;

        progressCounters = new short[26];
        chosenDifficulty = 0;

        menuOffsets = new short[3];
        for (int i = 0; i < menuOffsets.length; i++) {
            menuOffsets[i] = 0;
        }

        menuFlags = new short[4];
        for (int i = 0; i < 4; i++) {
            menuFlags[i] = 0;
        }

        menuTables = new short[3][4];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                menuTables[i][j] = 0;
            }
        }

        reinitFramesLeft = -1;
        musicDelay = 0;
        savedCursorId = -1;
        inMainMenu = false;
        inPauseMenu = false;
        screenPanelIds = new int[16];
        for (int i = 0; i < screenPanelIds.length; i++) {
            screenPanelIds[i] = -1;
        }

        trackIndex = 0;
        panelRedrawFlags = new int[23];
        panelDirtyItems = new int[23];
        panelPositions = new int[23][2];
        for (int i = 0; i < 23; i++) {
            panelPositions[i][0] = 0;
            panelPositions[i][1] = 0;
        }

        pendingCommandId = -1;
        listItemTexts = new short[5][64];
        listItemStyles = new short[5][64];
        listItemFlags = new short[5][64];
        listLengths = new int[5];
        listCursors = new int[5];
        savedListCursors = new int[5];
        listFirstShown = new int[5];
        listLastShown = new int[5];

        activeList = 0;
        hoveredHotspot = -1;
        savedHotspot = -1;
        waitTimer = -1;
        itemListIndex = -1;
        activeIndex = -1;

        loadStepQueue = new short[200];
        loadStepArgs = new int[200];
        // All 16 bits are set, then bits 0 and 4 are cleared, giving 0xFFEE. Trigger 4 can set bit
        // 4 (0x10) again.
        statusWord = (short) ((statusWord = (short) ((statusWord |= 0xFFFF) & 0xFFFFFFFE)) & 0xFFFFFFEF);
        eventBuffer = new short[224];
        eventOrders = new short[16];
        openEventCount = 0;
        pathX = new short[29];
        pathX[0] = 0;
        pathX[1] = 0;
        pathX[2] = 0;
        pathX[3] = 0;
        pathX[4] = 0;
        pathX[5] = 0;
        pathX[6] = 0;
        pathX[7] = 0;

        pathY = new short[33];
        pathY[0] = 0;
        pathY[1] = -1;
        pathY[2] = -1;
        pathY[3] = -1;
        pathY[4] = 0;
        pathY[5] = -1;
        pathY[6] = -1;
        pathY[7] = -1;
        pathY[8] = -1;
        pendingIds = new short[25];
        pendingArgs = new short[25];
        for (int i = 0; i < 25; i++) {
            pendingIds[i] = -1;
            pendingArgs[i] = -1;
        }

        minigameActive = false;
        loadResourceIndex();
        // This must come last, because pushing the first state fires onEvent(0) on the fields set
        // up above.
        pushState(4);

        // Key bit numbers for sequence 14.
        keySequences[14] = new byte[] {1, 3, 9, 7, 1, 3};
    }

    public final synchronized void showNotify() {
        // Dropping key state on show and hide keeps keys held across a pause from carrying over.
        clearKeyState();
        midlet.startApp();
    }

    public final void hideNotify() {
        clearKeyState();
        midlet.pauseApp();
    }

    public final void run() {
        lastFrameTime = System.currentTimeMillis();

        // The loop runs until gameThread is set to null. It sleeps and paints only while appPaused
        // is false.
        while (gameThread != null) {
            if (appPaused) {

            } else {
                if (throttleFrames) {
                    long elapsed = System.currentTimeMillis() - lastFrameTime;
                    // The sleep fills the rest of a 50 ms frame but is never shorter than 1 ms.
                    // Elapsed 30 gives 20, and elapsed 70 gives 1.
                    long frameTime = Math.max(1L, 50L - elapsed);
                    try {
                        Thread.sleep(frameTime);
                    } catch (Exception ex) {
                    }
                }
                // Render the frame.
                this.repaint(); 
                this.serviceRepaints(); 

                // Pause when nothing was painted for 3 seconds.
                if (idleCheckEnabled) {
                    long idleTime = System.currentTimeMillis() - lastPaintTime;
                    if (idleTime > 3000L && !appPaused) {
                        this.hideNotify();
                    }
                }
            }
        }

        midlet.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        // When no paint has happened for more than 3 s, the app is resumed the next time paint
        // runs.
        if (idleCheckEnabled && System.currentTimeMillis() - lastPaintTime > 3000L && appPaused) {
            showNotify();
        }

        lastPaintTime = System.currentTimeMillis();

        if (appPaused) {
        } else {

            long currentTimeMillis = System.currentTimeMillis();
            frameDelta = (int) (currentTimeMillis - lastFrameTime);
            // The deltas go into a ring of 10. Slots not yet filled count as 0, so the first frame
            // with a 50 ms delta averages to 5.
            frameTimes[frameTimeIndex++] = frameDelta;

            int averageFrameTime = 0;
            for (int i = 0; i < frameTimes.length; i++) {
                averageFrameTime += frameTimes[i];
            }
            averageFrameTime /= frameTimes.length;

            if (frameTimeIndex >= frameTimes.length) {
                frameTimeIndex = 0; // Reset index
            }

            frameDelta = averageFrameTime;
            int maxDelta = 200;
            if (frameDelta < maxDelta) { // Use the averaged frameDelta and new maxDelta
                // Frames faster than 1 ms average to 0: the time then stays counted for the next.
                if (frameDelta > 0) lastFrameTime = currentTimeMillis;
            } else {
                // If the frame delta is too large, cap it and adjust lastFrameTime
                // to prevent a huge jump in game logic on the next frame.
                frameDelta = maxDelta;
                // Advancing by only 200 ms keeps later deltas large, so the logic catches up 200
                // ms at a time instead of in one jump.
                lastFrameTime += maxDelta; 
            }
            // Keys pressed since the last frame are latched once per frame, so input read during
            // this frame stays stable.
            currentKeys = pendingPressedKeys;
            frameHeldKeys = heldKeys;
            pendingPressedKeys = 0;
            releasedKeys = 0;

            // Advance each key sequence; any other key starts it over.
            for (int i = 0; i < 15; i++) {
                if (keySequences[i] != null) {
                    // Each sequence entry is a key bit number, so an entry of 3 tests key mask 1
                    // << 3 = 8.
                    if (isKeyPressed(1 << keySequences[i][sequenceProgress[i]])) {
                        sequenceProgress[i]++;
                        if (sequenceProgress[i] >= keySequences[i].length) {
                            // Finishing a sequence flips its trigger and restarts it. Most
                            // handlers below clear their trigger again, but trigger 1 stays set.
                            sequenceTriggers[i] = !sequenceTriggers[i];
                            sequenceProgress[i] = 0;
                        }
                    } else if (anyKeyPressed()) {
                        sequenceProgress[i] = 0;
                    }
                }
            }

            if (sequenceTriggers[1]) {
                resetDelay();
                resetCursor();
                // Clearing gameThread ends the loop in run(), which then calls destroyApp(true).
                gameThread = null;
            }

            if (sequenceTriggers[2]) {
                // The top bit of a state slot is a flag, so it is masked off before comparing the
                // state ID with 14.
                if ((stateStack[currentIndex] & 0x7FFFFFFF) == 14) {
                    setMinigameResult(true, 520);
                }
                sequenceTriggers[2] = false;
            }

            if (sequenceTriggers[4]) {
                if (inMainMenu) {
                    statusWord |= 0x10;
                }
                sequenceTriggers[4] = false;
            }

            if (sequenceTriggers[6]) {
                for (int i = 2; i < itemAttrs.length / 3; i++) {
                    int cellIndex = i * 3;
                    short cellFlags = itemAttrs[cellIndex];
                    // Only cells 4 to 68 change, and only when their low-byte bits 4 and 2 are
                    // both clear. 516 is 0x200 | 4.
                    if (i > 3 && i < 69 && (0xFF & cellFlags & 4) != 4 && (0xFF & cellFlags & 2) != 2) {
                        if ((0xF00 & cellFlags) != 1024) {
                            itemAttrs[cellIndex] = 516;
                        } else {
                            itemAttrs[cellIndex] = (short) (4 | 0xF00 & cellFlags);
                        }
                    }
                }
                sequenceTriggers[6] = false;
                saveSection(11);
                saveSection(12);
            }

            if (sequenceTriggers[7]) {
                for (int i = 2; i < itemAttrs.length / 3; i++) {
                    int cellIndex = i * 3;
                    // Only cell 70 (array index 210) satisfies this range.
                    if (i > 69 && i < 71) {
                        itemAttrs[cellIndex] = 4;
                    }
                }
                sequenceTriggers[7] = false;
                saveSection(11);
                saveSection(12);
            }

            if (sequenceTriggers[8]) {
                for (int i = 0; i < itemAttrs.length / 3; i++) {
                    int cellScreen;
                    // The screen index is the high byte of the second short. An arithmetic shift
                    // makes any value from -256 to -1 give -1, which means no screen.
                    if ((cellScreen = itemAttrs[i * 3 + 1] >> 8) == -1) {
                    } else {
                        for (short entry = 12; entry < itemDefs[cellScreen].length / 3; entry = (short) (entry + 1)) {
                            int entryIndex = entry * 3;
                            // The low byte of each entry from group 12 on is replaced with 1, and
                            // the high byte is kept.
                            itemDefs[cellScreen][entryIndex] &= ~0xFF;
                            itemDefs[cellScreen][entryIndex] |= 1;
                        }
                    }
                }
                sequenceTriggers[8] = false;
                saveSection(11);
                saveSection(12);
            }

            if (sequenceTriggers[9]) {
                checkConditions(eventConditions, -1L, -1);
                sequenceTriggers[9] = false;
            }
            if (sequenceTriggers[13]) {
                showRecording = true;
                sequenceTriggers[13] = false;
            }
            if (sequenceTriggers[14]) {
                if (inMainMenu) {
                    allUnlocked = true;
                    setMenuRecordFlags(0, 4, 4);
                    setMenuRecordFlags(0, 3, 4);
                    buildMenuList(0, 2560, 0);
                }
                sequenceTriggers[14] = false;
            }


            paintGraphics = graphics;

            // Every frame the active state receives event 2 and then event 3.
            onEvent(currentIndex, 2);
            onEvent(currentIndex, 3);

            // Blinking recording indicator.
            if (showRecording) {
                // The indicator is on for the second half of every 2000 ms period, for example at
                // lastFrameTime % 2000 = 1500.
                boolean blinkOn = lastFrameTime % 2000L > 1000L;
                if (blinkOn) {
                    paintGraphics.setClip(0, 0, 176, 220);
                    paintGraphics.setColor(16711680);
                    paintGraphics.fillArc(86, 2, 3, 3, 0, 360);
                    // Anchor 65 is Graphics.HCENTER | Graphics.BASELINE.
                    paintGraphics.drawString("Rec", 88, 8, 65);
                }
            }

            tickCount++;
            if (!inMainMenu && !inPauseMenu) {
                scrollTextTicks++;
            }
            return;
        }
    }

    private static void drawSoftKeyIcon(int id, int markerFrame) {
        // Each marker frame is a record of 8 shorts in panelItemData[10], so frame 3 starts at 24.
        int dataOffset = markerFrame << 3;

        short level      = panelItemData[10][dataOffset + 1];
        short spriteId   = panelItemData[10][dataOffset + 3];
        short startFrame = panelItemData[10][dataOffset + 4];
        short endFrame   = panelItemData[10][dataOffset + 5];
        short loopFlag   = panelItemData[10][dataOffset + 6];
        short spriteFlag = panelItemData[10][dataOffset + 2];
        Sprite playerSprite        = findSprite(17, -1);

        drawSprite(playerSprite, level, spriteId, startFrame, endFrame, loopFlag, spriteFlag);
    }

 /*
  * Reads 2 bytes from buffer at offset as an unsigned 16-bit value.
  * Little Endian
  */
    private static int readUShort(byte[] buffer, int offset) {
        // The result is 0 to 65535. Bytes 0x02 0x01 give 258.
        return (((buffer[offset] & 0xFF) << 0)) |
               (((buffer[offset + 1] & 0xFF) << 8));
    }

 /*
  * Reads 4 bytes from buffer at offset, to make a signed int, 
  * and returns it as a Java signed int. 
  * Big Endian
  */
    private static int readIntBigEndian(byte[] buffer, int offset) {
        // Bytes 0x00 0x00 0x01 0x02 give 258. A first byte of 0x80 or above gives a negative int.
        return ((buffer[offset] & 0xFF) << 24) |
            ((buffer[offset + 1] & 0xFF) << 16) |
            ((buffer[offset + 2] & 0xFF) << 8) |
            (buffer[offset + 3] & 0xFF);
    }

 /*
  * Little Endian
  */
    private static int readIntLittleEndian(byte[] buffer, int offset) {
        return ((buffer[offset + 3] & 0xFF) << 24) |
            ((buffer[offset + 2] & 0xFF) << 16) |
            ((buffer[offset + 1] & 0xFF) << 8) |
            (buffer[offset] & 0xFF);
    }

 /*
  * Big Endian
  */
    private static int writeIntBigEndian(byte[] buffer, int offset, int value) {
        // The byte cast keeps only the low 8 bits, so >>> and >> write the same bytes here.
        buffer[offset]     = (byte)(value >>>      24);
        buffer[offset + 1] = (byte)(value >> 16);
        buffer[offset + 2] = (byte)(value >> 8);
        buffer[offset + 3] = (byte) value;

        return offset + 4;
    }

 /*
  * Returns the `offset` incremented by 4 (the size of the int), 
  * so the next write goes after it. Little Endian
  */
    private static int writeIntLittleEndian(byte[] buffer, int offset, int value) {
        // Writes the low byte first and returns offset + 4.
        buffer[offset]     = (byte) value;
        buffer[offset + 1] = (byte)(value >> 8);
        buffer[offset + 2] = (byte)(value >> 16);
        buffer[offset + 3] = (byte)(value >>> 24);

        return offset + 4;
    }

    /**
     * Only the low 16 bits of value are stored. Returns offset + 2.
     */
    private static int writeUShortLittleEndian(byte[] buffer, int offset, int value) {
        buffer[offset]     = (byte) value;
        buffer[offset + 1] = (byte)(value >> 8);

        return offset + 2;
    }

    private static short[] readShortArray(DataInputStream stream, int length) {
        try {
            int size = stream.readInt();
            // The stream gives a record count, and the array holds count * length shorts. If the
            // stream ends early, the rest stay 0.
            short[] data = new short[size * length];
            for (int i = 0; i < data.length; i++) {
                try {
                    data[i] = stream.readShort();
                } catch (Exception e) {
                    break;
                }
            }

            return data;
        } catch (Exception e) {
            // Returns null when the count cannot be read or is negative.
            return null;
        }
    }

    private static int[] readIntArray(DataInputStream stream, int length) {
        try {
            int size = stream.readInt();
            // The element count comes from the stream alone. A truncated stream leaves the
            // remaining ints as 0.
            int[] data = new int[size];
            for (int i = 0; i < data.length; i++) {
                try {
                    data[i] = stream.readInt();
                } catch (Exception e) {
                    break;
                }
            }

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readByteArray(DataInputStream stream, int length) {
        try {
            int size = stream.readInt();
            byte[] data = new byte[size];
            for (int i = 0; i < data.length; i++) {
                data[i] = stream.readByte();
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void pushState(int state) {
        // The top bit (0x80000000) of a slot marks a state that still owes event 4. It is cleared
        // and event 4 fires before the new state is pushed over it.
        if (currentIndex >= 0 && (stateStack[currentIndex] & 0x80000000) != 0) {
            stateStack[currentIndex] &= 0x7FFFFFFF;
            onEvent(currentIndex, 4);
        }
        // At most 15 states can be pushed, because stateCommandOffsets[currentIndex + 1] has to stay
        // below its length of 16.
        stateStack[++currentIndex] = state;
        stateCommandOffsets[currentIndex + 1] = commandPos;

        onEvent(currentIndex, 0);
    }

    private static void popState() {
        // The top-bit flag is settled the same way as in pushState before the state gets event 1
        // and is removed. Call this only while currentIndex >= 0.
        if ((stateStack[currentIndex] & 0x80000000) != 0) {
            stateStack[currentIndex] &= 0x7FFFFFFF;
            onEvent(currentIndex, 4);
        }

        onEvent(currentIndex, 1);

        // An emptied slot holds -1, and currentIndex drops back to -1 once the stack is empty.
        stateStack[currentIndex--] = -1;
        commandPos = stateCommandOffsets[currentIndex + 1];
    }

    private static void switchState(int state, boolean resetStack) {
        if (currentIndex >= 0) {
            popState();
        }
        // With resetStack, every state under the old top also gets its exit events before the new
        // state becomes the only entry.
        if (resetStack) {
            while (currentIndex >= 0) {
                popState();
            }
        }

        pushState(state);
    }

    /**
     * Single dispatcher for every screen state. type selects the state kind and slot is the
     * state's position, used as screen and to index screenPanelIds and stateStack. event is the phase: 0
     * enters and reads parameters from commandBuffer, 1 leaves and drops what 0 loaded, 2 advances
     * one frame, 3 paints, and 4 and 5 hide and show the state's widgets.
     */
    private static void handleState(int type, int slot, int event) {
        // Nothing follows the switch, so a plain break inside any case ends the call just like
        // return. break dispatch leaves from inside a nested switch in one step.
        dispatch: switch (type) {
            case 0:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        if (talkPhase == 0) {
                            if (revealState >= 0) {
                                revealState++;
                            }
                            if (revealState >= 1) {
                                // revealProgress holds 8 fractional bits, and revealSpeed is
                                // per second against frame time in ms. Example: speed 512 at 40 ms
                                // adds 20 per frame, so revealedChars rises by 1 about every 13
                                // frames. revealState set to -1 in phase 3 stops this once the
                                // text is complete.
                                revealedChars = (revealProgress += revealSpeed * frameDelta / 1000) >> 8;
                                revealState = 0;
                            }
                            if (talkType == 4) {
                                if (isKeyPressed(262176)) {
                                    if (isScriptPaused()) {
                                        enqueue(13);
                                    }
                                    popState();
                                    if (talkChoiceScripts[talkChoiceSet][talkChoiceStates[talkChoiceSet][0]] != 0) {
                                        runScript(talkChoiceScripts[talkChoiceSet][talkChoiceStates[talkChoiceSet][0]]);
                                    }
                                } else if (isKeyPressed(1028)) {
                                    moveRowCursor(talkChoiceSet, -1);
                                } else if (isKeyPressed(4352)) {
                                    moveRowCursor(talkChoiceSet, 1);
                                }
                            } else {
                                // Type 6 closes by itself 2000 ms after its text finishes. The
                                // countdown is armed only while it is at 0.
                                if (talkCloseTimer == 0 && talkType == 6 && pageFinished) {
                                    talkCloseTimer = 2000;
                                }
                                // Frame time in ms is subtracted each update. The dialog is popped
                                // when the count reaches zero (below zero alone would re-arm it at 0).
                                if (talkCloseTimer > 0 && (talkCloseTimer -= frameDelta) <= 0) {
                                    talkCloseTimer = 0;
                                    // The state below is invalidated before this one is popped, so
                                    // it redraws fully once it is uncovered. With nothing below,
                                    // no invalidate is sent.
                                    if (isScriptPaused()) {
                                        enqueue(13);
                                    }
                                    popState();
                                }
                                if (isKeyPressed(262176)) {
                                    if (pageFinished) {
                                        int hasNextPage;
                                        // A further page exists only while the next page's start,
                                        // talkLineOffset plus the current page's lines, is still
                                        // before textLineCount.
                                        if (talkLineOffset + talkPageLines[talkPageIndex] < textLineCount) {
                                            talkLineOffset += talkPageLines[talkPageIndex];
                                            talkPageIndex++;
                                            // talkLineOffset must advance by the old page's line count
                                            // before talkPageIndex moves on, and the height then comes
                                            // from the new page. talkPageLines needs an entry for that
                                            // next page. Example: a 3-line page gives 3 * 14 + 9 =
                                            // 51.
                                            talkBoxHeight = talkPageLines[talkPageIndex] * 14 + 9;
                                            hasNextPage = 1;
                                        } else {
                                            hasNextPage = 0;
                                        }
                                        if (hasNextPage != 0) {
                                            updateScrollButtons(true);
                                        } else {
                                            if (isScriptPaused()) {
                                                enqueue(13);
                                            }
                                            popState();
                                        }
                                    } else if (talkType != 6) {
                                        pageFinished = true;
                                    }
                                }
                            }
                            dirtyFlags |= 1;
                        } else if (talkPhase == 1) {
                            // The clamp runs before this frame's increment. The frame that pushes
                            // talkFadeProgress past 100 is still eased, and the next one eases with
                            // exactly 100 and then ends the fade.
                            if (talkFadeProgress > 100) {
                                talkFadeProgress = 100;
                                talkPhase = 0;
                            }
                            for (int side = 0; side < 4; side++) {
                                if (portraitCharacters[side] != -1 && slotHandles[side + 8] != -1) {
                                    // Each frame closes talkFadeProgress percent of the remaining gap,
                                    // and at 100 the gap closes completely. Example: alpha 96
                                    // towards 255 at progress 40 gives 96 + 159 * 40 / 100 = 159.
                                    // The slot receives 255 minus alpha, and its timer is set back
                                    // to -2 after every alpha change, as at creation.
                                    portraitAlphas[side] += (portraitAlphaTargets[side] - portraitAlphas[side]) * talkFadeProgress / 100;
                                    setActorLink(slotHandles[side + 8], 255 - portraitAlphas[side], -1);
                                    slotBoundLinks[slotHandles[side + 8]] = -2;
                                }
                            }
                            dirtyFlags |= 1;
                            talkFadeProgress += frameDelta;
                        } else if (talkPhase == 3) {
                            if (panelSlideTimer > 0) {
                                if ((panelSlideTimer -= frameDelta) < 0) {
                                    panelSlideTimer = 0;
                                }
                                for (int side = 0; side < 4; side++) {
                                    if (portraitCharacters[side] != -1 && slotHandles[side + 8] != -1) {
                                        slotBoundLinks[slotHandles[side + 8]] = -2;
                                    }
                                }
                                // panelSlideMode 2 and 3 become 0 and 1 when the slide ends, and the
                                // state is popped at that moment. Modes below 2 never pop here.
                                if (panelSlideTimer == 0 && panelSlideMode >= 2) {
                                    panelSlideMode -= 2;
                                    enqueue(27);
                                    popState();
                                }
                            }
                            dirtyFlags |= 1;
                            runScripts(frameDelta);
                        }
                        for (int handleIndex = 8; handleIndex <= 11; handleIndex++) {
                            int side = handleIndex - 8;
                            if (slotHandles[handleIndex] != -1) {
                                setPosition(slotHandles[handleIndex], portraitPositions[side][0], portraitPositions[side][1]);
                            }
                        }
                    } else if (phase == 3) {
                        if (talkType != 6) {
                            enqueue(20);
                        }
                        if ((dirtyFlags & 1) == 1) {
                            if (talkType != 6) {
                                drawBackground(screen, 1);
                            } else {
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 176, 220);
                            }
                            setClipRegion(screenGraphics, 0);
                            drawSlots(screenGraphics, 5, true);
                            int slide = 0;
                            if (talkType != 6) {
                                if (panelSlideMode != 0) {
                                    if (panelSlideTimer > 0) {
                                        if (panelSlideMode == 3) {
                                            // panelSlideTimer is expected to start at 500 or less, so
                                            // slide stays within 0..78. Mode 3 shrinks slide from
                                            // 78 to 0 as the timer runs out, so the panel grows;
                                            // mode 2 does the reverse. Example: timer 250 gives
                                            // slide 39 and a panel at y 147 that is 39 px tall.
                                            slide = 78 * panelSlideTimer / 500;
                                        } else if (panelSlideMode == 2) {
                                            slide = 78 * (500 - panelSlideTimer) / 500;
                                        }
                                    }
                                    drawBorderedBox(1, slide + 108, 176, 78 - slide, 220, -1, 1, 0, -14126976, 1);
                                } else if (talkTextId != -1) {
                                    // Tail choice: no speaker gives -1. Layout sides 0/1 give
                                    // speaker % 2. Sides 2/3 give speaker % 2 + 2. Any other
                                    // talkLayoutSide keeps -1. Example: layout 2 with speaker 3 gives
                                    // tail 3.
                                    int tail = -1;
                                    if (speakerSide == -1) {
                                        tail = -1;
                                    } else if (talkLayoutSide != 0 && talkLayoutSide != 1) {
                                        if (talkLayoutSide == 2 || talkLayoutSide == 3) {
                                            tail = speakerSide % 2 + 2;
                                        }
                                    } else {
                                        tail = speakerSide % 2;
                                    }
                                    drawBorderedBox(2 + boxShakeX, talkBoxY + boxShakeY, 171, talkBoxHeight, 220, tail, 0, 0, -2236963, 1);
                                }
                                if (talkTitleText != -1) {
                                    textFonts[1].setPalette(8);
                                    textFonts[1].drawString(screenGraphics, getBlock(talkTitleText), 88, talkBoxY + boxShakeY + 9, 17);
                                }
                            }
                            if (talkTextId != -1) {
                                setPosition(slotHandles[25], 2 + boxShakeX + 10, talkBoxY + boxShakeY + (talkBoxHeight >> 1));
                                setPosition(slotHandles[26], 2 + boxShakeX + 171 - 10, talkBoxY + boxShakeY + (talkBoxHeight >> 1));
                            }
                        }
                        if (talkTextId != -1) {
                            setPosition(slotHandles[25], 2 + boxShakeX + 10, talkBoxY + boxShakeY + (talkBoxHeight >> 1));
                            setPosition(slotHandles[26], 2 + boxShakeX + 171 - 10, talkBoxY + boxShakeY + (talkBoxHeight >> 1));
                            setClipRegion(screenGraphics, 0);
                            int textX;
                            int textY;
                            if (talkType == 6) {
                                textX = 2 + boxShakeX + 15;
                                textY = 110;
                            } else if (panelSlideMode == 0) {
                                textX = 2 + boxShakeX + 15;
                                // Centres the text block vertically in the space reserved by
                                // talkBoxHeight, counting at least 4 lines to match the 56 px
                                // minimum. 2 lines give 4 * 14 >> 1 = 28, and 6 lines give 42.
                                textY = talkBoxY + boxShakeY + talkHeaderHeight
                                        + ((talkPageLines[talkPageIndex] >= 4 ? talkPageLines[talkPageIndex] : 4) * 14 >> 1);
                            } else {
                                textX = 19;
                                textY = 115 + (talkPageLines[talkPageIndex] * 14 >> 1);
                            }
                            if (panelSlideMode == 0 || panelSlideTimer == 0) {
                                setTextMode(-1);
                                byte lines = talkPageLines[talkPageIndex];
                                boolean finished;
                                if (pagedTextId < 0) {
                                    finished = true;
                                } else {
                                    setFontStyle(textFonts[0], 0);
                                    applyFontPalette(textFonts[0], 0);
                                    byte[] text;
                                    int lineCount = revealedLength((text = getBlock(pagedTextId)).length);
                                    setTextRange(pageTextStart, lineCount);
                                    drawTextLines(textFonts[0], screenGraphics, text, textX, textY, 6, talkLineOffset, lines, lines);
                                    // Text counts as finished when it was already marked finished,
                                    // or when every line is visible and both counts are non-zero.
                                    // Setting revealState to -1 freezes the scroll in phase 2.
                                    if (!pageFinished && (linesDrawn == 0 || wholeLinesDrawn == 0 || wholeLinesDrawn < linesDrawn)) {
                                        finished = false;
                                    } else {
                                        revealState = -1;
                                        finished = true;
                                    }
                                }
                                pageFinished = finished;
                            }
                        }
                        if (talkChoiceSet != -1) {
                            if (panelSlideMode != 0) {
                                if (panelSlideTimer == 0) {
                                    screenGraphics.setClip(6, 115, 166, 71);
                                    drawMenu(talkChoiceSet, 19, 115, 20, 20, 2, 9);
                                }
                            } else {
                                int choiceX = 2 + boxShakeX + 5;
                                int choiceY = talkBoxY + boxShakeY + talkHeaderHeight + 7;
                                if (talkTextId != -1) {
                                    choiceY += talkPageLines[talkPageIndex] * 14;
                                }
                                // Choices are drawn twice: first with style 1, then with style 0
                                // four pixels lower. The clip is reset to the full screen before
                                // each pass so both passes start alike.
                                screenGraphics.setClip(0, 0, 176, 220);
                                drawMenu(talkChoiceSet, choiceX, choiceY, 20, 20, 1, 23);
                                screenGraphics.setClip(0, 0, 176, 220);
                                drawMenu(talkChoiceSet, choiceX, choiceY + 4, 20, 20, 0, 23);
                                // The up and down arrows are switched on only when an earlier or
                                // later option exists. talkChoiceStates[talkChoiceSet][0] is the current
                                // option index.
                                if (talkChoiceStates[talkChoiceSet][0] > 0) {
                                    setSlotActive(slotHandles[21], true);
                                }
                                if (talkChoiceStates[talkChoiceSet][0] < talkChoiceTexts[talkChoiceSet].length - 1) {
                                    setSlotActive(slotHandles[22], true);
                                }
                                setPosition(slotHandles[21], 2 + boxShakeX + 85, talkBoxY + boxShakeY - 7);
                                setPosition(slotHandles[22], 2 + boxShakeX + 85, talkBoxY + boxShakeY + talkBoxHeight - 7);
                            }
                        }
                        if (talkType != 6) {
                            int promptY = talkBoxY + boxShakeY + talkBoxHeight - 7 - 2;
                            int promptX = 2 + boxShakeX + 171 - 12;
                            // The "more" prompt appears only once the text is finished, the panel
                            // is not closing and isBusy is false. Otherwise it follows its
                            // position while present and is released as soon as isBusy turns true.
                            if (!isFastForwarding() && slotHandles[0] == -1 && pageFinished && panelSlideMode == 0) {
                                slotHandles[0] = freeSlot(slotHandles[0]);
                                slotHandles[0] = allocSlot(uiSprites[2], 0, promptX, promptY, 9, 6, 2, false, false, -1, -1, 0, 0, 2);
                            } else if (!isFastForwarding() && slotHandles[0] != -1) {
                                setPosition(slotHandles[0], promptX, promptY);
                            } else if (isFastForwarding() && slotHandles[0] != -1) {
                                slotHandles[0] = freeSlot(slotHandles[0]);
                            }
                            // stateStack entries hold the state type in their low 31 bits and a
                            // flag in bit 31. Without the flag, the arrow handles below are left
                            // as they are.
                            if ((stateStack[screen] & 0x80000000) == 0) {
                                break;
                            }
                            if (slotHandles[26] != -1) {
                                if (pageFinished && !isSlotActive(slotHandles[26])) {
                                    setSlotActive(slotHandles[26], true);
                                } else if (!pageFinished) {
                                    setSlotActive(slotHandles[26], false);
                                }
                            }
                            if (slotHandles[25] == -1) {
                                break;
                            }
                            if (!pageFinished || isSlotActive(slotHandles[25])) {
                                if (!pageFinished) {
                                    setSlotActive(slotHandles[25], false);
                                }
                                break;
                            }
                            setSlotActive(slotHandles[25], true);
                        }
                    } else {
                        if (phase == 0) {
                            // Dialog record layout, one 4-byte int per field, read strictly in
                            // this order. All types start with the type field. Type 2 adds text,
                            // sides, character and frame. Type 3 adds text and title. Type 4 adds
                            // text, talkChoiceSet, sides, character and frame. Type 5 has no fields.
                            // Type 6 adds text.
                            commandPos = stateCommandOffsets[currentIndex];
                            talkType = readIntBigEndian(commandBuffer, commandPos);
                            commandPos += 4;
                            int character = -1;
                            int frame = 0;
                            int sides = 0;
                            talkTextId = -1;
                            talkChoiceSet = -1;
                            talkTitleText = -1;
                            if (talkType == 2) {
                                talkTextId = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                                sides = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                                character = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                                frame = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                            } else if (talkType == 3) {
                                talkTextId = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                                talkTitleText = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                            } else if (talkType == 4) {
                                talkTextId = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                                talkChoiceSet = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                                sides = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                                character = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                                frame = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                            } else if (talkType == 5) {
                                talkPhase = 3;
                            } else if (talkType == 6) {
                                talkTextId = readIntBigEndian(commandBuffer, commandPos);
                                commandPos += 4;
                            }
                            int side = -1;
                            // Only bits 0..3 of sides are used, one per portrait side. If several
                            // bits are set, the highest one becomes the speaker's side. No bit set
                            // leaves side -1, so no portrait changes and speaker becomes -1.
                            int sideBits = sides & 0xff;
                            int noPortraits = 1;
                            for (int n = 0; n < 4; n++) {
                                if ((sideBits & 1 << n) != 0) {
                                    side = n;
                                }
                                if (portraitCharacters[n] != -1) {
                                    noPortraits = 0;
                                }
                            }
                            // talkLayoutSide changes only while no portrait is on screen. The first
                            // speaker of a conversation fixes the panel position until the
                            // portraits are gone.
                            if (noPortraits != 0) {
                                talkLayoutSide = side;
                            }
                            if (side != -1) {
                                // Sides 0/2 and 1/3 are opposite pairs. Showing a side sets its
                                // bit and clears its opposite's bit, so at most one of each pair
                                // is marked. Example: side 1 sets bit 1 and clears bit 3.
                                portraitSideMask = (portraitSideMask |= 1 << side) & ~(1 << (side + 2) % 4);
                            }
                            if (side != -1) {
                                portraitCharacters[side] = character;
                                portraitFrames[side] = frame;
                                portraitFrames[side] = portraitFrames[side] < 0 ? 0 : portraitFrames[side];
                            }
                            previousSpeakerSide = speakerSide;
                            speakerSide = side;
                            resetScroll();
                            talkHeaderHeight = 0;
                            if (talkType == 2) {
                                computePages(4);
                            } else if (talkType == 3) {
                                computePages(-1);
                                talkHeaderHeight = 28;
                            } else if (talkType == 4 || talkType == 6) {
                                computePages(-1);
                            }
                            // Height is 9 px of padding, plus the header, plus 14 px per line with
                            // at least 4 lines (56 px), plus 23 px per choice row and 7 px. Type 2
                            // with 3 lines: 9 + 56 = 65. Type 3 with 5 lines: 9 + 28 + 70 = 107.
                            // Type 4 with 2 lines and 3 choice rows: 9 + 56 + 69 + 7 = 141.
                            talkBoxHeight = 9 + talkHeaderHeight;
                            if (talkTextId != -1) {
                                if (talkPageLines[talkPageIndex] >= 4) {
                                    talkBoxHeight += talkPageLines[talkPageIndex] * 14;
                                } else {
                                    talkBoxHeight += 56;
                                }
                            }
                            if (talkChoiceSet != -1) {
                                talkBoxHeight += talkChoiceStates[talkChoiceSet][2] * 23 + 7;
                            }
                            for (int n = 0; n < 4; n++) {
                                if (portraitCharacters[n] != -1) {
                                    portraitSprites[n] = acquireSprite(characterDefs[portraitCharacters[n]][2]);
                                }
                            }
                            // The panel is centred on y 103 with no layout side, 61 for sides 2/3
                            // and 144 for sides 0/1. Example: talkBoxHeight 65 on side 0 gives
                            // talkBoxY 144 - 32 = 112.
                            if (talkLayoutSide == -1) {
                                talkBoxY = 103;
                            } else if (talkLayoutSide >= 2) {
                                talkBoxY = 61;
                            } else {
                                talkBoxY = 144;
                            }
                            talkBoxY -= talkBoxHeight >> 1;
                            setFontShadow(textFonts[1], false);
                            setFontShadow(textFonts[0], false);
                            setFontOutline(textFonts[1], false);
                            setFontOutline(textFonts[0], false);
                            talkShowCount = 0;
                            // Each pass picks one of two opposite sides by testing portraitSideMask: bit 1
                            // decides positions 3 and 1, and bit 0 decides positions 2 and 0.
                            // Every side is visited exactly once; the mask only changes the
                            // visiting order. Example: mask 1 visits sides 1, 2, 3, 0, and mask 0
                            // visits 1, 0, 3, 2.
                            for (int position = 3; position >= 0; position--) {
                                int portraitSide;
                                if (position < 2) {
                                    portraitSide = (portraitSideMask & 1 << position) != 0 ? position : (position + 2) % 4;
                                } else {
                                    portraitSide = (portraitSideMask & 1 << position - 2) != 0 ? position : (position + 2) % 4;
                                }
                                int handleIndex = portraitSide + 8;
                                // Even sides sit at one quarter of the view width and odd sides at
                                // three quarters. With viewportX 0 and viewportWidth 176 that is x 44 or
                                // 132.
                                int baseX = viewportX + (viewportWidth >> 2) * ((portraitSide % 2 << 1) + 1);
                                int baseY;
                                if (panelSlideMode == 0) {
                                    // Puts the portrait's bottom edge at half the view height for
                                    // layout sides 0/1, and at the full height for 2/3. Java
                                    // integer division makes -1 / 2 = 0, so talkLayoutSide -1 behaves
                                    // like 0. With viewportY 24 and viewportHeight 160, the bottom edge is
                                    // at 104 or 184.
                                    baseY = viewportY + (viewportHeight >> 1) * (talkLayoutSide / 2 + 1)
                                            - (portraitHeight(portraitCharacters[portraitSide], portraitFrames[portraitSide]) - 1);
                                } else {
                                    baseY = viewportY + (viewportHeight >> 1)
                                            - (portraitHeight(portraitCharacters[portraitSide], portraitFrames[portraitSide]) - 1);
                                }
                                int portraitX;
                                int portraitY;
                                // Positions 2 and 3 are pushed 10 px further out, and positions 0
                                // and 1 are pulled 5 or 6 px inwards. This staggers the two
                                // portraits that can share a corner.
                                if (position >= 2) {
                                    portraitX = baseX + (portraitSide % 2 == 0 ? -10 : 9);
                                    portraitY = baseY + (talkLayoutSide / 2 == 0 ? -10 : 10);
                                } else {
                                    portraitX = baseX + (portraitSide % 2 == 0 ? 5 : -6);
                                    portraitY = baseY + (talkLayoutSide / 2 == 0 ? 5 : -5);
                                }
                                portraitPositions[portraitSide][0] = portraitX;
                                portraitPositions[portraitSide][1] = portraitY;
                                if (portraitCharacters[portraitSide] != -1) {
                                    slotHandles[handleIndex] = freeSlot(slotHandles[handleIndex]);
                                    // The current speaker starts on frame 0 and every other
                                    // portrait on its last frame. The y value is one pixel below
                                    // the stored position.
                                    slotHandles[handleIndex] = allocSlot(portraitSprites[portraitSide],
                                            speakerSide != portraitSide ? portraitSprites[portraitSide].frameCount - 1 : 0, portraitX,
                                            portraitY + 1, portraitFrames[portraitSide] >= 0 ? portraitFrames[portraitSide] : 0, 5,
                                            3, false, false, -1, -1, 0, portraitSide % 2 == 0 ? 1 : 0, 4);
                                    setActorLink(slotHandles[handleIndex], 0, -1);
                                    slotBoundLinks[slotHandles[handleIndex]] = -2;
                                    // Only a change of speaker starts a fade. The new speaker goes
                                    // from 96 to 255 and the previous speaker from 255 to 96.
                                    // Portraits that did not change keep their current alpha.
                                    if (speakerSide != previousSpeakerSide) {
                                        if (portraitSide == speakerSide) {
                                            portraitAlphaTargets[portraitSide] = 255;
                                            portraitAlphas[portraitSide] = 96;
                                        } else if (portraitSide == previousSpeakerSide) {
                                            portraitAlphas[portraitSide] = 255;
                                            portraitAlphaTargets[portraitSide] = 96;
                                        }
                                    }
                                    setActorLink(slotHandles[handleIndex], 255 - portraitAlphas[portraitSide], -1);
                                    slotBoundLinks[slotHandles[handleIndex]] = -2;
                                    if (portraitCharacters[portraitSide] != -1) {
                                        setSlotActive(slotHandles[handleIndex], true);
                                    } else {
                                        setSlotActive(slotHandles[handleIndex], false);
                                    }
                                } else if (slotHandles[handleIndex] != -1) {
                                    slotHandles[handleIndex] = freeSlot(slotHandles[handleIndex]);
                                }
                            }
                            // A new speaker starts the fade in phase 1 from 0. The same speaker
                            // goes straight to phase 0, with 101 marking the fade as done. Type 5
                            // keeps the talkPhase 3 set while reading the record.
                            if (talkType != 5) {
                                if (speakerSide != previousSpeakerSide) {
                                    talkPhase = 1;
                                    talkFadeProgress = 0;
                                } else {
                                    talkPhase = 0;
                                    talkFadeProgress = 101;
                                }
                            }
                            pageFinished = false;
                            dirtyFlags |= 1;
                            break;
                        }
                        if (phase == 1) {
                            talkType = -1;
                            for (int handleIndex = 8; handleIndex <= 11; handleIndex++) {
                                if (slotHandles[handleIndex] != -1) {
                                    slotHandles[handleIndex] = freeSlot(slotHandles[handleIndex]);
                                }
                            }
                            for (int side = 0; side < 4; side++) {
                                releaseSprite(portraitSprites[side]);
                                portraitSprites[side] = null;
                            }
                            slotHandles[25] = freeSlot(slotHandles[25]);
                            slotHandles[26] = freeSlot(slotHandles[26]);
                            slotHandles[0] = freeSlot(slotHandles[0]);
                            pageFinished = false;
                            break;
                        }
                        if (phase == 5) {
                            setItemValue(1, 10, 6, -1);
                            // updateScrollButtons gets true only on the first activation after
                            // entering, because phase 0 resets talkShowCount to 0.
                            updateScrollButtons(talkShowCount++ == 0);
                            for (int handleIndex = 8; handleIndex <= 11; handleIndex++) {
                                if (slotHandles[handleIndex] != -1) {
                                    setSlotActive(slotHandles[handleIndex], true);
                                }
                            }
                            if (slotHandles[26] != -1) {
                                setSlotActive(slotHandles[26], true);
                            }
                            if (slotHandles[25] != -1) {
                                setSlotActive(slotHandles[25], true);
                            }
                            if (slotHandles[0] != -1) {
                                setSlotActive(slotHandles[0], true);
                                break;
                            }
                        } else if (phase == 4) {
                            for (int handleIndex = 8; handleIndex <= 11; handleIndex++) {
                                if (slotHandles[handleIndex] != -1) {
                                    setSlotActive(slotHandles[handleIndex], false);
                                }
                            }
                            if (slotHandles[26] != -1) {
                                setSlotActive(slotHandles[26], false);
                            }
                            if (slotHandles[25] != -1) {
                                setSlotActive(slotHandles[25], false);
                            }
                            if (slotHandles[0] != -1) {
                                setSlotActive(slotHandles[0], false);
                            }
                            if (slotHandles[21] != -1) {
                                setSlotActive(slotHandles[21], false);
                            }
                            if (slotHandles[22] != -1) {
                                setSlotActive(slotHandles[22], false);
                            }
                            saveRecord();
                        }
                    }
                    return;
                }
            case 1:
                {
                    int phase = event;
                    if (event == 2) {
                        updateAnchor();
                        updateTween();
                        updateCursorSlots();
                        if (hasPanels()) {
                            setStatusIcon(-1, 0);
                            updatePanels();
                        }
                        updatePointer();
                        if (hotspots != null && !isScriptRunning()) {
                            int lastHotspot = hoveredHotspot;
                            hoveredHotspot = -1;
                            int count = hotspots.length;
                            int keepPrevious = 0;
                            if (!hintReady) {
                                hintTimer += frameDelta;
                            }
                            // A hint becomes available after 10000 ms, or 20000 ms once
                            // progressCounters[25] is non-zero. The timer stops counting while a hint
                            // is ready and is reset only when the hint is used, below.
                            if (hintTimer >= (progressCounters[25] == 0 ? 10000 : 20000)) {
                                hintReady = true;
                            }
                            hotspotProximity = 0;
                            int index = 0;
                            // Hotspots are scanned in array order and the first eligible hit wins,
                            // so earlier entries take priority where they overlap. Every break
                            // inside this loop leaves only the loop, not the switch, so
                            // runScripts, key handling and the timers below still run this frame.
                            // Running past count with no hit falls through with hoveredHotspot still
                            // -1.
                            while (true) {
                                if (index < count) {
                                    int candidate = index;
                                    int spanX = 0;
                                    int spanY = 0;
                                    short attributes;
                                    // Only active hotspots whose attribute 6 has bit 1 (value 2)
                                    // set take part in picking.
                                    if (((attributes = hotspots[candidate].getAttr(6)) & 2) == 0
                                            || !hotspots[candidate].isActive()) {
                                        index++;
                                        continue;
                                    }
                                    // pointerX and pointerY keep 8 fractional bits, so a shift by
                                    // 8 gives whole pixels.
                                    int pointerPosX = pointerX[pointerFrame] >> 8;
                                    int pointerPosY = pointerY[pointerFrame] >> 8;
                                    if (cursorVerb == 2) {
                                        int centerX = hotspots[candidate].getX() + (hotspots[candidate].getField(2) >> 1);
                                        int centerY = hotspots[candidate].getY() + (hotspots[candidate].getField(3) >> 1);
                                        short radius;
                                        int remainder;
                                        if ((remainder = (radius = hotspots[candidate].getAttr(7)) * radius
                                                - (pointerPosX - centerX) * (pointerPosX - centerX)
                                                - (pointerPosY - centerY) * (pointerPosY - centerY)) > 0) {
                                            // integer square root of the remainder
                                            int rest = remainder;
                                            int root = 0;
                                            // Bit-by-bit square root. bit starts at 2^28 and drops
                                            // two places per round, which gives floor(sqrt(rest))
                                            // for any rest below 2^30. radius is a short, so
                                            // radius*radius is at most 32767^2 = 1,073,676,289,
                                            // just under 2^30, and the remainder can only be
                                            // smaller. Example: radius 20 with the pointer 12 px
                                            // from the centre leaves 400 - 144 = 256, so root is
                                            // 16.
                                            for (int bit = 268435456; bit != 0; bit >>= 2) {
                                                int trial = root + bit;
                                                root >>= 1;
                                                if (trial <= rest) {
                                                    rest -= trial;
                                                    root += bit;
                                                }
                                            }
                                            // Reaching here needs remainder > 0, which needs
                                            // radius non-zero, so this cannot divide by zero.
                                            // percent is 100 at the centre and falls towards 0 at
                                            // the rim; root 16 on radius 20 gives 80. proximity
                                            // keeps the largest value over all hotspots this frame
                                            // and was reset to 0 before the scan.
                                            int percent = root * 100 / radius;
                                            if (hotspotProximity < percent) {
                                                hotspotProximity = percent;
                                            }
                                        }
                                    }
                                    int hit;
                                    // With verb 1, any eligible hotspot counts as hit without
                                    // testing the pointer, and keepPrevious makes the scan leave
                                    // hoveredHotspot as it was.
                                    if (cursorVerb == 1) {
                                        hit = 1;
                                        keepPrevious = 1;
                                    } else {
                                        int left = hotspots[candidate].getX();
                                        int top = hotspots[candidate].getY();
                                        int width = hotspots[candidate].getField(2);
                                        int height = hotspots[candidate].getField(3);
                                        int pointerTop = pointerPosY - 4;
                                        int pointerLeft = pointerPosX - 4;
                                        // Overlap test of the hotspot box against a 9 x 9 box
                                        // centred on the pointer, covering pointer - 4 to pointer
                                        // + 4. The strict comparisons mean edges that only touch
                                        // do not count.
                                        hit = left < pointerLeft + 9 && left + width > pointerLeft
                                                && top < pointerTop + 9 && top + height > pointerTop ? 1 : 0;
                                    }
                                    if (hit == 0) {
                                        index++;
                                        continue;
                                    }
                                    hoveredHotspot = candidate;
                                }
                                if (hoveredHotspot != -1) {
                                    int labelId = hotspots[hoveredHotspot].getField(6);
                                    int cursorType = hotspots[hoveredHotspot].getField(8);
                                    // The label, cursor and hotspot script are handled only when
                                    // the hovered hotspot changes; staying on the same one only
                                    // refreshes titleText.
                                    if (lastHotspot != hoveredHotspot) {
                                        setStatusIcon(labelId, 0);
                                        int mode;
                                        // Each test asks whether every bit of its mask is set in
                                        // the mode; for example 0x18000 == 98304 needs both 0x8000
                                        // and 0x10000. The cursor is retargeted only in those
                                        // modes.
                                        if (((mode = getCurrentStateMask()) & 0x10) == 16 || (mode & 0x18000) == 98304
                                                || (mode & 0x100100) == 1048832 || (mode & 0x100200) == 1049088
                                                || (mode & 0x100800) == 1050624 || (mode & 0x102000) == 1056768
                                                || (mode & 0x104000) == 1064960 || (mode & 0x101000) == 1052672) {
                                            if (cursorType == 0) {
                                                setCurrentFlags(285212720);
                                            } else if (cursorType == 1) {
                                                setCurrentFlags(285311008);
                                            } else if (cursorType == 2) {
                                                setCurrentFlags(286261536);
                                            } else if (cursorType == 3) {
                                                setCurrentFlags(286261792);
                                            } else if (cursorType == 4) {
                                                setCurrentFlags(286263328);
                                            } else if (cursorType == 5) {
                                                setCurrentFlags(286265376);
                                            } else if (cursorType == 6) {
                                                setCurrentFlags(286269472);
                                            } else if (cursorType == 7) {
                                                setCurrentFlags(286277664);
                                            }
                                            setCurrentFlagBit(true);
                                        }
                                        titleText = null;
                                        int heldItem;
                                        if (currentRoom == 1 && (heldItem = getDirectionSign()) != -1) {
                                            titleText = new StringBuffer().append("").append(formatText(2, 516, heldItem)).toString();
                                        }
                                        // The block runs only if one of hoverCursorFlags bits 0x1,
                                        // 0x8000 or 0x40..0x800 is set. The inner test picks the
                                        // case where only 0x1 or 0x8000 is set.
                                        if ((GameCanvas.hoverCursorFlags & 1) != 0 || (GameCanvas.hoverCursorFlags & 0x8000) != 0 || (GameCanvas.hoverCursorFlags & 0x40) != 0
                                                || (GameCanvas.hoverCursorFlags & 0x80) != 0 || (GameCanvas.hoverCursorFlags & 0x100) != 0
                                                || (GameCanvas.hoverCursorFlags & 0x200) != 0 || (GameCanvas.hoverCursorFlags & 0x400) != 0
                                                || (GameCanvas.hoverCursorFlags & 0x800) != 0) {
                                            if ((GameCanvas.hoverCursorFlags & 0x40) == 0 && (GameCanvas.hoverCursorFlags & 0x80) == 0 && (GameCanvas.hoverCursorFlags & 0x100) == 0
                                                    && (GameCanvas.hoverCursorFlags & 0x200) == 0 && (GameCanvas.hoverCursorFlags & 0x400) == 0
                                                    && (GameCanvas.hoverCursorFlags & 0x800) == 0) {
                                                if (hotspots[hoveredHotspot].getField(4) == 32768) {
                                                    int cursorId;
                                                    // A hotspot whose property 4 is 32768 swaps in its
                                                    // own widget cursor. The value being replaced is
                                                    // saved only once, because savedCursorId must still be
                                                    // -1, and it is restored when the pointer moves on
                                                    // to another hotspot.
                                                    if ((cursorId = hotspots[hoveredHotspot].getField(7)) != -1 && savedCursorId == -1) {
                                                        savedCursorId = getItemValue(1, 10, 6);
                                                        setItemValue(1, 10, 6, cursorId);
                                                    }
                                                } else if (savedCursorId != -1) {
                                                    setItemValue(1, 10, 6, savedCursorId);
                                                    savedCursorId = -1;
                                                } else if (currentRoom == 1) {
                                                    setItemValue(1, 10, 6, hotspots[hoveredHotspot].getField(7));
                                                }
                                            } else {
                                                int cursorId;
                                                if ((cursorId = hotspots[hoveredHotspot].getField(7)) != -1 && labelId == -1) {
                                                    setItemValue(1, 10, 6, cursorId);
                                                } else {
                                                    setItemValue(1, 10, 6, 4354);
                                                }
                                            }
                                            clearStatusItem(-1);
                                        }
                                        int script;
                                        if (cursorVerb == 1) {
                                            script = hotspots[hoveredHotspot].getUseScript();
                                        } else {
                                            script = hotspots[hoveredHotspot].getScript(1);
                                        }
                                        if (script != -1) {
                                            runScript(script);
                                        }
                                        // Restores the index from before the scan, so a verb 1 hit
                                        // is not kept as the hovered hotspot for the next frame.
                                        if (keepPrevious != 0) {
                                            hoveredHotspot = lastHotspot;
                                        }
                                        break;
                                    }
                                    int heldItem;
                                    if (titleText == null && currentRoom == 1 && (heldItem = getDirectionSign()) != -1) {
                                        titleText = new StringBuffer().append("").append(formatText(2, 516, heldItem)).toString();
                                    }
                                    break;
                                }
                                // Leaving all hotspots resets the cursor only if one was hovered
                                // last frame and one of the same hoverCursorFlags bits is set.
                                if (lastHotspot != -1 && ((GameCanvas.hoverCursorFlags & 1) != 0 || (GameCanvas.hoverCursorFlags & 0x8000) != 0
                                        || (GameCanvas.hoverCursorFlags & 0x40) != 0 || (GameCanvas.hoverCursorFlags & 0x80) != 0 || (GameCanvas.hoverCursorFlags & 0x100) != 0
                                        || (GameCanvas.hoverCursorFlags & 0x200) != 0 || (GameCanvas.hoverCursorFlags & 0x400) != 0 || (GameCanvas.hoverCursorFlags & 0x800) != 0)) {
                                    int mode;
                                    if (((mode = getCurrentStateMask()) & 0x18000) == 98304 || (mode & 0x100100) == 1048832
                                            || (mode & 0x100200) == 1049088 || (mode & 0x100800) == 1050624
                                            || (mode & 0x102000) == 1056768 || (mode & 0x104000) == 1064960
                                            || (mode & 0x101000) == 1052672) {
                                        setCurrentFlags(285212720);
                                        setCurrentFlagBit(true);
                                    }
                                    clearStatusItem(-1);
                                }
                                // Nothing is under the pointer: the saved cursor and label are
                                // dropped, and unless widget flag (2, 15) is set the widget cursor
                                // goes back to 4354.
                                savedCursorId = -1;
                                setStatusIcon(-1, 0);
                                if (!isCurrentFlagSet(2, 15)) {
                                    setItemValue(1, 10, 6, 4354);
                                }
                                break;
                            }
                        }
                        runScripts(frameDelta);
                        // Input is ignored while input is locked, and while dragging in mode 4608
                        // or 5120.
                        if ((!hasCurrentFrame() || getCurrentStateMask() != 4608 && getCurrentStateMask() != 5120) && !isScriptRunning()) {
                            if (tweenEndEntry == -1 && isKeyPressed(262176)) {
                                if (hoveredHotspot != -1) {
                                    clearStatusItem(-1);
                                    int target = hoveredHotspot;
                                    int script = hotspots[target].getUseScript();
                                    // In room 1, a hotspot with no use script falls back to its
                                    // verb script, chosen by verbStates, for verbs 13 to 17.
                                    if (currentRoom == 1 && script == -1 && cursorVerb >= 13 && cursorVerb <= 17) {
                                        script = hotspots[target].getVerbScript(0, hotspots[target].verbStates[cursorVerb]);
                                    }
                                    // Using a hotspot whose hintValue is 0 or more restarts the
                                    // hint countdown.
                                    if (hintReady && hotspots[target].hintValue >= 0) {
                                        hintTimer = 0;
                                        hintReady = false;
                                    }
                                    if (script != -1) {
                                        // In room 8, using a hotspot whose verbState is still 0
                                        // first zooms towards the centre of the hotspot's bounds.
                                        // The script is handed to startTween and is not run here.
                                        if (currentRoom == 8 && hotspots[target].verbStates[cursorVerb] == 0) {
                                            getHotspotBounds(target);
                                            int width = scratchRect[2];
                                            int height = scratchRect[3];
                                            int left = scratchRect[0];
                                            int top = scratchRect[1];
                                            startTween(left + (width >> 1), top + (height >> 1), 1, 1, left, top, width, height, true, script);
                                        } else {
                                            if ((getCurrentStateMask() & 0x100400) == 1049600) {
                                                Sound.play(95);
                                            }
                                            runScript(script);
                                        }
                                    }
                                } else if (isCurrentFlagSet(2, 15) && pendingCommandId != -1) {
                                    applyCommand(pendingCommandId, 0);
                                    pendingCommandId = -1;
                                } else {
                                    int message = -1;
                                    int mode;
                                    // Clicking empty space picks a message by cursor mode. The
                                    // first mode whose mask bits are all set wins. tickCount
                                    // modulo n picks one of n consecutive text ids; for example,
                                    // mode bit 0x10 with tickCount 7 gives 9730 + 2 = 9732.
                                    if (((mode = getCurrentStateMask()) & 0x10) == 16) {
                                        message = 9730 + tickCount % 5;
                                    } else if ((mode & 0x1800) == 6144) {
                                        message = 9735 + tickCount % 3;
                                    } else if ((mode & 0x10100) == 65792) {
                                        message = 9738 + tickCount % 3;
                                    } else if ((mode & 0x10400) == 66560) {
                                        message = 9744 + tickCount % 3;
                                    } else if ((mode & 0x10800) == 67584) {
                                        message = 9747 + tickCount % 3;
                                    } else if ((mode & 0x11000) == 69632) {
                                        message = 9750 + tickCount % 3;
                                    } else if ((mode & 0x12000) == 73728) {
                                        message = 9753 + tickCount % 2;
                                    } else if ((mode & 0x14000) == 81920) {
                                        message = 9741 + tickCount % 3;
                                    }
                                    if (message != -1) {
                                        openTalk(message, 4, 0, 0);
                                        removeEntries(13);
                                    }
                                }
                            }
                            // Rooms 1, 6 and 8 answer this key with prompt 9755 instead of
                            // entering state 13.
                            if (isKeyPressed(131072)) {
                                if (currentRoom != 1 && currentRoom != 8 && currentRoom != 6) {
                                    pushState(13);
                                } else {
                                    emitEvent(-1, 9755, 131, -1, false);
                                }
                            }
                        }
                        // scriptCountdown counts update frames and fires eventConditions once, on the frame
                        // it reaches 0. A value of 0 or less never fires.
                        if (scriptCountdown > 0 && --scriptCountdown <= 0) {
                            checkConditions(eventConditions, -1L, -1);
                        }
                        for (int n = 0; n < 3; n++) {
                            if (pathActorIds[n] != 0) {
                                findActorById(pathActorIds[n]).update(frameDelta, n);
                            }
                        }
                    } else if (phase == 3) {
                        if (!hasPanels()) {
                            renderView(screenGraphics);
                        } else {
                            drawPanels(screenGraphics);
                        }
                        Graphics g = screenGraphics;
                        if (tweenStep >= 0) {
                            g.setClip(0, 24, 176, 160);
                            g.setColor(16777215);
                            g.fillRect(tweenRect[0], 24, 1, 160);
                            g.fillRect(tweenRect[2], 24, 1, 160);
                            g.fillRect(0, tweenRect[1], 176, 1);
                            g.fillRect(0, tweenRect[3], 176, 1);
                        }
                        updateCursorSlots();
                        addRedrawFlags(10, 1);
                        addRedrawFlags(12, 1);
                        drawSlots(screenGraphics, 3, true);
                        // Layer 4 is drawn when the current state type, the low 31 bits of
                        // stateStack, is not 0, or while dragging in a mode with all bits of
                        // 0x100400 set.
                        if ((stateStack[currentIndex] & 0x7fffffff) != 0 || hasCurrentFrame() && (getCurrentStateMask() & 0x100400) == 1049600) {
                            drawSlots(screenGraphics, 4, true);
                        }
                        Graphics viewGraphics;
                        (viewGraphics = screenGraphics).setClip(0, 24, 176, 160);
                        if (scriptCountdown > 0) {
                            // The on-screen number is scriptCountdown / 25, so 100 frames show 4 and the
                            // last 24 frames show 0.
                            byte[] bytes = new StringBuffer().append("").append(scriptCountdown / 25).toString().getBytes();
                            textFonts[1].drawString(viewGraphics, bytes, 5, 35, 20);
                        }
                        if (blinkCounter > 0 && !inPauseMenu) {
                            // The overlay is drawn in the second half of each blink period. With
                            // period 20, counts 11 to 19 of every 20 paints flash. blinkCounter of
                            // 0 or less disables the blink.
                            if (++blinkCounter % blinkPeriod > blinkPeriod >> 1) {
                                fillOverlay(127, flashColor, viewportX, viewportY, viewportWidth, viewportHeight, screenGraphics, true);
                            }
                        }
                        enqueue(20);
                        if (currentRoom != 7 && meterTarget >= 0) {
                            setClipRegion(screenGraphics, 0);
                            screenGraphics.setColor(16777215);
                            if (meterDisplayed != meterTarget) {
                                if (meterTarget == 100 && System.currentTimeMillis() % 500L < 250L) {
                                    screenGraphics.setColor(65280);
                                }
                                if (meterTarget == 0 && System.currentTimeMillis() % 500L < 250L) {
                                    screenGraphics.setColor(16711680);
                                }
                            }
                            // The bar fades from red to green and grows to 150 px at 100. Example:
                            // value 40 blends 102 of 255 and draws 60 px.
                            screenGraphics.setColor(blendColor(16711680, 65280, meterDisplayed * 255 / 100));
                            screenGraphics.fillRect(1, 22, 150 * meterDisplayed / 100, 2);
                            if (meterDisplayed != meterTarget) {
                                // The meter moves one unit per paint towards the target, so a full
                                // sweep takes 100 paints.
                                meterDisplayed += meterTarget - meterDisplayed >= 0 ? 1 : -1;
                                break;
                            }
                        }
                    } else {
                        if (phase == 0) {
                            statusPanelShown = true;
                            commandPos = stateCommandOffsets[currentIndex];
                            currentRoom = readIntBigEndian(commandBuffer, commandPos);
                            commandPos += 4;
                            // dialogState is 19 when statusWord bit 8 is set, otherwise 3.
                            dialogState = (statusWord & 8) == 8 ? 19 : 3;
                            queueRoomLoad(currentRoom);
                            playStats[0] += (int) (System.currentTimeMillis() - clockStart) / 1000;
                            clockStart = (int) System.currentTimeMillis();
                            pushState(5);
                            hoveredHotspot = -1;
                            scriptCounter = 0;
                            missionPhase = 0;
                            panelSlideMode = 0;
                            panelSlideTimer = 0;
                            jitterRange = 0;
                            for (int n = 0; n < 3; n++) {
                                pathActorIds[n] = 0;
                            }
                            // placeCameraOnEnter and restartRoomMusic tell phase 5 to recentre the camera and
                            // restart the room's music on the first activation after entering.
                            placeCameraOnEnter = true;
                            restartRoomMusic = true;
                            break;
                        }
                        if (phase == 1) {
                            statusPanelShown = false;
                            openPanelCount = 0;
                            transitionMode = 0;
                            tweenStep = -1;
                            transitionStep = -1;
                            captureTransition = false;
                            waveMode = false;
                            transitionFromId = -1;
                            transitionToId = -1;
                            blinkCounter = 0;
                            scriptCountdown = 0;
                            meterDisplayed = 0;
                            meterTarget = -1;
                            panelSlideTimer = 0;
                            setStatusIcon(-1, 0);
                            clearPortraits(-1);
                            for (int n = 0; n < 4; n++) {
                                slotHandles[n + 8] = freeSlot(slotHandles[n + 8]);
                            }
                            lastRoom = currentRoom;
                            releaseSprites();
                            starTimer = -1;
                            clearChannel(7);
                            starIndex = -1;
                            clearChannel(6);
                            clearRoomActors();
                            eventConditions = null;
                            releaseSprites();
                            // softKeyIconFlags bits 0x4, 0x8 and 0x10 are cleared on leaving a room
                            // unless bit 0x2 is set.
                            if ((softKeyIconFlags & 2) == 0) {
                                softKeyIconFlags &= ~0x1c;
                            }
                            pendingCommandId = -1;
                            // roomTable holds 12 shorts per room. Entry 7 names a chunkCache slot in
                            // its high byte, or is -1 for none. Example: room 3 reads index 43,
                            // and an entry of 0x0205 frees chunkCache[2].
                            short tileEntry;
                            if ((tileEntry = roomTable[currentRoom * 12 + 7]) != -1) {
                                chunkCache[tileEntry >> 8] = null;
                            }
                            placeCameraOnEnter = true;
                            menuChanged = false;
                            barTransitionArmed = false;
                            resetPointer(1);
                            introDone = false;
                            resetHints();
                            popFrame(false, true);
                            flushQueue(true);
                            break;
                        }
                        if (phase == 5) {
                            markActorsDirty();
                            setViewport(0, 24, 176, 160);
                            roomWidth = roomActor.getField(13);
                            roomHeight = roomActor.getField(14);
                            // The camera and pointer are placed from the room's properties 4, 5
                            // and 6 only on the first activation after entering. Returning from an
                            // overlay keeps the current view.
                            if (placeCameraOnEnter) {
                                setViewPosition(roomActor.getField(4) << 8, roomActor.getField(5) << 8);
                                setViewLimits(0, roomWidth, 0, roomHeight);
                                setMoveMode(3);
                                pushFrame(roomActor.getField(4) << 8, roomActor.getField(5) << 8,
                                        roomActor.getField(6), 0, roomWidth, 0, roomHeight + viewportY, 0);
                                placeCameraOnEnter = false;
                            }
                            // Pending effect, cursor and pointer are applied once and cleared,
                            // with 0 meaning none. Because both pending coordinates are 0 when
                            // unset, a pointer request for (0, 0) cannot be queued.
                            if (focusedActorId != 0) {
                                focusActor(focusedActorId);
                                focusedActorId = 0;
                            }
                            if (pendingPointerFlags != 0) {
                                setCurrentFlags(pendingPointerFlags);
                                pendingPointerFlags = 0;
                            }
                            if (pendingPointerX != 0 || pendingPointerY != 0) {
                                setViewPosition(pendingPointerX << 8, pendingPointerY << 8);
                                pendingPointerX = 0;
                                pendingPointerY = 0;
                            }
                            int cursorValue = roomActor.getField(7);
                            setItemValue(1, 12, 1, 1);
                            setItemValue(1, 12, 5, cursorValue);
                            setItemValue(0, 12, 5, 0);
                            setItemValue(2, 12, 5, 852);
                            setItemVisible(12, 5, true);
                            addRedrawFlags(12, 1);
                            setItemVisible(12, 5, false);
                            // The saved cursor is dropped unless the remembered hotspot still
                            // exists and has property 4 equal to 32768.
                            if (hotspots == null || hoveredHotspot == -1 || hoveredHotspot >= hotspots.length
                                    || hotspots[hoveredHotspot].getField(4) != 32768) {
                                savedCursorId = -1;
                            }
                            linkReferences();
                            // eventConditions fire only when fireCellEvents returns false.
                            if (!fireCellEvents(false, true)) {
                                checkConditions(eventConditions, -1L, -1);
                            }
                            hoveredHotspot = -1;
                            targetY = 1;
                            // Music restarts only after a room entry or a minigame, both of which
                            // set restartRoomMusic, and only if the room has a track in property 12;
                            // otherwise restartRoomMusic stays set.
                            if (restartRoomMusic && roomActor.getField(12) != -1) {
                                Sound.stop();
                                musicDelay = 0;
                                Sound.play(roomActor.getField(12), -1);
                                restartRoomMusic = false;
                            }
                            saveRecord();
                            setCurrentFlagBit(true);
                            break;
                        }
                        if (phase == 4) {
                            hintReady = false;
                            updateCursorSlots();
                            if (currentRoom == 1) {
                                setItemFlags(10, 7, 512, 768);
                            }
                        }
                    }
                    return;
                }
            case 2:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        if (itemListPhase == 0) {
                            // The panel starts pushed down by its full height, so the slide begins
                            // fully hidden.
                            setPanelOffset(screenPanelIds[screen], 0, panelHeight(screenPanelIds[screen]));
                            itemListPhase = 1;
                            itemListSlide = 0;
                            if (itemListCount > 1) {
                                loadItemBounds(screenPanelIds[screen], 3);
                                int leftArrowX = scratchRect[0] + 3 + panelPositions[screenPanelIds[screen]][0];
                                // Arrows are 11 px tall, so this centres them vertically. The
                                // subtraction binds before the shift: bounds[3] 41 gives (41 - 11)
                                // >> 1 = 15. The widget offset is added so the arrows move with
                                // the panel. Left and right arrows sit 3 px inside the panel
                                // edges.
                                int leftArrowY = scratchRect[1] + (scratchRect[3] - 11 >> 1) + panelPositions[screenPanelIds[screen]][1];
                                int rightArrowX = scratchRect[0] + scratchRect[2] - 3 + panelPositions[screenPanelIds[screen]][0];
                                int rightArrowY = scratchRect[1] + (scratchRect[3] - 11 >> 1) + panelPositions[screenPanelIds[screen]][1];
                                placeMarkers(leftArrowX, leftArrowY, rightArrowX, rightArrowY, 3);
                            }
                            dirtyFlags |= 1;
                        } else if (itemListPhase == 1) {
                            itemListSlide += frameDelta;
                            int height = panelHeight(screenPanelIds[screen]);
                            if (itemListSlide > 100) {
                                itemListSlide = 100;
                                itemListPhase = 2;
                            }
                            // progress 0 leaves the panel a full height down and progress 100
                            // leaves it in place. Example: height 60 at progress 25 gives offset
                            // 45.
                            int offset = height - height * itemListSlide / 100;
                            setPanelOffset(screenPanelIds[screen], panelPositions[screenPanelIds[screen]][0], offset);
                            if (itemListCount > 1) {
                                loadItemBounds(screenPanelIds[screen], 3);
                                int leftArrowX = scratchRect[0] + 3 + panelPositions[screenPanelIds[screen]][0];
                                int leftArrowY = scratchRect[1] + (scratchRect[3] - 11 >> 1) + panelPositions[screenPanelIds[screen]][1];
                                int rightArrowX = scratchRect[0] + scratchRect[2] - 3 + panelPositions[screenPanelIds[screen]][0];
                                int rightArrowY = scratchRect[1] + (scratchRect[3] - 11 >> 1) + panelPositions[screenPanelIds[screen]][1];
                                placeMarkers(leftArrowX, leftArrowY, rightArrowX, rightArrowY, 3);
                            }
                            dirtyFlags |= 1;
                        }
                        if (itemListPhase == 2) {
                            if (isKeyPressed(8256)) {
                                openList(itemListIndex + 1, screen);
                            } else if (isKeyPressed(2064)) {
                                openList(itemListIndex - 1, screen);
                            } else if (isKeyPressed(4352)) {
                                moveCursor(listCursors[activeList] + 1, false);
                                dirtyFlags |= 1;
                            } else if (isKeyPressed(1028)) {
                                moveCursor(listCursors[activeList] - 1, false);
                                dirtyFlags |= 1;
                            } else if (isKeyPressed(81920) && listLengths[2] > 0 || itemListCount <= 0) {
                                itemListPhase = 3;
                                itemListVerb = -1;
                            } else if (isKeyPressed(65536) && listLengths[2] == 0) {
                                itemListPhase = 3;
                                itemListVerb = -1;
                            } else if (itemListVerb != -1 && isKeyPressed(393248)) {
                                itemListPhase = 3;
                            }
                            if (itemListCount > 1) {
                                loadItemBounds(screenPanelIds[screen], 3);
                                int leftArrowX = scratchRect[0] + 3 + panelPositions[screenPanelIds[screen]][0];
                                int leftArrowY = scratchRect[1] + (scratchRect[3] - 11 >> 1) + panelPositions[screenPanelIds[screen]][1];
                                int rightArrowX = scratchRect[0] + scratchRect[2] - 3 + panelPositions[screenPanelIds[screen]][0];
                                int rightArrowY = scratchRect[1] + (scratchRect[3] - 11 >> 1) + panelPositions[screenPanelIds[screen]][1];
                                placeMarkers(leftArrowX, leftArrowY, rightArrowX, rightArrowY, 3);
                            }
                        } else if (itemListPhase == 3) {
                            itemListSlide -= frameDelta;
                            int height = panelHeight(screenPanelIds[screen]);
                            if (itemListSlide < 0) {
                                // itemListVerb -1 means nothing is applied when the panel has slid
                                // out; it is simply popped in phase 4.
                                if (itemListVerb != -1) {
                                    // itemAttrs holds 3 shorts per item. The high byte of the
                                    // second short is the itemDefs row. Example: item 4 reads
                                    // itemAttrs[13], and 0x0A01 selects row 10.
                                    int entry = itemListEntries[itemListIndex] * 3;
                                    if (itemListVerb == 1) {
                                        // Verb 1 needs countGroupEntries on the item's column 32 to be
                                        // positive. Otherwise the panel slides back in via phase 0
                                        // and nothing is used.
                                        if (countGroupEntries(itemListVerb, itemDefs[itemAttrs[entry + 1] >> 8][32]) > 0) {
                                            int definition = itemAttrs[entry + 1] >> 8;
                                            short script = itemDefs[definition][5];
                                            itemScriptRunning = true;
                                            itemListSlide = 0;
                                            itemListPhase = 4;
                                            if (script != -1) {
                                                queueScriptGroup(script);
                                                startNextScriptGroup();
                                            }
                                        } else {
                                            itemListSlide = 0;
                                            itemListPhase = 0;
                                        }
                                    } else {
                                        int definition = itemAttrs[entry + 1] >> 8;
                                        short script = itemDefs[definition][5];
                                        itemScriptRunning = true;
                                        itemListSlide = 0;
                                        itemListPhase = 4;
                                        if (script != -1) {
                                            queueScriptGroup(script);
                                            startNextScriptGroup();
                                        }
                                    }
                                } else {
                                    itemListSlide = 0;
                                    itemListPhase = 4;
                                }
                            }
                            int offset = height - height * itemListSlide / 100;
                            setPanelOffset(screenPanelIds[screen], panelPositions[screenPanelIds[screen]][0], offset);
                            if (itemListCount > 1) {
                                loadItemBounds(screenPanelIds[screen], 3);
                                int leftArrowX = scratchRect[0] + 3 + panelPositions[screenPanelIds[screen]][0];
                                int leftArrowY = scratchRect[1] + (scratchRect[3] - 11 >> 1) + panelPositions[screenPanelIds[screen]][1];
                                int rightArrowX = scratchRect[0] + scratchRect[2] - 3 + panelPositions[screenPanelIds[screen]][0];
                                int rightArrowY = scratchRect[1] + (scratchRect[3] - 11 >> 1) + panelPositions[screenPanelIds[screen]][1];
                                placeMarkers(leftArrowX, leftArrowY, rightArrowX, rightArrowY, 3);
                            }
                            dirtyFlags |= 1;
                        } else if (itemListPhase == 4) {
                            setSlotActive(slotHandles[19], false);
                            setSlotActive(slotHandles[20], false);
                            // With a target verb, the panel waits in phase 4 until input unlocks
                            // after the item's script before popping and choosing a chapter. A
                            // verb outside the mapping only pops.
                            if (itemListVerb != -1) {
                                if (itemScriptRunning && !isScriptRunning()) {
                                    itemScriptRunning = false;
                                    popState();
                                    int chapter = 0;
                                    if (itemListVerb == 7) {
                                        chapter = 8;
                                    } else if (itemListVerb == 5) {
                                        chapter = 3;
                                    } else if (itemListVerb == 10) {
                                        chapter = 6;
                                    } else if (itemListVerb == 9) {
                                        chapter = 5;
                                    } else if (itemListVerb == 8) {
                                        chapter = 4;
                                    } else if (itemListVerb == 11) {
                                        chapter = 7;
                                    } else if (itemListVerb == 4) {
                                        chapter = 2;
                                    } else if (itemListVerb == 3) {
                                        chapter = 1;
                                    } else if (itemListVerb == 12) {
                                        chapter = 9;
                                    }
                                    if (chapter != 0) {
                                        minigameFromMenu = false;
                                        // State parameters travel through commandBuffer. The
                                        // caller writes them at stateCommandOffsets[currentIndex + 1] and
                                        // then calls pushState, and the new state's phase 0 reads
                                        // them back from stateCommandOffsets[currentIndex]. Case 14 reads
                                        // this int as minigameType, so itemListVerb 7 opens minigame
                                        // type 8.
                                        commandPos = stateCommandOffsets[currentIndex + 1];
                                        writeIntBigEndian(commandBuffer, commandPos, chapter);
                                        commandPos += 4;
                                        pushState(14);
                                    }
                                }
                            } else {
                                popState();
                            }
                        }
                        runScripts(frameDelta);
                        break;
                    }
                    if (phase == 3) {
                        if ((dirtyFlags & 1) == 1) {
                            invalidateScreenPanels(screen);
                            drawBackground(screen, 1);
                            activeList = 4;
                            enqueue(20);
                            break;
                        }
                    } else {
                        if (phase == 0) {
                            commandPos = stateCommandOffsets[currentIndex];
                            itemListKind = readIntBigEndian(commandBuffer, commandPos);
                            commandPos += 4;
                            itemListMask = readIntBigEndian(commandBuffer, commandPos);
                            commandPos += 4;
                            itemListVerb = readIntBigEndian(commandBuffer, commandPos);
                            // The parameter cursor skips one extra byte after itemListVerb.
                            commandPos = (commandPos += 4) + 1;
                            if (itemListKind == 0) {
                                setScreenPanel(0);
                            } else {
                                setScreenPanel(1);
                            }
                            int layout = itemListKind;
                            int widget = screenPanelIds[screen];
                            if (layout == 1) {
                                setItemValue(1, widget, 12, 3276);
                                setItemValue(2, widget, 12, 2184);
                                setItemBounds(widget, 12, 4, 123, 49, 44);
                                setItemBounds(widget, 10, 56, 124, 109, 45);
                                setItemBounds(widget, 8, 54, 124, 118, 46);
                                setItemBounds(widget, 9, 55, 124, 117, 45);
                            } else if (layout == 2) {
                                setItemVisible(widget, 5, true);
                                setItemVisible(widget, 6, true);
                                setItemVisible(widget, 7, true);
                                setItemValue(1, widget, 12, 4095);
                                setItemValue(2, widget, 12, 4095);
                                setItemBounds(widget, 12, 4, 127, 12, 12);
                                setItemBounds(widget, 10, 19, 124, 146, 43);
                                setItemBounds(widget, 8, 17, 124, 155, 46);
                                setItemBounds(widget, 9, 18, 124, 154, 45);
                            }
                            itemListIndex = 0;
                            itemScriptRunning = false;
                            itemListPhase = 0;
                            break;
                        }
                        if (phase == 1) {
                            itemListCount = 0;
                            itemListEntries = null;
                            break;
                        }
                        if (phase == 5) {
                            dirtyFlags |= 1;
                            int layout = itemListKind;
                            int sourceId = itemListMask;
                            int verb = itemListVerb;
                            if (layout == 0) {
                                itemListEntries = collectIndices(sourceId, verb, 2, 3, true);
                            } else if (layout == 1) {
                                itemListEntries = collectIndices(sourceId, verb, 70, 71, true);
                            } else if (layout == 2) {
                                itemListEntries = collectIndices(sourceId, verb, 4, 69, true);
                            }
                            loadItemBounds(screenPanelIds[screen], 3);
                            if (itemListCount > 1) {
                                placeMarkerPair(scratchRect[0] + 7, scratchRect[1] + (scratchRect[3] - 11 >> 1), scratchRect[0] + scratchRect[2] - 7,
                                        scratchRect[1] + (scratchRect[3] - 11 >> 1), 3);
                            }
                            if (!appPaused) {
                                openList(itemListIndex, screen);
                            }
                            if (currentRoom == 1) {
                                setStatusIcon(-1, 0);
                            }
                            // Centres the camera on the current area. Coordinates are shifted into
                            // the same 8-bit fixed point as the pointer.
                            pushFrame(viewCenterX[viewLevel] - (viewWidth[viewLevel] >> 1) + (viewportWidth >> 1) << 8,
                                    viewCenterY[viewLevel] - (viewHeight[viewLevel] >> 1) + (viewportHeight - (viewportHeight >> 1)) << 8,
                                    getCurrentFlags(), 0, roomWidth, 24, 220, 0);
                            setItemVisible(6, 0, false);
                            // When collectIndices finds nothing, the panel is popped immediately
                            // after activation.
                            if (itemListCount <= 0) {
                                popState();
                                break;
                            }
                        } else if (phase == 4) {
                            popFrame(false, true);
                        }
                    }
                    return;
                }
            case 3:
                handleCategoryBar(slot, event);
                return;
            case 4:
                {
                    int phase = event;
                    if (event == 2) {
                        splashElapsed = addFrameTime(splashElapsed);
                        splashUpdates += 1L;
                        if (splashStage == 0) {
                            // loadStepCount goes 0, 1, 2, then is forced to -100 and incremented to
                            // -99. A negative value means every step has run; in phase 0 this
                            // takes two updates.
                            if (loadStepCount != 1 && loadStepCount != 0) {
                                loadStepCount = -100;
                            }
                            loadStepCount++;
                            // && binds before ||. Loading ends once at least 3000 ms have passed
                            // with every step done, or on every 60th update whatever the step.
                            if (splashElapsed >= 3000L && loadStepCount < 0 || splashUpdates % 60L == 0L) {
                                freeSlot(findSlot(splashSprite, 0));
                                splashSprite = null;
                                System.gc();
                                splashUpdates = 0L;
                                showSplashImage(99, 0, 1);
                                break;
                            }
                        } else if (splashStage == 2) {
                            if (loadStepCount == 0) {
                                initFonts();
                            } else if (loadStepCount == 1) {
                                allocateChunks();
                            } else if (loadStepCount == 2) {
                                loadPage(2, 14);
                            } else {
                                loadStepCount = -100;
                            }
                            loadStepCount++;
                            if (splashElapsed >= 3000L && loadStepCount < 0 || splashUpdates % 60L == 0L) {
                                freeSlot(findSlot(splashSprite, 0));
                                splashSprite = null;
                                System.gc();
                                splashUpdates = 0L;
                                showSplashImage(99, 0, 1);
                                break;
                            }
                        } else if (splashStage == 1) {
                            if (loadStepCount == 0) {
                                initFonts();
                            } else if (loadStepCount == 1) {
                                allocateChunks();
                            } else if (loadStepCount == 2) {
                                loadPage(2, 14);
                            } else {
                                loadStepCount = -100;
                            }
                            loadStepCount++;
                            if (splashElapsed >= 3000L && loadStepCount < 0 || splashUpdates % 60L == 0L) {
                                freeSlot(findSlot(splashSprite, 0));
                                splashSprite = null;
                                System.gc();
                                splashElapsed = 0L;
                                loadStepCount = 0;
                                splashUpdates = 0L;
                                splashStage = 3;
                                break;
                            }
                        } else if (splashStage == 3 && (splashElapsed >= 3000L || splashUpdates % 60L == 0L)) {
                            splashUpdates = 0L;
                            queueStartupLoad();
                            switchState(5, false);
                            break;
                        }
                    } else if (phase == 3) {
                        int background = -1;
                        if (splashStage == 2) {
                            background = -1;
                        } else if (splashStage == 1) {
                            background = 16470;
                        } else if (splashStage == 3) {
                            background = 0;
                        }
                        paintGraphics.setColor(background);
                        paintGraphics.setClip(0, 0, 176, 220);
                        paintGraphics.fillRect(0, 0, 176, 220);
                        if (splashStage == 3) {
                            drawTextId(3587, 0, 0, 176, 220, 2624, false);
                            break;
                        }
                    } else {
                        if (phase == 0) {
                            idleCheckEnabled = false;
                            loadStepCount = 0;
                            splashElapsed = 0L;
                            splashUpdates = 0L;
                            splashStage = 0;
                            startLoading();
                            preloadBar(9);
                            showSplashImage(97, 0, 0);
                            break;
                        }
                        if (phase == 1) {
                            barCache[9] = null;
                            textFonts[1] = null;
                            System.gc();
                            idleCheckEnabled = true;
                            break;
                        }
                        if (phase == 5) {
                            if (splashSprite != null) {
                                setSlotActive(findSlot(splashSprite, 0), true);
                            }
                            splashUpdates = 0L;
                        }
                    }
                    return;
                }
            case 5:
                loadingScreen(slot, event);
                return;
            case 6:
                creditsScreen(slot, event);
                return;
            case 7:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        if (anyKeyPressed()) {
                            switchState(8, true);
                            break;
                        }
                    } else {
                        if (phase == 3) {
                            drawPanel(screenPanelIds[screen], 0, 0);
                            break;
                        }
                        if (phase == 0) {
                            setScreenPanel(7);
                            showIntro = false;
                            queueLoadStep(11, 131172);
                            queueLoadStep(12, -1);
                            loadQueueKind = 3;
                            pushState(5);
                            break;
                        }
                        if (phase == 5) {
                            Sound.play(59);
                        }
                    }
                    return;
                }
            case 8:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        // The list is measured and redrawn only when the focus actually moved.
                        if (isKeyPressed(4352) && selectNextItem(1) || isKeyPressed(1028) && selectPrevItem(1)) {
                            loadItemBounds(8, 4);
                            addRedrawFlags(8, 4);
                            break;
                        }
                        if (isKeyPressed(393248)) {
                            Sound.play(72);
                            int entry;
                            if ((entry = findSelectedRecord(0)) != -1) {
                                // Menu index in the high 16 bits and entry * 4 in the low 16. Each
                                // entry takes 4 shorts: field +2 is the action and +3 its
                                // argument. Example: entry 3 of menu 0 reads shorts 14 and 15.
                                int key = 0 | entry << 2 & 0xffff;
                                applyCommand(menuRecords[key >> 16][(key & 0xffff) + 2], menuRecords[key >> 16][(key & 0xffff) + 3]);
                                break;
                            }
                        }
                    } else {
                        if (phase == 3) {
                            if ((stateStack[currentIndex] & 0x7fffffff) != 8) {
                                buildMenuList(0, 2560, 0);
                            }
                            addRedrawFlags(screenPanelIds[screen], 1);
                            activeList = 0;
                            drawPanel(screenPanelIds[screen], 0, 0);
                            break;
                        }
                        if (phase == 0) {
                            setScreenPanel(8);
                            int extrasState = Extras.isAvailable() ? 4 : 1;
                            int extrasText = -1;
                            switch (Extras.getStatus()) {
                                case -1:
                                    extrasState = 1;
                                    break;
                                case 1:
                                    extrasText = 2307;
                                    break;
                                case 2:
                                    extrasText = 2309;
                                    break;
                                default:
                                    break;
                            }
                            if (extrasText != -1) {
                                // Row 2's field +1 is 2 * 4 + 1 = 9, so this replaces that row's
                                // text id.
                                menuRecords[0][9] = (short) extrasText;
                            }
                            setMenuRecordFlags(0, 2, extrasState);
                            if (sequenceTriggers[3]) {
                                lastReachedChapter = 11;
                            }
                            setMenuRecordFlags(0, 0, hasSavedGame() ? 4 : 1);
                            applySectionData(23);
                            setMenuRecordFlags(0, 4, !allUnlocked && lastReachedChapter == -1 ? 1 : 4);
                            setMenuRecordFlags(0, 3, !allUnlocked && lastReachedChapter == -1 ? 1 : 4);
                            buildMenuList(0, 2560, 0);
                            statusPanelShown = false;
                            showIntro = false;
                            queueLoadStep(11, 131172);
                            inMainMenu = true;
                            loadQueueKind = 3;
                            queueLoadStep(12, -1);
                            pushState(5);
                            screenPanelIds[currentIndex] = -1;
                            break;
                        }
                        if (phase == 1) {
                            showIntro = true;
                            releaseIconSprite(2);
                            inMainMenu = false;
                            Sound.stop();
                            musicDelay = 0;
                            setFontStyle(textFonts[0], 0);
                            setFontStyle(textFonts[1], 4);
                            statusPanelShown = true;
                            break;
                        }
                        if (phase == 5) {
                            clearKeyState();
                            if (Extras.isAvailable() && extrasSprite == null) {
                                extrasSlot = -1;
                                extrasSprite = loadSprite(101, 0, true, 0);
                            }
                            setViewport(0, 0, 176, 220);
                            buildMenuList(0, 2560, 0);
                            Sound.play(59);
                            placeScrollArrows(88, 109, 93, true, true, slotHandles[21], slotHandles[22]);
                            break;
                        }
                        if (phase == 4) {
                            placeScrollArrows(0, 0, 0, false, false, slotHandles[21], slotHandles[22]);
                            if (extrasSprite != null) {
                                if (extrasSlot != -1) {
                                    hideSlot(extrasSlot);
                                    extrasSlot = -1;
                                }
                                extrasSprite = null;
                            }
                        }
                    }
                    return;
                }
            case 9:
                {
                    switch (event) {
                        case 0:
                            Sound.stop();
                            musicDelay = 0;
                            Extras.open(new String(getBlock(3590)), 0);
                            break;
                        case 2:
                            {
                                int keyCode;
                                if (isKeyPressed(393248)) {
                                    keyCode = 25;
                                } else if (isKeyPressed(65536)) {
                                    keyCode = 26;
                                } else if (isKeyPressed(1028)) {
                                    keyCode = 21;
                                } else if (isKeyPressed(4352)) {
                                    keyCode = 32;
                                } else if (isKeyPressed(2064)) {
                                    keyCode = 23;
                                } else if (isKeyPressed(8256)) {
                                    keyCode = 24;
                                } else {
                                    keyCode = 0;
                                }
                                if (Extras.handleKey(keyCode)) {
                                    applyCommand(45, 1);
                                    break dispatch;
                                }
                                break;
                            }
                        case 3:
                            Extras.paint(screenGraphics);
                            break dispatch;
                        default:
                            break;
                    }
                    return;
                }
            case 10:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        int backAllowed = 0;
                        switch (screenPanelIds[screen]) {
                            case 3:
                            case 4:
                                backAllowed = 1;
                                break;
                            default:
                                break;
                        }
                        if (isKeyPressed(4352)) {
                            setMenuSelection(screenPanelIds[screen], menuPage, menuCursor + 1);
                        } else if (isKeyPressed(1028)) {
                            setMenuSelection(screenPanelIds[screen], menuPage, menuCursor - 1);
                        } else if (isKeyPressed(8256)) {
                            setMenuSelection(screenPanelIds[screen], menuPage + 1, 0);
                        } else if (isKeyPressed(2064)) {
                            setMenuSelection(screenPanelIds[screen], menuPage - 1, 0);
                        } else {
                            // Screens 3 and 4 also accept key 131072 together with the usual
                            // confirm keys. If none is pressed, nothing else happens this frame.
                            if (!isKeyPressed(0x40020 | (backAllowed != 0 ? 131072 : 0))) {
                                break;
                            }
                            switch (screenPanelIds[screen]) {
                                case 3:
                                    {
                                        int entry = findSelectedRecord(1);
                                        if (entry != -1) {
                                            int key = 0x10000 | entry << 2 & 0xffff;
                                            int chapter = -1;
                                            switch (menuRecords[key >> 16][(key & 0xffff) + 2]) {
                                                case 15:
                                                    chapter = 3;
                                                    break;
                                                case 16:
                                                    chapter = 6;
                                                    break;
                                                case 17:
                                                    chapter = 4;
                                                    break;
                                                case 18:
                                                    chapter = 5;
                                                    break;
                                                case 19:
                                                    chapter = 8;
                                                    break;
                                                case 20:
                                                    chapter = 7;
                                                    break;
                                                case 21:
                                                    chapter = 1;
                                                    break;
                                                case 22:
                                                    chapter = 2;
                                                    break;
                                                case 23:
                                                    chapter = 9;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (chapter != -1) {
                                                popFrame(false, true);
                                                minigameFromMenu = true;
                                                commandPos = stateCommandOffsets[currentIndex + 1];
                                                writeIntBigEndian(commandBuffer, commandPos, chapter);
                                                commandPos += 4;
                                                pushState(14);
                                                break;
                                            }
                                        }
                                        break dispatch;
                                    }
                                case 4:
                                    {
                                        int entry;
                                        if ((entry = findSelectedRecord(2)) != -1) {
                                            int key = 0x20000 | entry << 2 & 0xffff;
                                            applyCommand(menuRecords[key >> 16][(key & 0xffff) + 2], menuRecords[key >> 16][(key & 0xffff) + 3]);
                                        }
                                        break dispatch;
                                    }
                                case 7:
                                case 19:
                                    popState();
                                    break;
                                case 20:
                                    {
                                        applyCommand(39, 0);
                                        break;
                                    }
                                case 22:
                                    {
                                        applyCommand(3, 0);
                                        Sound.play(72);
                                        break;
                                    }
                                default:
                                    break dispatch;
                            }
                        }
                    } else {
                        if (phase == 3) {
                            if ((dirtyFlags & 1) == 1) {
                                drawBackground(screen, 1);
                                if (inMainMenu) {
                                    drawObject(8, 0, false);
                                }
                                if (screenPanelIds[screen] == 22) {
                                    buildMenuList(4, 2560, 0);
                                } else if (screenPanelIds[screen] == 3) {
                                    buildMenuList(1, 2560, 0);
                                } else if (screenPanelIds[screen] == 4) {
                                    buildMenuList(2, 2560, 0);
                                }
                                // Served, as the popup clears it: a list rebuilt on every paint
                                // would put the cursor back on its first entry.
                                dirtyFlags &= ~1;
                            }
                            addRedrawFlags(screenPanelIds[screen], 1);
                            activeList = 0;
                            if (inPauseMenu && screenPanelIds[screen] == 20) {
                                drawPanel(screenPanelIds[screen], 0, -42);
                                break;
                            }
                            drawPanel(screenPanelIds[screen], 0, 0);
                            break;
                        }
                        if (phase == 0) {
                            commandPos = stateCommandOffsets[currentIndex];
                            int menuId = readIntBigEndian(commandBuffer, commandPos);
                            commandPos += 4;
                            int sheetId = readIntBigEndian(commandBuffer, commandPos);
                            commandPos += 4;
                            setScreenPanel(menuId);
                            if (sheetId > 0) {
                                iconSprites[1] = loadSprite(sheetId, 0, true, 0);
                                break;
                            }
                        } else if (phase == 1) {
                            // Skips the menu id to reach the sheet id written at enter, so only a
                            // sheet loaded in phase 0 is released.
                            commandPos = stateCommandOffsets[currentIndex] + 4;
                            int sheetId = readIntBigEndian(commandBuffer, commandPos);
                            commandPos += 4;
                            if (sheetId > 0 && iconSprites[1] != null) {
                                iconSprites[1].release();
                                iconSprites[1] = null;
                                break;
                            }
                        } else if (phase == 5) {
                            setMenuSelection(screenPanelIds[screen], menuPage, menuCursor);
                            if (screenPanelIds[screen] == 21) {
                                setSlotActive(slotHandles[17], true);
                                setSlotActive(slotHandles[18], true);
                            }
                            dirtyFlags |= 1;
                            addRedrawFlags(screenPanelIds[screen], 1);
                            if (screenPanelIds[screen] == 3 || screenPanelIds[screen] == 4) {
                                placeScrollArrows(88, 109, 93, true, true, slotHandles[21], slotHandles[22]);
                                break;
                            }
                        } else if (phase == 4 && (screenPanelIds[screen] == 3 || screenPanelIds[screen] == 4)) {
                            placeScrollArrows(0, 0, 0, false, false, slotHandles[21], slotHandles[22]);
                        }
                    }
                    return;
                }
            case 11:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        if (!inPauseMenu) {
                            updateAnchor();
                        }
                        int targetX = getLastEventField(7);
                        int targetWidth = getLastEventField(9) << 8;
                        int growing;
                        // The popup grows in three steps, one per frame: x first, one pixel per
                        // frame, then width, then height. Only when all three have reached their
                        // targets are keys read.
                        if (dialogX < targetX) {
                            dialogX = clampInt(dialogX + 1, 0, targetX);
                            growing = 1;
                        } else if (dialogWidth < targetWidth) {
                            // dialogWidth and dialogHeight keep 8 fractional bits. The growth rate
                            // is 862 / 256, about 3.37 target sizes per second, so any popup opens
                            // in about 300 ms. Example: 100 px gives 25600 * 862 >> 8 = 86200, 336
                            // whole px per second, and 3440 (about 13 px) per 40 ms frame.
                            dialogWidth = clampInt(dialogWidth
                                    + (int) ((long) ((int) ((long) targetWidth * 862 >> 8) >> 8 << 8) * frameDelta / 1000L), 0,
                                    targetWidth);
                            growing = 1;
                        } else if (dialogHeight < dialogTargetHeight) {
                            int step = (int) ((long) dialogTargetHeight * 862 >> 8) >> 8;
                            dialogHeight = clampInt(dialogHeight + (int) ((long) (step << 8) * frameDelta / 1000L), 0,
                                    dialogTargetHeight);
                            growing = 1;
                        } else {
                            growing = 0;
                        }
                        if (growing != 0) {
                            addRedrawFlags(12, 1);
                            addRedrawFlags(10, 1);
                            break;
                        }
                        boolean confirmed;
                        // The confirm key set depends on popup kind 13. Kinds 2 to 6, 17, 18 and
                        // 25 use mask 393248; the rest use 262176.
                        switch (getLastEventField(13)) {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 17:
                            case 18:
                            case 25:
                                confirmed = isKeyPressed(393248);
                                break;
                            default:
                                confirmed = isKeyPressed(262176);
                                break;
                        }
                        if (confirmed) {
                            int menu;
                            if ((menu = getLastEventField(11)) != -1) {
                                int entry;
                                if ((entry = findSelectedRecord(menu)) != -1) {
                                    int key = menu << 16 | entry << 2 & 0xffff;
                                    // When the action reports true, the popup stays as it is
                                    // without a redraw request.
                                    if (applyCommand(menuRecords[key >> 16][(key & 0xffff) + 2], menuRecords[key >> 16][(key & 0xffff) + 3])) {
                                        break;
                                    }
                                }
                                dirtyFlags |= 1;
                                break;
                            }
                            popState();
                            if (isScriptPaused()) {
                                enqueue(13);
                            }
                            break;
                        }
                        if (isKeyPressed(4352)) {
                            selectNextItem(1);
                            dirtyFlags |= 1;
                            break;
                        }
                        if (isKeyPressed(1028)) {
                            selectPrevItem(1);
                            dirtyFlags |= 1;
                            break;
                        }
                    } else if (phase == 3) {
                        drawSlots(screenGraphics, 4, true);
                        enqueue(20);
                        if (inMainMenu && isDialogGrowing() || !inMainMenu || (getLastEventField(4) & 1) == 1) {
                            dirtyFlags |= 1;
                        }
                        if (!pauseMenuDrawn && inPauseMenu || eventOrders[openEventCount - 1] != 0 && getStateType(screen) == 11) {
                            if ((dirtyFlags & 1) == 1) {
                                drawBackground(screen, 1);
                            }
                            break;
                        }
                        // Over a state that is not a popup, the rest of the redraw is skipped, not
                        // the popup itself.
                        redraw: if ((dirtyFlags & 1) == 1) {
                            drawBackground(screen, 1);
                            if (getStateType(screen) == 11) {
                                int below;
                                // screen - 1 is the entry below; its low 31 bits give its state
                                // type. -1 stands in for no entry below slot 0.
                                if (((below = screen - 1) >= 0 ? stateStack[below] & 0x7fffffff : -1) != 11) {
                                    drawBackground(screen, 1);
                                    break redraw;
                                }
                            }
                            if (fadeMode == 1 && inPauseMenu) {
                                advanceFade(frameDelta);
                                drawFade(screenGraphics);
                            }
                            dirtyFlags |= 1;
                            if ((getLastEventField(4) & 2) == 2) {
                                int overlayTop = minigameType != 0 ? 0 : viewportY;
                                fillOverlay(127, 0, viewportX, overlayTop, viewportWidth, 220, screenGraphics, true);
                            }
                        }
                        setClipRegion(screenGraphics, 0);
                        activeList = 1;
                        int boxX = dialogX;
                        int boxY = dialogY;
                        int boxWidth = dialogWidth >> 8;
                        int boxHeight = dialogHeight >> 8;
                        int optionsStyle = getLastEventField(6);
                        int iconSheet = getLastEventField(2);
                        int titleId = getLastEventField(0);
                        int bodyId = getLastEventField(1);
                        int iconFrame = getLastEventField(3);
                        int optionMenu = getLastEventField(11);
                        if ((dirtyFlags & 1) == 1 || isDialogGrowing()) {
                            int iconBottom = 0;
                            int iconRemaining = 0;
                            drawBorderedBox(boxX, boxY, boxWidth, boxHeight, 220, -1, 2, 0, -2236963, 1);
                            if (!isDialogGrowing()) {
                                int contentX = boxX + 1;
                                int contentWidth = boxWidth - 1 - 1;
                                int contentY = boxY + 6;
                                int contentHeight = boxHeight - 6 - 6;
                                if (iconFrame > -1) {
                                    measureSprite(uiSprites[iconSheet & 0x7f], iconFrame, 0);
                                    int iconWidth = scratchRect[2];
                                    int iconHeight = scratchRect[3];
                                    setSlotActive(slotHandles[5], true);
                                    int iconX = contentX;
                                    int iconY = contentY + (contentHeight >> 1) - (iconHeight >> 1);
                                    if (scratchRect[2] < iconWidth) {
                                        iconX += iconWidth - scratchRect[2] >> 1;
                                    } else {
                                        iconWidth = scratchRect[2];
                                    }
                                    if (scratchRect[3] < iconHeight) {
                                        iconY = contentY + (contentHeight - scratchRect[3] >> 1);
                                    }
                                    setPosition(slotHandles[5], iconX + 2, iconY);
                                    contentX += iconWidth + 2;
                                    contentWidth -= iconWidth + 2;
                                    iconBottom = contentY + (iconHeight + 4);
                                    iconRemaining = contentHeight - (iconHeight + 4);
                                }
                                if (titleId > -1) {
                                    int titleStyle = 596;
                                    if (bodyId < 0 && optionMenu < 0) {
                                        titleStyle = 2644;
                                    }
                                    int lines = drawTextId(titleId, contentX, contentY, contentWidth, contentHeight, titleStyle, false);
                                    contentY = contentY + ((lines * textFonts[titleStyle & 3].header[0] & 0xff) + 4)
                                            + (lines - 1) * textFonts[titleStyle & 3].getLineSpacing();
                                    contentHeight = contentHeight - ((lines * textFonts[titleStyle & 3].header[0] & 0xff) + 4)
                                            - (lines - 1) * textFonts[titleStyle & 3].getLineSpacing();
                                }
                                if (bodyId > -1) {
                                    int lines = drawTextId(bodyId, contentX, contentY, contentWidth, contentHeight, 576, false);
                                    contentY = contentY + ((lines * textFonts[0].header[0] & 0xff) + 4)
                                            + (lines - 1) * textFonts[0].getLineSpacing();
                                    contentHeight = contentHeight - ((lines * textFonts[0].header[0] & 0xff) + 4)
                                            - (lines - 1) * textFonts[0].getLineSpacing();
                                }
                                if (optionMenu > -1) {
                                    // When the icon reaches lower than the text, the options start
                                    // below the icon.
                                    if (iconFrame > -1 && iconBottom > contentY) {
                                        contentY = iconBottom;
                                        contentHeight = iconRemaining;
                                    }
                                    drawItemList(contentX, contentY, contentWidth, contentHeight, optionsStyle);
                                }
                                dirtyFlags &= ~1;
                            }
                        }
                        if ((getLastEventField(4) & 1) == 1 && !isDialogGrowing()) {
                            int listY = dialogY + (dialogHeight >> 8) + 2;
                            addRedrawFlags(16, 1);
                            drawPanel(16, 141, listY);
                            break;
                        }
                    } else if (phase == 0) {
                        // The clamp keeps openEventCount within 0..16 even if enters and leaves do not
                        // pair up.
                        openEventCount = clampInt(openEventCount + 1, 0, 16);
                        resetDialogSize();
                        if (canPauseScripts()) {
                            startScriptWait(6, 0);
                        }
                        int titleId;
                        if ((titleId = getLastEventField(0)) != 7428 && titleId != 7426 && titleId != 7429 && titleId == 7425) {
                            break;
                        }
                    } else {
                        if (phase == 1) {
                            int menu = getLastEventField(11);
                            if (inPauseMenu && menu == 3) {
                                int entry = findSelectedRecord(menu);
                                dirty = true;
                                resumeScripts();
                                inPauseMenu = false;
                                Sound.stop();
                                musicDelay = 0;
                                if (minigameActive) {
                                    Sound.play(62, -1);
                                    restartRoomMusic = false;
                                } else if (entry == 0 && roomActor != null) {
                                    restartRoomMusic = false;
                                    Sound.play(roomActor.getField(12), -1);
                                }
                            }
                            slotHandles[5] = freeSlot(slotHandles[5]);
                            slotHandles[6] = freeSlot(slotHandles[6]);
                            openEventCount = clampInt(openEventCount - 1, 0, 16);
                            resetDialogSize();
                            break;
                        }
                        if (phase == 5) {
                            activeList = 1;
                            int menu;
                            if ((menu = getLastEventField(11)) != -1) {
                                buildMenuList(menu, getLastEventField(5), 1);
                            }
                            dialogTargetHeight = measureDialogHeight(getLastEventField(9), getLastEventField(0), getLastEventField(1), getLastEventField(2),
                                    getLastEventField(3), getLastEventField(11));
                            if ((getLastEventField(4) & 4) == 4) {
                                // Each depth level owns 14 shorts of eventBuffer, and slots 7 and
                                // 8 receive a centred x and y. Example: view width 176 with a
                                // popup 120 wide gives x 88 - 60 = 28.
                                eventBuffer[(openEventCount - 1) * 14 + 7] = (short) (viewportX + (viewportWidth >> 1) - (getLastEventField(9) >> 1));
                                eventBuffer[(openEventCount - 1) * 14 + 8] = (short) (viewportY + (viewportHeight >> 1) - (dialogTargetHeight >> 1));
                            }
                            // The centring above needs the height in whole pixels, so the
                            // conversion to 8 fractional bits must come after it.
                            dialogTargetHeight <<= 8;
                            dialogX = getLastEventField(7);
                            dialogY = getLastEventField(8);
                            // When a size is already present, the popup opens at full size at
                            // once. Otherwise it starts at 16 x 16 (4096 = 16 << 8) and grows.
                            if (dialogWidth != -1 && dialogHeight != -1) {
                                dialogWidth = getLastEventField(9) << 8;
                                dialogHeight = dialogTargetHeight;
                            } else {
                                dialogWidth = 4096;
                                dialogHeight = 4096;
                            }
                            if (getLastEventField(3) > -1) {
                                slotHandles[5] = freeSlot(slotHandles[5]);
                                slotHandles[5] = allocSlot(uiSprites[getLastEventField(2) & 0x7f], 0, -130, -130, getLastEventField(3), 6, 2,
                                        false, false, -1, -1, 0, 0, 2);
                                setSlotActive(slotHandles[5], false);
                            }
                            if (hasCurrentFrame() && (getCurrentStateMask() & 0x100400) != 1049600) {
                                pushFrame(0, 0, 0, 0, 0, 24, 220, 0);
                                break;
                            }
                        } else if (phase == 4) {
                            slotHandles[5] = freeSlot(slotHandles[5]);
                            slotHandles[6] = freeSlot(slotHandles[6]);
                            if (hasCurrentFrame() && (getCurrentStateMask() & 0x100400) != 1049600) {
                                popFrame(false, true);
                            }
                        }
                    }
                    return;
                }
            case 13:
                {
                    int phase = event;
                    int screen = slot;
                    if (phase == 2) {
                        if (wheelPhase == 0) {
                            // The wheel is 62 px tall and rises from the bottom of the view.
                            // Halfway through wheelSlideTime, 31 px are showing.
                            int offset = (int) (62L * wheelSlideElapsed / wheelSlideTime);
                            wheelY = viewportY + viewportHeight - offset;
                            if ((wheelSlideElapsed = addFrameTime(wheelSlideElapsed)) > wheelSlideTime) {
                                wheelY = viewportY + viewportHeight - 62;
                                wheelIndex = 0;
                                setNeighbors(0);
                                setStatusIcon(8448 + wheelVerbs[wheelIndex], 0);
                                wheelPhase = 1;
                                break;
                            }
                        } else if (wheelPhase == 1) {
                            if (!isKeyPressed(8256) && !isKeyPressed(2064)) {
                                if (isKeyPressed(262176) || isKeyPressed(393248)) {
                                    Sound.play(85);
                                    setSoftKeyIconFlags(true, false);
                                    wheelPhase = 3;
                                    wheelSlideElapsed = 0L;
                                    wheelStep = 2;
                                    // Confirming with mask 262176 plays the pick animation from
                                    // step 0 and applies the verb. Mask 393248 alone starts at
                                    // step 2, so the wheel slides out with cursor and verb
                                    // unchanged.
                                    if (isKeyPressed(262176)) {
                                        wheelStep = 0;
                                        int cursor = -1;
                                        if (wheelIndex > -1 && wheelVerbs.length > 0) {
                                            int verb;
                                            switch (wheelVerbs[wheelIndex]) {
                                                case 0:
                                                    cursor = 285212720;
                                                    verb = 0;
                                                    break;
                                                case 1:
                                                case 2:
                                                    cursor = 285218816;
                                                    verb = 2;
                                                    break;
                                                case 3:
                                                    cursor = 285278496;
                                                    verb = 3;
                                                    break;
                                                case 4:
                                                    cursor = 285278752;
                                                    verb = 4;
                                                    break;
                                                case 5:
                                                    cursor = 285279264;
                                                    verb = 6;
                                                    break;
                                                case 6:
                                                    cursor = 285280288;
                                                    verb = 7;
                                                    break;
                                                case 7:
                                                    cursor = 285282336;
                                                    verb = 8;
                                                    break;
                                                case 8:
                                                    cursor = 285286432;
                                                    verb = 9;
                                                    break;
                                                case 9:
                                                    cursor = 285294624;
                                                    verb = 5;
                                                    break;
                                                case 10:
                                                    cursor = 319816704;
                                                    verb = 20;
                                                    break;
                                                default:
                                                    verb = -1;
                                                    break;
                                            }
                                            // Wheel entries 1 and 2 both select verb 2. An unknown
                                            // entry changes neither cursor nor verb.
                                            if (cursor > -1) {
                                                setCurrentFlags(cursor);
                                            }
                                            if (verb > -1) {
                                                cursorVerb = verb;
                                            }
                                        }
                                        break;
                                    }
                                }
                            } else {
                                Sound.play(72);
                                wheelTurnDirection = -1;
                                if (isKeyPressed(8256) && wheelNextIndex != -1) {
                                    wheelTurnDirection = 0;
                                } else if (isKeyPressed(2064) && wheelPrevIndex != -1) {
                                    wheelTurnDirection = 1;
                                }
                                if (wheelTurnDirection != -1) {
                                    wheelPhase = 2;
                                    wheelStep = 0;
                                    break;
                                }
                            }
                        } else if (wheelPhase == 2) {
                            if (wheelStep == 0) {
                                wheelTurnElapsed = 0L;
                                // With fewer than 3 verbs, both neighbours are already drawn, so
                                // no incoming icon is needed. Otherwise the next or previous index
                                // wraps around the ends of wheelVerbs.
                                if (wheelVerbs.length < 3) {
                                    wheelIncomingIndex = -1;
                                } else if (wheelTurnDirection == 0) {
                                    if (wheelNextIndex != wheelVerbs.length - 1) {
                                        wheelIncomingIndex = wheelNextIndex + 1;
                                    } else {
                                        wheelIncomingIndex = 0;
                                    }
                                } else if (wheelPrevIndex != 0) {
                                    wheelIncomingIndex = wheelPrevIndex - 1;
                                } else {
                                    wheelIncomingIndex = wheelVerbs.length - 1;
                                }
                                wheelStep = 1;
                                break;
                            }
                            if (wheelStep == 1) {
                                wheelTurnElapsed = addFrameTime(wheelTurnElapsed);
                                wheelTurnOffset = (int) (wheelIconSpacing * wheelTurnElapsed / wheelTurnTime);
                                if (wheelTurnDirection == 0) {
                                    wheelTurnOffset = -wheelTurnOffset;
                                }
                                if (wheelTurnElapsed >= wheelTurnTime) {
                                    if (wheelTurnDirection == 0) {
                                        wheelIndex++;
                                    } else if (wheelTurnDirection == 1) {
                                        wheelIndex--;
                                    }
                                    // wheelIndex wraps at both ends, so turning past the last verb
                                    // returns to the first.
                                    if (wheelIndex < 0) {
                                        wheelIndex = wheelVerbs.length - 1;
                                    } else if (wheelIndex > wheelVerbs.length - 1) {
                                        wheelIndex = 0;
                                    }
                                    setNeighbors(wheelIndex);
                                    wheelTurnOffset = 0;
                                    setStatusIcon(8448 + wheelVerbs[wheelIndex], 0);
                                    wheelStep = 2;
                                    break;
                                }
                            } else if (wheelStep == 2) {
                                wheelPhase = 1;
                                break;
                            }
                        } else if (wheelPhase == 3) {
                            if (wheelStep == 0) {
                                slotHandles[12] = freeSlot(slotHandles[12]);
                                slotHandles[12] = allocSlot(wheelSprite, 0, wheelCenterX - 25, wheelCenterY + 3, 0, 1, 3, false, false,
                                        -1, -1, 2, 0, 2);
                                wheelStep = 1;
                                break;
                            }
                            if (wheelStep == 1) {
                                if (isSlotLocked(slotHandles[12])) {
                                    slotHandles[12] = freeSlot(slotHandles[12]);
                                    wheelStep = 2;
                                    break;
                                }
                            } else if (wheelStep == 2) {
                                int offset = (int) (62L - 62L * wheelSlideElapsed / wheelSlideTime);
                                wheelY = viewportY + viewportHeight - offset;
                                if ((wheelSlideElapsed = addFrameTime(wheelSlideElapsed)) > wheelSlideTime) {
                                    slotHandles[12] = freeSlot(slotHandles[12]);
                                    wheelY = viewportY + viewportHeight;
                                    wheelPhase = 4;
                                    break;
                                }
                            }
                        } else if (wheelPhase == 4) {
                            popState();
                            break;
                        }
                    } else {
                        if (phase == 3) {
                            drawBackground(screen, 0);
                            paintGraphics.setClip(0, 0, 176, 220);
                            wheelSprite.drawFrame(paintGraphics, 0, 0, wheelY, 0);
                            if (wheelPhase == 1 || wheelPhase == 2 || wheelPhase == 3 && wheelStep != 2) {
                                if (wheelPhase == 2 && wheelIncomingIndex != -1) {
                                    int shift = wheelIconSpacing << 1;
                                    if (wheelTurnDirection == 1) {
                                        shift = -shift;
                                    }
                                    wheelSprite.drawFrame(paintGraphics, 1, wheelCenterX + shift + wheelTurnOffset - 25, wheelCenterY + 3, 0);
                                    uiSprites[2].drawFrame(paintGraphics, 26 + wheelVerbs[wheelIncomingIndex], wheelCenterX + shift + wheelTurnOffset,
                                            wheelCenterY + wheelIconOffsetY, 0);
                                }
                                if (wheelVerbs.length > 0) {
                                    if (wheelPrevIndex != -1) {
                                        wheelSprite.drawFrame(paintGraphics, 1, wheelCenterX - wheelIconSpacing + wheelTurnOffset - 25, wheelCenterY + 3, 0);
                                        uiSprites[2].drawFrame(paintGraphics, 26 + wheelVerbs[wheelPrevIndex], wheelCenterX - wheelIconSpacing + wheelTurnOffset,
                                                wheelCenterY + wheelIconOffsetY, 0);
                                    }
                                    if (wheelNextIndex != -1) {
                                        wheelSprite.drawFrame(paintGraphics, 1, wheelCenterX + wheelIconSpacing + wheelTurnOffset - 25, wheelCenterY + 3, 0);
                                        uiSprites[2].drawFrame(paintGraphics, 26 + wheelVerbs[wheelNextIndex], wheelCenterX + wheelIconSpacing + wheelTurnOffset,
                                                wheelCenterY + wheelIconOffsetY, 0);
                                    }
                                }
                                if (wheelPhase != 2) {
                                    fillOverlay(128, 0, 0, wheelY + 2, 176, 58, paintGraphics, false);
                                }
                                wheelSprite.drawFrame(paintGraphics, 1, wheelCenterX + wheelTurnOffset - 25, wheelCenterY + 3, 0);
                                uiSprites[2].drawFrame(paintGraphics, 26 + wheelVerbs[wheelIndex], wheelCenterX + wheelTurnOffset, wheelCenterY + wheelIconOffsetY, 0);
                                // With exactly two verbs, only the arrow pointing to the other
                                // verb is drawn. With three or more, both are drawn.
                                if (wheelVerbs.length > 1) {
                                    if (wheelVerbs.length == 2) {
                                        if (wheelIndex == 0) {
                                            wheelSprite.drawFrame(paintGraphics, 8, wheelCenterX + wheelTurnOffset - 25, wheelCenterY + 3, 0);
                                        } else {
                                            wheelSprite.drawFrame(paintGraphics, 7, wheelCenterX + wheelTurnOffset - 25, wheelCenterY + 3, 0);
                                        }
                                    } else {
                                        wheelSprite.drawFrame(paintGraphics, 7, wheelCenterX + wheelTurnOffset - 25, wheelCenterY + 3, 0);
                                        wheelSprite.drawFrame(paintGraphics, 8, wheelCenterX + wheelTurnOffset - 25, wheelCenterY + 3, 0);
                                    }
                                }
                                if (wheelPhase == 2) {
                                    fillOverlay(128, 0, 0, wheelY + 2, 176, 58, paintGraphics, false);
                                }
                                if (wheelPhase == 3) {
                                    drawSlots(paintGraphics, 1, true);
                                }
                            }
                            wheelSprite.drawFrame(paintGraphics, 6, 0, wheelY, 0);
                            enqueue(20);
                            break;
                        }
                        if (phase == 0) {
                            wheelSlideElapsed = 0L;
                            wheelTurnOffset = 0;
                            wheelY = viewportY + viewportHeight;
                            verbEnabled[0] = 1;
                            collectWheelVerbs();
                            wheelSprite = loadSprite(114, 0, true, 0);
                            wheelStep = 0;
                            wheelPhase = 0;
                            setSoftKeyIconFlags(true, true);
                            break;
                        }
                        if (phase == 1) {
                            wheelSprite = null;
                            break;
                        }
                        if (phase == 5) {
                            setItemVisible(10, 1, true);
                            setItemVisible(10, 4, true);
                            setCurrentFlagBit(false);
                            hideStatusItems();
                            addRedrawFlags(10, 1);
                        }
                    }
                    return;
                }
            case 14:
                {
                    int phase = event;
                    if (event == 2) {
                        if (minigameType == 3) {
                            updateTileGame(frameDelta);
                            break;
                        }
                        if (minigameType == 4 || minigameType == 5) {
                            updateReflexGame(frameDelta);
                            break;
                        }
                        if (minigameType == 6) {
                            updateSignalGame(frameDelta);
                            break;
                        }
                        if (minigameType == 7) {
                            updateMatchGame();
                            break;
                        }
                        if (minigameType == 9) {
                            updateWaveGame(frameDelta);
                            break;
                        }
                        if (minigameType == 8) {
                            if (!minigameEndRequested) {
                                if (minigamePhase == 99) {
                                    loadingTime += frameDelta;
                                    switch (loadingStep) {
                                        case 0:
                                            idleCheckEnabled = false;
                                            statusPanelShown = true;
                                            break;
                                        case 1:
                                            viewerReturnPhase = -1;
                                            viewerPointerOnLink = 0;
                                            classifyItems();
                                            touchedCommand = -1;
                                            viewerPointerX = 88;
                                            viewerPointerY = 110;
                                            listScrollPixels = 0;
                                            firstVisibleRow = 0;
                                            scrollUpPressed = false;
                                            scrollDownPressed = false;
                                            break;
                                        default:
                                            break;
                                    }
                                    // The loading screen stays until more than 7 steps have run,
                                    // minLoadingTime has passed and loadingFrame is past 8.
                                    // loadingFrame advances only while painting, so this also
                                    // waits for paints.
                                    if (++loadingStep > 7 && loadingTime >= minLoadingTime && loadingFrame > 8) {
                                        minigamePhase = 1;
                                        Sound.play(62, -1);
                                        idleCheckEnabled = true;
                                    }
                                } else if (minigamePhase == 1) {
                                    setCategoryState(0);
                                    minigamePhase = 2;
                                } else if (minigamePhase == 3) {
                                    setCategoryState(1);
                                    minigamePhase = 4;
                                } else if (minigamePhase == 5) {
                                    setCategoryState(2);
                                    minigamePhase = 6;
                                } else if (minigamePhase != 2 && minigamePhase != 4 && minigamePhase != 6 && minigamePhase != 8) {
                                    if (minigamePhase == 7) {
                                        viewerPointerOnLink = 0;
                                        // documentFields copies the item's name, kind and image from
                                        // itemDefs. For kinds 21 to 24 it also copies pairs of a
                                        // text id and a flag.
                                        documentFields[0] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][2];
                                        documentFields[1] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][32];
                                        documentFields[2] = itemAttrs[openDocumentOffset];
                                        documentFields[3] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][29];
                                        if (documentFields[3] != -1) {
                                            int imageKind = documentFields[3];
                                            documentImage = null;
                                            switch (imageKind) {
                                                case 0:
                                                    documentImage = loadSprite(107, 0, true, 0);
                                                    break;
                                                case 1:
                                                    documentImage = loadSprite(103, 0, true, 0);
                                                    break;
                                                case 2:
                                                    documentImage = loadSprite(106, 0, true, 0);
                                                    break;
                                                case 3:
                                                    documentImage = loadSprite(105, 0, true, 0);
                                                    break;
                                                case 4:
                                                    documentImage = loadSprite(104, 0, true, 0);
                                                    break;
                                                case 5:
                                                    documentImage = loadSprite(111, 0, true, 0);
                                                    break;
                                                case 6:
                                                    documentImage = loadSprite(110, 0, true, 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            stageTimer = 0;
                                        }
                                        if (documentFields[1] == 21) {
                                            documentFields[4] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][38];
                                            documentFields[5] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][36];
                                            documentFields[6] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][41];
                                            documentFields[7] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][39];
                                            documentFields[8] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][44];
                                            documentFields[9] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][42];
                                            documentFields[10] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][47];
                                            documentFields[11] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][45];
                                            documentFields[12] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][50];
                                            documentFields[13] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][48];
                                            layoutText(documentFields[12], 10, 154, 146, 4, 0);
                                        } else if (documentFields[1] == 22) {
                                            documentFields[4] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][38];
                                            documentFields[5] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][36];
                                            layoutText(documentFields[4], 10, 104, 146, 8, 0);
                                        } else if (documentFields[1] == 24) {
                                            documentFields[4] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][38];
                                            documentFields[5] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][36];
                                            documentFields[6] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][41];
                                            documentFields[7] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][39];
                                            documentFields[8] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][44];
                                            documentFields[9] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][42];
                                            documentFields[10] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][47];
                                            documentFields[11] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][45];
                                            documentFields[12] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][50];
                                            documentFields[13] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][48];
                                            layoutText(documentFields[12], 10, 129, 146, 6, 0);
                                        } else if (documentFields[1] == 23) {
                                            documentFields[4] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][38];
                                            documentFields[5] = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][36];
                                            layoutText(documentFields[4], 10, 104, 146, 8, 0);
                                        }
                                        minigamePhase = 8;
                                    }
                                } else {
                                    if (touchedCommand != -1) {
                                        queueScriptGroup(touchedCommand);
                                        startNextScriptGroup();
                                        touchedCommand = -1;
                                    }
                                    // Releasing every direction key resets both the hold count and
                                    // the speed.
                                    if (!isKeyHeld(1028) && !isKeyHeld(4352) && !isKeyHeld(2064) && !isKeyHeld(8256) && !isKeyHeld(2)
                                            && !isKeyHeld(8) && !isKeyHeld(128) && !isKeyHeld(512)) {
                                        viewerPointerHoldFrames = -1;
                                        viewerPointerSpeed = 0;
                                    } else {
                                        // The first held frame only starts the count. Speed then
                                        // grows by 1 per frame for 50 frames, and by viewerPointerAcceleration
                                        // after that, always within
                                        // viewerPointerMinSpeed..viewerPointerMaxSpeed. Keys 2, 8, 128 and 512
                                        // each move along both axes.
                                        if (viewerPointerHoldFrames == -1) {
                                            viewerPointerHoldFrames = 0;
                                        } else if (viewerPointerHoldFrames >= 0) {
                                            if (++viewerPointerHoldFrames > 50) {
                                                viewerPointerSpeed += viewerPointerAcceleration;
                                            } else {
                                                viewerPointerSpeed++;
                                            }
                                        }
                                        if (viewerPointerSpeed < viewerPointerMinSpeed) {
                                            viewerPointerSpeed = viewerPointerMinSpeed;
                                        } else if (viewerPointerSpeed > viewerPointerMaxSpeed) {
                                            viewerPointerSpeed = viewerPointerMaxSpeed;
                                        }
                                        if (isKeyHeld(1028) || isKeyHeld(2) || isKeyHeld(8)) {
                                            viewerPointerY -= viewerPointerSpeed;
                                        }
                                        if (isKeyHeld(4352) || isKeyHeld(128) || isKeyHeld(512)) {
                                            viewerPointerY += viewerPointerSpeed;
                                        }
                                        if (isKeyHeld(2064) || isKeyHeld(2) || isKeyHeld(128)) {
                                            viewerPointerX -= viewerPointerSpeed;
                                        }
                                        if (isKeyHeld(8256) || isKeyHeld(8) || isKeyHeld(512)) {
                                            viewerPointerX += viewerPointerSpeed;
                                        }
                                        // The pointer is kept within x 0..174 and y 20..193.
                                        if (viewerPointerX > 174) {
                                            viewerPointerX = 174;
                                        } else if (viewerPointerX < 0) {
                                            viewerPointerX = 0;
                                        }
                                        if (viewerPointerY > 193) {
                                            viewerPointerY = 193;
                                        } else if (viewerPointerY < 20) {
                                            viewerPointerY = 20;
                                        }
                                        if (minigamePhase == 8) {
                                            checkIfItemHit();
                                        }
                                    }
                                    if (isKeyPressed(262176)) {
                                        if (minigamePhase != 2 && minigamePhase != 4 && minigamePhase != 6) {
                                            if (minigamePhase == 8 && viewerPointerY >= textListY) {
                                                handleButtonTouch();
                                            }
                                        } else if (inRect(158, 49, 19, 143)) {
                                            Sound.play(71);
                                            if (inRect(158, 49, 13, 20)) {
                                                scrollUpPressed = true;
                                                if (firstVisibleRow > 0) {
                                                    firstVisibleRow--;
                                                }
                                            } else if (inRect(158, 178, 13, 20)) {
                                                scrollDownPressed = true;
                                                // The list shows 10 rows, so scrolling down stops at
                                                // listRowCount - 10. Lists of 10 or fewer never scroll.
                                                if (listRowCount > 10 && firstVisibleRow < listRowCount - 10) {
                                                    firstVisibleRow++;
                                                }
                                            }
                                        } else if (inRect(0, 36, 176, 9)) {
                                            // The three tabs are 49 px wide starting at x 0, 49
                                            // and 99. Choosing one re-enters the odd phase that
                                            // opens it.
                                            if (inRect(0, 36, 49, 9)) {
                                                minigamePhase = 1;
                                            } else if (inRect(49, 36, 49, 9)) {
                                                minigamePhase = 3;
                                            } else if (inRect(99, 36, 49, 9)) {
                                                minigamePhase = 5;
                                            }
                                        } else if (inRect(14, 49, 144, 143)) {
                                            selectTouchedDocument();
                                        }
                                    }
                                    if (!minigameFromMenu) {
                                        runScripts(frameDelta);
                                    }
                                }
                                enqueue(20);
                                break;
                            }
                            minigamePhase = -1;
                            popState();
                            minigameEndRequested = false;
                        } else {
                            if (minigameType == 1) {
                                updateChainGame(frameDelta);
                                break;
                            }
                            if (minigameType == 2) {
                                updateDecryptGame(frameDelta);
                                break;
                            }
                        }
                    } else if (phase == 3) {
                        if (minigamePhase == 99) {
                            screenGraphics.setClip(0, 0, 176, 220);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 176, 220);
                            if (loadingSprite != null) {
                                loadingSprite.drawFrame(screenGraphics, 0, 88, 110, 0);
                                // Before minLoadingTime the bar follows loadingStep; afterwards it
                                // gains one frame per paint, capped at 9.
                                if (loadingTime < minLoadingTime) {
                                    loadingFrame = loadingStep;
                                } else {
                                    loadingFrame++;
                                }
                                if (loadingFrame > 9) {
                                    loadingFrame = 9;
                                }
                                loadingSprite.drawFrame(screenGraphics, 1 + loadingFrame, 63, 85, 0);
                                break;
                            }
                        } else if (minigamePhase != 0) {
                            if (minigameType == 5 || minigameType == 4) {
                                Graphics g = screenGraphics;
                                g.setClip(0, 0, 176, 220);
                                reflexSprite.drawFrame(g, 0, 0, 0, 0);
                                if (minigameType == 4) {
                                    reflexSprite.drawFrame(g, 1, 0, 0, 0);
                                }
                                if (minigamePhase == 3) {
                                    if (missCount < 1) {
                                        drawTargets(g);
                                    }
                                    drawSlots(g, 1, true);
                                } else if (minigamePhase == 2) {
                                    drawIntroRegions(g);
                                }
                                drawHud(g);
                            }
                            if (minigameType == 3) {
                                drawBoard(screenGraphics);
                            }
                            if (minigameType == 6) {
                                Graphics g = screenGraphics;
                                g.setColor(0);
                                g.fillRect(0, 0, 176, 220);
                                int flash = -1;
                                switch (minigamePhase) {
                                    case 3:
                                    case 4:
                                        flash = 255;
                                        break;
                                    case 6:
                                    case 7:
                                        if (signalTimeLeft % 10L > 5L) {
                                            flash = minigamePhase == 6 ? 255 : 16711680;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (flash != -1) {
                                    g.setColor(flash);
                                    g.fillRect(0, 15, 176, 159);
                                }
                                drawSlots(g, 1, true);
                                if (minigamePhase == 3) {
                                    lampSprite.setPalette(0);
                                }
                                if ((litLamps & 1) != 0) {
                                    lampSprite.drawFrame(g, 23, 0, 0, 0);
                                }
                                if ((litLamps & 2) != 0) {
                                    lampSprite.drawFrame(g, 22, 0, 0, 0);
                                }
                                if ((litLamps & 4) != 0) {
                                    lampSprite.drawFrame(g, 25, 0, 0, 0);
                                }
                                if ((litLamps & 8) != 0) {
                                    lampSprite.drawFrame(g, 24, 0, 0, 0);
                                }
                            }
                            if (minigameType == 8) {
                                Graphics g = screenGraphics;
                                addRedrawFlags(12, 1);
                                g.setClip(0, 0, 176, 220);
                                g.setColor(1581884);
                                g.fillRect(0, 0, 176, 220);
                                if (minigamePhase != 0) {
                                    if (minigamePhase != 2 && minigamePhase != 4 && minigamePhase != 6) {
                                        if (minigamePhase == 8) {
                                            viewerSprite.drawFrame(g, 1, 0, 20, 0);
                                            if (documentFields[1] == 21) {
                                                String name = new String(getBlock(documentFields[0]));
                                                String heading = new String(getBlock(6751));
                                                drawText(new StringBuffer().append(heading).append(" ").append(name)
                                                        .toString().getBytes(), 3, 41, 176, 11, 2560, 0, false);
                                                if (documentFields[3] != -1) {
                                                    g.setColor(0);
                                                    g.fillRect(95, 54, 75, 73);
                                                    if (documentImage != null) {
                                                        documentImage.drawFrame(g, 0, 132, 54, 0);
                                                    }
                                                }
                                                drawText(getBlock(6755), 10, 54, 176, 40, 0, 0, false);
                                                byte[] value1;
                                                // A flag of 1 shows the document's own text. Any
                                                // other value shows text 6766 in its place.
                                                if (documentFields[5] == 1) {
                                                    value1 = getBlock(documentFields[4]);
                                                } else {
                                                    value1 = getBlock(6766);
                                                }
                                                drawText(value1, 10, 64, 110, 40, 0, 0, false);
                                                drawText(getBlock(6756), 10, 74, 176, 40, 0, 0, false);
                                                byte[] value2;
                                                if (documentFields[7] == 1) {
                                                    value2 = getBlock(documentFields[6]);
                                                } else {
                                                    value2 = getBlock(6766);
                                                }
                                                drawText(value2, 10, 84, 110, 40, 0, 0, false);
                                                drawText(getBlock(6757), 10, 94, 176, 40, 0, 0, false);
                                                byte[] value3;
                                                if (documentFields[9] == 1) {
                                                    value3 = getBlock(documentFields[8]);
                                                } else {
                                                    value3 = getBlock(6766);
                                                }
                                                drawText(value3, 10, 104, 110, 40, 0, 0, false);
                                                drawText(getBlock(6758), 10, 114, 176, 40, 0, 0, false);
                                                byte[] value4;
                                                if (documentFields[11] == 1) {
                                                    value4 = getBlock(documentFields[10]);
                                                } else {
                                                    value4 = getBlock(6766);
                                                }
                                                drawText(value4, 10, 124, 110, 40, 0, 0, false);
                                                drawText(getBlock(6759), 10, 134, 176, 40, 0, 0, false);
                                                if (documentFields[13] == 1) {
                                                    drawTextList(g);
                                                } else {
                                                    drawText(getBlock(6766), 10, 144, 156, 80, 64, 0, false);
                                                }
                                            } else if (documentFields[1] == 22) {
                                                String name = new String(getBlock(documentFields[0]));
                                                String heading = new String(getBlock(6748));
                                                drawText(new StringBuffer().append(heading).append(" ").append(name)
                                                        .toString().getBytes(), 3, 41, 176, 11, 2560, 0, false);
                                                viewerSprite.drawFrame(g, 27, 88, 69, 0);
                                                drawText(getBlock(6760), 10, 89, 176, 40, 0, 0, false);
                                                if (documentFields[5] == 1) {
                                                    drawTextList(g);
                                                } else {
                                                    drawText(getBlock(6766), 10, 159, 156, 80, 64, 0, false);
                                                }
                                            } else if (documentFields[1] == 24) {
                                                String name = new String(getBlock(documentFields[0]));
                                                String heading = new String(getBlock(6749));
                                                drawText(new StringBuffer().append(heading).append(" ").append(name)
                                                        .toString().getBytes(), 3, 41, 176, 11, 2560, 0, false);
                                                viewerSprite.drawFrame(g, 30, 88, 64, 0);
                                                String value1;
                                                if (documentFields[5] == 1) {
                                                    value1 = new String(getBlock(documentFields[4]));
                                                } else {
                                                    value1 = new String(getBlock(6766));
                                                }
                                                String label1 = new String(getBlock(6761));
                                                drawText(new StringBuffer().append(label1).append(" ").append(value1)
                                                        .toString().getBytes(), 10, 79, 176, 40, 0, 0, false);
                                                String value2;
                                                if (documentFields[7] == 1) {
                                                    value2 = new String(getBlock(documentFields[6]));
                                                } else {
                                                    value2 = new String(getBlock(6766));
                                                }
                                                String label2 = new String(getBlock(6762));
                                                drawText(new StringBuffer().append(label2).append(" ").append(value2)
                                                        .toString().getBytes(), 10, 89, 176, 40, 0, 0, false);
                                                String value3;
                                                if (documentFields[9] == 1) {
                                                    value3 = new String(getBlock(documentFields[8]));
                                                } else {
                                                    value3 = new String(getBlock(6766));
                                                }
                                                String label3 = new String(getBlock(6763));
                                                drawText(new StringBuffer().append(label3).append(" ").append(value3)
                                                        .toString().getBytes(), 10, 99, 176, 40, 0, 0, false);
                                                String value4;
                                                if (documentFields[11] == 1) {
                                                    value4 = new String(getBlock(documentFields[10]));
                                                } else {
                                                    value4 = new String(getBlock(6766));
                                                }
                                                String label4 = new String(getBlock(6764));
                                                drawText(new StringBuffer().append(label4).append(" ").append(value4)
                                                        .toString().getBytes(), 10, 109, 176, 40, 0, 0, false);
                                                if (documentFields[13] == 1) {
                                                    drawTextList(g);
                                                } else {
                                                    drawText(getBlock(6766), 10, 179, 156, 80, 64, 0, false);
                                                }
                                            } else if (documentFields[1] == 23) {
                                                String name = new String(getBlock(documentFields[0]));
                                                String heading = new String(getBlock(6750));
                                                drawText(new StringBuffer().append(heading).append(" ").append(name)
                                                        .toString().getBytes(), 3, 41, 176, 11, 2560, 0, false);
                                                viewerSprite.drawFrame(g, 37, 88, 69, 0);
                                                drawText(getBlock(6765), 10, 86, 176, 40, 0, 0, false);
                                                if (documentFields[5] == 1) {
                                                    drawTextList(g);
                                                } else {
                                                    drawText(getBlock(6766), 10, 114, 156, 80, 64, 0, false);
                                                }
                                            }
                                            if (scrollUpPressed) {
                                                viewerSprite.drawFrame(g, 11, textListX + textListWidth, textListY, 0);
                                                scrollUpPressed = false;
                                            } else if (scrollDownPressed) {
                                                viewerSprite.drawFrame(g, 13, textListX + textListWidth,
                                                        textListY + listRowCount * (textFonts[textListFont].getCharHeight(65) + 2), 0);
                                                scrollDownPressed = false;
                                            }
                                            if (viewerPointerOnLink == 0) {
                                                viewerSprite.drawFrame(g, 14, viewerPointerX, viewerPointerY, 0);
                                            } else {
                                                viewerSprite.drawFrame(g, 15, viewerPointerX, viewerPointerY, 0);
                                            }
                                        }
                                    } else {
                                        viewerSprite.drawFrame(g, 0, 0, 20, 0);
                                        viewerSprite.drawFrame(g, 1, 0, 20, 0);
                                        if (minigamePhase == 2) {
                                            viewerSprite.drawFrame(g, 6, 0, 36, 0);
                                        } else if (minigamePhase == 4) {
                                            viewerSprite.drawFrame(g, 6, 49, 36, 0);
                                        } else if (minigamePhase == 6) {
                                            viewerSprite.drawFrame(g, 6, 99, 36, 0);
                                        }
                                        drawTextFull(getBlock(6752), 0, 37, 49, 9, 2588, 0, false, null, null, null, false);
                                        drawTextFull(getBlock(6753), 49, 37, 49, 9, 2588, 0, false, null, null, null, false);
                                        drawTextFull(getBlock(6754), 99, 37, 49, 9, 2588, 0, false, null, null, null, false);
                                        paintMenu(g);
                                        if (scrollUpPressed) {
                                            viewerSprite.drawFrame(g, 11, 160, 55, 0);
                                            scrollUpPressed = false;
                                        } else if (scrollDownPressed) {
                                            viewerSprite.drawFrame(g, 13, 160, 184, 0);
                                            scrollDownPressed = false;
                                        }
                                        viewerSprite.drawFrame(g, 14, viewerPointerX, viewerPointerY, 0);
                                    }
                                }
                            }
                            if (minigameType == 7) {
                                drawMatchGame(screenGraphics);
                            }
                            if (minigameType == 9) {
                                paintWaveScreen(screenGraphics);
                            }
                            if (minigameType == 1) {
                                drawChainGame(screenGraphics);
                            }
                            if (minigameType == 2) {
                                drawDecryptGame(screenGraphics);
                                break;
                            }
                        }
                    } else {
                        if (phase == 0) {
                            removeEntries(16);
                            Sound.stop();
                            musicDelay = 0;
                            commandPos = stateCommandOffsets[currentIndex];
                            minigameType = readIntBigEndian(commandBuffer, commandPos);
                            commandPos += 4;
                            loadPage(3, -1);
                            shakeDecay = activeIndex - 4;
                            // The clock is paused for the minigame and restored from
                            // savedStatusPanelShown in phase 1.
                            savedStatusPanelShown = statusPanelShown;
                            statusPanelShown = false;
                            minigamePhase = 99;
                            loadingStep = 0;
                            loadingTime = 0;
                            loadingFrame = 0;
                            if (loadingSprite == null) {
                                loadingSprite = loadSprite(164, 0, true, 0);
                            }
                            if (minigameType != 4 && minigameType != 5) {
                                if (minigameType == 3) {
                                    tileCells = new int[20];
                                    tileSprite = loadSprite(165, 0, true, 0);
                                    removeEntries(16);
                                    // The tile puzzle keeps separate progress for replays started
                                    // from the menu and for the story, chosen by minigameFromMenu here and
                                    // written back in phase 1.
                                    tileLevel = minigameFromMenu ? demoTileLevel : storyTileLevel;
                                } else if (minigameType == 8) {
                                    viewerSprite = loadSprite(155, 0, true, 0);
                                }
                            }
                            minigameActive = true;
                            minigameEntered = false;
                            break;
                        }
                        if (phase == 1) {
                            minigameActive = false;
                            if (minigameType != 5 && minigameType != 4) {
                                if (minigameType == 3) {
                                    Sound.stop(62);
                                    if (minigameFromMenu) {
                                        demoTileLevel = tileLevel;
                                    } else {
                                        storyTileLevel = tileLevel;
                                    }
                                    releaseCellSlots();
                                    tileCells = null;
                                    tileSprite = null;
                                } else if (minigameType == 6) {
                                    closeSignalGame();
                                } else if (minigameType == 8) {
                                    wordRows = null;
                                    shownTabFlags = null;
                                    firstTabDocuments = null;
                                    secondTabDocuments = null;
                                    thirdTabDocuments = null;
                                    documentFields = null;
                                    viewerSprite = null;
                                } else if (minigameType == 7) {
                                    closeMatchGame();
                                } else if (minigameType == 9) {
                                    placeScrollArrows(138, 8, 146, false, false, slotHandles[21], slotHandles[22]);
                                    slotHandles[30] = freeSlot(slotHandles[30]);
                                    slotHandles[30] = -1;
                                    puzzleBackdropSprite = null;
                                    releaseIconSprite(3);
                                    if (optionRowSprite != null) {
                                        optionRowSprite.release();
                                    }
                                    optionRowSprite = null;
                                    puzzleFrameSprite = null;
                                    optionTargets = null;
                                    optionStates = null;
                                    optionCursor = 0;
                                } else if (minigameType == 1) {
                                    slotHandles[30] = freeSlot(slotHandles[30]);
                                    slotHandles[30] = -1;
                                    loadingSprite = null;
                                    if (segmentSprite != null) {
                                        segmentSprite.release();
                                    }
                                    segmentSprite = null;
                                    if (barSprite != null) {
                                        barSprite.release();
                                    }
                                    barSprite = null;
                                    segmentX = null;
                                    segmentY = null;
                                    segmentAngle = null;
                                    segmentType = null;
                                    segmentJitterX = null;
                                    segmentJitterY = null;
                                    jitterVelocityX = null;
                                    jitterVelocityY = null;
                                    savedSegmentX = null;
                                    savedSegmentAngle = null;
                                    aimSegments = null;
                                    rowShiftClocks = null;
                                    System.gc();
                                } else if (minigameType == 2) {
                                    slotHandles[30] = freeSlot(slotHandles[30]);
                                    slotHandles[30] = -1;
                                    loadingSprite = null;
                                    releaseIconSprite(3);
                                    if (filterRowSprite != null) {
                                        filterRowSprite.release();
                                    }
                                    filterRowSprite = null;
                                    if (puzzleFrameSprite != null) {
                                        puzzleFrameSprite.release();
                                    }
                                    puzzleFrameSprite = null;
                                    filterAnswer = null;
                                    filterChosen = null;
                                    filterWeights = null;
                                    filterCursor = 0;
                                    filterMistakes = 0;
                                } else {
                                    minigameType = 0;
                                }
                            } else {
                                unloadReflexGame();
                            }
                            statusPanelShown = savedStatusPanelShown;
                            restartRoomMusic = true;
                            break;
                        }
                        if (phase == 5) {
                            setStatusIcon(-1, 0);
                            minigameEntered = true;
                            break;
                        }
                        if (phase == 4 && minigameEntered) {
                            setItemValue(1, 10, 6, -1);
                            setStatusIcon(-1, 0);
                            if (minigameType == 2 || minigameType == 9 || minigameType == 7) {
                                setSlotActive(slotHandles[21], false);
                                setSlotActive(slotHandles[22], false);
                            }
                        }
                    }
                    return;
                }
            case 15:
                handleChapterReport(event);
                break;
            case 16:
                {
                    int phase = event;
                    if (event != 0) {
                        if (phase == 2) {
                            Sound.stop();
                            musicDelay = 0;
                            break;
                        }
                        if (phase == 3) {
                            paintGraphics.setColor(0);
                            paintGraphics.setClip(0, 0, 176, 220);
                            paintGraphics.fillRect(0, 0, 176, 220);
                            drawText(getBlock(2310), 14, 97, 147, 20, 512, 0, false);
                            drawText(getBlock(2311), 14, 123, 147, 20, 512, 0, false);
                        }
                    }
                    return;
                }
            case 17:
                {
                    int phase = event;
                    if (event == 2) {
                        // menuCursor bit 2 marks the sound prompt as shown, and bits 0..1 hold the
                        // choice. Key 1028 moves from choice 0 to 1 and key 4352 from 1 to 0.
                        if (isKeyPressed(1028) && (menuCursor & 3) == 0) {
                            menuCursor = 5;
                            break;
                        }
                        if (isKeyPressed(4352) && (menuCursor & 3) == 1) {
                            menuCursor = 4;
                            break;
                        }
                        // Sound is enabled only when choice 1 is confirmed.
                        if (isKeyPressed(393248)) {
                            savedSoundEnabled = Sound.enabled = (menuCursor & 3) == 1;
                            switchState(7, false);
                            break;
                        }
                    } else if (phase == 3) {
                        if (menuCursor >> 2 == 1) {
                            paintGraphics.setColor(expandColor(0));
                            paintGraphics.setClip(0, 0, 176, 220);
                            paintGraphics.fillRect(0, 0, 176, 220);
                            if ((menuCursor & 3) == 1) {
                                fillBlendRect(0, 108, 176, 12, 1660, 1079, false, true);
                                placeMarkerPair(99, 109, 73, 109, 0);
                            } else {
                                fillBlendRect(0, 122, 176, 12, 1660, 1079, false, true);
                                placeMarkerPair(99, 123, 73, 123, 0);
                            }
                            textFonts[1].drawString(paintGraphics, getBlock(3588), 88, 91, 3);
                            textFonts[1].drawString(paintGraphics, getBlock(2832), 88, 113, 3);
                            textFonts[1].drawString(paintGraphics, getBlock(2827), 88, 127, 3);
                            break;
                        }
                    } else if (phase == 5) {
                        // Opens with the current sound setting as the choice.
                        menuCursor = (byte) ((Sound.enabled ? 1 : 0) | 4);
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Drives the current screen by phase: 2 updates, 3 draws, 4 hides HUD slots, 5 runs once on
     * the first update, 6 leaves the screen and 7 enters or resumes it.
     */
    public static final void onEvent(int index, int phase) {
        // All drawing in this method goes to paintGraphics.
        screenGraphics = paintGraphics;
        if (phase == 2) {
            if (isFadeRunning()) {
                clearKeyState();
            }
        }
        // the high bit of the screen entry marks that it has been entered
        if (phase == 3 && (stateStack[currentIndex] & 0x80000000) == 0) {
            return;
        }
        // The first update after entering sets the entered bit before running phase 5, so neither
        // the nested call nor later frames repeat the entry work, and phase 3 draws only from then
        // on.
        if (phase == 2 && (stateStack[currentIndex] & 0x80000000) == 0) {
            stateStack[currentIndex] |= Integer.MIN_VALUE;
            onEvent(index, 5);
        }
        // The low 31 bits of the screen entry hold the screen id. Phases 0 and 1 on screen 1
        // restart hintTimer and hintReady.
        if ((phase == 0 || phase == 1) && (stateStack[currentIndex] & Integer.MAX_VALUE) == 1) {
            hintTimer = 0;
            hintReady = false;
        }
        // handleState sees every phase before the shared per-phase work below.
        handleState(stateStack[currentIndex] & Integer.MAX_VALUE, index, phase);

        switch (phase) {
            case 1:
                screenPanelIds[index] = -1;
                break;
            case 2: {
                updateSoftKeys(stateStack[currentIndex] & Integer.MAX_VALUE, index);
                int selected = -1;
                // If both key bits are down, 65536 wins and rightSoftKeyId is taken.
                if (isKeyPressed(65536)) {
                    selected = rightSoftKeyId;
                    if (rightSoftKeyId == 8 && !barsVisible && (softKeyIconFlags & 1) != 0) {
                        softKeyPressFrames = 4;
                    }
                } else if (isKeyPressed(131072)) {
                    selected = leftSoftKeyId;
                }
                if (selected != -1) {
                    // softKeyTexts holds three shorts per entry: +1 is the message to show, and +2
                    // equal to 1 also plays effect 72.
                    applyCommand(softKeyTexts[selected * 3 + 1], 0);
                    if (softKeyTexts[selected * 3 + 2] == 1) {
                        Sound.play(72);
                    }
                }
                // The pulse runs while viewShakeTimer is zero or negative, counting up by frame time.
                // The first frame that finds it positive stops it, clears the offsets and raises
                // event 262.
                if (viewShakeTimer >= 0) {
                    if (viewShakeTimer > 0) {
                        viewShakeTimer = -1;
                        viewShakeX = 0;
                        viewShakeY = 0;
                        enqueue(262);
                    } else {
                        viewShakeTimer += frameDelta;
                        // Each axis ping-pongs: once its phase reaches the width it restarts at 0
                        // with the direction flipped. interpolate sees the unwrapped phase, so
                        // width 50 with 30 ms frames goes 30, 60, then 30 in the other direction.
                        viewShakePhaseX += frameDelta;
                        viewShakePhaseY += frameDelta;
                        viewShakeX = easeValue(viewShakePhaseX, 0, 0, viewShakeWidthX, viewShakeDirX);
                        if (viewShakePhaseX >= viewShakeWidthX) {
                            viewShakePhaseX = 0;
                            viewShakeDirX = (byte) (viewShakeDirX == 0 ? 1 : 0);
                        }
                        viewShakeY = easeValue(viewShakePhaseY, 0, 0, viewShakeWidthY, viewShakeDirY);
                        if (viewShakePhaseY >= viewShakeWidthY) {
                            viewShakePhaseY = 0;
                            viewShakeDirY = (byte) (viewShakeDirY == 0 ? 1 : 0);
                        }
                    }
                }
                // Second pulse with the same rules. Ending it also cancels the first pulse, but
                // viewShakeX and viewShakeY are left as they were. It then raises event 270.
                if (boxShakeTimer >= 0) {
                    if (boxShakeTimer > 0) {
                        viewShakeTimer = -1;
                        boxShakeTimer = -1;
                        boxShakeX = 0;
                        boxShakeY = 0;
                        enqueue(270);
                    } else {
                        boxShakeTimer += frameDelta;
                        boxShakePhaseX += frameDelta;
                        boxShakePhaseY += frameDelta;
                        boxShakeX = easeValue(boxShakePhaseX, 0, 0, boxShakeWidthX, boxShakeDirX);
                        if (boxShakePhaseX >= boxShakeWidthX) {
                            boxShakePhaseX = 0;
                            boxShakeDirX = (byte) (boxShakeDirX == 0 ? 1 : 0);
                        }
                        boxShakeY = easeValue(boxShakePhaseY, 0, 0, boxShakeWidthY, boxShakeDirY);
                        if (boxShakePhaseY >= boxShakeWidthY) {
                            boxShakePhaseY = 0;
                            boxShakeDirY = (byte) (boxShakeDirY == 0 ? 1 : 0);
                        }
                    }
                }
                // Timed overlay: overlayElapsed counts up and powerCharge climbs towards 0 and is held
                // there. Passing overlayDuration raises event 263 and disables the timer.
                if (overlayElapsed >= 0) {
                    overlayElapsed += frameDelta;
                    if ((powerCharge += frameDelta) > 0) {
                        powerCharge = 0;
                    }
                    if (overlayElapsed > overlayDuration) {
                        enqueue(263);
                        overlayElapsed = -1;
                        overlayDuration = -1;
                    }
                }
                // animSlots holds 7 ints per bar (x, y, index 2 not read here, w, h, progress,
                // active). animSources holds 8 (target x, y, color, w, h, active, limitA, limitB).
                if (animSlotsReady && animSlots != null && animSources != null) {
                    for (int bar = 0; bar < 2; bar++) {
                        int base = bar * 7;
                        int src = bar << 3;
                        if (animSlots[base + 6] == 1 && animSources[src + 5] == 1) {
                            animSlots[base + 5] += frameDelta;
                            // A limit below the progress is raised to it, so both limits end up
                            // equal to progress and the bar completes. Bar 0 raises event 0x104,
                            // bar 1 raises 0x105.
                            if (animSlots[base + 5] >= animSources[src + 6]) {
                                animSources[src + 6] = animSlots[base + 5];
                            }
                            if (animSlots[base + 5] >= animSources[src + 7]) {
                                animSources[src + 7] = animSlots[base + 5];
                            }
                            if (animSlots[base + 5] == animSources[src + 6] && animSlots[base + 5] == animSources[src + 7]) {
                                enqueue(bar + 4 | 0x100);
                                // Completed bars get active 0, not -1, so phase 3 keeps drawing
                                // them at their final size.
                                animSlots[base + 6] = 0;
                                animSources[src + 5] = 0;
                            } else if (!barTransitionArmed) {
                                addRedrawFlags(12, 1);
                                addRedrawFlags(10, 1);
                            }
                        }
                    }
                }
                // Bit 0 of softKeyIconFlags is recomputed every frame. It is cleared here, then set
                // only by the screen cases below, and it gates the HUD item drawn in phase 3.
                softKeyIconFlags &= ~1;
                if (!minigameActive && !inMainMenu) {
                    if (screenPanelIds[currentIndex] == -1) {
                        switch (stateStack[currentIndex] & Integer.MAX_VALUE) {
                            case 0:
                                if (talkType != 6) {
                                    softKeyIconFlags |= 1;
                                }
                                break;
                            case 1:
                            case 13:
                                softKeyIconFlags |= 1;
                                break;
                            case 11:
                                if (rightSoftKeyId == 8) {
                                    softKeyIconFlags |= 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if ((softKeyIconFlags & 1) != 0) {
                    int alternate = (softKeyIconFlags & 4) != 0 ? 1 : 0;
                    int frame;
                    if (leftSoftKeyId == 14) {
                        frame = 16;
                    } else if (hasCurrentFrame() && (getCurrentStateMask() == 4608 || getCurrentStateMask() == 5120) || isScriptRunning()
                            || (stateStack[currentIndex] & Integer.MAX_VALUE) != 1 && (stateStack[currentIndex] & Integer.MAX_VALUE) != 13) {
                        frame = 18;
                    } else if ((softKeyIconFlags & 0x20) != 0) {
                        // Bit 0x40 flips whenever softKeyIconBlinkTimer drops below 0, and the timer reloads
                        // with 400, so the frame alternates between 2 and 1 about every 400 ms.
                        if (softKeyIconBlinkTimer < 0) {
                            softKeyIconFlags ^= 0x40;
                            softKeyIconBlinkTimer = 400;
                        }
                        softKeyIconBlinkTimer -= frameDelta;
                        if ((softKeyIconFlags & 0x40) == 0) {
                            frame = 2;
                        } else {
                            frame = 1;
                        }
                    } else if ((softKeyIconFlags & 0x14) != 0) {
                        if (alternate != 0) {
                            frame = 2;
                        } else {
                            frame = 4;
                        }
                        // On these side modes the alternate choice is carried into bit 8, and bits
                        // 0x02, 0x04 and 0x10 are cleared. This branch therefore runs once, and
                        // later frames fall to frame 3 or 1.
                        if ((softKeyIconFlags & 2) != 0 && itemListPhase != 0 && itemListPhase != 3) {
                            if (alternate != 0) {
                                softKeyIconFlags |= 8;
                            } else {
                                softKeyIconFlags &= ~8;
                            }
                            softKeyIconFlags &= ~0x16;
                        }
                    } else if ((softKeyIconFlags & 8) != 0) {
                        frame = 3;
                    } else {
                        frame = 1;
                    }
                    setItemValue(1, 10, 4, frame);
                }
                if (!inPauseMenu && !isFadeRunning() && (stateStack[currentIndex] & Integer.MAX_VALUE) != 11) {
                    updateSlots(-1, false, frameDelta);
                }
                if (reinitFramesLeft > 0) {
                    reinitFramesLeft--;
                    invalidateScreenPanels(index);
                }
                // delayed music start, counted down by at most 75 ms per frame
                if (musicDelay > 0 && (musicDelay -= Math.min(frameDelta, 75)) <= 0 && delayedMusicId >= 0) {
                    Sound.play(delayedMusicId, -1);
                }
                if (hasCurrentFrame() && (getCurrentStateMask() == 4608 || getCurrentStateMask() == 5120)) {
                    setItemValue(1, 10, 6, -1);
                    return;
                }
                break;
            }
            case 3: {
                int layer = 8;
                // Pre-decrement visits layers 7 down to 3. Layer 7 is left for after the HUD and
                // layer 3 is not drawn here. Layer 4 is skipped on screens 0, 1, 10 and 11, and
                // layer 5 on screen 0.
                while (layer > 2) {
                    if (--layer != 7 && ((stateStack[currentIndex] & Integer.MAX_VALUE) != 0 || layer != 4)
                            && ((stateStack[currentIndex] & Integer.MAX_VALUE) != 1 || layer != 4)
                            && ((stateStack[currentIndex] & Integer.MAX_VALUE) != 11 || layer != 4)
                            && ((stateStack[currentIndex] & Integer.MAX_VALUE) != 10 || layer != 4)
                            && ((stateStack[currentIndex] & Integer.MAX_VALUE) != 0 || layer != 5)
                            && layer != 3) {
                        drawSlots(screenGraphics, layer, true);
                    }
                }
                if (removeEntry(20)) {
                    removeEntries(20);
                    if (currentRoom != 7) {
                        if (statusPanelShown && talkType != 6) {
                            drawPanel(12, 0, 0);
                        }
                        if ((softKeyIconFlags & 1) != 0) {
                            drawPanel(10, 0, 0);
                        }
                        if ((softKeyIconFlags & 1) != 0 || statusPanelShown) {
                            Graphics gfx = paintGraphics;
                            if (animSlotsReady && animSlots != null && animSources != null) {
                                for (int bar = 0; bar < 2; bar++) {
                                    int base = bar * 7;
                                    int src = bar << 3;
                                    if (animSlots[base + 6] != -1 && animSources[src + 5] != -1) {
                                        // 8.8 fixed-point progress of the bar towards its target rectangle
                                        int progress = animSlots[base + 5] << 8;
                                        int limitA = animSources[src + 6] << 8;
                                        int limitB = animSources[src + 7] << 8;
                                        // Ratio of progress to limit in 8.8: both are shifted by 8
                                        // and the dividend by 16 more, leaving progress*256/limit.
                                        // Progress 50 against limit 200 gives 64, a quarter. Both
                                        // limits must be non-zero here.
                                        int ratioA = (int) (((long) progress << 16) / limitA >> 8);
                                        int ratioB = (int) (((long) progress << 16) / limitB >> 8);
                                        int diffX = animSources[src] - animSlots[base] << 8;
                                        int diffY = animSources[src + 1] - animSlots[base + 1] << 8;
                                        int diffW = animSources[src + 3] - animSlots[base + 3] << 8;
                                        int diffH = animSources[src + 4] - animSlots[base + 4] << 8;
                                        // Each step is the ratio times the 8.8 difference, still
                                        // 8.8 after the shift. With ratio 64 and a 40 px
                                        // difference, 64*10240>>8 is 2560, which becomes 10 px
                                        // below.
                                        int stepX = (int) ((long) ratioA * diffX >> 8);
                                        int stepY = (int) ((long) ratioA * diffY >> 8);
                                        int stepW = (int) ((long) ratioA * diffW >> 8);
                                        // Height alone follows the second limit, so it can finish
                                        // at a different pace than position and width.
                                        int stepH = (int) ((long) ratioB * diffH >> 8);
                                        int x = animSlots[base] + (stepX >> 8);
                                        int y = animSlots[base + 1] + (stepY >> 8);
                                        int w = animSlots[base + 3] + (stepW >> 8);
                                        int h;
                                        // barsVisible keeps whether the last bar drawn had
                                        // positive size. The next update and the soft-key choice
                                        // read it. The clip is left on the bar rectangle.
                                        if (barsVisible = (h = animSlots[base + 4] + (stepH >> 8)) > 0 && w > 0) {
                                            gfx.setColor(animSources[src + 2]);
                                            gfx.setClip(x, y, w, h);
                                            gfx.fillRect(x, y, w, h);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // meterDisplayed steps one point per frame towards meterTarget. At 40 the bar
                    // is 150*40/100 = 60 px wide and the blend weight is 40*255/100 = 102.
                    if (meterTarget >= 0) {
                        setClipRegion(screenGraphics, 0);
                        screenGraphics.setColor(16777215);
                        if (meterDisplayed != meterTarget) {
                            if (meterTarget == 100 && System.currentTimeMillis() % 500L < 250L) {
                                screenGraphics.setColor(65280);
                            }
                            if (meterTarget == 0 && System.currentTimeMillis() % 500L < 250L) {
                                screenGraphics.setColor(16711680);
                            }
                        }
                        screenGraphics.setColor(blendColor(16711680, 65280, meterDisplayed * 255 / 100));
                        screenGraphics.fillRect(1, 22, 150 * meterDisplayed / 100, 2);
                        if (meterDisplayed != meterTarget) {
                            int diff;
                            meterDisplayed += (diff = meterTarget - meterDisplayed) >= 0 ? 1 : -1;
                        }
                    }
                }
                // Layer 7 is drawn after the HUD strip so it appears above it.
                drawSlots(screenGraphics, 7, true);
                if (removeEntry(21)) {
                    removeEntries(21);
                    drawPanel(6, 0, 0);
                    addRedrawFlags(6, 1);
                    drawSlots(screenGraphics, 2, true);
                }
                Graphics gfx = paintGraphics;
                if (overlayElapsed >= 0 && powerCharge <= 0) {
                    setClipRegion(screenGraphics, 1);
                    gfx.setColor(0);
                    gfx.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
                }
                if (fadeMode != 1 || !inPauseMenu) {
                    advanceFade(frameDelta);
                    drawFade(screenGraphics);
                }
                // softKeyDrawFlags bits: 1 draws soft keys, 2 a black 15 px strip, 0x10 a black 40 px
                // strip, 8 the HUD panel or item, and 4 no extra backdrop. Bit 1 is dropped when
                // softKeyIconFlags bit 0 is set and neither inMainMenu nor minigameActive is.
                if (leftSoftKeyText != null || rightSoftKeyText != null) {
                    softKeyDrawFlags |= 1;
                    decide: {
                        if (screenPanelIds[currentIndex] != 21 && talkType != 6 && !barsVisible) {
                            special: {
                                if (minigameType == 9 || minigameType == 7 || minigameType == 2) {
                                    if ((stateStack[currentIndex] & Integer.MAX_VALUE) != 11) {
                                        if (screenPanelIds[currentIndex] != 20) {
                                            break special;
                                        }
                                    }
                                    if (minigamePhase != 99) {
                                        softKeyDrawFlags |= 0x10;
                                        break decide;
                                    }
                                }
                            }
                            if (minigameActive) {
                                if (screenPanelIds[currentIndex] == 20) {
                                    softKeyDrawFlags |= 2;
                                    break decide;
                                }
                            }
                            if (!inMainMenu && !minigameActive || (stateStack[currentIndex] & Integer.MAX_VALUE) != 10
                                    && (stateStack[currentIndex] & Integer.MAX_VALUE) != 11) {
                                if (!inMainMenu && !minigameActive) {
                                    if ((softKeyIconFlags & 1) != 0) {
                                        softKeyDrawFlags &= ~1;
                                    } else if ((stateStack[currentIndex] & Integer.MAX_VALUE) != 6) {
                                        if ((stateStack[currentIndex] & Integer.MAX_VALUE) != 11) {
                                            if (screenPanelIds[currentIndex] == -1) {
                                                softKeyDrawFlags |= 4;
                                            } else {
                                                softKeyDrawFlags |= 8;
                                            }
                                        } else {
                                            softKeyDrawFlags |= 8;
                                        }
                                    } else {
                                        softKeyDrawFlags |= 4;
                                    }
                                } else {
                                    softKeyDrawFlags |= 4;
                                }
                            } else if (minigameType == 6) {
                                softKeyDrawFlags |= 2;
                            } else {
                                softKeyDrawFlags |= 4;
                            }
                        } else {
                            softKeyDrawFlags |= 2;
                        }
                    }
                    if ((softKeyDrawFlags & 1) != 0) {
                        // While a fade runs, none of the soft-key strip is drawn.
                        if (isFadeRunning()) {
                            return;
                        }
                        int pressFrameDrawn = 0;
                        if ((softKeyDrawFlags & 2) != 0) {
                            screenGraphics.setColor(0);
                            // Each backdrop ends at y 220 across 176 px: 205+15, 180+40 and
                            // 184+36.
                            screenGraphics.setClip(0, 205, 176, 15);
                            screenGraphics.fillRect(0, 205, 176, 15);
                        } else if ((softKeyDrawFlags & 0x10) != 0) {
                            screenGraphics.setColor(0);
                            screenGraphics.setClip(0, 180, 176, 40);
                            screenGraphics.fillRect(0, 180, 176, 40);
                        } else if ((softKeyDrawFlags & 8) != 0) {
                            screenGraphics.setClip(0, 184, 176, 36);
                            if ((stateStack[currentIndex] & Integer.MAX_VALUE) == 11) {
                                drawObject(10, 0, false);
                            } else {
                                if (screenPanelIds[currentIndex] != -1) {
                                    drawSoftKeyIcon(10, 0);
                                }
                            }
                        }
                        // For the four frames set by a key press, HUD item frame 6 replaces the
                        // hint soft key, and then the animation goes back to frame 5.
                        if (softKeyPressFrames > 0) {
                            softKeyPressFrames--;
                            setItemValue(1, 10, 3, 6);
                            drawSoftKeyIcon(10, 3);
                            setItemValue(1, 10, 3, 5);
                            pressFrameDrawn = 1;
                        }
                        if (pressFrameDrawn == 0) {
                            drawSoftKeyLabel(rightSoftKeyText, false);
                        }
                        drawSoftKeyLabel(leftSoftKeyText, true);
                    }
                }
                // Cleared every drawn frame so the choice above is made afresh.
                softKeyDrawFlags = 0;
                return;
            }
            // Hides HUD slots 13 to 20, 23 and 24 and drops key state.
            case 4:
                clearKeyState();
                setSlotActive(slotHandles[23], false);
                setSlotActive(slotHandles[24], false);
                setSlotActive(slotHandles[17], false);
                setSlotActive(slotHandles[18], false);
                setSlotActive(slotHandles[19], false);
                setSlotActive(slotHandles[20], false);
                setSlotActive(slotHandles[13], false);
                setSlotActive(slotHandles[14], false);
                setSlotActive(slotHandles[15], false);
                setSlotActive(slotHandles[16], false);
                return;
            case 5:
                updateSoftKeys(stateStack[currentIndex] & Integer.MAX_VALUE, index);
                invalidateScreenPanels(index);
                clearKeyState();
                return;
            case 6:
                // Saves the menu's current index in savedListCursors for phase 7 to restore. musicDelay 0
                // cancels any delayed music.
                savedListCursors[activeList] = listCursors[activeList];
                Sound.stop();
                musicDelay = 0;
                Sound.reset();
                return;
            case 7:
                dirty = true;
                listCursors[activeList] = savedListCursors[activeList];
                // A first item id of 2827 always restores index 0.
                if (listItemTexts[activeList][0] == 2827) {
                    listCursors[activeList] = 0;
                }
                if ((stateStack[currentIndex] & Integer.MAX_VALUE) == 17) {
                    menuCursor = 4;
                }
                if ((stateStack[currentIndex] & Integer.MAX_VALUE) != 2 && (stateStack[currentIndex] & Integer.MAX_VALUE) != 3
                        && (stateStack[currentIndex] & Integer.MAX_VALUE) != 5 && (stateStack[currentIndex] & Integer.MAX_VALUE) != 11
                        && (stateStack[currentIndex] & Integer.MAX_VALUE) != 10 && (stateStack[currentIndex] & Integer.MAX_VALUE) != 6
                        && (stateStack[currentIndex] & Integer.MAX_VALUE) != 8 && (stateStack[currentIndex] & Integer.MAX_VALUE) != 17
                        && (stateStack[currentIndex] & Integer.MAX_VALUE) != 9 && (stateStack[currentIndex] & Integer.MAX_VALUE) != 7
                        && (stateStack[currentIndex] & Integer.MAX_VALUE) != 0 && (stateStack[currentIndex] & Integer.MAX_VALUE) != 15
                        && currentRoom != -1) {
                    if (dirty) {
                        hoveredHotspot = savedHotspot;
                    }
                    if (inMainMenu) {
                        applyCommand(5, 0);
                    } else {
                        applyCommand(33, 0);
                    }
                }
                if (inMainMenu && !minigameActive || (stateStack[currentIndex] & Integer.MAX_VALUE) == 7) {
                    // Music 59 starts after 1000 ms. At no more than 75 ms credited per frame,
                    // that takes at least 14 frames, so one long stall cannot skip the wait.
                    musicDelay = 1000;
                    delayedMusicId = 59;
                } else if ((stateStack[currentIndex] & Integer.MAX_VALUE) != 5 && !inPauseMenu) {
                    Sound.stop();
                    musicDelay = 0;
                    if (minigameActive) {
                        Sound.play(62, -1);
                    } else if (roomActor != null && roomActor.getField(12) != -1) {
                        musicDelay = 1000;
                        delayedMusicId = roomActor.getField(12);
                    }
                    restartRoomMusic = false;
                }
                reinitFramesLeft = 10;
                if ((stateStack[currentIndex] & Integer.MAX_VALUE) == 10) {
                    // Screen 10 gets an immediate update and draw. When inPauseMenu is set and the
                    // chain is 20, it is cleared for those calls so entities update and effects
                    // draw, then set again.
                    if (inPauseMenu && screenPanelIds[index] == 20) {
                        inPauseMenu = false;
                        onEvent(index, 2);
                        onEvent(index, 3);
                        inPauseMenu = true;
                    } else {
                        onEvent(index, 2);
                        onEvent(index, 3);
                    }
                }
                dirtyFlags |= 1;
                return;
            default:
                break;
        }
    }

    /**
     * Every index goes back on the free list in order and per-slot state returns to its defaults,
     * so the next allocSlot returns 0.
     */
    private static void resetSlots() {
        slotCount = 0;
        for (short i = 0; i < 250; i++) {
            slotIds[i] = i;
            slotSprites[i] = null;
            slotFrameStep[i] = 65536;
            slotFrameFraction[i] = 0;
            slotLinks[i] = -1;
            slotBoundLinks[i] = -2;
            slotLinkValues[i] = -1;
            slotPrevLinkValues[i] = -2;
        }
    }

    public static final short createEmptySlot() {
        return createSlot(null, 0, 0, 0, 0, 0, 0, true, 0);
    }

    /**
     * Takes the next index from the free list and returns -1 when all 250 are in use; the setters
     * below ignore -1. Fields initSlot does not write are zeroed first. slotBits must start at 0
     * because initSlot only ORs into it.
     */
    private static short allocSlot(Sprite sprite, int kind, int x, int y, int type, int group, int layer, boolean dieOnAnimEnd,
                                   boolean visible, int frame, int frameMode, int speed, int flags, int tag) {
        if (slotCount >= 250) {
            return -1;
        }
        short slot = slotIds[slotCount];
        slotCount++;
        slotDrawnX[slot] = 0;
        slotDrawnY[slot] = 0;
        slotBoundsX[slot] = 0;
        slotBoundsY[slot] = 0;
        slotWidth[slot] = 0;
        slotHeight[slot] = 0;
        slotFlag16Events[slot] = 0;
        slotFlag32Events[slot] = 0;
        slotBits[slot] = 0;
        slotDrawFlags[slot] = 0;
        initSlot(slot, sprite, kind, x, y, type, group, layer, dieOnAnimEnd, false, -1, -1, speed, flags, tag);
        return slot;
    }

    public static final short createSlot(Sprite sprite, int kind, int x, int y, int type, int group, int layer,
                                         boolean dieOnAnimEnd, int tag) {
        return allocSlot(sprite, 0, x, y, type, group, layer, dieOnAnimEnd, false, -1, -1, 0, 0, tag);
    }

    private static void initSlot(short slotIndex, Sprite sprite, int kind, int x, int y, int type, int group, int layer,
                                 boolean dieOnAnimEnd, boolean visible, int frame, int frameMode, int speed, int flags, int tag) {
        if (slotIndex < 0) {
            return;
        }
        slotSprites[slotIndex] = sprite;
        slotPalette[slotIndex] = (byte) kind;
        slotX[slotIndex] = (short) x;
        slotY[slotIndex] = (short) y;
        slotDrawFlags[slotIndex] = (byte) flags;
        setSlotFrame(slotIndex, type, 0);
        slotLayers[slotIndex] = (byte) group;
        slotPlayModes[slotIndex] = (byte) layer;
        slotBits[slotIndex] |= dieOnAnimEnd ? 1 : 0;
        slotBits[slotIndex] |= visible ? 2 : 0;
        slotBits[slotIndex] |= 0x40;
        slotNextAnim[slotIndex] = (byte) frame;
        slotNextMode[slotIndex] = (byte) frameMode;
        slotEndEvents[slotIndex] = (short) speed;
        slotFrameStep[slotIndex] = 65536;
        slotFrameFraction[slotIndex] = 0;
        setAnchor(slotIndex, 0);
        slotLinkKinds[slotIndex] = (byte) tag;
    }

    /**
     * Re-applies type on layer 2 with tag 2, forcing setSlotFrame even when the type is unchanged.
     */
    private static void restartSlotAnim(short slotIndex, int type, int layer, int tag) {
        setSlotAnim(slotIndex, type, 2, true, 2);
    }

    public static final void setSlotAnim(short slotIndex, int type, int layer, boolean force, int tag) {
        if (slotIndex < 0) {
            return;
        }
        // setSlotFrame runs only when forced or when the type changes. The frame state below is reset
        // either way.
        if (force || slotAnims[slotIndex] != type) {
            setSlotFrame(slotIndex, type, 0);
        }
        slotBits[slotIndex] &= ~4;
        slotPlayModes[slotIndex] = (byte) layer;
        slotNextAnim[slotIndex] = -1;
        slotNextMode[slotIndex] = 0;
        slotEndEvents[slotIndex] = 0;
        slotLinkKinds[slotIndex] = (byte) tag;
    }

    // toggles the active bit of a slot and marks it as changed
    public static final void setSlotActive(short slotIndex, boolean visible) {
        if (slotIndex < 0) {
            return;
        }
        if (visible) {
            slotBits[slotIndex] |= 0x40;
        } else {
            slotBits[slotIndex] &= ~0x40;
        }
        slotBits[slotIndex] |= 0x20;
    }

    /**
     * Negative indexes, as returned by a full allocSlot, are ignored.
     */
    public static final void setSlotEndEvent(short slotIndex, int speed) {
        if (slotIndex >= 0) {
            slotEndEvents[slotIndex] = (short) speed;
        }
    }

    /**
     * Sets the animation and frame and restarts its timer from the sprite's duration, or 0 with no
     * sprite attached. Bit 32 marks the frame change. As in the other setters, negative slots are
     * ignored.
     */
    private static void setSlotFrame(short slot, int type, int frame) {
        if (slot < 0) return;
        slotAnims[slot] = (byte) type;
        slotFrames[slot] = (byte) frame;
        slotFrameTimers[slot] = 0;
        if (slotSprites[slot] != null) {
            slotFrameTimers[slot] = (byte) slotSprites[slot].getFrameDuration(type, frame);
        }
        slotBits[slot] |= 32;
    }

    private static void hideSlot(short slot) {
        if (slot < 0) return;
        slotBits[slot] |= 8;
    }

    public static final void lockSlot(short slot) {
        if (slot < 0) return;
        slotBits[slot] |= 4;
    }

    public static final void unlockSlot(short slot) {
        if (slot < 0) return;
        slotBits[slot] &= 0xFFFFFFFB;
    }

    public static final void setPosition(short slot, int x, int y) {
        if (slot < 0) return;
        slotX[slot] = (short) x;
        slotY[slot] = (short) y;
    }

    public static final void setSlotPalette(short slot, int layer) {
        if (slot < 0) return;
        slotPalette[slot] = (byte) layer;
    }

    /**
     * Returns -1 so a caller can clear its handle with slot = freeSlot(slot). Unlocking lets the
     * next updateSlots pass mark the hidden slot for removal.
     */
    public static final short freeSlot(short slot) {
        if (slot != -1) {
            hideSlot(slot);
            unlockSlot(slot);
            slot = -1;
        }
        return slot;
    }

    /**
     * group -1 updates every group. Removals cover all groups and run even when skipUpdate is
     * true.
     */
    public static final void updateSlots(int group, boolean skipUpdate, int delta) {
        int index = 0;
        while (index < slotCount) {
            short slot = slotIds[index];
            if ((slotBits[slot] & 16) != 0) {
                // The removed id moves to position slotCount, just past the live range, so
                // slotIds still holds every id. index is not advanced, so the entry shifted into
                // this position is checked too.
                int removeAt = index;
                if (slotCount > 0) {
                    slotCount--;
                    short moved = slotIds[removeAt];
                    for (int k = removeAt; k < slotCount; k++) {
                        slotIds[k] = slotIds[k + 1];
                    }
                    slotIds[slotCount] = moved;
                    slotSprites[moved] = null;
                    slotLinks[moved] = -1;
                    // -2 differs from every link value, including -1, so the next user of this id
                    // sees a change and rebinds in drawSlots.
                    slotBoundLinks[moved] = -2;
                    slotLinkValues[moved] = -1;
                    slotPrevLinkValues[moved] = -2;
                }
                continue;
            }
            index++;
        }
        if (skipUpdate) return;
        for (int i = 0; i < slotCount; i++) {
            short slot = slotIds[i];
            if (group != -1 && group != slotLayers[slot]) continue;
            int step = delta;
            if (slot < 0) continue;
            short target = slot;
            if ((slotBits[target] & 4) != 0) {
                // locked slots still keep their actor link in sync
                if (slotLinks[target] != -1 && (stateStack[currentIndex] & 0x7FFFFFFF) != 5) {
                    resetActorIfMatch(target, slotLinks[target], slotLinkKinds[target]);
                }
                continue;
            }
            int hidden;
            // A hidden slot is only marked with bit 16 here and is removed at the start of the
            // next call. A slot that is both locked and hidden never reaches this point, which is
            // why freeSlot() also unlocks.
            if ((hidden = (slotBits[target] & 8) != 0 ? 1 : 0) != 0) {
                slotBits[target] |= 16;
            }
            Sprite sprite = slotSprites[target];
            if (hidden != 0) continue;
            // 16.16 fixed-point step; the integer part is the number of frames to advance
            slotFrameStep[target] = (int) (((long) (step << 16) << 32) / 6553600L >> 16);
            // The step is in hundredths of a frame, (step << 16) / 100 in 16.16. Step 150 adds
            // 98304, which is 1.5 frames, and the remainder carries into the next call.
            slotFrameFraction[target] += slotFrameStep[target];
            int whole;
            // The whole part is taken only at a full frame or more. Below that the fraction just
            // accumulates.
            if (slotFrameFraction[target] >= 65536) {
                whole = slotFrameFraction[target] >> 16;
                slotFrameFraction[target] -= whole << 16;
            } else {
                whole = 0;
            }
            if (slotLinks[target] != -1 && (stateStack[currentIndex] & 0x7FFFFFFF) != 5) {
                resetActorIfMatch(target, slotLinks[target], slotLinkKinds[target]);
            }
            if (sprite != null) {
                while (whole > 0) {
                    byte counter = (byte) (slotFrameTimers[target] - 1);
                    slotFrameTimers[target] = counter;
                    // A duration of 0 still advances, because the byte drops to -1 and passes the
                    // <= 0 test. Such frames last one step.
                    if (counter <= 0) {
                        int nextIndex;
                        // slotPlayModes acts as the playback mode. 4 holds the current frame. 1
                        // plays once, then chains to slotNextAnim/slotNextMode or stops. 2 loops back to
                        // frame 0. 3 stops on the last frame and locks.
                        if (slotPlayModes[target] != 4) {
                            nextIndex = slotFrames[target] + 1;
                        } else {
                            nextIndex = slotFrames[target];
                        }
                        byte type = slotAnims[target];
                        int count = sprite.getFrameCount(type);
                        slotBits[target] |= 32;
                        if (nextIndex >= count) {
                            if (slotPlayModes[target] == 1) {
                                if (slotNextAnim[target] != -1) {
                                    byte newType = slotAnims[target] = slotNextAnim[target];
                                    slotPlayModes[target] = slotNextMode[target];
                                    slotNextAnim[target] = -1;
                                    nextIndex = 0;
                                    slotFrameTimers[target] = (byte) sprite.getFrameDuration(newType, 0);
                                } else {
                                    // This is a play-once animation ending with nothing chained.
                                    // Clearing bit 64 stops drawSprite from drawing it, and bit 4
                                    // locks it on its last frame.
                                    slotBits[target] &= 0xFFFFFFBF;
                                    slotBits[target] |= 4;
                                    if (spriteActors != null) {
                                        for (int j = 0; j < spriteActors.length; j++) {
                                            Actor link;
                                            if ((link = spriteActors[j]) != null && link.slot == target) {
                                                short value = link.getAttr(6);
                                                // value & -7 clears the bits worth 2 and 4 in
                                                // property 6 before it is stored.
                                                setActorState(loadedRoom, link.index, value & -7, link.getAttr(1));
                                            }
                                        }
                                    }
                                    nextIndex = count - 1;
                                    slotFrameTimers[target] = (byte) sprite.getFrameDuration(type, nextIndex);
                                    enqueue(slotEndEvents[target]);
                                }
                            } else if (slotPlayModes[target] == 2) {
                                nextIndex = 0;
                                slotFrameTimers[target] = (byte) sprite.getFrameDuration(type, 0);
                            } else if (slotPlayModes[target] == 3) {
                                nextIndex = count - 1;
                                slotFrameTimers[target] = (byte) sprite.getFrameDuration(type, nextIndex);
                                slotBits[target] |= 4;
                                enqueue(slotEndEvents[target]);
                            }
                            slotFrames[target] = (byte) nextIndex;
                        } else {
                            int flags;
                            if (((flags = sprite.getFrameFlags(type, nextIndex)) & 16) != 0) {
                                enqueue(slotFlag16Events[target]);
                            }
                            if ((flags & 32) != 0) {
                                enqueue(slotFlag32Events[target]);
                            }
                            slotFrames[target] = (byte) nextIndex;
                            slotFrameTimers[target] = (byte) sprite.getFrameDuration(type, nextIndex);
                        }
                    }
                    // Once the slot is locked or hidden (bits 4 or 8), the rest of this tick's
                    // whole frames are dropped, so an animation that just ended does not run past
                    // its last frame.
                    if (--whole > 0 && (slotBits[target] & 12) != 0) {
                        whole = 0;
                    }
                }
            }
        }
    }

    private static void drawSlots(Graphics graphics, int group, boolean flag) {
        for (int i = 0; i < slotCount; i++) {
            short slot = slotIds[i];
            if (slotLayers[slot] != group) continue;
            Sprite sprite = slotSprites[slot];
            if ((slotBits[slot] & 8) == 0 && (slotBits[slot] & 64) != 0 && slotLinks[slot] != -1) {
                boolean draw;
                int index = slotLinks[slot];
                byte mode = slotLinkKinds[slot];
                if (mode == 0) {
                    if (actors != null && index < actors.length && actors[index].slot == slot) {
                        if (actors[index].getType() == 132) {
                            for (int k = 0; k < slotHeight[slot]; k++) {
                                // Each row gets a horizontal jitter strictly between -jitterRange/2
                                // and jitterRange/2, so jitterRange must not be 0. Rows are read
                                // from pixelBuffer starting at row 170 of a 176-wide image.
                                int offset = random.nextInt() % jitterRange / 2;
                                screenGraphics.drawRGB(pixelBuffer, (k + 170) * 176, 176, slotX[slot] + offset, slotY[slot] + k, slotWidth[slot], 1, true);
                            }
                            draw = false;
                        } else {
                            draw = actors[index].shouldDraw();
                        }
                    } else {
                        draw = true;
                    }
                } else if (mode == 4) {
                    Sprite panel;
                    if ((panel = slotSprites[slot]) != null) {
                        int[] bounds = new int[4];
                        slotSprites[slot].getAnimFrameBounds(bounds, slotAnims[slot], slotFrames[slot], slotX[slot], slotY[slot], slotDrawFlags[slot]);
                        int panelIdx = 0;
                        for (int k = 0; k < 4; k++) {
                            // A sprite not found among portraitSprites is treated as panel 0.
                            if (slotSprites[slot] == portraitSprites[k]) {
                                panelIdx = k;
                                break;
                            }
                        }
                        int w;
                        int h;
                        // Stored box bounds are used only when one of their fields is non-zero.
                        // Otherwise, or when portraitCharacters is negative, the size falls back to 73 x 68.
                        if (portraitCharacters[panelIdx] >= 0 && (characterViews[portraitCharacters[panelIdx]][0] != 0 || characterViews[portraitCharacters[panelIdx]][1] != 0 || characterViews[portraitCharacters[panelIdx]][2] != 0 || characterViews[portraitCharacters[panelIdx]][3] != 0)) {
                            w = characterViews[portraitCharacters[panelIdx]][2];
                            h = characterViews[portraitCharacters[panelIdx]][3];
                        } else {
                            w = 73;
                            h = 68;
                        }
                        // Panels sit in two columns 88 wide and rows 80 tall below a 24-pixel top,
                        // centred in their cell. A 73-wide panel in column 1 starts at 88 + 7 =
                        // 95.
                        int baseX = 0 + ((panelIdx % 2) * 88) + (88 - w >> 1);
                        int baseY;
                        if (panelSlideMode == 0) {
                            baseY = 24 + ((talkLayoutSide / 2) * 80) + (80 - h >> 1);
                        } else {
                            baseY = 24 + (80 - h >> 1);
                        }
                        int boxX;
                        int boxY;
                        // The panel's bit in portraitSideMask picks the offset. When it is clear, the
                        // box moves 10 or 9 pixels outward. When it is set, the box moves 5 or 6
                        // inward.
                        if ((portraitSideMask & (1 << panelIdx)) == 0) {
                            boxX = baseX + (panelIdx % 2 == 0 ? -10 : 9);
                            boxY = baseY + (talkLayoutSide / 2 == 0 ? -10 : 9);
                        } else {
                            boxX = baseX + (panelIdx % 2 == 0 ? 5 : -6);
                            boxY = baseY + (talkLayoutSide / 2 == 0 ? 5 : -6);
                        }
                        if (portraitCharacters[panelIdx] >= 0 && (characterViews[portraitCharacters[panelIdx]][0] != 0 || characterViews[portraitCharacters[panelIdx]][1] != 0 || characterViews[portraitCharacters[panelIdx]][2] != 0 || characterViews[portraitCharacters[panelIdx]][3] != 0)) {
                            renderViewport(screenGraphics, characterViews[portraitCharacters[panelIdx]][0] + 88, characterViews[portraitCharacters[panelIdx]][1] + 80, boxX, boxY, w, h, boxX, boxY - 24);
                        }
                        screenGraphics.setClip(boxX, boxY, w + 1, h + 1);
                        if (slotBoundLinks[slot] != slotLinks[slot]) {
                            if (panelSlideMode != 0) {
                                panel.bindActor(1, index);
                            }
                            slotBoundLinks[slot] = slotLinks[slot];
                        }
                        setSlotPalette(slot, 0);
                        drawSprite(screenGraphics, slot, false);
                        screenGraphics.setColor(-1);
                        screenGraphics.drawRect(boxX, boxY, w, h);
                        screenGraphics.drawRect(boxX + 1, boxY + 1, w - 2, h - 2);
                        // Fills w*h+1 entries with the actor index as alpha, so pixelBuffer must
                        // hold at least that many. The overlay covers the inner (w-3) x (h-3)
                        // area.
                        for (int p = w * h; p >= 0; p--) {
                            pixelBuffer[p] = index << 24;
                        }
                        screenGraphics.drawRGB(pixelBuffer, 0, w, boxX + 2, boxY + 2, w - 3, h - 3, true);
                    }
                    draw = false;
                } else {
                    draw = true;
                }
                if (!draw) continue;
            }
            drawSprite(graphics, slot, true);
            if (slot == clockSlot && !drawingViewport) {
                if (currentRoom == 2) {
                    // clock display: fixed start offset plus elapsed seconds
                    int secs;
                    int mins = (secs = 26580 + (int) (System.currentTimeMillis() - (long) clockStart) / 1000) / 60 % 60;
                    // With no time elapsed, 26580 s reads as 07:23:00. Hours wrap at 24.
                    int hours = secs / 3600 % 24;
                    int sec = secs % 60;
                    // Digit d is drawn as module 31 + d, and module 41 is the separator. They are
                    // placed from x 16 to x 62.
                    sprite.drawModule(graphics, hours / 10 + 31, 16, 31, 0);
                    sprite.drawModule(graphics, hours % 10 + 31, 24, 31, 0);
                    sprite.drawModule(graphics, 31 + 10, 32, 31, 0);
                    sprite.drawModule(graphics, mins / 10 + 31, 35, 31, 0);
                    sprite.drawModule(graphics, mins % 10 + 31, 43, 31, 0);
                    sprite.drawModule(graphics, 31 + 10, 51, 31, 0);
                    sprite.drawModule(graphics, sec / 10 + 31, 54, 31, 0);
                    sprite.drawModule(graphics, sec % 10 + 31, 62, 31, 0);
                }
                // clockSlot is reset after one draw, so the clock shows only in frames where it is
                // set again.
                clockSlot = -1;
            }
        }
    }

    /**
     * Draws only when a sprite is attached, bit 8 is clear and bit 64 is set. Otherwise the stored
     * bounds are zeroed. The slot's layer is swapped in for the draw and the sprite's own layer is
     * restored after.
     */
    public static final void drawSprite(Graphics graphics, int slot, boolean withAnchor) {
        Sprite sprite;
        if ((sprite = slotSprites[slot]) != null && (slotBits[slot] & 8) == 0 && (slotBits[slot] & 64) != 0) {
            byte savedMode = slotPalette[slot];
            int oldMode = sprite.getPalette();
            sprite.setPalette(savedMode);
            if (withAnchor) {
                setClipRegion(graphics, slotAnchors[slot]);
            }
            sprite.drawAnimFrame(graphics, slotAnims[slot], slotFrames[slot], slotX[slot], slotY[slot], slotDrawFlags[slot]);
            if (savedMode != oldMode) {
                sprite.setPalette(oldMode);
            }
            slotDrawnX[slot] = slotX[slot];
            slotDrawnY[slot] = slotY[slot];
            sprite.getAnimFrameBounds(boundsRect, slotAnims[slot], slotFrames[slot], 0, 0, 0);
            slotBoundsX[slot] = (short) (slotX[slot] + boundsRect[0]);
            slotBoundsY[slot] = (short) (slotY[slot] + boundsRect[1]);
            slotWidth[slot] = (short) (boundsRect[2] - boundsRect[0]);
            slotHeight[slot] = (short) (boundsRect[3] - boundsRect[1]);
        } else {
            slotBoundsX[slot] = slotBoundsY[slot] = slotWidth[slot] = slotHeight[slot] = 0;
        }
    }

    private static short findSlot(Sprite sprite, int type) {
        for (int i = 0; i < slotCount; i++) {
            short slot = slotIds[i];
            if (slotSprites[slot] == sprite && slotAnims[slot] == 0) {
                return slot;
            }
        }
        return -1;
    }

    public static final void setAnchor(short slot, int anchor) {
        if (slot < 0) return;
        slotAnchors[slot] = (byte) anchor;
    }

    /**
     * The prev arrays keep the last value other than -1, so unlinking does not erase what was
     * bound before.
     */
    public static final void setActorLink(short slot, int target, int value) {
        if (slot < 0) return;
        if (slotLinks[slot] != -1) {
            slotBoundLinks[slot] = slotLinks[slot];
        }
        slotLinks[slot] = target;
        if (slotLinkValues[slot] != -1) {
            slotPrevLinkValues[slot] = slotLinkValues[slot];
        }
        slotLinkValues[slot] = value;
    }

    private static boolean isScriptQueueEmpty() {
        if (scriptQueueHead == 5) {
            return true;
        }
        return false;
    }

    /**
     * The queue fills downward from index 4, and scriptQueueHead is the lowest occupied index. 5 means
     * empty and 0 means full.
     */
    private static void clearScriptQueue() {
        if (scriptQueue == null) {
            scriptQueue = new int[5];
        }
        for (int i = 0; i < 5; i++) {
            scriptQueue[i] = -1;
        }
        scriptQueueHead = 5;
        currentScriptGroup = -1;
    }

    /**
     * Returns true only when the item was added. Negative items, items already queued and a full
     * queue are refused. Newest entries sit at the lowest index, so scriptQueue[4] holds the oldest.
     */
    private static boolean queueScriptGroup(int item) {
        boolean added = false;
        if (item >= 0) {
            int i = 4;
            int found;
            while (true) {
                if (i < scriptQueueHead) {
                    found = 0;
                    break;
                }
                if (scriptQueue[i] == item) {
                    found = 1;
                    break;
                }
                i--;
            }
            if (found == 0 && (scriptQueueHead == 0 ? 1 : 0) == 0) {
                scriptQueue[--scriptQueueHead] = item;
                added = true;
            }
        }
        return added;
    }

    /**
     * Example: a frame ending in bytes 0x10, 0x02 gives 0x0210 = 528. Every frame must be at least
     * two bytes long.
     */
    private static void rewindScriptGroup(int group) {
        byte[][] frames = scriptTracks[group];
        for (int i = 0; i < frames.length; i++) {
            byte[] frame = frames[i];
            // little-endian 16-bit length stored in the last two bytes
            scriptReadOffsets[group][i] = (frame[frame.length - 2] & 255) + ((frame[frame.length - 1] & 255) << 8);
        }
    }

    private static void resetScriptGroups() {
        if (scriptGroupTicks == null || scriptTracks == null) return;
        scriptFlags = 0;
        for (int i = 0; i < scriptGroupTicks.length; i++) {
            scriptGroupTicks[i] = -1;
        }
        for (int i = 0; i < scriptGroupIds.length; i++) {
            byte[][] frames = scriptTracks[i];
            for (int j = 0; j < frames.length; j++) {
                byte[] frame = frames[j];
                scriptReadOffsets[i][j] = (frame[frame.length - 2] & 255) + ((frame[frame.length - 1] & 255) << 8);
            }
        }
        scriptWait[0] = -1;
        clearScriptQueue();
    }

    private static void fastForwardScripts() {
        // Repeats whole update passes until bit 4 of scriptFlags is cleared. finishGroup leaves it
        // clear once the queue is empty, and startNextScriptGroup clears it when the next queued group starts.
        scriptFlags |= 4;
        while ((scriptFlags & 4) != 0) {
            updateAnchor();
            updateCursorSlots();
            layoutSprites();
            if (hasPanels()) {
                updatePanels();
            }
            updateTween();
            runScripts(frameDelta);
        }
    }

    private static boolean startNextScriptGroup() {
        if (isScriptRunning() || isScriptQueueEmpty()) {
            checkConditions(eventConditions, -1L, -1);
            return false;
        }
        // The head task is read but not removed. It stays in scriptQueue[4] until finishGroup drops it,
        // so queueScriptGroup refuses it meanwhile.
        if ((currentScriptGroup = (scriptQueueHead >= 0 && scriptQueueHead < 5) ? scriptQueue[4] : -1) >= 0) {
            rewindScriptGroup(currentScriptGroup);
            int task;
            if ((task = currentScriptGroup) >= 0) {
                taskStartRoom = currentRoom;
                // scriptGroupTicks uses -1 for idle, -2 for finished and 0 or more for active.
                // isScriptRunning and isScriptGroupRunning test for 0 or more.
                scriptGroupTicks[task] = 0;
                // Assigning 1 drops any pause and fast-forward bits.
                scriptFlags = 1;
                scriptTimeBank = 83;
            }
            return true;
        }
        checkConditions(eventConditions, -1L, -1);
        return false;
    }

    private static void finishGroup(int group) {
        if (!flushQueue(false)) return;
        if (scriptQueueHead < 5) {
            // Removing an entry shifts each lower entry up one place and frees the lowest, keeping
            // the occupied range contiguous at the top.
            for (int i = 4; i >= scriptQueueHead; i--) {
                if (scriptQueue[i] == group) {
                    for (int j = i; j >= scriptQueueHead; j--) {
                        if (j == 0) {
                            scriptQueue[0] = -1;
                        } else {
                            scriptQueue[j] = scriptQueue[j - 1];
                        }
                    }
                    scriptQueueHead++;
                    break;
                }
            }
        }
        // This is read before scriptFlags is zeroed below. The loop bit is set again only while
        // more tasks are queued.
        boolean looping = isFastForwarding();
        scriptGroupTicks[group] = -2;
        for (int i = 0; i < scriptResumePoints[group].length; i++) {
            scriptResumePoints[group][i] = 0;
        }
        scriptFlags = 0;
        if (looping && !isScriptQueueEmpty()) {
            scriptFlags |= 4;
        }
        clearScriptWait();
        if (actors != null) {
            int savedMode = currentRoom;
            currentRoom = taskStartRoom;
            currentRoom = savedMode;
        }
    }

    private static void pauseScripts() {
        if (canPauseScripts()) {
            scriptFlags |= 2;
        }
    }

    private static void resumeScripts() {
        // Bit 2 is cleared only while no wait is set.
        if (isScriptRunning() && isScriptPaused()) {
            if (scriptWait[0] == -1) {
                scriptFlags &= -3;
            }
        }
    }

    private static boolean isScriptPaused() {
        if ((scriptFlags & 2) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isFastForwarding() {
        if ((scriptFlags & 4) != 0) {
            return true;
        }
        return false;
    }

    private static int indexOfScriptGroup(int code) {
        for (int i = 0; i < scriptGroupIds.length; i++) {
            if (scriptGroupIds[i] == code) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isScriptRunning() {
        if (scriptGroupTicks != null) {
            for (int i = 0; i < scriptGroupTicks.length; i++) {
                if (scriptGroupTicks[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isScriptGroupRunning(int groupId) {
        if (groupId <= -1) {
            return false;
        }
        if (scriptGroupTicks == null || groupId >= scriptGroupTicks.length || scriptGroupTicks[groupId] < 0) {
            return false;
        }
        return true;
    }

    /**
     * Scripts are paused once until they resume, and only while some group is active.
     */
    private static boolean canPauseScripts() {
        if (isScriptPaused()) {
            return false;
        }
        return isScriptRunning();
    }

    /**
     * The pause is set before the wait is stored, because resumeScripts only clears it while
     * scriptWait[0] is -1.
     */
    private static void startScriptWait(int index, int value) {
        pauseScripts();
        scriptWait[0] = index;
        scriptWait[1] = value;
    }

    private static void clearScriptWait() {
        for (int i = 0; i < 2; i++) {
            scriptWait[i] = -1;
        }
        resumeScripts();
        savedHotspot = -1;
    }

    private static void stopAllScripts() {
        // The queue is emptied first, so finishGroup below finds nothing to remove and only closes
        // each active group.
        if (!isScriptQueueEmpty()) {
            clearScriptQueue();
        }
        if (scriptTracks == null) return;
        for (int i = 0; i < scriptGroupIds.length; i++) {
            if (scriptGroupTicks[i] >= 0) {
                finishGroup(i);
            }
        }
    }

   // Runs the scripted sequences; elapsed time is consumed in fixed steps of 83.
   private static void runScripts(int deltaMs) {
      // Without script groups nothing runs, and the time passed in is not banked either.
      if (scriptGroupIds == null) {
         return;
      }
      // Time is banked in scriptTimeBank and consumed in whole steps of 83, with the remainder carried
      // to the next call. For example, 50 banked plus 100 new gives 150, which runs one step and
      // keeps 67. Steps skipped by an early return below are not put back into scriptTimeBank.
      int steps = (scriptTimeBank += deltaMs) / 83;
      scriptTimeBank -= steps * 83;
      for (int step = 0; step < steps; step++) {
         // scriptWait holds the current state command and its limit; a -1 in slot 0 means there is no
         // command.
         if (scriptWait[0] != -1) {
            int cmd = scriptWait[0];
            int limit = scriptWait[1];
            int target = -1;
            // Most commands only map to a target state, which is handled after the switch.
            // Commands 0 and 2 instead wait on a condition.
            switch (cmd) {
               case 0:
                  // This waits until the active actor's position equals its anchor on both axes.
                  if ((drawnCenterX[viewLevel] == viewCenterX[viewLevel] && drawnCenterY[viewLevel] == viewCenterY[viewLevel] ? 1 : 0) != 0) {
                     clearScriptWait();
                  }
                  break;
               case 1:
                  target = 7;
                  break;
               case 2:
                  // The first step of a wait arms the timer at 0, and later steps add frameDelta
                  // until limit is reached. While looping, the wait ends at once. The timer goes
                  // back to -1 so the next wait starts fresh.
                  if (waitTimer == -1 && !isFastForwarding()) {
                     waitTimer = 0;
                     break;
                  }
                  if ((waitTimer += frameDelta) < limit && !isFastForwarding()) {
                     break;
                  }
                  waitTimer = -1;
                  clearScriptWait();
                  break;
               case 3:
                  target = 6;
                  break;
               case 4:
                  target = 3;
                  break;
               case 5:
                  target = 8;
                  break;
               case 6:
                  target = 13;
                  break;
               case 7:
                  target = 4;
                  break;
               case 8:
                  target = 18;
                  break;
               case 9:
                  target = 10;
                  break;
               case 10:
                  target = 12;
                  break;
               case 11:
                  // setItemValue runs before target 22 is checked below.
                  setItemValue(1, 10, 6, 3591);
                  target = 22;
                  break;
               case 12:
                  target = 23;
                  break;
               case 13:
                  target = 24;
                  break;
               case 14:
                  target = 25;
                  break;
               case 15:
                  target = 26;
                  break;
               case 16:
                  target = 27;
                  break;
               case 17:
                  target = 2;
                  break;
            }
            if (target != -1) {
               // While looping, the state is entered directly, except 22, 24, 25 and 26, which go
               // only through removeEntry.
               if (isFastForwarding() && target != 24 && target != 25 && target != 26 && target != 22) {
                  enqueue(target);
               }
               // The command is cleared only once removeEntry accepts the target; otherwise it is
               // tried again on the next step.
               if (removeEntry(target)) {
                  clearScriptWait();
               }
            } else if (isFastForwarding()) {
               clearScriptWait();
            }
         }
         // A pause ends this call before any animation runs. The steps still due in this
         // call are lost, since scriptTimeBank was already reduced.
         if (isScriptPaused()) {
            return;
         }
         // A negative scriptGroupTicks entry marks an idle slot. tick is the count before the
         // increment, so a slot started at 0 sees tick 0 first.
         for (int slot = 0; slot < scriptGroupIds.length; slot++) {
            if (scriptGroupTicks[slot] >= 0) {
               int done = 1;
               byte[][] frameSet = scriptTracks[slot];
               short tick = scriptGroupTicks[slot]++;
               for (int frame = 0; frame < frameSet.length; frame++) {
                  Actor actor = null;
                  int kind = 0;
                  byte[] frameData = frameSet[frame];
                  // scriptReadOffsets holds each frame's read offset. A frame stays live while more
                  // than two bytes remain past that offset.
                  if (scriptReadOffsets[slot][frame] < frameData.length - 2) {
                     byte mode = frameData[0];
                     byte flag = frameData[1];
                     // Only mode 2 binds an actor, looked up by the id in scriptActorIds. In every
                     // other mode actor stays null.
                     if (mode == 2) {
                        actor = findActorById(scriptActorIds[slot][frame]);
                     }
                     int pos = scriptReadOffsets[slot][frame];
                     int px = 0;
                     int py = 0;
                     short lastTick = -1;
                     // Each block starts with a little-endian 16-bit tick; the bytes 0x10, 0x01
                     // give tick 272.
                     short tickAt = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                     pos += 2;
                     // The command count is a signed byte, so a count above 127 reads as negative
                     // and no commands of the block run.
                     byte count = frameData[pos++];
                     int startIndex = 0;
                     // A stored resume point overrides the fresh start. Reading continues at the
                     // saved command index and byte offset, and the record is cleared so it is
                     // used only once. count and tickAt come from the block header read just
                     // above, so they still describe the interrupted block.
                     if ((scriptResumePoints[slot][frame] & 65535) != 0) {
                        startIndex = scriptResumePoints[slot][frame] & 65535;
                        pos = scriptResumePoints[slot][frame] >> 16;
                        scriptResumePoints[slot][frame] = 0;
                     }
                     for (int k = startIndex; k < count; k++) {
                        short cmdCode = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                        pos += 2;
                        // Codes of 100 and up are one-shot actions whose argument size comes from
                        // commandArgSize. Lower codes are motion and frame keys, parsed inline in the
                        // else branch.
                        if (cmdCode >= 100) {
                           int afterCmd = pos;
                           int argPos = pos;
                           byte[] data = frameData;
                           int len = commandArgSize(cmdCode);
                           // Commands of 100 and up fire only on the exact tick of their block. At
                           // any other tick their arguments are just skipped.
                           if (tick == tickAt) {
                              switch (cmdCode) {
                                 case 101: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    if (isFastForwarding()) {
                                       scriptFlags = 1;
                                    }
                                    removeEntries(13);
                                    startScriptWait(6, 0);
                                    openTalk(a0, a1, a2, a3);
                                    break;
                                 }
                                 case 102: {
                                    flushQueue(false);
                                    break;
                                 }
                                 case 103: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    // a1 is an index across all groups. The counts of earlier
                                    // groups are subtracted to get an index within group a0. For
                                    // example, with roomActorCounts {3, 4}, roomOrder {0, 1}, a0 1 and
                                    // a1 5, only j = 0 passes and 5 - 3 = 2.
                                    int rem = a1;
                                    for (int j = 0; j < roomActorCounts.length; ++j) {
                                       if (j < a0 && roomOrder[j] <= a0) {
                                          rem -= roomActorCounts[roomOrder[j]];
                                       }
                                    }
                                    short idx = (short) rem;
                                    // For the cursor's own group, the actor's attribute 1 is
                                    // passed; for any other group, -1 is passed.
                                    if (a0 == loadedRoom) {
                                       setActorState(a0, idx, a2, actors[idx].getAttr(1));
                                       break;
                                    }
                                    setActorState(a0, idx, a2, -1);
                                    break;
                                 }
                                 case 104: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    if (a0 == 17) {
                                       removeEntries(2);
                                    }
                                    startScriptWait(a0, a1);
                                    break;
                                 }
                                 case 107: {
                                    // The first argument is skipped; only the second is read.
                                    argPos += 2;
                                    setAnimX((short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 108: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    // This writes the record for the state pushed below, at the
                                    // start of the next entry in stateCommandOffsets: three big-endian
                                    // ints and then a byte 1, 13 bytes in all. Codes 199, 204 to
                                    // 207, 211 and 226 write the same kind of record, led by the
                                    // type 3, 4, 5 or 6.
                                    commandPos = stateCommandOffsets[currentIndex + 1];
                                    writeIntBigEndian(commandBuffer, commandPos, a0);
                                    commandPos += 4;
                                    writeIntBigEndian(commandBuffer, commandPos, a1);
                                    commandPos += 4;
                                    writeIntBigEndian(commandBuffer, commandPos, a2);
                                    commandPos += 4;
                                    commandBuffer[commandPos++] = 1;
                                    // Type 3 pushes state 3; any other type pushes state 2.
                                    if (a0 == 3) {
                                       pushState(3);
                                       break;
                                    }
                                    pushState(2);
                                    break;
                                 }
                                 case 109: {
                                    short a1 = (short) indexOfHotspot((short) readUShort(data, argPos));
                                    hoveredHotspot = a1;
                                    int idx;
                                    // The cursor snaps and the tween starts only in mode 8 with a
                                    // found enemy; the view is centred in every case.
                                    if ((currentRoom == 8 && (idx = hoveredHotspot) != -1)) {
                                       snapCursorTo(idx);
                                       getHotspotBounds(idx);
                                       startTween(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 0, 0, 240, 320, true, -1);
                                       toggleSwitches(idx);
                                    }
                                    // This centres the view on the enemy, shifted left 8 to the
                                    // scale setCurrentPosition takes here. The + binds before <<,
                                    // so x 40 with extent 16 gives (40 + 8) << 8 = 12288.
                                    setCurrentPosition(hotspots[a1].getX() + (hotspots[a1].getField(2) >> 1) << 8, hotspots[a1].getY() + (hotspots[a1].getField(3) >> 1) << 8);
                                    break;
                                 }
                                 case 110: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    int otherId = findActorById(a0).index;
                                    actors[otherId].setField(4, a1);
                                    actors[otherId].refresh();
                                    break;
                                 }
                                 case 117:
                                    switchState(8, true);
                                    break;
                                 case 119: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    Actor other = findActorById((short) readUShort(data, argPos));
                                    short x = other.getAttr(2);
                                    short y = other.getAttr(3);
                                    int width = other.getField(0);
                                    int height = other.getField(1);
                                    // characterViews has 7 rows, so a0 must be 0 to 6. The columns hold
                                    // attributes 2 and 3, then extents 0 and 1, of the actor.
                                    characterViews[a0][0] = x;
                                    characterViews[a0][1] = y;
                                    characterViews[a0][2] = width;
                                    characterViews[a0][3] = height;
                                    break;
                                 }
                                 case 122: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    // a0 and a1 are OR-ed into one cell key, and only the low 8
                                    // bits of the third argument are kept.
                                    setLevelRecord(a0 | a1, (short) readUShort(data, argPos) & 255);
                                    break;
                                 }
                                 case 124: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    setFlag(a0, (short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 129: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    int flagsValue = readIntLittleEndian(data, argPos);
                                    setCurrentFlagBit(a0 == 0);
                                    // The current mode is OR-ed in, so its bits stay set alongside
                                    // the new flags.
                                    setCurrentFlags(flagsValue | getCurrentMode());
                                    break;
                                 }
                                 case 130: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    // The pair -1, -1 selects the stored anchor at pointerFrame;
                                    // explicit coordinates are shifted left 8 instead.
                                    if (a0 == -1 && a1 == -1) {
                                       setCurrentPosition(pointerX[pointerFrame] - 4352, pointerY[pointerFrame] - 4864);
                                       break;
                                    }
                                    setCurrentPosition(a0 << 8, a1 << 8);
                                    break;
                                 }
                                 case 132: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    // Sound changes are skipped while looping. An a1 of 0 plays a0
                                    // as an effect. Any other a1 restarts a0 as music with -1
                                    // passed as the count, resets musicDelay and stores a0 in roomActor
                                    // parameter 12.
                                    if (!isFastForwarding()) {
                                       if (a1 == 0) {
                                          Sound.play(a0);
                                          break;
                                       }
                                       Sound.stop();
                                       musicDelay = 0;
                                       if (roomActor != null) {
                                          roomActor.setField(12, a0);
                                       }
                                       Sound.play(a0, -1);
                                    }
                                    break;
                                 }
                                 case 150: {
                                    // The layout is two single bytes, a little-endian 4-byte int,
                                    // then a 16-bit value.
                                    byte firstByte = data[argPos];
                                    argPos++;
                                    byte secondByte = data[argPos];
                                    argPos++;
                                    int flagsValue = readIntLittleEndian(data, argPos);
                                    argPos += 4;
                                    startFade(firstByte, flagsValue, (short) readUShort(data, argPos), secondByte == 0);
                                    break;
                                 }
                                 case 152: {
                                    byte subCmd = data[argPos];
                                    argPos++;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    if (subCmd == 1) {
                                       short bottomHeight = a3;
                                       short topHeight = a2;
                                       short source = a1;
                                       // barTransitionArmed makes this split setup run only once; later
                                       // 152/1 commands do nothing. The lower slot ends at row
                                       // 220, so a height of 40 starts at 220 - 40 + 1 = 181.
                                       if (!barTransitionArmed) {
                                          barsVisible = true;
                                          barTransitionArmed = true;
                                          animSlotsReady = true;
                                          resetAnimSlot(1, 0, 0, 0, 176, 0, 0);
                                          setAnimSource(1, source, source, 0, 0, 176, topHeight, 0);
                                          resetAnimSlot(0, 0, 0, 220, 176, 0, 0);
                                          setAnimSource(0, source, source, 0, 220 - bottomHeight + 1, 176, bottomHeight, 0);
                                       }
                                       break;
                                    }
                                    if (subCmd == 0) {
                                       startBarTransition(a1);
                                    }
                                    break;
                                 }
                                 case 156: {
                                    short a0;
                                    if ((a0 = (short) readUShort(data, argPos)) == 0) {
                                       setSoftKeyIconFlags(false, true);
                                       break;
                                    }
                                    if (a0 == 2) {
                                       // The old slot is released before a new one is allocated
                                       // into the same cell.
                                       slotHandles[27] = freeSlot(slotHandles[27]);
                                       slotHandles[27] = allocSlot(uiSprites[1], 0, 0, 0, 0, 7, 1, false, false, -1, -1, 0, 0, 2);
                                    }
                                    break;
                                 }
                                 case 171: {
                                    short a0 = (short) readUShort(data, argPos);
                                    Actor other;
                                    int ox = (other = findActorById(a0)).getAttr(2) + (other.getField(0) >> 1);
                                    int oy = other.getAttr(3) + (other.getField(1) >> 1);
                                    int dx = viewCenterX[viewLevel] - ox;
                                    int dy = viewCenterY[viewLevel] - oy;
                                    int ax = 0;
                                    int ay = 0;
                                    // The view shifts only as far as needed to bring the actor's
                                    // far edge within 88 horizontally and 80 vertically of the
                                    // anchor. For example, dx 120 and width 32 give ex = 120 - 88
                                    // + 16 = 48, so the view moves 48 toward the actor.
                                    int ex = Math.abs(dx) - 88 + (other.getField(0) >> 1);
                                    int ey = Math.abs(dy) - 80 + (other.getField(1) >> 1);
                                    if (ex > 0) {
                                       ax = ((dx >= 0) ? 1 : -1) * ex;
                                    }
                                    if (ey > 0) {
                                       ay = ((dy >= 0) ? 1 : -1) * ey;
                                    }
                                    setMoveMode(2);
                                    setCurrentPosition(viewCenterX[viewLevel] - ax << 8, viewCenterY[viewLevel] - ay << 8);
                                    setViewPosition(viewCenterX[viewLevel] - ax << 8, viewCenterY[viewLevel] - ay << 8);
                                    break;
                                 }
                                 case 172: {
                                    openActorPanel((short) readUShort(data, argPos), true);
                                    break;
                                 }
                                 case 173: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a4 = (short) readUShort(data, argPos);
                                    Actor other = findActorById(a0);
                                    // The same 24 is added to these coordinates in 173, 175 and
                                    // 180 before they are used.
                                    addPanel(a0, a1, a2 + 24, a3, a4 + 24, other.getAttr(2), other.getAttr(3), other.getField(0), other.getField(1));
                                    break;
                                 }
                                 case 174: {
                                    removePanel((short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 175: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    int y = (short) readUShort(data, argPos) + 24;
                                    int j = 0;
                                    while (true){
                                       if (j >= openPanelCount) {
                                          break;
                                       }
                                       // Only the first sprite with id a0 is updated; if none
                                       // matches, nothing changes.
                                       if (panels[j][0] == a0) {
                                          panels[j][3] = a1;
                                          panels[j][4] = y;
                                          break;
                                       }
                                       j++;
                                    }
                                    break;
                                 }
                                 case 177: {
                                    openActorPanel((short) readUShort(data, argPos), false);
                                    break;
                                 }
                                 case 178: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    startTransition(a0, (short) readUShort(data, argPos), 2);
                                    break;
                                 }
                                 case 179: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    startTransition(a0, (short) readUShort(data, argPos), 1);
                                    break;
                                 }
                                 case 180: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a4 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    int fromY = (short) readUShort(data, argPos) + 24;
                                    Actor first = findActorById(a0);
                                    Actor second = findActorById(a3);
                                    startTween(a1, a2 + 24, first.getField(0), first.getField(1), a4, fromY, second.getField(0), second.getField(1), false, -1);
                                    break;
                                 }
                                 case 181: {
                                    focusActor((short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 187: {
                                    // The value is stored in units of 25, so an argument of 4 gives 100.
                                    scriptCountdown = (short) readUShort(data, argPos) * 25;
                                    break;
                                 }
                                 case 188: {
                                    short a0 = (short) readUShort(data, argPos);
                                    scriptCounter += a0;
                                    break;
                                 }
                                 case 189:
                                    scriptCounter = 0;
                                    scriptCountdown = -1;
                                    break;
                                 case 190:
                                    blinkCounter = 1;
                                    Sound.play(83);
                                    break;
                                 case 191:
                                    blinkCounter = -1;
                                    break;
                                 case 192: {
                                    cursorVerb = (short) readUShort(data, argPos);
                                    break;
                                 }
                                 case 193: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    findActorById(a0).verbStates[a1] = a2;
                                    break;
                                 }
                                 case 194: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    Actor.setSharedValue(a0, (short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 196: {
                                    short a0 = (short) readUShort(data, argPos);
                                    verbEnabled[a0] = 1;
                                    break;
                                 }
                                 case 197: {
                                    short a0;
                                    if ((a0 = (short) readUShort(data, argPos)) == 11) {
                                       // An a0 of 11 clears slots 1 to 10 and keeps slot 0; any
                                       // other value clears just that one slot.
                                       for (int j = 0; j < 11; ++j) {
                                          if (j != 0) {
                                             verbEnabled[j] = 0;
                                          }
                                       }
                                       break;
                                    }
                                    verbEnabled[a0] = 0;
                                    break;
                                 }
                                 case 198: {
                                    setAnimCode((short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 199: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    if (isFastForwarding()) {
                                       scriptFlags = 1;
                                    }
                                    commandPos = stateCommandOffsets[currentIndex + 1];
                                    writeIntBigEndian(commandBuffer, commandPos, 3);
                                    commandPos += 4;
                                    writeIntBigEndian(commandBuffer, commandPos, a1);
                                    commandPos += 4;
                                    writeIntBigEndian(commandBuffer, commandPos, a0);
                                    commandPos += 4;
                                    pushState(0);
                                    removeEntries(13);
                                    startScriptWait(6, 0);
                                    break;
                                 }
                                 case 200: {
                                    short[] layoutValues = new short[6];
                                    short[] iconValues = new short[6];
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    // Six pairs are always read, whatever a1 is, and only the
                                    // first a1 are used, so a1 must not exceed 6. Rows are
                                    // rewritten only when the length or some pair differs, so
                                    // repeating a command does not call setRowFlag again.
                                    for (int j = 0; j < 6; ++j) {
                                       layoutValues[j] = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       iconValues[j] = (short) readUShort(data, argPos);
                                       argPos += 2;
                                    }
                                    int same = 0;
                                    if (talkChoiceTexts[a0] != null && talkChoiceTexts[a0].length == a1) {
                                       same = 1;
                                       for (int j = 0; j < a1; ++j) {
                                          if (talkChoiceTexts[a0][j] != layoutValues[j] || talkChoiceScripts[a0][j] != iconValues[j]) {
                                             same = 0;
                                             break;
                                          }
                                       }
                                    }
                                    if (same == 0) {
                                       allocRow(a0, a1);
                                       for (int j = 0; j < a1; ++j) {
                                          talkChoiceTexts[a0][j] = layoutValues[j];
                                          talkChoiceScripts[a0][j] = iconValues[j];
                                          setRowFlag(a0, j);
                                       }
                                    }
                                    break;
                                 }
                                 case 201: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    int rowIdx;
                                    if ((rowIdx = indexOfValue(a0, a1)) != -1) {
                                       setRowFlag(a0, rowIdx);
                                    }
                                    break;
                                 }
                                 case 203: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    int rowIdx;
                                    if ((rowIdx = indexOfValue(a0, a1)) != -1) {
                                       int bit = rowIdx;
                                       short row = a0;
                                       // If the bit was the selected index in column 0,
                                       // moveRowCursor(row, 1) runs. The count in column 2 drops
                                       // only if the bit was set, so a repeated clear never
                                       // decrements it twice.
                                       if (talkChoiceStates[row][0] == bit) {
                                          moveRowCursor(row, 1);
                                       }
                                       if ((talkChoiceStates[row][1] & 1 << bit) != 0) {
                                          talkChoiceStates[row][1] &= ~(1 << bit);
                                          talkChoiceStates[row][2]--;
                                       }
                                    }
                                    break;
                                 }
                                 case 204:
                                 case 205:
                                 case 206:
                                 case 207: {
                                    short a0 = -1;
                                    short a1 = -1;
                                    short a2 = -1;
                                    short a3 = -1;
                                    short a4 = -1;
                                    // Each variant reads a different set of arguments, and unread
                                    // ones stay -1 in the record. 204 reads only the row, 205 adds
                                    // one argument before it, 206 adds three after it, and 207
                                    // adds both.
                                    if (cmdCode == 204) {
                                       a1 = (short) readUShort(data, argPos);
                                    } else if (cmdCode == 205) {
                                       a0 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a1 = (short) readUShort(data, argPos);
                                    } else if (cmdCode == 206) {
                                       a1 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a2 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a3 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a4 = (short) readUShort(data, argPos);
                                    } else if (cmdCode == 207) {
                                       a0 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a1 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a2 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a3 = (short) readUShort(data, argPos);
                                       argPos += 2;
                                       a4 = (short) readUShort(data, argPos);
                                    }
                                    if (isFastForwarding()) {
                                       scriptFlags = 1;
                                    }
                                    short row = a1;
                                    // The selection resets to index 0; if bit 0 is clear,
                                    // moveRowCursor(row, 1) runs.
                                    talkChoiceStates[row][0] = 0;
                                    if ((talkChoiceStates[row][1] & 1 << talkChoiceStates[row][0]) == 0) {
                                       moveRowCursor(row, 1);
                                    }
                                    commandPos = stateCommandOffsets[currentIndex + 1];
                                    writeIntBigEndian(commandBuffer, commandPos, 4);
                                    commandPos += 4;
                                    writeIntBigEndian(commandBuffer, commandPos, a0);
                                    commandPos += 4;
                                    writeIntBigEndian(commandBuffer, commandPos, a1);
                                    commandPos += 4;
                                    writeIntBigEndian(commandBuffer, commandPos, a2);
                                    commandPos += 4;
                                    writeIntBigEndian(commandBuffer, commandPos, a3);
                                    commandPos += 4;
                                    writeIntBigEndian(commandBuffer, commandPos, a4);
                                    commandPos += 4;
                                    pushState(0);
                                    removeEntries(13);
                                    startScriptWait(6, 0);
                                    break;
                                 }
                                 case 208: {
                                    short a0;
                                    // An a0 of -1 also resets meterDisplayed to 0.
                                    if ((a0 = (short) readUShort(data, argPos)) == -1) {
                                       meterDisplayed = 0;
                                    }
                                    meterTarget = a0;
                                    break;
                                 }
                                 case 210: {
                                    runScript((short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 211: {
                                    if (isFastForwarding()) {
                                       scriptFlags = 1;
                                    }
                                    short a0 = (short) readUShort(data, argPos);
                                    panelSlideMode = a0;
                                    // Choices of 2 and up get a timeout of 500; lower choices get
                                    // none.
                                    if (a0 >= 2) {
                                       panelSlideTimer = 500;
                                    } else {
                                       panelSlideTimer = 0;
                                    }
                                    removeEntries(27);
                                    startScriptWait(16, 0);
                                    commandPos = stateCommandOffsets[currentIndex + 1];
                                    writeIntBigEndian(commandBuffer, commandPos, 5);
                                    commandPos += 4;
                                    pushState(0);
                                    break;
                                 }
                                 case 212: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    // Entries are appended at pathLengths[a0]. pathPoints holds 3
                                    // lists of 30, so a0 is 0 to 2, with at most 30 appends
                                    // between resets by 213.
                                    pathPoints[a0][pathLengths[a0]][0] = a1;
                                    pathPoints[a0][pathLengths[a0]][1] = a2;
                                    pathPoints[a0][pathLengths[a0]][2] = a3;
                                    ++pathLengths[a0];
                                    break;
                                 }
                                 case 213: {
                                    short a0 = (short) readUShort(data, argPos);
                                    // All of record a0 is reset, and the two targets go to -1.
                                    pathActorIds[a0] = 0;
                                    pathStepTimes[a0] = 0;
                                    pathPointIndex[a0] = 0;
                                    pathLengths[a0] = 0;
                                    pathStartX[a0] = -1;
                                    pathStartY[a0] = -1;
                                    pathElapsed[a0] = 0;
                                    break;
                                 }
                                 case 214: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    pathActorIds[a0] = a1;
                                    pathStepTimes[a0] = a2;
                                    break;
                                 }
                                 case 215: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    short actorIndex = (short) indexOfHotspot(a0);
                                    hotspots[actorIndex].behavior = a1;
                                    break;
                                 }
                                 case 216: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    short actorIndex = (short) indexOfHotspot(a0);
                                    hotspots[actorIndex].setField(8, a1);
                                    break;
                                 }
                                 case 217:
                                    minigameEndRequested = true;
                                    break;
                                 case 219: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    // The high byte of a0 is passed as the first coordinate, and
                                    // a1 is offset by 12.
                                    setItemDefValue(a0 >> 8, a1 + 12, a2);
                                    break;
                                 }
                                 case 221: {
                                    short a0 = (short) readUShort(data, argPos);
                                    // Cells 12 to 18 are one-hot: all are cleared, then a0 + 12 is
                                    // set. An a0 of 0 to 6 lands in the cleared range.
                                    for (int j = 0; j < 7; ++j) {
                                       setLevelRecord(0 | j + 12, 0);
                                    }
                                    setLevelRecord(0 | a0 + 12, 1);
                                    break;
                                 }
                                 case 222: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    // 256 is OR-ed into the key, and only the low 8 bits of the
                                    // second argument are kept.
                                    setLevelRecord(256 | a0, (short) readUShort(data, argPos) & 255);
                                    break;
                                 }
                                 case 224: {
                                    short a0 = (short) readUShort(data, argPos);
                                    playStats[4] = a0;
                                    removeEntries(13);
                                    startScriptWait(6, 0);
                                    pushState(15);
                                    break;
                                 }
                                 case 225: {
                                    Sound.play(69);
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a2 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a3 = (short) readUShort(data, argPos);
                                    copyEventTemplate(0);
                                    setEventField(0, a0);
                                    setEventField(1, a1);
                                    setEventField(2, a2);
                                    setEventField(3, a3);
                                    // Field 8 gets viewportY + 26.
                                    setEventField(8, viewportY + 26);
                                    pushState(11);
                                    removeEntries(13);
                                    break;
                                 }
                                 case 226: {
                                    short a0 = (short) readUShort(data, argPos);
                                    commandPos = stateCommandOffsets[currentIndex + 1];
                                    writeIntBigEndian(commandBuffer, commandPos, 6);
                                    commandPos += 4;
                                    writeIntBigEndian(commandBuffer, commandPos, a0);
                                    commandPos += 4;
                                    pushState(0);
                                    removeEntries(13);
                                    startScriptWait(6, 0);
                                    break;
                                 }
                                 case 227: {
                                    short a0 = (short) readUShort(data, argPos);
                                    // The value is clamped to 0 to 100, so 95 plus 10 gives 100.
                                    if ((meterTarget += a0) < 0) {
                                       meterTarget = 0;
                                    }
                                    if (meterTarget > 100) {
                                       meterTarget = 100;
                                    }
                                    break;
                                 }
                                 case 228: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    short a1 = (short) readUShort(data, argPos);
                                    if (a0 != -1) {
                                       // Values above 8 set highestChapter directly, and may lower it.
                                       // Values 0 to 8 set lastReachedChapter and raise highestChapter when
                                       // needed. A value of -1 leaves both unchanged.
                                       if (a0 > 8) {
                                          highestChapter = a0;
                                       } else {
                                          lastReachedChapter = a0;
                                          if (a0 > highestChapter) {
                                             highestChapter = lastReachedChapter;
                                          }
                                       }
                                       saveSection(4);
                                       saveSection(5);
                                    }
                                    if (a1 != -1) {
                                       currentChapter = a1;
                                       saveSection(3);
                                    }
                                    saveRecord();
                                    break;
                                 }
                                 case 229: {
                                    setWaveMode((short) readUShort(data, argPos));
                                    break;
                                 }
                                 case 230:
                                    // The full refresh runs only in modes 0 to 8. Bit 0 of
                                    // statusWord and flag 1 are set in every mode.
                                    if (currentRoom >= 0 && currentRoom < 9) {
                                       saveSection(2);
                                       saveSection(3);
                                       saveSection(4);
                                       saveSection(5);
                                       saveSection(14);
                                       saveSection(15);
                                       saveSection(16);
                                       saveSection(17);
                                       saveSection(18);
                                       saveSection(19);
                                       saveSection(20);
                                       saveSection(21);
                                       saveSection(22);
                                       saveSection(23);
                                       saveSection(24);
                                       saveSection(25);
                                       saveSection(8);
                                       saveSection(9);
                                       saveSection(10);
                                       saveSection(11);
                                       saveSection(12);
                                       saveSection(6);
                                       saveSection(7);
                                    }
                                    statusWord |= 1;
                                    saveSection(1);
                                    saveRecord();
                                    break;
                                 case 231: {
                                    short a0 = (short) readUShort(data, argPos);
                                    argPos += 2;
                                    startTransition(a0, (short) readUShort(data, argPos), 2);
                                    captureTransition = true;
                                    break;
                                 }
                                 case 232:
                                    clearFade();
                                    creditsAfterEnding = true;
                                    pushState(6);
                                    break;
                                 case 233: {
                                    clearFade();
                                    // highestChapter is set to 11 before the state switches to 16 when
                                    // the feature is enabled, or to 8 otherwise.
                                    highestChapter = 11;
                                    saveRecord();
                                    switchState(GameInit.isFeatureEnabled() ? 16 : 8, true);
                                    break;
                                 }
                                 default:
                                    break;
                                 }
                              }
                              // The read position always advances by commandArgSize(cmdCode) from the
                              // start of the arguments. This holds no matter how many bytes the
                              // case read, or whether it ran at all, so commandArgSize must match the
                              // data layout of every code.
                              pos = afterCmd + len;
                              // A command that paused the scripts ends the whole call here, but
                              // only if commands remain in this block. After the last command
                              // there is nothing to resume, so the loop simply goes on.
                              if (isScriptPaused() && k + 1 != count) {
                                 // resume point: next command index in the low 16 bits, byte offset above
                                 scriptResumePoints[slot][frame] = (k + 1 & '\uffff') | (short) pos << 16;
                                 // This undoes the post-increment of scriptGroupTicks[slot] that gave
                                 // tick. The same tick is replayed on the next call, so the
                                 // remaining commands of this block still match tickAt exactly.
                                 scriptGroupTicks[slot]--;
                                 return;
                              }
                           } else {
                              // A continue here goes straight to the next command, skipping the
                              // offset update and interpolation after the switch. Only codes that
                              // leave the switch with break, and codes of 100 and up, reach that
                              // part.
                              switch (cmdCode) {
                                 case 11:
                                 case 12:
                                 case 21:
                                 case 31:
                                 case 41: {
                                    int ax = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                                    pos += 2;
                                    int ay = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                                    pos += 2;
                                    if (ax == -1) {
                                       // A value of -1 keeps the current spot: the actor's
                                       // attribute 2 or 3, or, with no actor, the anchor less 88
                                       // or 80. For code 11 the 88 and 80 are added back below, so
                                       // anchor 200 yields px 200.
                                       ax = (actor != null) ? actor.getAttr(2) : viewCenterX[viewLevel] - 88;
                                    }
                                    if (ay == -1) {
                                       ay = (actor != null) ? actor.getAttr(3) : viewCenterY[viewLevel] - 80;
                                    }
                                    // Coordinates are taken only while the keyframe is still ahead
                                    // or current. A lastTick of 0 or more marks that a target was
                                    // set.
                                    if (tick <= tickAt) {
                                       px = ax;
                                       py = ay;
                                       if (cmdCode == 11) {
                                          px += 88;
                                          py += 80;
                                       }
                                       lastTick = tickAt;
                                    }
                                    // Any flag other than 1 jumps at once: mode 1 moves the view,
                                    // and any other mode moves the bound actor by the full
                                    // difference. Flag 1 leaves the move to the interpolation
                                    // after the block.
                                    if (flag != 1) {
                                       if (mode == 1) {
                                          setViewPosition(px << 8, py << 8);
                                          continue;
                                       }
                                       Actor.moveBy(actor, px - actor.getAttr(2), py - actor.getAttr(3));
                                       continue;
                                    }
                                    continue;
                                 }
                                 case 13: {
                                    short refIndex = (short) (frameData[pos++] & 255);
                                    short offX = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                                    pos += 2;
                                    short offY = (short) ((frameData[pos] & 255) + ((frameData[pos + 1] & 255) << 8));
                                    pos += 2;
                                    Actor ref;
                                    // This places the view relative to a referenced actor: its
                                    // attributes 2 and 3, plus the offsets, plus half its size.
                                    // refIndex indexes this slot's actor id table, not the actor
                                    // list directly.
                                    if (tick <= tickAt && (ref = findActorById(scriptActorIds[slot][refIndex])) != null) {
                                       px = ref.getAttr(2) + offX;
                                       py = ref.getAttr(3) + offY;
                                       if (ref.hasAnimation()) {
                                          // scratchRect is read right after measureSprite, so the call
                                          // must stay before the two lines that use it.
                                          measureSprite(ref.sprite, ref.getAttr(5), 0);
                                          px += scratchRect[2] >> 1;
                                          py += scratchRect[3] >> 1;
                                       } else if (ref.hasBounds()) {
                                          px += ref.getField(2) >> 1;
                                          py += ref.getField(3) >> 1;
                                       }
                                       setCurrentPosition(px << 8, py << 8);
                                       lastTick = tickAt;
                                    }
                                    continue;
                                 }
                                 case 22:
                                 case 32:
                                 case 42:
                                    // Unlike the position codes, the frame value applies once the
                                    // keyframe tick is reached or passed, and it is applied again
                                    // on later ticks. It always consumes one byte, whether or not
                                    // an actor is bound.
                                    if (tickAt <= tick) {
                                       byte frameValue = frameData[pos];
                                       if (actor != null) {
                                          actor.setAttr(5, frameValue);
                                          actor.refresh();
                                       }
                                    }
                                    pos++;
                                    continue;
                                 // These codes take 4 bytes of arguments, which are skipped
                                 // without effect.
                                 case 23:
                                 case 43:
                                    pos += 4;
                                    continue;
                                 case 24:
                                 case 44:
                                    pos += 4;
                                    continue;
                                 case 34:
                                 case 35:
                                 case 36:
                                    pos += 2;
                                    break;
                                    case 37:
                                    case 38:
                                    case 39:
                                       break;
                                    default:
                                    continue;
                              }
                              int argCount;
                              // Codes 34 to 39 carry one to three 2-byte arguments, counted by
                              // (code - 34) % 3 + 1. So 34 and 37 take one, 35 and 38 take two,
                              // and 36 and 39 take three. Codes 34 to 36 also skip two extra bytes
                              // first, so 36 uses 8 bytes in all. argCount is always at least 1,
                              // so the first skip always runs.
                              if ((argCount = (cmdCode - 34) % 3 + 1) >= 1) {
                                 pos += 2;
                              }
                              if (argCount >= 2) {
                                 pos += 2;
                              }
                              if (argCount >= 3) {
                                 pos += 2;
                              }
                           }
                        // The read offset moves past a block only once its tick is reached or
                        // passed. Before that it stays at the block start, so the same block is
                        // parsed again on the next tick. Both branches store the same value.
                        if (tickAt == tick) {
                           scriptReadOffsets[slot][frame] = pos;
                        } else if (tickAt < tick) {
                           scriptReadOffsets[slot][frame] = pos;
                        }
                        // done stays 1 only when every frame of the slot is used up and the scripts
                        // are not paused.
                        if (scriptReadOffsets[slot][frame] < frameData.length - 2 || isScriptPaused()) {
                           done = 0;
                        }
                        // With flag 1, the move is spread over the remaining ticks: each tick
                        // covers the distance left divided by the ticks left, counting this one.
                        // For example, target 160, anchor 100, lastTick 5 and tick 2 give 60 / 4 =
                        // 15 this tick. The divisor is at least 1, because lastTick is set only
                        // when tick <= tickAt. On the last tick the divisor is 1, so the full
                        // remaining distance is covered.
                        if (lastTick >= 0 && flag == 1) {
                           if (mode == 1) {
                              int dx = (px - viewCenterX[viewLevel]) / (lastTick - tick + 1);
                              int dy = (py - viewCenterY[viewLevel]) / (lastTick - tick + 1);
                              int nx = viewCenterX[viewLevel] + dx;
                              int ny = viewCenterY[viewLevel] + dy;
                              setViewPosition(nx << 8, ny << 8);
                              setCurrentPosition(nx << 8, ny << 8);
                           } else if (actor != null) {
                              Actor.moveBy(actor, (px - actor.getAttr(2)) / (lastTick - tick + 1), (py - actor.getAttr(3)) / (lastTick - tick + 1));
                           }
                        }
                     }
                  }
                  // A finished slot is finalized on every step that reaches it. scriptGroupTicks keeps
                  // counting, so this repeats on later steps while the slot stays non-negative.
                  // The frame on top gets its cursor slots afresh, hidden until updateCursorSlots
                  // shows them; with no frame, only the slots are refreshed. The next queued
                  // group then starts.
                  if (done != 0) {
                     markGroupActorsDirty(slot);
                     finishGroup(slot);
                     if (pointerFrame >= 0) rebuildSprites(); else clearCurrentSprites();
                     startNextScriptGroup();
                  }
               }
            }
         }
      }
   }

    /**
     * The command codes start at 100 (0x64), so n must be at least 100. n = 100 reads
     * commandArgLengths[0].
     */
    private static int commandArgSize(int n) {
        return commandArgLengths[n - 0x64];
    }

    /**
     * Returns cancel when entries were pending and true when there were none. The history count is
     * cleared in both cases.
     */
    private static boolean flushQueue(boolean cancel) {
        if (queuedEventCount > 0) {
            if (!cancel) {
                // replay the recorded entries, newest first
                for (int i = queuedEventCount - 1; i >= 0; --i) {
                    copyEventTemplate(0);
                    setEventField(0, queuedEvents[i][0]);
                    setEventField(1, queuedEvents[i][1]);
                    setEventField(2, queuedEvents[i][2]);
                    setEventField(3, queuedEvents[i][3]);
                    setEventField(8, viewportY + 26);
                    // The newest entry gets order 0 and the oldest gets queuedEventCount - 1.
                    eventOrders[openEventCount] = (short)(queuedEventCount - 1 - i);
                    pushState(11);
                }
            }
            queuedEventCount = 0;
            return cancel;
        }
        return true;
    }

    /**
     * A negative slot reads as 0 instead of indexing the array.
     */
    private static int slotAnimAt(int slot) {
        if (slot <= -1) {
            return 0;
        }
        return slotAnims[slot];
    }

    public static final int slotXAt(int slot) {
        if (slot <= -1) {
            return 0;
        }
        return slotX[slot];
    }

    public static final int slotYAt(int slot) {
        if (slot <= -1) {
            return 0;
        }
        return slotY[slot];
    }

    /**
     * Clip ids other than 0, 1, 2 and 4 leave the current clip unchanged. Id 1 widens the stored
     * width and height by one pixel.
     */
    private static void setClipRegion(Graphics graphics, int region) {
        if (region == 0) {
            graphics.setClip(0, 0, 177, 221);
            return;
        }
        if (region == 1) {
            graphics.setClip(innerX, innerY, innerWidth + 1, innerHeight + 1);
            return;
        }
        if (region == 2) {
            graphics.setClip(0, 24, 176, 160);
            return;
        }
        if (region == 4) {
            graphics.setClip(slotClipRect[0], slotClipRect[1], slotClipRect[2], slotClipRect[3]);
        }
    }

    /**
     * Negative slots never carry a flag.
     */
    private static boolean isSlotActive(short slot) {
        if (slot >= 0) {
            if ((slotBits[slot] & 0x40) != 0x0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Negative slots are ignored.
     */
    public static final void markSlotForRemoval(short slot) {
        if (slot >= 0) {
            slotBits[slot] |= 16;
        }
    }

    private static boolean isSlotLocked(short slot) {
        if (slot >= 0) {
            if ((slotBits[slot] & 0x4) != 0x0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void resetActorIfMatch(int typeId, int slot, int mode) {
        // This takes effect only in mode 0 and only for an in-range slot whose actor has the given
        // type.
        if (mode == 0 && GameCanvas.actors != null && slot < GameCanvas.actors.length && actors[slot].slot == typeId) {
            actors[slot].place();
        }
    }

    /**
     * A full queue of 28 drops the value. A zero low byte is never queued.
     */
    private static void enqueue(int value) {
        if (eventQueueLength < 28) {
            if ((value & 0xFF) == 0x0) {
                return;
            }
            // entries with bit 0x100 are queued only once
            if ((value & 0x100) == 0x0 || indexOfEntry(value) < 0) {
                eventQueue[eventQueueLength] = value;
                eventQueueLength++;
            }
        }
    }

    /**
     * Returns true on a match even when bit 0x200 keeps the entry queued.
     */
    private static boolean removeEntry(int value) {
        int position;
        if ((position = indexOfEntry(value)) == -1) {
            return false;
        }
        // entries with bit 0x200 stay in the queue
        if ((eventQueue[position] & 0x200) == 0x0) {
            --eventQueueLength;
            while (position < eventQueueLength) {
                eventQueue[position] = eventQueue[position + 1];
                ++position;
            }
        }
        return true;
    }

    public static final void removeEntries(final int value) {
        while (removeEntry(value)) {}
    }

    /**
     * Only the low 8 bits are compared, and the first match wins.
     */
    private static int indexOfEntry(int value) {
        value &= 255;

        for (int i = 0; i < eventQueueLength; ++i) {
            if ((eventQueue[i] & 255) == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The four values are the left, right, top and bottom world limits that updateAnchor keeps the
     * view inside, whatever the parameter names say.
     */
    private static void setViewLimits(final int minX, final int maxX, final int minY, final int maxY) {
        viewMinX[viewLevel] = minX;
        viewMaxX[viewLevel] = maxX;
        viewMinY[viewLevel] = minY;
        viewMaxY[viewLevel] = maxY;
    }

    public static final int getAnchorX() {
        return viewCenterX[viewLevel];
    }

    public static final int getAnchorY() {
        return viewCenterY[viewLevel];
    }

    public static final int getViewWidth() {
        return viewWidth[viewLevel];
    }

    public static final int getViewHeight() {
        return viewHeight[viewLevel];
    }

    private static void setViewPosition(final int x, final int y) {
        viewFixedX[viewLevel] = x;
        viewFixedY[viewLevel] = y;
        // The anchor is the whole-pixel part. A viewFixedX of 4736 (0x1280) gives anchor 18.
        viewCenterX[viewLevel] = viewFixedX[viewLevel] >> 8;
        viewCenterY[viewLevel] = viewFixedY[viewLevel] >> 8;
        viewWidth[viewLevel] = 176;
        viewHeight[viewLevel] = 160;
    }

    /**
     * Moves the active view towards anchor entry pointerFrame, one axis at a time, in the way
     * viewMoveModes selects: 0 snaps, 1 holds, 2 glides, 3 jumps. A negative pointerFrame disables
     * tracking.
     */
    private static void updateAnchor() {
        if (pointerFrame < 0) {
            return;
        }

        int wasAway = 0;
        if (viewCenterX[viewLevel] != GameCanvas.pointerX[pointerFrame] >> 8 || viewCenterY[viewLevel] != GameCanvas.pointerY[pointerFrame] >> 8) {
            wasAway = 1;
        }

        final int targetX = pointerX[pointerFrame] >> 8;
        if (viewCenterX[viewLevel] != targetX) {
            if (viewMoveModes[viewLevel] == 0) {
                viewCenterX[viewLevel] = targetX;
                viewFixedX[viewLevel] = GameCanvas.pointerX[pointerFrame];
            } else if (viewMoveModes[viewLevel] != 1) {
                if (viewMoveModes[viewLevel] == 2) {
                    // Positions are 24.8 fixed point and frameDelta is in milliseconds, so this
                    // glides at 43520/256 = 170 pixels per second. At frameDelta 20 the step is
                    // 870 units, about 3.4 pixels.
                    final int step = (int)(43520L * frameDelta / 1000L);
                    final int target = targetX << 8;
                    final int distance = Math.abs(target - viewFixedX[viewLevel]);
                    int delta;
                    if (viewFixedX[viewLevel] < target) {
                        delta = step;
                    } else {
                        delta = -step;
                    }
                    // Clamping to the remaining distance stops the glide exactly on the target
                    // instead of overshooting and oscillating around it.
                    viewFixedX[viewLevel] += clampInt(delta, -distance, distance);
                    viewCenterX[viewLevel] = viewFixedX[viewLevel] >> 8;
                    if (savedHotspot != -1) {
                        snapCursorTo(savedHotspot);
                    }
                } else if (viewMoveModes[viewLevel] == 3) {
                    // Mode 3 moves only when the target lies beyond half the clip width minus a 43
                    // pixel margin. With viewportWidth 176 this means diff below -45 or above 45. It then
                    // jumps by whole pixels taken from pointerStepX, and only in the target's
                    // direction.
                    final int diff = targetX - viewCenterX[viewLevel];
                    final int jump = pointerStepX >> 8;
                    if (diff < 0) {
                        final int edge = diff - 43;
                        if (edge < -(viewportWidth >> 1) && jump < 0) {
                            setViewPosition(viewCenterX[viewLevel] + jump << 8, viewCenterY[viewLevel] << 8);
                        }
                    } else {
                        final int edge = diff + 43;
                        if (edge > viewportWidth >> 1 && jump > 0) {
                            setViewPosition(viewCenterX[viewLevel] + jump << 8, viewCenterY[viewLevel] << 8);
                        }
                    }
                }
            }
        }

        final int targetY = pointerY[pointerFrame] >> 8;
        if (viewCenterY[viewLevel] != targetY) {
            if (viewMoveModes[viewLevel] == 0) {
                viewCenterY[viewLevel] = targetY;
                viewFixedY[viewLevel] = GameCanvas.pointerY[pointerFrame];
            } else if (viewMoveModes[viewLevel] != 1) {
                if (viewMoveModes[viewLevel] == 2) {
                    final int step = (int)(43520L * frameDelta / 1000L);
                    final int target = targetY << 8;
                    final int distance = Math.abs(target - viewFixedY[viewLevel]);
                    int delta;
                    if (viewFixedY[viewLevel] < target) {
                        delta = step;
                    } else {
                        delta = -step;
                    }
                    viewFixedY[viewLevel] += clampInt(delta, -distance, distance);
                    viewCenterY[viewLevel] = viewFixedY[viewLevel] >> 8;
                    if (savedHotspot != -1) {
                        snapCursorTo(savedHotspot);
                    }
                } else if (viewMoveModes[viewLevel] == 3) {
                    // Vertical counterpart of mode 3, with a 34 pixel margin against half of
                    // viewportHeight.
                    final int diff = targetY - viewCenterY[viewLevel];
                    final int jump = pointerStepY >> 8;
                    if (diff < 0) {
                        final int edge = diff - 34;
                        if (edge < -(viewportHeight >> 1) && jump < 0) {
                            setViewPosition(viewCenterX[viewLevel] << 8, viewCenterY[viewLevel] + jump << 8);
                        }
                    } else {
                        final int edge = diff + 34;
                        if (edge > viewportHeight >> 1 && jump > 0) {
                            setViewPosition(viewCenterX[viewLevel] << 8, viewCenterY[viewLevel] + jump << 8);
                        }
                    }
                }
            }
        }

        // Queues event 280 only on the frame the view arrives at the target after being away. Bit
        // 0x100 of 280 keeps it from being queued twice.
        if (wasAway != 0 && viewCenterX[viewLevel] == GameCanvas.pointerX[pointerFrame] >> 8 && viewCenterY[viewLevel] == GameCanvas.pointerY[pointerFrame] >> 8) {
            enqueue(280);
        }
        // The view centre is limited so the view edges stay inside the setViewLimits limits. Mode 1
        // leaves the target alone but still gets this clamp.
        final int minX = viewMinX[viewLevel] + (viewWidth[viewLevel] >> 1);
        final int maxX = viewMaxX[viewLevel] - (viewWidth[viewLevel] >> 1);
        final int minY = viewMinY[viewLevel] + (viewHeight[viewLevel] >> 1);
        final int maxY = viewMaxY[viewLevel] - (viewHeight[viewLevel] >> 1);
        viewFixedX[viewLevel] = clampInt(viewFixedX[viewLevel], minX << 8, maxX << 8);
        viewFixedY[viewLevel] = clampInt(viewFixedY[viewLevel], minY << 8, maxY << 8);
        // Re-derives the whole-pixel anchors from the clamped fixed-point position. It also resets
        // the view size to 176 by 160.
        setViewPosition(viewFixedX[viewLevel], viewFixedY[viewLevel]);
    }

    private static void setMoveMode(final int mode) {
        viewMoveModes[viewLevel] = mode;
    }

    /**
     * Subtracts the view's left world edge, then adds viewportX. With anchor 200, viewShakeX 0 and
     * width 176 the edge is 112, so world x 150 maps to 38 + viewportX.
     */
    public static final int toScreenX(int x) {
        return x - (viewCenterX[viewLevel] + viewShakeX - (viewWidth[viewLevel] >> 1)) + viewportX;
    }

    public static final int toScreenY(final int y) {
        return y - (viewCenterY[viewLevel] + viewShakeY - (viewHeight[viewLevel] >> 1)) + viewportY;
    }

    /**
     * Adds the same left edge as toScreenX but does not subtract viewportX.
     */
    public static final int toWorldX(int x) {
        return x + (viewCenterX[viewLevel] + viewShakeX - (viewWidth[viewLevel] >> 1));
    }

    public static final int toWorldY(final int y) {
        return y + (viewCenterY[viewLevel] + viewShakeY - (viewHeight[viewLevel] >> 1));
    }

    private static void clearRoomActors() {
        for (int i = 0; i < eventQueueLength; ++i) {
            eventQueue[i] = 0;
        }
        eventQueueLength = 0;
        // The actors are released before the lists are cleared, because every list holds the same
        // actor objects.
        roomActorCount = 0;
        if (actors != null) {
            for (int j = 0; j < actors.length; ++j) {
                actors[j].release();
            }
            actors = null;
        }
        roomActor = null;
        spriteActors = null;
        hotspots = null;
        pickups = null;
        effects = null;
        eventActors = null;
        allies = null;
        bosses = null;
        decorations = null;
        spawners = null;
        platforms = null;
        triggers = null;
        particles = null;
    }

    private static void loadItemTable(final int resourceId) {
        final byte[] data = loadResource(resourceId);
        final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int rows;
            // Format: an int row count, then for each row an int length followed by that many
            // bytes. The bytes are read unsigned, so every value is 0..255.
            GameCanvas.itemTable = new short[rows = stream.readInt()][];
            for (int i = 0; i < rows; ++i) {
                final int length = stream.readInt();
                itemTable[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    itemTable[i][j] = (short)(stream.readByte() & 0xFF);
                }
            }
        }
        catch (Exception ex) {
            // a truncated resource leaves the table partially filled
        }
    }

    private static void loadActors(final int resourceId, final int group) {
        final byte[] data = loadResource(resourceId);
        final int[] counts = new int[15];
        byte countWords;
        // first pass: count the records of each category
        for (int offset = 0; offset < data.length; offset += 16 + (countWords - 8 << 2) + 1) {
            countWords = (byte)((data[offset + 8] & 0xFF) + 4);
            final short definition = (short)readUShort(data, offset);
            // The category comes from the definition tables and must lie in 0..14 to fit counts.
            counts[GameCanvas.actorDefData[GameCanvas.actorDefOffsets[definition] + 2]]++;
        }
        // The actors array is created only on the first call, sized to roomActorCount. Later calls for
        // other groups fill the same array, and spriteSlotCount keeps accumulating across them.
        GameCanvas.actorCount = GameCanvas.roomActorCount;
        if (GameCanvas.actors == null) {
            GameCanvas.spriteSlotCount = 0;
            GameCanvas.actors = new Actor[actorCount];
        }
        if (group == 25) {
            GameCanvas.doors = new Actor[counts[4]];
            GameCanvas.spriteActors = new Actor[counts[3]];
        }
        if (group == 26) {
            GameCanvas.hotspots = new Actor[counts[1] + counts[2]];
        }
        if (group == 27) {
            GameCanvas.pickups = new Actor[counts[6]];
        }
        if (group == 28) {
            GameCanvas.effects = new Actor[counts[7]];
        }
        if (group == 29) {
            GameCanvas.eventActors = new Actor[counts[8]];
        }
        if (group == 30) {
            GameCanvas.allies = new Actor[counts[5]];
        }
        if (group == 31) {
            GameCanvas.bosses = new Actor[counts[9]];
        }
        if (group == 32) {
            GameCanvas.decorations = new Actor[counts[10]];
        }
        if (group == 33) {
            GameCanvas.spawners = new Actor[counts[11]];
        }
        if (group == 34) {
            GameCanvas.platforms = new Actor[counts[12]];
        }
        if (group == 35) {
            GameCanvas.triggers = new Actor[counts[13]];
        }
        if (group == 36) {
            GameCanvas.particles = new Actor[counts[14]];
        }
        // The counts are reused as fill positions for the second pass.
        GameCanvas.actorCount = 0;
        for (int i = 0; i < 15; ++i) {
            counts[i] = 0;
        }
        byte recordWords;
        // second pass: create the actors of the requested group
        for (int offset = 0; offset < data.length; offset += 16 + (recordWords - 8 << 2) + 1) {
            recordWords = (byte)((data[offset + 8] & 0xFF) + 4);
            final short definition = (short)readUShort(data, offset);
            final int category = GameCanvas.actorDefData[GameCanvas.actorDefOffsets[definition] + 2];
            switch (group) {
                case 25: {
                    if (category == 0) {
                        GameCanvas.actors[GameCanvas.actorCount] = new Actor();
                        GameCanvas.roomActor = GameCanvas.actors[GameCanvas.actorCount];
                        final Actor actor = GameCanvas.actors[GameCanvas.actorCount];
                        actor.load(data, offset);
                        GameCanvas.actorCount++;
                        if (actor.isPlaced()) {
                            GameCanvas.spriteSlotCount++;
                        }
                        break;
                    }
                    if (category == 4) {
                        GameCanvas.actors[GameCanvas.actorCount] = new Actor();
                        GameCanvas.doors[counts[4]] = GameCanvas.actors[GameCanvas.actorCount];
                        final Actor actor = GameCanvas.doors[counts[4]];
                        actor.load(data, offset);
                        GameCanvas.actorCount++;
                        counts[4]++;
                        if (actor.isPlaced()) {
                            GameCanvas.spriteSlotCount++;
                        }
                        break;
                    }
                    loadEntry(offset, GameCanvas.spriteActors, 3, category, counts, data);
                    break;
                }
                case 26: {
                    if (loadEntry(offset, GameCanvas.hotspots, 1, category, counts, data)) {
                        // The actor just created sits at index - 1. Category 2 records are marked
                        // fixed inside the shared enemy list.
                        GameCanvas.actors[GameCanvas.actorCount - 1].fixed = (category == 2);
                    }
                    break;
                }
                case 27: {
                    loadEntry(offset, GameCanvas.pickups, 6, category, counts, data);
                    break;
                }
                case 28: {
                    loadEntry(offset, GameCanvas.effects, 7, category, counts, data);
                    break;
                }
                case 29: {
                    loadEntry(offset, GameCanvas.eventActors, 8, category, counts, data);
                    break;
                }
                case 30: {
                    loadEntry(offset, GameCanvas.allies, 5, category, counts, data);
                    break;
                }
                case 31: {
                    loadEntry(offset, GameCanvas.bosses, 9, category, counts, data);
                    break;
                }
                case 32: {
                    loadEntry(offset, GameCanvas.decorations, 10, category, counts, data);
                    break;
                }
                case 33: {
                    loadEntry(offset, GameCanvas.spawners, 11, category, counts, data);
                    break;
                }
                case 34: {
                    loadEntry(offset, GameCanvas.platforms, 12, category, counts, data);
                    break;
                }
                case 35: {
                    loadEntry(offset, GameCanvas.triggers, 13, category, counts, data);
                    break;
                }
                case 36: {
                    loadEntry(offset, GameCanvas.particles, 14, category, counts, data);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static boolean loadEntry(final int offset, final Actor[] list, final int wanted, final int category, final int[] counts, final byte[] data) {
        // category 2 records also belong to the list of category 1
        if (wanted == category || (wanted == 1 && category == 2)) {
            actors[GameCanvas.actorCount] = new Actor();
            list[counts[wanted]] = actors[GameCanvas.actorCount];
            final Actor actor = list[counts[wanted]];
            actor.load(data, offset);
            counts[wanted]++;
            GameCanvas.actorCount++;
            if (actor.isPlaced()) {
                spriteSlotCount = spriteSlotCount + 1;
            }
            return true;
        }
        // A skipped record still consumes its position in actors, so that slot is left untouched
        // for the group that owns it.
        GameCanvas.actorCount++;
        return false;
    }

    private static void compactEntities() {
        // Renumbers actor.slot into a dense range and shares one number between actors with the
        // same raw slot. Raw slots 7, 3, 7 become 0, 1, 0, and spriteSlotIds becomes [7, 3], mapping
        // back from dense to raw. The array is sized by the placed count, which is never less than
        // the number of distinct slots.
        final short[] slots = new short[GameCanvas.spriteSlotCount];
        GameCanvas.spriteSlotCount = 0;
        for (int i = 0; i < GameCanvas.actors.length; ++i) {
            if (GameCanvas.actors[i] != null) {
                final Actor actor;
                if ((actor = GameCanvas.actors[i]).isPlaced()) {
                    int j;
                    for (j = 0; j < GameCanvas.spriteSlotCount && slots[j] != actor.spriteIndex; ++j) {}
                    if (j < GameCanvas.spriteSlotCount) {
                        actor.spriteIndex = (short)j;
                    }
                    else {
                        slots[GameCanvas.spriteSlotCount] = actor.spriteIndex;
                        actor.spriteIndex = (short)GameCanvas.spriteSlotCount;
                        GameCanvas.spriteSlotCount++;
                    }
                }
            }
        }
        GameCanvas.spriteSlotIds = new short[GameCanvas.spriteSlotCount];
        System.arraycopy(slots, 0, GameCanvas.spriteSlotIds, 0, GameCanvas.spriteSlotCount);
    }

    private static void releaseSprites() {
        if (GameCanvas.actorSprites != null) {
            for (int i = 0; i < GameCanvas.actorSprites.length; ++i) {
                GameCanvas.actorSprites[i].release();
            }
            GameCanvas.actorSprites = null;
        }
    }

    private static void linkReferences() {
        for (int i = 0; i < GameCanvas.actors.length; ++i) {
            // done keeps an actor from being linked again on a later call.
            if (GameCanvas.actors[i] != null && !GameCanvas.actors[i].done) {
                final Actor actor = GameCanvas.actors[i];
                actor.index = i;
                if (actor.kind == 3 && actor.isPlaced()) {
                    // The sprite is assigned before link() runs. actor.slot must already be a
                    // valid index into actorSprites.
                    actor.sprite = GameCanvas.actorSprites[actor.spriteIndex];
                }
                if (actor.kind == 3 && actor.isPlaced()) {
                    actor.link();
                }
            }
        }
        for (int k = 0; k < GameCanvas.hotspots.length; ++k) {
            if (GameCanvas.hotspots[k] != null && !GameCanvas.hotspots[k].done) {
                final Actor enemy = GameCanvas.hotspots[k];
                final int row = findRow(GameCanvas.itemTable, enemy.getAttr(1));
                if (enemy.fixed) {
                    final int[] saved = new int[enemy.params.length];
                    for (int l = 0; l < enemy.params.length; ++l) {
                        saved[l] = enemy.params[l];
                    }
                    enemy.params = new int[10];
                    // The loop runs while l < 5, so saved[0..4] move to params[4..8]. params[0..3]
                    // and params[9] start at zero, and the old params need at least five entries.
                    for (int l = 0; l + 4 < enemy.params.length - 1; ++l) {
                        enemy.params[l + 4] = saved[l];
                    }
                    // Column 4 of the enemy's item row names a parent row. Column 0 of that parent
                    // row is the id of the actor the enemy copies its state from.
                    final short parentRow = itemTable[row][4];
                    short sourceId;
                    final Actor source = findActorById(sourceId = itemTable[parentRow][0]);
                    enemy.moving = source.moving;
                    enemy.setAttr(2, source.getAttr(2));
                    enemy.setAttr(3, source.getAttr(3));
                    enemy.setField(0, source.getField(0));
                    enemy.setField(1, source.getField(1));
                    // measureSprite fills bounds, and fields 2 and 3 are taken from it right after.
                    measureSprite(source.sprite, source.getAttr(5), 0);
                    enemy.setField(2, scratchRect[2]);
                    enemy.setField(3, scratchRect[3]);
                    // Field 9 holds the source actor id, or -1 for enemies that are not fixed.
                    enemy.setField(9, sourceId);
                }
                else {
                    enemy.setField(9, -1);
                }
                enemy.done = true;
            }
        }
    }

  private static void loadScriptGroups(int resourceId)
  {
    byte data[] = loadResource(resourceId);
    if ((data != null) && (data.length > 0))
    {
      int pos = 0;
      // All multi-byte fields in this resource are little-endian 16-bit values. For example, bytes
      // 0x34 0x12 read as 0x1234.
      short groupCount = (short)((data[0] & 0xFF) + ((data[1] & 0xFF) << 8));
      pos += 2;
      scriptTracks = new byte[groupCount][][];
      scriptGroupIds = new short[groupCount];
      scriptReadOffsets = new int[groupCount][];
      scriptActorIds = new int[groupCount][];
      scriptResumePoints = new int[groupCount][];
      for (int g = 0; g < groupCount; g++)
      {
        scriptGroupIds[g] = (short)((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));
        byte frameCount = data[(pos++)];
        // The two bytes after the frame count are skipped unread.
        pos += 2;
        scriptTracks[g] = new byte[frameCount][];
        scriptReadOffsets[g] = new int[frameCount];
        scriptActorIds[g] = new int[frameCount];
        scriptResumePoints[g] = new int[frameCount];
        for (int fr = 0; fr < frameCount; fr++)
        {
          int frameStart = pos;
          int kind = data[(pos++)] & 0xFF;
          pos++;
          if (kind == 2)
          {
            int offset = (data[pos] & 0xFF) + ((data[(pos + 1)] & 0xFF) << 8);
            scriptActorIds[g][fr] = offset;
            pos += 2;
          }
          short cmdCount = (short)((data[pos] & 0xFF) + ((data[(pos + 1)] & 0xFF) << 8));
          pos += 2;
          int cmdsStart = pos;
          for (int c = 0; c < cmdCount; c++)
          {
            pos += 2;
            byte argCount = data[(pos++)];
            for (int a = 0; a < argCount; a++)
            {
              int cmdId = (data[pos] & 0xFF) + ((data[(pos + 1)] & 0xFF) << 8);
              pos += 2;
              if (cmdId >= 100)
              {
                pos += commandArgSize(cmdId);
              }
              else
              {
                // skip the argument bytes of the built-in commands
                switch (cmdId)
                {
                case 22:
                case 32:
                case 42:
                  pos++;
                  break;
                case 11:
                case 12:
                case 21:
                case 31:
                case 41:
                  pos += 4;
                  break;
                case 13:
                  pos += 5;
                  break;
                case 34:
                case 35:
                case 36:
                  pos += 2;
                  // falls through: these carry the same trailing words as 37-39
                case 37:
                case 38:
                case 39:
                  // `+` binds tighter than `<<`, so this adds ((cmdId - 34) % 3 + 1) * 2 bytes: 37
                  // skips 2, 38 skips 4 and 39 skips 6. With the 2 bytes above, 34 skips 4, 35
                  // skips 6 and 36 skips 8.
                  pos += (cmdId - 34) % 3 + 1 << 1;
                  break;
                case 23:
                case 24:
                case 43:
                case 44:
                  pos += 4;
                  break;
                }
              }
            }
          }
          int frameSize = pos - frameStart;
          // Each frame copy gets two extra bytes at its end. They hold the header length (the
          // bytes before the command list) as a little-endian 16-bit value.
          scriptTracks[g][fr] = new byte[frameSize + 2];
          // Header length is kind byte + pad byte + the optional 2-byte offset + the 2-byte
          // command count. That gives 4 bytes, or 6 when kind is 2.
          scriptReadOffsets[g][fr] = (cmdsStart - frameStart);
          System.arraycopy(data, frameStart, scriptTracks[g][fr], 0, frameSize);
          scriptTracks[g][fr][frameSize] = (byte)scriptReadOffsets[g][fr];
          scriptTracks[g][fr][(frameSize + 1)] = (byte)(scriptReadOffsets[g][fr] >> 8);
        }
      }
      scriptGroupTicks = new short[groupCount];
      if (scriptWait == null)
        scriptWait = new int[2];
      resetScriptGroups();
    }
    if (eventActors != null)
    {
      eventConditions = new long[eventActors.length][];
      for (int e = 0; e < eventActors.length; e++)
      {
        Actor actor = eventActors[e];
        int item = findRow(itemTable, actor.getAttr(1));
        short group = itemTable[itemTable[item][5]][0];
        short cnt = itemTable[itemTable[item][6]][0];
        long events[];
        int gi = indexOfScriptGroup(group);
        if (scriptGroupIds == null)
        {
          events = null;
        }
        else
        {
          long runEvents[] = null;
          byte frames[][] = scriptTracks[gi];
          for (int run = 0; run < frames.length; run++)
          {
            byte frame[] = frames[run];
            // True only when the frame has bytes past its header, that is, at least one command.
            if (scriptReadOffsets[gi][run] < frame.length - 2)
            {
              // Skips the 2 bytes that open the first command, so pos lands on that command's
              // argument count. Only that first command's arguments are turned into events.
              int pos = scriptReadOffsets[gi][run] + 2;
              byte argCount = frame[(pos++)];
              int eventCount = 0;
              // two extra slots for the actor index and count
              runEvents = new long[argCount + 2];
              for (int i = 0; i < argCount; i++)
              {
                short cmdId = (short)((frame[pos] & 0xFF) + ((frame[(pos + 1)] & 0xFF) << 8));
                pos += 2;
                int type = 0;
                short operand = 0;
                int expected = 0;
                if ((cmdId == 142) || (cmdId == 143) || (cmdId == 144))
                {
                  type = 1;
                  expected = (short)readUShort(frame, pos);
                  pos += 2;
                  operand = (short)readUShort(frame, pos);
                  pos += 2;
                  if (cmdId == 143)
                  {
                    type = 2;
                    operand |= (short)readUShort(frame, pos);
                    pos += 2;
                    // For 143 only the low byte of the first word is kept, and the third word is
                    // OR-ed into the second.
                    expected &= 255;
                  }
                  else if (cmdId == 144)
                  {
                    type = 3;
                  }
                }
                else if (cmdId == 146)
                {
                  expected = (short)readUShort(frame, pos);
                  pos += 2;
                  type = 4;
                }
                else if (cmdId == 147)
                {
                  expected = 0;
                  operand = 0;
                  type = 5;
                }
                else if (cmdId == 209)
                {
                  type = 6;
                  expected = (short)readUShort(frame, pos);
                  pos += 2;
                }
                else if (cmdId == 218)
                {
                  expected = 0;
                  operand = 0;
                  type = 9;
                }
                else if (cmdId == 223)
                {
                  expected = (short)readUShort(frame, pos);
                  pos += 2;
                  operand = (short)readUShort(frame, pos);
                  pos += 2;
                  type = 10;
                }
                runEvents[(eventCount++)] = packKey(type, expected, operand);
              }
            }
          }
          events = runEvents;
        }
        eventConditions[e] = events;
        // The last two slots hold the actor's index in eventActors and the count read from
        // itemTable. The event kinds fill the slots before them.
        int last = eventConditions[e].length - 2;
        eventConditions[e][last] = e;
        eventConditions[e][(last + 1)] = cnt;
      }
    }
  }

  private static void buildOrderIndex()
  {
    if (roomOrder != null)
    {
      return;
    }
    roomOrder = new int[roomTable.length / 12];
    // Column 3 of each 12-short row is rebased to its minimum. For example, values 5, 7, 6 become
    // 0, 2, 1. The index is built only once.
    int min = 99999;
    for (int i = 0; i < roomTable.length / 12; i++)
    {
      int row = i * 12;
      if (min > roomTable[row + 3])
      {
        min = roomTable[row + 3];
      }
    }
    for (int i = 0; i < roomTable.length / 12; i++)
    {
      roomOrder[i] = roomTable[i * 12 + 3] - min;
    }
  }

  private static int sumCountsUntil(int stop)
  {
    int sum = 0;
    int entry;
    // Sums counts for the rows before the first one whose order equals stop. Orders beyond counts
    // are ignored. For example, with roomOrder {2, 0, 1} and stop 1 the result is counts[2] +
    // counts[0].
    for (int i = 0; i < roomOrder.length && (entry = roomOrder[i]) != stop; i++)
    {
      if (entry < roomActorCounts.length)
      {
        sum += roomActorCounts[entry];
      }
    }
    return sum;
  }

  private static void renderView(Graphics graphics)
  {
    if (innerHeight > 0)
    {
      drawnCenterX[viewLevel] = viewCenterX[viewLevel];
      drawnCenterY[viewLevel] = viewCenterY[viewLevel];
      setClipRegion(screenGraphics, 1);
      drawSlots(graphics, 0, true);
    }
  }

  private static void renderViewport(Graphics graphics, int originX, int originY, int clipX, int clipY, int clipW, int clipH, int shiftX, int shiftY)
  {
    drawingViewport = true;
    // An origin of (-1, -1) draws at the current view level. Any other origin pushes a new level
    // that inherits the current bounds. Origins are shifted into 8-bit fixed point.
    if (originX != -1 || originY != -1)
    {
      // push the current view bounds onto the next stack level
      int minX = viewMinX[viewLevel];
      int maxX = viewMaxX[viewLevel];
      int minY = viewMinY[viewLevel];
      int maxY = viewMaxY[viewLevel];
      // The stack arrays hold 5 levels, so nested pushes must stay below that.
      viewLevel++;
      setViewPosition(originX << 8, originY << 8);
      setViewLimits(minX, maxX, minY, maxY);
    }
    setViewport(clipX, clipY, clipW, clipH);
    for (int i = 0; i < spriteActors.length; i++)
    {
      spriteActors[i].place();
    }
    Actor.translateAll(shiftX, shiftY);
    renderView(graphics);
    // Undoes the shift so later drawing sees the actors' own positions.
    Actor.translateAll(-shiftX, -shiftY);
    // The pop is clamped so that viewLevel never goes below 0.
    if ((originX != -1 || originY != -1) && --viewLevel < 0)
    {
      viewLevel = 0;
    }
    // Restores the full play-area clip after drawing the panel's clip.
    setViewport(0, 24, 176, 160);
    for (int i = 0; i < spriteActors.length; i++)
    {
      spriteActors[i].place();
    }
    drawingViewport = false;
  }

  private static int addPanel(int id, int x, int y, int viewX, int viewY, int worldX, int worldY, int width, int height)
  {
    if (openPanelCount == 11)
    {
      return -1;
    }
    for (int i = 0; i < openPanelCount; i++)
    {
      // Duplicate ids are refused with -1, and the existing panel is left unchanged.
      if (panels[i][0] == id)
      {
        return -1;
      }
    }
    // Row layout: 0 id, 1/2 current x/y, 3/4 target x/y, 5/6 view x/y, 7/8 world x/y, 9/10
    // width/height. A new panel starts at rest, with current equal to target.
    panels[openPanelCount][0] = id;
    panels[openPanelCount][3] = x;
    panels[openPanelCount][1] = x;
    panels[openPanelCount][4] = y;
    panels[openPanelCount][2] = y;
    panels[openPanelCount][5] = viewX;
    panels[openPanelCount][6] = viewY;
    panels[openPanelCount][7] = worldX;
    panels[openPanelCount][8] = worldY;
    panels[openPanelCount][9] = width;
    panels[openPanelCount][10] = height;
    return ++openPanelCount - 1;
  }

  private static void removePanel(int id)
  {
    int i = 0;
    while (i < openPanelCount)
    {
      if (panels[i][0] != id)
      {
        i++;
        continue;
      }
      // The last row is copied into the freed slot, so panel order is not preserved. Only the
      // first match is removed, and an unknown id changes nothing.
      openPanelCount--;
      for (int k = 0; k < 11; k++)
      {
        panels[i][k] = panels[openPanelCount][k];
      }
      break;
    }
  }

  private static void updatePanels()
  {
    int state = 0;
    for (int i = 0; i < openPanelCount; i++)
    {
      if (transitionToId != panels[i][0])
      {
        if (panels[i][1] != panels[i][3])
        {
          int step;
          if (Math.abs(step = panels[i][3] - panels[i][1]) > 10)
          {
            step = (step >= 0 ? 1 : -1) * 10;
          }
          // Moves half the remaining distance, capped at 10 and rounded away from zero. A gap of 7
          // moves 4, a gap of 1 moves 1, a gap of 25 moves 5 and a gap of -7 moves -4. Every step
          // moves at least one pixel, so the panel always reaches its target.
          panels[i][1] += (step + (step >= 0 ? 1 : -1)) >> 1;
          if (state != 3)
          {
            state = 1;
          }
        }
        if (panels[i][2] != panels[i][4])
        {
          int step;
          if (Math.abs(step = panels[i][4] - panels[i][2]) > 10)
          {
            step = (step >= 0 ? 1 : -1) * 10;
          }
          panels[i][2] += (step + (step >= 0 ? 1 : -1)) >> 1;
          if (state != 3)
          {
            state = 1;
          }
        }
        // state becomes 2 when this panel has just arrived, and 3 while it is still in flight.
        // Once it is 3 it stays 3, so event 279 fires only if every panel that moved this frame
        // has arrived.
        if (state == 1)
        {
          if (panels[i][1] == panels[i][3] && panels[i][2] == panels[i][4])
          {
            state = 2;
          }
          else
          {
            state = 3;
          }
        }
      }
    }
    if (state == 2)
    {
      enqueue(279);
    }
    for (int i = 0; i < 4; i++)
    {
      scratchRect[i] = 0;
    }
    if (transitionMode != 0)
    {
      int fromIndex = -1;
      int toIndex = -1;
      for (int i = 0; i < openPanelCount; i++)
      {
        if (panels[i][0] == transitionFromId)
        {
          fromIndex = i;
        }
        if (panels[i][0] == transitionToId)
        {
          toIndex = i;
        }
      }
      if (transitionStep < transitionSteps)
      {
        // Divides the remaining difference by the steps left. For example, a gap of 100 over 20
        // steps moves 5 on the first step. On the last step the divisor is 1, so any rounding
        // remainder is absorbed and the panel ends exactly on the target.
        scratchRect[0] = (panels[toIndex][7] - panels[fromIndex][7]) / (transitionSteps - transitionStep);
        scratchRect[1] = (panels[toIndex][8] - panels[fromIndex][8]) / (transitionSteps - transitionStep);
        // bounds[2] and bounds[3] are the right and bottom edge deltas: the size change plus the x
        // or y shift.
        scratchRect[2] = (panels[toIndex][9] - panels[fromIndex][9]) / (transitionSteps - transitionStep) + scratchRect[0];
        scratchRect[3] = (panels[toIndex][10] - panels[fromIndex][10]) / (transitionSteps - transitionStep) + scratchRect[1];
        panels[fromIndex][7] += scratchRect[0];
        panels[fromIndex][1] += scratchRect[0];
        panels[fromIndex][3] += scratchRect[0];
        panels[fromIndex][5] += scratchRect[0];
        panels[fromIndex][8] += scratchRect[1];
        panels[fromIndex][2] += scratchRect[1];
        panels[fromIndex][4] += scratchRect[1];
        panels[fromIndex][6] += scratchRect[1];
        panels[fromIndex][9] += scratchRect[2] - scratchRect[0];
        panels[fromIndex][10] += scratchRect[3] - scratchRect[1];
        if ((captureTransition || waveMode) && transitionStep == 0)
        {
          // capture the target panel into the pixel buffer on the first step
          for (int k = 0; k < openPanelCount; k++)
          {
            if (transitionToId == panels[k][0])
            {
              backGraphics.setClip(0, 0, 176, 220);
              int offsetY = 0;
              if (waveMode)
              {
                // Draws the panel so that its bottom edge lands on row 220, the last row of the
                // buffer.
                offsetY = 220 - panels[k][2] - panels[k][10];
              }
              drawPanel(backGraphics, k, offsetY);
              // pixelBuffer is a 176 x 220 copy of the back buffer, with a row stride of 176.
              backBuffer.getRGB(pixelBuffer, 0, 176, 0, 0, 176, 220);
              if (waveMode)
              {
                // fade the left and right 70 pixels of each row
                for (int row = panels[k][2] + offsetY; row < panels[k][2] + offsetY + panels[k][10]; row++)
                {
                  for (int col = panels[k][1]; col < panels[k][1] + panels[k][9]; col++)
                  {
                    int edge;
                    if (col - panels[k][1] <= 70)
                    {
                      edge = col - panels[k][1];
                    }
                    else if (panels[k][1] + panels[k][9] - col <= 70)
                    {
                      edge = panels[k][1] + panels[k][9] - col;
                    }
                    else
                    {
                      edge = 70;
                    }
                    int alpha = edge * 255 / 70;
                    pixelBuffer[col + row * 176] = pixelBuffer[col + row * 176] & 0xFFFFFF | alpha << 24;
                  }
                }
              }
            }
          }
        }
        transitionStep++;
        return;
      }
      if (transitionMode == 2)
      {
        if (transitionToId == -1)
        {
          // Adding 88 and 24 + 80 turns the panel's world offset into the center of the 176 x 160
          // play area, which starts at row 24.
          int centerX = panels[toIndex][7] - panels[toIndex][5] + 88;
          int centerY = panels[toIndex][8] - panels[toIndex][6] + 24 + 80;
          setMoveMode(2);
          setCurrentPosition(centerX << 8, centerY << 8);
          setViewPosition(centerX << 8, centerY << 8);
          // Takes the last panel each time; removePanel swaps the last row into the removed slot.
          while (openPanelCount > 0)
          {
            removePanel(panels[openPanelCount - 1][0]);
          }
        }
        else
        {
          removePanel(transitionToId);
        }
        if (captureTransition)
        {
          captureTransition = false;
        }
      }
      else if (transitionMode == 1 && !waveMode)
      {
        removePanel(transitionFromId);
      }
      // Resets the transition and stops any running tween before event 281.
      transitionStep = -1;
      transitionFromId = 0;
      transitionToId = 0;
      transitionMode = 0;
      tweenStep = -1;
      enqueue(281);
    }
  }

  private static void updateTween()
  {
    if (tweenStep >= 0)
    {
      if (tweenStep < transitionSteps)
      {
        for (int i = 0; i < 4; i++)
        {
          // While a panel transition is in progress, the rectangle follows the same per-step
          // deltas as the panel. Otherwise it interpolates toward tweenTargetRect with the same
          // remaining-steps division as the panels.
          if (transitionStep >= 0 && transitionStep < transitionSteps)
          {
            tweenRect[i] += scratchRect[i];
          }
          else
          {
            tweenRect[i] += (tweenTargetRect[i] - tweenRect[i]) / (transitionSteps - tweenStep);
          }
        }
        tweenStep++;
        return;
      }
      if (tweenStep == transitionSteps)
      {
        enqueue(282);
        if (tweenHolds)
        {
          // Pushing the counter past transitionSteps keeps event 282 and the queued action from firing
          // again on later frames.
          tweenStep++;
          if (tweenEndEntry != -1)
          {
            runScript(tweenEndEntry);
            tweenEndEntry = -1;
            return;
          }
        }
        else
        {
          tweenStep = -1;
        }
      }
    }
  }

  private static void drawPanels(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 24, 176, 160);
    int targetIndex = -1;
    for (int i = 0; i < openPanelCount; i++)
    {
      if (transitionToId == panels[i][0])
      {
        targetIndex = i;
      }
    }
    for (int i = 0; i < openPanelCount; i++)
    {
      if (transitionToId != panels[i][0] || waveMode)
      {
        if (captureTransition && transitionFromId == panels[i][0])
        {
          // scale the captured target area into this panel
          int srcW = panels[targetIndex][9];
          int srcH = panels[targetIndex][10];
          int srcX = panels[targetIndex][1];
          int srcY = panels[targetIndex][2];
          int left = panels[i][1];
          int width = panels[i][9];
          int right = left + width;
          int top = panels[i][2];
          int height = panels[i][10];
          int bottom = top + height;
          int scaled[] = new int[width * height];
          for (int y = top; y < bottom; y++)
          {
            for (int x = left; x < right; x++)
            {
              // Nearest-neighbour scaling from the captured screen. For example, with srcW 176 and
              // width 88 every second source pixel is taken.
              int sx = srcX + (x - left) * srcW / width;
              int sy = srcY + (y - top) * srcH / height;
              int dx = x - left;
              int dy = y - top;
              // Pixels whose source or destination index falls outside the arrays are logged and
              // left as 0, which drawRGB draws as transparent.
              try
              {
                scaled[dx + dy * width] = pixelBuffer[sx + sy * 176];
              }
              catch (Exception ex)
              {
                if (dx + dy * width >= scaled.length)
                {
                  System.out.println(new StringBuffer().append("1### ").append(dx + dy * width)
                    .append(" ### ").append(scaled.length).toString());
                }
                if (sx + sy * 176 >= pixelBuffer.length)
                {
                  System.out.println(new StringBuffer().append("2### ").append(sx + sy * 176)
                    .append(" ### ").append(pixelBuffer.length).toString());
                }
              }
            }
          }
          graphics.setClip(0, 24, 176, 160);
          graphics.drawRGB(scaled, 0, width, left, top, width, height, true);
        }
        else if (waveMode)
        {
          wavePhase++;
          graphics.setClip(0, 24, 176, 160);
          int offsetY = 220 - panels[i][2] - panels[i][10];
          for (int row = panels[i][2]; row < panels[i][2] + panels[i][10]; row++)
          {
            // sideways sine wobble per row
            int wave = 10 * sineLookup((wavePhase * 20 + row * 6) % 360) >> 14;
            graphics.drawRGB(pixelBuffer, (row + offsetY) * panels[i][9], panels[i][9], panels[i][1] + wave, row, panels[i][9],
              1, true);
          }
        }
        else
        {
          drawPanel(graphics, i, 0);
        }
      }
    }
  }

  private static void drawPanel(Graphics graphics, int index, int offsetY)
  {
    // Maps the panel so that its world point lies at the center of the play area, x 88 and y 24 +
    // 80.
    int originX = panels[index][7] - panels[index][5] + 88;
    int originY = panels[index][8] - panels[index][6] + 24 + 80;
    int shiftX = panels[index][1] - panels[index][5];
    int shiftY = panels[index][2] + offsetY - panels[index][6];
    renderViewport(graphics, originX, originY, panels[index][1], panels[index][2] + offsetY, panels[index][9], panels[index][10], shiftX, shiftY);
  }

  private static boolean hasPanels()
  {
    if (openPanelCount != 0)
    {
      return true;
    }
    return false;
  }

  private static void openActorPanel(int actorId, boolean zoomIn)
  {
    Actor actor = findActorById(actorId);
    int screenX = toScreenX(actor.getX());
    int screenY = toScreenY(actor.getY());
    // Drops any full-screen panel (id -1) so that the one added below is not refused as a
    // duplicate.
    removePanel(-1);
    addPanel(actorId, screenX, screenY, screenX, screenY, actor.getAttr(2), actor.getAttr(3), actor.getField(0), actor.getField(1));
    int i = 0;
    // If the actor's panel is not in the list, no full-screen panel is added.
    while (i < openPanelCount)
    {
      if (panels[i][0] != actorId)
      {
        i++;
        continue;
      }
      if (zoomIn)
      {
        addPanel(-1, 0, 24, 0, 24, viewCenterX[viewLevel] - 88, viewCenterY[viewLevel] - 80, 176, 160);
      }
      else
      {
        addPanel(-1, 0, 24, 0, 24, panels[i][7] - panels[i][1], panels[i][8] - panels[i][2] + 24, 176, 160);
      }
      break;
    }
    if (zoomIn)
    {
      startTransition(actorId, -1, 1);
      return;
    }
    startTransition(-1, actorId, 2);
  }

  private static void startTransition(int target, int source, int mode)
  {
    transitionFromId = source;
    transitionToId = target;
    transitionMode = mode;
    transitionStep = 0;
    transitionSteps = 20;
  }

  private static void startTween(int toX, int toY, int toW, int toH, int fromX, int fromY, int fromW, int fromH, boolean replay, int nextAction)
  {
    tweenEndEntry = nextAction;
    tweenTargetRect[0] = toX;
    tweenTargetRect[1] = toY;
    tweenTargetRect[2] = toX + toW;
    tweenTargetRect[3] = toY + toH;
    tweenRect[0] = fromX;
    tweenRect[1] = fromY;
    tweenRect[2] = fromX + fromW;
    tweenRect[3] = fromY + fromH;
    tweenStep = 0;
    tweenHolds = replay;
    // The tween takes 10 steps only when no panel transition runs; otherwise it keeps the
    // transition's length so both finish together.
    if (transitionStep == -1)
    {
      transitionSteps = 10;
    }
    Sound.play(70);
  }

  private static void focusActor(int actorId)
  {
    focusedActorId = actorId;
    Actor actor = findActorById(actorId);
    setViewLimits(actor.getAttr(2), actor.getAttr(2) + actor.getField(0), actor.getAttr(3), actor.getAttr(3) + actor.getField(1));
    setCurrentPosition(viewCenterX[viewLevel] << 8, viewCenterY[viewLevel] << 8);
  }

  private static void setWaveMode(int mode)
  {
    if (mode == 1)
    {
      waveMode = true;
      addPanel(-1, 0, 24, 0, 24, viewCenterX[viewLevel] - 88, viewCenterY[viewLevel] - 80, 176, 160);
      transitionFromId = -1;
      transitionToId = -1;
      transitionMode = 1;
      transitionStep = 0;
      // A one-step transition between full-screen panels. The first updatePanels call captures the
      // screen, and because waveMode is set the panel is kept when the transition ends.
      transitionSteps = 1;
      wavePhase++;
      return;
    }
    // Mode values other than 0 and 1 do nothing.
    if (mode == 0)
    {
      wavePhase = 0;
      waveMode = false;
      removePanel(-1);
    }
  }

    public static final Actor findActorById(int id) {
        int index = 0;
        while (true) {
            if (index >= actors.length) {
                return null;
            }
            // The first actor whose attribute 1 equals id wins. The result is null when none
            // matches.
            if (actors[index].getAttr(1) == id) {
                return actors[index];
            }
            ++index;
        }
    }

    private static int indexOfHotspot(int id) {
        int index = 0;
        while (true) {
            if (index >= hotspots.length) {
                // -1 means no enemy carries this id.
                return -1;
            }
            if (hotspots[index].getAttr(1) == id) {
                return index;
            }
            ++index;
        }
    }

    private static void markActorsDirty() {
        if (actors != null) {
            int index = 0;
            while (true) {
                if (index >= actors.length) {
                    return;
                }
                if (actors[index] != null) {
                    actors[index].dirty = true;
                }
                ++index;
            }
        }
    }

    private static int getDirectionSign() {
        // Only mode 1 gives -1; every other mode gives 0.
        if (currentRoom != 1) {
            return 0;
        }
        return -1;
    }

    private static void setItemDefValue(int row, int col, int value) {
        // Each column holds three shorts, and the value goes into the first of the triple.
        itemDefs[row][col * 3] = (short)value;
    }

    // Packs a condition as value (bits 32-47), type (bits 16-31) and operand (bits 0-15).
    private static long packKey(int type, int value, int operand) {
        long high = value & 65535L;
        long mid = type & 65535L;
        long low = operand & 65535L;
        // Adding binds tighter than shifting, so value and type are shifted together by the last
        // shift. For example, type 2, value 5 and operand 0x0304 give 0x0000_0005_0002_0304.
        return ((((high & 65535L) << 16) + (mid & 65535L) << 16) + (low & 65535L));
    }

    // Each row holds packed conditions, then an actor index and an event id; the event runs when all conditions hold.
    private static void checkConditions(long[][] conditions, long trigger, int flags) {
        if (conditions == null) {
            return;
        }
        int count = conditions.length;
        // A trigger of -1 lets a row fire on its conditions alone, with no matching key needed.
        int triggered = trigger == -1L ? 1 : 0;
        for (int row = 0; row <= count - 1; row++) {
            // The last two entries of a row are the actor index and the event id, so only entries
            // before them are conditions.
            int last = conditions[row].length - 2;
            int allMet = 1;
            // A row whose actor in eventActors is inactive never fires, whatever its conditions.
            if (eventActors[(int)conditions[row][last]].isActive()) {
                for (int col = 0; col < last; col++) {
                    long key = conditions[row][col];
                    int expected = (int)(key >> 32 & 0xFFFF);
                    int type = (int)(key >> 16 & 0xFFFF);
                    int operand = (int)(key & 0xFFFF);
                    int actual = -1;
                    boolean met;
                    if (type == 1) {
                        short attr = itemAttrs[operand * 3];
                        // Expected 32 matches a low byte of exactly 32. Expected 8 matches any low
                        // byte of 8 or more, and expected 4 any of 4 or more. Otherwise the full
                        // short must equal the expected value.
                        if (expected == 32) {
                            actual = (attr & 0xFF) == 32 ? 32 : attr;
                        } else if (expected == 8) {
                            actual = (attr & 0xFF) >= 8 ? 8 : attr;
                        } else if (expected == 4 && (attr & 0xFF) >= 4) {
                            actual = 4;
                        } else {
                            actual = attr;
                        }
                        met = actual == expected;
                    } else if (type == 2) {
                        // The operand's high byte is the row and its low byte the column. For
                        // example, 0x0304 reads itemDefs[3][12], taking only its low byte.
                        actual = itemDefs[operand >> 8][(operand & 0xFF) * 3] & 0xFF;
                        met = actual == expected;
                    } else if (type == 7) {
                        met = (statusWord & expected) == expected;
                    } else if (type == 3) {
                        Actor actor = findActorById(operand);
                        actual = actor != null ? actor.getAttr(6) : -1;
                        met = actual == expected;
                    } else if (type == 4) {
                        met = scriptCounter >= expected;
                    } else if (type == 5) {
                        met = scriptCountdown <= 0;
                    } else if (type == 6) {
                        met = cursorVerb == expected;
                    } else if (type == 9) {
                        // Masking drops the sign bit before comparing with 14.
                        met = (stateStack[currentIndex] & 0x7FFFFFFF) != 14;
                    } else if (type == 10) {
                        // Expected 0 means less than, 1 means greater than and 2 means equal. Any
                        // other value never matches.
                        met = expected == 0 && meterTarget < operand || expected == 1 && meterTarget > operand || expected == 2 && meterTarget == operand;
                    } else {
                        met = actual == expected;
                    }
                    if (!met) {
                        allMet = 0;
                        break;
                    }
                    // Only bits 28 and up are compared: the value and the top 12 bits of the type.
                    // The operand and the low type bits are ignored. Once set, triggered is not
                    // cleared for later rows.
                    if ((trigger & ~0xFFFFFFFL) == (conditions[row][col] & ~0xFFFFFFFL)) {
                        triggered = 1;
                    }
                }
            } else {
                allMet = 0;
            }
            // The event is skipped while another event is busy, even when every condition holds.
            if (allMet != 0 && triggered != 0 && !isScriptRunning()) {
                runScript((int)conditions[row][last + 1]);
            }
        }
    }

    private static boolean hasCurrentFrame() {
        // Unlike the other accessors, this checks both ends of the range before pointerFlags is read.
        if (pointerFlags == null || pointerFrame < 0 || pointerFrame >= pointerFlags.length) {
            return false;
        }
        return true;
    }

    private static int getCurrentFlags() {
        if (pointerFrame < 0) {
            return 0;
        }
        return pointerFlags[pointerFrame];
    }

    private static void setCurrentFlags(int flags) {
        if (pointerFrame >= 0) {
            pointerFlags[pointerFrame] = flags;
        }
    }

    private static boolean isCurrentFlagSet(int first, int second) {
        // Only bit 1 of the mode is tested; the arguments play no part.
        if ((pointerFlags[pointerFrame] & 15 & 2) == 2) {
            return true;
        }
        return false;
    }

    private static int getCurrentMode() {
        // The low 4 bits of pointerFlags hold the mode. Bits 4 to 23 (mask 0xFFFFF0) hold the state.
        return pointerFlags[pointerFrame] & 15;
    }

    private static int getCurrentStateMask() {
        return pointerFlags[pointerFrame] & 16777200;
    }

    private static void setCurrentPosition(int x, int y) {
        pointerX[pointerFrame] = x;
        pointerY[pointerFrame] = y;
    }

    private static void clearCurrentSprites() {
        if (pointerFrame >= 0) {
            int slot = 0;
            while (true) {
                if (slot >= 6) {
                    break;
                }
                freeSlot(pointerSlots[pointerFrame][slot]);
                pointerSlots[pointerFrame][slot] = -1;
                ++slot;
            }
        }
        // Slots are refreshed even when no frame exists.
        updateSlots(-1, true, 0);
    }

    private static void pushFrame(int x, int y, int flags, int reserved, int valueW, int valueX, int valueY, int extra) {
        // Slots of the frame being covered are released before the index moves. Otherwise they
        // would stay allocated and on screen.
        clearCurrentSprites();
        ++pointerFrame;
        pointerFlags[pointerFrame] = flags;
        setCurrentPosition(x, y);
        // starSpeed and starColor always start at 0 for a new frame.
        starColor[pointerFrame] = 0;
        pointerMaxX[pointerFrame] = valueW;
        pointerMinY[pointerFrame] = valueX;
        pointerMaxY[pointerFrame] = valueY;
        starSpeed[pointerFrame] = 0;
        rebuildSprites();
        movePointerSlotsOffScreen();
    }

    private static void popFrame(boolean restorePosition, boolean cascade) {
        int repeat = 0;
        if (pointerFrame < 0) {
            return;
        }
        // A frame whose starSpeed low byte is 15 also pops the frame under it, unless key 271 is held.
        if (cascade && (starSpeed[pointerFrame] & 255) == 15 && !isKeyPressed(271)) {
            repeat = 1;
        }
        clearCurrentSprites();
        // The position is read before the index drops, so restorePosition copies the popped
        // frame's cursor into the uncovered frame.
        int x = pointerX[pointerFrame];
        int y = pointerY[pointerFrame];
        // Sprites are rebuilt only when a frame remains. pointerFrame -1 means the stack is empty.
        if (--pointerFrame >= 0) {
            if (restorePosition) {
                setCurrentPosition(x, y);
            }
            rebuildSprites();
            movePointerSlotsOffScreen();
        }
        if (repeat != 0) {
            popFrame(restorePosition, cascade);
        }
    }

    private static void setCurrentFlagBit(boolean set) {
        if (set) {
            if (pointerFrame >= 0) {
                pointerFlags[pointerFrame] |= 1;
            }
        } else {
            if (pointerFrame >= 0) {
                pointerFlags[pointerFrame] &= ~1;
            }
        }
    }

    private static void rebuildSprites() {
        freeSlot(pointerSlots[pointerFrame][0]);
        pointerSlots[pointerFrame][0] = -1;
        freeSlot(pointerSlots[pointerFrame][1]);
        pointerSlots[pointerFrame][1] = -1;
        freeSlot(pointerSlots[pointerFrame][2]);
        pointerSlots[pointerFrame][2] = -1;
        freeSlot(pointerSlots[pointerFrame][3]);
        pointerSlots[pointerFrame][3] = -1;
        freeSlot(pointerSlots[pointerFrame][4]);
        pointerSlots[pointerFrame][4] = -1;
        freeSlot(pointerSlots[pointerFrame][5]);
        pointerSlots[pointerFrame][5] = -1;
        updateSlots(-1, true, 0);
        // Slot 0 is the cursor and slot 1 its partner arrow. Slots 2 to 5 are the four corners.
        // All six start hidden, and updateCursorSlots decides visibility.
        pointerSlots[pointerFrame][0] = allocSlot(uiSprites[2], 0, 0, 0, 15, 4, 2, false, false, -1, -1, starSpeed[pointerFrame], 0, 2);
        pointerSlots[pointerFrame][1] = createSlot(uiSprites[2], 0, 0, 0, 15, 4, 2, false, 2);
        pointerSlots[pointerFrame][2] = createSlot(uiSprites[2], 0, 0, 0, 3, 3, 2, false, 2);
        pointerSlots[pointerFrame][3] = createSlot(uiSprites[2], 0, 0, 0, 4, 3, 2, false, 2);
        pointerSlots[pointerFrame][4] = createSlot(uiSprites[2], 0, 0, 0, 5, 3, 2, false, 2);
        pointerSlots[pointerFrame][5] = createSlot(uiSprites[2], 0, 0, 0, 6, 3, 2, false, 2);
        int slot = 0;
        while (true) {
            if (slot >= 6) {
                return;
            }
            setSlotActive(pointerSlots[pointerFrame][slot], false);
            ++slot;
        }
    }

    private static void snapCursorTo(int index) {
        // Centre is position plus half the size. For example, x 40 with width 20 gives 50.
        int centerX = hotspots[index].getX() + (hotspots[index].getField(2) >> 1);
        int centerY = hotspots[index].getY() + (hotspots[index].getField(3) >> 1);
        int cursorX = pointerX[pointerFrame] >> 8;
        int cursorY = pointerY[pointerFrame] >> 8;
        // The cursor is left where it is when it sits within 2 pixels of the centre on either axis
        // without being exactly on it.
        if ((Math.abs(cursorX - centerX) <= 2 && cursorX != centerX) || (Math.abs(cursorY - centerY) <= 2 && cursorY != centerY)) {
            return;
        }
        setCurrentPosition(centerX << 8, centerY << 8);
        setStatusIcon(hotspots[index].getField(6), 0);
    }

    private static void updateCursorSlots() {
        int slot = 0;
        if (pointerFrame < 0) {
            return;
        }
        int mode = getCurrentMode();
        if ((mode & 1) == 1) {
            int mask = getCurrentStateMask();
            // The cursor slot shows when the state mask contains any of these bit combinations.
            boolean showCursor = (mask & 16) == 16 || (mask & 64) == 64 || (mask & 4352) == 4352 || (mask & 4608) == 4608 || (mask & 5120) == 5120 || (mask & 6144) == 6144 || (mask & 66048) == 66048 || (mask & 65792) == 65792 || (mask & 66560) == 66560 || (mask & 67584) == 67584 || (mask & 69632) == 69632 || (mask & 73728) == 73728 || (mask & 81920) == 81920 || (mask & 98304) == 98304 || (mask & 1048832) == 1048832 || (mask & 1049088) == 1049088 || (mask & 1049600) == 1049600 || (mask & 1050624) == 1050624 || (mask & 1052672) == 1052672 || (mask & 1056768) == 1056768 || (mask & 1064960) == 1064960;
            setSlotActive(pointerSlots[pointerFrame][0], showCursor);
            setSlotActive(pointerSlots[pointerFrame][1], (mask & 64) == 64);
            boolean showCorners = (mask & 32) == 32 && hoveredHotspot != -1;
            setSlotActive(pointerSlots[pointerFrame][2], showCorners);
            setSlotActive(pointerSlots[pointerFrame][3], showCorners);
            setSlotActive(pointerSlots[pointerFrame][4], showCorners);
            setSlotActive(pointerSlots[pointerFrame][5], showCorners);
        } else {
            while (true) {
                if (slot >= 6) {
                    break;
                }
                setSlotActive(pointerSlots[pointerFrame][slot], false);
                ++slot;
            }
        }
    }

    // updatePointer: the held arrows or 2/4/6/8 move the pointer inside
    // its frame's bounds (pushFrame's valueW, valueX..valueY) at 96 px/s; pointerStepX/pointerStepY
    // keep the step, which updateAnchor's mode 3 scrolls the view by.
    private static void updatePointer() {
        if (pointerFrame >= 0 && !isScriptRunning()) {
            int step = 24576 * frameDelta / 1000;
            pointerStepX = isKeyHeld(2064) ? -step : isKeyHeld(8256) ? step : 0;
            pointerStepY = isKeyHeld(1028) ? -step : isKeyHeld(4352) ? step : 0;
            setCurrentPosition(clampInt(pointerX[pointerFrame] + pointerStepX, 0, pointerMaxX[pointerFrame] << 8),
                    clampInt(pointerY[pointerFrame] + pointerStepY, pointerMinY[pointerFrame] << 8, pointerMaxY[pointerFrame] << 8));
        }
        layoutSprites();
    }

    private static void layoutSprites() {
        if (pointerFrame < 0) {
            return;
        }
        int mode = getCurrentMode();
        if ((mode & 1) == 1) {
            int mask = getCurrentStateMask();
            // This mask list must match the showCursor list in updateCursorSlots, or slot 0 is shown
            // without being positioned, or positioned while hidden.
            if ((mask & 16) == 16 || (mask & 64) == 64 || (mask & 4352) == 4352 || (mask & 4608) == 4608 || (mask & 5120) == 5120 || (mask & 6144) == 6144 || (mask & 66048) == 66048 || (mask & 65792) == 65792 || (mask & 66560) == 66560 || (mask & 67584) == 67584 || (mask & 69632) == 69632 || (mask & 73728) == 73728 || (mask & 81920) == 81920 || (mask & 98304) == 98304 || (mask & 1048832) == 1048832 || (mask & 1049088) == 1049088 || (mask & 1049600) == 1049600 || (mask & 1050624) == 1050624 || (mask & 1052672) == 1052672 || (mask & 1056768) == 1056768 || (mask & 1064960) == 1064960) {
                // Anchor positions are 8.8 fixed point, so shifting right by 8 gives the tile. For
                // example, 0x0500 is tile 5.
                setPosition(pointerSlots[pointerFrame][0], toScreenX(pointerX[pointerFrame] >> 8) + viewShakeX, toScreenY(pointerY[pointerFrame] >> 8) + viewShakeY);
            }
            if ((mask & 32) == 32 && hoveredHotspot != -1) {
                getHotspotBounds(hoveredHotspot);
                int width = scratchRect[2];
                int height = scratchRect[3];
                int left = scratchRect[0];
                int top = scratchRect[1];
                setPosition(pointerSlots[pointerFrame][2], left, top);
                // The corner pieces are inset by 5 so they sit inside the target's bounds.
                setPosition(pointerSlots[pointerFrame][3], left, top + height - 5);
                setPosition(pointerSlots[pointerFrame][4], left + width - 5, top);
                setPosition(pointerSlots[pointerFrame][5], left + width - 5, top + height - 5);
                if (currentRoom == 8 && (mask & 64) == 64) {
                    // In mode 8 the two arrows flank the target at mid height minus 6. If 18
                    // pixels do not fit left of the box, slot 0 is pinned at x = 18.
                    if (left - 12 - 6 < 0) {
                        setPosition(pointerSlots[pointerFrame][0], 0 + 18, top + (height >> 1) - 6);
                    } else {
                        setPosition(pointerSlots[pointerFrame][0], left, top + (height >> 1) - 6);
                    }
                    // The right arrow is kept at least 18 pixels inside roomActor.getField(13).
                    if (left + width + 12 + 6 > roomActor.getField(13)) {
                        setPosition(pointerSlots[pointerFrame][1], roomActor.getField(13) - 18, top + (height >> 1) - 6);
                    } else {
                        setPosition(pointerSlots[pointerFrame][1], left + width, top + (height >> 1) - 6);
                    }
                }
            }
        }
    }

    // Moves every allocated slot of the current frame off screen.
    private static void movePointerSlotsOffScreen() {
        int slot = 0;
        while (true) {
            if (slot >= 6) {
                return;
            }
            if (pointerSlots[pointerFrame][slot] != -1) {
                // -130 places each sprite fully off screen rather than freeing it.
                setPosition(pointerSlots[pointerFrame][slot], -130, -130);
            }
            ++slot;
        }
    }

	// Builds the character lookup tables and sets up both fonts with their glyph widths.
	private static void initFonts(){
		if(fontCharMap == null){
			fontCharMap = new byte[256];
			// Control characters 0..31 all map to glyph 0, which has width 0 in both fonts. Others
			// shift down by 32, so 'A' (65) becomes 33.
			for(int c = 0; c < 32; c++){
				fontCharMap[c] = 0;
			}
			for(int c = 32; c < 256; c++){
				fontCharMap[c] = (byte)(c - 32);
			}
		}
		if(fontSpecialCharMap == null){
			fontSpecialCharMap = new byte[256];
			for(int c = 0; c < 256; c++){
				fontSpecialCharMap[c] = 0;
			}
			fontSpecialCharMap[0] = -107;
			fontSpecialCharMap[8] = -109;
			fontSpecialCharMap[9] = -111;
			fontSpecialCharMap[25] = -112;
			fontSpecialCharMap[30] = -108;
			fontSpecialCharMap[31] = -64;
			fontSpecialCharMap[32] = -63;
			fontSpecialCharMap[33] = -62;
			fontSpecialCharMap[34] = -61;
			fontSpecialCharMap[35] = -60;
			fontSpecialCharMap[38] = -57;
			fontSpecialCharMap[39] = -56;
			fontSpecialCharMap[40] = -55;
			fontSpecialCharMap[41] = -54;
			fontSpecialCharMap[42] = -53;
			fontSpecialCharMap[43] = -52;
			fontSpecialCharMap[44] = -51;
			fontSpecialCharMap[45] = -50;
			fontSpecialCharMap[46] = -49;
			fontSpecialCharMap[48] = -47;
			fontSpecialCharMap[49] = -46;
			fontSpecialCharMap[50] = -45;
			fontSpecialCharMap[51] = -44;
			fontSpecialCharMap[52] = -43;
			fontSpecialCharMap[53] = -42;
			fontSpecialCharMap[56] = -39;
			fontSpecialCharMap[57] = -38;
			fontSpecialCharMap[58] = -37;
			fontSpecialCharMap[59] = -36;
			fontSpecialCharMap[60] = 124;
			fontSpecialCharMap[62] = 125;
			fontSpecialCharMap[80] = 126;
			fontSpecialCharMap[86] = -123;
			fontSpecialCharMap[104] = -120;
			fontSpecialCharMap[105] = 127;
			fontSpecialCharMap[107] = -128;
			fontSpecialCharMap[130] = -126;
			fontSpecialCharMap[161] = -125;
			fontSpecialCharMap[163] = -124;
			fontSpecialCharMap[134] = -121;
			fontSpecialCharMap[169] = 91;
			// Fills entries 184..215 with 92..123.
			for(int c = 144; c <= 175; c++){
				fontSpecialCharMap[c + 40] = (byte)(c - 52);
			}
		}
		if(textFonts[0] == null){
			textFonts[0] = loadSprite(39, -1, false, 0);
			// These maps are static on Sprite and shared by both fonts.
			Sprite.charMap = fontCharMap;
			Sprite.specialCharMap = fontSpecialCharMap;
			textFonts[0].widths[0] = 0;
			textFonts[0].widths[1] = 6;
			textFonts[0].widths[2] = 7;
			textFonts[0].widths[3] = 7;
			textFonts[0].widths[4] = 7;
			textFonts[0].widths[5] = 7;
			textFonts[0].widths[6] = 7;
			textFonts[0].widths[7] = 7;
			textFonts[0].widths[8] = 7;
			textFonts[0].widths[9] = 7;
			textFonts[0].widths[10] = 4;
			textFonts[0].widths[11] = 4;
			textFonts[0].widths[12] = 4;
			textFonts[0].widths[13] = 7;
			textFonts[0].widths[14] = 7;
			textFonts[0].widths[15] = 7;
			textFonts[0].widths[16] = 7;
			textFonts[0].widths[17] = 7;
			textFonts[0].widths[18] = 7;
			textFonts[0].widths[19] = 4;
			textFonts[0].widths[20] = 7;
			textFonts[0].widths[21] = 7;
			textFonts[0].widths[22] = 7;
			textFonts[0].widths[23] = 7;
			textFonts[0].widths[24] = 7;
		}
		// Colour, selection and spacing are reapplied on every call, even when the fonts are
		// already loaded.
		applyFontPalette(textFonts[0], 0);
		setFontStyle(textFonts[0], 0);
		if(textFonts[1] == null){
			textFonts[1] = loadSprite(40, -1, false, 0);
			Sprite.charMap = fontCharMap;
			Sprite.specialCharMap = fontSpecialCharMap;
			textFonts[1].widths[0] = 0;
			textFonts[1].widths[1] = 9;
			textFonts[1].widths[2] = 9;
			textFonts[1].widths[3] = 8;
			textFonts[1].widths[4] = 9;
			textFonts[1].widths[5] = 9;
			textFonts[1].widths[6] = 9;
			textFonts[1].widths[7] = 8;
			textFonts[1].widths[8] = 8;
			textFonts[1].widths[9] = 8;
			textFonts[1].widths[10] = 4;
			textFonts[1].widths[11] = 4;
			textFonts[1].widths[12] = 4;
			textFonts[1].widths[13] = 9;
			textFonts[1].widths[14] = 9;
			textFonts[1].widths[15] = 9;
			textFonts[1].widths[16] = 9;
			textFonts[1].widths[17] = 9;
			textFonts[1].widths[18] = 9;
			textFonts[1].widths[19] = 4;
			textFonts[1].widths[20] = 9;
			textFonts[1].widths[21] = 9;
			textFonts[1].widths[22] = 9;
			textFonts[1].widths[23] = 9;
			textFonts[1].widths[24] = 9;
		}
		textFonts[1].setSpacing(5);
		applyFontPalette(textFonts[1], 4);
		setFontStyle(textFonts[1], 4);
		textFonts[0].setSpacing(5);
	}

	// Returns the highest active group (1..7), or 0 when none is set.
	private static int activeGroupIndex(){
		for(int slot = 18; slot > 11; slot--){
			if(isCellEnabled(0, slot, 1)){
				slot -= 10;
				return slot - 1;
			}
		}
		return 0;
	}

	// Fills panel 12 with the record counts of the active group.
	private static void updateResultPanel(){
		int slot = 18;
		int group;
		while(true){
			if(slot <= 11){
				group = -1;
				break;
			}
			if(isCellEnabled(0, slot, 1)){
				// This gives slot - 12 (0..6), one less than activeGroupIndex returns for the same
				// flag. It indexes levelGroups directly.
				slot -= 12;
				group = slot;
				break;
			}
			slot--;
		}
		int perfect = 0;
		int completed = 0;
		if(group != -1){
			// Each group entry packs the page in the high byte and the level in the low byte. Each
			// record takes 3 shorts, and the low byte of the first is the result: 1 completed, 2
			// perfect.
			for(int n = levelGroups[group].length - 1; n >= 0; n--){
				int page = levelGroups[group][n] >> 8;
				int level = levelGroups[group][n] & 0xff;
				int offset = level * 3;
				if((itemDefs[page][offset] & 0xff) == 1){
					// The scan runs backwards, so only the last completed entry of the group sets
					// item 5. Level 8 always uses its own fixed values below.
					if(currentRoom != 8 && completed == 0){
						setItemValue(1, 12, 5, itemDefs[page][level * 3 + 2]);
						setItemValue(0, 12, 5, 0);
						setItemValue(2, 12, 5, 852);
						setItemVisible(12, 5, true);
					}
					completed++;
				} else if((itemDefs[page][offset] & 0xff) == 2){
					perfect++;
				}
			}
		}
		if(currentRoom == 8){
			setItemValue(1, 12, 5, 9775);
			setItemValue(0, 12, 5, 0);
			setItemValue(2, 12, 5, 512);
			setItemVisible(12, 5, true);
		} else if(completed == 0){
			// roomTable holds 12 shorts per level.
			int offset = currentRoom * 12;
			setItemValue(1, 12, 5, roomTable[offset + 2]);
			setItemValue(0, 12, 5, 0);
			setItemValue(2, 12, 5, 512);
			setItemVisible(12, 5, true);
		}
		setItemValue(1, 12, 2, perfect);
		setItemValue(1, 12, 4, completed + perfect);
		// This can only hold when completed is 0 and at least one record is perfect.
		if(perfect >= completed + perfect && completed + perfect != 0){
			setItemValue(1, 12, 1, 2);
		} else {
			setItemValue(1, 12, 1, 1);
		}
		setItemVisible(12, 1, true);
		for(int item = 2; item <= 4; item++){
			setItemVisible(12, item, true);
		}
	}

	private static void hideStatusItems(){
		setItemVisible(10, 5, false);
		setItemVisible(10, 6, false);
	}

	private static void setSoftKeyIconFlags(boolean set, boolean alternate){
		if(set){
			// Clears the 0x20 timer bit before adding bit 2. The unset path below only arms the
			// timer and leaves bits 2, 4 and 0x10 as they are.
			softKeyIconFlags = (softKeyIconFlags &= ~0x20) | 2;
			if(alternate){
				softKeyIconFlags |= 4;
				return;
			}
			softKeyIconFlags |= 0x10;
			return;
		}
		softKeyIconBlinkTimer = 400;
		softKeyIconFlags |= 0x20;
	}

	private static short spawnMarker(int frame){
		short id;
		// The marker is created hidden; placeMarkers positions and shows it.
		setSlotActive(id = allocSlot(uiSprites[3], 0, 0, 0, frame, 2, 2, false, false, -1, -1, 0, 0, 2), false);
		return id;
	}

	private static void placeMarkers(int x1, int y1, int x2, int y2, int style){
		// Styles 0..3 pick marker pairs 23/24, 17/18 (x swapped for style 1), 17/18, and 19/20 (x
		// + 3). Any other style shows nothing.
		if(style == 0){
			setPosition(slotHandles[23], x1 + 2, y1);
			setPosition(slotHandles[24], x2 + 2, y2);
			setSlotActive(slotHandles[23], true);
			setSlotActive(slotHandles[24], true);
			return;
		}
		if(style == 1){
			setPosition(slotHandles[17], x2 + 2, y1);
			setPosition(slotHandles[18], x1 + 2, y2);
			setSlotActive(slotHandles[17], true);
			setSlotActive(slotHandles[18], true);
			return;
		}
		if(style == 2){
			setPosition(slotHandles[17], x1 + 2, y1);
			setPosition(slotHandles[18], x2 + 2, y2);
			setSlotActive(slotHandles[17], true);
			setSlotActive(slotHandles[18], true);
			return;
		}
		if(style == 3){
			setPosition(slotHandles[19], x1 + 3, y1);
			setPosition(slotHandles[20], x2 + 3, y2);
			setSlotActive(slotHandles[19], true);
			setSlotActive(slotHandles[20], true);
		}
	}

	private static void placeMarkerPair(int x1, int y1, int x2, int y2, int style){
		placeMarkers(x1, y1, x2, y2, style);
	}

	private static void clearStatusItem(int index){
		setItemValue(1, 10, 5, -1);
		setItemFlags(10, 6, 0, 60);
	}

	private static void setStatusIcon(int icon, int index){
		setItemValue(1, 10, 7, icon);
		setItemValue(0, 10, 7, 0);
		setItemValue(2, 10, 7, 2624);
		if(statusLabelId != icon){
			statusLabelId = icon;
		}
	}

	// Picks the soft key labels for the given screen and reloads their texts when they change.
	private static void updateSoftKeys(int screen, int slot){
		boolean hasSet = screenPanelIds[slot] != -1;
		int right = -1;
		int left = -1;
		if(hasSet){
			right = softKeySets[screenPanelIds[slot]][0];
			left = softKeySets[screenPanelIds[slot]][1];
		}
		switch(screen){
			case 0:
			case 13:
				right = 8;
				left = -1;
				break;
			case 1:
				right = roomActor.getField(10);
				// The left key comes from field 11. When that is 0 and skipping is allowed
				// outside level 7 and cutscenes, it becomes 14.
				if((left = roomActor.getField(11)) == 0 && (barsVisible || isScriptRunning()) && currentRoom != 7 && !waveMode){
					left = 14;
				}
				break;
			case 2:
				right = -1;
				left = -1;
				break;
			case 3:
				if(categoryBarEmpty){
					left = -1;
				}
				break;
			case 6:
				if(creditsAfterEnding){
					right = -1;
					left = 15;
				}
				break;
			case 11:
				right = getLastEventField(12);
				if(minigameActive && minigameFromMenu && right == 8){
					right = 9;
				}
				left = getLastEventField(13);
				break;
			case 14:
				right = minigameFromMenu ? 9 : 10;
				if(minigameType == 8 && minigamePhase != 99){
					if(minigamePhase == 8){
						left = 27;
						break;
					}
					left = minigameFromMenu ? -1 : 26;
					break;
				}
				left = -1;
				break;
			case 16:
				right = 28;
				left = -1;
				break;
			case 17:
				right = -1;
				left = 5;
				break;
			default:
				break;
		}
		// The ids are compared before remapping, so texts are reloaded only when the pre-remap ids
		// change.
		if(right == rightSoftKeyId && left == leftSoftKeyId){
			return;
		}
		rightSoftKeyId = right;
		leftSoftKeyId = left;
		if(softKeyTexts != null){
			if(right != -1){
				// softKeyTexts holds 3 shorts per id, and the first replaces the id.
				right = softKeyTexts[right * 3];
			}
			if(left != -1){
				left = softKeyTexts[left * 3];
			}
		}
		leftSoftKeyText = left == -1 ? null : getBlock(left);
		rightSoftKeyText = right == -1 ? null : getBlock(right);
	}

	// Draws a soft key label; some labels are shown as an icon item of panel 10 instead of text.
	private static void drawSoftKeyLabel(byte[] text, boolean left){
		if(text == null){
			return;
		}
		int icon = -1;
		int baseY = 220;
		setFontStyle(textFonts[0], 0);
		Sprite font;
		int width = (font = textFonts[0]).stringWidth(text, 0, text.length - 1);
		int x = left ? 5 : 171;
		int y = 217;
		int anchor = left ? 4 : 8;
		if((softKeyDrawFlags & 8) != 0){
			// This compares by identity, so an icon is chosen only when the label is the very
			// array getBlock returned for that id.
			if(text != getBlock(2833) && text != getBlock(2823)){
				if(text == getBlock(2829) || text == getBlock(2051)){
					icon = 14;
				}
			} else {
				icon = 12;
			}
			if(icon != -1){
				int item = left ? 4 : 3;
				int previous = getItemValue(1, 10, item);
				setItemValue(1, 10, item, icon);
				drawSoftKeyIcon(10, item);
				// Puts the item's own value back after the one-off icon draw. Both writes go
				// through setItemValue and mark the item dirty.
				setItemValue(1, 10, item, previous);
			} else {
				baseY -= 13;
				// Centres the label in a 34-pixel slot, mirrored for the right key. For example,
				// width 20 gives x = 7 on the left and 169 on the right.
				x = 17 - (width >> 1);
				if(!left){
					x = 176 - x;
				}
				y -= 13;
			}
		}
		if(icon == -1){
			applyFontPalette(textFonts[0], 0);
			font.setPalette((byte)textFonts[0].getPalette());
			screenGraphics.setClip(0, baseY - 15, 176, 15);
			if((softKeyDrawFlags & 4) != 0){
				int boxWidth = 30;
				// The box is at least 30 wide, plus 10 pixels of padding.
				if(width > 30){
					boxWidth = width;
				}
				screenGraphics.setColor(0);
				int boxX = left ? 0 : 176 - boxWidth - 10;
				screenGraphics.fillRect(boxX, baseY - 15, boxWidth + 10, 15);
			}
			font.drawString(screenGraphics, text, x, y, anchor | 0x20);
		}
	}

	private static void startBarTransition(int speed){
		if(!barTransitionArmed){
			return;
		}
		// The flag is cleared first, so each arming runs the transition once.
		barTransitionArmed = false;
		copyAnimSource(1, 1, 0);
		// Two slides run: one from the top edge and one from y 221 at the bottom.
		setAnimSource(1, speed, speed, 0, 0, 176, 0, 0);
		copyAnimSource(0, 0, 0);
		setAnimSource(0, speed, speed, 0, 221, 176, 0, 0);
	}

	// Stores a better result for a level (high byte: page, low byte: level) and announces it.
	private static void setLevelRecord(int level, int result){
		int page = level >> 8;
		int index;
		int offset = (index = level & 0xff) * 3;
		// A record only ever rises. Only the low byte is replaced, so result must fit in 8 bits or
		// it spills into the upper byte.
		if((itemDefs[page][offset] & 0xff) < result){
			itemDefs[page][offset] &= ~0xff;
			itemDefs[page][offset] |= result;
			checkConditions(eventConditions, packKey(2, result, level), -1);
			int pageBits = page << 8;
			// Sound, notice and autosave apply only to levels above 11 on a page other than 0.
			// Page 1 gets its own notice texts.
			if(index > 11 && pageBits != 0){
				if(result == 1){
					Sound.play(66);
					if(isFastForwarding()){
						scriptFlags = 1;
					}
					if(pageBits == 256){
						queueEvent(7428, itemDefs[page][index * 3 + 2], 131, 16);
					} else {
						queueEvent(7426, itemDefs[page][index * 3 + 2], 131, -1);
					}
					updateResultPanel();
					return;
				}
				if(result == 2 && pageBits == 256){
					Sound.play(67);
					updateResultPanel();
					if(isFastForwarding()){
						scriptFlags = 1;
					}
					queueEvent(7432, itemDefs[page][index * 3 + 2], 131, 16);
				}
			}
		}
	}

	private static void setActorState(int room, int actor, int state, int event){
		Actor target;
		// Room -1 is ignored. A kind 7 actor whose state-6 bit 4 is set refuses state 4.
		if(room != -1 && ((target = actors[actor]).kind != 7 || (target.getAttr(6) & 4) == 0 || state != 4)){
			// actorStates is flat, indexed by room base plus actor. The live actor is updated and
			// the event queued only for the current room.
			int slot = sumCountsUntil(room) + actor;
			actorStates[slot] = state;
			if(loadedRoom == room){
				target.setAttr(6, actorStates[slot]);
				checkConditions(eventConditions, packKey(3, state, event), -1);
			}
		}
	}

	// Sets a flag and returns its previous value.
	private static int setFlag(int flag, int value){
		// itemAttrs holds 3 shorts per flag, and the value is truncated to a short. The event is
		// queued even when the value is unchanged.
		int offset = flag * 3;
		short previous = itemAttrs[offset];
		itemAttrs[offset] = (short)value;
		checkConditions(eventConditions, packKey(1, value, flag), -1);
		return previous;
	}

	private static void runScript(int id){
		if(id != -1){
			queueScriptGroup(indexOfScriptGroup(id));
			startNextScriptGroup();
		}
	}

	// Sets the clip rectangle to the trigger's screen area, at least 10x10 pixels.
	private static void getHotspotBounds(int index){
		scratchRect[0] = toScreenX(hotspots[index].getX());
		scratchRect[1] = toScreenY(hotspots[index].getY());
		scratchRect[2] = hotspots[index].getField(2);
		if(scratchRect[2] < 10){
			// Parses as (10 - width) >> 1, which keeps the widened area centred. For example,
			// width 4 moves x left by 3 and becomes 10.
			scratchRect[0] -= 10 - scratchRect[2] >> 1;
			scratchRect[2] = 10;
		}
		scratchRect[3] = hotspots[index].getField(3);
		if(scratchRect[3] < 10){
			scratchRect[1] -= 10 - scratchRect[3] >> 1;
			scratchRect[3] = 10;
		}
	}

	private static void toggleSwitches(int index){
		short id = hotspots[index].getAttr(1);
		int match = -1;
		int target = -1;
		for(int n = 0; n < actors.length; n++){
			if(id == actors[n].getAttr(1)){
				match = n;
				break;
			}
		}
		// Only matches 10..15 name a target. Otherwise target stays -1 and the loop below only
		// steps odd states back.
		switch(match){
			case 10:
				target = 6;
				break;
			case 11:
				target = 3;
				break;
			case 12:
				target = 4;
				break;
			case 13:
				target = 5;
				break;
			case 14:
				target = 8;
				break;
			case 15:
				target = 7;
				break;
			default:
				break;
		}
		for(int n = 0; n < actors.length; n++){
			if(actors[n].getType() == 133){
				short state = actors[n].getAttr(5);
				if(n == target){
					actors[n].setAttr(5, state + 1);
					actors[n].refresh();
				} else if(state == 1 || state == 3 || state == 5){
					actors[n].setAttr(5, state - 1);
					actors[n].refresh();
				}
			}
		}
	}

	private static void setScreenPanel(int set){
		// A set of -1 leaves the current soft keys unchanged.
		if(softKeySets != null && set != -1){
			screenPanelIds[currentIndex] = set;
			redrawScreenPanel(currentIndex);
		}
	}

	private static void redrawScreenPanel(int screen){
		if(screenPanelIds[screen] != -1){
			addRedrawFlags(screenPanelIds[screen], 1);
		}
	}

	private static void invalidateItemById(int panel, int id){
		int length = panelItemData[panel].length;
		int item = 0;
		for(int pos = 0; pos < length; pos += 8){
			if(panelItemData[panel][pos] == id){
				markItemDirty(panel, item);
				return;
			}
			item++;
		}
	}

	// Each panel item takes 8 shorts; field selects one of them.
	private static void setItemValue(int field, int panel, int item, int value){
		// Each item uses 8 shorts. For example, item 5, field 1 is position 41.
		int pos = (item << 3) + field;
		if(panelItemData[panel][pos] != value){
			panelItemData[panel][pos] = (short)value;
			// Field 2 is the flag word used by setItemFlags and setItemVisible. Writing it through
			// here replaces every flag, including the hidden bit 0x1000, before 8192 is added, so
			// callers set visibility afterwards.
			setItemFlags(panel, item, 8192, 0);
		}
	}

	private static int getItemValue(int field, int panel, int item){
		return panelItemData[panel][(item << 3) + field];
	}

	private static void setItemFlags(int panel, int item, int set, int clear){
		int pos = (item << 3) + 2;
		markItemDirty(panel, item);
		// Clear runs before set, so a bit named in both ends up set.
		panelItemData[panel][pos] &= ~(short)clear;
		panelItemData[panel][pos] |= (short)set;
	}

	private static void setItemBounds(int panel, int item, int x, int y, int width, int height){
		setItemValue(3, panel, item, x);
		setItemValue(4, panel, item, y);
		setItemValue(5, panel, item, width);
		setItemValue(6, panel, item, height);
	}

	private static void loadItemBounds(int panel, int item){
		scratchRect[0] = getItemValue(3, panel, item);
		scratchRect[1] = getItemValue(4, panel, item);
		scratchRect[2] = getItemValue(5, panel, item);
		scratchRect[3] = getItemValue(6, panel, item);
	}

	private static int panelHeight(int panel){
		// The start values lie outside the short range, so the first item always replaces them. A
		// panel with no items returns -131072.
		int top = 65536;
		int bottom = -65536;
		for(int item = 0; item < panelItemData[panel].length / 8; item++){
			int y;
			int end = (y = getItemValue(4, panel, item)) + getItemValue(6, panel, item);
			if(top > y){
				top = y;
			}
			if(bottom < end){
				bottom = end;
			}
		}
		return bottom - top;
	}

	private static void setPanelOffset(int panel, int x, int y){
		panelPositions[panel][0] = x;
		panelPositions[panel][1] = y;
	}

	private static void clearItemFlags(int panel, int item, int flags){
		panelItemData[panel][(item << 3) + 2] &= ~(short)flags;
	}

	// Flag 0x1000 marks a hidden item.
	private static void setItemVisible(int panel, int item, boolean visible){
		int pos = (item << 3) + 2;
		// Acts only when the hidden state actually changes, so unchanged items are not marked
		// dirty.
		if((panelItemData[panel][pos] & 0x1000) == 4096 && visible || (panelItemData[panel][pos] & 0x1000) != 4096 && !visible){
			markItemDirty(panel, item);
			if((panelItemData[panel][pos] & 0x1000) == 4096 && visible){
				panelItemData[panel][pos] &= ~0x1000;
				return;
			}
			panelItemData[panel][pos] |= 0x1000;
		}
	}

	// Redraws the dirty items of a panel, or those whose parent item is dirty.
	private static void drawPanel(int panel, int offsetX, int offsetY){
		boolean clipped = false;
		panelDrawX = offsetX;
		panelDrawY = offsetY;
		// Requests 1 and 2 clip to the full 176x220 screen. Request 4 uses scratchRect as set
		// earlier, for example by getHotspotBounds or loadItemBounds.
		if(hasRedrawFlags(panel, 1)){
			screenGraphics.setClip(0, 0, 176, 220);
			panelDirtyItems[panel] = -1;
		} else if(hasRedrawFlags(panel, 2)){
			screenGraphics.setClip(0, 0, 176, 220);
			panelDirtyItems[panel] = -1;
		} else if(hasRedrawFlags(panel, 4)){
			screenGraphics.setClip(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3]);
			clipped = true;
			panelDirtyItems[panel] = -1;
		}
		if(panelItemData != null){
			int length = panelItemData[panel].length;
			int clipX = 0;
			int clipY = 0;
			int clipWidth = 0;
			int clipHeight = 0;
			// The clip is captured once and restored before every item, so one drawObject cannot
			// narrow the clip for the next.
			if(clipped){
				clipX = screenGraphics.getClipX();
				clipY = screenGraphics.getClipY();
				clipWidth = screenGraphics.getClipWidth();
				clipHeight = screenGraphics.getClipHeight();
			}
			int item = 0;
			for(int pos = 0; pos < length; pos += 8){
				// Field 7 holds a parent item index, or -1 for none. A dirty parent forces its
				// children to redraw.
				if(isItemDirty(panel, item) || panelItemData[panel][pos + 7] != -1 && isItemDirty(panel, panelItemData[panel][pos + 7])){
					if(clipped){
						screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
					}
					drawObject(panel, item, clipped);
				}
				item++;
			}
		}
		// Dirty state is cleared only after every item has been considered.
		panelRedrawFlags[panel] = 0;
	}

    /**
     * Only values of alpha below 255 take the blended path: the panel is drawn off-screen, keyed and
     * copied with that alpha. Otherwise it is drawn straight to the screen with no translucency.
     */
    private static void drawBorderedBox(int x, int y, int width, int height, int alpha, int tab, int style, int unused, int borderColor, int border) {
        if (alpha < 255) {
            int left = x - border;
            int top = y - border;
            int bufferWidth = width + (border << 1);
            int bufferHeight = height + (border << 1);
            int tabShift = 0;
            // A tab (tab != -1) adds 6 pixels of height. Tabs 0 and 1 sit on top, so the box is
            // pushed down 5 pixels (tabShift).
            if (tab != -1) {
                bufferHeight += 6;
                if (tab / 2 == 0) {
                    tabShift = 5;
                }
            }
            // Height is made even so it splits into two equal halves for the stretched copy below.
            if (bufferHeight % 2 == 1) {
                bufferHeight++;
            }
            int fullHeight = bufferHeight;
            // The off-screen copy is at most 40 rows. fullHeight keeps the full height, and the missing
            // middle is filled in later by repeating one row.
            if (bufferHeight > 40) {
                height -= bufferHeight - 40;
                bufferHeight = 40;
            }
            backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
            // 0xFF00FF fills the area outside the shape and becomes fully transparent when alpha
            // is applied below.
            backGraphics.setColor(16711935);
            backGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            int k;
            if (style == 0) {
                backGraphics.setColor(0);
                backGraphics.fillRoundRect(border, border + tabShift, width, height, 10, 10);
                backGraphics.setColor(borderColor);
                for (k = 0; k < border; k++) {
                    backGraphics.drawRoundRect(border - k, (border + tabShift) - k, width + (k * 2), height + (k * 2), 10 + (k * 2), 10 + (k * 2));
                }
            } else {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, tabShift, bufferWidth, bufferHeight);
                backGraphics.setColor(borderColor);
                if (style == 1) {
                    for (k = 0; k < border; k++) {
                        backGraphics.drawLine(k, tabShift + k, bufferWidth - (k * 2), tabShift + k);
                    }
                } else {
                    for (k = 0; k < border; k++) {
                        backGraphics.drawRect(k, tabShift + k, (bufferWidth - (k * 2)) - 1, (bufferHeight - (k * 2)) - 1);
                    }
                }
            }
            if (tab != -1) {
                // Even tab numbers sit 80 pixels from the left edge and odd ones 80 pixels from
                // the right.
                uiSprites[3].drawFrame(backGraphics, tab + 5, x + (tab % 2 == 0 ? 80 : width - 80), border + (tab / 2 == 0 ? tabShift + 1 : talkBoxHeight), 0);
            }
            if (bufferWidth > 176) {
                bufferWidth = 176;
            }
            backBuffer.getRGB(pixelBuffer, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight);
            k = bufferWidth * bufferHeight;
            // Each pixel gets that alpha unless it is the key colour, which gets alpha 0.
            while (k >= 0) {
                int rgb = pixelBuffer[k] & 16777215;
                pixelBuffer[k] = (rgb == 16711935 ? 0 : alpha << 24) | rgb;
                k--;
            }
            screenGraphics.setClip(left - 1, (top - tabShift) - 1, bufferWidth + 2, fullHeight + 2);
            // The top half and bottom half are copied to their final places. The loop below
            // repeats the middle row fullHeight - bufferHeight times. For example, fullHeight = 60 with
            // bufferHeight = 40 repeats row 20 twenty times.
            screenGraphics.drawRGB(pixelBuffer, 0, bufferWidth, left, top - tabShift, bufferWidth, bufferHeight / 2, true);
            screenGraphics.drawRGB(pixelBuffer, (bufferHeight / 2) * bufferWidth, bufferWidth, left, (top - tabShift) + (fullHeight - (bufferHeight / 2)), bufferWidth, bufferHeight / 2, true);
            for (k = 0; k < fullHeight - bufferHeight; k++) {
                screenGraphics.drawRGB(pixelBuffer, (bufferHeight / 2) * bufferWidth, bufferWidth, left, ((top - tabShift) + (bufferHeight / 2)) + k, bufferWidth, 1, true);
            }
        } else {
            screenGraphics.setClip(x - border, y - border, width + (border << 1), height + (border << 1));
            screenGraphics.setColor(borderColor);
            screenGraphics.fillRoundRect(x - border, y - border, width + (border << 1), height + (border << 1), 10, 10);
            screenGraphics.setClip(x, y, width, height);
            screenGraphics.setColor(0);
            screenGraphics.fillRoundRect(x, y, width, height, 10, 10);
            if (tab != -1) {
                uiSprites[3].drawFrame(screenGraphics, tab + 5, x + (tab % 2 == 0 ? 80 : width - 80), y + (tab / 2 == 0 ? 0 : talkBoxHeight), 0);
            }
        }
    }

    private static void drawItemList(int x, int y, int width, int height, int mode) {
        int count = listLengths[activeList];
        int first = listFirstShown[activeList];
        Sprite sprite = textFonts[listItemStyles[activeList][0] & 3];
        int rowY = y;
        int drawnRows = 0;
        if (count <= 0) {
            return;
        }
        int item;
        // For modes 16 and 128, the list is centred vertically when the area is taller than (n+1)
        // glyph heights plus 5-pixel gaps.
        if ((mode == 16 || mode == 128) && height > (sprite.header[0] & 0xff) * (count + 1) + (count * 5)) {
            rowY = y + (height - (sprite.header[0] & 0xff) * (count + 1) - count * 5) / 2;
        }
        for (item = first; item < count; item++) {
            int itemX = x;
            int itemWidth = width;
            int itemHeight = height - (rowY - y);
            int flags = listItemStyles[activeList][item];
            // Items flagged 2048 are limited to 9 pixels of height. The check is repeated after
            // drawListItemBackground because that call may return new flags.
            if ((flags & 2048) == 2048 && 9 < itemHeight) {
                itemHeight = 9;
            }
            scratchRect[0] = itemX;
            scratchRect[1] = rowY;
            scratchRect[2] = itemWidth;
            scratchRect[3] = itemHeight;
            if (trackIndex == 0) {
                flags = drawListItemBackground(mode, scratchRect, flags, item);
            }
            itemX = scratchRect[0];
            itemWidth = scratchRect[2];
            if ((flags & 2048) == 2048 && 9 < itemHeight) {
                itemHeight = 9;
            }
            if (listItemTexts[activeList][item] == -1) {
                return;
            }
            byte[] block = getBlock(listItemTexts[activeList][item]);
            // The first call only measures and the second draws. If nothing fits, or fewer rows
            // draw than were measured, listLastShown steps back so it names the last item that was fully
            // shown.
            int rows = drawText(block, itemX, rowY, itemWidth, itemHeight, flags, 0, false);
            listLastShown[activeList] = item;
            drawnRows = drawText(block, itemX, rowY, itemWidth, itemHeight, flags, 0, true);
            if (rows == 0 || drawnRows != rows) {
                listLastShown[activeList] = listLastShown[activeList] - 1;
                return;
            }
            // The next row starts after rows × glyph height plus 5 pixels between rows, then an
            // 11-pixel gap in mode 32 or 5 pixels otherwise.
            rowY = ((rowY + ((textFonts[listItemStyles[activeList][0] & 3].header[0] & 0xff) * rows)) + (5 * (rows - 1))) + (mode == 32 ? 11 : 5);
        }
    }

    private static void drawBarItems(int top, int height, int mode, int x, int y, int barWidth, int end, int start) {
        // Items are laid out from last to first, moving left by 2 × (barWidth/3) each time.
        for (int item = end - 1; item >= start; item--) {
            int itemX = x;
            int itemWidth = barWidth;
            int itemHeight = height - (y - top);
            int flags = listItemStyles[activeList][item];
            scratchRect[0] = itemX;
            scratchRect[1] = y;
            scratchRect[2] = itemWidth;
            scratchRect[3] = itemHeight;
            if (trackIndex == 0) {
                flags = drawListItemBackground(mode, scratchRect, flags, item);
            }
            // Text starts past a square 1.5 × the bar height wide. For example, height 10 gives an
            // offset of 15.
            itemX = scratchRect[0] + (scratchRect[3] + (scratchRect[3] >> 1));
            itemWidth = scratchRect[2] - (scratchRect[3] + (scratchRect[3] >> 1));
            byte[] block = getBlock(listItemTexts[activeList][item]);
            int measuredRows = drawText(block, itemX, y + 1, itemWidth, itemHeight, flags, 0, false);
            listLastShown[activeList] = item;
            byte rows = (byte) textFonts[flags & 3].countLines(block, itemWidth);
            if (measuredRows == 0 || rows != measuredRows) {
                listLastShown[activeList] = listLastShown[activeList] - 1;
                return;
            }
            x -= barWidth / 3 << 1;
        }
    }

    private static void fillGradient(int x, int y, int width, int height, int color, int alphaStart, int alphaEnd) {
        int row;
        int rgb = color & 16777215;
        int pos = width * height;
        for (row = height - 1; row >= 0; row--) {
            // Alpha for a row runs linearly from alphaStart to alphaEnd:
            // alphaStart + (alphaEnd - alphaStart)(row + 1)/height. The colour stays the same.
            int argb = (((((alphaEnd - alphaStart) * (row + 1)) / height) + alphaStart) << 24) | rgb;
            for (int col = width - 1; col >= 0; col--) {
                pixelBuffer[pos--] = argb;
            }
        }
        screenGraphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
    }

    // Draws a colour gradient between two 12-bit colours; when mirrored, the colour runs back after the midpoint.
    private static void fillBlendRect(int x, int y, int width, int height, int startRgb12, int endRgb12, boolean mirrored, boolean horizontal) {
        int pos;
        int end;
        int turn;
        int span;
        int blue;
        if (horizontal) {
            pos = x;
            end = x + width;
            turn = mirrored ? pos + (width >> 1) : end;
            span = width;
        } else {
            pos = y;
            end = y + height;
            turn = mirrored ? pos + (height >> 1) : end;
            span = height;
        }
        int startColor = expandColor(startRgb12);
        int endColor = expandColor(endRgb12);
        // Equal colours get a single fill. This also skips the per-step division below.
        if (startColor == endColor) {
            screenGraphics.setClip(x, y, width, height);
            screenGraphics.setColor(startColor);
            screenGraphics.fillRect(x, y, width, height);
            return;
        }
        int startRed = (startColor >> 16) & 255;
        int startGreen = (startColor >> 8) & 255;
        int startBlue = startColor & 255;
        // Each channel steps in fixed point with 7 fraction bits. For example, 0 to 255 over 255
        // pixels gives 128 per pixel, which is +1 each step.
        int stepRed = ((((endColor >> 16) & 255) - startRed) << 7) / span;
        int stepGreen = ((((endColor >> 8) & 255) - startGreen) << 7) / span;
        int stepBlue = (((endColor & 255) - startBlue) << 7) / span;
        int red = startRed << 7;
        int green = startGreen << 7;
        for (blue = startBlue << 7; pos < end; pos++) {
            // In mirrored mode the steps reverse once past the midpoint, so the colour comes back
            // toward the start colour.
            if (pos > turn) {
                turn = end;
                stepRed = -stepRed;
                stepGreen = -stepGreen;
                stepBlue = -stepBlue;
            }
            screenGraphics.setColor((-16777216) | ((red >> 7) << 16) | ((green >> 7) << 8) | (blue >> 7));
            if (horizontal) {
                screenGraphics.fillRect(pos, y, 1, height);
            } else {
                screenGraphics.fillRect(x, pos, width, 1);
            }
            red += stepRed;
            green += stepGreen;
            blue = blue + stepBlue;
        }
    }

    // Expands a 12-bit 0xRGB colour to 24-bit 0xRRGGBB.
    private static int expandColor(int rgb12) {
        // For example, 0xABC becomes 0xAABBCC. Bits above the low 12 would spill into the result.
        int spread = ((rgb12 & ~0xf) << 8) | rgb12;
        return ((spread & ~0xff00) << 4) | (spread & ~0xff0);
    }

    private static void invalidateScreenPanels(int slot) {
        redrawScreenPanel(slot);
        if (statusPanelShown) {
            addRedrawFlags(12, 1);
        }
        if ((softKeyIconFlags & 1) != 0) {
            addRedrawFlags(10, 1);
        }
        dirtyFlags |= 1;
    }

    private static void clearList(int list) {
        // Each list holds 64 entries. Item -1 marks an empty entry and 4 is the default flag.
        for (int entry = 0; entry < 64; entry++) {
            listItemTexts[list][entry] = -1;
            listItemStyles[list][entry] = 0;
            listItemFlags[list][entry] = 4;
        }
        listLengths[list] = 0;
        // The chain rows are re-selected in the order 4, 24, 6.
        if (screenPanelIds[currentIndex] != -1) {
            invalidateItemById(screenPanelIds[currentIndex], 4);
            invalidateItemById(screenPanelIds[currentIndex], 24);
            invalidateItemById(screenPanelIds[currentIndex], 6);
        }
    }

    private static boolean moveCursor(int target, boolean wrap) {
        if (listLengths[activeList] == 0) {
            return false;
        }
        int next;
        // The top bit of stateStack is ignored. Mode 2 pages by item and bounds the move
        // differently depending on whether more items follow listLastShown.
        if ((stateStack[currentIndex] & Integer.MAX_VALUE) == 2) {
            next = clampInt(target, 0, listLastShown[activeList] + 1 < listLengths[activeList] ? listLengths[activeList] - 1 : listCursors[activeList]);
        } else {
            next = clampInt(target, 0, listLengths[activeList] - 1);
        }
        if (wrap) {
            next = wrapIndex(target, 0, listLengths[activeList] - 1);
        }
        int previous = listCursors[activeList];
        // Entries flagged 2 are skipped by repeating the same step (target - previous) until an
        // entry without flag 2 is reached.
        if (listItemFlags[activeList][next] == 2) {
            if (wrap) {
                listCursors[activeList] = wrapIndex(target + (target - previous), 0, listLengths[activeList] - 1);
            } else {
                listCursors[activeList] = clampInt(target + (target - previous), 0, listLengths[activeList] - 1);
            }
            while (listItemFlags[activeList][listCursors[activeList]] == 2) {
                if (wrap) {
                    listCursors[activeList] = wrapIndex(listCursors[activeList] + (target - previous), 0, listLengths[activeList] - 1);
                } else {
                    listCursors[activeList] = clampInt(listCursors[activeList] + (target - previous), 0, listLengths[activeList] - 1);
                }
            }
        } else {
            listCursors[activeList] = next;
        }
        boolean moved = false;
        if (previous != listCursors[activeList]) {
            if (activeList == 1) {
                dirtyFlags |= 1;
            } else if (screenPanelIds[currentIndex] != -1) {
                invalidateItemById(screenPanelIds[currentIndex], 4);
                invalidateItemById(screenPanelIds[currentIndex], 24);
                invalidateItemById(screenPanelIds[currentIndex], 6);
            }
            moved = true;
        }
        if ((stateStack[currentIndex] & Integer.MAX_VALUE) == 2) {
            listFirstShown[activeList] = listCursors[activeList];
        } else if (listCursors[activeList] < listFirstShown[activeList]) {
            listFirstShown[activeList] = listCursors[activeList];
        } else if (listCursors[activeList] > listLastShown[activeList]) {
            listFirstShown[activeList] = listCursors[activeList] - (listLastShown[activeList] - listFirstShown[activeList]);
        }
        // Returns true only when the cursor actually moved.
        return moved;
    }

    private static void addListItem(int textId, int style, int flags, int list) {
        listItemTexts[list][listLengths[list]] = (short) textId;
        listItemStyles[list][listLengths[list]] = (short) style;
        listItemFlags[list][listLengths[list]] = (short) flags;
        // Appends to the list. The list length is kept in listLengths.
        listLengths[list] = listLengths[list] + 1;
    }

    private static void placeScrollArrows(int x, int y, int height, boolean showUp, boolean showDown, short upSlot, short downSlot) {
        // Does nothing while a chain is in progress.
        if (trackIndex > 0) {
            return;
        }
        if (showUp) {
            setPosition(upSlot, x, y);
            setSlotActive(upSlot, showUp);
        } else {
            setSlotActive(upSlot, false);
        }
        if (showDown) {
            measureSprite(slotSprites[downSlot], slotAnimAt(downSlot), 0);
            // The second slot is placed at the bottom of the area, one bar height up from
            // y + height.
            setPosition(downSlot, x, (y + height) - scratchRect[3]);
            setSlotActive(downSlot, showDown);
            return;
        }
        setSlotActive(downSlot, false);
    }

    private static void buildMenuList(int menu, int style, int list) {
        clearList(list);
        resetMenuSelection(list);
        if (menu == 4) {
            listCursors[list] = trackIndex == 0 ? menuCursor : progressCounters[25];
        }
        for (int record = 0; record < menuRecords[menu].length / 4; record++) {
            // The row number goes in the high 16 bits and the record offset in the low 16. Each
            // record is 4 shorts: flags, item id, and two more.
            int key = menu << 16 | record << 2 & 0xffff;
            short flags = menuRecords[key >> 16][key & 0xffff];
            // Records with flag bit 1 are left out of the list.
            if ((flags & 1) != 1) {
                if ((flags & 2) != 2) {
                    addListItem(menuRecords[key >> 16][(key & 0xffff) + 1], style, flags, list);
                } else {
                    // Records with flag bit 2 have bits 2–5 of the params cleared (0xffc3) and bit
                    // 4 (0x10) set.
                    addListItem(menuRecords[key >> 16][(key & 0xffff) + 1], style & 0xffc3 | 0x10, flags, list);
                }
            }
        }
    }

    private static int findSelectedRecord(int menu) {
        int record = 0;
        while (record < menuRecords[menu].length / 4) {
            int rowKey = menu << 16;
            int offset = 65535 & (record << 2);
            // Only the first record whose id equals the selected item counts. Flags 4 or 8 return
            // its index, while 16, 2 or no match return -1.
            if (menuRecords[rowKey >> 16][offset + 1] == listItemTexts[activeList][listCursors[activeList]]) {
                if ((menuRecords[rowKey >> 16][offset] & 4) == 4) {
                    return record;
                }
                if ((menuRecords[rowKey >> 16][offset] & 8) == 8) {
                    return record;
                }
                if ((menuRecords[rowKey >> 16][offset] & 16) == 16) {
                    return -1;
                }
                if ((menuRecords[rowKey >> 16][offset] & 2) == 2) {
                    return -1;
                }
                break;
            }
            record++;
        }
        return -1;
    }

  // Runs one command. Bit 0x1000 of arg hands the command to runScript;
  // bit 0x2000 pops the current state once the command is done.
  private static boolean applyCommand(int command, int arg)
  {
    int i = 0;
    if ((arg & 0x1000) == 4096) {
        runScript(command);
    } else {
      switch (command)
      {
        case 46:
          saveRecord();
          queueEvent(5123, -1, 131, -1);
          break;
        case 47:
          if (isScriptRunning()) {
              fastForwardScripts();
          }
          clearFade();
          break;
        case 10:
          applySectionData(2);
          setItemVisible(12, 3, true);
          setItemVisible(12, 4, true);
          lastRoom = -2;
          queueLoadStep(44, -1);
          queueLoadStep(53, -1);
          setSceneState(currentRoom);
          restartRoomMusic = true;
          break;
        case 30:
          progressCounters[25] = chosenDifficulty;
          resetCounters();
          lastRoom = -3;
          // Bits 8 to 11 give currentChapter and the low byte gives the scene. For example, 0x0203
          // gives currentChapter 2 and scene 3.
          currentChapter = (arg & 0xFFF) >> 8;
          lastReachedChapter = -1;
          setItemVisible(12, 3, true);
          setItemVisible(12, 4, true);
          queueLoadStep(44, -1);
          queueLoadStep(16, -1);
          queueCommonLoadSteps();
          setSceneState(arg & 0xFFF & 0xFF);
          break;
        case 45:
          commandPos = stateCommandOffsets[(currentIndex + 1)];
          writeIntBigEndian(commandBuffer, commandPos, 0);

          commandPos += 4;
          switchState(8, true);
          break;
        case 58:
          setMinigameResult(true, 520);
          popState();
          minigamePhase = -1;
          break;
        case 43:
          switch (minigameType)
          {
            case 4:
            case 5:
              setMinigameResult(true, 528);
              break;
            default:
              setMinigameResult(true, 528);
          }
          break;
        case 41:
          switch (minigameType)
          {
            case 1:
              minigamePhase = 0;
              break;
            case 6:
              minigamePhase = 1;
              break;
            case 2:
              minigamePhase = 0;
              break;
            case 3:
              minigamePhase = 0;
              break;
            case 4:
            case 5:
              loadingStep = 0;
              loadingTime = 0;
              loadingFrame = 0;
              // Other minigameType values leave minigamePhase unchanged.
              minigamePhase = 99;
              break;
           }
          break;
        case 2:
          for (i = 0; i < 2; i++) 
          {
            // Entry i gets 8 when menuOffsets[i] is 1, otherwise 4.
            setMenuRecordFlags(4, i, menuOffsets[i] == 1 ? 8 : 4);
          }
          buildMenuList(4, 2560, 0);
          openMenuScreen(22, 0, false);
          break;
        case 24:

          for (i = 0; i < 11; i++)
            setMenuRecordFlags(2, i, highestChapter < i && !allUnlocked ? 1 : 4);
          buildMenuList(2, 2565, 0);
          openMenuScreen(4, 0, false);
          break;
        case 3:
          if ((i = findSelectedRecord(4)) != -1) 
          {
            // Packs row 4 (262144 is 4 << 16) in the high half and column i*4 in the low half. For
            // example, i = 2 gives 0x40008, which reads the command from menuRecords[4][10] and its
            // argument from menuRecords[4][11].
            int j = (i << 2 & 0xFFFF) + 262144;
            // Recursive call, so the entry's own 0x1000 and 0x2000 bits apply to it.
            applyCommand(menuRecords[(j >> 16)][((j & 0xFFFF) + 2)], menuRecords[(j >> 16)][((j & 0xFFFF) + 3)]);
          }
          break;
        case 14:
          popState();
          popState();
          popState();
          // falls through: rebuilds the map menu like command 13
        case 13:
          System.out.println(new StringBuffer().append("-----m_MaxMapLevel============").append(highestChapter).toString());
          if (highestChapter < 0) {
            setMenuRecordFlags(1, 0, !allUnlocked && (minigameWinFlags & 1) == 0 ? 1 : 4);
            setMenuRecordFlags(1, 2, !allUnlocked && (minigameWinFlags & 4) == 0 ? 1 : 4);
          } else {
            setMenuRecordFlags(1, 0, !allUnlocked && (minigameWinFlags & 1) == 0 ? 1 : 4);
            setMenuRecordFlags(1, 2, !allUnlocked && (minigameWinFlags & 4) == 0 ? 1 : 4);
          }
          if (highestChapter < 1) {
            setMenuRecordFlags(1, 5, !allUnlocked && (minigameWinFlags & 0x20) == 0 ? 1 : 4);
          } else {
            setMenuRecordFlags(1, 5, 4);
          }
          if (highestChapter < 2) {
            setMenuRecordFlags(1, 1, !allUnlocked && (minigameWinFlags & 2) == 0 ? 1 : 4);
          } else {
            setMenuRecordFlags(1, 1, 4);
          }
          if (highestChapter < 3) {
            setMenuRecordFlags(1, 6, !allUnlocked && (minigameWinFlags & 0x40) == 0 ? 1 : 4);
          } else {
            setMenuRecordFlags(1, 6, 4);
          }
          if (highestChapter < 6) {
            setMenuRecordFlags(1, 7, !allUnlocked && (minigameWinFlags & 0x80) == 0 ? 1 : 4);
          } else {
            setMenuRecordFlags(1, 7, 4);
          }
          if (highestChapter < 8) {
            setMenuRecordFlags(1, 3, !allUnlocked && (minigameWinFlags & 8) == 0 ? 1 : 4);
            setMenuRecordFlags(1, 8, !allUnlocked && (minigameWinFlags & 0x100) == 0 ? 1 : 4);
          } else {
            setMenuRecordFlags(1, 3, !allUnlocked && (minigameWinFlags & 8) == 0 ? 1 : 4);
            setMenuRecordFlags(1, 8, !allUnlocked && (minigameWinFlags & 0x100) == 0 ? 1 : 4);
          }
          setMenuRecordFlags(1, 4, 1);
          buildMenuList(1, 2565, 0);
          openMenuScreen(3, 0, false);
          break;
        case 4:
          copyEventTemplate(6);
          pushState(11);
          break;
        case 5:
          copyEventTemplate(7);
          pushState(11);
          break;
        case 6:
          copyEventTemplate(4);
          pushState(11);
          break;
        case 1:
          pushState(6);
          break;
        case 53:
          setItemVisible(6, 0, false);
          setSlotActive(slotHandles[21], false);
          setSlotActive(slotHandles[22], false);
          break;
        case 7:
          if (currentRoom == 1) {
              setStatusIcon(-1, 0);
          }
          copyEventTemplate(3);
          pushState(11);
          break;
        case 8:
          chosenDifficulty = (short)(arg & 0xFFF);
          if (hasSavedGame())
          {
            copyEventTemplate(9);
            pushState(11);
          }
          else
          {
            // Not halted, so the level starts through command 48, which reads the chosenDifficulty just
            // stored.
            applyCommand(48, arg);
          }
          break;
        case 9:
          copyEventTemplate(5);
          pushState(11);
          break;
        case 25:
          copyEventTemplate(10);
          pushState(11);
          break;
        case 54:
        case 55:
        case 56:
          i = 0;
          if (command == 55) {
              i = 1;
          } else if (command == 56) {
              i = 2;
          }
          lastCategory = i;
          // Arguments for the state about to be pushed go into the frame one above the current
          // index. The layout is int slot, int 0, int -1, then one zero byte, 13 bytes in all.
          commandPos = stateCommandOffsets[(currentIndex + 1)];
          writeIntBigEndian(commandBuffer, commandPos, i);

          commandPos += 4;
          writeIntBigEndian(commandBuffer, commandPos, 0);

          commandPos += 4;
          writeIntBigEndian(commandBuffer, commandPos, -1);

          commandPos += 4;
          commandBuffer[(commandPos++)] = 0;
          pushState(2);
          break;
        case 26:
          popState();
          openPageMenu(2314, 0);
          break;
        case 27:
          popState();
          openPageMenu(2831, 1);
          break;
        case 28:
          popState();
          openPageMenu(2315, 2);
          break;
        case 29:
          popState();
          copyEventTemplate(10);
          pushState(11);
          break;
        case 33:
          Sound.stop();
          musicDelay = 0;
          if (currentRoom == 1) {
              setStatusIcon(-1, 0);
          }
          copyEventTemplate(8);
          pauseScripts();
          inPauseMenu = true;
          pushState(11);
          restartRoomMusic = true;
          break;
        case 35:
          setItemValue(1, 20, 7, Sound.enabled ? 2832 : 2827);
          setItemValue(1, 20, 8, (statusWord & 0x8) == 8 ? 2832 : 2827);
          setMenuSelection(20, 0, 0);
          openMenuScreen(20, 0, false);
          break;
        case 37:
          // Each menu item in panelItemData[20] uses 8 shorts with its value at offset 1. 2832 means on
          // for item 7 (sound) and item 8 (display bit 8).
          savedSoundEnabled = Sound.enabled = panelItemData[20][(7 << 3) + 1] == 2832;
          if (panelItemData[20][(8 << 3) + 1] == 2832) {
              statusWord |= 8;
          } else {
              statusWord &= -9;
          }
          saveSection(1);
          saveRecord();
          popState();
          // Returns here, having popped already, so the trailing 0x2000 check is skipped.
          return true;
        case 38:
          // Cancelling restores the sound setting saved at the last confirm; the 0x2000 bit then
          // pops the menu.
          if (savedSoundEnabled != Sound.enabled) {
              Sound.enabled = !Sound.enabled;
          }
          arg |= 8192;
          break;
        case 39:
          i = 7 + menuCursor;
          // k is 1 when the item is currently off, meaning it is being switched on.
          int k = panelItemData[20][(i << 3 | 0x1)] != 2832 ? 1 : 0;
          addRedrawFlags(20, 1);
          setItemValue(1, 20, i, k != 0 ? 2832 : 2827);
          // Only item 7 takes effect at once. Turning sound off also stops playback and resets
          // musicDelay.
          if (i == 7) {
            if (k != 0) {
                Sound.enabled = true;
            } else {
              Sound.stop();
              musicDelay = 0;
              Sound.enabled = false;
            }
          }
          if (Sound.enabled) {
              // Plays feedback only when sound ends up enabled.
              Sound.play(72);
          }
          break;

        case 40:
          setSceneState(7);
          break;
        case 31:
          switchState(9, true);
          break;
        case 32:
          // Same 13-byte frame layout as commands 54 to 56, with slot value 3.
          commandPos = stateCommandOffsets[(currentIndex + 1)];
          writeIntBigEndian(commandBuffer, commandPos, 3);

          commandPos += 4;
          writeIntBigEndian(commandBuffer, commandPos, 0);

          commandPos += 4;
          writeIntBigEndian(commandBuffer, commandPos, -1);

          commandPos += 4;
          commandBuffer[(commandPos++)] = 0;
          pushState(3);
          break;
        case 49:
          if ((openEventCount > 0) && (getLastEventField(11) == 6) && (isScriptPaused())) {
              enqueue(13);
          }
          arg |= 8192;
          break;
        case 48:
          progressCounters[25] = chosenDifficulty;
          resetCounters();
          // Clears bit 0, the bit hasSavedGame tests, so later command 8 calls start directly.
          statusWord &= -2;
          lastRoom = -1;
          currentChapter = 0;
          lastReachedChapter = -1;
          setItemVisible(12, 3, true);
          setItemVisible(12, 4, true);
          queueLoadStep(44, -1);
          queueLoadStep(16, -1);
          queueCommonLoadSteps();
          setSceneState(2);
          break;
        case 11:
          gameThread = null;
          break;
        case 57:
          // viewerReturnPhase 2, 4 and 6 map to states 1, 3 and 5; anything else maps to 1.
          if (viewerReturnPhase == 2) 
          {
            minigamePhase = 1; break;
          }
          if (viewerReturnPhase == 4) 
          {
            minigamePhase = 3; break;
          }
          if (viewerReturnPhase == 6) 
          {
            minigamePhase = 5; break;
          }
          minigamePhase = 1;

          break;
        case 50:
          i = GameInit.isReady() ? 9 : 8;
          switchState(i, true);
          break;
        default:
          break;
      }
    }
    // Returns true only when a state was popped here or by command 37.
    if ((arg & 0x2000) == 8192) {
      popState();
      return true;
    }
    return false;
  }

  private static void saveRecord()
  {
    RecordStore store = null;
    try {
      // recordStoreNumber of 0 or less uses the plain store name. Otherwise "_0" and the number are
      // appended, so 3 gives "Spooks_03".
      String name = recordStoreNumber <= 0 ? "Spooks" : new StringBuffer().append("Spooks").append(new StringBuffer().append("_0").append(recordStoreNumber).toString()).toString();
      store = RecordStore.openRecordStore(name, true);
      store.setRecord(1, saveData, 0, sumSectionSizes(26));
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  // Unwinds the state stack down to the scene state and stores the new scene id.
  private static void setSceneState(int sceneId)
  {
    // Pops until the entry whose flag, ignoring the top bit, is 1, or until index 0. The scene id
    // is then written as the first int of the frame above it.
    while ((currentIndex > 0) && ((stateStack[currentIndex] & 0x7FFFFFFF) != 1)) {
      popState();
    }
    commandPos = stateCommandOffsets[(currentIndex + 1)];
    writeIntBigEndian(commandBuffer, commandPos, sceneId);
    commandPos += 4;
    switchState(1, false);
 
  }
  
  private static void copyShortsToBytes(short[] values, int index, int stride, int offset, int length)
  {
    // length is the byte count and stride the step in the source array. Each short is cut
    // to its low byte.
    for (length += offset; offset < length; )
    {
      saveData[offset] = (byte)values[index];
      offset++;
      
      index += stride;
    }
  }
  
  private static int writeShortsAsWords(short[] values, int index, int stride, int offset, int length)
  {
    // length counts bytes, so it covers length / 2 shorts. Returns the offset just past the
    // last word written.
    for (length += offset; offset < length; )
    {
      writeUShortLittleEndian(saveData, offset, values[index]);
      
      offset += 2;
      index += stride;
    }
    return offset;
  }
  
  private static int readWordsToShorts(short[] values, int index, int stride, int offset, int length)
  {
    for (length += offset; offset < length; )
    {
      // Values above 32767 come back as negative shorts with the same bit pattern.
      values[index] = (short) (readUShort(saveData, offset) & 0xFFFF);
      
      offset += 2;
      index += stride;
    }
    return offset;
  }
  
  // Replaces the low byte of each visited short with the next buffer byte.
  private static void readBytesToShorts(short[] values, int index, int stride, int offset, int length)
  {
    for (length += offset; offset < length; )
    {
      int lowByte = saveData[offset] & 0xFF;
      
      values[index] = (short) (values[index] & 0xFF00 | lowByte);
      
      offset++;
      index += stride;
    }
  }
  
  private static boolean hasSavedGame()
  {
    if ((statusWord & 0x1) == 1) {
      return true;
    }
    return false;
  }
  
  private static void clearDataBuffer()
  {
    // Only the header section (sectionSizes[0] bytes) is zeroed, which clears the section-present marks
    // and leaves the section data in place.
    int headerSize = sectionSizes[0];
    for (int j = 0; j < headerSize; j++) {
      saveData[j] = 0;
    }
    if (actorStates != null) {
      for (int j = 0; j < actorStates.length; j++) {
        actorStates[j] = -1;
      }
    }
  }
  
  private static void applySavedSections()
  {
    // Groups 1 to 12.
    for (int i = 1; i < 0xD; i++) {
      applySectionData(i);
    }
  }

  // Byte offset of a save section: the sizes of all sections before it.
  private static int sumSectionSizes(int section)
  {
    // For example, sectionSizes values 30, 2, 2 put section 2 at byte 32. sumSectionSizes(26) is the
    // total size of sections 0 to 25.
    int offset = 0;
    for (int j = 0; j < section; j++) {
      offset += sectionSizes[j];
    }
    return offset;
  }
  
  // Writes one save section into saveData and marks it as present in the header bytes.
  private static void saveSection(int section)
  {
    int offset = sumSectionSizes(section);
    int size = sectionSizes[section];
    if (section == 1) {
      writeUShortLittleEndian(saveData, offset, statusWord);
    } else if (section == 2) {
      writeUShortLittleEndian(saveData, offset, currentRoom);
    } else if (section == 3) {
      writeUShortLittleEndian(saveData, offset, currentChapter);
    } else if (section == 4) {
      writeUShortLittleEndian(saveData, offset, lastReachedChapter);
    } else if (section == 5) {
      writeUShortLittleEndian(saveData, offset, highestChapter);
    } else if (section == 16) {
      writeUShortLittleEndian(saveData, offset, cursorVerb);
    } else if (section == 17) {
      writeUShortLittleEndian(saveData, offset, focusedActorId);
    } else if (section == 18)
    {
      int k = getCurrentFlags();
      // When bits 4 to 23 of the flags are all clear, a fixed default value is stored instead.
      if ((k & 0xFFFFF0) == 0) {
        k = 285212720;
      }
      writeIntLittleEndian(saveData, offset, k);
    }
    else if (section == 19) {
      // viewCenterX fills the low 16 bits and viewCenterY the high 16. For example, 100 and 50 give
      // 0x00320064. A negative viewCenterX would set the high bits too.
      writeIntLittleEndian(saveData, offset, viewCenterX[viewLevel] | viewCenterY[viewLevel] << 16);
    } else if (section == 20) {
      int k = 0;
      // Bit m is set for each flag slot equal to 1, using bits 0 to 10.
      for (int m = 0; m < verbEnabled.length; m++) {
        if (verbEnabled[m] == 1) {
          k |= 1 << m;
        }
      }
      writeIntLittleEndian(saveData, offset, k);
    } else if (section == 21) 
    {
      // Only the first 4 of the 7 rows of characterViews are saved, as 32 bytes.
      for (int k = 0; k < 4; k++) {
        for (int m = 0; m < 4; m++) {
          writeUShortLittleEndian(saveData, offset, characterViews[k][m]);
          offset += 2;
        }
      }
    } else if (section == 22)
    {
      // The int cast of the long difference recovers elapsed milliseconds even though clockStart
      // holds only the low 32 bits of the clock. This holds for gaps under about 24 days, and the
      // cast happens before the division by 1000.
      playStats[0] += (int)(System.currentTimeMillis() - clockStart) / 1000;
      // Restarting the clock here means saving this section twice in a row adds the elapsed time
      // only once.
      clockStart = (int)System.currentTimeMillis();
      
      for (int k = 0; k < 5; k++) {
        writeUShortLittleEndian(saveData, offset, playStats[k]);
        offset += 2;
      }
    } else if (section == 23) {
      writeUShortLittleEndian(saveData, offset, minigameWinFlags);
    }
    else if (section == 24)
    {
      writeUShortLittleEndian(saveData, offset, roomActor.getField(12));
    }
    else
    {
      int k;
      if (section == 6)
      {
        for (int m = 0; m < progressCounters.length; m++) {
          writeUShortLittleEndian(saveData, offset, progressCounters[m]);
          offset += 2;
        }
        for (int m = 0; m < 4; m++) {
          writeUShortLittleEndian(saveData, offset, menuFlags[m]);
          offset += 2;
        }
        for (int m = 0; m < 2; m++) {
          for (int n = 0; n < 4; n++) {
            writeUShortLittleEndian(saveData, offset, menuTables[m][n]);
            offset += 2;
          }
        }
      } else if (section == 7) {
        copyShortsToBytes(menuOffsets, 0, 1, offset, size);
      } else if (section == 8) {
        copyShortsToBytes(roomTable, 0, 12, offset, size);
      } else if (section == 9) {
        copyShortsToBytes(roomTable, 1, 12, offset, size);
      } else if (section == 11) {
        // Section 11 layout: 70 bytes of low bytes from itemAttrs[2], [5], [8] and so on, then 70
        // words from itemAttrs[0], [3] and so on, then 3 words from itemAttrs[210..212]. That is
        // 216 bytes in all.
        copyShortsToBytes(itemAttrs, 2, 3, offset, 70);
        
        offset += 70;
        k = writeShortsAsWords(itemAttrs, 0, 3, offset, 140);
        
        writeShortsAsWords(itemAttrs, 210, 1, k, 6);
      } else if (section == 12) {
        for (int m = 0; m < itemDefs.length; m++) {
          // Null rows are skipped, so where later rows land depends on which rows exist.
          if (itemDefs[m] != null) {
            for (k = 0; k < itemDefs[m].length; k++) {
              writeUShortLittleEndian(saveData, offset, itemDefs[m][k]);
              offset += 2;
            }
          }
        }
      } else if (section == 14)
      {
        for (int m = 0; m < 10; m++) {
          // Each of the 10 rows gets a fixed block of 13 words (26 bytes). Word 0 is the entry
          // count, and entry n is the pair at words 2n+1 and 2n+2, so a block holds at most 6
          // pairs. For example, row 2 starts at byte offset+52.
          k = offset + m * 2 * 0xd;
          if (talkChoiceTexts[m] == null) {
            writeUShortLittleEndian(saveData, k, 0);
          } else {
            writeUShortLittleEndian(saveData, k, talkChoiceTexts[m].length);
            
            for (int n = 0; n < talkChoiceTexts[m].length; n++) {
              writeUShortLittleEndian(saveData, k + 2 * ((n << 1) + 1), talkChoiceTexts[m][n]);
              
              writeUShortLittleEndian(saveData, k + 2 * ((n << 1) + 1 + 1), talkChoiceScripts[m][n]);
            }
          }
        }
      }
      else if (section == 15)
      {
        for (int m = 0; m < 10; m++) {
          if (talkChoiceTexts[m] != null) {
            for (k = 0; k < 3; k++) {
              // Three words per row at offset + 6m + 2k. A row is written only when talkChoiceTexts[m]
              // is non-null, and the bytes of other rows are left as they were.
              writeUShortLittleEndian(saveData, offset + (m * 3 << 1) + (k << 1), talkChoiceStates[m][k]);
            }
          }
        }
      } else if (section == 25) {
        k = sumSectionSizes(25);
        int m = sumCountsUntil(currentRoom);
        for (int n = 0; n < roomActorCounts[currentRoom]; n++) {
          // saveEntry returns the next write offset, chaining the current mode's entries one after
          // another.
          k = Actor.saveEntry(k, currentRoom, n, m);
        }
      }
    }
    // Section n marks itself present at header byte n-1, so section 0 (sectionSizes[0] bytes, cleared by
    // clearDataBuffer) must be long enough to cover every section index saved.
    saveData[(section - 1)] = 1;
  }

    // Restores one saved section from saveData; sections that are flagged empty are skipped.
    private static void applySectionData(int section) {
        // Sections are numbered from 1, and byte section-1 of saveData marks whether that section
        // holds data.
        if (saveData[section - 1] == 0) {
            return;
        }
        int pos, i, j, k, l, count, tmp;
        pos = sumSectionSizes(section);
        tmp = sectionSizes[section];
        switch (section) {
            case 1:
                // Clearing all 16 bits first leaves the stored value alone as the new
                // statusWord.
                statusWord = (short) ((statusWord &= ~0xFFFF) | (short) readUShort(saveData, pos));
                break;
            case 2:
                currentRoom = (short) readUShort(saveData, pos);
                break;
            case 14:
                for (j = 0; j < 10; j++) {
                    // Each row record is 13 shorts (26 bytes): a count followed by up to six
                    // value/extra pairs, so a count above 6 would read into the next row's record.
                    l = pos + (j * 2 * 13);
                    if ((count = (short) readUShort(saveData, l)) != 0) {
                        allocRow(j, count);
                        for (i = 0; i < talkChoiceTexts[j].length; i++) {
                            talkChoiceTexts[j][i] = (short) readUShort(saveData, l + (2 * (1 + i * 2)));
                            talkChoiceScripts[j][i] = (short) readUShort(saveData, l + (2 * (1 + 1 + i * 2)));
                        }
                    }
                }
                break;
            case 15:
                // Only rows allocated by section 14 take their bits here, so section 14 must be
                // applied before this one.
                for (k = 0; k < 10; k++) {
                    if (talkChoiceTexts[k] != null) {
                        for (j = 0; j < 3; j++) {
                            talkChoiceStates[k][j] = (short) readUShort(saveData, pos + (k * 3 << 1) + j * 2);
                        }
                    }
                }
                break;
            case 3:
                currentChapter = (short) readUShort(saveData, pos);
                break;
            case 4:
                lastReachedChapter = (short) readUShort(saveData, pos);
                break;
            case 5:
                highestChapter = (short) readUShort(saveData, pos);
                break;
            case 16:
                cursorVerb = (short) readUShort(saveData, pos);
                break;
            case 17:
                focusedActorId = (short) readUShort(saveData, pos);
                break;
            case 18:
                pendingPointerFlags = readIntLittleEndian(saveData, pos);
                break;
            case 19:
                tmp = readIntLittleEndian(saveData, pos);
                // Two 16-bit halves share one int, for example 0x00030002 gives pendingPointerX 2 and
                // pendingPointerY 3; the high half keeps its sign through the arithmetic shift.
                pendingPointerX = tmp & 0xFFFF;
                pendingPointerY = tmp >> 16;
                break;
            case 20:
                k = readIntLittleEndian(saveData, pos);
                // Bits 0 to 10 map to the 11 slots, for example k = 5 sets slots 0 and 2 and
                // clears the rest.
                for (i = 0; i < verbEnabled.length; i++) {
                    verbEnabled[i] = 0;
                    if ((k & (1 << i)) != 0) {
                        verbEnabled[i] = 1;
                    }
                }
                break;
            case 21:
                // Only the first four of characterViews's seven rows are restored, 16 shorts in all.
                for (i = 0; i < 4; i++) {
                    for (j = 0; j < 4; j++) {
                        characterViews[i][j] = (short) readUShort(saveData, pos);
                        pos += 2;
                    }
                }
                break;
            case 22:
                for (i = 0; i < 5; i++) {
                    playStats[i] = (short) readUShort(saveData, pos);
                    pos += 2;
                }
                break;
            case 23:
                minigameWinFlags = (short) readUShort(saveData, pos);
                break;
            case 24:
                roomActor.setField(12, (short) readUShort(saveData, pos));
                break;
            case 6:
                // Layout is progressCounters.length shorts, then 4 frame shorts, then two rows of 4 item
                // shorts.
                for (i = 0; i < progressCounters.length; i++) {
                    progressCounters[i] = (short) readUShort(saveData, pos);
                    pos += 2;
                }
                for (i = 0; i < 4; i++) {
                    menuFlags[i] = (short) readUShort(saveData, pos);
                    pos += 2;
                }
                for (k = 0; k < 2; k++) {
                    for (i = 0; i < 4; i++) {
                        menuTables[k][i] = (short) readUShort(saveData, pos);
                        pos += 2;
                    }
                }
                break;
            case 7:
                readBytesToShorts(menuOffsets, 0, 1, pos, tmp);
                break;
            case 8:
                readBytesToShorts(roomTable, 0, 12, pos, tmp);
                break;
            case 9:
                readBytesToShorts(roomTable, 1, 12, pos, tmp);
                break;
            case 10:
                break;
            case 11:
                readBytesToShorts(itemAttrs, 2, 3, pos, 70);
                pos += 70;
                pos = readWordsToShorts(itemAttrs, 0, 3, pos, 140);
                readWordsToShorts(itemAttrs, 210, 1, pos, 3 << 1);
                break;
            case 12:
                if (itemDefs == null) {
                    break;
                }
                // Rows that are null take no bytes, so the layout depends on which rows were
                // allocated before loading.
                for (i = 0; i < itemDefs.length; i++) {
                    if (itemDefs[i] == null) {
                        continue;
                    }
                    for (j = 0; j < itemDefs[i].length; j++) {
                        itemDefs[i][j] = (short) readUShort(saveData, pos);
                        pos += 2;
                    }
                }
                break;
            case 25:
                l = sumSectionSizes(25);
                // Depends on currentRoom, so section 2 must be applied before this one.
                k = sumCountsUntil(currentRoom);
                for (i = 0; i < roomActorCounts[currentRoom]; i++) {
                    l = Actor.readState(l, currentRoom, i, k);
                }
                break;
        }
    }

    private static void resetCounters() {
        for (int i = 0; i < progressCounters.length; i++) {
            // Index 25 keeps its value through the reset.
            if (i == 25) {
                continue;
            }
            progressCounters[i] = 0;
        }
    }

    private static short[][] readShortTable(DataInputStream file, int size) {
        try {
            // The leading int is the row count; any read failure, including a negative count,
            // gives null and never a partly filled table.
            short[][] table = new short[file.readInt()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = readShortArray(file, size);
            }
            return table;
        } catch (Exception e) {
            return null;
        }
    }

    public static final int signOf(int value) {
        // Zero counts as positive: 0 gives 1, and any negative value gives -1.
        return -1 + ((value >= 0 ? 1 : 0) << 1);
    }

    // Writes num as right-aligned ASCII digits into the 8-byte list, inserting fill every fourth place.
    private static void fillDigits(int num, byte[] list, int left, char fill) {
        int val, i;
        for (i = 0; i < list.length; i++) {
            list[i] = 0;
        }
        // The list must hold 8 bytes, and a zero byte means a blank position. left is the minimum
        // number of digits kept, so zeros are written as '0' within that width.
        if (num == 0 && left == 1) {
            list[7] = '0';
            return;
        }
        val = num;
        for (i = 7; i >= 0; i--) {
            if (val <= 0 && i < (8 - left)) {
                list[i] = 0;
            } else if ((fill == 0) || ((8 - i) % 4 != 0)) {
                list[i] = (byte) ('0' + (val % 10));
                val /= 10;
            } else {
                list[i] = (byte) fill;
            }
        }
    }

    private static int computeScroll(int diff, int prev, int next, int size, int limit) {
        // With scale 1000 each call adds or subtracts 6144, and a change of direction first drops
        // the opposite speed to zero.
        limit = limit * frameDelta / 1000;
        if (isKeyHeld(prev)) {
            if (diff < 0) {
                diff = 0;
            }
            diff += 6 * 1024 * frameDelta / 1000;
        } else if (isKeyHeld(next)) {
            if (diff > 0) {
                diff = 0;
            }
            diff -= 6 * 1024 * frameDelta / 1000;
        } else {
            diff = 0;
        }
        diff = clampInt(diff, -limit, limit);
        return diff;
    }

    // Wraps an index that ran past either end of 0..max back into that range.
    private static int wrapIndex(int val, int min, int max) {
        if (val < 0) {
            // Values step back in from the far end: with max 9, -1 gives 9 and 10 gives 0.
            val = clampInt(max - (0 - (val + 1)), 0, max);
        } else if (val > max) {
            val = clampInt(0 + ((val - 1) - max), 0, max);
        }
        return val;
    }

    private static int clampInt(int val, int min, int max) {
        if (val < min) {
            val = min;
        } else if (val > max) {
            val = max;
        }
        return val;
    }

    private static long addFrameTime(long val) {
        if (val < 0) {
            val = 0;
        }
        val = val + frameDelta;
        return val;
    }

    private static void measureSprite(Sprite sprite, int flags, int frame) {
        if (flags >= 0) {
            sprite.getAnimFrameBounds(scratchRect, flags, frame, 0, 0, 0);
        } else {
            sprite.getFrameBounds(scratchRect, frame, 0, 0, 0);
        }
        // Turns the corner pair into a size, for example {4, 2, 20, 10} becomes {4, 2, 16, 8}.
        scratchRect[2] -= scratchRect[0];
        scratchRect[3] -= scratchRect[1];
    }

    private static void initSpriteCache() {
        cachedSprites = new Sprite[4];
        cachedSpriteKeys = new int[4];
        cachedSpriteRefs = new int[4];
        spriteCacheCursor = 0;
        for (int i = 0; i < 4; i++) {
            // A key of -1 marks an empty slot, so callers must never use -1 as a key.
            cachedSpriteKeys[i] = -1;
            cachedSpriteRefs[i] = 0;
        }
    }

    // Returns the cached sprite for key; otherwise loads it into an unreferenced slot,
    // or into the slot at the cursor when every slot is still referenced.
    private static Sprite acquireSprite(int key) {
        int found = -1;
        for (int i = 0; i < cachedSpriteKeys.length; i++) {
            if (key == cachedSpriteKeys[i]) {
                found = i;
                break;
            }
        }
        if (found != -1) {
            cachedSpriteRefs[found]++;
            return cachedSprites[found];
        }
        int free = -1;
        for (int i = 0; i < cachedSpriteRefs.length; i++) {
            if (cachedSpriteRefs[i] == 0) {
                free = i;
                break;
            }
        }
        if (free != -1) {
            spriteCacheCursor = (byte) free;
        }
        // The old sprite is dropped and collected before the new one loads, so both never have to
        // fit in memory at once.
        cachedSpriteKeys[spriteCacheCursor] = -1;
        if (cachedSprites[spriteCacheCursor] != null) {
            cachedSprites[spriteCacheCursor].release();
        }
        cachedSprites[spriteCacheCursor] = null;
        System.gc();
        cachedSpriteKeys[spriteCacheCursor] = key;
        cachedSprites[spriteCacheCursor] = loadSprite(key, -1, false, 1);
        cachedSpriteRefs[spriteCacheCursor]++;
        Sprite sprite = cachedSprites[spriteCacheCursor];
        // Adding 5 modulo 4 moves the cursor one slot forward, so the next eviction with every
        // slot referenced picks a different slot.
        spriteCacheCursor = (byte) ((spriteCacheCursor + 5) % 4);
        return sprite;
    }

    private static void releaseSprite(Sprite sprite) {
        int index = -1;
        // A null sprite or one not in the cache is ignored. A sprite at zero references stays
        // loaded until a later key takes its slot.
        for (int i = 0; i < cachedSpriteKeys.length && sprite != null; i++) {
            if (sprite == cachedSprites[i]) {
                index = i;
                break;
            }
        }
        if (index != -1 && cachedSpriteRefs[index] > 0) {
            cachedSpriteRefs[index]--;
        }
    }

    private static void selectProgressBar(int slot) {
        // Only two animation slots exist; values of 2 and above leave the current slot active.
        if (slot < 2) {
            progressIndex = slot;
        }
    }

    private static void initProgressBar(int rate, int ignored, int fillFrame, int mode) {
        progressBackFrame[progressIndex] = 2;
        progressFillFrame[progressIndex] = (byte) fillFrame;
        measureSprite(uiSprites[7], -1, progressBackFrame[progressIndex]);
        progressWidth[progressIndex] = scratchRect[2];
        progressHeight[progressIndex] = scratchRect[3];
        // rate must be nonzero because drawSelectedProgressBar divides by it.
        progressTotal[progressIndex] = rate;
        progressValue[progressIndex] = 0;
        // State -1 keeps the slot hidden and frozen until startProgressBar sets it to 0; it becomes
        // 2 once progress reaches rate.
        progressState[progressIndex] = -1;
        progressMode[progressIndex] = (byte) mode;
    }

    private static boolean isProgressBarFull() {
        return progressState[progressIndex] == 2;
    }

    private static void startProgressBar() {
        progressState[progressIndex] = 0;
    }

    private static void advanceProgressBar(int step) {
        if (progressState[progressIndex] > -1) {
            if (progressState[progressIndex] == 0) {
                progressValue[progressIndex] += step;
                if (progressValue[progressIndex] < 0) {
                    progressValue[progressIndex] = 0;
                }
                if (progressValue[progressIndex] >= progressTotal[progressIndex]) {
                    progressValue[progressIndex] = progressTotal[progressIndex];
                    progressState[progressIndex] = 2;
                }
            }
        }
    }

    // Draws the background frame, then the fill frame clipped to the current progress.
    private static void drawSelectedProgressBar(Graphics g, int x, int y) {
        if (progressState[progressIndex] <= -1) {
            return;
        }
        byte type = progressMode[progressIndex];
        if ((type != 0) && (type != 1)) {
            return;
        }
        int prevX = g.getClipX();
        int prevY = g.getClipY();
        int prevW = g.getClipWidth();
        int prevH = g.getClipHeight();
        Sprite sprite = uiSprites[7];
        g.setClip(0, y, progressWidth[progressIndex], progressHeight[progressIndex]);
        sprite.drawFrame(g, progressBackFrame[progressIndex], 0, y, 0);
        if (progressMode[progressIndex] == 0) {
            // Mode 0 shrinks and mode 1 grows the fill: with width 40, rate 100 and progress 25,
            // mode 0 shows 30 pixels and mode 1 shows 10.
            g.setClip(0, y,
                    progressWidth[progressIndex]
                    - ((progressValue[progressIndex] * progressWidth[progressIndex]) / progressTotal[progressIndex]),
                    progressHeight[progressIndex]);
        } else {
            g.setClip(0, y,
                    (progressValue[progressIndex] * progressWidth[progressIndex]) / progressTotal[progressIndex],
                    progressHeight[progressIndex]);
        }
        sprite.drawFrame(g, progressFillFrame[progressIndex], 0, y, 0);
        // Restoring the saved clip keeps the caller's clip unchanged.
        g.setClip(prevX, prevY, prevW, prevH);
    }

    // Binary search on the first column of a table sorted by it.
    public static final int findRow(short[][] table, int key) {
        // Search state lives in static fields, so calls must not overlap. The key is cut to a
        // short, an empty table gives -1, and with duplicate keys any matching row may be
        // returned.
        searchTable = table;
        searchKey = (short) key;
        return searchRows(0, table.length - 1);
    }

    private static int searchRows(int l, int r) {
        if (r < l) {
            return -1;
        }
        int m = (l + r) >> 1;
        short row = searchTable[m][0];
        if (row == searchKey) {
            return m;
        }
        if (row < searchKey) {
            return searchRows(1 + m, r);
        }
        return searchRows(l, m - 1);
    }

    private static void clearPortraits(int slot) {
        int first = slot;
        int end = 1 + slot;
        // -1 resets all four slots and the panel selection together; otherwise slot must be 0 to
        // 3.
        if (slot == -1) {
            first = 0;
            end = 4;
            portraitSideMask = 0;
            talkLayoutSide = -1;
        }
        while (first < end) {
            portraitFrames[first] = -1;
            portraitCharacters[first] = -1;
            first++;
        }
    }

    private static void openTalk(int m0, int m1, int m2, int m3) {
        // Each record takes 20 bytes: a leading value 2, then m0 to m3, all big-endian, starting
        // at the offset of entry currentIndex + 1.
        commandPos = stateCommandOffsets[1 + currentIndex];
        writeIntBigEndian(commandBuffer, commandPos, 2);
        commandPos += 4;
        writeIntBigEndian(commandBuffer, commandPos, m0);
        commandPos += 4;
        writeIntBigEndian(commandBuffer, commandPos, m1);
        commandPos += 4;
        writeIntBigEndian(commandBuffer, commandPos, m2);
        commandPos += 4;
        writeIntBigEndian(commandBuffer, commandPos, m3);
        commandPos += 4;
        pushState(0);
    }

    private static int portraitHeight(int r, int c) {
        if (r < 0) {
            r = 0;
        }
        if (c < 0) {
            c = 0;
        }
        // Negative indices are raised to 0, and each c uses every third column from 5, so c = 2
        // reads column 11.
        return characterDefs[r][5 + c * 3];
    }

    // Splits the current text block into pages of at most capacity lines.
    private static void computePages(int capacity) {
        int total = talkTextId;
        if (total < 0) {
            return;
        }
        byte[] source = getBlock(pagedTextId = (short) total);
        setFontStyle(textFonts[0], 0);
        applyFontPalette(textFonts[0], 0);
        textLineCount = total = textFonts[0].countLines(source, 141);
        if (capacity == -1) {
            capacity = total;
        }
        // For example, 10 lines with capacity 4 give three pages of 4, 4 and 2. Capacity -1 puts
        // every line on one page, and talkPageLines must have room for every page.
        boolean exact = total % capacity == 0;
        int pages = (total / capacity) + (exact ? 0 : 1);
        for (int i = 0; i < pages; i++) {
            talkPageLines[i] = (byte) capacity;
        }
        if (!exact) {
            talkPageLines[pages - 1] = (byte) (total % capacity);
        }
    }

    private static void updateScrollButtons(boolean rebuild) {
        if (rebuild) {
            int scroll = 60;
            revealState = 0;
            revealedChars = 0;
            revealProgress = 0;
            pageTextStart = 0;
            // 60 shifted by 8 gives 15360, a value with 8 fraction bits.
            revealSpeed = (scroll > 0 ? scroll : 1) << 8;
        }
        // Slot 25 exists only while talkLineOffset is nonzero, and slot 26 only while canScroll holds.
        if (talkLineOffset != 0) {
            if (slotHandles[25] == -1) {
                slotHandles[25] = allocSlot(uiSprites[3], 0, 0, 0, 9, 5, 2, false, false, -1, -1, 0, 0, 2);
            }
            if (canScroll()) {
                if (slotHandles[26] == -1) {
                    slotHandles[26] = allocSlot(uiSprites[3], 0, 0, 0, 8, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
            } else {
                slotHandles[26] = freeSlot(slotHandles[26]);
            }
        } else {
            slotHandles[25] = freeSlot(slotHandles[25]);
            if (canScroll()) {
                if (slotHandles[26] == -1) {
                    slotHandles[26] = allocSlot(uiSprites[3], 0, 0, 0, 8, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
            } else {
                slotHandles[26] = freeSlot(slotHandles[26]);
            }
        }
        dirtyFlags |= 1;
    }

    private static void resetScroll() {
        textLineCount = 0;
        talkLineOffset = 0;
        talkPageIndex = 0;
        // With textLineCount at 0, canScroll stays false until computePages sets the line total.
        talkPageLines[0] = 4;
    }

    private static boolean canScroll() {
        // True while lines remain past the current page, for example talkLineOffset 4, page count 4 and
        // 10 lines in all.
        return (talkLineOffset + talkPageLines[talkPageIndex]) < textLineCount;
    }

    private static void allocRow(int slot, int total) {
        talkChoiceTexts[slot] = new short[total];
        talkChoiceScripts[slot] = new short[total];
        // talkChoiceStates holds the cursor bit, the bit mask and the number of bits set, in that order.
        talkChoiceStates[slot] = new short[3];
    }

    private static int indexOfValue(int row, int value) {
        for (int i = 0; i < talkChoiceTexts[row].length; i++) {
            if (talkChoiceTexts[row][i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static void setRowFlag(int row, int bit) {
        if (talkChoiceStates[row][1] == 0) {
            // The first bit set on an empty mask also becomes the cursor.
            talkChoiceStates[row][0] = (short) bit;
        }
        // Setting a bit that is already set leaves the count unchanged.
        if ((talkChoiceStates[row][1] & (1 << bit)) == 0) {
            talkChoiceStates[row][1] |= (1 << bit);
            talkChoiceStates[row][2]++;
        }
    }

    // Moves the row cursor to the next set bit in the given direction, wrapping around.
    private static boolean moveRowCursor(int row, int dir) {
        if (row < 0) {
            return false;
        }
        // Every position except the current one is tried, so false means no other bit is set. For
        // example, with length 5, cursor 3 and bits 1 and 3 set, moving forward lands on 1.
        for (int i = 1; i < talkChoiceTexts[row].length; i++) {
            int bit;
            if (dir == 1) {
                bit = (talkChoiceStates[row][0] + (i + talkChoiceTexts[row].length)) % talkChoiceTexts[row].length;
            } else {
                bit = (talkChoiceStates[row][0] - i + talkChoiceTexts[row].length) % talkChoiceTexts[row].length;
            }
            if ((talkChoiceStates[row][1] & (1 << bit)) != 0) {
                talkChoiceStates[row][0] = (short) bit;
                return true;
            }
        }
        return false;
    }

    /*
     * 0: start showing
     * 1: showing
     * 2: shown
     * 3: hiding
     * 4: hidden
     */







    /*
     * talkChoiceStates[menu][0]: selected item
     * talkChoiceStates[menu][1]: bit mask of visible items
     * talkChoiceStates[menu][2]: visible item count
     *
     * style 0: plain text, 1: item panels, 2: check boxes with expandable text
     */
    private static void drawMenu(int menu, int x, int y, int anchorFlags, int anchor, int style, int spacing)
    {
        // Computed before the negative-menu check, so textFonts[0] must exist even when nothing is
        // drawn. The low byte of its header[0] is taken unsigned.
        int lineHeight = textFonts[0].getLineSpacing() + (textFonts[0].header[0] & 0xff);
        if (menu < 0)
        {
            return;
        }
        int itemY = y;
        // Bit 0x20 lifts the block by its full height and bit 2 by half of it. Four items at
        // spacing 16 move up 64 or 32. The shift binds after the product.
        if ((anchorFlags & 0x20) != 0)
        {
            itemY -= talkChoiceStates[menu][2] * spacing;
        }
        else if ((anchorFlags & 2) != 0)
        {
            itemY -= talkChoiceStates[menu][2] * spacing >> 1;
        }
        int totalHeight = 0;
        if (style == 2)
        {
            for (int item = 0; item < talkChoiceTexts[menu].length; item++)
            {
                // The mask is a short, so only items 0 to 15 have a bit of their own.
                if ((talkChoiceStates[menu][1] & 1 << item) != 0)
                {
                    byte[] text = getBlock(talkChoiceTexts[menu][item]);
                    byte lines = 1;
                    if (item == talkChoiceStates[menu][0])
                    {
                        lines = (byte) textFonts[0].countLines(text, 140);
                    }
                    // Only the selected item adds its extra wrapped lines; the others count as one
                    // line, matching how they are drawn below.
                    totalHeight += lineHeight * (lines - 1) + spacing;
                }
            }
            // spread the remaining height over the visible items
            if (talkChoiceStates[menu][2] > 0)
            {
                // Uses integer division. Three visible items at spacing 12, with the selected one
                // wrapping to three 10-pixel lines, give totalHeight 56 and spacing 12 + 15/3 =
                // 17. Once totalHeight passes 71 the spacing shrinks.
                spacing += (71 - totalHeight) / talkChoiceStates[menu][2];
            }
        }
        for (int item = 0; item < talkChoiceTexts[menu].length; item++)
        {
            if ((talkChoiceStates[menu][1] & 1 << item) != 0)
            {
                switch (style)
                {
                    case 0:
                        {
                            byte[] text = getBlock(talkChoiceTexts[menu][item]);
                            setFontStyle(textFonts[0], 0);
                            textFonts[0].drawString(screenGraphics, text, x, itemY, anchor);
                            break;
                        }
                    case 1:
                        // Selected and unselected panels differ only in their last two arguments.
                        if (item != talkChoiceStates[menu][0])
                        {
                            drawBorderedBox(2 + boxShakeX, itemY, 171, 16, 220, -1, 0, 0, -2236963, 1);
                            break;
                        }
                        drawBorderedBox(2 + boxShakeX, itemY, 171, 16, 220, -1, 0, 0, -38400, 3);
                        break;
                    case 2:
                        {
                            byte[] text = getBlock(talkChoiceTexts[menu][item]);
                            byte lines = (byte) textFonts[0].countLines(text, 140);
                            if (item == talkChoiceStates[menu][0])
                            {
                                setFontStyle(textFonts[0], 0);
                            }
                            else
                            {
                                setFontStyle(textFonts[0], 16);
                            }
                            screenGraphics.setColor(16777215);
                            screenGraphics.drawRect(6, itemY, 7, 7);
                            // blinking check mark on the selected item
                            if (item == talkChoiceStates[menu][0] && System.currentTimeMillis() % 500L < 350L)
                            {
                                // The mark shows for 350 ms of every 500 ms.
                                screenGraphics.setColor(15168808);
                                screenGraphics.fillRect(8, itemY + 2, 4, 4);
                            }
                            if (item == talkChoiceStates[menu][0])
                            {
                                // dimItemText is set only around this call and cleared right after,
                                // so later text draws undimmed.
                                dimItemText = false;
                                drawTextLines(textFonts[0], screenGraphics, text, x, itemY, anchor, 0, lines, lines);
                            }
                            else
                            {
                                dimItemText = true;
                                drawTextLines(textFonts[0], screenGraphics, text, x, itemY, anchor, 0, 1, 1);
                            }
                            dimItemText = false;
                            // Unselected items are drawn collapsed to one line, marked "+" when
                            // they hold more. lines is reset so the advance below adds nothing. A
                            // selected multi-line item gets "-".
                            if (item != talkChoiceStates[menu][0])
                            {
                                if (lines > 1)
                                {
                                    textFonts[0].drawString(screenGraphics, "+".getBytes(), 167, itemY, anchor);
                                }
                                lines = 1;
                            }
                            else if (lines > 1)
                            {
                                textFonts[0].drawString(screenGraphics, "-".getBytes(), 167, itemY, anchor);
                            }
                            itemY += lineHeight * (lines - 1);
                            break;
                        }
                    default:
                        break;
                }
                itemY += spacing;
            }
        }
    }

    private static void setInnerRect(int x, int y, int width, int height)
    {
        innerX = x;
        innerY = y;
        innerWidth = width;
        innerHeight = height;
    }

    private static void setViewport(int unusedX, int y, int unusedWidth, int height)
    {
        // x and width are ignored: the viewport always spans the full 176-pixel width from x 0.
        viewportX = 0;
        viewportY = y;
        viewportWidth = 176;
        viewportHeight = height;
        setInnerRect(0, y, 176, height);
    }

    private static boolean fireCellEvents(boolean unused1, boolean unused2)
    {
        for (int slot = 0; slot < 65; slot++)
        {
            // Slots 0 to 64 map to itemAttrs entries 4 to 68, three shorts each, and both bits of
            // 0x208 must be set. At most one event is fired per call.
            if ((itemAttrs[(slot + 3 + 1) * 3] & 0x208) == 520)
            {
                // The row index is the high byte of the entry's second short.
                int row = itemAttrs[(slot + 3 + 1) * 3 + 1] >> 8;
                short event;
                if ((event = itemDefs[row][8]) != -1 && !isScriptGroupRunning(event))
                {
                    queueScriptGroup(event);
                    startNextScriptGroup();
                    return true;
                }
            }
            else if ((itemAttrs[(slot + 3 + 1) * 3] & 0x210) == 528)
            {
                // Same as above, with bits 0x210 and column 11 in place of column 8.
                int row = itemAttrs[(slot + 3 + 1) * 3 + 1] >> 8;
                short event;
                if ((event = itemDefs[row][11]) != -1 && !isScriptGroupRunning(event))
                {
                    queueScriptGroup(event);
                    startNextScriptGroup();
                    return true;
                }
            }
        }
        return false;
    }

    private static void triggerByType(int type)
    {
        // Only the first record of the given type is used, and nothing happens while minigameFromMenu is set.
        if (spawners != null && !minigameFromMenu)
        {
            for (int i = 0; i < spawners.length; i++)
            {
                if (spawners[i].getAttr(0x07) == type)
                {
                    int findIndex = findRow(itemTable, spawners[i].getAttr(0x01));
                    // Column 5 of the found row indexes another row, whose column 0 is the item
                    // passed on.
                    runScript(itemTable[itemTable[findIndex][0x05]][0x00]);
                    break;
                }
            }
        }
    }

    private static void setMinigameResult(boolean flush, int value)
    {
        if (loadProgress > -1 && value != -1)
        {
            // The swap is skipped when loadProgress or value is -1, and the cell index is offset by
            // 4.
            setFlag(loadProgress + 4, value);
        }

        if (flush) enqueue(0x110);
    }

    private static int countGroupEntries(int mode, int group)
    {
        int count = 0;
        for (int slot = 0; slot < 65; slot++)
        {
            int base = (slot + 3 + 1) * 3;
            boolean matches;
            if (mode == 1)
            {
                // Mode 1 counts entries of the group with bits 1 and 2 clear and 0x400 set. Mode 2
                // also counts group entries with both bits of 0x402 set, and takes the mode 1 case
                // only when group is 1. Any other mode counts 0.
                matches = itemDefs[itemAttrs[base + 1] >> 8][32] == group && (0xff & itemAttrs[base] & 2) != 2
                    && (0xff & itemAttrs[base] & 1) != 1 && (0xf00 & itemAttrs[base] & 0x400) == 1024;
            }
            else if (mode == 2)
            {
                matches = itemDefs[itemAttrs[base + 1] >> 8][32] == group && (itemAttrs[base] & 0x402) == 1026
                    || itemDefs[itemAttrs[base + 1] >> 8][32] == group && (0xff & itemAttrs[base] & 2) != 2
                    && (0xff & itemAttrs[base] & 1) != 1 && (0xf00 & itemAttrs[base] & 0x400) == 1024
                    && itemDefs[itemAttrs[base + 1] >> 8][32] == 1;
            }
            else
            {
                matches = false;
            }
            if (matches)
            {
                count++;
            }
        }
        return count;
    }

    private static boolean isCellEnabled(int row, int column, int unused)
    {
        // Column c's triple starts at c*3. Only a low byte of exactly 1 counts as enabled.
        if ((itemDefs[row][column * 3] & 0xff) == 1)
        {
            return true;
        }
        return false;
    }

    private static void openList(int cursor, int slotIndex)
    {
        itemListIndex = -1;
        clearList(4);
        resetMenuSelection(4);
        activeList = 4;
        setItemFlags(screenPanelIds[slotIndex], listPanelItem(itemListKind), 2, 65535);
        // With no matches nothing is built and itemListIndex stays -1.
        if (itemListCount > 0)
        {
            itemListIndex = clampInt(cursor, 0, itemListCount - 1);
            loadItemBounds(screenPanelIds[slotIndex], 3);
            if (itemListCount > 1)
            {
                // The line sits at the vertical centre less 11 pixels; scratchRect[3] of 31 puts it
                // 10 below the top.
                placeMarkerPair(scratchRect[0] + 3, scratchRect[1] + (scratchRect[3] - 11 >> 1), scratchRect[0] + scratchRect[2] - 3, scratchRect[1] + (scratchRect[3] - 11 >> 1), 3);
            }
            int entry = itemListEntries[itemListIndex];
            int row = itemAttrs[entry * 3 + 1] >> 8;
            int panel = screenPanelIds[slotIndex];
            if (itemListKind == 0)
            {
                setItemValue(1, panel, 4, itemDefs[row][2]);
            }
            else if (itemListKind == 2)
            {
                savedFacing = itemListEntries[itemListIndex];
                setItemValue(1, panel, 4, itemDefs[row][2]);
                setItemValue(1, panel, 5, itemListIndex + 1);
                setItemValue(1, panel, 7, itemListCount);
            }
            setItemFlags(screenPanelIds[slotIndex], listPanelItem(itemListKind), 2, 65535);
            // Columns run from 12 to the last whole triple, so a 45-short row gives columns 12 to
            // 14.
            int lastColumn = itemDefs[row].length / 3 - 1;
            for (int column = 12; column <= lastColumn; column++)
            {
                if (isCellEnabled(row, column, 1))
                {
                    addListItem(itemDefs[row][column * 3 + 2], 72, 4, 4);
                }
            }
            // A negative stored cursor falls back to the first item.
            moveCursor(listCursors[activeList] < 0 ? 0 : listCursors[activeList], false);
            if (itemListVerb == 0)
            {
                clearStatusItem(-1);
                setItemValue(1, 10, 6, 3602);
            }
            else if (itemListVerb == 2)
            {
                clearStatusItem(-1);
                setItemValue(1, 10, 6, 3604);
            }
            else if (itemListVerb == 1)
            {
                countGroupEntries(itemListVerb, itemDefs[itemAttrs[itemListEntries[itemListIndex] * 3 + 1] >> 8][32]);
                clearStatusItem(-1);
                setItemValue(1, 10, 6, 3601);
            }
            else if (itemListVerb == 3)
            {
                clearStatusItem(-1);
                setItemValue(1, 10, 6, 3603);
            }
            addRedrawFlags(screenPanelIds[slotIndex], 1);
            dirtyFlags |= 1;
        }
    }

    /**
     * Type 0 lists use 7 rows, every other type 10.
     */
    private static int listPanelItem(int type)
    {
        if (type == 0)
        {
            return 7;
        }
        return 10;
    }

    private static int[] collectIndices(int mask, int group, int from, int to, boolean storeCount)
    {
        int count = 0;
        // Sized to every entry, not to the match count. Only the first count slots are meaningful
        // and the rest stay 0. If from or to lies past the entry count, nothing is collected.
        int[] indices = new int[itemAttrs.length / 3];
        if (indices.length >= to && indices.length >= from)
        {
            for (int i = from; i < to; i++)
            {
                int base = i * 3;
                if (mask == 0)
                {
                    if ((0xff & itemAttrs[base] & 4) == 4 || (0xff & itemAttrs[base] & 8) == 8)
                    {
                        // The byte cast keeps indices correct only up to 127; the ranges used here
                        // end at 70.
                        indices[count++] = (byte) i;
                    }
                }
                else if ((itemAttrs[base] & mask) == mask)
                {
                    if (group == -1)
                    {
                        indices[count++] = (byte) i;
                    }
                    else if (group == itemDefs[itemAttrs[base + 1] >> 8][14])
                    {
                        indices[count++] = (byte) i;
                    }
                }
            }
        }
        if (storeCount)
        {
            itemListCount = count;
        }
        return indices;
    }

    private static int countIndices(int mask, int group, int from, int to)
    {
        // Must apply exactly the same tests as collectIndices, since callers use this count to
        // decide whether element 0 of a collected array exists.
        int count = 0;
        if (itemAttrs.length / 3 >= to && itemAttrs.length / 3 >= from)
        {
            for (int i = from; i < to; i++)
            {
                int base = i * 3;
                if (mask == 0)
                {
                    if ((0xff & itemAttrs[base] & 4) == 4 || (0xff & itemAttrs[base] & 8) == 8)
                    {
                        count++;
                    }
                }
                else if ((itemAttrs[base] & mask) == mask)
                {
                    if (group == -1)
                    {
                        count++;
                    }
                    else if (group == itemDefs[itemAttrs[base + 1] >> 8][14])
                    {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private static int countByType(int typeId, int mask, int group)
    {
        // Type 0 covers entry 2, type 1 entry 70, and type 2 entries 4 to 68.
        if (typeId == 0) return countIndices(mask, group, 2, 3);
        else if (typeId == 1) return countIndices(mask, group, 70, 71);
        else if (typeId == 2) return countIndices(mask, group, 4, 69);
        return 0;
    }

    private static void handleCategoryBar(int slotIndex, int phase)
    {
        if (phase == 0x02)
        {
            if (categoryBarPhase == 0)
            {
                setPanelOffset(screenPanelIds[slotIndex], 0, panelHeight(screenPanelIds[slotIndex]));
                categoryBarPhase = 1;
                categoryBarSlide = 0;
                dirtyFlags |= 1;
            }
            else if (categoryBarPhase == 1)
            {
                categoryBarSlide += frameDelta;
                int fullHeight = panelHeight(screenPanelIds[slotIndex]);
                if (categoryBarSlide > 100)
                {
                    categoryBarSlide = 100;
                    categoryBarPhase = 2;
                }
                
                // The y offset shrinks linearly with progress. With a full height of 120, progress
                // 25 gives 90 and progress 100 gives 0.
                int offsetY = fullHeight - (fullHeight * categoryBarSlide / 100);
                setPanelOffset(screenPanelIds[slotIndex], panelPositions[screenPanelIds[slotIndex]][0], offsetY);
                
                
                dirtyFlags |= 1;
            }

            // This is a new if, not an else-if, so the tick that finishes the opening animation
            // already handles keys.
            if (categoryBarPhase == 2)
            {
                if (isKeyPressed(0x2040) && !categoryBarEmpty)
                {
                    int keep = listCursors[activeList];
                    int cur = 0;
                    // Steps forward past items flagged 0x10. If that runs off the end, or
                    // selectNextItem stops moving, the original selection is restored, so the cursor
                    // only rests on an item not flagged 0x10.
                    do
                    {
                        cur = listCursors[activeList];
                        selectNextItem(1);
                    }
                    while (listCursors[activeList] < listLengths[activeList] && cur != listCursors[activeList] && listItemFlags[activeList][listCursors[activeList]] == 0x10);
                    if (listCursors[activeList] >= listLengths[activeList] || cur == listCursors[activeList]) listCursors[activeList] = keep;
                    else
                    {
                        dirtyFlags |= 1;
                    }
                }
                else if (isKeyPressed(0x810) && !categoryBarEmpty)
                {
                    int keep = listCursors[activeList];
                    int cur = 0;
                    // The same walk run backwards, bounded at index 0.
                    do
                    {
                        cur = listCursors[activeList];
                        selectPrevItem(1);
                    }
                    while (listCursors[activeList] >= 0 && cur != listCursors[activeList] && listItemFlags[activeList][listCursors[activeList]] == 0x10);
                    if (listCursors[activeList] < 0 || cur == listCursors[activeList]) listCursors[activeList] = keep;
                    else
                    {
                        dirtyFlags |= 1;
                    }
                }
                else if (isKeyPressed(0x60020) && !categoryBarEmpty)
                {
                    int find = findSelectedRecord(0x10);
                    if (find != -1)
                    {
                        // Puts row 0x10 in the high half and find*4 in the low half, so each entry
                        // spans four shorts. For example, find 1 reads menuRecords[16][6] and
                        // menuRecords[16][7].
                        int index = ((find << 2) & 0x0000ffff) | (0x00100000);
                        applyCommand(menuRecords[index >> 16][(index & 0x0000ffff) + 2], menuRecords[index >> 16][(index & 0x0000ffff) + 3]);
                    }
                }
                else if (isKeyPressed(0x14000))
                {
                    // Closing is not gated by categoryBarEmpty, so it stays possible when every entry is
                    // skipped.
                    categoryBarPhase = 3;
                }
            }
            else if (categoryBarPhase == 3)
            {
                // Runs the phase 1 animation in reverse until progress reaches 0, then hands over
                // to phase 4.
                categoryBarSlide -= frameDelta;

                int fullHeight = panelHeight(screenPanelIds[slotIndex]);
                if (categoryBarSlide < 0)
                {
                    categoryBarSlide = 0;
                    categoryBarPhase = 4;
                }
                
                int offsetY = fullHeight - (fullHeight * categoryBarSlide / 100);
                setPanelOffset(screenPanelIds[slotIndex], panelPositions[screenPanelIds[slotIndex]][0], offsetY);
                
                
                dirtyFlags |= 1;
            }
            else if (categoryBarPhase == 4)
            {
                popState();
            }

            // Scripts are held back while 0x1000 is set together with 0x200 or with 0x400.
            if ((getCurrentFlags() & (0x1000 | 0x0200)) == (0x1000 | 0x0200)
                || (getCurrentFlags() & (0x1000 | 0x0400)) == (0x1000 | 0x0400))
            {
            }
            else
            {
                runScripts(frameDelta);
            }
        }
        else if (phase == 0x03)
        {
            if ((dirtyFlags & 1) == 1)
            {
                invalidateScreenPanels(slotIndex);
                drawBackground(slotIndex, 1);

                activeList = 2;
                enqueue(20);
                drawPanel(screenPanelIds[slotIndex], 0, 0);
            }
        }
        else if (phase == 0x0)
        {
            // Skips 13 bytes after the frame offset: three 4-byte values and one byte. An offset
            // of 100 leaves commandPos at 113.
            commandPos = stateCommandOffsets[currentIndex];
            commandPos += 4;
            commandPos += 4;

            commandPos += 4;
            commandPos += 1;


            categoryBarEmpty = false;

            if (canPauseScripts()) startScriptWait(6, 0);
            setScreenPanel(2);

            categoryBarPhase = 0;

            if (inPauseMenu) pauseMenuDrawn = false;
        }
        else if (phase == 0x01)
        {
            if (isScriptPaused()) enqueue(13);
            clearList(2);
            resetMenuSelection(2);
            lastCategory = -1;

            categoryBarItems = null;
            if (inPauseMenu) pauseMenuDrawn = true;
        }
        else if (phase == 0x05)
        {
            // Grid row 0x10, columns 0 to 2, hold one entry per type. 0x04 marks an entry
            // selectable, and 0x10 makes the key walk skip it.
            if (countByType(0, 0, -1) > 0)
            {
                categoryBarItems = collectIndices(0, -1, 2, 3, false);

                // countByType(0, 0, -1) above applies the same test as this collect call, so
                // element 0 is filled whenever this branch runs.
                int index = categoryBarItems[0] * 3;
                int targetRow = itemAttrs[index + 1] >> 0x08;
                int sum = 0;
                // Type 0 is selectable only if its row has at least one enabled column from 12
                // upward.
                for (int i = itemDefs[targetRow].length / 3 - 1; i >= 0x0c; i--)
                {
                    if (isCellEnabled(targetRow, i, 1)) sum++;
                }

                if (sum > 0)
                {
                    setMenuRecordFlags(0x10, 0, 0x04);
                }
                else
                {
                    setMenuRecordFlags(0x10, 0, 0x10);
                }
            }
            else
            {
                setMenuRecordFlags(0x10, 0, 0x10);
            }

            if (countByType(1, 0, -1) > 0)
            {
                setMenuRecordFlags(0x10, 1, 0x04);
            }
            else
            {
                setMenuRecordFlags(0x10, 1, 0x10);
            }
            if (countByType(2, 0, -1) > 0)
            {
                setMenuRecordFlags(0x10, 2, 0x04);
            }
            else
            {
                setMenuRecordFlags(0x10, 2, 0x10);
            }
            // When all three are skipped, the navigation and confirm keys are ignored.
            categoryBarEmpty = getMenuRecordFlags(0x10, 0) == 0x10
                && getMenuRecordFlags(0x10, 1) == 0x10
                && getMenuRecordFlags(0x10, 2) == 0x10;

            activeList = 2;
            buildMenuList(0x10, 0xa05, 2);
            if (!categoryBarEmpty)
            {
                if (getMenuRecordFlags(0x10, 0) == 0x04)
                    listCursors[activeList] = 0;
                else if (getMenuRecordFlags(0x10, 1) == 0x04)
                    listCursors[activeList] = 1;
                else if (getMenuRecordFlags(0x10, 2) == 0x04)
                    listCursors[activeList] = 2;
            }

            // A forced slot overrides the first selectable choice, even when that slot is flagged
            // 0x10.
            if (lastCategory > -1) listCursors[activeList] = lastCategory;
            setItemValue(1, 10, 6, 4360);
            if (currentRoom == 1)
            {
                setStatusIcon(-1, 0);
            }
            // The frame is pushed here and popped on phase 0x04 under the same mask test. Both
            // tests must stay identical or pushes and pops stop pairing.
            if ((getCurrentStateMask() & 0x100400) != 0x100400)
            {
                // Coordinates go out in 8.8 fixed point. The shift binds after the sums, so x =
                // (viewCenterX - viewWidth/2 + viewportWidth/2) << 8. viewportHeight - (viewportHeight >> 1) rounds the half up,
                // e.g. viewportHeight 205 gives 103.
                pushFrame(viewCenterX[viewLevel] - (viewWidth[viewLevel] >> 1) + (viewportWidth >> 1) << 8,
                    viewCenterY[viewLevel] - (viewHeight[viewLevel] >> 1) + (viewportHeight - (viewportHeight >> 1)) << 8,
                    getCurrentFlags(), 0, roomWidth, 24, 220, 0);
            }
        }
        else if (phase == 0x04)
        {
            if ((getCurrentStateMask() & 0x100400) != 0x100400)
            {
                popFrame(false, true);
            }
        }
    }

    private static void showSplashImage(int spriteId, int mode, int startPhase)
    {
        splashSprite = loadSprite(spriteId, 0, true, 0);
        measureSprite(splashSprite, 0, 0);
        // 0x58 and 0x6e are 88 and 110, and the dialog is centred on that point. Bounds of 120 by
        // 60 give a top-left of (28, 80).
        allocSlot(splashSprite, 0, 0x58 - (scratchRect[2] >> 1), 0x6e - (scratchRect[3] >> 1), 0, 0x05, 0x03, false, false, -1, -1, 0x0102, 0, 0x02);

        // Resets loadStepCount so the next queued entries start at index 0.
        splashElapsed = 0;
        loadStepCount = 0;
        splashStage = (byte) startPhase;
    }

    private static void queueLoadStep(int opcode, int arg)
    {
        // The opcode passes through a byte, so values above 127 would turn negative; every opcode
        // queued here is at most 54. loadStepCount is not checked, so both arrays must hold every entry
        // queued since showSplashImage reset it.
        loadStepQueue[loadStepCount] = (byte) opcode;
        loadStepArgs[loadStepCount] = arg;
        loadStepCount++;
    }

    private static void queueCommonLoadSteps()
    {
        queueLoadStep(23, -1);
        queueLoadStep(53, -1);
        queueLoadStep(42, -1);
        queueLoadStep(43, -1);
        queueLoadStep(40, -1);
        queueLoadStep(52, -1);
    }

    private static void queueStartupLoad()
    {
        // Queues 23 entries plus one per value read from resource 102, appending after whatever is
        // already queued.
        queueLoadStep(22, -1);
        queueLoadStep(9, -1);

        queueLoadStep(45, 1);
        queueLoadStep(45, 2);
        queueLoadStep(45, 4);

        queueLoadStep(2, 7);
        queueLoadStep(5, -1);
        queueLoadStep(0, -1);
        queueLoadStep(10, -1);
        queueCommonLoadSteps();
        queueLoadStep(14, -1);
        queueLoadStep(15, -1);
        
        byte[] data = loadResource(102);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

        short[] values = readShortArray(stream, 1);
        
        // packs the entry index into the high half and its value into the low half
        for (int i = 0; i < values.length; i++)
        {
            // Index 2 with value -1 packs as 0x2FFFF. The mask stops a negative short from
            // overwriting the high half.
            queueLoadStep(7, ((i << 16) | (values[i] & 0xffff)));
        }

        queueLoadStep(50, 7);
        queueLoadStep(6, -1);
        queueLoadStep(1, -1);
        queueLoadStep(51, -1);
        queueLoadStep(8, -1);
        queueLoadStep(49, -1);

        loadQueueKind = 0;
    }

    private static void queueRoomLoad(int index)
    {
        // Level records are 12 shorts wide, so index 2 starts at offset 24.
        int offset = index * 12;
        short size = roomTable[offset + 0x03];
        short flag = roomTable[offset + 0x05];
        short flag2 = roomTable[offset + 0x04];
        roomActorCount = roomTable[offset + 0x0a];

        if (lastRoom > -1)
        {
            // Queues 28 entries plus roomActorCount, and one more when lastRoom is not negative.
            queueLoadStep(44, -1);
        }

        queueLoadStep(4, -1);
        queueLoadStep(53, -1);
        queueLoadStep(2, 17);
        queueLoadStep(38, 0);
        queueLoadStep(24, flag);
        // The same size goes to every opcode from 25 to 37.
        queueLoadStep(25, size);
        queueLoadStep(26, size);
        queueLoadStep(27, size);
        queueLoadStep(28, size);
        queueLoadStep(29, size);
        queueLoadStep(30, size);
        queueLoadStep(31, size);
        queueLoadStep(32, size);
        queueLoadStep(33, size);
        queueLoadStep(34, size);
        queueLoadStep(35, size);
        queueLoadStep(36, size);
        queueLoadStep(37, size);
        
        for (int i = 0; i < roomActorCount; i++)
        {
            queueLoadStep(20, i);
        }
        queueLoadStep(21, -1);

        queueLoadStep(41, flag2);
        queueLoadStep(50, 17);

        // Only the high byte of column 7 is passed.
        queueLoadStep(47, roomTable[offset + 0x07] >> 8);

        queueLoadStep(38, 0);
        queueLoadStep(18, -1);
        queueLoadStep(19, -1);
        queueLoadStep(54, -1);
        queueLoadStep(3, -1);
        queueLoadStep(12, -1);

        loadQueueKind = 1;
    }

    private static void releaseIconSprite(int slotIndex)
    {
        // An empty slot is simply cleared again.
        if (iconSprites[slotIndex] != null) iconSprites[slotIndex].release();
        iconSprites[slotIndex] = null;
    }

    /**
     * Kind 2 runs the step at loadStepIndex from loadStepQueue and loadStepArgs, then advances. Kind 0
     * rewinds to step 0, kind 1 sets idleCheckEnabled, and kind 3 draws the loading screen. Kind 4 frees
     * the sprite held in slotHandles[3], and kind 5 clears suspended and active.
     */
    private static void loadingScreen(int slot, int kind)
    {
        if (kind == 2) {
            // While a message is pending, the step is neither run nor advanced.
            if (isFadeRunning()) return;

            final short stepId = loadStepQueue[loadStepIndex];
            final int stepArg = loadStepArgs[loadStepIndex];

            switch (stepId) {
                case 1:
                    slotHandles[23]=spawnMarker(3);
                    slotHandles[24]=spawnMarker(1);
                    slotHandles[19]=spawnMarker(10);
                    slotHandles[20]=spawnMarker(11);
                    slotHandles[21]=spawnMarker(12);
                    slotHandles[22]=spawnMarker(13);
                    slotHandles[17]=spawnMarker(2);
                    slotHandles[18]=spawnMarker(0);
                    slotHandles[14]=spawnMarker(7);
                    slotHandles[13]=spawnMarker(6);
                    slotHandles[16]=spawnMarker(15);
                    slotHandles[15]=spawnMarker(14);
                    pointerSlots=new short[5][6];
                    starColor=new int[5];
                    pointerMaxX=new int[5];
                    pointerMinY=new int[5];
                    pointerMaxY=new int[5];
                    pointerX=new int[5];
                    pointerY=new int[5];
                    starSpeed=new int[5];
                    pointerFlags=new int[5];
                    for (int i=0;i<5;i++)
                    {
                        for (int j=0;j<6;j++) pointerSlots[i][j]=-1;
                        pointerFlags[i]=0;
                    }
                    pointerFrame=-1;
                    break;
                case 2:
                    preloadBar(stepArg);
                    break;
                case 3:
                    clearBarCache();
                    break;
                case 4:
                    for(int i=0; i < barCache.length; ++i) {
                        preloadBar(i);
                    }
                    break;
                case 5:
                    initFonts();
                    break;
                case 6:
                    hoverCursorFlags=1;slotClipRect[0]=0;slotClipRect[1]=24;slotClipRect[2]=176;slotClipRect[3]=160;dialogState=(statusWord & 8)==8?19:3;break;
                case 7:
                    // upper 16 bits: target slot, lower 16 bits: sprite id
                    uiSprites[stepArg>>16]=loadSprite(stepArg&0xFFFF,-1,true,0);
                    break;
                case 8:
                    Sound.stopAllExceptPolyphonic();

                    preloadBar(8);
                    // This prepares sounds 59 through 96, 38 in all, after block 8 is loaded.
                    // Block 8's frame table is dropped once they are prepared.
                    for(int i = 59; i <= 96; ++i) {
                        Sound.prepare(i);
                    }

                    barCache[8]=null;
                    break;
                case 9:
                    allocateChunks();
                    break;
                case 10: {
                    byte[] data=loadResource(41);
                    DataInputStream stream;
                    // All tables are read in sequence from one stream, so this order must match
                    // the layout of resource 41.
                    softKeySets=readShortTable(stream=new DataInputStream(new ByteArrayInputStream(data)),3);
                    panelItemData=readShortTable(stream,8);
                    eventTemplates=readShortArray(stream,14);
                    menuRecords=readShortTable(stream,4);
                    softKeyTexts=readShortArray(stream,3);
                    break;
                }
                case 11: {
                    // This uses the same packing as step 7. An occupied slot is kept, so repeating
                    // the step does not reload the sprite.
                    int iconSlot=stepArg>>16;int spriteId=stepArg&0xFFFF;
                    if(iconSprites[iconSlot]==null) iconSprites[iconSlot]=loadSprite(spriteId,0,true,0);
                    break;
                }
                case 12:
                    // This returns before loadStepIndex++, so this step stays current. While
                    // suspended it waits for isKeyPressed(262176) before calling endScene. For chain
                    // 14 it swaps the menu items and suspends.
                    if(loadStepsSuspended) {if(isKeyPressed(262176)) {popState();} return;}
                    if(screenPanelIds[slot]==14) {
                        setItemVisible(14, 13, true);setItemVisible(14, 12, true);
                        setItemVisible(14, 14, false);loadStepsSuspended=true;throttleFrames=true;return;
                    }
                    popState();
                    return;
                case 14: {
                    byte[] data=loadResource(47);
                    DataInputStream stream;
                    sectionSizes=readShortArray(stream=new DataInputStream(new ByteArrayInputStream(data)), 1);
                    // roomActorCounts is built by step 23, which must run earlier or this throws.
                    // actorStates gets one -1 entry per row across all levels, so roomActorCounts
                    // {3,5} gives 8 entries.
                    int n=0;for(int row=0;row< roomActorCounts.length;++row)n+= roomActorCounts[row];
                    actorStates=new int[n];for(int row=0;row< n;++row)
                    {actorStates[row]=-1;}buildOrderIndex();break;
                }
                case 15: {
                    saveData=null;RecordStore store=null;
                    try {
                        String recordStoreName = "Spooks";
                        if ( recordStoreNumber > 0 ) {
                            // A recordStoreNumber of 2 opens "Spooks_02". Zero or below uses the plain
                            // name.
                            recordStoreName += "_0" + recordStoreNumber;
                        }
                        store=RecordStore.openRecordStore(recordStoreName,true);
                        // A new store gets a freshly written buffer as record 1. An existing store
                        // is read back from record 1.
                        if (store.getNumRecords()==0) {
                            int size=sumSectionSizes(26);
                            saveData=new byte[size];clearDataBuffer();store.addRecord(saveData,0,size);
                        } else saveData=store.getRecord(1);store.closeRecordStore();
                    } catch (Exception e) {
                    }

                    // Any RMS failure is swallowed above, and applySavedSections still runs on whatever
                    // saveData holds.
                    applySavedSections();
                    break;
                }
                case 16:
                    clearDataBuffer();
                    break;
                case 18:
                    resetCounters();cursorVerb=1;
                    // A lastRoom of 0 or above clears these save entries and sets the player's
                    // value 12 to -1, so step 19 then skips its sound.
                    if(lastRoom>-1){saveSection(2);saveData[15]=0;saveData[16]=0;saveData[17]=0;saveData[18]=0;saveData[24]=0;
                        saveSection(12);roomActor.setField(12,-1);saveSection(24);}
                    // Every lastRoom except -2 restarts the stats and the clock. Slots -3 and -1
                    // also save entry 1, and only -1 resets the progress.
                    if(lastRoom!=-2){playStats[0]=0;clockStart=(int)System.currentTimeMillis();
                        playStats[1]=60+Math.abs(random.nextInt())%60;playStats[2]=60+Math.abs(random.nextInt())%60;
                        playStats[3]=60+Math.abs(random.nextInt())%60;playStats[4]=0;saveSection(22);}
                    if(lastRoom==-3||lastRoom==-1)saveSection(1);
                    // A chapter start keeps the save's Continue, so it saves its scene and chapter
                    // too, and the highest chapter and wins reached: a record written before the
                    // room's autosave then leads back here with them.
                    if(lastRoom==-3){saveSection(2);saveSection(3);saveSection(5);saveSection(23);}
                    if(lastRoom==-1){saveSection(5);saveSection(23);resetProgress();}
                    talkChoiceTexts =new short[10][];talkChoiceScripts =new short[10][];talkChoiceStates =new short[10][];
                    // Items are initialised only for modes 0 to 8. Other modes keep the fresh
                    // empty per-level tables.
                    if (currentRoom>=0&&currentRoom<9)
                    {
                        applySectionData(2);applySectionData(3);applySectionData(4);applySectionData(5);applySectionData(14);applySectionData(15);applySectionData(16);applySectionData(17);
                        applySectionData(18);applySectionData(19);applySectionData(20);applySectionData(21);applySectionData(22);applySectionData(23);applySectionData(24);applySectionData(25);
                        applySectionData(8);applySectionData(9);applySectionData(10);applySectionData(11);applySectionData(12);applySectionData(6);applySectionData(7);
                    }
                    clearPortraits(-1);setWaveMode(0);
                    break;
                case 19:
                    if(roomActor.getField(12)!=-1)
                    {Sound.prepare(roomActor.getField(12));restartRoomMusic=true;}
                    break;
                case 20: {
                    Actor actor=actors[stepArg];
                    // actorSprites is sized from spriteSlotCount only on first use. spriteSlotCount and
                    // spriteSlotIds are cleared right after.
                    if(actorSprites==null)actorSprites=new Sprite[spriteSlotCount];
                    if (actor.needsSprite()) {actorSprites[actor.spriteIndex]=actors[stepArg].createSprite( actorSprites[actor.spriteIndex],actor.getSpriteData());}
                    spriteSlotCount=0;spriteSlotIds=null;
                    break;
                }
                case 22: {
                    byte[] data=loadResource(48);
                    DataInputStream stream=new DataInputStream(new ByteArrayInputStream(data));
                    // A failed read is swallowed and leaves the earlier value of the field being
                    // assigned.
                    try {actorDefData=readIntArray(stream, 1);actorDefOffsets=readIntArray(stream, 1);
                        commandArgLengths=readByteArray(stream, 1);}catch(Exception e){}

                    byte[] offsetData=loadResource(58);
                    DataInputStream offsetStream=new DataInputStream(new ByteArrayInputStream(offsetData));

                    try {sineTable=readShortArray(offsetStream, 1);}catch(Exception e){}
                    break;
                }
                case 23: {
                    byte[] data=loadResource(42);
                    DataInputStream stream;
                    roomTable=readShortArray(stream=new DataInputStream(new ByteArrayInputStream(data)),12);
                    // The first table is read only to move the stream past it.
                    readShortTable(stream,1);levelGroups=readShortTable(stream,1);
                    int levels;
                    // roomTable holds 12 shorts per level. For example, 36 shorts give 3 levels,
                    // and roomActorCounts[1] is roomTable[22]. Field 2 of each level is read again by
                    // step 44.
                    roomActorCounts =new int[levels=roomTable.length/12];
                    for(int level=0;level< levels;level++)
                    { roomActorCounts[level]=roomTable[level*12 +10];}
                    break;
                }
                case 24:loadItemTable(stepArg);break;
                case 25:loadActors(stepArg,25);break;
                case 26:loadActors(stepArg,26);break;
                case 27:loadActors(stepArg,27);break;
                case 28:loadActors(stepArg,28);break;
                case 29:loadActors(stepArg,29);break;
                case 30:loadActors(stepArg,30);break;
                case 31:loadActors(stepArg,31);break;
                case 32:loadActors(stepArg,32);break;
                case 33:loadActors(stepArg,33);break;
                case 34:loadActors(stepArg,34);break;
                case 35:loadActors(stepArg,35);break;
                case 36:loadActors(stepArg,36);break;
                case 37:compactEntities();break;
                case 40: {
                    byte[] data=loadResource(45);
                    DataInputStream stream;
                    menuPages=readShortTable(stream=new DataInputStream(new ByteArrayInputStream(data)),4);
                    break;
                }
                case 41:loadScriptGroups(stepArg);loadedRoom=currentRoom;break;
                case 42: {
                    byte[] data = loadResource(43);
                    DataInputStream stream=new DataInputStream(new ByteArrayInputStream(data));
                    itemDefs=readShortTable(stream,3);
                    itemAttrs=readShortArray(stream,3);readShortTable(stream,1);break;
                }
                case 44:
                    if(loadQueueKind!=4) {
                        if(iconSprites[2]==null)iconSprites[2]=loadSprite(100,0,true,0);
                        setScreenPanel(14);
                        setItemValue(1, 14, 8, characterDefs[0][0]);
                        setItemValue(1, 14, 9, characterDefs[0][1]);
                        setItemValue(1, 14, 4, 0);
                        // pick one of the (text, id) pairs that follow the first 21 entries
                        int pick=21+(tickCount%((characterDefs[0].length-21)/2)<<1);
                        setItemValue(1, 14, 10, characterDefs[0][pick+1]);
                        loadingTipFrame=characterDefs[0][pick];
                        if (currentRoom!=-1) {
                            // currentRoom indexes roomTable in rows of 12. A mode of -1 passes -1
                            // instead.
                            setItemValue(1, 14, 11, roomTable[currentRoom*12 +2]);
                        } else {
                            setItemValue(1, 14, 11, -1);
                        }
                    }
                    startFade(0,0,2000,true);
                    break;
                case 45:loadPage(stepArg,-1);break;
                case 47:
                    if(stepArg!=-1) loadPage(0,stepArg);
                    break;
                case 49:
                    // This also returns without advancing loadStepIndex.
                    switchState(17,false);
                    return;
                case 50:barCache[stepArg]=null;break;
                case 51:loadPage(6,-1);break;
                case 52: {
                    byte[] data=loadResource(46);
                    DataInputStream stream=new DataInputStream(new ByteArrayInputStream(data));
                    try {characterDefs=readShortTable(stream, 1);}catch(Exception e){}
                    break;
                }
                case 53:
                    Sound.stop();musicDelay=0;
                    break;
                case 54:
                    checkConditions(eventConditions,-1L,-1);
                    break;
                default:
                    break;
            }

            // This runs after every completed step and re-enables items 6 and 5 of menu 14, which
            // kind 0 may have hidden.
            if(screenPanelIds[slot]!=-1&&screenPanelIds[slot]==14)
            {
                markItemDirty(screenPanelIds[slot],6);markItemDirty(screenPanelIds[slot],5);
            }
            loadStepIndex++;
            return;
        }
        if(kind==3){
            if(!isFadeRunning())
            {
                if(screenPanelIds[slot]!=-1) {drawPanel(screenPanelIds[slot],0,0);return;}
                if(loadQueueKind==0)
                {
                    // The screen size is fixed at 176x220. If fonts[1] is not loaded yet, only the
                    // clear is drawn.
                    paintGraphics.setColor(0);paintGraphics.setClip(0,0,176,220);
                    paintGraphics.fillRect(0, 0, 176,220);
                    if(textFonts[1]!=null) {
                        // The dialog is finished and disposed before the loading text replaces it.
                        if(splashSprite!=null) {finishGroup(findSlot(splashSprite,0));splashSprite.release();splashSprite=null;}
                        textFonts[1].drawString(paintGraphics,getBlock(3590), 88, 110, 3);
                        // progress bar: filled part follows loadStepIndex, outline follows loadStepCount
                        paintGraphics.setColor(-38400);paintGraphics.fillRect(88-loadStepIndex,191,loadStepIndex<<1,3);
                        paintGraphics.setColor(-2236963);paintGraphics.drawRect(88-loadStepCount,191,loadStepCount<<1,3);
                        return;
                    }
                }
                else if(loadQueueKind==2){drawTextId(3590,0,175,176,7,2304,false);return;}
            }
        }
        else if (kind==0) {
            Sound.stop();musicDelay=0;
            idleCheckEnabled =false;
            loadStepIndex =0;
            clearFade();
            // loadQueueKind 0 and 2 skip the menu switch. All other states show items 12 and 13 and
            // hide items 6, 5, 14 and 4 on menu 14.
            if(loadQueueKind!=0&&loadQueueKind!=2) {
                setItemVisible(14, 12, false);
                setItemVisible(14, 13, false);
                setItemVisible(14, 6, true);setItemVisible(14, 5, true);
                setItemVisible(14, 14, true);setItemVisible(14, 4, true);
                return;
            }
        }
        else {
            if (kind==1) {
                loadingTipFrame =-1;
                loadStepCount =0;
                if(loadQueueKind==4) startFade(0,0,2000,false);
                if(showIntro)
                releaseIconSprite(2);
                idleCheckEnabled =true;
                return;
            }
            if (kind == 5) {
                loadStepsSuspended=false;throttleFrames=false;return;
            }
            if (kind == 4) {
                if(slotHandles[3]!=-1)
                {
                    // The sprite is released before slotHandles[3] is replaced by the result of
                    // release.
                    releaseSprite(slotSprites[slotHandles[3]]);
                    slotHandles[3]=freeSlot(slotHandles[3]);
                }
                throttleFrames=true;
            }
        }
    }

    private static void allocateChunks() {
        chunkCache =null;
        int max=0;DataInputStream stream=null;
        try {
        for (int file=0;file<8;file++) {
            stream = openDataFile(file);
            max +=stream.readInt();stream.close();
        }} catch (Exception e){try {stream.close();} catch (Exception e2){}}
        // chunkCache must be sized here before loadChunk runs, because loadChunk indexes it
        // directly. Each of resources 0 to 7 starts with an int count: counts 10, 20 and 5 with
        // the rest 0 give 35 slots. A failing resource stops the sum early, and the table is sized
        // from what was read so far.
        chunkCache =new byte[max][][];
    }

    private static void loadPage(int page,int blockId) {
        preloadBar(page);int pagePos=0;
        // pagePos is the first position whose resourceBars entry equals page, or resourceBars.length if no
        // entry does.
        while (pagePos<resourceBars.length&&resourceBars[pagePos]!=page) {pagePos++;}
        // A blockId of 0 or more loads just that chunk. Otherwise this loads one chunk per frame
        // of that page, starting at pagePos. barCache[page] is read after preloadBar(page) and is
        // dropped only afterwards.
        if(blockId >=0) {loadChunk(blockId);} else {for (int j = 0; j < barCache[page].length; j++) {
            loadChunk(pagePos + j);
        }}
        barCache[page]=null;
    }
    private static byte[][] loadChunk(int chunk) {
        // Chunks are cached in chunkCache. Any read failure is swallowed and leaves the slot null,
        // so null is returned and the next call reads the resource again.
        if(chunkCache[chunk]==null) {

            try {
                // Resource layout: an unsigned short entry count, then each entry as a length byte
                // followed by its bytes. Example: 02, then 03 a b c, then FF 01 2C followed by 300
                // bytes gives two entries of 3 and 300 bytes. The resource id is the chunk index
                // itself.
                DataInputStream stream;final byte[][] chunks=
                        new byte[(stream=
                                new DataInputStream(new ByteArrayInputStream(loadResource(chunk))))
                                .readUnsignedShort()][];
                int j=-1;while(++j<chunks.length) {
                    int length;
                    // a length byte of 0xFF means the real length follows as an unsigned short
                    if((length=stream.readUnsignedByte())==0xFF) length=stream.readUnsignedShort();
                    stream.readFully((chunks[j]=new byte[length]));
                }chunkCache[chunk]=chunks;stream.close();
            } catch (Exception e) {
            }
        }
        return chunkCache[chunk];
    }

    private static void collectWheelVerbs()
    {
        int count=0;
        // This makes two passes, counting first and then filling. verbEnabled {0,1,1,0,1} gives
        // wheelVerbs {1,2,4}.
        for (int i=0;i<verbEnabled.length;i++) {if(verbEnabled[i]==1) count++;}
        wheelVerbs=new int[count];int j=0;
        for (int i=0;i<verbEnabled.length;i++) {if(verbEnabled[i]==1) {
            wheelVerbs[j]=i;j++;}}
    }

    /**
     * i is a position in wheelVerbs, not a slot. Three or more entries wrap around, so length 3
     * with i 0 gives prev 2 and next 1. Two entries do not wrap and use -1 for the missing side.
     * One entry or none give -1 for both.
     */
    private static void setNeighbors(int i)
    {
        if(wheelVerbs.length>2)
        {
            if(i!=0) {wheelPrevIndex=i-1;}
            else wheelPrevIndex = wheelVerbs.length - 1;
            if(i!=wheelVerbs.length-1) {wheelNextIndex=i+1;}
            else  wheelNextIndex=0;
        }
        else if(wheelVerbs.length>1)
        {
            if(i==0) {wheelPrevIndex=-1;wheelNextIndex=i+1;}
            else {wheelPrevIndex=0;wheelNextIndex=-1;}
        }
        else {wheelPrevIndex=-1;wheelNextIndex=-1;}
    }

    /**
     * This must lay rows out exactly as paintMenu does, so that a touch hits the row drawn there.
     * Rows are 13 px tall and start at y=49 minus the scroll, and shownTabFlags ends at the first
     * 0. An extra row follows an item whose id/3 is 7, unless that item is last in its category.
     */
    private static void selectTouchedDocument()
    {
        listScrollPixels=(firstVisibleRow*13);int y=49-listScrollPixels;
        for (int i=0;i<shownTabFlags.length&&shownTabFlags[i]!=0;i++) {
            int flags=shownTabFlags[i]&65535;int[] categories=null;int j;
            if(flags==1){categories=firstTabDocuments;}else{if(flags==2){categories=secondTabDocuments;}else{if(flags==4){categories=thirdTabDocuments;}}}
            if(categories!=null){for(j=0;j< categories.length;j++){
                // A touch on a shared row edge matches two rows, and the later row overwrites
                // openDocumentOffset.
                if(inRect(14,y,144,13))
                {Sound.play(72);openDocumentOffset=categories[j];viewerReturnPhase=minigamePhase;minigamePhase=7;}
                y+=13;if((categories[j])/3==7&&j+1<categories.length) {y+=13;}
            }}
        }
    }
    /**
     * Edges are inclusive, so a width of 144 covers 145 pixel columns.
     */
    private static boolean inRect(int x,int y,int width,int height){
        return viewerPointerX>=x&&viewerPointerX<=x+width&&viewerPointerY>=y&&viewerPointerY<=y+height;
    }

    /**
     * The clip keeps rows inside the list area, from y 49 to 191.
     */
    private static void paintMenu(Graphics g) { g.setClip(14,49,144,143);
        listScrollPixels=(firstVisibleRow*13);int y=49-listScrollPixels;
        for (int i=0;i<shownTabFlags.length&&shownTabFlags[i]!=0;i++){int flags=shownTabFlags[i]&65535;
            int[] categories=null;int j;if(flags==1){categories=firstTabDocuments;}else{if(flags==2){categories=secondTabDocuments;}else
            {if(flags==4){categories=thirdTabDocuments;}}}if(categories!=null){for(j=0;j< categories.length;j++){g.setColor(0xA9DAFB);
                // itemAttrs[itemId+1]>>8 selects the itemDefs row. Column 32 of that row picks
                // the icon, and column 2 picks the name text.
                g.drawRect(14, y, 144, 13);int itemId=categories[j];int kind=itemDefs[itemAttrs[itemId+1]>>8][32];int icon=-1;
                switch(kind) {case 21: icon=16;break;case 22: icon=22;break;
                    case 23: icon=36;break;case 24: icon=29;break;default: break;}
                if(icon!=-1){viewerSprite.drawFrame(g,icon,22,y+5+3,0);
                }drawTextFull(getBlock(itemDefs[itemAttrs[itemId+1]>>8][2]),33,y,144,13,2048,0,false,null,null,null,false);
                y+=13;if((categories[j])/3==7&&j+1<categories.length) {
                    drawTextFull(getBlock(6769),
                            13, y - 1, 134, 13, 2561, 0, false, null, null, null, false);
                    y+=13;}
            }}
        }
        // The full-screen clip is restored before the frame and scrollbar are drawn.
        g.setClip(0,0,176,220);
        viewerSprite.drawFrame(g,2,0,20,0);
        // scrollbar thumb position
        int thumbOffset=listRowCount>10?(108*firstVisibleRow)/(listRowCount-10):0;

        // Ten rows fit on screen. listRowCount 20 with firstVisibleRow 5 gives 108*5/10 = 54, so the
        // thumb sits at y 122. With ten rows or fewer it stays at 68.
        viewerSprite.drawFrame(g,7,159,68+thumbOffset,0);
    }


    /**
     * Sorts itemAttrs triples 4 through 68 (offsets 12..204) into three lists. Each triple is
     * tested on its kind, which is column 32 of the cell row named by the high byte of its second
     * short, and on itemAttrs[i]. The lists are kind 21 with 4 or 8, kinds 22-24 with 4 or 8, and
     * kinds 22-24 with 32. They hold itemAttrs offsets, not triple numbers.
     */
    private static void classifyItems() {
        final int start = 4 * 3;
        final int end = (4 + 64) * 3;
        documentFields = new int[14];
        firstTabDocumentCount = 0;
        secondTabDocumentCount = 0;
        thirdTabDocumentCount = 0;
        for (int i = start; i <= end; i += 3) {
            int kind = itemDefs[itemAttrs[i + 1] >> 8][32];
            int flag = itemAttrs[i];
            if ((kind == 21) && ((flag == 4) || (flag == 8))) {
                firstTabDocumentCount++;
            } else if (((kind == 22) || (kind == 23) || (kind == 24)) && ((flag == 4) || (flag == 8))) {
                secondTabDocumentCount++;
            } else if (((kind == 22) || (kind == 23) || (kind == 24)) && (flag == 32)) {
                thirdTabDocumentCount++;
            }
        }
        // The first pass only counts, so each array is sized exactly. The second pass must test
        // the same conditions in the same order or it writes past the end.
        firstTabDocuments = new int[firstTabDocumentCount];
        secondTabDocuments = new int[secondTabDocumentCount];
        thirdTabDocuments = new int[thirdTabDocumentCount];
        // The counters are reused as fill positions. After the second pass they again equal the
        // list lengths, which setCategoryState reads.
        firstTabDocumentCount = 0;
        secondTabDocumentCount = 0;
        thirdTabDocumentCount = 0;
        for (int i = start; i <= end; i += 3) {
            int kind = itemDefs[itemAttrs[i + 1] >> 8][32];
            int flag = itemAttrs[i];
            if ((kind == 21) && ((flag == 4) || (flag == 8))) {
                firstTabDocuments[(firstTabDocumentCount++)] = i;
            } else if (((kind == 22) || (kind == 23) || (kind == 24)) && ((flag == 4) || (flag == 8))) {
                secondTabDocuments[(secondTabDocumentCount++)] = i;
            } else if (((kind == 22) || (kind == 23) || (kind == 24)) && (flag == 32)) {
                thirdTabDocuments[(thirdTabDocumentCount++)] = i;
            }
        }
    }

    /**
     * Breaks text block textKey into rows of words no wider than 146 px for drawTextList and the
     * hit tests, and resets scrolling to the top. The scratch arrays hold at most 60 rows and 60
     * words per row.
     */
    private static void layoutText(int textKey, int alignment, int y,
                                   int w, int visibleRows, int h) {
        String str = new String(getBlock(textKey));

        textListX = 10;
        textListY = y;
        textListWidth = 146;
        firstVisibleRow = 0;
        listRowCount = visibleRows;
        textListFont = 0;

        int row = 0;
        int col = 0;
        int index = 0;
        int rowWidth = 0;
        int lastIndex = 0;

        String[][] wrappedRows = new String[60][];
        String[] rowWords = new String[60];


        // Each token ends at the nearer of the next space or newline. lastIndex -1 means the token
        // runs to the end of the text.
        do {
            int spacePos = str.indexOf(' ', index);
            int newlinePos = str.indexOf('\n', index);
            if ((spacePos == -1) && (newlinePos == -1)) {
                lastIndex = -1;
            } else if ((spacePos < newlinePos) || (newlinePos == -1)) {
                lastIndex = spacePos;
            } else if ((newlinePos < spacePos) || (spacePos == -1)) {
                lastIndex = newlinePos;
            }

            String token;
            if (lastIndex == -1) {
                token = str.substring(index, str.length());
            } else {
                token = str.substring(index, lastIndex);
            }
            byte[] data = token.getBytes();
            // A token's width includes one trailing space, matching the gap drawTextList leaves
            // between words.
            int tokenWidth = textFonts[0].stringWidth(data, 0, data.length - 1) + textFonts[0].getCharWidth(32);
            rowWidth += tokenWidth;
            // If the token does not fit, index stays put, so the same token starts the next row.
            if (rowWidth <= textListWidth) {
                if (!token.equals("")) {
                    rowWords[(col++)] = token;
                }
                if (lastIndex != -1) {
                    index = lastIndex + 1;
                } else {
                    index = str.length();
                }
            }
            // A row closes when it is full, when the token ended at a newline that comes before
            // the next space, or at the end of the text.
            if ((rowWidth > textListWidth) || (((newlinePos < spacePos) && (newlinePos != -1)) || (lastIndex == -1))) {
                wrappedRows[row] = new String[col];
                for (int k = 0; k < wrappedRows[row].length; k++) {
                    wrappedRows[row][k] = rowWords[k];
                }
                row++;
                col = 0;
                rowWidth = 0;
            }
        } while (index < str.length() - 1);

        wordRows = new String[row][];
        for (int k = 0; k < row; k++) {
            wordRows[k] = wrappedRows[k];
        }
    }

    /**
     * Sets viewerPointerOnLink to 1 if the touch point is over a word that one of the four ranges of the
     * active cell row marks. It walks the words with the same spacing as drawTextList, so hit
     * boxes match what is drawn.
     */
    private static void checkIfItemHit() {
        final int startX = textListX;
        final int startY = textListY;
        int tX = 0, tY = 0;
        int yOffset = textFonts[textListFont].getCharHeight(65) + 2;
        int space = textFonts[textListFont].getCharWidth(32);
        // 1-based word number counted over all rows, including rows scrolled out of view, so range
        // numbers do not depend on scrolling.
        int wordNumber = 1;
        viewerPointerOnLink = 0;
        for (int row = 0; row < wordRows.length; row++) {
            if ((row >= firstVisibleRow) && (row < firstVisibleRow + listRowCount)) {
                for (int col = 0; col < wordRows[row].length; col++) {
                    byte[] data = wordRows[row][col].getBytes();
                    int itemWidth = textFonts[textListFont].stringWidth(data, 0, data.length - 1);


                    if (inRect(startX + tX, startY + tY, itemWidth + 2, yOffset)) {
                        for (int j = 0; j < 4; j++) {
                            // Range j uses column (5+j)*3 as its start and (5+j)*3+1 as its end.
                            // An end of 0 makes it match the start number alone.
                            if ((wordNumber == itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(5 + j) * 3])
                                    || ((itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(5 + j) * 3 + 1] != 0)
                                    && (wordNumber >= itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(5 + j) * 3])
                                    && (wordNumber <= itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(5 + j) * 3 + 1]))) {
                                viewerPointerOnLink = 1;
                                break;
                            }
                        }
                        if (viewerPointerOnLink == 1) {
                            break;
                        }
                    }
                    tX += itemWidth + space;
                    wordNumber++;
                }
                if (viewerPointerOnLink == 1) {
                    break;
                }
                tX = 0;
                tY += yOffset;
            } else {
                wordNumber += wordRows[row].length;
            }
        }
    }

    /**
     * Same word walk as checkIfItemHit. The first matching word plays the click sound and returns,
     * so the scroll arrows are checked only when no word was touched.
     */
    private static void handleButtonTouch() {
        final int startX = textListX;
        final int startY = textListY;
        int tX = 0, tY = 0;
        int yOffset = textFonts[textListFont].getCharHeight(65) + 2;
        int space = textFonts[textListFont].getCharWidth(32);
        int wordNumber = 1;
        for (int row = 0; row < wordRows.length; row++) {
            if ((row >= firstVisibleRow) && (row < firstVisibleRow + listRowCount)) {
                for (int col = 0; col < wordRows[row].length; col++) {
                    byte[] byteText = wordRows[row][col].getBytes();
                    int wText = textFonts[textListFont].stringWidth(byteText, 0, byteText.length - 1);


                    if (inRect(startX + tX, startY + tY, wText + 2, yOffset)) {
                        for (int j = 0; j < 4; j++) {
                            if ((wordNumber == itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(5 + j) * 3])
                                    || ((itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(5 + j) * 3 + 1] != 0)
                                    && (wordNumber >= itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(5 + j) * 3])
                                    && (wordNumber <= itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(5 + j) * 3 + 1]))) {
                                Sound.play(72);
                                // Column (5+j)*3+2 holds the command, and columns (1+j)*3 to
                                // (1+j)*3+2 hold the button animation id, frame and part. A frame
                                // or part of -1 means no animation.
                                short command = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(5 + j) * 3 + 2];

                                short btnAnimId = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(1 + j) * 3];
                                short btnAnimFrame = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(1 + j) * 3 + 1];
                                short btnAnimPart = itemDefs[itemAttrs[openDocumentOffset + 1] >> 8][(1 + j) * 3 + 2];

                                // The command goes to touchedCommand, and column j+1 of the cell
                                // row is set to 2, only when skipping is off, the animation id is
                                // 1 and a command exists. Otherwise only the animation runs.
                                if ((barsVisible) || (btnAnimId != 1) || (command == -1)) {

                                    if ((btnAnimFrame != -1) && (btnAnimPart != -1)) {
                                        emitEvent(btnAnimFrame, btnAnimPart, 131, -1, false);
                                    }

                                } else {

                                    if ((btnAnimFrame != -1) && (btnAnimPart != -1)) {
                                        emitEvent(btnAnimFrame, btnAnimPart, 131, -1, false);
                                    }

                                    touchedCommand = command;

                                    setItemDefValue(itemAttrs[openDocumentOffset + 1] >> 8, j + 1, 2);
                                }
                                return;
                            }
                        }
                    }
                    tX += wText + space;
                    wordNumber++;
                }

                tX = 0;
                tY += yOffset;
            } else {
                wordNumber += wordRows[row].length;
            }
        }

        // Arrows exist only when there are more rows than fit. The bottom arrow is tested at
        // textListY + tY, the height of the visible rows, which is where drawTextList draws frame
        // 12. firstVisibleRow stays within 0..rows-listRowCount.
        if (wordRows.length > listRowCount) {
            if (inRect(textListX + textListWidth, textListY, 11, 8)) {
                scrollUpPressed = true;
                if (firstVisibleRow > 0) {
                    firstVisibleRow--;
                }
            } else if (inRect(textListX + textListWidth, textListY + tY, 11, 8)) {
                scrollDownPressed = true;
                if ((wordRows.length > listRowCount) && (firstVisibleRow < wordRows.length - listRowCount)) {
                    firstVisibleRow++;
                }
            }
        }
    }

    private static void drawTextList(Graphics g) {
        int originX, originY;
        {
            g.setClip(0, 0, 176, 220);
            originX = textListX;
            originY = textListY;
        }
        int x = 0, y = 0;
        int space = textFonts[textListFont].getCharWidth(32);
        int h = 2 + textFonts[textListFont].getCharHeight(65);

        // Spacing must match the hit tests: words are one space width apart and lines are font
        // height plus 2 apart.
        for (int row = firstVisibleRow; row < firstVisibleRow + listRowCount && row < wordRows.length; row++) {
            for (int col = 0; col < wordRows[row].length; col++) {
                textFonts[textListFont].setPalette(0);
                byte[] data = wordRows[row][col].getBytes();
                textFonts[textListFont].drawString(g, data, originX + x, originY + y, 20);
                x += textFonts[textListFont].stringWidth(data, 0, data.length - 1) + space;
            }
            x = 0;
            y += h;
        }
        if (wordRows.length > listRowCount) {
            {
                viewerSprite.drawFrame(g, 10, textListX + textListWidth, textListY, 0);
                viewerSprite.drawFrame(g, 12, textListX + textListWidth, textListY + y, 0);
            }
        }
    }

    /**
     * Shows list 0, 1 or 2 built by classifyItems: shownTabFlags[0] gets bit 1, 2 or 4, and
     * listRowCount gets that list's length. Any other category leaves every flag and listRowCount at 0.
     */
    private static void setCategoryState(int category) {
        firstVisibleRow = 0;

        listRowCount = 0;
        shownTabFlags = new int[4];
        for (int i = 0; i < shownTabFlags.length; i++) {
            shownTabFlags[i] = 0;
        }
        if (category == 0) {
            shownTabFlags[0] = 1;
            listRowCount += firstTabDocumentCount;
        } else if (category == 1) {
            shownTabFlags[0] = 2;
            listRowCount += secondTabDocumentCount;
        } else if (category == 2) {
            shownTabFlags[0] = 4;
            listRowCount += thirdTabDocumentCount;
        }
    }

    private static void creditsScreen(int background, int action) {
        // Action 0 sets up, 1 tears down, 2 updates once per frame and 3 draws.
        if (action == 2) {
            if (creditsAfterEnding) {
                processExitRequest();
            }
            if (!isKeyPressed(65536) && !consumeKey(5)) {
                if (isKeyHeld(1028)) {
                    // Held keys change the speed by 3328 per second (13 px/s per second) within
                    // ±8448 (33 px/s). Example: a 50 ms frame changes it by 166.
                    creditsSpeed = clampInt(creditsSpeed - (int) (3328L * frameDelta / 1000L), -8448, 8448);
                } else if (isKeyHeld(4352)) {
                    creditsSpeed = clampInt(creditsSpeed + (int) (3328L * frameDelta / 1000L), -8448, 8448);
                } else if (creditsSpeed < 5120) {
                    creditsSpeed = clampInt(creditsSpeed + (int) (3840L * frameDelta / 1000L), -8448, 5120);
                } else if (creditsSpeed > 5120) {
                    creditsSpeed = clampInt(creditsSpeed - (int) (3840L * frameDelta / 1000L), 5120, 8448);
                }
            } else if (!creditsAfterEnding) {
                applyCommand(45, 1);
            }
            // fixed-point factor (0..256) growing with the elapsed scroll time
            int factor = (int) (((long) (creditsWindowTime << 8) << 16) / 256000L >> 8);
            if (factor > 256) {
                factor = 256;
            }
            // creditsSpeed is in 1/256 pixels per second, and factor is how much of the current
            // one-second window has passed. creditsWindowMoved holds what this window has already
            // moved, so only the difference is added. Example: speed 5120 (20 px/s) at 500 ms
            // gives factor 128 and a total of 2560, i.e. 10 px so far.
            creditsScrollFixed += (int) ((long) creditsSpeed * factor >> 8) - creditsWindowMoved;
            creditsWindowMoved = (int) ((long) creditsSpeed * factor >> 8);
            // Past 1000 ms the window restarts from zero. creditsWindowMoved must reset with
            // creditsWindowTime, or the next frame would subtract a stale total.
            if (creditsWindowTime << 8 > 256000) {
                creditsWindowTime = 0;
                creditsWindowMoved = 0;
            }
            // wrap around when the text scrolls past either end
            if ((creditsScrollY = creditsScrollFixed >> 8) < creditsScrollMin) {
                creditsScrollFixed = (creditsScrollY = creditsScrollMax) << 8;
            } else if (creditsScrollY > creditsScrollMax) {
                creditsScrollFixed = (creditsScrollY = creditsScrollMin) << 8;
            }
            redrawScreenPanel(background);
            creditsWindowTime += frameDelta;
            return;
        }
        if (action == 3) {
            byte[] text = getBlock(9472);
            int lineHeight = 7 + textFonts[0].getLineSpacing();
            // While creditsScrollY is negative, the text has not reached the top and starts lower in
            // the 160 px window. After that, only the remainder within one line offsets it, and
            // firstLine skips whole lines.
            int startY = creditsScrollY < 0 ? -creditsScrollY + 24 : 24 - creditsScrollY % lineHeight;
            int firstLine = creditsScrollY < 0 ? 0 : creditsScrollY / lineHeight;
            // One extra line is drawn so a line partly visible at the bottom still shows. Example:
            // line height 9 gives 18 lines.
            int lineCount = 160 / lineHeight + 1;
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.fillRect(0, 0, 176, 220);
            drawPanel(screenPanelIds[background], 0, 0);
            // Text is clipped to the band from y 24 to 184. The 20 px fades at each edge are drawn
            // over it.
            screenGraphics.setClip(0, 24, 176, 160);
            setTextRange(0, text.length);
            drawTextLines(textFonts[0], screenGraphics, text, 88, startY, 17, firstLine, lineCount, lineCount);
            fillGradient(0, 24, 176, 20, 0, 255, 0);
            fillGradient(0, 164, 176, 20, 0, 0, 255);
            return;
        }
        if (action == 0) {
            setScreenPanel(9);
            loadPage(5, -1);
            byte[] version = midlet.getAppProperty("MIDlet-Version").getBytes();
            byte[] text = getBlock(9472);
            // put the application version in place of the first "X." in the text
            int pos = 0;
            while (pos < text.length) {
                // 88 and 46 are ASCII 'X' and '.'. The version bytes overwrite from there, and a
                // carriage return (13) right after them ends that line.
                if (text[pos] != 88 || text[pos + 1] != 46) {
                    pos++;
                    continue;
                }
                text[pos + version.length] = 13;
                for (int i = 0; i < version.length; i++) {
                    text[pos++] = version[i];
                }
                break;
            }
            int lineHeight = 7 + textFonts[0].getLineSpacing();
            int lines = 0;
            for (int i = 0; i < text.length; i++) {
                byte b = text[i];
                // Both LF and CR count as line breaks.
                if (b == 10 || b == 13) {
                    lines++;
                }
            }
            // Starting one window height (160) below makes the text rise in from the bottom.
            // creditsScrollMax lies one line past the last, so all the text leaves before wrapping to
            // creditsScrollMin.
            creditsScrollY = -160;
            creditsScrollFixed = -160 << 8;
            creditsSpeed = 5120;
            creditsScrollMin = -160;
            creditsScrollMax = (lines + 1) * lineHeight;
            creditsWindowTime = 0;
            // Drops a pending press of key 5, which the update step would otherwise take as the
            // exit request on its first frame.
            consumeKey(5);
            return;
        }
        if (action == 1) {
            chunkCache[37] = null;
            creditsAfterEnding = false;
        }
    }

    private static void copyEventTemplate(int template) {
        // Each event takes 14 shorts. This fills slot openEventCount from template number template.
        System.arraycopy(eventTemplates, template * 14, eventBuffer, openEventCount * 14, 14);
    }

    private static void setEventField(int field, int value) {
        // -1 keeps the template's value.
        if (value != -1) {
            eventBuffer[openEventCount * 14 + field] = (short) value;
        }
    }

    private static int getLastEventField(int field) {
        // Needs openEventCount > 0. Reads the slot just before openEventCount.
        return eventBuffer[(openEventCount - 1) * 14 + field];
    }

    private static boolean isDialogGrowing() {
        if (dialogHeight < dialogTargetHeight) {
            return true;
        }
        return false;
    }

    private static void resetDialogSize() {
        dialogHeight = -1;
        dialogWidth = -1;
    }

    private static void queueEvent(int id, int arg, int type, int extra) {
        emitEvent(id, arg, 131, extra, true);
    }

    private static void emitEvent(int id, int arg, int type, int extra, boolean queue) {
        // While busy, calls with queue set are stored in queuedEvents instead of building an
        // event. Calls without it always build one.
        if (isFastForwarding() && queue) {
            queuedEvents[queuedEventCount][0] = id;
            queuedEvents[queuedEventCount][1] = arg;
            queuedEvents[queuedEventCount][2] = type;
            queuedEvents[queuedEventCount++][3] = extra;
            return;
        }
        copyEventTemplate(0);
        setEventField(0, id);
        setEventField(1, arg);
        setEventField(2, type);
        setEventField(3, extra);
        setEventField(8, viewportY + 26);
        pushState(11);
    }

    /**
     * Returns the height in px of a dialog of the given width. Text width loses 1 px on each side,
     * and with an icon also the icon width plus 2. Height is the taller of the icon and title plus
     * body, then listed menu items, then 12 px.
     */
    private static int measureDialogHeight(int width, int titleText, int bodyText, int spriteIndex, int frame, int listFlag) {
        int iconHeight = 0;
        int titleHeight = 0;
        int bodyHeight = 0;
        int textWidth = width - 1 - 1;
        if (frame >= 0) {
            measureSprite(uiSprites[spriteIndex & 0x7f], frame, 0);
            textWidth -= scratchRect[2] + 2;
            measureSprite(uiSprites[3], 16, 0);
            measureSprite(uiSprites[spriteIndex & 0x7f], frame, 0);
            iconHeight = scratchRect[3];
        }
        if (titleText >= 0) {
            applyFontPalette(textFonts[0], 20);
            int lines = textFonts[0].countLines(getBlock((short) titleText), textWidth);
            // Lines of text plus 4 px padding plus spacing between lines. Example: 3 lines, 10 px
            // chars, 2 px spacing gives 30 + 4 + 4 = 38.
            titleHeight = ((lines * textFonts[0].header[0] & 0xff) + 4)
                    + (lines - 1) * textFonts[0].getLineSpacing();
        }
        if (bodyText >= 0) {
            applyFontPalette(textFonts[0], 0);
            int lines = textFonts[0].countLines(getBlock((short) bodyText), textWidth);
            bodyHeight = ((lines * textFonts[0].header[0] & 0xff) + 4)
                    + (lines - 1) * textFonts[0].getLineSpacing();
        }
        int height;
        if (iconHeight > titleHeight + bodyHeight) {
            height = iconHeight;
        } else {
            height = titleHeight + bodyHeight;
        }
        // Items are added only while the total stays within field 10 of the last event, and the
        // first one that does not fit ends the loop. Items are 5 px apart, with no gap after the
        // last.
        if (listFlag > -1) {
            height += 8;
            int font = getLastEventField(6) & 3;
            for (int i = listFirstShown[activeList]; i < listLengths[activeList]; i++) {
                int lines = textFonts[font].countLines(getBlock(listItemTexts[activeList][i]), width);
                int itemHeight = (lines * textFonts[font].header[0] & 0xff)
                        + (lines - 1) * textFonts[font].getLineSpacing();
                if (i < listLengths[activeList] - 1) {
                    itemHeight += 5;
                }
                if (height + itemHeight > getLastEventField(10)) {
                    break;
                }
                height += itemHeight;
            }
        }
        height += 12;
        // Negative totals become 0.
        return clampInt(height, 0, height);
    }

    private static boolean hasRedrawFlags(int menu, int flags) {
        // True only when every bit of flags is set, so flags 0 always gives true.
        if ((panelRedrawFlags[menu] & flags) == flags) {
            return true;
        }
        return false;
    }

    private static boolean isItemDirty(int menu, int bit) {
        if ((panelDirtyItems[menu] & 1 << bit) == 1 << bit) {
            return true;
        }
        return false;
    }

    private static void addRedrawFlags(int menu, int flags) {
        panelRedrawFlags[menu] |= flags;
    }

    private static void markItemDirty(int menu, int bit) {
        panelDirtyItems[menu] |= 1 << bit;
    }

    private static void clearItemDirty(int menu, int bit) {
        panelDirtyItems[menu] &= ~(1 << bit);
    }

    private static void flushPending() {
        // 25 slots. A slot is pending only when both id and arg differ from -1, and it is cleared
        // once applied.
        for (int i = 0; i < 25; i++) {
            if (pendingIds[i] != -1 && pendingArgs[i] != -1) {
                applyPending(pendingIds[i], pendingArgs[i], 16384);
                pendingIds[i] = -1;
                pendingArgs[i] = -1;
            }
        }
    }

    private static boolean selectPrevItem(int menu) {
        return moveCursor(listCursors[activeList] - 1, true);
    }

    private static boolean selectNextItem(int menu) {
        return moveCursor(listCursors[activeList] + 1, true);
    }

    private static void resetMenuSelection(int menu) {
        listCursors[menu] = 0;
        listFirstShown[menu] = 0;
        listLastShown[menu] = 0;
    }

    private static void setMenuRecordFlags(int row, int col, int value) {
        // Row goes in the high 16 bits and col*4 in the low 16, so the element is
        // menuRecords[row][col*4]. Example: row 2, col 3 writes menuRecords[2][12]. Row must stay below
        // 32768 and col*4 below 65536.
        menuRecords[(row << 16 | col << 2 & 0xffff) >> 16][(row << 16 | col << 2 & 0xffff) & 0xffff] = (short) value;
    }

    private static int getMenuRecordFlags(int row, int col) {
        return menuRecords[(16 << 16 | col << 2 & 0xffff) >> 16][(16 << 16 | col << 2 & 0xffff) & 0xffff];
    }

    private static void openPageMenu(int title, int table) {
        setItemValue(1, 21, 3, title);
        menuIndex = (byte) table;
        textScrollLine = 0;
        setMenuSelection(21, 0, 0);
        openMenuScreen(21, 0, false);
    }

    private static void openMenuScreen(int id, int arg, boolean flag) {
        menuCursor = 0;
        menuPage = 0;
        if (id == 22) {
            // Menu 22 preselects entry 1 or 2 depending on whether progressCounters[1] is zero.
            menuCursor = (byte) (progressCounters[1] == 0 ? 1 : 2);
        }
        // Writes id and 0 as two 4-byte ints at the start of the next script slot, then switches
        // to state 10.
        commandPos = stateCommandOffsets[currentIndex + 1];
        writeIntBigEndian(commandBuffer, commandPos, id);
        commandPos += 4;
        writeIntBigEndian(commandBuffer, commandPos, 0);
        commandPos += 4;
        pushState(10);
    }

    private static boolean setMenuSelection(int menu, int page, int value) {
        switch (menu) {
            case 3:
                if (page == 0) {
                    moveCursor(value, true);
                    menuCursor = (byte) listCursors[activeList];
                    addRedrawFlags(3, 1);
                }
                break;
            case 4:
                if (page == 0) {
                    moveCursor(value, true);
                    menuCursor = (byte) listCursors[activeList];
                    addRedrawFlags(4, 1);
                }
                break;
            case 20:
                {
                    if (page != 0) {
                        applyCommand(39, 0);
                    } else {
                        menuCursor = (byte) wrapIndex(wrapIndex(value, 0, 1), 0, 1);
                    }
                    if (inPauseMenu) {
                        setItemFlags(20, 1, 1, -1);
                    } else {
                        setItemFlags(20, 1, 129, -1);
                    }
                    // Two entries 23 px apart, the first at y 142. The raised variant uses state 1
                    // instead of 129 and moves the cursor range 42 px up.
                    int y = 144 + menuCursor * 23 - 2;
                    setItemBounds(20, 4, 2, y, 172, 10);
                    for (int i = 0; i < 2; i++) {
                        // Each entry uses blocks of 8 shorts in the layout. Example: entry 0 uses
                        // indexes 58 and 42, entry 1 uses 66 and 50.
                        int selectedSlot = ((i + 7) << 3) + 2;
                        int normalSlot = ((i + 5) << 3) + 2;
                        if (menuCursor == i) {
                            panelItemData[20][selectedSlot] = 533;
                        } else {
                            panelItemData[20][selectedSlot] = 512;
                            panelItemData[20][normalSlot] = 517;
                        }
                    }
                    if (inPauseMenu) {
                        placeMarkerPair(63, y + 1 - 42, 110, y + 1 - 42, 1);
                    } else {
                        placeMarkerPair(63, y + 1, 110, y + 1, 1);
                    }
                    addRedrawFlags(20, 1);
                    break;
                }
            case 21:
                // Each page is 4 shorts in menuPages[menuIndex], and shorts 2 and 3 become
                // menu values 5 and 6. That setup happens only when value is 0.
                menuPage = (byte) wrapIndex(page, 0, menuPages[menuIndex].length / 4 - 1);
                textScrollLine = menuCursor = (byte) clampInt(value, 0, maxTextScroll);
                if (value == 0) {
                    if (inPauseMenu) {
                        setItemFlags(21, 1, 1, -1);
                    } else {
                        setItemFlags(21, 1, 129, -1);
                    }
                    int offset = menuPage << 2;
                    setItemValue(1, 21, 5, menuPages[menuIndex][offset + 2]);
                    setItemValue(1, 21, 6, menuPages[menuIndex][offset + 3]);
                    placeMarkerPair(5, 111, 166, 111, 2);
                    addRedrawFlags(21, 1);
                    break;
                }
                addRedrawFlags(21, 1);
                break;
            case 22:
                if (page == 0) {
                    moveCursor(value, true);
                    menuCursor = (byte) listCursors[activeList];
                    // Value 7 follows the cursor as 4620 plus the selected index.
                    setItemValue(1, 22, 7, 4620 + menuCursor);
                    addRedrawFlags(22, 1);
                }
                break;
            default:
                break;
        }
        // Always returns false.
        return false;
    }

    private static void handleChapterReport(int phase) {
        switch (phase) {
        case 0:
            statsScreenTicks = 0;
            // clockStart keeps only the low 32 bits of the clock. Casting the difference back to
            // int recovers the true gap as long as it is under about 24 days.
            playStats[0] += (int) (System.currentTimeMillis() - clockStart) / 1000;
            clockStart = (int) System.currentTimeMillis();

            statsScreenSprite = loadSprite(119, 0, true, 0);
            break;
        case 1:
            slotHandles[0] = freeSlot(slotHandles[0]);
            break;
        case 2:
            if (statsScreenTicks == 75) {
                slotHandles[0] = freeSlot(slotHandles[0]);
                slotHandles[0] = allocSlot(uiSprites[2], 0, 84/*x*/,
                    203 /*y*/, 9, 6, 2, false, false, -1, -1, 0, 0, 2);
            }

            statsScreenTicks++;

            if (isKeyPressed(0x40020)) {
                // first press skips the delay, the next one leaves
                if (statsScreenTicks < 75) {
                    statsScreenTicks = 75;
                    break;
                }

                enqueue(13);
                popState();
            }
            break;

        case 3:  // stats screen
            statsScreenSprite.drawFrame(screenGraphics, 0, 0, 0, 0);
            statsScreenSprite.drawFrame(screenGraphics, 1, 0, 0, 0);

            textFonts[0].drawString(screenGraphics/*target*/,
                       getBlock(9760), 88/*drawX*/, 6/*drawY*/, 16 | 1/*anchor*/);

            textFonts[0].drawString(screenGraphics/*target*/,
                       (playStats[4] * 100 / 7 + "% " +
                               new String(getBlock(9761)) + " " +
                               playStats[4] + "/" + 7).getBytes(),
                       88/*drawX*/, 16/*drawY*/, 16 | 1/*anchor*/);
            for (int k = 0; k < 3; k++) {
                textFonts[0].drawString(screenGraphics/*target*/,
                           getBlock(9757 + k), 51/*drawX*/, 42 + k * 42/*drawY*/, 16 | 4/*anchor*/);
                // One icon per 20 points, revealed one every 15 ticks. A value of 65 shows 3
                // icons.
                for (int i = 0; i < playStats[k + 1] / 20; i++) {
                    if (i <= statsScreenTicks / 15) {
                        uiSprites[3].drawFrame(screenGraphics/*target*/,
                                         18/*frame*/, 16 + i * 31/*baseX*/, 42 + k * 42 + 11/*baseY*/, 0);
                    }
                }
            }

            setFontStyle(textFonts[0], 0);
            textFonts[0].drawString(screenGraphics/*target*/,
                       getBlock(9756), 88/*drawX*/, 171/*drawY*/, 16 | 1/*anchor*/);

            // elapsed time as mm:ss
            int min = playStats[0] / 60;
            int sec = playStats[0] % 60;
            // Zero-padded to two digits; 125 seconds shows "02:05". Minutes above 99 keep only
            // their last two digits.
            String minText = new StringBuffer().append("00").append(min).toString();
            minText = minText.substring(minText.length() - 2);

            String secText = new StringBuffer().append("00").append(sec).toString();
            secText = secText.substring(secText.length() - 2);
            textFonts[0].drawString(screenGraphics/*target*/,
                       (minText + ":" + secText).getBytes(), 88/*drawX*/, 181/*drawY*/, 16 | 1/*anchor*/);
            break;
        default:
            break;
        }
    }

    private static void initAnimSlots() {
        animSlotsReady = true;
        // Two slots of 7 ints and two sources of 8 ints; -1 marks an unused entry.
        animSlots = new int[14];
        animSources = new int[16];

        for (int i = 0; i < animSlots.length; i++) {
            animSlots[i] = -1;
        }
        for (int i = 0; i < animSources.length; i++) {
            animSources[i] = -1;
        }
    }

    private static void copyAnimSource(int slotIdx, int srcIdx, int halt) {
        int off = slotIdx * 7;
        // Sources use a stride of 8 and slots a stride of 7. Only fields 0..4 are copied; field 5
        // is reset to 0.
        int srcOff = (srcIdx << 3);
        animSlots[off] = animSources[srcOff];
        animSlots[off + 1] = animSources[srcOff + 1];
        animSlots[off + 2] = animSources[srcOff + 2];
        animSlots[off + 3] = animSources[srcOff + 3];
        animSlots[off + 4] = animSources[srcOff + 4];
        animSlots[off + 5] = 0;

        animSlots[off + 6] = 1;
    }

    private static void resetAnimSlot(int slotIdx, int frame, int enableMask,
                                  int startX, int startY, int delta, int mode) {
        int off = slotIdx * 7;
        animSlots[off] = 0;
        animSlots[off + 1] = startX;
        animSlots[off + 2] = 0;
        animSlots[off + 3] = 176;
        animSlots[off + 4] = 0;
        animSlots[off + 5] = 0;
        animSlots[off + 6] = 1;
    }


    private static void setAnimSource(int idx, int mode1, int mode2, int frame,
                                 int startX, int startY, int endY, int duration) {
        int off = (idx << 3);
        animSources[off] = 0;
        animSources[off + 1] = startX;
        animSources[off + 2] = 0;
        animSources[off + 3] = 176;
        animSources[off + 4] = endY;

        animSources[off + 6] = mode1;
        animSources[off + 7] = mode2;
        animSources[off + 5] = 1;
    }

    // fixed-point interpolation between startVal and endVal by elapsed/duration
    private static int easeValue(int elapsed, int endVal, int startVal,
                                 int duration, int easing) {
        int t;
        // t is elapsed as a share of duration on a 0..256 scale: 500 of 1000 gives 128, and
        // anything past the end clamps to 256. duration must be nonzero. elapsed is shifted as an
        // int before widening, so it has to stay below 2^23.
        if ((t = (int)(((long)(elapsed << 8) << 16) / (duration << 8) >> 8)) > 256) {
            t = 256;
        }
        // Easing 0 runs the curve backwards, from endVal towards startVal.
        if (easing == 0) {
            t = 256 - t;
        }
        // Adds t/256 of the span to startVal; going from 0 to 100 at t=128 gives 50. endVal comes
        // before startVal in the parameter list.
        return startVal + ((int)((long)(
            (endVal - startVal) << 8) * t >> 8) >> 8);
    }

    private static boolean isFadeRunning() {
        // A mode 1 fade held at its end counts as finished, even though drawFade still draws it.
        if (fadeElapsed == fadeDuration && fadeMode == 1) {
            return false;
        }
        if (fadeDuration > 0) {
            return true;
        }
        return false;
    }

    private static void clearFade() {
        fadeElapsed = 0;
        fadeDuration = -1;
        removeEntry(8);
    }

    private static void startFade(int mode, int color, int duration,
                                  boolean fadeIn) {
        // clearFade comes first so the new fade starts from timer 0.
        clearFade();
        fadeMode = mode;
        fadeColor = color;
        fadeDuration = duration;
        fadingIn = fadeIn;
    }
    private static void advanceFade(int delta) {
        if (fadeDuration <= 0) {
            return;
        }
        // The end is checked before advancing, so the final value is drawn for one frame before
        // the fade is cleared. A mode 1 fade-in is kept at its end instead, and enqueue(264) is
        // then called again on every call.
        if (fadeElapsed >= fadeDuration) {
            enqueue(264);
            if (!fadingIn || fadeMode != 1) {
                fadeElapsed = 0;
                fadeDuration = -1;
            }
        }
        if (fadeElapsed < fadeDuration) {
            if ((fadeElapsed += delta) > fadeDuration) {
                fadeElapsed = fadeDuration;
            }
        }
    }
    private static void drawFade(Graphics g) {
        if (fadeDuration <= 0) {
            return;
        }
        int alpha;
        // alpha runs 0..255 as the fade proceeds. Fading out flips it to 256 - alpha.
        if ((alpha = (int)(((long)(fadeElapsed << 8) << 16) / (fadeDuration << 8) >> 8)) >= 256) {
            alpha = 255;
        }
        if (!fadingIn) {
            alpha = 256 - alpha;
        }

        if (fadeMode == 0) {
            // horizontal bands, one every 16 pixels, growing with the fade
            int bandH = (int)((long)alpha << 12 >> 8) >> 8;
            for (int band = 0; band < 13; band++) {
                g.setColor(fadeColor);
                g.fillRect(0, band << 4, 176, bandH + 1);
            }
        } else if (fadeMode == 1) {
            fillOverlay(alpha, fadeColor, viewportX, viewportY, viewportWidth, viewportHeight, g, true);
        }
    }

    private static void setCellFlags(int cell, int v, int mask) {
        // Bits of v outside mask are also set, so v must lie within mask. For example, (c, 8192,
        // 61440) replaces the layer nibble with 0x2000.
        tileCells[cell] &= ~mask;
        tileCells[cell] |= v;
    }

    /**
     * Entries 33..52 of slotHandles are the 20 per-cell slots, and 31 and 32 are the two swap-effect
     * slots.
     */
    private static void releaseCellSlots() {
        for (int j = 19; j >= 0; j--) {
            slotHandles[j + 33] = freeSlot(slotHandles[j + 33]);
        }
        slotHandles[31] = freeSlot(slotHandles[31]);
        slotHandles[32] = freeSlot(slotHandles[32]);
    }

    private static void updateTileGame(int dt) {
        boolean raiseEvent = false;
        int nextState = -1;
        int eventArg = -1;
        int eventId = -1;
        if (removeEntry(16)) {
            if (minigameFromMenu) {
                switchState(8, true);
            } else {
                popState();
            }
            return;
        }
        switch (minigamePhase) {
        case 0: // set up the board from the level layout
            flowDelay = 160;
            if (tileLevel >= 5) {
                tileLevel = 0;
            }

            if (tileLevel == 0) {
                // Level 0 runs at half speed: 320 ticks per step instead of 160.
                flowDelay *= 2;
            }
            flowTicks = 0;
            cursorCell = 0;
            markedCell = -1;
            flowCell = -1;
            // Each level record is 22 shorts: the start cell, the goal column, and then the 20
            // cells. Adding 15 puts the goal in the bottom row (15..19).
            int boardPos = tileLevel * 22;
            startCell = tileLevelData[boardPos];
            goalCell = tileLevelData[boardPos + 1] + 15;

            for (int j = 19; j >= 0; j--) {
                tileCells[j] = tileLevelData[boardPos + 2 + j];

                int meta;
                if ((meta = tileCells[j] & 0xFF) == 64) {
                    // random tile type
                    meta = 1 << Math.abs(random.nextInt()) % 6;
                }
                // The layout's upper bits are dropped; every cell starts in group 0x100 and layer
                // 0x1000.
                tileCells[j] = meta | 0x1100;
            }

            for (int j = 19; j >= 0; j--) {
                slotHandles[j + 33] = freeSlot(slotHandles[j + 33]);
            }

            Sound.play(62, -1);
            idleCheckEnabled = true;
            if (tileLevel == 0 || minigameFromMenu) {
                raiseEvent = true;
                eventId = 6718;
                eventArg = 6719;
            }

            nextState = 1;
            break;
        case 1: // play phase: cursor movement and tile swapping
            flowTicks++;

            // A delay of exactly 5 is set only once the path already reaches the goal; after that
            // the board is frozen and the flow runs fast.
            if (flowDelay != 5) {
                int inputDir = 0;
                int delta = 0;
                if (isKeyPressed(0x0404) ||
                    isKeyPressed(0x1100) ||
                    isKeyPressed(0x0810) ||
                    isKeyPressed(0x2040)) {
                    Sound.play(71);
                    if (isKeyPressed(0x0404)) {
                        delta = -5;
                    } else if (isKeyPressed(0x1100)) {
                        delta = 5;
                    } else if (isKeyPressed(0x0810)) {
                        delta = -1;
                        inputDir = 1;
                    } else if (isKeyPressed(0x2040)) {
                        delta = 1;
                        inputDir = 1;
                    }
                }

                if (delta != 0) {
                    // step over blocked cells; horizontal moves stay in the row
                    int probe = cursorCell;
                    boolean inRange;
                    do {
                        inRange = (probe += delta) >= 0 && probe < tileCells.length;
                        if (inputDir != 0 && inRange) {
                            inRange = cursorCell / 5 == probe / 5;
                        }
                    } while (inRange && (tileCells[probe] & 0xFF) == 128);

                    if (inRange) {
                        cursorCell = probe;
                    }
                } else if (isKeyPressed(0x40020)) {
                    if (cursorCell == markedCell) {
                        markedCell = -1;
                    } else {
                        // Only cells still in layer 0x1000 can be swapped; cells the flow has
                        // entered (0x2000) or filled (0x4000) stay in place.
                        if ((tileCells[cursorCell] & 0xF000) == 0x1000) {
                            if ((tileCells[cursorCell] & 0xFF) != 128) {
                                if (markedCell == -1) {
                                    markedCell = cursorCell;
                                    Sound.play(72);
                                } else {
                                    Sound.play(84);
                                    // fromX and toX hold the horizontal pixel centre (column * 34 +
                                    // 19), and fromY and toY the vertical one (35 + row * 34 + 20).
                                    // These are the same points drawBoard uses for cell slots.
                                    int fromX = 0 + 34 * (cursorCell % 5) + 19;
                                    int fromY = 35 + 34 * (cursorCell / 5) + 20;

                                    int toX = 0 + 34 * (markedCell % 5) + 19;
                                    int toY = 35 + 34 * (markedCell / 5) + 20;
                                    slotHandles[31] = freeSlot(slotHandles[31]);
                                    slotHandles[32] = freeSlot(slotHandles[32]);
                                    slotHandles[31] = allocSlot(tileSprite, 0, fromX, fromY, 3, 1, 3, false, false, -1, -1, 0, 0, 2);
                                    slotHandles[32] = allocSlot(tileSprite, 0, toX, toY, 3, 1, 3, false, false, -1, -1, 0, 0, 2);

                                    int swapped = tileCells[cursorCell];
                                    tileCells[cursorCell] = tileCells[markedCell];
                                    tileCells[markedCell] = swapped;
                                    markedCell = -1;

                                    // follow the path; if it already reaches the goal, speed up
                                    boolean reached = false;
                                    if (flowCell < tileCells.length) {
                                        int probe = flowCell;
                                        if (probe < 0) {
                                            probe = startCell;
                                        }

                                        // findLinkedCell rewrites the entry group (0xF00) of every
                                        // cell it reaches, so this lookahead changes those bits
                                        // along the path before any of them fills.
                                        while (probe != goalCell && (probe = findLinkedCell(probe)) != -1) {
                                            // iterate to goal
                                        }

                                        if (probe != -1 && (tileCells[probe] & 0xFF & 0xD) != 0) {
                                            reached = true;
                                        }
                                    }
                                    if (reached) {
                                        // With flowDelay 5, flowTicks 5 makes the next flowTicks %
                                        // flowDelay test pass at once. While the delay is 5,
                                        // cursor and swap input are ignored.
                                        flowDelay = 5;
                                        flowTicks = 5;
                                    }
                                }
                            }
                        }
                    }
                }
            }


            if (flowCell == -1) {
                if (flowTicks > 0 && flowTicks % flowDelay == 0) {
                    flowCell = startCell;
                    flowTicks = 0;
                    int tileType;
                    // The start cell must open upward (1, 16 or 32); any other type fails the
                    // level at once.
                    if ((tileType = (tileCells[flowCell] & 0xFF)) == 1 ||
                        tileType == 16 ||
                        tileType == 32) {
                        setCellFlags(flowCell, 8192, 61440);
                        // markedCell is cleared once the flow enters it, so a later swap can never
                        // move a cell that is already on the path.
                        if (markedCell == flowCell) {
                            markedCell = -1;
                        }
                    } else {
                        flowCell = -1;
                        nextState = 3;
                        flowTicks = 0;
                    }
                }
            } else if (flowCell >= 0 && flowCell < tileCells.length) {
                if (flowTicks > 0 && flowTicks % flowDelay == 0) {
                    Sound.play(76);
                    flowTicks = 0;
                    setCellFlags(flowCell, 16384, 61440);
                    Sound.play(76);
                    if (flowCell == goalCell) {
                        int tileType;
                        // The goal must open downward (1, 4 or 8, the same 0xD set as the
                        // lookahead). The break skips the swap-slot cleanup below for this tick.
                        if ((tileType = (tileCells[flowCell] & 0xFF)) == 1 ||
                            tileType == 4 ||
                            tileType == 8) {

                            setCellFlags(flowCell, 16384, 61440);

                            nextState = 2;
                            raiseEvent = true;
                            eventId = 6720;
                            eventArg = 6721;
                            break;
                        } else {
                            nextState = 3;
                            flowTicks = 0;
                        }
                    }
                    int nextCell = findLinkedCell(flowCell);
                    if (nextCell != -1) {

                        flowCell = nextCell;
                        setCellFlags(flowCell, 8192, 61440);
                        if (markedCell == flowCell) {
                            markedCell = -1;
                        }
                    } else {
                        nextState = 3;
                        flowTicks = 0;
                    }
                }
            }

            if (isSlotLocked(slotHandles[31])) {
                slotHandles[31] = freeSlot(slotHandles[31]);
            }
            if (isSlotLocked(slotHandles[32])) {
                slotHandles[32] = freeSlot(slotHandles[32]);
            }
            break;
        case 2: // level solved
            Sound.play(68);
            tileLevel++;

            if (!minigameFromMenu) {
                setMinigameResult(true, 520);
                minigameWinFlags |= 1;
                saveSection(23);
            }
            popState();
            break;
        case 3: // level failed: restart after a short delay
            Sound.play(88);

            // Waits about 41 ticks before restarting; the sound is requested on each of those
            // ticks. The level number then drops by one, but not below 0.
            if (flowTicks++ > 40) {
                if (--tileLevel < 0) {
                    tileLevel = 0;
                }
                releaseCellSlots();
                copyEventTemplate(2);
                pushState(11);
            }
            break;
        case 99: // transition
            loadingTime += dt;
            if (loadingStep == 0) {
                idleCheckEnabled = false;
                removeEntries(16);
            }

            // Leaves only after more than 8 steps, minLoadingTime ms, and loadingFrame above 8 all
            // hold.
            if (loadingStep++ > 7 && loadingTime >= minLoadingTime && loadingFrame > 8) {
                minigamePhase = 0;
            }
            break;
        default:
            break;
        }
        if (nextState != -1) {
            minigamePhase = (byte) nextState;
        }
        if (raiseEvent) {
            emitEvent(eventId, eventArg, 131, -1, false);
        }
    }

    private static void drawBoard(Graphics g) {
        if (minigamePhase == 3) {
            g.setColor(0xFF);
            g.fillRect(0, 0, 176, 220);

            drawTextId(6722, 10, 10, 156, 120, 2560, false);
            drawTextId(6723, 10, 10, 156, 220, 2624, false);
            return;
        }

        tileSprite.drawFrame(g/*target*/, 1, 0, 0, 0);

        final int startX = 0 + 34 * (startCell % 5);
        // Before the flow starts, the start marker steps through frames 5..12 over one delay. With
        // flowDelay 160 and flowTicks 80 it shows frame 9.
        int frame = flowCell == -1 ? (5 + 8 * flowTicks / flowDelay) : 12;
        final int startY = 35;

        tileSprite.drawFrame(g/*target*/,
                      frame/*frame*/, startX, startY, 32);

        final int goalX = 0 + 34 * (goalCell % 5);
        frame = minigamePhase == 2 ? 4 : 3;
        tileSprite.drawFrame(g/*target*/,
                      frame/*frame*/, goalX, 174/*destY*/, 16);

        for (int i = tileCells.length - 1; i >= 0; i--) {
            int idx = i;
            Graphics target = g;
            int x = 0 + 34 * (idx % 5);
            int y = 35 + 34 * (idx / 5);
            int flipFlags = 0;
            int frame2 = -1;
            frame = 0;
            int group = tileCells[idx] & 0xF00;
            int tileType = tileCells[idx] & 0xFF;
            int layer = tileCells[idx] & 0xF000;

            // cursor / marked cell highlight
            if (idx == cursorCell) {
                frame2 = 0;
            } else if (idx == markedCell) {
                frame2 = 2;
            }
            if (frame2 != -1) {
                tileSprite.drawFrame(target/*target*/,
                              frame2/*frame*/, x/*destX*/, y/*destY*/, 0);
            }

            switch (tileType) {
            case 1:
                frame2 = 0;
                frame = 19;
                if (group == 512) {
                    flipFlags = 2;
                }
                break;
            case 2:
                frame2 = 1;
                frame = 32;
                if (group == 512) {
                    flipFlags = 1;
                }
                break;
            case 4:
            case 8:
            case 16:
            case 32:
                frame2 = 2;
                frame = (group == 256 ? 46 : 54);
                if (tileType == 8 || tileType == 4) {
                    flipFlags = 2;
                }
                if (tileType == 16 || tileType == 4) {
                    flipFlags |= 1;
                }
                break;
            case 128:
                target.setColor(0xFF0000);
                target.fillRect(x + 4, y + 4, 31, 31);
                tileSprite.drawFrame(target/*target*/, 13, x, y, 0);
                // Blocked cells never get a slot, so the slot logic below is skipped for them.
                continue;
            default:
                break;
            }

            if (layer == 16384) {
                // animated slot for this cell, recreated when its frame or flip changes
                if (slotHandles[idx + 33] == -1) {
                    slotHandles[idx + 33] = allocSlot(tileSprite, 0,
                        x + 19, y + 20, frame2, 1, 2, false, false, -1, -1, 0,
                        flipFlags, 2);
                } else {
                    short slot;
                    // The slot is rebuilt only when its kind or its slotDrawFlags entry differs from
                    // this cell's values, not on every frame.
                    if (slotAnimAt(slotHandles[idx + 33]) != frame2
                        || ((slot = slotHandles[idx + 33]) <= -1 ? (byte) 0 : slotDrawFlags[slot]) != flipFlags) {

                        initSlot(slotHandles[idx + 33], tileSprite, 0,
                                 x + 19, y + 20,
                                 frame2, 1, 2, false, false, -1, -1, 0, flipFlags,
                                 2);
                    }
                }
            } else {
                int frame4 = frame;
                // Both bend groups share underlay frame 45: 46 - 1 for group 256, and 45 directly
                // for 54.
                if (frame4 == 54) {
                    frame4 = 45;
                } else {
                    frame4 = frame4 - 1;
                }
                tileSprite.drawFrame(target/*target*/,
                              frame4/*frame*/, x + 19/*baseX*/, y + 20/*baseY*/, flipFlags/*flipFlags*/);

                if (idx == flowCell) {
                    frame4 = frame;
                    // Fill progress for the active cell uses frames frame..frame+7 across one
                    // delay.
                    frame4 += 8 * flowTicks / flowDelay;
                    tileSprite.drawFrame(target/*target*/,
                                  frame4/*frame*/, x + 19/*baseX*/, y + 20/*baseY*/, flipFlags/*flipFlags*/);
                }

            }

        }

        drawSlots(g, 1, true);
    }

    // next cell along the path out of this one, or -1 if the path is blocked
    private static int findLinkedCell(int cell) {
        int nextCell = -1;

        int group = tileCells[cell] & 0xF00;
        int type = tileCells[cell] & 0xFF;
        int dir = 0;
        // The group marks which end the path came in by, and that picks the exit: a type 1 cell
        // with group 256 leads down, with any other group it leads up.
        if (group == 256) {
            switch (type) {
            case 1:
                dir = 1;
                break;
            case 8:
            case 2:
            case 32:
                dir = 3;
                break;
            case 4:
            case 16:
                dir = 2;
                break;
            default:
                break;
            }
        } else {
            switch (type) {
            case 1:
            case 16:
            case 32:
                dir = 0;
                break;
            case 4:
            case 8:
                dir = 1;
                break;
            case 2:
                dir = 2;
                break;
            default:
                break;
            }
        }


        // dir 0 is up (-5), 1 is down (+5), 2 is left (-1) and 3 is right (+1). The board is 5
        // columns by 4 rows, so leaving through the bottom row is caught by the nextCell >= 20
        // test below.
        switch (dir) {
        case 0:
            if (cell < 5) {
                return -1;
            }
            nextCell = cell - 5;
            break;
        case 1:
            if (cell > 19) {
                return -1;
            }

            nextCell = cell + 5;
            break;
        case 2:
            if (cell % 5 == 0) {
                return -1;
            }
            nextCell = cell - 1;
            break;
        case 3:
            if ((cell - 4) % 5 == 0) {
                return -1;
            }
            nextCell = cell + 1;
            break;
        default:
            break;
        }
        if (nextCell >= 20) {
            return -1;
        }

        int nextType = tileCells[nextCell] & 0xFF;
        int nextGroup = tileCells[nextCell] & 0xF00;

        int nextLayer = tileCells[nextCell] & 0xF000;
        // A cell that is filled (layer 0x4000) or blocked (128) ends the path. Otherwise its type
        // must have an opening facing the way in: moving up needs 1, 4 or 8 (0xD), down needs 1,
        // 16 or 32 (0x31), left needs 2, 8 or 32 (0x2A), right needs 2, 4 or 16 (0x16).
        if (nextLayer == 16384 ||
            nextType == 128 ||
            (dir == 0 && ((nextType & 0xD) == 0)) ||
            (dir == 1 && ((nextType & 0x31) == 0)) ||
            (dir == 2 && ((nextType & 0x2A) == 0)) ||
            (dir == 3 && ((nextType & 0x16) == 0))
            ) {
            return -1;
        } else {
            // record from which side the path entered the next cell
            if (nextType == 1) {
                if (dir == 1) {
                    nextGroup = 256;
                } else {
                    nextGroup = 512;
                }
            } else if (nextType == 2) {
                if (dir == 3) {
                    nextGroup = 256;
                } else {
                    nextGroup = 512;
                }
            } else if (nextType == 4) {
                if (dir == 0) {
                    nextGroup = 256;
                } else {
                    nextGroup = 512;
                }
            } else if (nextType == 8) {

                if (dir == 0) {
                    nextGroup = 256;
                } else {
                    nextGroup = 512;
                }
            } else if (nextType == 16) {
                if (dir == 1) {
                    nextGroup = 256;
                } else {
                    nextGroup = 512;
                }
            } else if (nextType == 32) {
                if (dir == 1) {
                    nextGroup = 256;
                } else {
                    nextGroup = 512;
                }
            }
            // Mask 0xFFFF replaces type, group and layer at once; the layer and type are written
            // back unchanged, and only the group changes.
            setCellFlags(nextCell, nextLayer | nextGroup | nextType, 0xFFFF);

            return nextCell;
        }
    }



    private static void drawProgressBar(Graphics g,
                                        int x1, int y1, int x2, int y2,
                                        int percent, int alt) {
        // The bar splits the 176-pixel width: 50 percent gives 88 pixels of green and the rest
        // red.
        int fillWidth = percent * 176 / 100;
        g.setColor(0x508038);
        g.fillRect(0, 168, fillWidth, 10);
        g.setColor(0xDB0000);
        g.fillRect(fillWidth + 0, 168, 176 - fillWidth, 10);
        g.setColor(0xD8E0D8);
        g.drawRect(0, 168, 175, 10);
    }

    private static void updateReflexGame(int dt) {
        // Caps a frame at 100 ms so a stall cannot push every timer and target forward in one
        // jump.
        if (dt > 100) {
            dt = 100;
        }
        if (removeEntry(16)) {
            if (minigameFromMenu) {
                switchState(8, true);
            } else {
                popState();
            }
            return;
        }
        if (minigamePhase == 99) {
            loadingTime += dt;
            // One load step per frame; steps 4 to 7 do nothing and only wait out the step count.
            switch (loadingStep) {
                case 0:
                    idleCheckEnabled = false;
                    break;
                case 1:
                    introShown = 0;
                    phaseTimer = 0;
                    hitCount = 0;
                    missCount = 0;
                    spawnInterval = 2000;
                    targetLifetime = 5500;
                    spawnRate = 160;
                    spawnTimer = spawnInterval / 2;
                    // The seed comes from the clock, so runs differ.
                    minigameRandom = new Random(System.currentTimeMillis());
                    freeLanes = 3;
                    flashLanes = new int[3][];
                    layoutRect = new int[5];
                    if (minigameType == 5) {
                        hitGoal = 9;
                    } else {
                        hitGoal = 40;
                    }
                    for (int i = 0; i < 3; i++) {
                        flashLanes[i] = new int[3];
                    }
                    if (minigameType == 5) {
                        for (int i = 0; i < 9; i++) {
                            slotHandles[i + 33] = freeSlot(slotHandles[i + 33]);
                        }
                        reflexSprite = loadSprite(153, 0, true, 0);
                        break;
                    }
                    reflexSprite = loadSprite(147, 0, true, 0);
                    break;
                case 2:
                    missMarkerSprite = loadSprite(154, 0, true, 0);
                    break;
                case 3:
                    liveTargets = 0;
                    targetSlots = new int[9][];
                    // Packing keeps x and y apart only while both lie in 0..65535; readers unpack
                    // with >> 16 & 0xFFFF.
                    sourcePoints = new int[sourceCount = reflexSprite.getPointCount(2)];
                    // Positions are packed as x << 16 | y.
                    for (int i = 0; i < sourceCount; i++) {
                        int x = reflexSprite.getPointX(2, i);
                        int y = reflexSprite.getPointY(2, i);
                        sourcePoints[i] = x << 16 | y;
                    }
                    sinksLeft = sinkCount = reflexSprite.getPointCount(3);
                    sinks = new int[sinkCount][];
                    for (int i = 0; i < sinkCount; i++) {
                        sinks[i] = new int[3];
                        int x = reflexSprite.getPointX(3, i);
                        int y = reflexSprite.getPointY(3, i);
                        sinks[i][0] = x << 16 | y;
                        sinks[i][1] = regionFlag(x, y);
                        sinks[i][2] = 0;
                    }
                    // Clears action 16 so a key still held from before cannot quit right after
                    // loading.
                    removeEntries(16);
                    break;
                default:
                    break;
            }
            // Loading leaves only when all three hold: more than seven steps run, at least
            // minLoadingTime (1250 ms) spent, and more than eight resources loaded.
            if (++loadingStep > 7 && loadingTime >= minLoadingTime && loadingFrame > 8) {
                if (minigameType == 5) {
                    queueEvent(6688, 6689, 131, -1);
                } else {
                    queueEvent(6695, 6696, 131, -1);
                }
                minigamePhase = 2;
                Sound.play(62, -1);
                idleCheckEnabled = true;
            }
        } else if (minigamePhase == 2) {
            // On level 5 the extra message shows once; the 3650 ms intro count starts the frame
            // after.
            if (minigameType == 5 && introShown == 0) {
                queueEvent(6688, 6690, 131, -1);
                introShown = 1;
            } else {
                if ((phaseTimer += dt) > 3650) {
                    phaseTimer = 0;
                    minigamePhase = 3;
                }
            }
        } else if (minigamePhase == 3) {
            if (hitCount < hitGoal && missCount < 1) {
                updateTargets(dt);
                if ((spawnTimer -= dt) < 0) {
                    Sound.play(81);
                    // The interval never drops below 1500 ms.
                    spawnTimer = spawnInterval = spawnInterval > 1500 ? spawnInterval : 1500;
                    // Wave size is spawnRate / 100: 160 gives 1, and adding 18 per wave reaches
                    // the 400 cap, 4 per wave, after 14 waves.
                    int n = spawnRate / 100;
                    // Never spawns past the goal; with hitGoal 9, hitCount 7 and one live
                    // target, at most 1 more appears.
                    if (n >= hitGoal - hitCount - liveTargets) {
                        n = hitGoal - hitCount - liveTargets;
                    }
                    for (; n > 0; n--) {
                        spawnTarget();
                    }
                    spawnRate += 18;
                    spawnRate = spawnRate < 400 ? spawnRate : 400;
                    // Lifetime drops 80 ms per wave from 5500 and holds at 3000 after 32 waves.
                    targetLifetime -= 80;
                    targetLifetime = targetLifetime > 3000 ? targetLifetime : 3000;
                }
            }
            for (int i = 0; i < 3; i++) {
                if (flashLanes[i][0] != 0) {
                    flashLanes[i][2] -= dt;
                    if (flashLanes[i][2] < 0) {
                        flashLanes[i][0] = 0;
                        freeLanes++;
                    }
                }
            }
            // Winning also waits for all three lanes to expire, so the last flashes finish first.
            if (hitCount == hitGoal && freeLanes == 3) {
                minigamePhase = 5;
                if (minigameType == 5) {
                    queueEvent(6691, 6692, 131, -1);
                } else {
                    emitEvent(6697, 6698, 131, -1, false);
                }
            }
            if (missCount >= 1) {
                // After a miss, the loss screen comes after 3500 ms, or sooner if slotHandles[30]
                // reports locked.
                if ((phaseTimer += dt) >= 3500 || isSlotLocked(slotHandles[30])) {
                    slotHandles[30] = freeSlot(slotHandles[30]);
                    minigamePhase = 7;
                    if (minigameType == 5) {
                        queueEvent(6693, 6694, 131, -1);
                    } else {
                        emitEvent(6699, 6700, 131, -1, false);
                    }
                }
            }
        } else if (minigamePhase == 5 || minigamePhase == 7) {
            // States 5 and 7 last one frame: the result is applied and the state is left at once.
            if (minigamePhase == 5) {
                Sound.play(68);
                if (!minigameFromMenu) {
                    setMinigameResult(true, 520);
                    if (!minigameFromMenu) {
                        if (minigameType == 5) {
                            minigameWinFlags |= 4;
                        } else {
                            minigameWinFlags |= 8;
                        }
                        saveSection(23);
                    }
                }
                popState();
            } else if (minigamePhase == 7) {
                Sound.play(88);
                copyEventTemplate(2);
                pushState(11);
            }
        }
        enqueue(20);
    }

    private static void unloadReflexGame() {
        Sound.stop(63);
        // Level 5 cells 33..41 belong to the target slots and are released with the mini-game.
        if (minigameType == 5) {
            for (int i = 0; i < 9; i++) {
                slotHandles[i + 33] = freeSlot(slotHandles[i + 33]);
            }
        }
        reflexSprite = null;
        missMarkerSprite = null;
        sourcePoints = null;
        sinks = null;
        targetSlots = null;
        minigameRandom = null;
        flashLanes = null;
        layoutRect = null;
    }

    private static void drawHud(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            int regionBit;
            if ((regionBit = flashLanes[i][0]) != 0) {
                loadRegionRect(regionBit);
                int regionIndex = layoutRect[4];
                int x = layoutRect[0];
                int y = layoutRect[1];
                int w = layoutRect[2];
                int h = layoutRect[3];
                // 300 ms left gives 255, 150 ms gives 127.
                int alpha = flashLanes[i][2] * 255 / 300;
                fillOverlay(alpha, flashLanes[i][1], x, y, w, h, graphics, true);
                graphics.setClip(0, 0, 176, 220);
                if (flashLanes[i][2] > 50) {
                    // regionIndex 1..9 selects frames 6..14; the frame is hidden for the last 50 ms of
                    // a lane.
                    reflexSprite.drawFrame(graphics, regionIndex + 6 - 1, x + (w >> 1), y + (h >> 1), 0);
                }
            }
        }
        graphics.setColor(0x0000FF);
        for (int i = 0; i < sourceCount; i++) {
            int x = sourcePoints[i] >> 16 & 0xFFFF;
            int y = sourcePoints[i] & 0xFFFF;
            // Path nodes are only drawn on level 4; elsewhere this loop draws nothing.
            if (minigameType == 4) {
                reflexSprite.drawFrame(graphics, 5, x, y, 0);
            }
        }
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 176, 20);
        int color;
        // Needs hitGoal of at least 2, or these divide by zero; red to yellow up to half the
        // goal, yellow to green after.
        if (hitCount < hitGoal >> 1) {
            color = blendColor(0xFF0000, 0xFFFF00, hitCount * 255 / (hitGoal >> 1));
        } else {
            color = blendColor(0xFFFF00, 0x00FF00, (hitCount - (hitGoal >> 1)) * 255 / (hitGoal >> 1));
        }
        // With 20 of 40 hits, w is 86 and the blue remainder fills the other 86 pixels.
        int w = 172 * hitCount / hitGoal;
        graphics.setColor(0x0000AA);
        graphics.fillRect(w + 2, 2, 172 - w, 16);
        graphics.setColor(color);
        graphics.fillRect(2, 2, w, 16);
        textFonts[1].setPalette(0);
        textFonts[1].drawString(graphics, (hitCount + "/" + hitGoal).getBytes(), 88, 5, 17);
    }

    private static void drawIntroRegions(Graphics graphics) {
        // Regions light one by one: one at 250 ms and another every 300 ms, so all nine by 2650
        // ms.
        if (phaseTimer >= 250) {
            int lastLit;
            if ((lastLit = (phaseTimer - 250) / 300) < 0) lastLit = 0;
            if (lastLit > 8) lastLit = 8;
            int litCount = lastLit + 1;
            for (int i = 0; i < litCount; i++) {
                loadRegionRect(regionBits[i]);
                int regionIndex = layoutRect[4];
                int x = layoutRect[0];
                int y = layoutRect[1];
                int w = layoutRect[2];
                int h = layoutRect[3];
                int overlayAlpha = 128;
                // Over the last 300 ms before 3650 the overlay fades from 128 to 0; the sprite
                // shows only at full strength.
                if (phaseTimer > 3350) {
                    overlayAlpha = (3650 - phaseTimer) * 128 / 300;
                }
                fillOverlay(overlayAlpha, 255, x, y, w, h, graphics, true);
                graphics.setClip(0, 0, 176, 220);
                if (overlayAlpha == 128) {
                    reflexSprite.drawFrame(graphics, regionIndex + 6 - 1, x + (w >> 1), y + (h >> 1), 0);
                }
            }
        }
    }

    private static void spawnTarget() {
        // Takes the first empty slot of nine; with all nine full nothing spawns and liveTargets
        // is unchanged.
        for (int i = 0; i < 9; i++) {
            if (targetSlots[i] == null) {
                targetSlots[i] = new int[5];
                int sourceIdx = minigameRandom.nextInt();
                if (sourceIdx < 0) {
                    sourceIdx = -sourceIdx;
                }
                sourceIdx %= sourceCount;
                int sinkIdx = 0;
                // Up to six tries to pick an unused sink whose region no live target occupies.
                for (int attempts = 0; attempts < 6; attempts++) {
                    sinkIdx = minigameRandom.nextInt();
                    if (sinkIdx < 0) {
                        sinkIdx = -sinkIdx;
                    }
                    // Picks the k-th sink not yet used in this round, so every sink is chosen once
                    // before any repeats.
                    sinkIdx %= sinksLeft;
                    for (int j = 0; j < sinkCount; j++) {
                        if (sinks[j][2] == 0) {
                            if (sinkIdx == 0) {
                                sinks[j][2] = 1;
                                sinkIdx = j;
                                break;
                            }
                            sinkIdx--;
                        }
                    }
                    int sinkRegion = sinks[sinkIdx][1];
                    boolean conflict = false;
                    for (int j = 0; j < 9; j++) {
                        if (targetSlots[j] != null) {
                            int targetSinkIdx = targetSlots[j][0] & 0xFFFF;
                            if (sinkRegion == sinks[targetSinkIdx][1]) {
                                conflict = true;
                                break;
                            }
                        }
                    }
                    if (!conflict) {
                        attempts = 6;
                    }
                }
                sinksLeft--;
                // When the round is used up, every sink becomes available again.
                if (sinksLeft == 0) {
                    sinksLeft = sinkCount;
                    for (int j = 0; j < sinkCount; j++) {
                        sinks[j][2] = 0;
                    }
                }
                // Target layout: [0] source << 16 | sink, [1] elapsed ms, [2] lifetime, [3] 0
                // while live or ms since claimed, [4] presses left (1 on level 4, 3 otherwise).
                targetSlots[i][0] = sourceIdx << 16 | sinkIdx;
                targetSlots[i][1] = 0;
                targetSlots[i][2] = targetLifetime;
                targetSlots[i][3] = 0;
                if (minigameType == 4) {
                    targetSlots[i][4] = 1;
                } else {
                    targetSlots[i][4] = 3;
                }
                liveTargets++;
                break;
            }
        }
    }

    private static void updateTargets(int dt) {
        // Region bits of targets completed during this pass; it also keeps the second loop from
        // lighting a red lane for those regions.
        int claimedMask = 0;
        for (int i = 0; i < 9; i++) {
            if (targetSlots[i] != null) {
                if (targetSlots[i][3] != 0) {
                    targetSlots[i][3] += dt;
                    // A claimed target stays 500 ms for its fade, then counts as a hit.
                    if (targetSlots[i][3] >= 500) {
                        targetSlots[i] = null;
                        hitCount++;
                        liveTargets--;
                    }
                } else {
                    targetSlots[i][1] += dt;
                    int sinkIdx = targetSlots[i][0] & 0xFFFF;
                    // A region claimed earlier in this same frame counts down every other live
                    // target on it without a new press and even with no lane free.
                    if ((sinks[sinkIdx][1] & claimedMask) != 0 || (freeLanes > 0 && isKeyPressed(sinks[sinkIdx][1]))) {
                        // Counts down on every frame the condition holds, not once per press.
                        targetSlots[i][4]--;
                        if (targetSlots[i][4] == 0) {
                            Sound.play(82);
                            targetSlots[i][3] = 1;
                            claimedMask |= sinks[sinkIdx][1];
                            // Claiming takes the first free lane and flashes it blue for 300 ms.
                            for (int j = 0; j < 3; j++) {
                                if (flashLanes[j][0] == 0) {
                                    freeLanes--;
                                    flashLanes[j][0] = sinks[sinkIdx][1];
                                    flashLanes[j][2] = 300;
                                    flashLanes[j][1] = 0xFF;
                                    Sound.play(85);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Expiry is a miss: the target is dropped, a marker is placed at its sink,
                        // and phaseTimer restarts for the loss delay.
                        if (targetSlots[i][1] > targetSlots[i][2]) {
                            targetSlots[i] = null;
                            missCount++;
                            int xi = sinks[sinkIdx][0] >> 16 & 0xFFFF;
                            int yi = sinks[sinkIdx][0] & 0xFFFF;
                            slotHandles[30] = freeSlot(slotHandles[30]);
                            slotHandles[30] = allocSlot(missMarkerSprite, 0, xi, yi, 0, 1, 3, false, false, -1, -1, 2, 0, 2);
                            phaseTimer = 0;
                        }
                    }
                }
            }
        }
        // Pressing a region not completed this frame takes a free lane and flashes it red; the
        // scan stops once no lane is free.
        for (int i = 0; i < regionBits.length; i++) {
            if (freeLanes > 0) {
                if ((regionBits[i] & claimedMask) == 0 && isKeyPressed(regionBits[i])) {
                    for (int j = 0; j < 3; j++) {
                        if (flashLanes[j][0] == 0) {
                            freeLanes--;
                            flashLanes[j][0] = regionBits[i];
                            flashLanes[j][2] = 300;
                            flashLanes[j][1] = 0xFF0000;
                            Sound.play(75);
                            break;
                        }
                    }
                }
            } else {
                break;
            }
        }
    }

    private static void drawTargets(Graphics graphics) {
        for (int i = 0; i < 9; i++) {
            if (targetSlots[i] != null) {
                int sourceIdx = targetSlots[i][0] >> 16 & 0xFFFF;
                int sinkIdx = targetSlots[i][0] & 0xFFFF;
                int sx = sourcePoints[sourceIdx] >> 16 & 0xFFFF;
                int sy = sourcePoints[sourceIdx] & 0xFFFF;
                int ex = sinks[sinkIdx][0] >> 16 & 0xFFFF;
                int ey = sinks[sinkIdx][0] & 0xFFFF;
                int deltaX = ex - sx;
                int deltaY = ey - sy;
                // The head moves linearly with elapsed time: halfway through the lifetime it sits
                // halfway from source to sink.
                int offsetX = deltaX * targetSlots[i][1] / targetSlots[i][2];
                int offsetY = deltaY * targetSlots[i][1] / targetSlots[i][2];
                int color;
                if (targetSlots[i][3] == 0) {
                    // Gold to orange over the first half of the lifetime, orange to red over the
                    // second.
                    if (targetSlots[i][1] < targetSlots[i][2] >> 1) {
                        color = blendColor(0xFFD700, 0xFF7300, targetSlots[i][1] * 255 / (targetSlots[i][2] >> 1));
                    } else {
                        color = blendColor(0xFF7300, 0xFF0000, (targetSlots[i][1] - (targetSlots[i][2] >> 1)) * 255 / (targetSlots[i][2] >> 1));
                    }
                    if (minigameType == 4) {
                        int timeLeft = targetSlots[i][2] - targetSlots[i][1];
                        if (timeLeft < 1500) {
                            int jitter = 3 - timeLeft * 3 / 1500;
                            int randomJitter = minigameRandom.nextInt();
                            if (randomJitter < 0) randomJitter = -randomJitter;
                            // Remainder of 2j + 1 is 0..2j, so the end point shifts by -j..+j; j
                            // climbs from 1 at 1499 ms left to 3 at 0 ms.
                            ex += jitter - randomJitter % ((jitter << 1) + 1);
                            randomJitter = minigameRandom.nextInt();
                            if (randomJitter < 0) randomJitter = -randomJitter;
                            ey += jitter - randomJitter % ((jitter << 1) + 1);
                        }
                        graphics.setColor(color);
                        graphics.drawLine(sx, sy, sx + offsetX, sy + offsetY);
                        graphics.drawLine(sx - 1, sy, sx + offsetX - 1, sy + offsetY);
                        graphics.drawLine(sx, sy - 1, sx + offsetX, sy + offsetY - 1);
                    }
                } else {
                    color = 0x00FF00;
                    if (minigameType == 4) {
                        // Claimed lines fade from 255 to 0 over the 500 ms before the target is
                        // removed.
                        int alpha = 255 - targetSlots[i][3] * 255 / 500;
                        int lineWidth = 2;
                        int endX = sx + offsetX;
                        int endY = sy + offsetY;
                        int absDx = endX - sx < 0 ? -(endX - sx) : endX - sx;
                        int absDy = endY - sy < 0 ? -(endY - sy) : endY - sy;
                        // Two parallel strokes, offset across the line's main direction.
                        for (int k = -1; k < 1; k++) {
                            if (absDx > absDy) {
                                drawShadedLine(graphics, sx, sy + k, endX, endY + k, color, alpha, alpha);
                            } else {
                                drawShadedLine(graphics, sx + k, sy, endX + k, endY, color, alpha, alpha);
                            }
                        }
                    }
                }
                if (minigameType == 4) {
                    graphics.setColor(0x0000FF);
                    // A 20-pixel blue ring and a 16-pixel fill, both centred on the sink.
                    graphics.fillArc(ex - 8 - 2, ey - 8 - 2, 20, 20, 0, 360);
                    graphics.setColor(color);
                    graphics.fillArc(ex - 8, ey - 8, 16, 16, 0, 360);
                } else {
                    int region = regionFlag(ex, ey);
                    loadRegionRect(region);
                    fillOverlay(128, color, layoutRect[0], layoutRect[1], layoutRect[2], layoutRect[3], graphics, true);
                }
                if (targetSlots[i][3] == 0) {
                    if (minigameType == 4) {
                        reflexSprite.drawFrame(graphics, 4, ex, ey, 0);
                    } else {
                        if (slotHandles[i + 33] == -1) {
                            slotHandles[i + 33] = allocSlot(reflexSprite, 0, ex, ey, 1, 1, 2, false, false, -1, -1, 0, 0, 2);
                        }
                        // Each level 5 target keeps its own cell at slotHandles[33 + i]; -1 means
                        // none, and the cell is reset whenever its kind stops matching the presses
                        // left (3 to kind 1, 2 to 2, 1 to 3).
                        if (targetSlots[i][4] == 3) {
                            if (slotAnimAt(slotHandles[i + 33]) != 1) {
                                initSlot(slotHandles[i + 33], reflexSprite, 0, ex, ey, 1, 1, 2, false, false, -1, -1, 0, 0, 2);
                            }
                        } else if (targetSlots[i][4] == 2) {
                            if (slotAnimAt(slotHandles[i + 33]) != 2) {
                                initSlot(slotHandles[i + 33], reflexSprite, 0, ex, ey, 2, 1, 2, false, false, -1, -1, 0, 0, 2);
                            }
                        } else if (slotAnimAt(slotHandles[i + 33]) != 3) {
                            initSlot(slotHandles[i + 33], reflexSprite, 0, ex, ey, 3, 1, 2, false, false, -1, -1, 0, 0, 2);
                        }
                    }
                } else {
                    // Once claimed, the level 5 cell is released here rather than when the target
                    // is removed.
                    if (minigameType == 5) {
                        if (slotHandles[i + 33] != -1) {
                            slotHandles[i + 33] = freeSlot(slotHandles[i + 33]);
                        }
                    }
                }
            }
        }
    }

    // Maps a point to the bit of the 3x3 screen region it lies in.
    private static int regionFlag(int x, int y) {
        if (y < 82) {
            if (x < 72) {
                return 2;
            }
            if (x < 123) {
                return 4;
            }
            return 8;
        }
        if (y < 142) {
            if (x < 72) {
                return 16;
            }
            if (x < 123) {
                return 32;
            }
            return 64;
        }
        if (x < 72) {
            return 128;
        }
        if (x < 123) {
            return 256;
        }
        return 512;
    }

    /**
     * Blends c0 toward c1 by alpha/256, with alpha clamped to 0..255; the result always carries
     * 0xFF in the top byte.
     */
    private static int blendColor(int c0, int c1, int alpha) {
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;
        // Arithmetic shift floors negative steps, so at alpha 255 a falling channel lands exactly
        // on c1 (0xFF to 0x00 gives 255 + (-65025 >> 8) = 0) while a rising one stops one short
        // (0x00 to 0xFF gives 254).
        int r = (c0 >> 16 & 0xFF) + (((c1 >> 16 & 0xFF) - (c0 >> 16 & 0xFF)) * alpha >> 8);
        int g = (c0 >> 8 & 0xFF) + (((c1 >> 8 & 0xFF) - (c0 >> 8 & 0xFF)) * alpha >> 8);
        int b = (c0 & 0xFF) + (((c1 & 0xFF) - (c0 & 0xFF)) * alpha >> 8);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Any value that is not one of the nine region bits leaves layoutRect unchanged.
     */
    private static void loadRegionRect(int regionBit) {
        if (regionBit == 2) {
            layoutRect[4] = 1;
            layoutRect[0] = 20;
            layoutRect[2] = 52;
            layoutRect[1] = 20;
            layoutRect[3] = 62;
        } else if (regionBit == 4) {
            layoutRect[4] = 2;
            layoutRect[0] = 72;
            layoutRect[2] = 51;
            layoutRect[1] = 20;
            layoutRect[3] = 62;
        } else if (regionBit == 8) {
            layoutRect[4] = 3;
            layoutRect[0] = 123;
            layoutRect[2] = 51;
            layoutRect[1] = 20;
            layoutRect[3] = 62;
        } else if (regionBit == 16) {
            layoutRect[4] = 4;
            layoutRect[0] = 20;
            layoutRect[2] = 52;
            layoutRect[1] = 82;
            layoutRect[3] = 60;
        } else if (regionBit == 32) {
            layoutRect[4] = 5;
            layoutRect[0] = 72;
            layoutRect[2] = 51;
            layoutRect[1] = 82;
            layoutRect[3] = 60;
        } else if (regionBit == 64) {
            layoutRect[4] = 6;
            layoutRect[0] = 123;
            layoutRect[2] = 51;
            layoutRect[1] = 82;
            layoutRect[3] = 60;
        } else if (regionBit == 128) {
            layoutRect[4] = 7;
            layoutRect[0] = 20;
            layoutRect[2] = 52;
            layoutRect[1] = 142;
            layoutRect[3] = 64;
        } else if (regionBit == 256) {
            layoutRect[4] = 8;
            layoutRect[0] = 72;
            layoutRect[2] = 51;
            layoutRect[1] = 142;
            layoutRect[3] = 64;
        } else if (regionBit == 512) {
            layoutRect[4] = 9;
            layoutRect[0] = 123;
            layoutRect[2] = 51;
            layoutRect[1] = 142;
            layoutRect[3] = 64;
        }
    }

    // Draws an anti-aliased line whose alpha fades from alphaStart to alphaEnd.
    private static void drawShadedLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
        // Fixed-point (16.16) line in which each step writes a two-pixel pair whose alpha is split
        // by the fractional position, fading linearly from alphaStart to alphaEnd. Alphas are
        // 0..255. color must carry no alpha bits, because it is ORed over the computed alpha byte.
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Steps along the longer axis so every step advances one whole pixel and the other axis
        // moves by at most one.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            // Draws left to right; the alphas swap with the endpoints so the fade still runs the
            // same way along the line.
            if (x2 < x1) {
                int swapX = x1;
                x1 = x2;
                x2 = swapX;
                int swapY = y1;
                y1 = y2;
                y2 = swapY;
                int swapAlpha = alphaStart;
                alphaStart = alphaEnd;
                alphaEnd = swapAlpha;
            }
            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int stepY = 0;
            if (spanX != 0) {
                // Slope in 16.16; a zero span leaves it 0 to avoid a division by zero.
                stepY = (spanY << 16) / spanX;
            }
            int startX = x1;
            int startPos = (y1 << 16) + stepY * (startX - x1);
            // Starts one step in, and the loop stops before x2, so neither endpoint pixel is
            // drawn.
            int pos = startPos + stepY;
            int shadeStep = 0;
            if (spanX != 0) {
                shadeStep = (alphaEnd - alphaStart << 16) / spanX;
            }
            // Sprite.pixelBuffer must hold at least two ints.
            int[] pixels = Sprite.pixelBuffer;
            int shade = alphaStart << 16;
            for (int x = startX; x < x2; x++) {

                int rowY = pos >> 16;
                int frac = pos & 0xffff;
                // Coverage (0..256) times alpha lands in the top byte. With alpha 255 and frac 0
                // the top pixel gets 256*255<<16 = 0xff000000. With frac 0x8000 each pixel gets
                // about 127.
                pixels[0] = ((65536 - frac) >> 8) * shade & 0xff000000 | color;
                pixels[1] = (frac >> 8) * shade & 0xff000000 | color;
                // One column, two rows tall: the upper pixel takes the inverse fraction and the
                // lower one takes the fraction.
                graphics.drawRGB(pixels, 0, 1, x, rowY, 1, 2, true);
                pos += stepY;
                shade += shadeStep;
            }
        } else {
            if (y2 < y1) {
                int swapX = x1;
                x1 = x2;
                x2 = swapX;
                int swapY = y1;
                y1 = y2;
                y2 = swapY;
                int swapAlpha = alphaStart;
                alphaStart = alphaEnd;
                alphaEnd = swapAlpha;
            }
            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int stepX = 0;
            if (spanY != 0) {
                stepX = (spanX << 16) / spanY;
            }
            int startY = y1;
            int startPos = (x1 << 16) + stepX * (startY - y1);
            int pos = startPos + stepX;
            int shadeStep = 0;
            if (spanY != 0) {
                shadeStep = (alphaEnd - alphaStart << 16) / spanY;

            }
            int shade = alphaStart << 16;
            int[] pixels = Sprite.pixelBuffer;
            for (int y = startY; y < y2; y++) {
                int colX = pos >> 16;
                int frac = pos & 0xffff;
                pixels[0] = ((65536 - frac) >> 8) * shade & 0xff000000 | color;
                pixels[1] = (frac >> 8) * shade & 0xff000000 | color;

                // One row, two pixels wide, with the left/right split mirroring the x-major case.
                graphics.drawRGB(pixels, 0, 2, colX, y, 2, 1, true);
                pos += stepX;
                shade += shadeStep;
            }
        }

    }

    // Moves the segments on both sides of index apart over 500 ms; returns false once finished.
    private static boolean shiftSegments(int index, int leftOffset, int rightOffset, int duration, int elapsed) {
        // The first call snapshots the segments so the final frame can snap to snapshot plus full
        // offset, discarding rounding from the per-frame steps.
        if (rowShiftClocks[landingRow] == 0L) {
            rowShiftClocks[landingRow] = 1L;
            for (int k = index + 1; k < segmentCount; k++) {

                savedSegmentX[k] = segmentX[landingRow][k];
                savedSegmentAngle[k] = segmentAngle[landingRow][k];
            }
            for (int k = index; k >= 0; k--) {
                savedSegmentX[k] = segmentX[landingRow][k];
                savedSegmentAngle[k] = segmentAngle[landingRow][k];

            }
        } else
            rowShiftClocks[landingRow] += (long) elapsed;
        if (rowShiftClocks[landingRow] > 500) {
            rowShiftClocks[landingRow] = 0L;
            // Converts the pixel offset to a phase shift at 30 degrees per segmentSpacing, keeping
            // the wave continuous across the shifted segments.
            int leftAngle = ((leftOffset << 8) * 180) / (6 * segmentSpacing) + 6400;
            int rightAngle = ((rightOffset << 8) * 180) / (6 * segmentSpacing) + 6400;
            for (int k = index + 1; k < segmentCount; k++) {
                // Segments after index take rightOffset; index and those before it take
                // leftOffset.
                segmentX[landingRow][k] = savedSegmentX[k] + (rightOffset << 8);
                segmentAngle[landingRow][k] = savedSegmentAngle[k] + rightAngle;

            }
            for (int k = index; k >= 0; k--) {
                segmentX[landingRow][k] = savedSegmentX[k] + (leftOffset << 8);
                segmentAngle[landingRow][k] = savedSegmentAngle[k] + leftAngle;

            }
            return false;
        } else {
            // Per-frame share of the offset at offset*elapsed/500, in the same <<8 units as
            // segmentX.
            int stepLeftX = (leftOffset * elapsed << 8) / 500;
            int stepLeftAngle = ((leftOffset * elapsed << 8) / 500 * 180) / (6 * segmentSpacing);
            int stepRightX = (rightOffset * elapsed << 8) / 500;
            int stepRightAngle = ((rightOffset * elapsed << 8) / 500 * 180) / (6 * segmentSpacing);

            for (int k = index + 1; k < segmentCount; k++) {
                segmentX[landingRow][k] += stepRightX;
                segmentAngle[landingRow][k] += stepRightAngle;

            }
            for (int k = index; k >= 0; k--) {
                segmentX[landingRow][k] += stepLeftX;
                segmentAngle[landingRow][k] += stepLeftAngle;
            }

        }
        return true;

    }

    private static void checkMatchRun(int from, int to, int type, boolean wrap) {
        // Without wrap the segment just inserted between to and from counts as one. With wrap both
        // ends are existing segments, so the count starts at zero.
        runLength = wrap ? 0 : 1;

        // Counts matching segments forward from from and backward from to; runStart..runEnd
        // ends up spanning the whole run.
        for (int k = from; k < segmentCount; k++) {
            if (segmentType[landingRow][k] != type) {

                runEnd = k - 1;
                break;
            }
            runLength++;
            if (k == segmentCount - 1)
                runEnd = k;
        }
        for (int k = to; k >= 0; k--) {
            if (segmentType[landingRow][k] != type) {
                runStart = k + 1;
                break;
            }
            runLength++;
            if (k == 0)
                runStart = 0;
        }

        // A run of at least three equal segments is removed.
        if ((runLength >= 3 && !wrap) || (wrap && runLength >= 3 && runStart <= to && runEnd >= from)) {
            runVanishing = true;
            selectProgressBar(0);
            advanceProgressBar(runLength);
            if (wrap) {
                selectProgressBar(1);
                advanceProgressBar(-2000);
            }
        }

    }

    private static void updateChainGame(int delta) {
        if (minigamePhase == 99) {
            loadingTime += delta;
            // Loading steps run one per frame; sprites are created on steps 2 and 3.
            switch (loadingStep) {
                case 0:
                    idleCheckEnabled = false;
                    break;
                case 2:
                    barSprite = loadSprite(163, 0, true, 0);
                    break;
                case 3:
                    segmentSprite = loadSprite(162, 0, true, 0);
                    break;

            }
            // Play starts only after more than 7 steps, at least minLoadingTime ms and loadingFrame
            // above 8.
            if (++loadingStep > 7 && loadingTime >= minLoadingTime && loadingFrame > 8) {
                minigamePhase = 0;
                Sound.play(62, -1);
                idleCheckEnabled = true;
            }
            return;
        }
        if (removeEntry(16)) {
            stopAllScripts();
            if (minigameFromMenu)
                switchState(8, true);
            else
                popState();
            // -1 matches no branch below, so the board stops updating after this frame.
            minigamePhase = -1;
        }
        runScripts(delta);
        if (minigamePhase == 0) {
            selectProgressBar(0);
            initProgressBar(25, 2, 1, 1);
            selectProgressBar(1);

            // Time limit shrinks with progressCounters[25]: 60 s, 50 s or 40 s.
            int timeLimit = 60000;
            if (progressCounters[25] == 1)
                timeLimit = 50000;
            else if (progressCounters[25] == 2)
                timeLimit = 40000;

            segmentTypeCount = 3;
            initProgressBar(timeLimit, 2, 0, 0);
            segmentSpacing = ((sineLookup(60) << 3) >> 14);

            random.setSeed(System.currentTimeMillis());
            // Enough segments to cover 176 pixels with two to spare, so scrolling never shows an
            // empty end.
            segmentCount = 176 / segmentSpacing + 2;
            segmentX = new int[2][segmentCount];
            segmentY = new int[2][segmentCount];
            segmentAngle = new int[2][segmentCount];
            segmentType = new int[2][segmentCount];
            segmentJitterX = new int[2][segmentCount];
            segmentJitterY = new int[2][segmentCount];
            jitterVelocityX = new int[2][segmentCount];
            jitterVelocityY = new int[2][segmentCount];
            jitterSpeed = 0;
            jitterLimit = 0;
            rowShiftClocks = new long[2];
            aimSegments = new int[2];
            savedSegmentX = new int[segmentCount];
            savedSegmentAngle = new int[segmentCount];
            vanishFrame = -1;

            // Chance in percent that a segment repeats the previous type, lowered per streak step.
            int probA = 75 - activeGroupIndex() * 5;
            int stepA = 10;
            if (progressCounters[25] == 1) {
                probA = 65 - activeGroupIndex() * 7;
                stepA = 15;
            } else if (progressCounters[25] == 2) {
                probA = 60 - activeGroupIndex() * 10;
                stepA = 17;
            }
            int streakA = 2;
            int streakB = 2;
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentAngle[0][seg] = ((seg * 180) << 8) / 6;
                segmentX[0][seg] = (seg * segmentSpacing) << 8;

                segmentY[0][seg] = ((sineLookup((segmentAngle[0][seg]) >> 8) << 2) << 3) >> 14;
                if (seg == 0) {
                    segmentType[0][seg] = Math.abs(random.nextInt()) % segmentTypeCount;
                } else if (Math.abs(random.nextInt()) % 100 <= probA - (streakA - 2) * stepA) {
                    segmentType[0][seg] = segmentType[0][seg - 1];
                    streakA++;
                } else {
                    // A non-repeat adds 1..segmentTypeCount-1 to the previous type before clamping into
                    // 0..segmentTypeCount-1.
                    segmentType[0][seg] = wrapIndex(segmentType[0][seg - 1] + Math.abs(random.nextInt()) % (segmentTypeCount - 1) + 1, 0, segmentTypeCount - 1);
                    streakA = 2;
                }
                // 46080 is 180 degrees in <<8 units, so row 1 runs half a period out of phase and
                // its height is row 0's negated.
                segmentAngle[1][seg] = segmentAngle[0][seg] + 46080;
                segmentX[1][seg] = segmentX[0][seg];
                segmentY[1][seg] = -segmentY[0][seg];

                if (seg == 0) {
                    segmentType[1][seg] = Math.abs(random.nextInt()) % segmentTypeCount;
                } else if (Math.abs(random.nextInt()) % 100 <= probA - (streakB - 2) * stepA) {
                    segmentType[1][seg] = segmentType[1][seg - 1];
                    streakB++;
                } else {
                    segmentType[1][seg] = wrapIndex(segmentType[1][seg - 1] + Math.abs(random.nextInt()) % (segmentTypeCount - 1) + 1, 0, segmentTypeCount - 1);
                    streakB = 2;
                }
                jitterVelocityX[0][seg] = (random.nextInt()) % 256;
                jitterVelocityY[0][seg] = (random.nextInt()) % 256;
                jitterVelocityX[1][seg] = (random.nextInt()) % 256;
                jitterVelocityY[1][seg] = (random.nextInt()) % 256;
                // Moves each velocity away from zero, giving a magnitude of 256..511, so no offset
                // ever stands still; 0 becomes +256.
                if (jitterVelocityX[0][seg] >= 0)
                    jitterVelocityX[0][seg] += 256;
                else
                    jitterVelocityX[0][seg] -= 256;
                if (jitterVelocityY[0][seg] >= 0)
                    jitterVelocityY[0][seg] += 256;
                else
                    jitterVelocityY[0][seg] -= 256;
                if (jitterVelocityX[1][seg] >= 0)
                    jitterVelocityX[1][seg] += 256;
                else
                    jitterVelocityX[1][seg] -= 256;
                if (jitterVelocityY[1][seg] >= 0)
                    jitterVelocityY[1][seg] += 256;
                else
                    jitterVelocityY[1][seg] -= 256;

            }
            // nextShotType and shotType form a two-deep queue of upcoming types.
            nextShotType = Math.abs(random.nextInt()) % segmentTypeCount;
            // 88 is the middle of the 176-pixel span.
            launcherX = 88;
            nextPieceX = 88;
            shotY = 138;
            shotType = Math.abs(random.nextInt()) % segmentTypeCount;
            selectProgressBar(0);
            startProgressBar();
            selectProgressBar(1);
            startProgressBar();
            shotInserting = false;
            shotFlying = false;
            runVanishing = false;
            gapClosing = false;
            chainWon = false;
            chainTimeUp = false;
            chainTargetReached = false;
            triggerByType(minigameType);
            minigamePhase = 1;
            queueEvent(6767, 6768, 131, -1);
        } else if (minigamePhase == 1) {
            selectProgressBar(1);
            if (!chainTargetReached)
                advanceProgressBar(delta);

            if (chainTimeUp)
                jitterSpeed = 1 + 3 * (3000 - chainEndTimer) * (3000 - chainEndTimer) / 3000 / 3000;
            else
                jitterSpeed = 0 + 3 * progressValue[1] / progressTotal[1];
            jitterLimit = 5 * progressValue[1] / progressTotal[1];

            int limit = jitterLimit << 8;
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentJitterX[0][seg] += jitterVelocityX[0][seg] * jitterSpeed;
                segmentJitterY[0][seg] += jitterVelocityY[0][seg] * jitterSpeed;
                segmentJitterX[1][seg] += jitterVelocityX[1][seg] * jitterSpeed;
                segmentJitterY[1][seg] += jitterVelocityY[1][seg] * jitterSpeed;
                // Offsets bounce inside plus or minus jitterLimit pixels, except after time-up
                // (chainTimeUp), when they drift unbounded.
                if (!chainTimeUp) {
                    if (segmentJitterX[0][seg] > limit) {
                        segmentJitterX[0][seg] = limit;

                        jitterVelocityX[0][seg] = -jitterVelocityX[0][seg];
                    } else if (segmentJitterX[0][seg] < -limit) {
                        segmentJitterX[0][seg] = -limit;
                        jitterVelocityX[0][seg] = -jitterVelocityX[0][seg];
                    }
                    if (segmentJitterY[0][seg] > limit) {
                        segmentJitterY[0][seg] = limit;
                        jitterVelocityY[0][seg] = -jitterVelocityY[0][seg];
                    } else if (segmentJitterY[0][seg] < -limit) {
                        segmentJitterY[0][seg] = -limit;
                        jitterVelocityY[0][seg] = -jitterVelocityY[0][seg];
                    }
                    if (segmentJitterX[1][seg] > limit) {
                        segmentJitterX[1][seg] = limit;
                        jitterVelocityX[1][seg] = -jitterVelocityX[1][seg];
                    } else if (segmentJitterX[1][seg] < -limit) {
                        segmentJitterX[1][seg] = -limit;
                        jitterVelocityX[1][seg] = -jitterVelocityX[1][seg];
                    }
                    if (segmentJitterY[1][seg] > limit) {
                        segmentJitterY[1][seg] = limit;
                        jitterVelocityY[1][seg] = -jitterVelocityY[1][seg];
                    } else if (segmentJitterY[1][seg] < -limit) {
                        segmentJitterY[1][seg] = -limit;
                        jitterVelocityY[1][seg] = -jitterVelocityY[1][seg];
                    }
                }
            }
            if (!chainTimeUp && !chainTargetReached)
                if (isKeyHeld(2064)) {
                    Sound.play(71);
                    if ((launcherX -= 5) < 8)
                        launcherX = 8;
                } else if (isKeyHeld(8256)) {
                    Sound.play(71);
                    if ((launcherX += 5) > 168)
                        launcherX = 168;
                }
            if (!chainTargetReached) {
                if (!chainTimeUp) {
                    if (!gapClosing) {
                        if (!runVanishing) {
                            if (!shotInserting) {
                                if (!shotFlying) {
                                    // Chooses which row sits under the cursor from the phase of
                                    // the segment right of row 0's position.
                                    if ((((segmentAngle[0][aimSegments[0] + 1] + 76) >> 8) % 360) < 180)
                                        aimRow = 0;
                                    else
                                        aimRow = 1;

                                    selectProgressBar(0);
                                    if (!isProgressBarFull()) {
                                        for (int seg = 0; seg < segmentCount; seg++) {
                                            // aimSegments[row] becomes the last segment at or left
                                            // of nextPieceX, or -1 if even segment 0 is right of
                                            // it. If none is right of it, the old value stays.
                                            if ((segmentX[0][seg] >> 8) > nextPieceX) {
                                                aimSegments[0] = seg - 1;
                                                break;
                                            }
                                        }
                                        for (int seg = 0; seg < segmentCount; seg++) {
                                            if ((segmentX[1][seg] >> 8) > nextPieceX) {
                                                aimSegments[1] = seg - 1;
                                                break;
                                            }
                                        }
                                        if (isKeyPressed(262176)) {
                                            Sound.play(72);
                                            shotFlying = true;
                                        }
                                    } else {
                                        chainTargetReached = true;
                                        chainEndTimer = 0;
                                    }
                                } else if (((shotY -= 15) - 8 <= segmentY[aimRow][aimSegments[aimRow]] + 8 + 47)
                                        || ((shotY - 8 <= segmentY[aimRow][aimSegments[aimRow] + 1] + 8 + 47))) {
                                    shotFlying = false;
                                    shotInserting = true;
                                    landingRow = aimRow;

                                }
                            } else {
                                // Opens a one-segment gap at the landing point by moving the left
                                // side half a width left and the right side half a width right.
                                if (!shiftSegments(aimSegments[landingRow], -segmentSpacing / 2, segmentSpacing / 2, 500, delta))
                                    shotInserting = false;
                                else {
                                    int centerX;
                                    if ((centerX = (segmentX[landingRow][aimSegments[landingRow]] + segmentX[landingRow][aimSegments[landingRow] + 1]) / 2 >> 8) > nextPieceX) {
                                        // Eases the piece toward the gap at 5 pixels per frame
                                        // horizontally and 15 vertically, without overshooting.
                                        nextPieceX += 5;
                                        if (centerX < nextPieceX)
                                            nextPieceX = centerX;
                                    } else {
                                        nextPieceX -= 5;
                                        if (centerX > nextPieceX)
                                            nextPieceX = centerX;
                                    }
                                    int heightY;
                                    if ((heightY = (segmentY[landingRow][aimSegments[landingRow]] + segmentY[landingRow][aimSegments[landingRow] + 1]) / 2 + 47) > shotY) {
                                        shotY += 15;
                                        if (heightY < shotY)
                                            shotY = heightY;
                                    } else {
                                        shotY -= 15;
                                        if (heightY > shotY)
                                            shotY = heightY;
                                    }

                                }
                                if (!shotInserting) {
                                    // If the front segment has scrolled over half a width off the
                                    // left, the left part shifts down one index, dropping segment
                                    // 0, and the new piece lands at aimSegments. Otherwise the right
                                    // part shifts up, dropping the last segment, and the piece
                                    // lands at aimSegments+1.
                                    if ((segmentX[landingRow][0] >> 8) < -segmentSpacing / 2) {
                                        insertShiftedLeft = true;
                                        for (int k = 0; k <= aimSegments[landingRow]; k++) {
                                            segmentAngle[landingRow][k] = segmentAngle[landingRow][k + 1];
                                            segmentX[landingRow][k] = segmentX[landingRow][k + 1];
                                            segmentType[landingRow][k] = segmentType[landingRow][k + 1];
                                        }
                                        segmentAngle[landingRow][aimSegments[landingRow]] = segmentAngle[landingRow][aimSegments[landingRow] - 1] + 7680;
                                        segmentX[landingRow][aimSegments[landingRow]] = segmentX[landingRow][aimSegments[landingRow] - 1] + (segmentSpacing << 8);
                                        segmentType[landingRow][aimSegments[landingRow]] = shotType;
                                    } else {
                                        insertShiftedLeft = false;
                                        for (int k = segmentCount - 1; k >= aimSegments[landingRow] + 1; k--) {
                                            segmentAngle[landingRow][k] = segmentAngle[landingRow][k - 1];
                                            segmentX[landingRow][k] = segmentX[landingRow][k - 1];
                                            segmentType[landingRow][k] = segmentType[landingRow][k - 1];
                                        }
                                        segmentAngle[landingRow][aimSegments[landingRow] + 1] = segmentAngle[landingRow][aimSegments[landingRow] + 2] - 7680;
                                        segmentX[landingRow][aimSegments[landingRow] + 1] = segmentX[landingRow][aimSegments[landingRow] + 2] - (segmentSpacing << 8);
                                        segmentType[landingRow][aimSegments[landingRow] + 1] = shotType;
                                    }
                                    // from and to skip the inserted index, which checkMatchRun
                                    // already counts as one.
                                    checkMatchRun(aimSegments[landingRow] + 1 + (insertShiftedLeft ? 0 : 1), aimSegments[landingRow] - (insertShiftedLeft ? 1 : 0), shotType, false);
                                    nextPieceX = launcherX;
                                    shotY = 138;
                                    shotType = nextShotType;
                                    nextShotType = Math.abs(random.nextInt()) % segmentTypeCount;

                                }
                            }
                        } else if (++vanishFrame >= segmentSprite.getFrameCount(1)) {
                            Sound.play(84);
                            runVanishing = false;
                            gapClosing = true;
                            vanishFrame = -1;
                            // Removes the run by moving later segments down runLength places.
                            // Their x values still point past the gap until the recovery shift
                            // closes it.
                            for (int k = runStart; k < segmentCount - runLength; k++) {
                                segmentAngle[landingRow][k] = segmentAngle[landingRow][k + runLength];
                                segmentX[landingRow][k] = segmentX[landingRow][k + runLength];
                                segmentType[landingRow][k] = segmentType[landingRow][k + runLength];
                            }

                            int probB = 75 - activeGroupIndex() * 5;
                            int stepB = 10;
                            if (progressCounters[25] == 1) {
                                probB = 65 - activeGroupIndex() * 7;
                                stepB = 15;
                            } else if (progressCounters[25] == 2) {
                                probB = 60 - activeGroupIndex() * 10;
                                stepB = 17;
                            }
                            int streakC = 2;
                            // Index segmentCount-1 still holds the old last segment, which now
                            // also sits at segmentCount-runLength-1, so the refill continues one
                            // step after it.
                            segmentAngle[landingRow][segmentCount - runLength] = segmentAngle[landingRow][segmentCount - 1] + 7680;
                            segmentX[landingRow][segmentCount - runLength] = segmentX[landingRow][segmentCount - 1] + (segmentSpacing << 8);

                            segmentType[landingRow][segmentCount - runLength] = Math.abs(random.nextInt()) % segmentTypeCount;
                            for (int k = segmentCount - runLength + 1; k < segmentCount; k++) {
                                segmentAngle[landingRow][k] = segmentAngle[landingRow][k - 1] + 7680;
                                segmentX[landingRow][k] = segmentX[landingRow][k - 1] + (segmentSpacing << 8);
                                if (Math.abs(random.nextInt()) % 100 <= probB - (streakC - 2) * stepB) {
                                    segmentType[landingRow][k] = segmentType[landingRow][k - 1];
                                    streakC++;
                                } else {
                                    segmentType[landingRow][k] = wrapIndex(segmentType[landingRow][k - 1] + Math.abs(random.nextInt()) % (segmentTypeCount - 1) + 1, 0, segmentTypeCount - 1);
                                    streakC = 2;
                                }

                            }
                        }
                    } else if (!shiftSegments(runStart - 1, 0, -segmentSpacing * runLength, 500, delta)) {
                        gapClosing = false;
                        checkMatchRun(runStart, runStart - 1, segmentType[landingRow][runStart], true);
                    }
                    if (!shotFlying && !shotInserting)
                        nextPieceX = launcherX;
                    for (int seg = 0; seg < segmentCount; seg++) {
                        // Phase advances 1 degree per 20 ms (50 degrees per second) on both rows.
                        segmentAngle[0][seg] += (delta << 8) / 20;
                        segmentAngle[1][seg] += (delta << 8) / 20;
                        segmentY[0][seg] = ((sineLookup((segmentAngle[0][seg]) >> 8) << 2) << 3) >> 14;
                        segmentY[1][seg] = ((sineLookup((segmentAngle[1][seg]) >> 8) << 2) << 3) >> 14;

                    }
                    selectProgressBar(1);
                    if (isProgressBarFull()) {
                        chainTimeUp = true;
                        chainEndTimer = 0;
                    }
                } else if ((chainEndTimer += delta) >= 3000) {
                    minigamePhase = 3;

                    queueEvent(6659, -1, 131, -1);
                }
            } else if ((chainEndTimer += delta) >= 4000)
                minigamePhase = 2;
        } else if (minigamePhase == 2) {
            Sound.play(68);
            queueEvent(6660, -1, 131, -1);
            // One-shot: the state leaves 2 right after queuing its effects.
            minigamePhase = -1;
            chainWon = true;
            setMinigameResult(true, 520);
            if (!minigameFromMenu) {
                minigameWinFlags |= 0x80;
                saveSection(23);
            }
        } else if (minigamePhase == 3) {
            Sound.play(88);
            copyEventTemplate(2);
            pushState(11);
            minigamePhase = -1;
        }
    }

    private static void drawChainGame(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        loadingSprite.drawFrame(graphics, 0, 88, 110, 0);

        enqueue(20);
        drawSlots(graphics, 1, true);

        // Segments are clipped to the rows above 153 so they stay off the bar and labels below,
        // and the full clip is restored afterwards.
        graphics.setClip(0, 0, 176, 153);

        // Degrees per frame of the rotation strip. The frame count must be between 1 and 360 or
        // this and the later divisions fail. With 12 frames, stepDeg is 30 and an angle of 95
        // picks frame 3.
        int stepDeg = 360 / segmentSprite.getFrameCount(0);
        // draw the segments sector by sector so that nearer ones overlap the farther ones
        for (int sectorStart = -15; sectorStart < 195; sectorStart += 30) {
            for (int seg = 0; seg < segmentCount; seg++) {
                for (int side = 0; side < 2; side++) {
                    // Angles are fixed point with 8 fractional bits. An angle and its mirror 360 -
                    // a fall in the same 30-degree band, so each segment with an angle in 0..359
                    // is painted in exactly one pass. For example, 350 folds to 10 and is painted
                    // in the -15..15 pass, and 170 and 190 both land in the 165..195 pass.
                    if (((segmentAngle[side][seg] >> 8) % 360 >= sectorStart &&
                         (segmentAngle[side][seg] >> 8) % 360 < sectorStart + 30) ||
                        ((360 - (segmentAngle[side][seg] >> 8) % 360) >= sectorStart &&
                         (360 - (segmentAngle[side][seg] >> 8) % 360) < sectorStart + 30)) {

                        segmentSprite.setPalette(segmentType[side][seg]);
                        // The selected span runStart..runEnd is inclusive and uses frame
                        // vanishFrame of strip 1.
                        if (runVanishing && landingRow == side && seg >= runStart && seg <= runEnd) {
                            // The x offset is added in fixed point before the shift. The y offset
                            // is shifted first and then added to the pixel height, and the result
                            // is moved down 47 pixels.
                            segmentSprite.drawAnimFrame(graphics, 1, vanishFrame, (segmentX[side][seg] + segmentJitterX[side][seg]) >> 8,
                                    (segmentY[side][seg] + (segmentJitterY[side][seg] >> 8)) + 47, 0);
                        } else if (chainTargetReached) {
                            int tick;
                            // tick grows to segmentCount as chainEndTimer reaches 2000; with 20
                            // segments and chainEndTimer 1000, tick is 10 and phase is 2. Side 0 is
                            // taken from the front (seg <= tick) and side 1 from the back (seg >=
                            // segmentCount - tick). Taken segments lose their offsets, and the
                            // leading edge plus every fourth one use the highlight frame.
                            int phase = (tick = ((segmentCount * chainEndTimer) << 1) / 4000) % 4;

                            if (side == 0) {
                                if (seg <= tick) {
                                    if ((seg == tick) || ((seg % 4) == phase)) {
                                        segmentSprite.drawAnimFrame(graphics, 1, 1, segmentX[side][seg] >> 8,
                                                             segmentY[side][seg] + 47, 0);
                                    } else {
                                        segmentSprite.drawAnimFrame(graphics, 0, (((segmentAngle[side][seg] >> 8) % 360) / stepDeg),
                                                segmentX[side][seg] >> 8, segmentY[side][seg] + 47, 0);
                                    }
                                } else {
                                    segmentSprite.drawAnimFrame(graphics, 0, (((segmentAngle[side][seg] >> 8) % 360) / stepDeg),
                                            (segmentX[side][seg] + segmentJitterX[side][seg]) >> 8,
                                            (segmentY[side][seg] + (segmentJitterY[side][seg] >> 8)) + 47, 0);
                                }
                            } else if (seg >= segmentCount - tick) {
                                if ((seg == (segmentCount - tick)) || (((segmentCount - seg) % 4) == phase)) {
                                    segmentSprite.drawAnimFrame(graphics, 1, 1, segmentX[side][seg] >> 8,
                                            segmentY[side][seg] + 47, 0);
                                } else {
                                    segmentSprite.drawAnimFrame(graphics, 0, (((segmentAngle[side][seg] >> 8) % 360) / stepDeg),
                                            segmentX[side][seg] >> 8, segmentY[side][seg] + 47, 0);

                                }
                            } else {
                                segmentSprite.drawAnimFrame(graphics, 0, (((segmentAngle[side][seg] >> 8) % 360) / stepDeg),
                                        (segmentX[side][seg] + segmentJitterX[side][seg]) >> 8,
                                        (segmentY[side][seg] + (segmentJitterY[side][seg] >> 8)) + 47, 0);
                            }
                        } else if (side == aimRow && (seg == aimSegments[aimRow] || seg == aimSegments[aimRow] + 1) && ((System.currentTimeMillis() % 500) < 250)) {
                            segmentSprite.drawAnimFrame(graphics, 1, 1, (segmentX[side][seg] + segmentJitterX[side][seg]) >> 8, (segmentY[side][seg] + (segmentJitterY[side][seg] >> 8)) + 47, 0);

                        } else {
                            segmentSprite.drawAnimFrame(graphics, 0, (((segmentAngle[side][seg] >> 8) % 360) / stepDeg), (segmentX[side][seg] + segmentJitterX[side][seg]) >> 8, (segmentY[side][seg] + (segmentJitterY[side][seg] >> 8)) + 47, 0);
                        }
                    }
                }
            }
        }
        graphics.setClip(0, 0, 176, 220);
        // The upcoming piece is hidden once chainTimeUp (time up) or chainTargetReached (target
        // reached) is set.
        if (!chainTimeUp && !chainTargetReached) {
            segmentSprite.setPalette(shotType);
            segmentSprite.drawFrame(graphics, 0, nextPieceX, shotY, 0);
        }

        barSprite.drawAnimFrame(graphics, 0, tickCount % barSprite.getFrameCount(0), launcherX, 138, 0);
        selectProgressBar(0);

        drawSelectedProgressBar(graphics, 0, 170);
        drawTextId(6680, 2, 159, 80, 10, 2048, false);
        selectProgressBar(1);

        drawSelectedProgressBar(graphics, 0, 176);
        drawTextId(6681, 2, 184, 80, 10, 2048, false);

        // The label is right-aligned with a 1-pixel margin, and the icon is placed 11 pixels to
        // its left.
        int textWidth = textFonts[0].measure(getBlock(6671), -1, -1, false, false);
        drawTextId(6671, 176 - textWidth - 1, 158, textWidth, 10, 2304, false);
        segmentSprite.setPalette(nextShotType);
        segmentSprite.drawAnimFrame(graphics, 2, 0, 176 - (textWidth + 11), 163, 0);
    }

    private static int sumChosenWeights() {
        int total = 0;
        // Only the five effect rows count, and filterChosen[5] is ignored.
        for (int idx = 0; idx < 5; idx++) {
            if (filterChosen[idx]) {
               total += filterWeights[idx];
            }

        }
        // The value passed to the progress bar is never negative.
        if (total < 0) {
            return 0;
        }
        return total;
    }

    private static void applyTextEffects() {
        for (int idx = 0; idx < charEffects.length; idx++) {
            charEffects[idx] = 0;
            charPalettes[idx] = 0;
            charHighlights[idx] = 0;
            // These are cleared before the effects are reapplied, and highlightTimers start at -1.
            highlightTimers[idx] = -1;
        }

        for (int effect = 0; effect < 5; effect++) {
            // An effect shows while its choice differs from the answer. filterChosen starts all
            // false, so setup shows the effects of the correct choices, and picking one of them
            // removes its effect.
            if (filterChosen[effect] != filterAnswer[effect]) {
                if (minigamePhase != 0 && filterCursor == effect) {
                    // This counts once per recompute while the cursor sits on an effect row that
                    // differs from the answer.
                    filterMistakes++;
                }

                // Effects run in index order and later ones overwrite earlier ones. Position 0
                // meets every stride and ends as a decoy when all four character effects apply.
                // Every loop stops before the last byte of plainText.
                switch (effect) {
                    case 0:  // mask characters
                        for (int pos = 0; pos < plainText.length - 1; pos++) {
                            if (pos % 4 == 0) {
                                shownText[pos] = maskChars[pos];
                                if (minigamePhase == 0) {
                                    // Setup writes into prevCharEffects and later toggles write into
                                    // charEffects, and drawDecryptGame flags positions where the two
                                    // differ. The bits are 1 mask, 2 swap, 4 blank, 16 decoy and
                                    // 32 style.
                                    prevCharEffects[pos] |= 1;
                                } else {
                                    charEffects[pos] |= 1;
                                }
                            }
                        }
                        break;

                    case 1:  // swap characters
                        for (int pos = 0; pos < plainText.length - 1; pos++) {
                            if (pos % 3 == 0) {
                                int mirrorPos = pos;
                                int otherPos = plainText.length - pos - 1;
                                byte tmp = shownText[mirrorPos];
                                shownText[mirrorPos] = shownText[otherPos];
                                shownText[otherPos] = tmp;

                                if (minigamePhase == 0) {
                                    prevCharEffects[pos] |= 2;
                                } else {
                                    charEffects[pos] |= 2;
                                }
                            }
                        }
                        break;

                    case 2:  // blank out characters
                        for (int pos = 0; pos < plainText.length - 1; pos++) {
                            if (pos % 5 == 0) {
                                shownText[pos] = ' ';
                                if (minigamePhase == 0) {
                                    prevCharEffects[pos] |= 4;
                                } else {
                                    charEffects[pos] |= 4;
                                }
                            }
                        }
                        break;

                    case 3:  // replace characters with decoys
                        for (int pos = 0; pos < plainText.length - 1; pos++) {
                            if (pos % 6 == 0) {
                                shownText[pos] = decoyChars[pos];
                                if (minigamePhase == 0) {
                                    prevCharEffects[pos] |= 16;
                                } else {
                                    charEffects[pos] |= 16;
                                }
                            }
                        }
                        break;

                    case 4:  // apply marks as text style
                        for (int pos = 0; pos < plainText.length - 1; pos++) {
                            if (charMarks[pos] > 0) {
                                charPalettes[pos] = charMarks[pos];
                                if (minigamePhase == 0) {
                                    prevCharEffects[pos] |= 32;
                                } else {
                                    charEffects[pos] |= 32;
                                }
                            } else {
                                charPalettes[pos] = 0;
                            }
                        }
                        break;
                }
            }
        }
    }

    private static void updateDecryptGame(int step) {

        if (minigamePhase == 99) {
            // loading, one step per call
            loadingTime += step;
            switch (loadingStep) {
                case 0:
                    idleCheckEnabled = false;
                    puzzleFrameSprite = loadSprite(157, 0, true, 0);
                    break;
                case 1:
                    plainText = new String(getBlock(6701)).getBytes();
                    // The text buffers are fixed at 255 bytes, so plainText must not exceed 255
                    // bytes. Setting decryptRevealLength to the full length means nothing is masked until
                    // a choice resets it.
                    shownText = new byte[255];
                    maskChars = new byte[255];
                    charMarks = new byte[255];
                    decoyChars = new byte[255];
                    digitChars = new byte[64];
                    charPalettes = new byte[255];
                    charHighlights = new byte[255];
                    highlightTimers = new byte[255];
                    charEffects = new byte[255];
                    prevCharEffects = new byte[255];
                    decryptRevealLength = shownText.length;
                    break;
                case 2:
                    filterRowSprite = loadSprite(122, 0, true, 0);
                    break;
                case 3:
                    // Marks start at index 1..4 and are spaced 1 to 4 bytes apart. Each mark is 1,
                    // 2 or 3 with equal odds.
                    int pos = Math.abs(random.nextInt()) % 4 + 1;
                    for (int idx = 0; idx < plainText.length - 1; idx++) {
                        if (idx == pos && pos < plainText.length - 1) {
                            int markKind;
                            if ((markKind = Math.abs(random.nextInt()) % 3) == 0) {
                                charMarks[idx] = 2;
                            } else if (markKind == 1) {
                                charMarks[idx] = 1;
                            } else {
                                charMarks[idx] = 3;
                            }
                            pos += Math.abs(random.nextInt()) % 4 + 1;
                        }
                    }
                    for (int idx = 0; idx < plainText.length; idx++) {
                        shownText[idx] = plainText[idx];
                    }
                    Random rng = new Random (System.currentTimeMillis());
                    for (int idx = 0; idx < maskChars.length; idx++) {
                        // Codes span 65..131 before the byte cast, and '^' is replaced by '#'.
                        int code = Math.abs(rng.nextInt()) % 67;
                        code += 65;
                        if (code == '/' || code == '^') {
                            code = '#';
                        }
                        maskChars[idx] = (byte)code;
                    }
                    for (int idx = 0; idx < maskChars.length; idx++) {
                        // Decoys span '!' (33) to '/' (47), with '/' replaced by '#'.
                        int code =  Math.abs(rng.nextInt()) % 15;
                        code += 33;
                        if (code == '/') {
                            code = '#';
                        }
                        decoyChars[idx] = (byte) code;
                    }
                    for (int idx = 0; idx < digitChars.length; idx++) {
                        // These are the digits '0' to '9'.
                        int code = Math.abs(rng.nextInt()) % 10;
                        code += 48;
                        digitChars[idx] = (byte) code;
                    }
            }

            // Steps 4 to 7 do no work. Loading ends only after at least eight calls, at least
            // minLoadingTime (1250 ms) of summed step time, and loadingFrame above 8, whichever is
            // reached last.
            if (++loadingStep > 7 && loadingTime >= minLoadingTime && loadingFrame > 8) {
                minigamePhase = 0;
                return;
            }
        } else {
            // Sets decryptRevealTick once 50 ms of step time has built up; drawDecryptGame uses it and then
            // clears it.
            if ((decryptRevealTimer += step) >= 50) {
                decryptRevealTimer = 0;
                decryptRevealTick = true;
            }

            // After exit minigamePhase is -1, which matches none of the branches below.
            if (removeEntry(16)) {
                stopAllScripts();
                if (minigameFromMenu) {
                    switchState(8, true);
                } else {
                    popState();
                }
                minigamePhase = -1;
            }

            runScripts(step);
            if (minigamePhase == 0) {
                wrongFilterSet = false;
                filterCursor = 0;
                decryptSeedTime = System.currentTimeMillis();
                random.setSeed(decryptSeedTime);
                decryptRevealTimer = 0;
                decryptRevealTick = false;
                filterAnswer = new boolean[5];
                // Index 5 is the confirm row. sumChosenWeights and the effects only read indices
                // 0..4.
                filterChosen = new boolean[6];
                filterWeights = new int[5];
                filterWeightSum = 0;
                filterMistakes = 0;
                solvedFlashTimer = 0L;
                solvedFlashOn = false;
                correctFilterCount = 3;
                for (int idx = 0; idx < correctFilterCount; idx++) {

                    filterAnswer[idx] = true;
                }
                // Each of the five slots is swapped with a random one, which keeps exactly three
                // of them true.
                for (int idx = 0; idx < 5; idx++) {
                    boolean saved = filterAnswer[idx];
                    int swapWith = Math.abs(random.nextInt()) % 5;
                    filterAnswer[idx] = filterAnswer[swapWith];
                    filterAnswer[swapWith] = saved;
                }
                int picked = 0;
                int weightSum = 0;

                // the weights of the correct choices add up to 100, the others are negative
                for (int idx = 0; idx < 5; idx++) {
                    if (!filterAnswer[idx]) {
                        // The jitter 3 - (0..5) is -2..3, giving a weight of -13..-8.
                        filterWeights[idx] = 0 - (3 - (Math.abs(random.nextInt()) % 6) + 10);
                    } else {
                        picked++;
                        if (picked == correctFilterCount) {
                            // The last correct choice takes the remainder, so the correct weights
                            // always total exactly 100. The first two lie in 29..38, which leaves
                            // 24..42 here. Wrong weights are -13..-8, so the sum is 100 only when
                            // exactly the correct set is chosen.
                            filterWeights[idx] = 100 - weightSum;
                            } else {
                                filterWeights[idx] = (100 / correctFilterCount) + (5 - (Math.abs(random.nextInt()) % 10));
                                weightSum += filterWeights[idx];
                            }
                    }

                }
                shownText = new byte[255];
                for (int idx = 0; idx < plainText.length; idx++) {
                    shownText[idx] = plainText[idx];
                }
                for (int idx = 0; idx < 0xff; idx++) {
                    charPalettes[idx] = 0;
                    charHighlights[idx] = 0;
                    highlightTimers[idx] = 0;
                    charEffects[idx] = 0;
                    prevCharEffects[idx] = 0;
                }
                applyTextEffects();
                minigamePhase = 1;
                triggerByType(minigameType);
                Sound.play(62, -1);
                idleCheckEnabled = true;
            } else if (minigamePhase == 1) {
                if (isKeyPressed(262176)) {
                    Sound.play(72);
                    if (filterCursor != 5) {
                        // Toggling an effect row restarts the reveal from the first character and
                        // records which effect changed, for the highlight in drawDecryptGame.
                        decryptRevealLength = 0;
                        lastToggledFilter = filterCursor;
                    }
                    filterChosen[filterCursor] = !filterChosen[filterCursor];
                    shownText = new byte[255];
                    for (int idx = 0; idx < plainText.length; idx++) {
                        shownText[idx] = plainText[idx];
                    }
                    applyTextEffects();
                    filterWeightSum = sumChosenWeights();
                    // Row 5 confirms the answer, and any effect row that differs from the answer
                    // fails the round.
                    if (filterCursor >= 5) {
                        for (int idx = 0; idx < 5; idx++) {
                            if (filterChosen[idx] != filterAnswer[idx]) {
                                wrongFilterSet = true;
                            }
                        }
                        if (wrongFilterSet) {
                            minigamePhase = 3;
                            queueEvent(6659, -1, 131, -1);
                        } else {
                            minigamePhase = 2;
                        }
                    }
                }
                if (isKeyPressed(1028)) {
                    Sound.play(71);
                    // The cursor wraps across the six rows 0..5.
                    if (--filterCursor < 0) {
                        filterCursor = 5;
                    }
                }
                if (isKeyPressed(4352)) {
                    Sound.play(71);
                    if (++filterCursor > 5) {
                        filterCursor = 0;
                    }
                }
                if (filterWeightSum == 100) {
                    // While the sum is 100, solvedFlashOn is on in the second half of each second.
                    // For example, solvedFlashTimer 1600 gives 600, so it is on.
                    if ((solvedFlashTimer += step) % 1000 > 500) {
                        solvedFlashOn = true;
                    } else {
                        solvedFlashOn = false;
                    }
                } else {
                    solvedFlashOn = false;
                    solvedFlashTimer = 0L;
                }
                setItemValue(1, 10, 6, 3591);
                for (int idx = 0; idx < 5; idx++) {
                }
            } else if (minigamePhase == 2) {
                Sound.play(68);
                queueEvent(6662, -1, 131, -1);
                minigamePhase = -1;
                setMinigameResult(true, 520);
                if (!minigameFromMenu) {
                    minigameWinFlags |= 0x100;
                    saveSection(23);
                    return;
                }
            } else if (minigamePhase == 3) {
                Sound.play(88);
                copyEventTemplate(2);
                pushState(11);
                minigamePhase = -1;
            }
        }

    }

    private static void drawDecryptGame(Graphics graphics) {


        // The top bit is masked off before comparing.
        if ((stateStack[currentIndex] & 0x7fffffff) == 11) {
            decryptRevealTick = true;
        }
        if (decryptScreenVisible) {
            graphics.setClip(0, 0, 176, 220);
            loadingSprite.drawFrame(graphics, 0, 88, 110, 0);
            drawSlots(graphics, 1, true);

            for (int row = 0; row < 6; row++) {
                // Rows are 22 pixels apart starting at y 24. The highlight frame follows the
                // cursor and also flashes on row 5.
                filterRowSprite.drawFrame(graphics, row == filterCursor ? 1 : 0, 102, 24 + row * 22, 0);
                if (row == 5 && solvedFlashOn) {
                    filterRowSprite.drawFrame(graphics, 1, 102, 24 + row * 22, 0);
                }
                drawTextId(row + 6682, 102, 24 + row * 22, 72, 14, (filterChosen[row]
                        ? 0 : 16) | 0x800 | 0x200, false);
            }
            placeScrollArrows(138, 8, 154, true, true, slotHandles[21], slotHandles[22]);
            puzzleFrameSprite.drawFrame(graphics, 0, 0, 24, 0);
            graphics.setColor(0);
            byte[] bytes = new String(shownText).getBytes();
            // characters not yet revealed are shown masked
            if (decryptRevealLength < shownText.length) {
                for (int rev = decryptRevealLength; rev < shownText.length; rev++) {
                    if (bytes[rev] > 32) {   
                        bytes[rev] = maskChars[rev];
                    }
                }
                if (decryptRevealTick) {
                    decryptRevealLength += 3;
                }
            }
            if (filterWeightSum == 100) {
                for (int pos = 0; pos < decryptRevealLength; pos++) {
                    charHighlights[pos] = 16;
                }
            } else if (wrongFilterSet) {
                for (int pos = 0; pos < decryptRevealLength; pos++) {
                    charHighlights[pos] = 32;
                }
            }
            if (decryptRevealTick) {
                for (int pos = 0; pos < decryptRevealLength; pos++) {
                    if (highlightTimers[pos] != 0) {
                        highlightTimers[pos] -= 17;
                    }
                }
                for (int pos = 0; pos < decryptRevealLength; pos++) {
                    // This acts only while the reveal is in progress. A changed position gets
                    // style 0x20 if lastToggledFilter's bit is now set and 16 if it was cleared. prevCharEffects
                    // is then synced, so each change is flagged once.
                    if (decryptRevealLength < shownText.length && prevCharEffects[pos] != charEffects[pos]) {
                        if (lastToggledFilter == 0) {
                            if ((charEffects[pos] & 1) == 1) {
                                charHighlights[pos] |= 0x20;
                            } else {
                                charHighlights[pos] |= 16;
                            }
                        }
                        if (lastToggledFilter == 1) {
                            if ((charEffects[pos] & 2) == 2) {
                                charHighlights[pos] |= 0x20;
                            } else {
                                charHighlights[pos] |= 16;
                            }
                        }
                        else if (lastToggledFilter == 2) {
                            if ((charEffects[pos] & 4) == 4) {
                                charHighlights[pos] |= 0x20;
                            } else {
                                charHighlights[pos] |= 16;
                            }
                        } else if (lastToggledFilter == 3) {
                            if ((charEffects[pos] & 0x10) == 16) {
                                charHighlights[pos] |= 0x20;
                            } else {
                                charHighlights[pos] |= 16;
                            }
                        } else if (lastToggledFilter == 4) {
                            if ((charEffects[pos] & 0x20) == 32) {
                                charHighlights[pos] |= 0x20;
                            } else {
                                charHighlights[pos] |= 16;
                            }
                        }
                        prevCharEffects[pos] = charEffects[pos];
                    }
                }
            }
            drawTextFull(bytes, 5, 65, 84, 103, 64, 0, false, charPalettes, charHighlights, highlightTimers, true);
        }
        // The progress bar is drawn even when the screen body is hidden.
        drawProgressBar(graphics, 0, 168, 176, 10, filterWeightSum, 100);

        if (decryptRevealTick) {
            decryptRevealTick = false;
        }
        enqueue(20);
    }

    private static void closeSignalGame() {
        slotHandles[30] = freeSlot(slotHandles[30]);
        for (int idx = 0; idx < stepMarkerCount; idx++) {
            slotHandles[idx + 33] = freeSlot(slotHandles[idx + 33]);
        }
        lampSequence = null;
        lampSprite = null;
        minigamePhase = -1;
    }

    private static void randomizeSequence() {
        byte prev = -1;
        // no value repeats its predecessor
        for (int idx = 0; idx < lampSequence.length; idx++) {
            do {
                // Values are 0..3, and the loop redraws until the value differs from the one
                // before it.
                lampSequence[idx] = (byte) ((lampSequenceRandom.nextInt() & 7) % 4);
            } while (lampSequence[idx] == prev);
            prev = lampSequence[idx];
        }
    }

    private static void buildStepMarkers(int count) {
        // Items are 18 pixels apart and centred on x 88; three items sit at 70, 88 and 106.
        int markerX = 88 - (count - 1) * 9;
        // The earlier slots are released first because the new items reuse indices from 33 onward.
        for (int idx = 0; idx < stepMarkerCount; idx++) {
            slotHandles[idx + 33] = freeSlot(slotHandles[idx + 33]);
        }
        for (int idx = 0; idx < count; idx++) {
            slotHandles[idx + 33] = allocSlot(lampSprite, 0, markerX, 48, 7, 1, 2, false, false,
                    -1, -1, 0, 0, 2);
            // The slots are advanced by 0 to 3 updates.
            int steps = Math.abs(new Random().nextInt()) % (5 - 1);

            for (int step = 0; step < steps; step++) {
                updateSlots(1, false, frameDelta);
            }
            markerX += 18;
        }
        // This is recorded so that closeSignalGame and the next call release exactly these slots.
        stepMarkerCount = count;
    }

    private static void playChoiceFeedback(int choice) {
        // This only plays feedback and does not advance lampSequenceStep. Each pattern value has its
        // own effect, and a mismatch plays 75.
        if (choice == lampSequence[lampSequenceStep]) {
            switch (choice) {
                case 0:
                    Sound.play(77);
                    break;
                case 1:
                    Sound.play(79);
                    break;
                case 2:
                    Sound.play(80);
                    break;
                case 3:
                    Sound.play(78);
                    break;
            }
        } else {
            Sound.play(75);
        }
    }

    /**
     * Pattern memory game, stepped once per tick with the elapsed milliseconds. It returns true
     * only when key 16 leaves the game, and that path skips the timer update.
     */
    private static boolean updateSignalGame(int delta) {
        if (removeEntry(16)) {
            if (minigameFromMenu)
                switchState(8, true);
            else
                popState();
            return true;
        }
        // Every timed state below counts this down and acts once it reaches zero or less.
        signalTimeLeft -= delta;
        switch (minigamePhase) {
            case 1:
                emitEvent(6712, 6713, 131, -1, false);
                minigamePhase = 2;
                break;
            case 2:
                litLamps = 0;
                lampSequenceLength = 3;
                // Starts at -1 so that the first pass through state 4 increments it to 0 before
                // state 3 reads lampSequence with it.
                lampSequenceStep = -1;
                signalScore = 0;
                livesLeft = 3;
                signalRound = 2;
                pointsPerRound = 25;
                stepDelay = 300;
                if (signalRound == 3)
                    stepDelay = 200;
                signalTimeLeft = stepDelay;
                // Six entries cap the sequence; lampSequenceLength starts at 3 and grows by one after
                // each fully correct entry.
                lampSequence = new byte[6];
                lampSequenceRandom = new Random();
                randomizeSequence();
                buildStepMarkers(lampSequence.length);
                minigamePhase = 11;
                loadingTime = 0;
                break;
            // Shows one step lit. State 3 is only entered from state 4 after lampSequenceStep was
            // incremented, so the index is in range here.
            case 3:
                if (signalTimeLeft <= 0L) {
                    signalTimeLeft = stepDelay;
                    minigamePhase = 4;
                }
                litLamps = 1 << lampSequence[lampSequenceStep];
                break;
            case 4:
                if (signalTimeLeft <= 0L) {
                    // Steps alternate lit for 2 * stepDelay and dark for stepDelay; with stepDelay
                    // 300 that is 600 ms on and 300 ms off.
                    signalTimeLeft = 2 * stepDelay;
                    if (++lampSequenceStep >= lampSequenceLength) {
                        Sound.play(84);
                        // After the last shown step, input starts in state 5 at step 0, following
                        // a 2 * stepDelay pause.
                        lampSequenceStep = 0;
                        minigamePhase = 5;
                    } else {
                        minigamePhase = 3;
                        playChoiceFeedback(lampSequence[lampSequenceStep]);
                    }
                } 
                litLamps = 0;
                break;
            case 5:
                // Input is read only once the timer has run out and no deferred state is waiting.
                if (signalTimeLeft <= 0L && pendingSignalState == -1) {
                    litLamps = 0;
                    litLamps |= isKeyPressed(2064) ? 1 : 0;
                    litLamps |= isKeyPressed(1028) ? 2 : 0;
                    litLamps |= isKeyPressed(4352) ? 4 : 0;
                    litLamps |= isKeyPressed(8256) ? 8 : 0;
                    if (litLamps != 0) {
                        // A press keeps its button lit and blocks further reads until the timer
                        // expires again.
                        signalTimeLeft = 500L;
                    }
                    // If several keys are down, the first match in this order wins; expected below
                    // uses the same order, so choice and expected agree.
                    int choice;
                    if (isKeyPressed(2064)) {
                        choice = 0;
                    } else if (isKeyPressed(1028)) {
                        choice = 1;
                    } else if (isKeyPressed(4352)) {
                        choice = 2;
                    } else if (isKeyPressed(8256)) {
                        choice = 3;
                    } else {
                        choice = -1;
                    }
                    if (choice != -1)
                        playChoiceFeedback(choice);
                    int expected;
                    int slot;
                    if (isKeyPressed(2064)) {
                        expected = 0;
                        slot = 9;
                    } else if (isKeyPressed(1028)) {
                        expected = 1;
                        slot = 8;
                    } else if (isKeyPressed(4352)) {
                        expected = 2;
                        slot = 11;
                    } else if (isKeyPressed(8256)) {
                        expected = 3;
                        slot = 10;
                    } else {
                        slot = -1;
                        expected = -1;
                    }
                    if (expected != -1) {
                        if (expected == lampSequence[lampSequenceStep]) {
                            restartSlotAnim(slotHandles[33 + lampSequenceStep], slot, 2, 2);
                            if (++lampSequenceStep >= lampSequenceLength) {
                                signalScore += pointsPerRound;
                                lampSequenceStep = -1;
                                if (++lampSequenceLength > lampSequence.length) {
                                    signalRound++;
                                    Sound.play(84);
                                    if (signalRound == 2)
                                        stepDelay = (stepDelay << 1) / 3;
                                    if (signalRound <= 2) {
                                        lampSequenceLength = 3;
                                        signalTimeLeft = 3000L;
                                        randomizeSequence();
                                        // Stays in state 5 with pendingSignalState set; the branch below
                                        // switches to state 8 once the 3000 ms pause ends, and
                                        // input is ignored until then.
                                        pendingSignalState = 8;
                                        break;
                                    } 
                                    signalTimeLeft = 3000L;
                                    // State 10 takes effect on the next tick, because states 9 and
                                    // 10 do not check the timer.
                                    minigamePhase = 10;
                                    emitEvent(6714, 6715, 131, -1, false);
                                    break;
                                } 
                                signalTimeLeft = 1500L;
                                minigamePhase = 6;
                            } 
                        } else {
                            // A wrong press costs a life, and the whole sequence is shown again
                            // from the start.
                            livesLeft--;
                            lampSequenceStep = -1;
                            signalTimeLeft = 500L;
                            minigamePhase = 7;
                        } 
                    }
                    break;
                } 
                // Applies the state deferred above once its pause has run out.
                if (signalTimeLeft <= 0L && pendingSignalState != -1) {
                    minigamePhase = (byte)pendingSignalState;
                    pendingSignalState = -1;
                    litLamps = 0;
                    break;
                } 
                // Together with the decrement at the top, the timer drops by 2 * delta per tick
                // while waiting here.
                signalTimeLeft -= delta;
                break;
            case 6:
                if (signalTimeLeft <= 0L) {
                    buildStepMarkers(lampSequenceLength);
                    minigamePhase = 4;
                    break;
                } 
                // Keeps the last correct press lit for the first 500 ms of the 1500 ms pause.
                if (signalTimeLeft <= 1000L)
                    litLamps = 0;
                break;
            case 7:
                if (signalTimeLeft <= 0L)
                    if (livesLeft == 0) {
                        signalTimeLeft = 3000L;
                        minigamePhase = 9;
                        emitEvent(6716, 6717, 131, -1, false);
                    } else {
                        signalTimeLeft = 500L;
                        buildStepMarkers(lampSequenceLength);
                        minigamePhase = 4;
                    }  
                break;
            case 8:
                // Waits for this key mask before showing the next round.
                if (isKeyPressed(393248)) {
                    signalTimeLeft = stepDelay;
                    minigamePhase = 4;
                } 
                break;
            case 9:
            case 10:
                // State 9 is the lost path, state 10 the won path.
                if (minigamePhase == 9) {
                    Sound.play(88);
                    copyEventTemplate(2);
                    pushState(11);
                    break;
                } 
                Sound.play(68);
                if (!minigameFromMenu) {
                    setMinigameResult(true, 520);
                    if (!minigameFromMenu) {
                        minigameWinFlags |= 2;
                        saveSection(23);
                    } 
                } else {
                    popState();
                } 
                break;
            case 11:
                loadingTime += delta;
                // blink the buttons before the first round starts
                for (int i = 0; i < stepMarkerCount; i++) {
                    // Negative entries mark slots that hold nothing and are skipped.
                    if (slotHandles[i + 33] >= 0)
                        if (System.currentTimeMillis() % 400L < 200L) {
                            setSlotActive(slotHandles[i + 33], true);
                        } else {
                            setSlotActive(slotHandles[i + 33], false);
                        }   
                } 
                if (loadingTime >= 1500) {
                    for (int i = 0; i < stepMarkerCount; i++) {
                        if (slotHandles[i + 33] >= 0)
                            setSlotActive(slotHandles[i + 33], true);
                    } 
                    buildStepMarkers(lampSequenceLength);
                    minigamePhase = 4;
                } 
                break;
            // Loading is spread over ticks, one step per tick; the state is left only after more
            // than 7 steps, minLoadingTime ms and loadingFrame above 8.
            case 99:
                loadingTime += delta;
                switch (loadingStep) {
                    case 0:
                        idleCheckEnabled = false;
                        break;
                    case 1:
                        lampSprite = loadSprite(158, 0, true, 0);
                        break;
                    case 2:
                        pendingSignalState = -1;
                        slotHandles[30] = allocSlot(lampSprite, 0, 0, 0, 0, 1, 2, false, false, -1, -1, 0, 0, 2);
                        break;
                    case 4:
                        removeEntries(16);
                        break;
                } 
                loadingStep++;
                if (loadingStep > 7 && loadingTime >= minLoadingTime && loadingFrame > 8) {
                    minigamePhase = 1;
                    Sound.play(62, -1);
                    idleCheckEnabled = true;
                } 
                break;
        } 
        return false;
    }
    
    /**
     * Repaints the 72x73 picture, then applies one distortion for every option whose current value
     * differs from its target, so matching all five options shows the picture undistorted. Each
     * call starts from a fresh paint, so effects never pile up between calls.
     */
    private static void applyImageEffects() {
        backGraphics.setClip(0, 110, 72, 73);
        matchPictureSprite.drawFrame(backGraphics, 0, 36, 110, 0);
        // Offset 19360 is 110 * 176, so pixel (x, y) of the region lands at index x + 176 * y, the
        // layout the loops below use. The buffer must hold at least 19360 + 72 * 176 + 72 = 32104
        // ints.
        backBuffer.getRGB(pixelBuffer, 19360, 176, 0, 110, 72, 73);
        for (int slot = 0; slot < 5; slot++) {
            lastPaintTime = System.currentTimeMillis();
            if (optionStates[slot] != optionTargets[slot])
                switch (slot) {
                    case 0:
                        // shift every other row left by 8 pixels
                        for (int row = 0; row < 73; row += 2) {
                            for (int col = 0; col < 72; col++) {
                                int idx = col + 0 + 176 * (row + 110);
                                if (col + 8 < 72) {
                                    pixelBuffer[idx] = pixelBuffer[idx + 8];
                                    continue;
                                } 
                                // The last 8 columns of a shifted row become white; alpha is zero,
                                // but the drawRGB in drawMatchGame ignores alpha.
                                pixelBuffer[idx] = 16777215;
                            } 
                        } 
                        break;
                    case 1:
                        // horizontal box blur over a 12 pixel window
                        for (int row = 0; row < 73; row++) {
                            int[] sums = new int[3];
                            int run = 0;
                            // Sliding window: sums holds the channel totals of pixels x to x + run
                            // - 1. The window shrinks near the right edge, so at x = 70 only 2
                            // pixels are averaged.
                            for (int x = 0; x < 72; x++) {
                                while (run < 12 && x + run < 72) {
                                    run++;
                                    int src = x + 0 + run - 1 + 176 * (row + 110);
                                    for (int channel = 0; channel < 3; channel++)
                                        sums[channel] += (pixelBuffer[src] & 255 << (channel << 3)) >> (channel << 3);
                                } 
                                int dst = x + 0 + 176 * (row + 110);
                                // The original pixel must be read before it is overwritten,
                                // because its channels leave the window next.
                                int old = pixelBuffer[dst];
                                pixelBuffer[dst] = 0;
                                for (int shift = 0; shift < 3; shift++) {
                                    // Output alpha is zero.
                                    pixelBuffer[dst] |= sums[shift] / run << (shift << 3);
                                    sums[shift] -= (old & 255 << (shift << 3)) >> (shift << 3);
                                } 
                                run--;
                            } 
                        } 
                        break;
                    case 2:
                        // pixelate into 2x2 blocks
                        for (int row = 0; row < 73; row += 2) {
                            for (int col = 0; col < 72; col += 2) {
                                int idx = col + 0 + 176 * (row + 110);
                                int dy = 0;
                                while (dy < 2) {
                                    for (int dx = 0; dx < 2; dx++)
                                        pixelBuffer[col + 0 + dx + 176 * (row + dy + 110)] = pixelBuffer[idx];
                                    dy++;
                                } 
                            } 
                        } 
                        break;
                    case 3:
                        // scatter dark 2x2 noise dots
                        int n = 0;
                        int row = 0;
                        int x = 0;
                        int next;
                        do {
                            int idx = x + 0 + 176 * (row + 110);
                            int seed = noiseSeeds[n++ % noiseSeeds.length];
                            // The mask clears the top bit of each colour channel, so no channel of
                            // a dot exceeds 127.
                            pixelBuffer[idx] = seed & -8421505;
                            pixelBuffer[idx + 1] = seed & -8421505;
                            pixelBuffer[idx + 176] = seed & -8421505;
                            pixelBuffer[idx + 176 + 1] = seed & -8421505;
                            // With a non-negative seed the step is 2 to 6 pixels; each wrap past
                            // column 72 moves down two rows, matching the dot height.
                            next = x + ((seed >> n % 32) % 5 + 2);
                            row += next / 72 << 1;
                        } while ((x = next % 72) + row * 72 < 5184);
                        break;
                    case 4:
                        // black out the random bars
                        n = 0;
                        for (int b = 0; b < 15; ) {
                            for (x = distortionBars[b][0]; x < distortionBars[b][0] + distortionBars[b][2]; x++) {
                                for (int y = distortionBars[b][1]; y < distortionBars[b][1] + distortionBars[b][3]; y++)
                                    pixelBuffer[x + 0 + 176 * (y + 110)] = 0;
                            }
                            b++;
                        } 
                        break;
                } 
        } 
    }
    
    /**
     * Options puzzle: the player flips five options until they equal a random target, while the
     * picture shows one distortion per mismatch.
     */
    private static void updateMatchGame() {
        if (removeEntry(16)) {
            stopAllScripts();
            if (minigameFromMenu)
                switchState(8, true);
            else
                popState();
            minigamePhase = -1;
        } 
        runScripts(frameDelta);
        if (minigamePhase == 99) {
            loadingTime += frameDelta;
            switch (loadingStep) {
                case 0:
                    idleCheckEnabled = false;
                    break;
                case 1:
                    matchSolvedSprite = loadSprite(159, 0, true, 0);
                    break;
                case 2:
                    iconSprites[3] = loadSprite(156, 0, true, 0);
                    puzzleBackdropSprite = iconSprites[3];
                    slotHandles[30] = freeSlot(slotHandles[30]);
                    slotHandles[30] = allocSlot(puzzleBackdropSprite, 0, 0, 0, 4, 1, 3, false, false, -1, -1, 2, 0, 2);
                    break;
                case 3:
                    optionRowSprite = loadSprite(122, 0, true, 0);
                    break;
                case 4:
                    if (currentChapter == 0) {
                        matchPictureSprite = loadSprite(160, 0, true, 0);
                    } else {
                        matchPictureSprite = loadSprite(161, 0, true, 0);
                    } 
                    break;
                case 5:
                    puzzleFrameSprite = loadSprite(157, 0, true, 0);
                    break;
                case 6:
                    random.setSeed(System.currentTimeMillis());
                    optionTargets = new boolean[5];
                    // One entry more than the targets; index 5 is the confirm entry and is never
                    // compared.
                    optionStates = new boolean[6];
                    // Exactly three of the five targets start true and are then shuffled by
                    // swapping each with a random position.
                    for (int n = 0; n < 3; ) {
                        optionTargets[n] = true;
                        n++;
                    } 
                    for (int n = 0; n < 5; n++) {
                        boolean swap = optionTargets[n];
                        int other = Math.abs(random.nextInt()) % 5;
                        optionTargets[n] = optionTargets[other];
                        optionTargets[other] = swap;
                    } 
                    distortionBars = new int[15][4];
                    for (int n = 0; n < distortionBars.length; n++) {
                        // Bars are 10 to 59 wide and 2 to 11 high; x stays below 72 - width, so
                        // each bar fits horizontally.
                        distortionBars[n][2] = 10 + Math.abs(random.nextInt()) % 50;
                        distortionBars[n][3] = 2 + Math.abs(random.nextInt()) % 10;
                        distortionBars[n][0] = Math.abs(random.nextInt()) % (72 - distortionBars[n][2]);
                        // A bar starting within 14 pixels of the previous one is mirrored across
                        // the picture; 72 - w - x stays in the same range.
                        if (n > 0 && Math.abs(distortionBars[n][0] - distortionBars[n - 1][0]) < 14)
                            distortionBars[n][0] = 72 - distortionBars[n][2] - distortionBars[n][0];
                        // Each bar starts inside its own band of the 73 rows; 73 / 15 is 4, so bar
                        // 2 starts at row 146 / 15 = 9 plus 0 to 3.
                        distortionBars[n][1] = n * 73 / distortionBars.length + Math.abs(random.nextInt()) % (73 / distortionBars.length);
                    } 
                    noiseSeeds = new int[30];
                    for (int n = 0; n < noiseSeeds.length; ) {
                        noiseSeeds[n] = Math.abs(random.nextInt());
                        n++;
                    } 
                    applyImageEffects();
                    triggerByType(minigameType);
                    break;
            } 
            loadingStep++;
            if (loadingStep > 7 && loadingTime >= minLoadingTime && loadingFrame > 8) {
                minigamePhase = 1;
                emitEvent(6706, 6707, 131, -1, false);
                Sound.play(62, -1);
                idleCheckEnabled = true;
            } 
        } else if (minigamePhase == 1) {
            // Computed before this tick's toggle. The confirm entry at index 5 is not compared, so
            // toggling it leaves the result valid.
            int allMatch = 1;
            int changed = 0;
            mismatchCount = 0;
            for (int n = 0; n < 5; n++) {
                if (optionStates[n] != optionTargets[n])
                    allMatch = 0;
                // Equivalent to !=, counting 0 to 5 differing options for the progress bar.
                if (optionStates[n] && !optionTargets[n] || !optionStates[n] && optionTargets[n])
                    mismatchCount++;
            } 
            if (isKeyPressed(262176)) {
                Sound.play(72);
                optionStates[optionCursor] = !optionStates[optionCursor];
                applyImageEffects();
                // A press on the confirm entry either rejects with event 6659 or marks the puzzle
                // solved.
                if (optionCursor >= 5)
                    if (allMatch == 0) {
                        queueEvent(6659, -1, 131, -1);
                    } else {
                        changed = 1;
                    }  
            } 
            if (isKeyPressed(1028)) {
                Sound.play(71);
                // The cursor wraps over the six entries 0 to 5.
                if (--optionCursor < 0)
                    optionCursor = 5;
            } 
            if (isKeyPressed(4352)) {
                Sound.play(71);
                if (++optionCursor > 5)
                    optionCursor = 0;
            } 
            setItemValue(1, 10, 6, 3591);
            if (allMatch == 0) {
                setStatusIcon(-1, 0);
            } else {
                setStatusIcon(6662, 0);
                if (changed != 0) {
                    Sound.play(84);
                    minigamePhase = 4;
                    removeEntries(2);
                    // Fills slots 33 to 38 with matchSolvedSprite frames and slot 39 with matchPictureSprite;
                    // drawMatchGame and closeMatchGame walk all seven.
                    for (int n = 0; n < 6; n++) {
                        slotHandles[n + 33] = freeSlot(slotHandles[n + 33]);
                        // Frame offset 4 applies only when currentChapter is not 0, and only to
                        // entries 2 and up.
                        slotHandles[n + 33] = allocSlot(matchSolvedSprite, 0, 0, 0, n + 0 + ((currentChapter == 0 || n <= 1) ? 0 : 4), 1, (n <= 1) ? 2 : 3, false, false, -1, -1, 2, 0, 2);
                        setSlotActive(slotHandles[n + 33], true);
                    } 
                    slotHandles[39] = freeSlot(slotHandles[39]);
                    slotHandles[39] = allocSlot(matchPictureSprite, 0, 46, 51, 0, 1, 3, false, false, -1, -1, 2, 0, 2);
                    setSlotActive(slotHandles[39], true);
                } 
            } 
        } else if (minigamePhase == 4) {
            if (removeEntry(2)) {
                minigamePhase = 2;
                return;
            } 
        } else if (minigamePhase == 2) {
            queueEvent(6662, -1, 131, -1);
            minigamePhase = -1;
            Sound.play(68);
            setMinigameResult(true, 520);
            if (!minigameFromMenu) {
                minigameWinFlags |= 0x20;
                saveSection(23);
                return;
            } 
        } else if (minigamePhase == 3) {
            Sound.play(88);
            copyEventTemplate(2);
            pushState(11);
            minigamePhase = -1;
        } 
    }
    
    private static void drawMatchGame(Graphics graphics) {
        if (matchScreenVisible) {
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
            drawSprite(graphics, slotHandles[30], true);
            for (int n = 0; n < 6; n++) {
                // Rows are 22 pixels apart starting at y 24; the cursor row gets frame 1.
                optionRowSprite.drawFrame(graphics, (n == optionCursor) ? 1 : 0, 102, 24 + n * 22, 0);
                drawTextId(n + 6674, 102, 24 + n * 22, 72, 14, (optionStates[n] ? 0 : 16) | 0x800 | 0x200, false);
            } 
            placeScrollArrows(138, 8, 154, true, true, slotHandles[21], slotHandles[22]);
            puzzleFrameSprite.drawFrame(graphics, 0, 0, 24, 0);
            screenGraphics.setClip(10, 51, 72, 72);
            // Uses the same offset 19360 as the getRGB in applyImageEffects, so the distorted
            // region is drawn at 10, 51; the 72 pixel clip hides its 73rd row.
            screenGraphics.drawRGB(pixelBuffer, 19360, 176, 10, 51, 72, 73, false);
            if (minigamePhase == 4 || minigamePhase == 2 || minigamePhase == -1) {
                for (int n = 0; n < 7; ) {
                    drawSprite(graphics, slotHandles[n + 33], true);
                    n++;
                } 
            } 
            graphics.setClip(0, 0, 176, 220);
            // For example, 2 differing options give (5 - 2) * 100 / 5 = 60.
            int progress = (5 - mismatchCount) * 100 / 5;
            int color = graphics.getColor();
            drawProgressBar(graphics, 0, 168, 176, 10, progress, 100);
            graphics.setColor(color);
        } 
        // Runs even when drawing is disabled, so the loop is paced either way.
        enqueue(20);
    }
    
    /**
     * Frees what the setup steps allocated; each release result is stored back into slotHandles.
     */
    private static void closeMatchGame() {
        placeScrollArrows(138, 8, 146, false, false, slotHandles[21], slotHandles[22]);
        slotHandles[30] = freeSlot(slotHandles[30]);
        for (int n = 0; n < 7; ) {
            slotHandles[n + 33] = freeSlot(slotHandles[n + 33]);
            n++;
        } 
        puzzleBackdropSprite = null;
        releaseIconSprite(3);
        if (matchPictureSprite != null)
            matchPictureSprite.release();
        matchPictureSprite = null;
        if (optionRowSprite != null)
            optionRowSprite.release();
        optionRowSprite = null;
        puzzleFrameSprite = null;
        optionTargets = null;
        optionStates = null;
        distortionBars = null;
        noiseSeeds = null;
        optionCursor = 0;
    }
    
    /**
     * Same flow as updateMatchGame, but with scrolling offsets in place of the image
     * distortion.
     */
    private static void updateWaveGame(int delta) {
        if (removeEntry(16)) {
            stopAllScripts();
            if (minigameFromMenu)
                switchState(8, true);
            else
                popState();
            minigamePhase = -1;
        } 
        runScripts(frameDelta);
        if (minigamePhase == 99) {
            loadingTime += frameDelta;
            switch (loadingStep) {
                case 0:
                    idleCheckEnabled = false;
                    break;
                case 2:
                    iconSprites[3] = loadSprite(156, 0, true, 0);
                    puzzleBackdropSprite = iconSprites[3];
                    break;
                case 3:
                    slotHandles[30] = freeSlot(slotHandles[30]);
                    slotHandles[30] = allocSlot(puzzleBackdropSprite, 0, 0, 0, 4, 1, 3, false, false, -1, -1, 2, 0, 2);
                    break;
                case 4:
                    puzzleFrameSprite = loadSprite(157, 0, true, 0);
                    break;
                case 5:
                    optionRowSprite = loadSprite(122, 0, true, 0);
                    break;
                case 6:
                    random.setSeed(System.currentTimeMillis());
                    optionTargets = new boolean[5];
                    optionStates = new boolean[6];
                    for (int n = 0; n < 3; ) {
                        optionTargets[n] = true;
                        n++;
                    } 
                    for (int n = 0; n < 5; n++) {
                        boolean swap = optionTargets[n];
                        int other = Math.abs(random.nextInt()) % 5;
                        optionTargets[n] = optionTargets[other];
                        optionTargets[other] = swap;
                    } 
                    waveScroll = 0;
                    spreadScroll = 0;
                    triggerByType(minigameType);
                    break;
            } 
            loadingStep++;
            if (loadingStep > 7 && loadingTime >= minLoadingTime && loadingFrame > 8) {
                minigamePhase = 1;
                emitEvent(6706, 6707, 131, -1, false);
                Sound.play(62, -1);
                idleCheckEnabled = true;
            } 
        } else if (minigamePhase == 1) {
            // The offsets advance by 3 per millisecond and wrap at 9216 and 5888.
            waveScroll = (waveScroll + delta * 3) % 9216;
            spreadScroll = (spreadScroll + delta * 3) % 5888;
            if (isKeyPressed(262176)) {
                Sound.play(72);
                optionStates[optionCursor] = !optionStates[optionCursor];
                // Here the comparison runs after the toggle; index 5 is still excluded.
                if (optionCursor >= 5) {
                    int differs = 0;
                    for (int n = 0; n < 5; n++) {
                        if (optionStates[n] != optionTargets[n])
                            differs = 1;
                    } 
                    if (differs != 0) {
                        queueEvent(6659, -1, 131, -1);
                    } else {
                        minigamePhase = 2;
                    } 
                } 
            } 
            if (isKeyPressed(1028)) {
                Sound.play(71);
                if (--optionCursor < 0)
                    optionCursor = 5;
            } 
            if (isKeyPressed(4352)) {
                Sound.play(71);
                if (++optionCursor > 5)
                    optionCursor = 0;
            } 
            setItemValue(1, 10, 6, 3591);
            int differs = 0;
            mismatchCount = 0;
            for (int n = 0; n < 5; n++) {
                if (optionStates[n] != optionTargets[n])
                    differs = 1;
                if (optionStates[n] && !optionTargets[n] || !optionStates[n] && optionTargets[n])
                    mismatchCount++;
            } 
            if (differs == 0) {
                setStatusIcon(6662, 0);
            } else {
                setStatusIcon(-1, 0);
            } 
        } else if (minigamePhase == 2) {
            queueEvent(6662, -1, 131, -1);
            minigamePhase = -1;
            Sound.play(68);
            setMinigameResult(true, 520);
            if (!minigameFromMenu) {
                minigameWinFlags |= 0x40;
                saveSection(23);
                return;
            } 
        } else if (minigamePhase == 3) {
            Sound.play(88);
            copyEventTemplate(2);
            pushState(11);
            minigamePhase = -1;
        } 
    }

	private static void paintWaveScreen(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        drawSlots(g, 1, true);

        for (int i = 0; i < 6; i++) {
            optionRowSprite.drawFrame(g, i == optionCursor ? 1 : 0, 102, 24 + i * 22, 0);
            drawTextId(6742 + i, 102, 24 + i * 22, 72, 14, 0x200 | 0x800 | (optionStates[i] ? 0 : 16), false);
        }

        placeScrollArrows(138, 8, 154, true, true, slotHandles[21], slotHandles[22]);

        puzzleFrameSprite.drawFrame(g, 0, 0, 24, 0);

        // A changed option 0 draws the line three times, 3 pixels apart.
        int strokeCount = 1;
        if (optionStates[0] != optionTargets[0]) {
            strokeCount = 3;
        }

        // 65535 marks "no previous point", so the first segment is drawn zero-length.
        int prevY = 65535;
        int prevX = 65535;
        g.setClip(2, 48, 89, 86);
        for (int x = -36; x < 89; x++) {
            g.setColor(0x000000);
            int drawX = x + 2;
            // x % 36 is negative for negative x, e.g. -5 gives -50, which folds to 310. There are
            // 36 samples per period.
            int drawY = 91 + (29 * sineLookup((x % 36) * 360 / 36) >> 14);
            if (prevY == 65535) prevY = drawY;
            if (prevX == 65535) prevX = drawX;
            // waveScroll carries 8 fractional bits.
            g.drawLine(prevX + (waveScroll >> 8), prevY, drawX + (waveScroll >> 8), drawY);
            prevY = drawY;
            prevX = drawX;
        }

        int lastX = 65535;
        int lastY = 65535;
        for (int x = -44; x < 97; x++) {
            g.setColor(0xFFFFFF);
            int drawX = x + 2;
            int amp = optionStates[2] != optionTargets[2] ? 1 : 0;
            int drawY = 91 + ((29 + amp * 14) * sineLookup((x % 36) * 360 / 36) >> 14);

            if (optionStates[4] != optionTargets[4]) {
                drawX += (5 * sineLookup(drawY * 360 / (29 + amp * 14))) >> 14;
            }

            if (optionStates[3] != optionTargets[3]) {
                int range = (amp + 1) * 14;
                if (drawY > range + 91) drawY = range + 91;
                if (drawY < 91 - range) drawY = 91 - range;
            }

            if (lastY == 65535) lastY = drawY;
            if (lastX == 65535) lastX = drawX;

            for (int layer = 0; layer < strokeCount; layer++) {
                g.drawLine(lastX + layer * 3 + (waveScroll >> 8), lastY, drawX + layer * 3 + (waveScroll >> 8), drawY);
                if (optionStates[1] != optionTargets[1]) {
                    int wave = (x + 5 + 3 + 36 + ((waveScroll - spreadScroll) >> 8)) % 23;
                    if (wave < 5) {
                        // Wave phases 0..4 give 0,1,2,1,0 extra lines on each side.
                        int spread = 2 - Math.abs(2 - (wave % 23));
                        for (int k = 0; k < spread; k++) {
                            g.drawLine(lastX + layer * 3 + (waveScroll >> 8) - k, lastY, drawX + layer * 3 + (waveScroll >> 8) - k, drawY);
                            g.drawLine(lastX + layer * 3 + (waveScroll >> 8) + k, lastY, drawX + layer * 3 + (waveScroll >> 8) + k, drawY);
                        }
                    }
                }
            }
            lastY = drawY;
            lastX = drawX;
        }

        g.setClip(0, 0, 176, 220);
        // mismatchCount 0..5 maps to 100..0 percent, e.g. 2 gives 60.
        drawProgressBar(g, 0, 168, 176, 10, (5 - mismatchCount) * 100 / 5, 100);
        enqueue(20);
    }

	protected final void keyPressed(int keyCode) {
		// Convert the hardware key code to a bitmask and mark it as pressed.
		int keyMask = this.keyCodeToMask(keyCode);
		GameCanvas.pendingPressedKeys |= keyMask;
		GameCanvas.heldKeys |= keyMask;
	}

	protected final void keyReleased(int keyCode) {
		// Convert the hardware key code to a bitmask and mark it as released.
		int keyMask = this.keyCodeToMask(keyCode);
		// The release bit accumulates while the held bit clears, so a press and release within one
		// tick are both seen.
		GameCanvas.releasedKeys |= keyMask;
		GameCanvas.heldKeys &= ~keyMask;
	}

	private static boolean isKeyHeld(int mask) {
		return (frameHeldKeys & mask) != 0;
	}

	private static boolean anyKeyPressed() {
		return currentKeys != 0;
	}

	private static boolean isKeyPressed(int mask) {
		return (currentKeys & mask) != 0;
	}

	// Takes the digit key (mask 1 << digit) out of this frame's keys and tells whether it was down.
	private static boolean consumeKey(int digit) {
		boolean down = isKeyPressed(1 << digit);
		currentKeys &= ~(1 << digit);
		return down;
	}

	private static void clearKeyState() {
		currentKeys = 0;
		frameHeldKeys = 0;
		heldKeys = 0;
		pendingPressedKeys = 0;
		releasedKeys = 0;
	}

	// Maps a key code to the game's key bitmask.
	private int keyCodeToMask(int keyCode) {
	    // Number keys 0-9
	    if (keyCode >= 48 && keyCode <= 57) {
	        // Digits use bits 0..9, below every other mask used here.
	        return 1 << (keyCode - 48);
	    }
	    
	    // Common device-specific key codes
	    if (keyCode == -1) return 0x0400;
	    if (keyCode == -3) return 0x0800;
	    if (keyCode == -2) return 0x1000;
	    if (keyCode == -4) return 0x2000;
	    if (keyCode == -5) return 0x40000;
	    if (keyCode == 42) return 0x8000;  // '*'
	    if (keyCode == 35) return 0x4000;  // '#'
	    if (keyCode == -6) return 0x20000;
	    if (keyCode == -7) return 0x10000;
	    
	    // Special numeric fallbacks
	    if (keyCode == 6) return 0x20000;
	    if (keyCode == 7) return 0x10000;
	    
	    // Get generic game action
	    int gameAction = this.getGameAction(keyCode);
	    // Falls back to the raw code when there is no game action, so 35 and 42 still match below.
	    int action = (gameAction != 0) ? gameAction : keyCode;
	    
	    // Map generic game actions to bitmasks
	    if (action == 1) return 0x0400;  // UP
	    if (action == 2) return 0x0800;  // LEFT
	    if (action == 6) return 0x1000;  // DOWN
	    if (action == 5) return 0x2000;  // RIGHT
	    if (action == 8) return 0x40000; // FIRE
	    if (action == 35) return 0x4000;  // '#'
	    if (action == 42) return 0x8000;  // '*'
	    
	    // Unmapped keys give 0, so pressing or releasing them changes no state.
	    return 0;
	}


	/**
	 * Folds any angle into 0..90 by symmetry, so sineTable needs 91 entries. Callers shift the
	 * product right by 14, treating values as fixed-point.
	 */
	private static int sineLookup(int angle) {
		if (angle >= 360)
			return sineLookup(angle - 360);
		if (angle < 0)
			return sineLookup(angle + 360);
		if (angle > 180)
			return -sineLookup(angle - 180);
		if (angle > 90)
			return sineLookup(180 - angle);
		return sineTable[angle];
	}

	// Opens a resource stream from the classpath root.
	private static DataInputStream openResource(String filename) {
	    return new DataInputStream(
	        "".getClass().getResourceAsStream("/" + filename));
	}


	private static void loadResourceIndex() {
		DataInputStream ds = openResource("info.bar");
		try {
			// The first byte is the bar count, which sizes the cache. The int after it is the
			// number of resources.
			barCache = new byte[ds.readUnsignedByte()][][];
			resourceBars = new byte[ds.readInt()];
			resourceEntries = new int[resourceBars.length];
			for (int i = 0; i < resourceBars.length; i++) {
				// The top byte (low 7 bits) is the bar number and the low 24 bits are the entry
				// within that bar, e.g. 0x03000005 is bar 3, entry 5. Bit 31 is dropped.
				int packed = ds.readInt();
				resourceBars[i] = (byte) ((packed >> 24) & 0x7F);
				resourceEntries[i] = packed & 0x00FFFFFF;
			}
		} catch (Exception ex) {
		}
		try {
			ds.close();
		} catch (Exception ex) {
		}
	}

	// Opens "data" + bar number zero-padded to three digits + ".bar".
	private static DataInputStream openDataFile(int bar) {
	    // Bar 7 gives "007" and "data007.bar". Only the last three digits are kept, so 1234 would
	    // give "234".
	    String paddedNo = "00" + bar;
	    paddedNo = paddedNo.substring(paddedNo.length() - 3, paddedNo.length());
	    return openResource("data" + paddedNo + ".bar");
	}


	/**
	 * Streams the entry straight from its file unless its bar is cached, and returns null if
	 * reading fails.
	 */
	public static final byte[] loadResource(int index) {
		byte barNo = resourceBars[index];
		int barIndex = resourceEntries[index];
		byte[] entry = null;
		if (barCache[barNo] == null) {
			DataInputStream ds = openDataFile(barNo);
			try {
				// Read and discard the bar header field.
				ds.readInt();
				// Read past the preceding entries in full: skip() may pass over fewer bytes.
				for (int skip = barIndex - 1; skip >= 0; skip--) {
					int skipLen = ds.readInt();
					ds.readFully(new byte[skipLen]);
				}
				entry = new byte[ds.readInt()];
				ds.readFully(entry);
			} catch (Exception ex) {
				entry = null;
			}
			try {
				ds.close();
			} catch (Exception ex) {
			}
		} else {
			entry = barCache[barNo][barIndex];
		}
		return entry;

	}

	// Pre-loads an entire .bar block into barCache.
	private static void preloadBar(int barNo) {
		if (barCache[barNo] == null) {
			DataInputStream ds = openDataFile(barNo);
			try {
				// The leading int is the entry count, the same field that loadResource skips.
				barCache[barNo] = new byte[ds.readInt()][];
				for (int i = 0; i < barCache[barNo].length; i++) {
					barCache[barNo][i] = new byte[ds.readInt()];
					ds.readFully(barCache[barNo][i]);
				}
			} catch (Exception ex) {
			}
			try {
				ds.close();
			} catch (Exception ex) {
			}
		}
	}



	private static byte[] getBlock(int index) {
		// The high bits select the page and the low 8 bits the entry, e.g. 0x0203 reads
		// chunkCache[2][3].
		return chunkCache[index >> 8][index & 0xFF];
	}


	// Clears every slot in the barCache cache.
	private static void clearBarCache() {
		for (int i = 0; i < barCache.length; i++) {
			// After clearing, loadResource reads from the files again.
			barCache[i] = null;
		}
	}

    /**
     * Maps an object type to its sprite. Type 22 needs a row index into characterDefs. Any other
     * type, including 18, gives null, so nothing is drawn for it.
     */
    private static Sprite findSprite(final int type, final int index) {
        if (type == 15) {
            return GameCanvas.iconSprites[1];
        }
        if (type == 19) {
            return GameCanvas.uiSprites[3];
        }
        if (type == 20) {
            return GameCanvas.iconSprites[2];
        }
        if (type == 21) {
            return GameCanvas.uiSprites[5];
        }
        if (type == 25) {
            return GameCanvas.uiSprites[6];
        }
        if (type == 22 && index != -1) {
            return acquireSprite(GameCanvas.characterDefs[index][2]);
        }
        if (type == 23) {
            return GameCanvas.uiSprites[2];
        }
        if (type == 17) {
            return GameCanvas.uiSprites[0];
        }
        if (type == 16) {
            return GameCanvas.uiSprites[1];
        }
        return null;
    }

    /**
     * Draws one object from panelItemData and then updates its bit. x and y are offset by the clip
     * origin and the group origin, and the sums are truncated to short.
     */
    private static void drawObject(final int group, final int item, final boolean clampToClip) {
        // each object takes eight entries: type, value, flags, x, y, width, height, child
        final int offset = item << 3;
        final short type = GameCanvas.panelItemData[group][offset];
        final short value = GameCanvas.panelItemData[group][offset + 1];
        final short offsetX = GameCanvas.panelItemData[group][offset + 3];
        final short offsetY = GameCanvas.panelItemData[group][offset + 4];
        final short width = GameCanvas.panelItemData[group][offset + 5];
        final short height = GameCanvas.panelItemData[group][offset + 6];
        short flags = GameCanvas.panelItemData[group][offset + 2];
        final short child = GameCanvas.panelItemData[group][offset + 7];
        final short x = (short)(offsetX + (GameCanvas.panelDrawX + GameCanvas.panelPositions[group][0]));
        final short y = (short)(offsetY + (GameCanvas.panelDrawY + GameCanvas.panelPositions[group][1]));
        boolean hidden = false;
        // Objects that blink, are still revealing, or carry 0x2000 skip this block and get their
        // exact rectangle as the clip. Everything else draws inside its rectangle grown by 2
        // pixels and cut to the current clip. If nothing is left, the object, its child and the
        // bit updates are all skipped.
        if (clampToClip && (flags & 0x2000) != 0x2000 && (flags & 0x4000) != 0x4000 && (flags & 0x8000) != 0x8000) {
            final int clipX = GameCanvas.screenGraphics.getClipX();
            final int clipY = GameCanvas.screenGraphics.getClipY();
            final int clipWidth = GameCanvas.screenGraphics.getClipWidth();
            final int clipHeight = GameCanvas.screenGraphics.getClipHeight();
            final int left = clampInt(x - 2, clipX, clipX + clipWidth);
            final int top = clampInt(y - 2, clipY, clipY + clipHeight);
            final int clippedWidth = clampInt(x + width + 2, clipX, clipX + clipWidth) - left;
            final int clippedHeight = clampInt(y + height + 2, clipY, clipY + clipHeight) - top;
            if (clippedWidth <= 0 || clippedHeight <= 0) {
                return;
            }
            GameCanvas.screenGraphics.setClip(left, top, clippedWidth, clippedHeight);
        }
        else {
            GameCanvas.screenGraphics.setClip(x, y, width, height);
        }
        // The child is drawn before this object's content, so the child ends up underneath it. The
        // child is always clamped to the clip.
        if (child >= 0) {
            drawObject(group, child, true);
        }
        // A 0x1000 object only has its bit cleared. Because hidden is set, the bit updates at the
        // end are skipped.
        if ((flags & 0x1000) == 0x1000) {
            clearItemDirty(group, item);
            hidden = true;
        }
        else if ((flags & 0x4000) == 0x4000) {
            // blinking objects stay hidden for half of every second
            if (group != 12 || !GameCanvas.inPauseMenu) {
                if (GameCanvas.lastFrameTime % 1000L > 500L) {
                    hidden = true;
                }
            }
        }
        if (!hidden) {
            switch (type) {
                case 0: {
                    drawTextId(value, x, y, width, height, flags, false);
                    break;
                }
                case 1: {
                    if (value < 0) {
                        break;
                    }
                    final byte[] block = getBlock(value);
                    boolean delayed = false;
                    if (block != null) {
                        final int clipX = GameCanvas.screenGraphics.getClipX();
                        final int clipY = GameCanvas.screenGraphics.getClipY();
                        final int clipWidth = GameCanvas.screenGraphics.getClipWidth();
                        final int clipHeight = GameCanvas.screenGraphics.getClipHeight();
                        int textX = x;
                        int textY = y;
                        // The clip extends 3 pixels above and below the box, so glyphs that
                        // overhang the line height are not cut off.
                        GameCanvas.screenGraphics.setClip(textX, textY - 3, width, height + 6);
                        // flags layout: bits 0-1 pick the font layer, bits 2-5 pick the frame, and
                        // bit 6 turns on wrapping. Only textFonts 0 and 1 exist, so a font value of 2
                        // or 3 would index past the array.
                        final int font = flags & 0x3;
                        int horizontal;
                        // Bits 8-9 select the horizontal anchor and bits 10-11 the vertical one.
                        // They combine into a Graphics anchor: 4 LEFT, 8 RIGHT, 1 HCENTER, then
                        // 0x10 TOP, 0x20 BOTTOM or 0x2 VCENTER.
                        if ((flags & 0x300) == 0x0) {
                            horizontal = 4;
                        }
                        else if ((flags & 0x300) == 0x100) {
                            horizontal = 8;
                            textX += width;
                        }
                        else {
                            horizontal = 1;
                            textX += width >> 1;
                        }
                        int anchor;
                        if ((flags & 0xC00) == 0x0) {
                            anchor = (horizontal | 0x10);
                        }
                        else if ((flags & 0xC00) == 0x400) {
                            anchor = (horizontal | 0x20);
                            textY += height;
                        }
                        else {
                            anchor = (horizontal | 0x2);
                            textY += height >> 1;
                        }
                        int lines = 1;
                        setFontStyle(GameCanvas.textFonts[font], flags & 0x3C);
                        final int delayedLength = revealedLength(block.length);
                        if (GameCanvas.revealState != -1) {
                            setTextRange(0, delayedLength);
                            delayed = true;
                        }
                        else {
                            setTextRange(0, block.length);
                        }
                        if ((flags & 0x40) == 0x40) {
                            lines = (byte)GameCanvas.textFonts[font].countLines(block, width);
                        }
                        // Lines are dropped until they fit the height. Each line takes the glyph
                        // height plus the gap, minus one trailing gap. For example, glyph height
                        // 10, gap 2 and height 30: 3 lines need 34, so 2 lines are drawn, taking
                        // 22.
                        while (lines * ((GameCanvas.textFonts[font].header[0] & 0xFF) + GameCanvas.textFonts[font].getLineSpacing()) - GameCanvas.textFonts[font].getLineSpacing() > height) {
                            --lines;
                        }
                        // pageTextStart is saved and restored around the draw, so drawing a text box
                        // does not advance the shared counter.
                        final int savedCounter = GameCanvas.pageTextStart;
                        drawTextLines(GameCanvas.textFonts[font], GameCanvas.screenGraphics, block, textX, textY, anchor, 0, lines, lines);
                        GameCanvas.pageTextStart = savedCounter;
                        GameCanvas.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    if (delayed) {
                        // This sets 0x8000 only in the local copy of flags. It does not change the
                        // map, but it makes the markItemDirty at the end mark the object again, so a text
                        // that is still being revealed is drawn on later frames.
                        flags |= 0x8000;
                        break;
                    }
                    flags &= ~0x8000;
                    break;
                }
                case 2: {
                    fillDigits(value, GameCanvas.digitBuffer, 2, '\0');
                    drawText(GameCanvas.digitBuffer, x, y, width, height, flags, 0, false);
                    break;
                }
                case 3: {
                    fillDigits(value, GameCanvas.digitBuffer, 1, ',');
                    drawText(GameCanvas.digitBuffer, x, y, width, height, flags, 0, false);
                    break;
                }
                case 4: {
                    drawItemList(x, y, width, height, flags);
                    break;
                }
                case 5: {
                    drawBorderedBox(x, y, width, height, 255, -1, 0, 0, -2236963, 1);
                    break;
                }
                case 6: {
                    // The list counts as scrollable unless it starts at 0 and its last shown entry
                    // is also the last entry. Up shows when the current index is above 0, and down
                    // shows when more entries follow.
                    final int scrollable = (GameCanvas.listFirstShown[GameCanvas.activeList] != 0 || GameCanvas.listLastShown[GameCanvas.activeList] + 1 != GameCanvas.listLengths[GameCanvas.activeList]) ? 1 : 0;
                    placeScrollArrows(x, y + 3, height - 6 - 1, scrollable != 0 && GameCanvas.listCursors[GameCanvas.activeList] > 0, scrollable != 0 && GameCanvas.listLastShown[GameCanvas.activeList] + 1 < GameCanvas.listLengths[GameCanvas.activeList], GameCanvas.slotHandles[13], GameCanvas.slotHandles[14]);
                    break;
                }
                case 7: {
                    if (GameCanvas.inPauseMenu || isFadeRunning()) {
                        break;
                    }
                    placeScrollArrows(x, y, height, true, true, GameCanvas.slotHandles[21], GameCanvas.slotHandles[22]);
                    break;
                }
                case 8: {
                    if (value == -1) {
                        break;
                    }
                    final byte[] block = getBlock(value);
                    final byte totalLines = (byte)GameCanvas.textFonts[flags & 0x3].countLines(block, width - 11);
                    final byte shownLines = (byte)drawText(block, x, y + 4, width - 11, height, flags, GameCanvas.textScrollLine, false);
                    // maxTextScroll is how far the text can scroll. For example, 10 lines with 4 shown
                    // gives 6. The rightmost 11 pixels hold the scroll arrows.
                    GameCanvas.maxTextScroll = (byte)(totalLines - shownLines);
                    placeScrollArrows(x + width - 11, y, height, GameCanvas.textScrollLine > 0, GameCanvas.textScrollLine + shownLines < totalLines, GameCanvas.slotHandles[15], GameCanvas.slotHandles[16]);
                    break;
                }
                case 9: {
                    if (value < 0) {
                        break;
                    }
                    Graphics target = GameCanvas.screenGraphics;
                    // The nibble in bits 4-7 is scaled by 15, so alpha runs from 0 to 225. For
                    // example, flags 0x80 gives 8 * 15 = 120. Bits 8-11 give the end alpha the
                    // same way.
                    final int alpha = ((flags & 0xF0) >> 4) * 15;
                    final int alphaEnd = ((flags & 0xF00) >> 8) * 15;
                    int drawX = x;
                    int drawY = y;
                    // Gradient mode 4 is drawn straight to the screen and receives both alpha
                    // values. Only modes 1 and 2 go through the back buffer when alpha > 0.
                    if (alpha > 0 && (flags & 0xF) != 0x4) {
                        // draw into the back buffer first, then blend it onto the screen
                        drawX = 0;
                        drawY = 0;
                        GameCanvas.backGraphics.setClip(0, 0, width, height);
                        GameCanvas.backGraphics.setColor(16711935);
                        GameCanvas.backGraphics.fillRect(0, 0, width, height);
                        target = GameCanvas.backGraphics;
                    }
                    final int color = expandColor(value);
                    target.setColor(color);
                    if ((flags & 0xF) == 0x1) {
                        target.fillRect(drawX, drawY, width, height);
                    }
                    else if ((flags & 0xF) == 0x2) {
                        // Graphics.drawRect covers width+1 by height+1 pixels, so 1 is taken off
                        // to keep the outline inside the box.
                        target.drawRect(drawX, drawY, width - 1, height - 1);
                    }
                    else if ((flags & 0xF) == 0x4) {
                        fillGradient(drawX, drawY, width, height, color, alpha, alphaEnd);
                    }
                    if (alpha > 0 && (flags & 0xF) != 0x4) {
                        GameCanvas.backBuffer.getRGB(GameCanvas.pixelBuffer, 0, width, 0, 0, width, height);
                        // The loop starts at index width*height and runs down to 0. Pixels still
                        // holding the 16711935 fill were not painted, so they get alpha 0; every
                        // other pixel gets the alpha from flags bits 4-7.
                        for (int i = width * height; i >= 0; --i) {
                            final int rgb = GameCanvas.pixelBuffer[i] & 0xFFFFFF;
                            GameCanvas.pixelBuffer[i] = (((rgb != 16711935) ? (alpha << 24) : 0) | rgb);
                        }
                        GameCanvas.screenGraphics.drawRGB(GameCanvas.pixelBuffer, 0, width, x, y, width, height, true);
                        break;
                    }
                    break;
                }
                case 10: {
                    fillBlendRect(x, y, width, height, value, flags, false, false);
                    break;
                }
                case 11: {
                    fillBlendRect(x, y, width, height, value, flags, true, false);
                    break;
                }
                case 12: {
                    fillBlendRect(x, y, width, height, value, flags, false, true);
                    break;
                }
                case 13: {
                    fillBlendRect(x, y, width, height, value, flags, true, true);
                    break;
                }
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 25: {
                    final Sprite sprite;
                    if ((sprite = findSprite(type, -1)) == null) {
                        break;
                    }
                    drawSprite(sprite, value, x, y, width, height, flags);
                    break;
                }
                case 21: {
                    final Sprite sprite;
                    if ((sprite = findSprite(type, -1)) == null) {
                        break;
                    }
                    final int frameCount = sprite.getFrameCount(value);
                    int frame;
                    // The frame is chosen in proportion to loadStepIndex out of loadStepCount. For
                    // example, 8 frames, loadStepCount 20 and loadStepIndex 9 give 10 * 8 / 20 = 4. The
                    // result is capped at the last frame. A loadStepCount of 0 throws
                    // ArithmeticException.
                    if ((frame = (GameCanvas.loadStepIndex + 1) * frameCount / GameCanvas.loadStepCount) >= frameCount) {
                        frame = frameCount - 1;
                    }
                    measureSprite(sprite, value, frame);
                    GameCanvas.screenGraphics.setClip(x, y, width, height);
                    sprite.drawAnimFrame(GameCanvas.screenGraphics, value, frame, x, y, 0);
                    break;
                }
                case 22: {
                    // While slotHandles[3] holds a slot, each draw hands that slot to releaseSprite and
                    // allocates nothing new.
                    if (GameCanvas.slotHandles[3] != -1) {
                        releaseSprite(GameCanvas.slotSprites[GameCanvas.slotHandles[3]]);
                    }
                    final Sprite found;
                    if ((found = findSprite(type, value)) == null || GameCanvas.slotHandles[3] != -1) {
                        break;
                    }
                    final int selected = (GameCanvas.loadingTipFrame > -1) ? GameCanvas.loadingTipFrame : 0;
                    measureSprite(found, selected, 0);
                    // The slot is placed so that its bottom-right corner sits at (x, y).
                    final int slotX = x - GameCanvas.scratchRect[2];
                    final int slotY = y - GameCanvas.scratchRect[3];
                    final int slotWidth = GameCanvas.scratchRect[2];
                    final int slotHeight = GameCanvas.scratchRect[3];
                    GameCanvas.screenGraphics.setClip(slotX, slotY, slotWidth, slotHeight);
                    GameCanvas.slotHandles[3] = freeSlot(GameCanvas.slotHandles[3]);
                    GameCanvas.slotHandles[3] = allocSlot(found, 0, slotX, slotY, selected, 5, 2, false, false, -1, -1, 0, 0, 2);
                    break;
                }
                case 23: {
                    final Sprite sprite;
                    // Slot 6 is allocated on the first draw only. Afterwards it is switched on and
                    // off every half second of wall-clock time, not lastFrameTime.
                    if ((sprite = findSprite(type, flags)) != null && GameCanvas.slotHandles[6] == -1) {
                        GameCanvas.slotHandles[6] = freeSlot(GameCanvas.slotHandles[6]);
                        GameCanvas.slotHandles[6] = allocSlot(sprite, 0, x, y, flags, 5, 2, false, false, -1, -1, 0, 0, 2);
                    }
                    if (System.currentTimeMillis() % 1000L < 500L) {
                        setSlotActive(GameCanvas.slotHandles[6], false);
                        break;
                    }
                    setSlotActive(GameCanvas.slotHandles[6], true);
                    break;
                }
                case 24: {
                    if (GameCanvas.listLengths[GameCanvas.activeList] <= 0) {
                        break;
                    }
                    final int count = GameCanvas.listLengths[GameCanvas.activeList];
                    // Each bar gets a third more than an even share of the width. For example,
                    // width 120 and 4 entries give cell 30 and barWidth 40. All bars are drawn
                    // first, then the current one is drawn on top.
                    final int cell = width / count;
                    final int barWidth = cell + cell / 3;
                    drawBarItems(y, height, flags, x + width - barWidth, y, barWidth, count, 0);
                    drawBarItems(y, height, flags, x + width - barWidth, y, barWidth, count, GameCanvas.listCursors[GameCanvas.activeList]);
                    break;
                }
            }
            clearItemDirty(group, item);
            clearItemFlags(group, item, 8192);
            // Blinking (0x4000) and still-revealing (0x8000) objects have their bit set again
            // after drawing. Every other object is left cleared until something sets it.
            if ((flags & 0x4000) == 0x4000 || (flags & 0x8000) == 0x8000) {
                markItemDirty(group, item);
            }
        }
    }
    
    /**
     * Negative ids draw nothing and return 0. measureOnly is not passed on.
     */
    private static int drawTextId(final int textId, final int x, final int y, final int width, final int height, final int flags, final boolean measureOnly) {
        if (textId < 0) {
            return 0;
        }
        return drawText(getBlock((short)textId), x, y, width, height, flags, 0, false);
    }
    
    private static int drawText(final byte[] text, final int x, final int y, final int width, final int height, final int flags, final int lineOffset, final boolean measureOnly) {
        return drawTextFull(text, x, y, width, height, flags, lineOffset, measureOnly, null, null, null, true);
    }
    
    /**
     * The caller's clip is saved on entry and restored on both return paths. The return value is
     * the number of lines.
     */
    private static int drawTextFull(final byte[] text, int x, int y, int width, final int height, final int flags, final int lineOffset, final boolean measureOnly, final byte[] marks, final byte[] highlights, final byte[] timers, final boolean clipToBox) {
        if (text == null) {
            return 0;
        }
        final int clipX = GameCanvas.screenGraphics.getClipX();
        final int clipY = GameCanvas.screenGraphics.getClipY();
        final int clipWidth = GameCanvas.screenGraphics.getClipWidth();
        final int clipHeight = GameCanvas.screenGraphics.getClipHeight();
        if (clipToBox) {
            GameCanvas.screenGraphics.setClip(x, y - 3, width, height + 6);
        }
        int scrollWidth = 0;
        final int font = flags & 0x3;
        int lines = 1;
        final int frame = flags & 0x3C;
        setFontStyle(GameCanvas.textFonts[font], frame);
        boolean repeat = false;
        int horizontal;
        if ((flags & 0x300) == 0x0) {
            horizontal = 4;
        }
        else if ((flags & 0x300) == 0x100) {
            horizontal = 8;
            x += width;
        }
        else if ((flags & 0x300) == 0x300) {
            // scrolling text: shift it by the running counter and draw a second copy behind it
            horizontal = 4;
            scrollWidth = GameCanvas.textFonts[font].measure(text, -1, -1, false, false) + 20;
            final int shift = GameCanvas.scrollTextTicks % (scrollWidth + 20);
            x -= shift;
            repeat = width > scrollWidth - shift + 20;
            x += 20;
            if ((flags & 0x40) == 0x40) {
                width = scrollWidth;
            }
        }
        else {
            horizontal = 1;
            x += width >> 1;
        }
        int anchor;
        if ((flags & 0xC00) == 0x0) {
            anchor = (horizontal | 0x10);
        }
        else if ((flags & 0xC00) == 0x400) {
            anchor = (horizontal | 0x20);
            y += height;
        }
        else {
            anchor = (horizontal | 0x2);
            y += height >> 1;
        }
        setTextRange(0, text.length);
        if ((flags & 0x40) == 0x40) {
            lines = (byte)GameCanvas.textFonts[font].countLines(text, width);
        }
        // In measure mode the clip is restored and the wrapped line count is returned, before any
        // trimming to the height.
        if (measureOnly) {
            GameCanvas.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return lines;
        }
        while (lines * ((GameCanvas.textFonts[font].header[0] & 0xFF) + GameCanvas.textFonts[font].getLineSpacing()) - GameCanvas.textFonts[font].getLineSpacing() > height) {
            --lines;
        }
        final int savedCounter = GameCanvas.pageTextStart;
        drawTextLines(GameCanvas.textFonts[font], GameCanvas.screenGraphics, text, x, y, anchor, lineOffset, lines, lines, marks, highlights, timers);
        if (repeat) {
            setTextRange(0, text.length);
            setFontStyle(GameCanvas.textFonts[font], frame);
            drawTextLines(GameCanvas.textFonts[font], GameCanvas.screenGraphics, text, x + scrollWidth + 20, y, anchor, lineOffset, lines, lines, marks, highlights, timers);
        }
        GameCanvas.pageTextStart = savedCounter;
        GameCanvas.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return lines;
    }

    /**
     * Draws the row background in the style given by type, then returns the text colour to use for
     * that row. The selected row uses its own colour.
     */
    private static int drawListItemBackground(final int type, final int[] rect, int textColor, final int item) {
        final boolean selected = item == GameCanvas.listCursors[GameCanvas.activeList];
        final int rectX = rect[0];
        final int rectY = rect[1];
        final int rectWidth = rect[2];
        final int rectHeight = rect[3];
        // An empty row returns 0 rather than the passed colour.
        if (rectHeight <= 0) {
            return 0;
        }
        switch (type) {
            case 0: {
                return textColor;
            }
            case 128:
            case 8: {
                if (selected) {
                    fillBlendRect(rectX + 2, rectY + (rectHeight >> 1) - 5 + 1, rectWidth - 4, 10, 1079, 1079, true, true);
                    final byte[] block = getBlock(GameCanvas.listItemTexts[GameCanvas.activeList][item]);
                    final int measure = GameCanvas.textFonts[1].measure(block, -1, -1, false, false);
                    placeMarkerPair((176 - measure >> 1) - 5, rectY + (rectHeight >> 1) - 5 + 1, (measure + 176 >> 1) - 5 + 7, rectY + (rectHeight >> 1) - 5 + 1, 1);
                    textColor = 2581;
                }
                break;
            }
            case 16: {
                final short textId = GameCanvas.listItemTexts[GameCanvas.activeList][item];
                final Sprite font = GameCanvas.textFonts[1];
                final int measure = font.measure(getBlock(textId), -1, -1, true, false);
                // Shift binds looser than minus, so this is (176 - measure) >> 1, centring the
                // text on the 176-pixel width. For example, measure 60 gives left 58 and right
                // 118.
                final int left = 176 - measure >> 1;
                int right = measure + 176 >> 1;
                final int lineY = rectY + (rectHeight >> 1) - 5;
                if (selected) {
                    fillBlendRect(2, lineY + 1, 172, 10, 1079, 1079, false, true);
                    textColor = 2581;
                }
                if (textId == 2308 || textId == 2307 || textId == 2309) {
                    int gap = selected ? 10 : 2;
                    int frame = 0;
                    if (textId == 2309) {
                        gap = 3;
                        frame = 1;
                    }
                    final boolean hasImageSupport = GameInit.hasImageSupport(GameCanvas.screenGraphics, Image.createImage(1, 1), 0, 0, 0);
                    if (hasImageSupport && GameCanvas.extrasSprite != null) {
                        // The image slot is allocated on the first pass and only positioned and
                        // drawn on later passes. Text 2309 uses frame 1 with a gap of 3.
                        if (GameCanvas.extrasSlot == -1) {
                            GameCanvas.extrasSlot = allocSlot(GameCanvas.extrasSprite, 0, right + gap, rectY + 1, frame, 1, 2, false, false, -1, -1, 0, 0, 2);
                        }
                        else {
                            setPosition(GameCanvas.extrasSlot, right + gap, rectY + 1);
                            drawSprite(GameCanvas.screenGraphics, GameCanvas.extrasSlot, true);
                            if (frame == 1) {
                                // This pushes the right end of the selection frame 2000 pixels
                                // beyond the 176-pixel width.
                                right += 2000;
                            }
                        }
                    }
                    textColor = 2573;
                }
                if (selected) {
                    placeMarkerPair(left - 5, lineY + 1, right - 5 + 7, lineY + 1, 1);
                    break;
                }
                break;
            }
            case 32: {
                GameCanvas.textFonts[1].reset(0);
                final byte[] block = getBlock(GameCanvas.listItemTexts[GameCanvas.activeList][item]);
                GameCanvas.textFonts[1].load(block, false);
                if (selected) {
                    GameCanvas.screenGraphics.setColor(expandColor(1691));
                    GameCanvas.screenGraphics.fillRoundRect(rectX + 2, rectY + (rectHeight >> 1) - 9 + 1, rectWidth - 4, 16, 4, 4);
                }
                else {
                    GameCanvas.screenGraphics.setColor(expandColor(1111));
                    GameCanvas.screenGraphics.fillRoundRect(rectX + 2, rectY + (rectHeight >> 1) - 9 + 1, rectWidth - 4, 16, 4, 4);
                }
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.drawRoundRect(rectX + 2, rectY + (rectHeight >> 1) - 9 + 1, rectWidth - 4, 16, 4, 4);
                break;
            }
            case 64: {
                // The tab is 1.5 times the row height. An outlined triangle is drawn, then a fill
                // inset by 1 pixel horizontally and 2 pixels vertically, clipped to the rectHeight
                // rows ending at baseY. After that comes the bar.
                final int tabWidth = rectHeight + (rectHeight >> 1);
                final int barX = rectX + tabWidth;
                final int barWidth = rectWidth - tabWidth;
                final int tipX = rectX + tabWidth;
                textColor = 2568;
                int fillColor = expandColor(616);
                int lineColor = expandColor(0);
                if (selected) {
                    fillColor = expandColor(1691);
                    lineColor = expandColor(0);
                }
                final Graphics graphics = GameCanvas.screenGraphics;
                graphics.setClip(0, 0, 176, 220);
                final int baseY = rectY + rectHeight;
                int x1 = tipX;
                int y1 = baseY + rectHeight;
                int x2 = tipX - rectHeight;
                final int y2 = baseY;
                int x3 = tipX;
                int y3 = baseY - rectHeight;
                graphics.setClip(0, baseY - rectHeight + 1, 176, rectHeight);
                graphics.setColor(lineColor);
                fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
                x1--;
                y1 -= 2;
                x2++;
                x3--;
                y3 += 2;
                graphics.setColor(fillColor);
                fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
                graphics.setColor(lineColor);
                graphics.drawLine(x2, y2, x1, y2);
                GameCanvas.screenGraphics.setClip(barX, rectY, barWidth, rectHeight + 2);
                GameCanvas.screenGraphics.setColor(fillColor);
                GameCanvas.screenGraphics.fillRect(barX, rectY, barWidth, rectHeight);
                GameCanvas.screenGraphics.setColor(lineColor);
                GameCanvas.screenGraphics.drawRect(barX - 1, rectY, barWidth, rectHeight);
                GameCanvas.screenGraphics.drawRect(barX - 1, rectY + rectHeight, barWidth, 0);
                break;
            }
        }
        rect[0] = rectX;
        rect[2] = rectWidth;
        return textColor;
    }

    /**
     * scratchRect[2] and scratchRect[3] are used as the frame size after measureSprite. 0x100 aligns
     * right and 0x200 centres horizontally; 0x400 aligns to the bottom and 0x800 centres vertically.
     * A null sprite or a negative frame draws nothing.
     */
    private static void drawSprite(final Sprite sprite, final int frame, int x, int y, final int width, final int height, final int flags) {
        if (sprite == null) {
            return;
        }
        if (frame < 0) {
            return;
        }
        measureSprite(sprite, -1, frame);
        if ((flags & 0x100) == 0x100) {
            x += width - GameCanvas.scratchRect[2];
        }
        else if ((flags & 0x200) == 0x200) {
            // This is (width - scratchRect[2]) >> 1, because shift binds looser than minus.
            x += width - GameCanvas.scratchRect[2] >> 1;
        }
        if ((flags & 0x400) == 0x400) {
            y += height - GameCanvas.scratchRect[3];
        }
        else if ((flags & 0x800) == 0x800) {
            y += height - GameCanvas.scratchRect[3] >> 1;
        }
        sprite.drawFrame(GameCanvas.screenGraphics, frame, x, y, 0);
    }

    // State 4 enter, the first thing the game does after the constructor: nothing has to be set
    // up before the bar-9 preload and the first logo (showSplashImage), so there is nothing to do.
    private static void startLoading() {
    }

    // New game only (step 18 with lastRoom -1). Step 16 cleared the save header, so the sections
    // that hold these tables (6, 7, 20, 21) are not applied again, and the tables would keep the
    // last game's values. progressCounters is cleared by resetCounters, and the other sections are
    // either read again from their resources or set by the new-game command and step 18.
    private static void resetProgress() {
        for (int i = 0; i < menuFlags.length; i++) {
            menuFlags[i] = 0;
        }
        for (int i = 0; i < menuTables.length; i++) {
            for (int j = 0; j < menuTables[i].length; j++) {
                menuTables[i][j] = 0;
            }
        }
        for (int i = 0; i < menuOffsets.length; i++) {
            menuOffsets[i] = 0;
        }
        for (int i = 0; i < verbEnabled.length; i++) {
            verbEnabled[i] = 0;
        }
        for (int i = 0; i < characterViews.length; i++) {
            for (int j = 0; j < characterViews[i].length; j++) {
                characterViews[i][j] = 0;
            }
        }
    }

    /**
     * The state type held in the low 31 bits of a stack entry, or -1 below slot 0.
     */
    private static int getStateType(int slot) {
        return slot >= 0 ? stateStack[slot] & 0x7fffffff : -1;
    }

    /**
     * Marks the actors that the group's mode 2 tracks move, once the group has used up its
     * frames.
     */
    private static void markGroupActorsDirty(int group) {
        byte[][] frames = scriptTracks[group];
        for (int i = 0; i < frames.length; i++) {
            if (frames[i][0] == 2) {
                Actor actor = findActorById(scriptActorIds[group][i]);
                if (actor != null) {
                    actor.dirty = true;
                }
            }
        }
    }

    /**
     * Runs a deferred (command, argument) pair. The flag bits go above the 12-bit argument, as
     * 0x1000 and 0x2000 do for applyCommand.
     */
    private static void applyPending(int id, int arg, int flags) {
        applyCommand(id, arg | flags);
    }

    // The following are called and do nothing.

    private static void processExitRequest() {
    }

    private static void resetDelay() {
    }

    private static void resetCursor() {
    }

    private static void resetHints() {
    }

    private static void resetPointer(int n) {
    }

    private static void clearChannel(int channel) {
    }

    private static void setAnimX(int value) {
    }

    private static void setAnimCode(int value) {
    }

    // The reveal range of the next text draw: at most textRangeCount characters from
    // text[textRangeStart] on. Each draw uses it once and then puts back the whole text.
    private static int textRangeStart;
    private static int textRangeCount = Integer.MAX_VALUE;
    // One glyph, handed to Sprite.drawString.
    private static final byte[] glyphBuffer = new byte[1];

    // Builds the Sprite held by resource resId.
    private static Sprite loadSprite(int resId, int palette, boolean build, int mode) {
        return new Sprite(loadResource(resId), palette, build, mode);
    }

    // A text style is the 0x3C bits of the text flags: style 4n draws in the font's palette n.
    private static void setFontStyle(Sprite font, int style) {
        font.setPalette(style >> 2);
    }

    // Prepares the font's glyphs for a style. Sprite draws glyphs straight from its modules, so
    // preparing them only selects the palette (Sprite.reset).
    private static void applyFontPalette(Sprite font, int style) {
        font.reset(style >> 2);
    }

    // Glyphs are drawn with no shadow or outline. Nothing turns these on; the dialog only turns
    // them off.
    private static void setFontShadow(Sprite font, boolean on) {
    }

    private static void setFontOutline(Sprite font, boolean on) {
    }

    // The dialog calls this with -1 before each draw of its text. Every text draw takes its range
    // from setTextRange and its style from the font, so there is no other text state to reset.
    private static void setTextMode(int mode) {
    }

    // The next text draw shows only count characters, from text[start] on (the typewriter).
    private static void setTextRange(int start, int count) {
        textRangeStart = start;
        textRangeCount = count;
    }

    // How many characters of a text of this length the typewriter has revealed: all of them when no
    // reveal runs (revealState -1), else revealedChars.
    private static int revealedLength(int length) {
        return revealState == -1 || revealedChars > length ? length : revealedChars;
    }

    // The text that a HUD object of type kind shows for value (as drawObject draws it): 0 a text
    // id, 2 a number of at least two digits, 3 a number with a ',' every three digits. flags only
    // matter for drawing.
    private static String formatText(int kind, int flags, int value) {
        if (kind == 0) {
            return new String(getBlock(value));
        }
        byte[] digits = new byte[8];
        fillDigits(value, digits, kind == 2 ? 2 : 1, kind == 2 ? '\0' : ',');
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] != 0) {
                text.append((char) digits[i]);
            }
        }
        return text.toString();
    }

    // Fills x, y, w, h of g with rgb at alpha (0 clear, 255 solid). With clip, g is first clipped
    // to the rectangle, and stays so. w * h must fit pixelBuffer (one screen).
    private static void fillOverlay(int alpha, int rgb, int x, int y, int w, int h, Graphics g, boolean clip) {
        if (clip) {
            g.setClip(x, y, w, h);
        }
        if (alpha >= 255) {
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
            return;
        }
        if (alpha <= 0 || w <= 0 || h <= 0) {
            return;
        }
        int argb = alpha << 24 | rgb & 0xFFFFFF;
        for (int i = w * h - 1; i >= 0; i--) {
            pixelBuffer[i] = argb;
        }
        g.drawRGB(pixelBuffer, 0, w, x, y, w, h, true);
    }

    // Repaints what lies under the state in slot before it paints itself: the state below it
    // paints (with its full redraw when mode is 1, and so on down the stack through its own
    // drawBackground), then the slot's own panel is drawn. The dialog, popup and wheel have no
    // panel of their own (-1); the item list (state 2) is drawn only here.
    private static void drawBackground(int slot, int mode) {
        if (slot > 0) {
            int saved = dirtyFlags;
            dirtyFlags = dirtyFlags & ~1 | mode;
            handleState(stateStack[slot - 1] & 0x7FFFFFFF, slot - 1, 3);
            dirtyFlags = saved;
        }
        if (screenPanelIds[slot] != -1) {
            addRedrawFlags(screenPanelIds[slot], mode);
            drawPanel(screenPanelIds[slot], 0, 0);
        }
    }

    private static void drawTextLines(Sprite font, Graphics g, byte[] text, int x, int y, int anchor, int firstLine,
            int maxLines, int lines) {
        drawTextLines(font, g, text, x, y, anchor, firstLine, maxLines, lines, null, null, null);
    }

    // Draws text from line firstLine on, at most maxLines lines, laid out as a block of `lines`
    // lines at x, y on anchor (Graphics LEFT/RIGHT/HCENTER and TOP/BOTTOM/VCENTER). Lines break at
    // bytes 13 and '\n' and, when more than one line is asked for, before a word that would pass
    // the clip: text boxes clip to their box, so that is where Sprite.countLines breaks at the box
    // width. A single line is not broken, so scrolling text can run past its box.
    // Only the characters in the setTextRange range are drawn. pageTextStart gets the index of the
    // first character of line firstLine, linesDrawn the number of lines drawn, and wholeLinesDrawn how many
    // of them lie wholly in the range (the dialog's test for a finished page).
    // marks, highlights and timers style single characters (the text-decoding mini-game): a
    // non-zero marks[i] draws character i in palette marks[i], and a highlight, a text style (16 or
    // 32), replaces it until timers[i] has run down to 0.
    private static void drawTextLines(Sprite font, Graphics g, byte[] text, int x, int y, int anchor, int firstLine,
            int maxLines, int lines, byte[] marks, byte[] highlights, byte[] timers) {
        int rangeStart = textRangeStart;
        int rangeCount = textRangeCount;
        textRangeStart = 0;
        textRangeCount = Integer.MAX_VALUE;
        int width = Integer.MAX_VALUE;
        if (firstLine + lines > 1) {
            if ((anchor & Graphics.RIGHT) != 0) {
                width = x - g.getClipX();
            } else if ((anchor & Graphics.HCENTER) != 0) {
                width = g.getClipWidth();
            } else {
                width = g.getClipX() + g.getClipWidth() - x;
            }
        }
        int gap = font.getLineSpacing();
        int step = (font.header[0] & 0xFF) + gap;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * step - gap;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * step - gap >> 1;
        }
        int palette = font.getPalette();
        int first = text.length;
        int drawn = 0;
        int revealed = 0;
        int from = 0;
        for (int line = 0; line < firstLine + maxLines; line++) {
            int end = lineEnd(font, text, from, width);
            if (line >= firstLine) {
                if (line == firstLine) {
                    first = from;
                }
                // Trailing spaces do not count toward the width that places the line.
                int last = end - 1;
                while (last >= from && text[last] == ' ') {
                    last--;
                }
                int lineWidth = font.stringWidth(text, from, last);
                int cx = (anchor & Graphics.RIGHT) != 0 ? x - lineWidth : (anchor & Graphics.HCENTER) != 0 ? x - (lineWidth >> 1) : x;
                for (int i = from; i < end; i++) {
                    if (i >= rangeStart && i - rangeStart < rangeCount && text[i] != ' ') {
                        if (marks != null || highlights != null) {
                            int style = palette;
                            if (marks != null && i < marks.length && marks[i] != 0) {
                                style = marks[i];
                            }
                            if (highlights != null && i < highlights.length && highlights[i] != 0
                                    && (timers == null || i >= timers.length || timers[i] != 0)) {
                                style = (highlights[i] & 0x3C) >> 2;
                            }
                            font.setPalette(style);
                        }
                        glyphBuffer[0] = text[i];
                        font.drawString(g, glyphBuffer, cx, y, Graphics.TOP | Graphics.LEFT);
                    }
                    cx += font.getCharWidth(text[i]);
                }
                drawn++;
                if (from >= rangeStart && end - rangeStart <= rangeCount) {
                    revealed++;
                }
                y += step;
            }
            if (end >= text.length) {
                break;
            }
            from = text[end] == 13 || text[end] == '\n' ? end + 1 : end;
        }
        font.setPalette(palette);
        pageTextStart = first;
        linesDrawn = drawn;
        wholeLinesDrawn = revealed;
    }

    // The end (exclusive) of the line that starts at text[from], broken as Sprite.countLines breaks
    // it: at a line break, or before the word that would take the line past width.
    private static int lineEnd(Sprite font, byte[] text, int from, int width) {
        int lineWidth = 0;
        int i = from;
        while (i < text.length && text[i] != 13 && text[i] != '\n') {
            int end = i;
            while (end < text.length && text[end] != ' ' && text[end] != 13 && text[end] != '\n') {
                end++;
            }
            int word = font.stringWidth(text, i, end - 1);
            if (lineWidth > 0 && lineWidth + word > width) {
                return i;
            }
            lineWidth += word;
            if (end < text.length && text[end] == ' ') {
                lineWidth += font.getCharWidth(' ');
                end++;
            }
            i = end;
        }
        return i;
    }
}
