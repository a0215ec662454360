/*
 * Runs the game as a full-screen canvas driven by its own thread. Each 100 ms tick updates the
 * state machine held in the static state field, repaints, then updates the layer manager, while
 * key events are handled under the same lock. Numbered states cover the intro and loading
 * animations, the main menu, the map (3), menus and dialogs (4), fades (24, 25), game over (26),
 * battle (30), scripts (50) and the battle transitions (51, 52). A line-based script engine reads
 * mission text from a resource and records each script's line position in questProgress, which
 * also gates NPC talk, map exits and saves. Saves are little-endian ints written by writeInt and
 * read by readInt, which share the streamPos cursor.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import engine.scene.layer.Layer;
import engine.scene.layer.LayerManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the canvas and its own Runnable. The constructor only creates the thread, so
 * startThread must be called before any tick runs.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Holds every drawable layer. paint draws them in list order, and run calls update on it after
	 * each repaint.
	 */
	protected volatile LayerManager layers;
	protected volatile Thread thread;
	/**
	 * Guards game state between the tick thread and the key callbacks. run, keyPressed and
	 * keyReleased all synchronize on it, so input never lands in the middle of an update.
	 */
	protected Object lock;
	/**
	 * -255 means no key is held. keyReleased restores it, so getKey keeps reporting a key for as
	 * long as it stays pressed, which lets held keys repeat movement every tick.
	 */
	private int lastKey = -255;
	private int keyHoldTicks;
	/**
	 * Target frame time in milliseconds. run waits out whatever is left of it after each tick.
	 */
	private final int tickLimit;
	/** 当前界面状态机的状态码（见 setState/paint） */
	public static int state;
	Image splashImage;
	Image panelImage;
	int frameCount;
	/**
	 * isHoldElapsed fires once every pressThreshold / 100 ticks while a key is held. With 300 that
	 * is every third tick.
	 */
	private int pressThreshold;
	/**
	 * Counts ticks inside the fade and game-over states. paintScene also uses it to set the fade
	 * alpha.
	 */
	private int stateTimer;
	public MapScreen map;
	public GameState player;
	public GameState[] npcs;
	private int chapter;
	private int cellCol;
	private int cellRow;
	private Image bgImage;
	private Image npcImage;
	private Image itemIcon;
	private Image skillIcon;
	private Image uiIcons;
	private Image cellImage;
	/**
	 * Next id handed to a new sprite layer. The ids also serve as layer order, which sortLayers
	 * rewrites before a battle.
	 */
	private int spriteSerial;
	/**
	 * Animation phase passed to act(), cycling from 0 to 9 in updateGame.
	 */
	private int animFrame;
	private MapScreen menu;
	private ImageMenu selectMenu;
	private GameMenuScreen dialog;
	private String message;
	private int messageTimer;
	/**
	 * Index into npcs of the NPC last bumped in handleMove, or -1 when there is none.
	 */
	private int selectedNpc;
	private TheMidlet midlet;
	private Font font;
	/**
	 * Byte cursor shared by writeInt and readInt, each call moving it on by 4. saveGame and
	 * loadGame do not reset it, so the caller must set it to 0 first, as handleMenu does.
	 */
	public int streamPos;
	/**
	 * Tells the fade in state 24 how it was entered. 2 makes it load the save after building the
	 * world, 0 is set by the main menu, 1 by the opening dialog, and 3 once a world has been
	 * loaded.
	 */
	private int phase;
	public static int[] questFlags;
	/**
	 * Ten values written by the script command set and kept in saves. The field is static, so
	 * every canvas instance shares it.
	 */
	public static int[] taskStates;
	/**
	 * Byte offsets into packed image resources. loadImage reads from one entry up to the next, so
	 * each consecutive pair selects one embedded PNG.
	 */
	private static final int[] logoOffsets;
	private static final int[] sheetOffsets;
	private static final int[] uiOffsets;
	protected static final int[] dataOffsets;
	public Image spriteSheet;
	private Image menuBg;
	private Image mainBg;
	private static boolean soundOn;
	private int[] moveDone;
	public GameState[] enemies;
	private Image[] skillImages;
	public static boolean inBattle;
	public static int fightIndex;
	private int savedX;
	private int savedY;
	private int savedState;
	private int savedMapX;
	private int savedMapY;
	private int savedDir;
	private int[] moveTargets;
	/**
	 * Holds one bit per destination map. triggerCell lets the player through an exit only when the
	 * target map's bit is set. It starts at -1, with every bit set, and the cm command rebuilds
	 * it.
	 */
	public static int clearedMask;
	public final int[] itemTable;
	/**
	 * Warning lines shown when an exit is refused. tipIndex, set by the st command and saved,
	 * chooses which one appears.
	 */
	private String[] tips;
	private int tipIndex;
	public Image partSheet;
	public Image pieceSheet;
	private Image terrainImage;
	private Image wallImage;
	/**
	 * Set by the fight command. After a won battle updateFight advances the script when this is
	 * set. fightSkip additionally lets a lost scripted fight advance, with the player healed.
	 */
	private boolean fightPending;
	private boolean fightSkip;
	/**
	 * Boundaries of each script's text inside /mission.png. Script id n spans entries n and n + 1,
	 * so the 19 entries allow ids 0 to 17, matching the 18 slots of questProgress.
	 */
	public static final int[] missionOffsets;
	private String[] dialogTexts;
	public static Image gridImage;
	public static Image endImage;
	public static Image syncImage;
	public static long startTime;
	/**
	 * The player's y position in the battle arena, applied by enterFight.
	 */
	public static final int startY = 227;
	public SoundPlayer music;
	public static final String version = "VER 1.0.1";
	/**
	 * Frame of a pending action 3, kept by handleMenu while a dialog is open during battle and
	 * restored by handleKey when the dialog closes.
	 */
	private int savedChoice;
	public static String[] loginInput;
	public static Image helpImage;
	public static Worker syncTask;
	/**
	 * Replacement palettes, one row for each csskill image index from 1 to 5. patchPng copies
	 * three bytes per palette entry from row index - 1.
	 */
	private byte[][] pngPatches;
	private String command;
	private String[] args;
	/**
	 * Step of the script engine run by runScriptStep: -1 initialises, 0 loads, 1 parses the
	 * current line, 2 waits on a running command, 3 finishes and 4 aborts.
	 */
	public int scriptState;
	private Vector lines;
	/**
	 * For each script id, the next line to run, with 100 marking the script finished. NPC talk and
	 * map exits start a script only when it is unfinished and the id before it is at 100.
	 */
	public int[] questProgress;
	public int lineIndex;
	public int scriptId;
	/**
	 * Set by setScriptId. updateGame checks it in state 3 or 30 and switches to the script state
	 * 50 before any movement that tick.
	 */
	public boolean scriptPending;
	private Image bgTiles;
	private final int[][][] encounterTable;
	/**
	 * Pairs of chapter number and level bonus, read by getBonus.
	 */
	private final int[] pathRules;

	public GameCanvas(TheMidlet midlet) {
		tickLimit = 100;
		frameCount = 0;
		stateTimer = 0;
		map = null;
		player = null;
		chapter = -1;
		bgImage = null;
		npcImage = null;
		itemIcon = null;
		skillIcon = null;
		uiIcons = null;
		cellImage = null;
		spriteSerial = 256;
		animFrame = 0;
		menu = null;
		dialog = null;
		message = "";
		messageTimer = 0;
		selectedNpc = -1;
		spriteSheet = null;
		menuBg = null;
		mainBg = null;
		// One slot per move group, with up to three groups. In moveTargets, -10 means the mover
		// has not been looked up yet, -1 means the player, and any other value is an npcs index.
		moveDone = new int[] { 0, 0, 0 };
		skillImages = new Image[6];
		moveTargets = new int[] { -10, -10, -10 };
		// Runs of a header (map << 16 | count) followed by count script ids. For example, header
		// 524290 is 8 << 16 | 2, so map 8 lists script ids 8 and 12.
		itemTable = new int[] { 1, 0, 65537, 1, 1179649, 2, 1245185, 3, 327681, 4, 524290, 8, 12, 1376257, 11, 1310721,
				16, 1114113, 17, 1441793, 6 };
		tips = new String[] { "\u8ddf\u8e2a\u8499\u53e4\u4eba\u8981\u7d27\uff0c\u8fd8\u662f\u4e0d\u8981\u4e71\u8d70",
				"\u6293\u7d27\u65f6\u95f4\u53bb\u4e94\u96f7\u95e8\uff0c\u8fd8\u662f\u4e0d\u8981\u4e71\u8d70",
				"\u8fd8\u662f\u5728\u98ce\u5d16\u9547\u770b\u770b\u8fd8\u6709\u4ec0\u4e48\u597d\u73a9\u7684",
				"\u8fd8\u6709\u4efb\u52a1\u5728\u8eab\uff0c\u8981\u6293\u7d27\u70b9\uff0c\u4e0d\u8981\u5230\u5904\u4e71\u901b\u4e86",
				"\u8fd8\u6709\u4efb\u52a1\u5728\u8eab\uff0c\u4e0d\u8981\u5230\u5904\u4e71\u901b\u4e86",
				"\u6b66\u6797\u5927\u4f1a\u5c31\u8981\u5f00\u59cb\u4e86\uff0c\u8fd8\u662f\u9a6c\u4e0a\u8d76\u53bb\u4e94\u96f7\u95e8\u5427",
				"\u6bd4\u6b66\u5c31\u8981\u5f00\u59cb\u4e86\uff0c\u4e0d\u8981\u5230\u5904\u4e71\u901b\u4e86",
				"\u4e0d\u80fd\u5c31\u8fd9\u4e48\u8d70\u4e86\uff0c\u6253\u542c\u4e0b\u5e08\u5144\u5f80\u4ec0\u4e48\u65b9\u5411\u53bb\u4e86",
				"\u5e08\u5144\u5c31\u5728\u4e94\u96f7\u95e8\u897f\u9644\u8fd1\uff0c\u8fd8\u662f\u5148\u627e\u5e08\u5144\u5427",
				"\u8d76\u7d27\u56de\u53bb\u4f0f\u9b54\u5c71\u548c\u5e08\u7236\u4ea4\u5f85\uff0c\u4e0d\u8981\u5230\u5904\u4e71\u901b\u4e86" };
		dialogTexts = new String[] {
				"\u6211\u4e00\u5b9a\u8981\u628a\u63e1\u8fd9\u6b21\u673a\u4f1a\uff01\u51fa\u4eba\u5934\u5730\uff01",
				"\u6c5f\u6e56\u9669\u6076\uff0c\u4f60\u4eec\u8981\u5c0f\u5fc3", "\u8c22\u8c22\u4f60\uff0c\u6211\u7237\u7237\u7684\u75c5\u5df2\u7ecf\u597d\u8f6c\u4e86",
				"\u54b3\u54b3\u54b3\u2026\u2026", "\u4fe1\u7684\u4e8b\u60c5\u5c31\u9ebb\u70e6\u4f60\u8dd1\u4e00\u8d9f\u4e86",
				"\u8c22\u8c22\u5c11\u4fa0", "\u4f60\u5feb\u8d76\u53bb\u4e94\u96f7\u95e8\u5427\uff0c\u5c11\u5e74\u6b66\u6797\u5927\u4f1a\u5c31\u8981\u5f00\u59cb\u4e86",
				"\u54c7\uff01\u8fd9\u91cc\u597d\u70ed\u95f9\u554a\uff01\u5f88\u5feb\u5c31\u6709\u597d\u620f\u770b\u4e86\uff01",
				"\u606d\u559c\u7edd\u98ce\u5c11\u4fa0\uff01",
				"\u4f60\u5e08\u5144\u65e9\u5df2\u7ecf\u5230\u4e86\uff0c\u6bd4\u6b66\u5c06\u57283\u4e2a\u65f6\u8fb0\u540e\u5f00\u59cb\uff0c\u4f60\u7a0d\u4f5c\u4f11\u606f\u6216\u56db\u5904\u901b\u901b\u4e5f\u53ef",
				"\u6211\u770b\u4ed6\u5f80\u4e94\u96f7\u95e8\u897f\u65b9\u5411\u53bb\u4e86",
				"\u8499\u53e4\u4eba\u8dd1\u4e86\uff0c\u53bf\u8001\u7237\u90fd\u53d1\u813e\u6c14\u4e86\uff01\u53bb\u53bb\u53bb\uff01\u672c\u5927\u7237\u6211\u4eca\u5929\u5fc3\u60c5\u4e0d\u597d\uff01\u522b\u60f9\u6211\uff01",
				"......", "\u6211\u5728\u4e94\u96f7\u95e8\u7b49\u4f60", "\u6bd4\u6b66\u5c06\u57283\u4e2a\u65f6\u8fb0\u540e\u5f00\u59cb", "\u7edd\u98ce\u54e5\u54e5\u8981\u5c0f\u5fc3",
				"\u6bd4\u6b66\u5f00\u59cb\u4e86\uff0c\u51c6\u5907\u597d\u4e86\u5c31\u53bb\u627e\u51cc\u7a7a\u5927\u5e08\u5bf9\u8bdd",
				"\u6bd4\u6b66\u5c06\u4f1a\u975e\u5e38\u6fc0\u70c8\uff01\u4f60\u53ef\u4ee5\u5148\u8d2d\u4e70\u4e9b\u836f\u54c1\uff01" };
		pngPatches = new byte[][] {
				{ -40, -56, -24, 6, 115, 29, 44, -85, 71, 96, 88, -120, 120, 64, 56, -24, -96, 104, -80, 96, 64, -80, -100, -64, -111, -28, -2, 16, 16, 16, 29, -96, -42,
						69, -67, -22, -102, 102, 0, 13, -123, -92, -3, 75, 2, -31, 31, 0, -1, -1, 0, -2, -116, 3, -73, 2, 1, -110, 5, 1, 12, -106, -54, -57, -22, -1, -52,
						-103, 0, -40, -52, -24, 11, -113, 40, -80, -104, -64, 0, 77, 15, -1, -1, -1, 0, 0, 0, -1, -1, -1 },
				{ -96, 0, 42, -80, 112, 80, 96, 32, 0, -112, 0, 16, -48, -96, -128, -32, -48, -80, -3, -59, 0, -3, 39, 0, 64, 72, -128, -1, -6, -84, -16, -16, -16, 80, 64,
						64, 80, 104, -88, 0, 16, 0, 112, 96, 96, -96, -112, -112, -48, -64, -64, 88, -120, -32, 112, -96, -8, -88, 64, 24, -32, 112, 88, -104, 40, 32, -8,
						-120, 56, -8, -88, 120, -8, 88, 72, -48, 56, 8, -40, -88, -120, 23, 23, 23, -72, 112, 80, -24, -40, -72, -8, -56, -96, -8, -8, -8, -40, -104, 104,
						94, 67, 121, 124, 100, -90, 64, 32, 96, -16, 0, 80, -64, 0, 64, 16, 16, 16, 117, 0, 0, 112, 48, 0, -1, -1, -1 },
				{ 0, -95, 29, 0, -100, 57, 31, 109, 31, -32, 48, 0, -64, 40, 0, 96, 56, 16, -8, -56, -112, 0, 64, 80, -128, -72, -56, 0, -1, -1, -125, 78, 2, -16, -48,
						-80, 0, 120, 22, -24, -96, 104, -8, -8, -8, 120, 64, 0, 0, 16, 0, -48, -88, 120, -72, -128, 72, -104, 96, 40, 104, 16, 0, 96, 56, 8, -1, -1, -1, 0,
						0, 0 },
				{ -128, -128, -128, 125, 64, -112, -128, 64, 0, -62, -128, -16, -64, 112, 64, -16, -16, -16, 119, 61, -119, -1, -1, -1, -95, -100, -53, -48, -104, 88,
						114, 99, -94, -32, -96, 96, -16, -27, 12, -40, -96, 120, 96, 16, 0, -53, -105, 68, -88, 88, 48, -61, -64, -27, -86, 91, -58, -16, -64, -104, -25,
						-25, -2, -8, -56, -104, -32, -24, -17, -128, 64, 24, 0, -1, 0, -45, -84, 74, -18, -17, -17, -73, 126, 21, 74, 37, 16, -80, -80, -80, -96, 96, 32,
						-77, 96, -48, 0, 16, 0, -1, -1, -1 },
				{ 106, 0, 31, -86, 0, 50, 16, 16, 16, 0, 16, 0, -128, 64, 0, 23, 23, 23, -1, -1, -1, -1, 0, 76, -96, 96, 32, 0, 0, 0, 80, 0, 24, 112, 0, 33, -8, -8, -8,
						-73, 95, 66, -64, 112, 64, -120, 64, 48, 0, 118, -93, 109, -49, -10, -8, -40, 0, -8, -87, 0, -32, -96, 96, -8, -104, 0, 85, 0, 0, -24, -120, 0, -86,
						85, 0, -1, -14, 0, -1, -1, -86, -1, -86, 85, -128, -128, -128, -1, -86, -86, -85, -96, 0, -1, -1, -1 } };
		args = null;
		scriptState = -1;
		lines = null;
		questProgress = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Three groups of ten rows, each row holding four weights that sum to 100. pickAttack
		// chooses the group from distance and health, and a roll from 0 to 9 chooses the row.
		encounterTable = new int[][][] { { { 70, 0, 30, 0 }, { 75, 0, 25, 0 }, { 80, 0, 20, 0 }, { 85, 0, 15, 0 }, { 40, 0, 10, 50 }, { 80, 0, 10, 10 },
				{ 70, 0, 10, 20 }, { 70, 0, 0, 30 }, { 60, 0, 20, 20 }, { 60, 0, 30, 10 } },
				{ { 40, 10, 10, 40 }, { 20, 10, 10, 60 }, { 20, 50, 10, 20 }, { 20, 20, 20, 40 }, { 20, 20, 30, 30 }, { 20, 70, 10, 0 }, { 10, 40, 20, 30 },
						{ 10, 30, 10, 50 }, { 0, 0, 0, 100 }, { 10, 50, 20, 20 } },
				{ { 60, 5, 5, 30 }, { 50, 5, 5, 40 }, { 30, 5, 5, 60 }, { 20, 5, 5, 70 }, { 50, 10, 10, 30 }, { 40, 10, 10, 40 }, { 40, 20, 5, 35 },
						{ 30, 10, 10, 50 }, { 30, 20, 10, 40 }, { 20, 20, 20, 40 } } };
		pathRules = new int[] { 7, 13, 6, 55, 11, 72, 4, 70, 2, 85, 3, 85, 1, 95 };
		layers = new LayerManager();
		// The thread is only created here. startThread starts it, and release ends its loop by
		// clearing this field.
		thread = new Thread(this);
		lock = new Object();
		// State 0 makes the first ticks of run play the intro animation.
		setState(0);
		pressThreshold = 300;
		this.midlet = midlet;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Three images are cut from one packed file. Each pair of offsets bounds one embedded PNG,
		// which loadImage reads from the first offset up to the second.
		spriteSheet = this.loadImage("/012.png", sheetOffsets[0], sheetOffsets[1]);
		gridImage = this.loadImage("/012.png", sheetOffsets[2], sheetOffsets[3]);
		bgTiles = this.loadImage("/012.png", sheetOffsets[4], sheetOffsets[5]);
		menuBg = this.loadImage("/013.png", uiOffsets[1], uiOffsets[2]);
		mainBg = this.loadImage("/MainScreen.png", 0, 0);
		if (partSheet == null) {
			partSheet = this.loadImage("/013.png", uiOffsets[3], uiOffsets[4]);
		}
		if (pieceSheet == null) {
			pieceSheet = this.loadImage("/013.png", uiOffsets[4], uiOffsets[5]);
		}
	}

	public void paintScene(final Graphics g) {
		final int st = this.getState();
		try {
			// With a menu open in battle, the menu is painted here, because paint skips its layer
			// pass in state 30.
			if (menu != null && st == 30) {
				menu.paint(g);
			}
			// An open menu, the dialog state 4 and the main menu state 7 need none of the scene
			// drawing inside this try block.
			if (menu != null || st == 4 || st == 7) {
				return;
			}
			// On the map, tile overlays are redrawn over sprites inside the 240 by 320 view.
			// map.cursorIndex and map.scrollY are the view's scroll offsets.
			if (st == 3) {
				for (int i = 0; i < npcs.length; ++i) {
					g.setClip(0, 0, 240, 320);
					// The 16-pixel margin on the left keeps sprites that are partly past the
					// view's left edge in the check.
					if (npcs[i] != null && npcs[i].posX >= map.cursorIndex - 16 && npcs[i].posX < map.cursorIndex + 240
							&& npcs[i].posY > map.scrollY && npcs[i].posY < map.scrollY + 320) {
						this.drawTopLayer(g, npcs[i]);
						this.drawWallTile(g, npcs[i]);
						this.drawOverlayTile(g, npcs[i]);
					}
					this.drawTopLayer(g, player);
					this.drawWallTile(g, player);
					this.drawOverlayTile(g, player);
				}
			} else if (st == 26) {
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(16711680);
				g.drawString("\u5251 \u6298    \u4eba \u4ea1", 90, 160, 68);
			} else if (st >= 24 && st <= 25) {
				// Fade states draw a translucent black layer over the whole screen.
				final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				// 6480 ints hold 27 rows of 240 pixels, enough for each 240 by 26 strip. The 13
				// strips cover 338 rows, past the 320-row screen.
				final int[] argb = new int[6480];
				for (int j = 0; j < argb.length; ++j) {
					if (st == 24) {
						// Multiplying by 0x10000000 moves the timer into the alpha byte of black,
						// so state 24 darkens by 16 alpha steps per tick. Timer 4 gives alpha 64,
						// and timer 15 gives 0xF0.
						argb[j] = 268435456 * stateTimer;
					} else if (st == 26) {
						argb[j] = 285147136 * stateTimer;
					} else {
						// State 25 runs the other way, starting from alpha 0xF0. Timer 4 gives
						// 0xF0 - 0x40 = 0xB0, so the screen clears while the new map appears.
						argb[j] = -268435456 - 268435456 * stateTimer;
					}
				}
				if (phase < 3) {
					g.setClip(0, 0, 240, 320);
					for (int k = 0; k < 13; ++k) {
						dg.drawPixels(argb, true, 0, 240, 0, k * 26, 240, 26, 0, DirectGraphics.TYPE_INT_8888_ARGB);
					}
				} else {
					g.setClip(0, 0, 240, 320);
					for (int k = 0; k < 13; ++k) {
						dg.drawPixels(argb, true, 0, 240, 0, k * 26, 240, 26, 0, DirectGraphics.TYPE_INT_8888_ARGB);
					}
				}
				// The new map's name is shown during the fade-in.
				if (st == 25) {
					g.setColor(16777215);
					g.drawString(MapScreen.placeNames[map.mapIndex], 120, 50, 17);
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		// In battle the arena, the living enemies and the player are drawn here, except during the
		// transition states.
		if (st == 30) {
			if (inBattle && enemies != null && state != 51 && state != 52) {
				this.drawBattleBg(g);
				for (int l = 0; l < enemies.length; ++l) {
					if (enemies[l] != null && enemies[l].hp > 0) {
						enemies[l].draw(g);
					}
				}
				player.draw(g);
			}
		}
		// The message scrolls left 3 pixels per frame from x = 232 with a one-pixel dark shadow.
		// Once messageTimer passes 400, about 134 frames, the message is cleared.
		if (message != "" && dialog == null) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.drawString(message, 232 - messageTimer, 31, 20);
			g.setColor(16777215);
			g.drawString(message, 232 - messageTimer + 1, 30, 20);
			messageTimer += 3;
			if (messageTimer > 400) {
				message = "";
			}
		}
		// The HUD is left out while a dialog is shown, during fades and scripts, or when there is
		// no player.
		if (dialog == null && state != 24 && state != 25 && state != 50 && player != null) {
			// && binds tighter than ||, so on the map the bottom HUD hides when the player comes
			// within 40 pixels of the screen bottom (posY - scrollY of 280 or more), while in
			// battle it always shows.
			if (player.posY - map.scrollY < 280 && state == 3 || state == 30) {
				this.drawHud(g, -1, 5, 285);
			}
			// Likewise, the two top boxes hide on the map when the player comes within 60 pixels
			// of the top.
			if (player.posY - map.scrollY > 60 && state == 3 || state == 30) {
				for (int i2 = 0; i2 < 2; ++i2) {
					// The left box starts at x -2 and the right one at 161.
					final int x = -2 + 163 * i2;
					final int y = -2;
					g.setColor(15192233);
					g.fillRect(x, y, 80, 28);
					g.setColor(13267456);
					g.drawRect(x, y, 80, 28);
					g.setColor(16624412);
					g.drawRect(x + 1, y + 1, 78, 26);
					g.setColor(16763503);
					g.drawRect(x + 2, y + 2, 76, 24);
					g.setColor(10837248);
					if (i2 == 0) {
						if (player.quickItems[player.quickIndex] != 0) {
							// quickItems entries pack id << 16 | count. The high part names the
							// item and the low part is shown as the count.
							g.drawString(
									new StringBuffer().append(player.abilities[0].getItemName(player.quickItems[player.quickIndex] >> 16))
											.append(player.quickItems[player.quickIndex] & 0xFFFF).toString(),
									x + 4, y + 4, 20);
						}
					} else {
						// The page number counts from 1 in steps of 5 slots. For example,
						// slotBase 0 gives 1 and slotBase 5 gives 2.
						g.drawString(new StringBuffer().append("\u81ea\u7531\u5f55 ").append((player.slotBase + 5) / 5).toString(), 238, y + 4, 24);
					}
				}
			}
		}
		// The battle transition states black out the whole screen. State 50 draws 16-pixel bars at
		// the top and bottom while a script runs.
		if (state == 51 || state == 52) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
		} else if (state == 50) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 16);
			g.fillRect(0, 304, 240, 16);
		}
	}

	public void handleMenu(final Object item) {
		// Resetting the cursor here means a save or load started from this menu writes or reads
		// from byte 0.
		streamPos = 0;
		String option;
		// The main menu's selectMenu takes priority when reading the chosen label. Both menus are
		// then removed from the layers.
		if (selectMenu != null) {
			option = selectMenu.getSelectedItem();
		} else {
			option = menu.getSelectedItem();
		}
		if (menu != null) {
			layers.remove(menu.getId(), true);
		}
		if (selectMenu != null) {
			layers.remove(selectMenu.getId(), true);
		}
		menu = null;
		selectMenu = null;
		// Returning to the main menu saves first, then drops the music and the world, before state
		// 7 rebuilds the menu.
		if (option.equals("\u4e3b\u83dc\u5355")) {
			map.setMode(3);
			saveGame();
			if (music != null) {
				music.release();
			}
			music = null;
			resetWorld();
			this.setState(7);
		} else if (option.equals("\u97f3\u6548\u5f00")) {
			// The sound label is built in handleKey from the current setting, so this label, made
			// while sound was on, turns sound off. The next branch turns it back on and plays the
			// current map's track.
			soundOn = false;
			music.stop();
		} else if (option.equals("\u97f3\u6548\u5173")) {
			GameCanvas.soundOn = true;
			if (map != null) {
				this.playMusic(MapScreen.placeLengths[map.mapIndex]);
			}
		} else if (option.equals("\u4fdd\u5b58")) {
			saveGame();
			message = "\u4fdd\u5b58\u6210\u529f\uff01";
			messageTimer = 0;
		} else if (option.equals("\u9000\u51fa")) {
			map.setMode(3);
			midlet.exit();
		} else if (option.equals("\u5f00\u59cb\u6e38\u620f")) {
			// A new game fades out through state 24 with phase still 0 and queues script 0, which
			// runs once the world exists.
			menuBg = null;
			mainBg = null;
			this.setState(24);
			this.setScriptId(0);
		} else if (option.equals("\u7ee7\u7eed\u6e38\u620f")) {
			// Continuing proceeds only if the save store exists, because openRecordStore without
			// create throws otherwise and the menu simply stays. Phase 2 makes state 24 load the
			// save.
			try {
				RecordStore.openRecordStore("save100", false).closeRecordStore();
				phase = 2;
				menuBg = null;
				mainBg = null;
				this.setState(24);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (option.equals("\u9000\u51fa\u6e38\u620f")) {
			midlet.exit();
		} else if (option.equals("\u5730\u56fe")) {
			// The map dialog is built once, with its own cell and icon images, and redrawn each
			// time it is shown.
			if (dialog == null) {
				map.setMode(2);
				GameMenuScreen.currentMap = chapter;
				dialog = new GameMenuScreen(player, option, this.loadImage("/smallCell.png", 0, 0), this.loadImage("/013.png", uiOffsets[2], uiOffsets[3]), null);
			}
			dialog.map.redraw(false);
			this.setState(4);
		} else if (option.equals("\u7ee7\u7eed") || option.equals("\u53d6\u6d88")) {
		} else {
			// Every other label opens a panel dialog of that name in state 4, if none is open
			// already.
			panelImage = null;
			if (dialog == null) {
				dialog = new GameMenuScreen(player, option, bgImage, itemIcon, spriteSheet);
				// For this label the player's position is stored, and restoreLocation puts it back
				// when the dialog closes.
				if (!inBattle && player != null && option.equals("\u5251\u672f")) {
					this.saveLocation();
					if (partSheet == null) {
						partSheet = this.loadImage("/013.png", uiOffsets[3], uiOffsets[4]);
					}
					if (pieceSheet == null) {
						pieceSheet = this.loadImage("/013.png", uiOffsets[4], uiOffsets[5]);
					}
				}
				// The sync dialog is given a Worker that can run the data sync on its own thread.
				if (option.equals("\u540c\u6b65")) {
					if (GameCanvas.syncImage == null) {
						GameCanvas.syncImage = this.loadImage("/013.png", uiOffsets[0], uiOffsets[1]);
					}
					syncTask = new Worker(this);
				} else if (option.equals("\u5e2e\u52a9") && GameCanvas.helpImage == null) {
					GameCanvas.helpImage = this.loadImage("/012.png", sheetOffsets[3], sheetOffsets[4]);
				}
				// In battle, the frame of a pending action 3 is kept so that closing the dialog
				// can restore it.
				if (inBattle && player.action == 3) {
					savedChoice = player.frame;
				}
				// Path data is cleared so the player is not left partway along a route when the
				// dialog returns.
				if (player != null && option.equals("\u5251\u672f")) {
					if (inBattle) {
						player.frame = 0;
					}
					player.pathSteps = null;
					player.pathDx = null;
					player.pathDy = null;
				}
				this.setState(4);
			}
		}
		// Adds any dialog just created to the layers. With no dialog this does nothing.
		this.showDialog();
		System.gc();
	}

	public void updateGame() {
		final int st = this.getState();
		try {
			// Music that has finished prefetching is started here, so playback begins on the tick
			// after the player is ready.
			if (GameCanvas.soundOn && music != null) {
				final int playerState = music.player.getState();

				if (playerState == Player.PREFETCHED) {
					music.start();
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		switch (st) {
		case 3:
		case 30: {
			// A script queued by setScriptId takes over before any movement this tick.
			if (scriptPending) {
				scriptPending = false;
				setState(50);
				return;
			}
			if (menu == null) {
				if (player == null) {
					return;
				}
				// Idle player: key codes 50, 52, 54 and 56 are the keypad digits 2, 4, 6 and 8 and
				// always move. Any other held key that is not a digit also moves. With no such
				// key, the player walks into the cell ahead when it holds a live NPC, which makes
				// handleMove report a bump.
				if (player.action == 0) {
					if (player.frame == 0) {
						// Cell value 4 pixels ahead in the facing direction. Values from 0 to 49
						// are used as npcs indexes.
						final byte cell = map.getTile(player.targetX(player.getDirectionKey(), 4, true), player.targetY(player.getDirectionKey(), 4, true), true);
						final int key = this.getKey();
						if (key != 52 && key != 50 && key != 54 && key != 56) {
							if (key != -255 && (key < 48 || key > 57)) {
								this.handleMove(key);
							} else if (cell > -1 && cell < 50 && npcs[cell] != null && npcs[cell].hp > 0) {
								this.handleMove(player.getDirectionKey());
							}
						} else {
							this.handleMove(key);
						}
					} else if (player.frame > 0 && player.getOffset() == 0) {
						// A move in progress continues each time the sprite lines up on a cell
						// boundary.
						this.handleMove(player.getDirectionKey());
					}
				} else if (player.action < 0) {
					// Negative actions count down the death blink in updateSprite.
					this.updateSprite(player, -1);
				} else if (player.action == 2) {
					// During action 2 each step moves toward the target slot, after which
					// checkAllDead may switch to the victory action 5.
					player.targetSlotMove(player.frame, 0);
					this.checkAllDead();
				} else if (player.action == 4 && player.frame++ > 3) {
					// Action 4 ends on the tick that finds frame above 3. Frame is 4 at that
					// point, and both values return to 0.
					player.action = 0;
					player.frame = 0;
				}
				// The map updates NPC sprites, while battle runs the enemy logic instead.
				if (st == 3) {
					this.updateSprites();
				} else {
					this.updateFight();
				}
				map.setVisible(true, 1);
				if (player.action > -1) {
					player.setVisible(true, 1);
				}
				player.act(player, animFrame, enemies, this);
				// Text the player queued is handed to the scrolling message, which restarts from
				// the right edge.
				if (player.messageLog != "") {
					message = player.messageLog;
					player.messageLog = "";
					messageTimer = 0;
				}
				if (++animFrame == 10) {
					animFrame = 0;
				}
				break;
			}
			break;
		}
		case 4: {
			if (dialog != null && dialog.mode.equals("\u5730\u56fe")) {
				final int i;
				if ((i = this.getKey()) != 255) {
					dialog.handleKey(i, 0);
				}
			}
			if (dialog != null) {
				dialog.updateFrame();
			}
			break;
		}
		case 5: {
			// State 5 passes through state 6, which refreshes visibility and returns to the map.
			this.setState(st + 1);
			break;
		}
		case 6: {
			this.refreshView();
			this.setState(3);
			break;
		}
		// Main menu: images freed by a game are reloaded. The menu is built once and added hidden,
		// then shown on the following tick.
		case 7: {
			if (mainBg == null) {
				mainBg = this.loadImage("/MainScreen.png", 0, 0);
			}
			phase = 0;
			if (selectMenu == null) {
				if (menuBg == null) {
					menuBg = this.loadImage("/013.png", uiOffsets[1], uiOffsets[2]);
				}
				(selectMenu = new ImageMenu(82, 285, menuBg, new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" }, this))
						.setAnimTick(0);
				selectMenu.setVisible(false, 1);
				try {
					layers.add(selectMenu);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			selectMenu.setVisible(true, 1);
			break;
		}
		// State 8 waits for its dialog to report 1, then starts a short fade. Timer 14 leaves only
		// two ticks of state 24.
		case 8: {
			if (dialog.updateFrame() == 1) {
				layers.remove(dialog.getId(), true);
				dialog = null;
				this.setState(24);
				stateTimer = 14;
				phase = 1;
				break;
			}
			break;
		}
		// State 9 waits for its dialog to finish, then returns to the main menu with the world
		// reset.
		case 9: {
			if (dialog.updateFrame() == 1) {
				endImage = null;
				resetWorld();
				if (music != null) {
					music.release();
				}
				music = null;
				this.setState(7);
				break;
			}
			break;
		}
		case 24:
		case 25: {
			// The fade lasts 15 ticks. On the first tick, state 25 spawns the NPCs and state 24
			// switches the map mode.
			if (++stateTimer < 16) {
				this.refreshView();
				if (st == 25 && stateTimer == 1) {
					this.spawnNpcs();
					break;
				}
				if (st == 24 && stateTimer == 1 && map != null) {
					map.setMode(2);
					break;
				}
				break;
			} else {
				// At the end of the fade-out the world is rebuilt. On a load, the old player is
				// dropped first; then the save is read and the map for the current chapter is
				// loaded.
				stateTimer = 0;
				if (st == 24) {
					panelImage = null;
					if (phase == 2 && player != null) {
						layers.remove(player.getId(), true);
						player = null;
					}
					this.clearSprites();
					this.initWorld();
					if (phase == 2) {
						loadGame();
					}
					map.loadMap(chapter);
					// Cells are 16 pixels, and y is the bottom pixel of the row, so cell (15, 13)
					// places the player at (240, 223).
					player.place(cellCol * 16, (cellRow + 1) * 16 - 1, -1);
					this.setState(st + 1);
					phase = 3;
				} else {
					this.setState(3);
					// After the fade-in the map state begins, with the map's track if sound is on.
					if (GameCanvas.soundOn && map != null && GameCanvas.soundOn) {
						this.playMusic(MapScreen.placeLengths[map.mapIndex]);
					}
				}
				return;
			}
		}
		// Game over lasts about 35 ticks, then clears everything and returns to the main menu.
		case 26: {
			if (++stateTimer < 36) {
				this.refreshView();
				break;
			}
			stateTimer = 0;
			this.clearSprites();
			map.setMode(3);
			resetWorld();
			if (music != null) {
				music.release();
				music = null;
			}
			this.setState(7);
			break;
		}
		case 31: {
			this.setState(30);
			break;
		}
		case 50: {
			this.runScriptStep();
			this.refreshView();
			break;
		}
		case 51: {
			// State 51 restores the view. Out of battle, the map tiles and saved scroll come back;
			// in battle, the arena is a fixed 352 by 208 area at the origin. A fightIndex below 0
			// means a battle just ended, so the saved position and facing are restored.
			System.gc();
			if (!inBattle) {
				map.loadTiles(false, chapter);
				map.cursorIndex = savedMapX;
				map.scrollY = savedMapY;
			} else {
				terrainImage = null;
				wallImage = null;
				map.cursorIndex = 0;
				map.scrollY = 0;
				map.mapWidth = 352;
				map.mapHeight = 208;
			}
			if (fightIndex < 0) {
				player.place(savedX, savedY, -1);
				player.frame = savedState;
				player.direction = savedDir;
				map.setMode(8);
				System.gc();
			}
			this.setState(st + 1);
			break;
		}
		case 52: {
			// State 52 either builds the enemies and enters battle with track 1, or goes back to
			// the map through state 6 with the map's track.
			System.gc();
			if (inBattle) {
				this.enterFight(fightIndex);
			}
			if (inBattle) {
				this.setState(30);
				if (GameCanvas.soundOn) {
					this.playMusic(1);
				}
			} else {
				this.setState(6);
				fightIndex = 0;
				if (GameCanvas.soundOn) {
					this.playMusic(MapScreen.placeLengths[map.mapIndex]);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	private void initWorld() {
		// Builds only when no map exists. resetWorld sets map to null, so the next game gets a
		// fresh world.
		if (map == null) {
			if (cellImage == null) {
				cellImage = this.loadImage("/cellImg_1.png", 0, 0);
			}
			map = new MapScreen(cellImage);
			map.inMenuMode = true;
			if (bgImage == null) {
				bgImage = this.loadImage("/011.png", logoOffsets[4], logoOffsets[5]);
			}
			// The player takes the next sprite id. spawnNpcs later numbers the NPCs after it.
			player = new GameState(0, spriteSerial++, map, bgImage, true, 1, this);
			if (skillIcon == null) {
				skillIcon = this.loadImage("/skill.png", 0, 0);
			}
			if (uiIcons == null) {
				uiIcons = this.loadImage("/013.png", uiOffsets[6], uiOffsets[7]);
			}
			player.tileImage = skillIcon;
			player.spriteImage = uiIcons;
			// Quest progress, the script engine and the task values reset for a new game. When a
			// save is being loaded, loadGame overwrites them afterwards.
			for (int i = 0; i < questProgress.length; ++i) {
				questProgress[i] = 0;
			}
			scriptState = -1;
			fightPending = false;
			fightSkip = false;
			this.resetScript(true);
			for (int i = 0; i < taskStates.length; ++i) {
				taskStates[i] = 0;
			}
			// New games start in chapter 0 at cell (15, 13).
			chapter = 0;
			cellCol = 15;
			cellRow = 13;
			player.direction = -1;
			try {
				layers.add(map);
				layers.add(player);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (itemIcon == null) {
				itemIcon = this.loadImage("/itemIcon.png", 0, 0);
			}
			GameCanvas.soundOn = true;
			return;
		}
	}

	public void handleEvent(final int n) {
	}

	public void handleKey(int key) {
		final int st = this.getState();
		// Keys are dropped during fades, during states 14, 28 and 29, and during the battle
		// transitions below.
		if (st == 24 || st == 25 || st == 14 || st == 28 || st == 29) {
			return;
		}
		if (st == 51 || st == 52) {
			return;
		}
		// In battle, up and down keys are ignored unless a menu is open.
		if (st == 30
				&& (key == -1 || key == -2 || key == 50 || key == 56) && menu == null) {
			return;
		}
		// Key 55 uses the selected quick item, whose id is the high 16 bits of the packed entry.
		if ((st == 3 || st == 30) && key == 55) {
			player.useItem(player.quickItems[player.quickIndex] >> 16, player.quickItems);
		}
		if (st == 30) {
			// With status bit 3 set during action 4, input only holds the player at frame 2.
			if ((player.statusFlags & 8) == 0x8 && player.action == 4) {
				player.action = 4;
				player.frame = 2;
				return;
			}
			if (player.action == 5) {
				return;
			}
			// Attack and skill keys are ignored while an attack, a skill or action 4 is under way.
			// Only -5 is paired with menu == null, so 53, 48 and 51 are blocked even with a menu
			// open.
			if ((player.action == 2 || player.action == 3 || player.action == 4) && (key == 53 || key == 48 || key == 51 || key == -5 && menu == null)) {
				return;
			}
			// Key 53, or -5 with no menu open, starts an attack from frame 0.
			if (key == 53 || key == -5 && menu == null) {
				player.action = 2;
				player.frame = 0;
				return;
			}
			// Key 48 starts a skill only if abilityIdFor finds one, and each enemy's followerX is
			// reset to -10 when it does.
			if (key == 48) {
				if (player.abilityIdFor(key) >= 0) {
					player.action = 3;
					player.frame = 0;
					if (enemies != null) {
						for (int k = 0; k < enemies.length; ++k) {
							if (enemies[k] != null) {
								enemies[k].followerX = -10;
							}
						}
						return;
					}
					return;
				} else {
					return;
				}
			}
		}
		// Key 49 moves quickIndex to the next non-empty quick slot, wrapping at the end. If every
		// slot is empty, one full pass brings it back to where it began.
		if ((st == 3 || st == 30) && key == 49) {
			for (int i = 0; i < player.quickItems.length; ++i) {
				if (++player.quickIndex >= player.quickItems.length) {
					player.quickIndex = 0;
				}
				if (player.quickItems[player.quickIndex] != 0) {
					break;
				}
			}
		}
		// Key 51 pages slotBase forward in steps of 5 to the next page whose first slot is not -1;
		// with 15 slots, 10 wraps to 0. By precedence this works on the map in any action, but in
		// battle only outside actions 2 to 4.
		if ((st == 3 || st == 30 && player.action != 2 && player.action != 3 && player.action != 4) && key == 51) {
			for (int j = 0; j < player.slots.length; j += 5) {
				if ((player.slotBase += 5) >= player.slots.length) {
					player.slotBase = 0;
				}
				if (player.slots[player.slotBase] != -1) {
					break;
				}
			}
		}
		if ((st == 7 || st == 9) && key == -7) {
			return;
		}
		if (dialog != null) {
			final String mode = dialog.mode;
			// Digit keys become direction codes for the dialog: 2 to -1, 4 to -3, 6 to -4 and 8 to
			// -2.
			if (key == 50) {
				key = -1;
			} else if (key == 52) {
				key = -3;
			} else if (key == 54) {
				key = -4;
			} else if (key == 56) {
				key = -2;
			}
			// A positive result closes the dialog and any menu. What follows depends on the
			// dialog's mode label.
			if (dialog.handleKey(key, this.getGameAction(key)) > 0) {
				layers.remove(dialog.getId(), true);
				dialog = null;
				syncTask = null;
				if (menu != null) {
					layers.remove(menu.getId(), true);
					menu = null;
				}
				if (mode.equals("\u5f00\u573a")) {
					this.setState(24);
					stateTimer = 14;
					phase = 1;
				} else if (mode.equals("\u5173\u4e8e") || mode.equals("\u5e2e\u52a9") && phase == 0) {
					// && binds tighter than ||, so the first label always returns to the main
					// menu, while the second does so only when phase is 0.
					this.setState(7);
				} else {
					// Otherwise play returns to the map via state 6, or to battle via state 31.
					// For action 3 the frame saved in handleMenu is restored.
					this.setState(6);
					if (inBattle) {
						this.setState(31);
						if (player != null) {
							if (player.action == 3) {
								player.frame = savedChoice;
							} else {
								player.frame = 0;
							}
							player.pathSteps = null;
							player.pathDx = null;
							player.pathDy = null;
						}
					} else if (mode.equals("\u5251\u672f")) {
						this.restoreLocation();
					} else if (mode.equals("\u540c\u6b65")) {
						GameCanvas.syncImage = null;
					} else if (mode.equals("\u5e2e\u52a9")) {
						GameCanvas.helpImage = null;
					}
					// For a talk dialog opened by a script: if the line's third argument is 1, key
					// -6 moves on and key -7 aborts the script. Otherwise an s line moves on, and
					// an ite line that was not satisfied ends the script.
					if (mode.equals("\u4ea4\u8c08") && args != null) {
						if (args[2] != null && args[2].equals("1")) {
							if (key == -6) {
								this.advanceScript();
							} else if (key == -7) {
								scriptState = 4;
							}
						} else if (command.equals("s")) {
							this.advanceScript();
						} else if (command.equals("ite")) {
							scriptState = 4;
						}
						this.setState(50);
					}
				}
				selectedNpc = -1;
			}
		} else if (menu != null) {
			// Open menus take keys ahead of movement and refresh sprite visibility afterwards.
			menu.handleKey(key, this.getGameAction(key));
			if (layers != null) {
				this.refreshView();
			}
		} else if (selectMenu != null) {
			selectMenu.handleKey(key, this.getGameAction(key));
			if (layers != null) {
				this.refreshView();
			}
		} else if (st == 3 || st == 30) {
			// Key -6 on the map opens the system menu. Its sound item carries the current setting
			// as a suffix, which handleMenu then matches.
			if (key == -6 && menu == null && st == 3) {
				this.openMenu();
				String s = null;
				if (GameCanvas.soundOn) {
					s = "\u5f00";
				} else {
					s = "\u5173";
				}
				menu.setItems(new String[] { "\u7ee7\u7eed", "\u4e3b\u83dc\u5355", "\u5e2e\u52a9", new StringBuffer().append("\u97f3\u6548").append(s).toString(), "\u540c\u6b65", "\u4fdd\u5b58", "\u9000\u51fa" });
				menu.setViewport(2, 48, 60, 168);
			} else if (key == -7 && menu == null && (st == 3 || st == 30) && dialog == null) {
				// Key -7 opens the character menu, whose last item differs between battle and the
				// map.
				this.openMenu();
				if (inBattle) {
					menu.setItems(new String[] { "\u7ee7\u7eed", "\u72b6\u6001", "\u88c5\u5907", "\u5251\u672f", "\u6c14\u672f", "\u4efb\u52a1", "\u9000\u51fa" });
					menu.setViewport(180, 48, 60, 168);
				} else {
					menu.setItems(new String[] { "\u7ee7\u7eed", "\u72b6\u6001", "\u88c5\u5907", "\u5251\u672f", "\u6c14\u672f", "\u4efb\u52a1", "\u5730\u56fe" });
					menu.setViewport(180, 48, 60, 168);
				}
			} else if (key == 48 && map != null && st == 3) {
				map.inMenuMode = !map.inMenuMode;
			}
			// Movement starts when the player is idle, or mid-walk when the key is not a direction
			// from -4 to -1 or differs from the current facing, which lets the player turn.
			if (st == 3 && !scriptPending && (player.frame == 0 && player.action == 0 || player.action == 1 && (key < -4 || key > -1 || player.getDirectionKey() != key))) {
				player.frame = 0;
				player.action = 0;
				this.handleMove(key);
			}
		}
	}

	private void openMenu() {
		// A MapScreen built with this canvas serves as the in-game menu and is added as a layer.
		menu = new MapScreen(this);
		try {
			layers.add(menu);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDialog() {
		if (dialog != null) {
			try {
				layers.add(dialog);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The keypad digits 2, 4, 6 and 8 map to -1, -3, -4 and -2 for map scrolling. Move results
	 * are: 0 means moved, -51 to -72 means the NPC with that negated kind was bumped, and
	 * -1000000 triggers state 5.
	 */
	private void handleMove(final int key) {
		// The position before the move is kept so that scrolling also happens when the move starts
		// right at a scroll limit.
		final int last_x = player.posX;
		final int last_y = player.bottomY();
		int result = player.move(key, -1);
		// Only a completed move scrolls the map and checks exits.
		if (result == 0) {
			int ga = key;
			if (key == 50) {
				ga = -1;
			} else if (key == 52) {
				ga = -3;
			} else if (key == 54) {
				ga = -4;
			} else if (key == 56) {
				ga = -2;
			}
			if (this.canScroll(player.posX, player.bottomY(), ga) || this.canScroll(last_x, last_y, ga)) {
				map.handleKey(4, this.getGameAction(ga));
			}
			// Exits are checked only once the player sits on a cell boundary (frame 0). A true
			// result fades to the new map.
			if (player.frame == 0 && this.triggerCell()) {
				this.setState(24);
			}
		} else if (result <= -51 && result >= -72) {
			String txt = "";
			int type = 0;
			// The bumped NPC is found by kind. If several NPCs share a kind, the last one wins.
			for (int i = 0; i < npcs.length; ++i) {
				if (npcs[i] != null && npcs[i].kind == -result) {
					selectedNpc = i;
				}
			}
			// Queues the first of the NPC's script slots that is unfinished and whose predecessor
			// is finished. For example, slots {3, 0, 0, 0} with questProgress[2] at 100 and
			// questProgress[3] at 40 queue script 3.
			int ii = 0;
			while (ii < npcs[selectedNpc].slots.length) {
				if (npcs[selectedNpc].slots[ii] <= 0 || questProgress[npcs[selectedNpc].slots[ii]] >= 100
						|| questProgress[npcs[selectedNpc].slots[ii] - 1] != 100) {
					++ii;
				} else {
					this.setScriptId(npcs[selectedNpc].slots[ii]);
					break;
				}
			}
			// Kind 71 opens the trade dialog whatever the scripts say.
			if (result == -71) {
				if (dialog == null) {
					dialog = new GameMenuScreen(player, "\u4e70\u5356", bgImage, itemIcon, spriteSheet);
				}
				this.showDialog();
				this.setState(4);
				return;
			}
			// With no script queued, a fixed line is picked by kind and quest progress. The
			// portrait offset is 15 pixels per kind above 51, so result -54 gives 45.
			if (ii == npcs[selectedNpc].slots.length) {
				if (result == -51) {
					if (questProgress[8] == 100) {
						txt = dialogTexts[0];
					} else {
						txt = dialogTexts[13];
					}
					type = 1;
				} else if (result == -54) {
					txt = dialogTexts[1];
					type = 2;
				} else if (result == -59) {
					txt = dialogTexts[11];
					type = 17;
				} else if (result == -60) {
					txt = dialogTexts[12];
					type = 13;
				} else if (result == -63) {
					if (questProgress[7] == 100) {
						txt = dialogTexts[5];
					} else {
						txt = dialogTexts[2];
					}
					type = 7;
				} else if (result == -64) {
					if (questProgress[7] == 100) {
						txt = dialogTexts[5];
					} else if (questProgress[5] == 100) {
						txt = dialogTexts[4];
					} else {
						txt = dialogTexts[3];
					}
					type = 8;
				} else if (result == -65) {
					txt = dialogTexts[6];
					type = 9;
				} else if (result == -67) {
					if (questProgress[14] == 100) {
						txt = dialogTexts[8];
					} else {
						txt = dialogTexts[7];
					}
					type = 16;
				} else if (result == -72) {
					if (questProgress[15] == 100) {
						txt = dialogTexts[10];
					} else if (questProgress[12] == 100) {
						txt = dialogTexts[16];
					} else {
						txt = dialogTexts[9];
					}
					type = 10;
				} else if (result == -66) {
					if (questProgress[14] == 100) {
						txt = dialogTexts[8];
					} else if (questProgress[12] == 100) {
						txt = dialogTexts[17];
					} else {
						txt = dialogTexts[14];
					}
					type = 14;
				} else if (result == -68) {
					txt = dialogTexts[15];
					type = 11;
				}
				if (dialog == null) {
					dialog = new GameMenuScreen(player, "\u4ea4\u8c08", bgImage, itemIcon, spriteSheet);
				}
				this.showDialog();
				dialog.showText(new StringBuffer().append(txt).append("\n").toString(), npcImage,
						15 * (Math.abs(result) - 51), 0, type);
				this.setState(4);
			}
		} else if (result == -1000000 && !inBattle) {
			// This result triggers state 5, except in battle.
			this.setState(5);
		}
	}

	private int[] findCells(final int index) {
		// Room for six exits of three ints each.
		int maxn = 6;
		int n = 0;
		final int[] cells = new int[maxn * 3];
		for (int k = 0; k < cells.length; ++k) {
			cells[k] = -1;
		}
		for (int i = 0; i < MapScreen.gateTable.length; ++i) {
			for (int j = 0; j < 2; ++j) {
				// Each gateTable row links two maps. Columns 0 and 1 are map indexes, and columns
				// 2 and 3 are the cell on each side, packed as column << 16 | row. When side j
				// matches the current map and cell, the other side's map, column and row are
				// stored.
				if (MapScreen.gateTable[i][j] == map.mapIndex && MapScreen.gateTable[i][j + 2] == index) {
					cells[n * 3] = MapScreen.gateTable[i][-j + 1];
					cells[n * 3 + 1] = MapScreen.gateTable[i][-j + 3] >> 16;
					cells[n * 3 + 2] = (MapScreen.gateTable[i][-j + 3] & 0xFFFF);
					++n;
				}
			}
		}
		int[] ngates;
		// The result starts with the count: {0} for no exits, else {n, map, col, row, ...}.
		if (n == 0) {
			ngates = new int[] { 0 };
		} else {
			ngates = new int[n * 3 + 1];
			ngates[0] = n;
			System.arraycopy(cells, 0, ngates, 1, n * 3);
		}
		return ngates;
	}

	private boolean triggerCell() {
		// Packs the player's cell as column << 16 | row. Position (240, 223) gives 15 << 16 | 13.
		final int index = player.posX / 16 << 16 | player.posY / 16;
		final int[] cells = this.findCells(index);
		for (int i = 0; i < cells[0]; ++i) {
			// An exit whose target map bit is clear in clearedMask shows the current tip and
			// refuses the move.
			if ((GameCanvas.clearedMask >> cells[1 + i * 3] & 0x1) != 0x1) {
				message = tips[tipIndex];
				messageTimer = 0;
				return false;
			}
			int items = 0;
			// Walks itemTable header by header. j jumps over each header's ids, so after header
			// 524290 (two ids) it moves 3 places on.
			for (int j = 0; j < itemTable.length; j += (itemTable[j] & 0xFFFF) + 1) {
				if (cells[1 + i * 3] == itemTable[j] >> 16) {
					++items;
					for (int k = j + 1; k <= j + (itemTable[j] & 0xFFFF); ++k) {
						// A script is queued when it is unfinished and the one before it is done.
						// Id 0 only needs to be unfinished, and short-circuiting keeps
						// questProgress[-1] from ever being read.
						if (itemTable[k] == 0 && questProgress[0] != 100 || questProgress[itemTable[k]] != 100 && questProgress[itemTable[k] - 1] == 100) {
							this.setScriptId(itemTable[k]);
							cells[0] = 1;
						}
					}
				}
			}
			// Setting cells[0] to 1 also ends the loop after this exit. The destination is taken
			// when a script was queued or when the map has no entry in itemTable.
			if (cells[0] == 1 || items == 0) {
				chapter = cells[1 + i * 3];
				cellCol = cells[2 + i * 3];
				cellRow = cells[3 + i * 3];
				if (cells[0] == 1) {
					return true;
				}
			}
		}
		// Any other exit that matched still reports true.
		if (cells[0] > 0) {
			return true;
		}
		return false;
	}

	public boolean canScroll(final int current_x, final int current_y, final int key) {
		// Out of battle, the view follows the player only away from the map edges. With mapWidth
		// 480 and a 16-pixel frame, horizontal keys scroll for x from 112 to 352. In battle, -4
		// scrolls from x 32 on, and -3 while the player is within 32 pixels of the view's left
		// edge.
		if (!inBattle) {
			if (current_x >= 112 && current_x <= map.mapWidth - 112 - player.frameWidth() && (key == -3 || key == -4)) {
				return true;
			}
			if (current_y >= 160 && current_y <= map.mapHeight - 160 - player.frameWidth() && (key == -1 || key == -2)) {
				return true;
			}
		} else if (current_x >= 32 && key == -4 || current_x - map.cursorIndex <= 32 && key == -3) {
			return true;
		}
		return false;
	}

	public void onLoad(final int frame) {
	}

	public boolean paintOverlay(final Graphics g) {
		g.setFont(font);
		final int st = this.getState();
		try {
			// Draws the main screen background and the version in state 7. The method returns
			// false, so paint still draws the layers.
			if (st == 7 && mainBg != null) {
				g.setClip(0, 0, 240, 320);
				g.drawImage(mainBg, 0, 0, 20);
				g.setColor(16777215);
				g.drawString(version, 240, 0, 24);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return false;
	}

	public void release() {
		// Nulling thread ends run's loop, and state -1 matches none of run's update branches.
		// Images and text tables are dropped as well.
		this.resetWorld();
		if (layers != null) {
			layers.release();
		}
		map = null;
		thread = null;
		splashImage = null;
		panelImage = null;
		state = -1;
		uiIcons = null;
		itemIcon = null;
		npcImage = null;
		spriteSheet = null;
		GameCanvas.gridImage = null;
		mainBg = null;
		menuBg = null;
		selectMenu = null;
		skillIcon = null;
		bgImage = null;
		cellImage = null;
		partSheet = null;
		pieceSheet = null;
		terrainImage = null;
		wallImage = null;
		moveTargets = null;
		moveDone = null;
		message = null;
		bgTiles = null;
		font = null;
		menu = null;
		taskStates = null;
		for (int i = 0; i < dialogTexts.length; ++i) {
			dialogTexts[i] = null;
		}
		dialogTexts = null;
		questProgress = null;
		for (int i = 0; i < tips.length; ++i) {
			tips[i] = null;
		}
		tips = null;
	}

	private void resetWorld() {
		// Clears the world and progress but keeps loaded images. Setting map to null lets
		// initWorld rebuild, and spriteSerial returns to 256.
		selectedNpc = -1;
		map = null;
		player = null;
		this.clearSprites();
		layers.clear();
		dialog = null;
		menu = null;
		selectMenu = null;
		scriptPending = false;
		for (int i = 0; i < taskStates.length; ++i) {
			taskStates[i] = 0;
		}
		for (int i = 0; i < questProgress.length; ++i) {
			questProgress[i] = 0;
		}
		scriptPending = false;
		fightPending = false;
		fightSkip = false;
		message = "";
		spriteSerial = 256;
	}

	private void clearSprites() {
		// Removes each NPC's layer before dropping the array.
		if (npcs != null) {
			for (int i = 0; i < npcs.length; ++i) {
				if (npcs[i] != null) {
					layers.remove(npcs[i].getId(), true);
				}
				npcs[i] = null;
			}
		}
		npcs = null;
	}

	private void spawnNpcs() {
		// One slot per gate record, plus a final slot for the extra sprite from spawnBoss.
		final int num = MapScreen.gateOffsets.length + 1;
		npcs = new GameState[num];
		// NPC ids follow straight after the player's id.
		spriteSerial = player.getId() + 1;
		for (int i = 0; i < num; ++i) {
			if (i == num - 1) {
				this.spawnBoss(i);
			} else {
				final byte b1 = map.gateData[MapScreen.gateOffsets[i] + 3];
				// Kind bytes of 50 or more are townsfolk drawn from NPC.png. Their script ids come
				// from bytes 6 to 9 of the record, stopping at the first 0.
				if (b1 >= 50) {
					if (npcImage == null) {
						npcImage = this.loadImage("/NPC.png", 0, 0);
					}
					npcs[i] = new GameState(b1, spriteSerial++, map, npcImage, false, 1, this);
					npcs[i].type = map.gateData[MapScreen.gateOffsets[i] + 3];
					npcs[i].type = 3;
					for (int k = 0; k < 4 && map.gateData[MapScreen.gateOffsets[i] + 6 + k] != 0; ++k) {
						npcs[i].slots[k] = map.gateData[MapScreen.gateOffsets[i] + 6 + k];
					}
				} else {
					// Lower kinds are roaming sprites built by spawnAlly.
					this.spawnAlly(i, 0);
				}
				if (npcs[i] != null) {
					// Bytes 0 and 1 are the cell column and row, and y is the bottom pixel of that
					// row.
					final int x = map.gateData[MapScreen.gateOffsets[i]] * 16;
					final int y = (map.gateData[MapScreen.gateOffsets[i] + 1] + 1) * 16 - 1;
					npcs[i].place(x, y, i);
					try {
						layers.add(npcs[i]);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println(new StringBuffer().append("Fun<CounstructSp> ").append(e.toString()).toString());
					}
				}
			}
		}
	}

	private void spawnBoss(final int i) {
		if (npcImage == null) {
			npcImage = this.loadImage("/NPC.png", 0, 0);
		}
		// Builds a kind 51 sprite placed at x -40, left of the map.
		npcs[i] = new GameState(51, spriteSerial++, map, npcImage, false, 1, this);
		npcs[i].type = 3;
		npcs[i].place(-40, 0, i);
		try {
			layers.add(npcs[i]);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(new StringBuffer().append("Fun<CounstructSp> ").append(e.toString()).toString());
		}
	}

	private void updateSprites() {
		for (int i = 0; i < npcs.length; ++i) {
			if (npcs[i] != null) {
				npcs[i].act(player, animFrame, null, this);
				// Kinds below 50 chase or wander, while townsfolk stay in place.
				if (npcs[i].kind < 50) {
					// When idle and in range on the map, the sprite heads for the player via
					// chooseDir. Otherwise it keeps walking in its direction, unless probe reports
					// 17 at a cell boundary, and it never moves during battle or its transitions.
					if (npcs[i].frame == 0 && npcs[i].isInRange(player) == 1 && state == 3) {
						final int key = this.chooseDir(i);
						npcs[i].move(key, i);
					} else {
						final int key = npcs[i].getDirectionKey();
						if ((npcs[i].frame > 0 || npcs[i].frame == 0 && npcs[i].probe(key, i) != 17) && state != 51 && state != 52
								&& !inBattle) {
							npcs[i].move(key, i);
						}
					}
				}
				// Off-screen sprites are hidden. A dead roaming sprite off-screen gets action -11,
				// so updateSprite removes it at once.
				if (!this.overlaps(npcs[i].posX, npcs[i].bottomY(), npcs[i].frameWidth(), npcs[i].frameHeight(), map.cursorIndex, map.scrollY, 240, 320)) {
					npcs[i].setVisible(false, 1);
					if (npcs[i].hp <= 0 && npcs[i].kind < 50) {
						npcs[i].action = -11;
						this.updateSprite(npcs[i], i);
					}
				} else {
					npcs[i].setVisible(true, 1);
					if (npcs[i].action < 0) {
						this.updateSprite(npcs[i], i);
					}
				}
			}
		}
	}

	private static boolean overlaps(final int x, final int y, final int w, final int h, final int x2, final int y2, final int w2, final int h2) {
		// Inclusive intersection test. Boxes at x 0 and 16, both 16 wide, give right 15 and left
		// 16, so boxes that only touch do not count.
		final int left = Math.max(x, x2);
		final int top = Math.max(y, y2);
		final int right = Math.min(x + w - 1, x2 + w2 - 1);
		final int bottom = Math.min(y + h - 1, y2 + h2 - 1);
		if (right < left || bottom < top) {
			return false;
		}
		return true;
	}

	private int chooseDir(final int i) {
		int key = 0;
		// Picks the axis with the larger gap first. An NPC at (100, 50) with the player at (40,
		// 60) gives -3.
		if (Math.abs(npcs[i].posX - player.posX) > Math.abs(npcs[i].posY - player.posY)) {
			if (player.posX >= npcs[i].posX) {
				key = -4;
			} else {
				key = -3;
			}
			if (npcs[i].probe(key, i) == 17) {
				if (player.posY >= npcs[i].posY) {
					key = -2;
				} else {
					key = -1;
				}
			}
		} else {
			if (player.posY >= npcs[i].posY) {
				key = -2;
			} else {
				key = -1;
			}
			if (npcs[i].probe(key, i) == 17) {
				if (player.posX >= npcs[i].posX) {
					key = -4;
				} else {
					key = -3;
				}
			}
		}
		// If probe still reports 17, the sprite's own direction is tried up to nine times. 57 is
		// returned when all attempts are refused.
		int n = 0;
		do {
			if (npcs[i].probe(key, i) != 17) {
				return key;
			}
			key = npcs[i].getDirectionKey();
		} while (++n <= 8);
		return 57;
	}

	private void sortLayers(final GameState[] oj) {
		// Slot 0 holds -1 for the player, followed by the indexes of the non-null sprites.
		final int[] nindex = new int[oj.length + 1];
		nindex[0] = -1;
		int nI = 1;
		for (int i = 0; i < nindex.length - 1; ++i) {
			if (oj[i] != null) {
				nindex[nI++] = i;
			}
		}
		// Bubble sort by posY, so sprites lower on the screen get higher order values.
		for (int i = 0; i < nI; ++i) {
			for (int j = 0; j < nI - i - 1; ++j) {
				int k = 0;
				int l = 0;
				if (nindex[j] == -1) {
					k = player.posY;
				} else {
					k = oj[nindex[j]].posY;
				}
				if (nindex[j + 1] == -1) {
					l = player.posY;
				} else {
					l = oj[nindex[j + 1]].posY;
				}
				if (k > l) {
					final int tmp = nindex[j + 1];
					nindex[j + 1] = nindex[j];
					nindex[j] = tmp;
				}
			}
		}
		// New orders start at 512 if the player's id is below 512, else at 256, and are handed out
		// one per sprite.
		if (player.getId() < 512) {
			spriteSerial = 512;
		} else {
			spriteSerial = 256;
		}
		for (int i = 0; i < nI; ++i) {
			if (nindex[i] == -1) {
				layers.setOrder(player.getId(), spriteSerial);
			} else {
				layers.setOrder(oj[nindex[i]].getId(), spriteSerial);
			}
			++spriteSerial;
		}
	}

	private void drawHud(final Graphics g, final int k, final int x, final int y) {
		int barWidth2 = 0;
		g.setClip(0, 0, 240, 320);
		g.setColor(16776960);
		// Only k == -1 draws the player HUD; any other value only resets the clip.
		if (k == -1) {
			// Grey arcs mark the ability's tiers that have not been reached.
			if (player.abilities[player.abilityIndex].getTier() < 3) {
				g.setColor(7833496);
				g.fillArc(x + 2, y + 4, 25, 25, 70, 150);
			}
			if (player.abilities[player.abilityIndex].getTier() < 2) {
				g.setColor(7833496);
				g.fillArc(x + 2, y + 4, 25, 25, 210, 100);
			}
			// Energy fills three arcs in bands of 200. For energy 450 the first arc spans 150 * 50
			// / 200 = 37 degrees from 183, the second a full 100 degrees from 210, and the third
			// 120 degrees from 308.
			int i = player.energy;
			if (i > 400) {
				// Small excesses are raised to 8 here and to 12 below, so a partly filled arc
				// stays visible.
				barWidth2 = ((i - 400 < 8) ? 8 : (i - 400));
				i = 400;
			}
			g.setColor(16773933);
			g.fillArc(x + 2, y + 4, 25, 25, 220 - 150 * barWidth2 / 200, 150 * barWidth2 / 200);
			if (i > 200) {
				barWidth2 = ((i - 200 < 12) ? 12 : (i - 200));
				i = 200;
			}
			g.setColor(16744238);
			g.fillArc(x + 2, y + 4, 25, 25, 310 - 100 * barWidth2 / 200, 100 * barWidth2 / 200);
			// The last arc shows at least 10.
			if (i < 10 || i > 200) {
				i = 10;
			}
			g.setColor(3007998);
			g.fillArc(x + 2, y + 4, 25, 25, 428 - 120 * i / 200, 120 * i / 200);
			g.setClip(x, y, 29, 33);
			g.drawImage(spriteSheet, x - GameMenuScreen.spriteX[37], y - GameMenuScreen.spriteY[37], 20);
			g.setClip(x + 6, y + 10, 16, 16);
			g.drawImage(spriteSheet, x + 6 - GameMenuScreen.spriteX[11 + player.abilityIndex], y + 10 - GameMenuScreen.spriteY[11 + player.abilityIndex], 20);
			final int barX = x + 28;
			final int barY = y + 9;
			g.setClip(barX, barY, 36, 23);
			g.drawImage(spriteSheet, barX - GameMenuScreen.spriteX[38], barY - GameMenuScreen.spriteY[38], 20);
			for (int l = 0; l < 4; ++l) {
				g.setClip(barX + 36 + l * 20, barY, 20, 23);
				g.drawImage(spriteSheet, barX + 36 + l * 20 - GameMenuScreen.spriteX[38] - 1, barY - GameMenuScreen.spriteY[38], 20);
			}
			g.setClip(barX + 116, barY, 53, 23);
			g.drawImage(spriteSheet, barX + 116 - GameMenuScreen.spriteX[39], barY - GameMenuScreen.spriteY[39], 20);
			g.setClip(0, 0, 240, 320);
			g.setColor(16663860);
			// HP bars are 116 pixels wide at full health, so hp 50 of 200 draws 29 pixels.
			g.fillRect(barX + 1, barY + 5, player.hp * 116 / player.maxHp(0), 1);
			g.setColor(16663860);
			g.fillRect(barX + 1, barY + 7, player.hp * 116 / player.maxHp(0), 2);
			g.setColor(16767959);
			g.fillRect(barX + 1, barY + 6, player.hp * 116 / player.maxHp(0), 1);
			g.setColor(13109761);
			g.fillRect(barX + 1, barY + 9, player.hp * 116 / player.maxHp(0), 2);
			int[] color = new int[] { 7133695, 37119, 25297 };
			for (int l = 0; l < 3; ++l) {
				g.setColor(color[l]);
				// The experience bar measures the low 16 bits of levelWord against
				// calcSkillCost(0), over 127 pixels.
				g.fillRect(barX + 1, barY + 19 + l, (player.levelWord & 0xFFFF) * 127 / player.calcSkillCost(0), 1);
			}
			// Digits are drawn right to left from a strip of 5-pixel glyphs. Digit d shifts the
			// strip left by 5 * d.
			String s = String.valueOf(player.hp);
			for (int l = 0; l < s.length(); ++l) {
				g.setClip(barX + 134 - l * 5, barY + 5, 5, 7);
				g.drawImage(spriteSheet, barX + 134 - GameMenuScreen.spriteX[40]
						- Integer.parseInt(s.substring(s.length() - 1 - l, s.length() - l)) * 5 - l * 5, barY + 5 - GameMenuScreen.spriteY[40], 20);
			}
			s = null;
			s = String.valueOf(player.maxHp(0));
			for (int l = 0; l < s.length(); ++l) {
				g.setClip(barX + 161 - l * 5, barY + 5, 5, 7);
				g.drawImage(spriteSheet, barX + 161 - GameMenuScreen.spriteX[40]
						- Integer.parseInt(s.substring(s.length() - 1 - l, s.length() - l)) * 5 - l * 5, barY + 5 - GameMenuScreen.spriteY[40], 20);
			}
			s = null;
			g.setClip(0, 0, 240, 320);
			final String[] states = { "\u9ebb\u75f9", "\u4e2d\u6bd2", "\u751f\u75c5" };
			g.setColor(37119);
			for (int l = 0; l < states.length; ++l) {
				// Status bits 3 to 5 each show one label above the bars.
				if ((player.statusFlags >> l + 3 & 0x1) == 0x1) {
					g.drawString(states[l], barX + 8 + 26 * (l % 3), barY - 8, 20);
				}
			}
			color = null;
		}
		g.setClip(0, 0, 240, 320);
	}

	private void updateSprite(final GameState sprite, final int k) {
		// Counts action down by one per call and hides the sprite when it is a multiple of 3.
		// Starting from -1, the blink runs to -12 over 11 ticks.
		--sprite.action;
		if (sprite.action % 3 != 0) {
			sprite.setVisible(true, 1);
		} else {
			sprite.setVisible(false, 1);
		}
		// At -12 an NPC (k above -1) grants experience if its kind is 100 or less, frees the
		// battle enemies, leaves the layers and clears its four corner cells with -10. For the
		// player (k = -1) it means game over, state 26.
		if (sprite.action == -12) {
			if (k > -1) {
				if (sprite.kind <= 100) {
					player.gainExperience(enemies);
				}
				if (enemies != null) {
					for (int i = 0; i < enemies.length; ++i) {
						if (enemies[i] != null) {
							enemies[i].release();
						}
					}
				}
				enemies = null;
				layers.remove(npcs[k].getId(), true);
				npcs[k] = null;
				map.setCell(sprite.posX, sprite.posY, (byte) k, (byte) -10, true);
				map.setCell(sprite.posX + 16 - 1, sprite.posY, (byte) k, (byte) -10, true);
				map.setCell(sprite.posX, sprite.bottomY(), (byte) k, (byte) -10, true);
				map.setCell(sprite.posX + 16 - 1, sprite.bottomY(), (byte) k, (byte) -10, true);
			} else {
				this.setState(26);
			}
		}
	}

	private Image loadImage(final String name, int start, int len) {
		Image img = null;
		try {
			// start and len are byte offsets, and the bytes from start up to len form the image;
			// sheetOffsets 0 and 3240 read the first 3240 bytes. When len is not above start, the
			// whole file is decoded. Any failure is printed and null is returned.
			if (len - start <= 0) {
				img = Image.createImage(name);
			} else {
				InputStream is = this.getClass().getResourceAsStream(name);
				final byte[] data = new byte[len - start];
				is.skip(start);
				new DataInputStream(is).readFully(data);
				is.close();
				is = null;
				img = Image.createImage(data, 0, data.length);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return img;
	}

	private byte[] buildSave() {
		// Packs player stats into a 300-byte block in readSave's order. Inventory entries whose id
		// is 300 or more are left out.
		final byte[] buf = new byte[300];
		this.writeInt(buf, player.levelWord);
		this.writeInt(buf, player.attackStat);
		this.writeInt(buf, player.defenseStat);
		this.writeInt(buf, player.agilityStat);
		this.writeInt(buf, player.hp);
		this.writeInt(buf, player.gold);
		this.writeInt(buf, player.energy);
		this.writeInt(buf, player.statusFlags);
		for (int i = 0; i < player.learnedMoves.length; ++i) {
			this.writeInt(buf, player.learnedMoves[i]);
		}
		for (int i = 0; i < player.slots.length; ++i) {
			this.writeInt(buf, player.slots[i]);
		}
		for (int i = 0; i < player.inventory.length; ++i) {
			if (player.inventory[i] >> 16 < 300) {
				this.writeInt(buf, player.inventory[i]);
			}
		}
		for (int i = 0; i < player.equipment.length; ++i) {
			this.writeInt(buf, player.equipment[i]);
		}
		for (int i = 0; i < player.quickItems.length; ++i) {
			this.writeInt(buf, player.quickItems[i]);
		}
		for (int i = 0; i < player.abilities.length; ++i) {
			this.writeInt(buf, player.abilities[i].level);
			int temp = 0;
			if (player.abilities[i].active) {
				temp = 1;
			}
			this.writeInt(buf, temp);
		}
		return buf;
	}

	private void readSave(final byte[] buf) {
		// Reads the fields in buildSave's order, starting from streamPos. An ability's active flag
		// is only ever set here, never cleared.
		player.levelWord = this.readInt(buf);
		player.attackStat = this.readInt(buf);
		player.defenseStat = this.readInt(buf);
		player.agilityStat = this.readInt(buf);
		player.hp = this.readInt(buf);
		player.gold = this.readInt(buf);
		player.energy = this.readInt(buf);
		player.statusFlags = this.readInt(buf);
		for (int i = 0; i < player.learnedMoves.length; ++i) {
			player.learnedMoves[i] = this.readInt(buf);
		}
		for (int i = 0; i < player.slots.length; ++i) {
			player.slots[i] = this.readInt(buf);
		}
		for (int i = 0; i < player.inventory.length; ++i) {
			player.inventory[i] = this.readInt(buf);
		}
		for (int i = 0; i < player.equipment.length; ++i) {
			player.equipment[i] = this.readInt(buf);
		}
		for (int i = 0; i < player.quickItems.length; ++i) {
			player.quickItems[i] = this.readInt(buf);
		}
		for (int i = 0; i < player.abilities.length; ++i) {
			player.abilities[i].level = this.readInt(buf);
			if (this.readInt(buf) == 1) {
				player.abilities[i].active = true;
			}
		}
	}

	public void saveGame() {
		// Layout: chapter, cellCol, cellRow, clearedMask, tipIndex, a sound flag, player stats,
		// then questProgress and taskStates.
		final byte[] buf = new byte[1500];
		int tmp_chapter = 0;
		// Chapters 18 to 22 are saved as 2, 3, 7, 9 and 13, so a load resumes in those chapters
		// instead.
		if (chapter == 18 || chapter == 19) {
			tmp_chapter = chapter - 16;
		} else if (chapter == 20) {
			tmp_chapter = 7;
		} else if (chapter == 21) {
			tmp_chapter = 9;
		} else if (chapter == 22) {
			tmp_chapter = 13;
		} else {
			tmp_chapter = chapter;
		}
		this.writeInt(buf, tmp_chapter);
		this.writeInt(buf, cellCol);
		this.writeInt(buf, cellRow);
		this.writeInt(buf, GameCanvas.clearedMask);
		this.writeInt(buf, tipIndex);
		if (GameCanvas.soundOn) {
			this.writeInt(buf, 1);
		} else {
			this.writeInt(buf, 0);
		}
		this.writeInt(buf, player.levelWord);
		this.writeInt(buf, player.attackStat);
		this.writeInt(buf, player.defenseStat);
		this.writeInt(buf, player.agilityStat);
		this.writeInt(buf, player.hp);
		this.writeInt(buf, player.gold);
		this.writeInt(buf, player.energy);
		this.writeInt(buf, player.statusFlags);
		for (int i = 0; i < player.learnedMoves.length; ++i) {
			this.writeInt(buf, player.learnedMoves[i]);
		}
		for (int i = 0; i < player.slots.length; ++i) {
			this.writeInt(buf, player.slots[i]);
		}
		for (int i = 0; i < player.inventory.length; ++i) {
			this.writeInt(buf, player.inventory[i]);
		}
		for (int i = 0; i < player.equipment.length; ++i) {
			this.writeInt(buf, player.equipment[i]);
		}
		for (int i = 0; i < player.quickItems.length; ++i) {
			this.writeInt(buf, player.quickItems[i]);
		}
		for (int i = 0; i < player.abilities.length; ++i) {
			this.writeInt(buf, player.abilities[i].level);
			int temp = 0;
			if (player.abilities[i].active) {
				temp = 1;
			}
			this.writeInt(buf, temp);
		}
		for (int i = 0; i < questProgress.length; ++i) {
			this.writeInt(buf, questProgress[i]);
		}
		for (int i = 0; i < taskStates.length; ++i) {
			this.writeInt(buf, taskStates[i]);
		}
		// Deleting and recreating the store leaves the save as its only record, which loadGame
		// reads as record 1. If no store exists, the delete throws and the error is only printed.
		try {
			RecordStore.deleteRecordStore("save100");
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			final RecordStore rs = RecordStore.openRecordStore("save100", true);
			try {
				rs.addRecord(buf, 0, buf.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean loadGame() {
		boolean isExist = true;
		try {
			final RecordStore rs = RecordStore.openRecordStore("save100", false);
			final byte[] rec2 = rs.getRecord(1);
			// Motion and status are reset first, then the fields are read in saveGame's order.
			player.frame = 0;
			player.action = 0;
			player.statusFlags = 0;
			player.direction = -2;
			chapter = this.readInt(rec2);
			cellCol = this.readInt(rec2);
			cellRow = this.readInt(rec2);
			GameCanvas.clearedMask = this.readInt(rec2);
			tipIndex = this.readInt(rec2);
			if (this.readInt(rec2) == 0) {
				GameCanvas.soundOn = false;
			} else {
				GameCanvas.soundOn = true;
			}
			player.levelWord = this.readInt(rec2);
			player.attackStat = this.readInt(rec2);
			player.defenseStat = this.readInt(rec2);
			player.agilityStat = this.readInt(rec2);
			player.hp = this.readInt(rec2);
			player.gold = this.readInt(rec2);
			player.energy = this.readInt(rec2);
			player.statusFlags = this.readInt(rec2);
			for (int i = 0; i < player.learnedMoves.length; ++i) {
				player.learnedMoves[i] = this.readInt(rec2);
			}
			for (int i = 0; i < player.slots.length; ++i) {
				player.slots[i] = this.readInt(rec2);
			}
			for (int i = 0; i < player.inventory.length; ++i) {
				player.inventory[i] = this.readInt(rec2);
			}
			for (int i = 0; i < player.equipment.length; ++i) {
				player.equipment[i] = this.readInt(rec2);
			}
			for (int i = 0; i < player.quickItems.length; ++i) {
				player.quickItems[i] = this.readInt(rec2);
			}
			for (int i = 0; i < player.abilities.length; ++i) {
				player.abilities[i].level = this.readInt(rec2);
				if (this.readInt(rec2) == 1) {
					player.abilities[i].active = true;
				}
			}
			for (int i = 0; i < questProgress.length; ++i) {
				questProgress[i] = this.readInt(rec2);
			}
			for (int i = 0; i < taskStates.length; ++i) {
				taskStates[i] = this.readInt(rec2);
			}
			rs.closeRecordStore();
		} catch (Exception e2) {
			e2.printStackTrace();
			// Any failure, such as a missing store, returns false. Fields read before the failure
			// keep their new values.
			isExist = false;
		}
		return isExist;
	}

	public void writeInt(final byte[] input, final int x) {
		// Little-endian: 0x01020304 written at streamPos 0 becomes bytes 04 03 02 01, and
		// streamPos moves to 4.
		for (int i = 0; i < 4; ++i) {
			input[i + streamPos] = (byte) (x >> 8 * i);
		}
		streamPos += 4;
	}

	public int readInt(final byte[] output) {
		int k = 0;
		// Bytes are made unsigned before shifting, so -1 counts as 255. Four 0xFF bytes add up to
		// -1 again.
		for (int i = 0; i < 4; ++i) {
			int temp = 0;
			if (output[i + streamPos] < 0) {
				temp = 256 + output[i + streamPos];
			} else {
				temp = output[i + streamPos];
			}
			k += temp << 8 * i;
		}
		streamPos += 4;
		return k;
	}

	private void refreshView() {
		// Shows only the sprites that overlap the 240 by 320 view, and always the map and the
		// player.
		if (npcs != null) {
			for (int i = 0; i < npcs.length; ++i) {
				if (npcs[i] != null) {
					if (!this.overlaps(npcs[i].posX, npcs[i].bottomY(), npcs[i].frameWidth(), npcs[i].frameHeight(), map.cursorIndex, map.scrollY, 240, 320)) {
						npcs[i].setVisible(false, 1);
					} else {
						npcs[i].setVisible(true, 1);
					}
				}
			}
		}
		if (map != null) {
			map.setVisible(true, 1);
		}
		if (player != null) {
			player.setVisible(true, 1);
		}
	}

	public void startThread() {
		thread.start();
	}

	public void setState(final int newState) {
		// Negative values leave the state unchanged, but frameCount resets either way, so
		// per-state animations count from the change.
		if (newState >= 0) {
			GameCanvas.state = newState;
		}
		frameCount = 0;
	}

	public int getState() {
		return GameCanvas.state;
	}

	protected final void paint(final Graphics g) {
		// The battle transitions paint plain black and nothing else.
		if (state == 51 || state == 52) {
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		if (!this.paintOverlay(g)) {
			// State 4 paints only the dialog, returning before the scene pass.
			if (state == 4) {
				try {
					if (dialog != null) {
						dialog.paint(g);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			// Layers are drawn in list order, except in battle, where paintScene draws the arena
			// itself.
			if (state != 30 && state != 51 && state != 52 && layers != null) {
				for (int i = 0; i < layers.size(); ++i) {
					final Layer obj = layers.getLayer(i, false);
					if (obj != null) {
						obj.draw(g);
					}
				}
			}
		}
		try {
			this.paintScene(g);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	protected final void keyPressed(final int key) {
		// Records the key as held and handles it under the lock, so it does not interleave with a
		// tick.
		synchronized (lock) {
			this.resetHold();
			this.lastKey = key;
			this.handleKey(key);
		}
	}

	protected final void keyReleased(final int key) {
		synchronized (lock) {
			this.lastKey = -255;
			this.resetHold();
		}
	}

	public final void run() {
		final Thread myThread = Thread.currentThread();
		// The loop ends once thread no longer refers to this thread, as after release. Exceptions
		// are printed and the loop goes on.
		while (myThread == thread) {
			try {
				final long start = System.currentTimeMillis();
				synchronized (lock) {
					if (state == 0) {
						this.updateIntro();
					} else if (state == 1) {
						this.updateLoading();
					} else if (state >= 2) {
						this.isHoldElapsed();
						this.updateGame();
					}
					++frameCount;
				}
				// Repainting runs outside the lock, and serviceRepaints blocks until the paint has
				// finished.
				this.repaint();
				this.serviceRepaints();
				synchronized (lock) {
					if (layers != null) {
						layers.update();
					}
				}
				// Waits out the rest of the 100 ms frame, or just yields when the frame overran.
				final int elapsed = (int) (System.currentTimeMillis() - start);
				if (elapsed < tickLimit) {
					synchronized (this) {
						this.wait(tickLimit - elapsed);
					}
				} else {
					Thread.yield();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void updateIntro() {
		// On the first frame, a white full-screen layer, a hidden splash image and a panel image
		// are added.
		if (frameCount == 1) {
			try {
				Layer obj = new Layer("BKCLS", 0, new Integer(16777215), this.getWidth(), this.getHeight(), 1, true);
				obj.setRegion(0, 0, this.getWidth(), this.getHeight(), 0, 0, 0);
				layers.add(obj);
				splashImage = this.loadImage("/011.png", GameCanvas.logoOffsets[2], GameCanvas.logoOffsets[3]);
				panelImage = this.loadImage("/011.png", GameCanvas.logoOffsets[3], GameCanvas.logoOffsets[4]);
				obj = new Layer("M2", 1, splashImage, this.getWidth(), this.getHeight(), 3, false);
				// The splash and the panel are centred as one stack, with the splash on top.
				obj.setRegion(0, 0, splashImage.getWidth(), splashImage.getHeight(), (this.getWidth() - splashImage.getWidth()) / 2,
						(this.getHeight() - splashImage.getHeight() - panelImage.getHeight()) / 2, 0);
				obj.setVisible(false, 0);
				layers.add(obj);
				obj = new Layer("M1", 1, panelImage, this.getWidth(), this.getHeight(), 2, false);
				layers.add(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Layer obj = layers.getLayer(2, true);
		// Frames 1 to 10 reveal the panel from the left, a tenth more of its width each frame.
		if (frameCount < 11 && obj != null) {
			obj.setRegion(0, 0, panelImage.getWidth() * frameCount / 10, panelImage.getHeight(), (this.getWidth() - panelImage.getWidth()) / 2,
					(this.getHeight() - splashImage.getHeight() - panelImage.getHeight()) / 2 + splashImage.getHeight(), 0);
			obj.setVisible(true, -1);
		} else if (frameCount == 11) {
			obj = layers.getLayer(3, true);
			obj.setVisible(true, 1);
		} else if (frameCount > 15) {
			// After frame 15 the state steps to 1. frameCount -1 becomes 0 on run's increment,
			// which updateLoading needs in order to build its layers.
			final GameCanvas gameCanvas = this;
			++gameCanvas.state;
			splashImage = null;
			panelImage = null;
			frameCount = -1;
		}
	}

	private void updateLoading() {
		try {
			if (frameCount == 0) {
				layers.clear();
				Layer obj = new Layer("CLS", 0, new Integer(16777215), this.getWidth(), this.getHeight(), 1, true);
				obj.setRegion(0, 0, this.getWidth(), this.getHeight(), 0, 0, 0);
				layers.add(obj);
				panelImage = this.loadImage("/011.png", GameCanvas.logoOffsets[0], GameCanvas.logoOffsets[1]);
				obj = new Layer("MBox", 1, panelImage, this.getWidth(), this.getHeight(), 4, false);
				obj.setVisible(false, 1);
				layers.add(obj);
				panelImage = this.loadImage("/011.png", GameCanvas.logoOffsets[1], GameCanvas.logoOffsets[2]);
				obj = new Layer("LY1", 1, panelImage, this.getWidth(), this.getHeight(), 3, false);
				obj.setVisible(false, 1);
				layers.add(obj);
			} else if (frameCount < 35) {
				// Frames 1 to 34 widen a centred slice of the image by 6 pixels per frame; at
				// frameCount 11 the slice is 60 wide and placed at x 90. p slides the other
				// layer's 50 by 56 window left by 3 pixels a frame, stopping at 0.
				final int p = Math.max(panelImage.getWidth() / 2 - (frameCount - 1) * 3, 0);
				Layer obj = layers.getLayer(3, true);
				if (obj != null) {
					obj.setRegion(panelImage.getWidth() / 2 - (frameCount - 1) * 3, 0, (frameCount - 1) * 6, panelImage.getHeight(), 120 - (frameCount - 1) * 3,
							(320 - panelImage.getHeight()) / 2, 0);
					obj.setVisible(true, 1);
				}
				obj = layers.getLayer(4, true);
				if (obj != null) {
					obj.setRegion(p, 0, 50, 56, 0, 0, 0);
					obj.setVisible(true, 1);
				}
			} else {
				// At frame 35 the layers are cleared and the main menu state 7 begins.
				splashImage = null;
				panelImage = null;
				layers.clear();
				this.setState(7);
				frameCount = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isHoldElapsed() {
		// With pressThreshold 300, this returns true on every third tick of a held key and
		// restarts the count.
		if (lastKey != -255 && ++keyHoldTicks * 100 >= pressThreshold) {
			keyHoldTicks = 0;
			return true;
		}
		return false;
	}

	public void resetHold() {
		keyHoldTicks = 0;
	}

	public int getKey() {
		return lastKey;
	}

	private void spawnAlly(final int type, final int slot) {
		int j;
		// slot 0 builds a map sprite from gate record type. Any other value builds battle enemy
		// type from the record of the current fight.
		if (slot == 0) {
			// The kind is byte 3 of the record modulo 10, while the constructor receives the full
			// byte.
			j = map.gateData[MapScreen.gateOffsets[type] + 3] % 10;
			if (npcImage == null) {
				npcImage = this.loadImage("/NPC.png", 0, 0);
			}
			npcs[type] = new GameState(j, spriteSerial++, map, npcImage, false, map.gateData[MapScreen.gateOffsets[type] + 3], this);
			npcs[type].levelWord = map.gateData[MapScreen.gateOffsets[type] + 5];
			// Once script 16 is finished, levels get the chapter bonus from getBonus.
			if (questProgress[16] == 100) {
				npcs[type].levelWord += this.getBonus();
			}
			npcs[type].targetIndex = type;
		} else {
			// Enemy records are 7 bytes apart from the fight's gate offset: byte 3 is the kind, 4
			// the badge, 5 the level, 8 attack and 9 defence.
			j = map.gateData[MapScreen.gateOffsets[fightIndex] + type * 7 + 3];
			int tempk2 = 0;
			// Each kind from 1 to 5 has a byte length for its image file, used when its palette is
			// patched.
			if (j % 10 == 1) {
				tempk2 = 3237;
			} else if (j % 10 == 2) {
				tempk2 = 3914;
			} else if (j % 10 == 3) {
				tempk2 = 3193;
			} else if (j % 10 == 4) {
				tempk2 = 3402;
			} else if (j % 10 == 5) {
				tempk2 = 3311;
			}
			// Kinds of 10 or more reuse image j modulo 10 with a replaced palette, while lower
			// kinds load it as stored. Images are cached in skillImages at j - 1.
			if (j >= 10) {
				j %= 10;
				if (skillImages[j - 1] == null) {
					try {
						skillImages[j - 1] = this.loadSkillImage(new StringBuffer().append("/csskill").append(Integer.toString(j)).append(".png").toString(), 0, 0, tempk2, j);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (skillImages[j - 1] == null) {
				skillImages[j - 1] = this.loadImage(new StringBuffer().append("/csskill").append(Integer.toString(j)).append(".png").toString(), 0, 0);
			}
			enemies[type] = new GameState(j, spriteSerial++, map, skillImages[j - 1], false, map.gateData[MapScreen.gateOffsets[type]], this);
			enemies[type].tileImage = skillImages[j - 1];
			enemies[type].direction = -3;
			enemies[type].frame = 4;
			enemies[type].action = 0;
			int tempk = map.gateData[MapScreen.gateOffsets[fightIndex] + type * 7 + 5];
			if (questProgress[16] == 100) {
				tempk += this.getBonus();
			}
			// Enemy levels are stored in the high 16 bits of levelWord, while map NPCs store the raw
			// byte.
			enemies[type].levelWord = tempk << 16;
			enemies[type].attackStat = map.gateData[MapScreen.gateOffsets[fightIndex] + type * 7 + 8];
			enemies[type].defenseStat = map.gateData[MapScreen.gateOffsets[fightIndex] + type * 7 + 9];
			// HP starts at the maximum for the kind.
			enemies[type].hp = enemies[type].maxHp(j);
			enemies[type].badgeIndex = map.gateData[MapScreen.gateOffsets[fightIndex] + type * 7 + 4];
		}
	}

	public Image loadSkillImage(final String sf, final int start, int len, int end, int index) {
		try {
			// Reads bytes len to end of the file, patches the palette with row index - 1, then
			// builds the image. Any failure returns null.
			byte[] b1 = new byte[end - len];
			InputStream in = this.getClass().getResourceAsStream(sf);
			in.skip(len);
			new DataInputStream(in).readFully(b1);
			in.close();
			in = null;
			this.patchPng(b1, start, index);
			return Image.createImage(b1, 0, b1.length);
		} catch (Exception e) {
			return null;
		}
	}

	/** Replaces the PLTE chunk data of a PNG with a stored palette and rewrites its CRC. */
	public void patchPng(final byte[] png, final int start, final int index) {
		try {
			int plteIndex = 0;
			int k = -1;
			// The chunk type is searched for in the first 180 bytes, where 80, 76, 84 and 69 are
			// its ASCII letters.
			for (int i = 0; i < 180; ++i) {
				if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
					plteIndex = i;
					break;
				}
			}
			// The CRC starts at -1 and first takes in the four type bytes, because the PNG CRC
			// covers both type and data.
			for (int j = 0; j < 4; ++j) {
				k = this.crc32Update(png[plteIndex + j], k);
			}
			final int length = png[plteIndex - 4] & ~0xFFFFFF | png[plteIndex - 3] & 0xFF0000 | png[plteIndex - 2]
					& 0xFF00 | (png[plteIndex - 1] & 0xFF);
			// Palette bytes are replaced three at a time and fed into the CRC in order.
			for (int m = 0; m < length; m += 3) {
				png[plteIndex + 4 + m] = pngPatches[index - 1][m];
				png[plteIndex + 4 + m + 1] = pngPatches[index - 1][m + 1];
				png[plteIndex + 4 + m + 2] = pngPatches[index - 1][m + 2];
				int tempk = this.crc32Update(png[plteIndex + 4 + m], k);
				final int tempk2 = this.crc32Update(png[plteIndex + 4 + m + 1], tempk);
				tempk = this.crc32Update(png[plteIndex + 4 + m + 2], tempk2);
				k = tempk;
			}
			// The final CRC is inverted and written big-endian just after the data.
			k = ~k;
			png[plteIndex + 4 + length] = (byte) (k >> 24);
			png[plteIndex + 4 + length + 1] = (byte) (k >> 16);
			png[plteIndex + 4 + length + 2] = (byte) (k >> 8);
			png[plteIndex + 4 + length + 3] = (byte) k;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int crc32Update(final byte b, final int crc) {
		// One byte of the reflected CRC-32 with polynomial 0xEDB88320, processed bit by bit.
		// Callers start from -1 and invert at the end.
		int ncrc = crc ^ (b & 0xFF);
		for (int i = 0; i < 8; ++i) {
			if ((ncrc & 0x1) != 0x0) {
				ncrc = (ncrc >>> 1 ^ 0xEDB88320);
			} else {
				ncrc >>>= 1;
			}
		}
		return ncrc;
	}

	public void refresh() {
	}

	public void initScript() {
		if (lines == null) {
			lines = new Vector(7, 2);
		}
		if (args == null) {
			args = new String[15];
		}
		scriptState = 0;
		lineIndex = 0;
		if (questProgress[scriptId] < 100) {
			lineIndex = questProgress[scriptId];
		}
	}

	public void setScriptId(final int id) {
		// Only queues the script. updateGame switches to state 50 on its next tick in state 3 or
		// 30.
		scriptId = id;
		scriptPending = true;
	}

	public void loadScript() {
		try {
			InputStream in = this.getClass().getResourceAsStream("/mission.png");
			// Script n is the slice of /mission.png between missionOffsets n and n + 1, decoded as
			// UTF-8.
			byte[] b1 = new byte[GameCanvas.missionOffsets[scriptId + 1] - GameCanvas.missionOffsets[scriptId]];
			in.skip(GameCanvas.missionOffsets[scriptId]);
			new DataInputStream(in).readFully(b1);
			in.close();
			in = null;
			final String content = new String(b1, "UTF-8");
			b1 = null;
			int s = 0;
			for (int k = 0; k < content.length(); ++k) {
				char[] t2;
				// Lines are split at each newline, and empty lines are skipped; text after the
				// last newline is not kept. "a\n\nb\n" gives "a" and "b".
				if (content.charAt(k) == '\n' && k > s) {
					t2 = new char[k - s];
					content.getChars(s, k, t2, 0);
					lines.addElement(new String(t2));
					s = k + 1;
				}
			}
			scriptState = 1;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public void parseCommand(final String line) {
		int argk = 0;
		int i = 0;
		// Scans all but the last character. Text before '(' is the command, and each ',' or ')'
		// closes an argument. =, > or <, or a two-character form ending in =, is stored as its own
		// argument. Spaces stay inside arguments. "a(1,b>=2)" plus one trailing character gives
		// command a and args 1, b, >= and 2.
		for (int k = 0; k < line.length() - 1; ++k) {
			final char c = line.charAt(k);
			if (c != ' ') {
				if (c == '(') {
					command = line.substring(i, k);
					i = k + 1;
				} else if (c == ',' || c == ')') {
					args[argk++] = line.substring(i, k);
					i = k + 1;
				} else if (c == '=' || c == '>' || c == '<') {
					args[argk++] = line.substring(i, k);
					if (line.charAt(k + 1) == '=') {
						args[argk++] = line.substring(k, k + 2);
						++k;
					} else {
						args[argk++] = line.substring(k, k + 1);
					}
					i = k + 1;
				}
			}
		}
		// A line without '(' is taken whole as a bare command.
		if (command == null) {
			command = line;
		}
		this.runCommand();
	}

	public void runCommand() {
		if (command != null) {
			// s shows one line of talk: args 0 is the portrait (15 pixels per step, negative for
			// the player's image), 1 the type, 2 a value passed to showText, and 3 the text.
			// scriptState 2 then waits for the dialog to close.
			if (command.equals("s")) {
				if (dialog == null) {
					dialog = new GameMenuScreen(player, "\u4ea4\u8c08", bgImage, itemIcon, spriteSheet);
				}
				this.showDialog();
				final int i = Integer.parseInt(args[0]);
				final int k = Integer.parseInt(args[2]);
				final int i2 = Integer.parseInt(args[1]);
				if (i >= 0) {
					dialog.showText(new StringBuffer().append(args[3]).append("\n").toString(), npcImage, 15 * i, k, i2);
				} else {
					dialog.showText(new StringBuffer().append(args[3]).append("\n").toString(), bgImage, 0, k, i2);
				}
			} else if (command.equals("sv")) {
				for (int j = 0; j < args.length && args[j] != null; j += 3) {
					final int n = Integer.parseInt(args[j]);
					final int x = Integer.parseInt(args[j + 1]);
					final int y = Integer.parseInt(args[j + 2]);
					int k = 0;
					while (k < npcs.length) {
						if (npcs[k] == null || npcs[k].kind != n) {
							++k;
							continue;
						}
						if (x < 0 || y < 0) {
							map.setCell(npcs[k].posX, npcs[k].posY, (byte) -npcs[k].kind, (byte) -10, true);
							map.setCell(npcs[k].posX + 16 - 1, npcs[k].posY, (byte) -npcs[k].kind, (byte) -10, true);
							map.setCell(npcs[k].posX, npcs[k].bottomY(), (byte) -npcs[k].kind, (byte) -10, true);
							map.setCell(npcs[k].posX + 16 - 1, npcs[k].bottomY(), (byte) -npcs[k].kind, (byte) -10, true);
						}
						npcs[k].place(x * 16, (y + 1) * 16 - 1, k);
						break;
					}
				}
				this.advanceScript();
				return;
			}
			// move takes groups of five: start column and row, direction key, end column and row,
			// with up to three groups. The mover at the start cell is looked up once and cached in
			// moveTargets, then steps each tick until it stands idle on the end cell.
			if (command.equals("move")) {
				int k = 0;
				for (int j = 0; j < args.length; j += 5) {
					if (args[j] != null) {
						final int m = Integer.parseInt(args[j + 3]);
						final int n = Integer.parseInt(args[j + 4]);
						final int key = Integer.parseInt(args[j + 2]);
						final int x2 = Integer.parseInt(args[j]);
						final int y2 = Integer.parseInt(args[j + 1]);
						if (moveTargets[j / 5] == -10) {
							if (player.posX / 16 != x2 || player.posY / 16 != y2) {
								for (int i = 0; i < npcs.length; ++i) {
									if (npcs[i] != null && npcs[i].posX / 16 == x2 && npcs[i].posY / 16 == y2) {
										moveTargets[j / 5] = i;
										break;
									}
								}
							} else {
								moveTargets[j / 5] = -1;
							}
						}
						final int who = moveTargets[j / 5];
						++k;
						if (who == -1) {
							if (player.frame == 0) {
								player.direction = key;
							}
							if (player.posX / 16 == m && player.posY / 16 == n && player.frame == 0) {
								moveDone[j / 5] = 1;
							} else {
								this.handleMove(player.direction);
							}
						} else {
							if (npcs[who].frame == 0) {
								npcs[who].direction = key;
							}
							if (npcs[who].posX / 16 == m && npcs[who].posY / 16 == n && npcs[who].frame == 0) {
								moveDone[j / 5] = 1;
							} else {
								npcs[who].move(npcs[who].direction, -npcs[who].kind);
							}
						}
					}
				}
				int nk = 0;
				for (int j = 0; j < moveDone.length; ++j) {
					nk += moveDone[j];
				}
				// When every group counted this tick is done and the player is idle, the caches
				// reset and the script moves on. Otherwise scriptState 2 runs this command again
				// next tick.
				if (k <= nk && player.frame == 0) {
					for (int j = 0; j < moveDone.length; ++j) {
						moveDone[j] = 0;
						moveTargets[j] = -10;
					}
					this.advanceScript();
					this.setState(50);
					return;
				}
				this.refreshView();
				scriptState = 2;
				return;
			} else if (command.equals("fight")) {
				GameCanvas.inBattle = true;
				GameCanvas.fightIndex = Integer.parseInt(args[0]);
				fightPending = true;
				if (args[1].equals("1")) {
					fightSkip = true;
				}
				savedX = player.posX;
				savedY = player.posY;
				savedState = player.frame;
				savedDir = player.direction;
				savedMapX = map.cursorIndex;
				savedMapY = map.scrollY;
				this.setState(51);
				scriptState = 2;
				return;
			} else if (command.equals("cm")) {
				GameCanvas.clearedMask = -1;
				for (int i2 = 0; i2 < args.length; i2 += 2) {
					if (args[i2] != null) {
						final int temp = 1 << Integer.parseInt(args[i2]);
						if (args[i2 + 1].equals("0")) {
							GameCanvas.clearedMask &= ~temp;
						} else {
							GameCanvas.clearedMask |= temp;
						}
					}
				}
				this.advanceScript();
				return;
			} else if (command.equals("de")) {
				for (int i2 = 0; i2 < args.length && args[i2] != null; i2 += 2) {
					int k2;
					for (k2 = 0; k2 < npcs.length; ++k2) {
						if (npcs[k2] != null && npcs[k2].posX / 16 == Integer.parseInt(args[i2]) && npcs[k2].posY / 16 == Integer.parseInt(args[i2 + 1])) {
							break;
						}
					}
					layers.remove(npcs[k2].getId(), true);
					map.setCell(npcs[k2].posX, npcs[k2].posY, (byte) -npcs[k2].kind, (byte) -10, true);
					map.setCell(npcs[k2].posX + 16 - 1, npcs[k2].posY, (byte) -npcs[k2].kind, (byte) -10, true);
					map.setCell(npcs[k2].posX, npcs[k2].bottomY(), (byte) -npcs[k2].kind, (byte) -10, true);
					map.setCell(npcs[k2].posX + 16 - 1, npcs[k2].bottomY(), (byte) -npcs[k2].kind, (byte) -10, true);
					npcs[k2] = null;
				}
				this.advanceScript();
				return;
			} else if (command.equals("ite")) {
				int id = Integer.parseInt(args[0]);
				final int num = Integer.parseInt(args[1]);
				boolean success = false;
				for (int k = 0; k < player.inventory.length; ++k) {
					if (player.inventory[k] >> 16 == id && (player.inventory[k] & 0xFFFF) >= num) {
						player.removeItem(player.inventory[k] >> 16, k);
						success = true;
						break;
					}
				}
				if (success) {
					this.advanceScript();
					this.setState(50);
					return;
				}
				if (dialog == null) {
					dialog = new GameMenuScreen(player, "\u4ea4\u8c08", bgImage, itemIcon, spriteSheet);
				}
				this.showDialog();
				dialog.showText(new StringBuffer().append(args[3]).append("\n").toString(), npcImage, 15 * Integer.parseInt(args[2]), 0, Integer.parseInt(args[4]));
			} else if (command.equals("add")) {
				final int i2 = Integer.parseInt(args[0]);
				final int x = Integer.parseInt(args[1]);
				switch (i2) {
				case 2: {
					for (int k = 0; k < player.learnedMoves.length; ++k) {
						if (player.learnedMoves[k] == x || player.learnedMoves[k] == -1) {
							player.learnedMoves[k] = x;
							break;
						}
					}
					break;
				}
				case 1: {
					final int item = (x << 16 | Integer.parseInt(args[2]));
					player.addItem(item);
					break;
				}
				case 3: {
					player.abilities[x - 1].active = true;
					break;
				}
				default: {}
				}
				message = args[3];
				messageTimer = 0;
				this.advanceScript();
				this.setState(50);
				return;
			} else if (command.equals("st")) {
				tipIndex = Integer.parseInt(args[0]);
				this.advanceScript();
				return;
			} else if (command.equals("set")) {
				for (int i2 = 0; i2 < args.length && args[i2] != null; i2 += 2) {
					final int pos = Integer.parseInt(args[i2]);
					final int val = Integer.parseInt(args[i2 + 1]);
					taskStates[pos] = val;
				}
				this.advanceScript();
				this.setState(50);
				return;
			}
		}
		// s, a failed ite and unknown commands all wait in state 2.
		scriptState = 2;
	}

	public void resetScript(final boolean isEnd) {
		// Clears the parsed command. At the end of a script, the line list and argument array are
		// dropped too, and initScript recreates them.
		command = null;
		if (args != null) {
			for (int i = 0; i < args.length; ++i) {
				if (args[i] != null) {
					args[i] = null;
				}
			}
		}
		if (isEnd) {
			if (lines != null) {
				lines.removeAllElements();
			}
			lines = null;
			args = null;
		}
		System.gc();
	}

	public void continueCommand() {
		// While a command is waiting, move is rerun each tick and any other command animates the
		// dialog.
		if (command != null) {
			if (command.equals("move")) {
				this.runCommand();
			} else if (dialog != null) {
				dialog.updateFrame();
			}
		}
	}

	public boolean isLastLine() {
		if (lines != null && lineIndex == lines.size() - 1) {
			return true;
		}
		return false;
	}

	public void advanceScript() {
		// Progress is recorded after each line, so a save made mid-script resumes there. With five
		// lines, lineIndex 4 leads to state 3.
		if (this.isLastLine()) {
			scriptState = 3;
		} else {
			this.resetScript(false);
			++lineIndex;
			scriptState = 1;
			questProgress[scriptId] = lineIndex;
		}
	}

	public void endScript() {
		this.resetScript(true);
		scriptState = -1;
		this.setState(3);
	}

	public void runScriptStep() {
		switch (scriptState) {
		case 0: {
			this.loadScript();
			break;
		}
		case -1: {
			this.initScript();
			break;
		}
		case 1: {
			this.parseCommand(lines.elementAt(lineIndex).toString());
			break;
		}
		case 2: {
			this.continueCommand();
			break;
		}
		// Finishing marks the script as 100. Once script 17 is done, the ending dialog opens in
		// state 9.
		case 3: {
			this.endScript();
			questProgress[scriptId] = 100;
			if (questProgress[17] == 100) {
				GameCanvas.endImage = this.loadImage("/jieshu.png", 0, 0);
				dialog = new GameMenuScreen(player, "\u7ed3\u675f", bgImage, null, null);
				this.setState(9);
				try {
					layers.add(dialog);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		case 4: {
			this.endScript();
			break;
		}
		}
	}

	/**
	 * Sprite ids for enemies start above the highest NPC id so they do not clash. The previous
	 * enemies and skill images are dropped first to free memory.
	 */
	private void enterFight(final int index) {
		player.activeImage = null;
		player.activeImage = player.tileImage;
		this.sortLayers(npcs);
		final byte count = map.gateData[MapScreen.gateOffsets[index] + 2];
		if (enemies != null) {
			for (int i = 0; i < enemies.length; ++i) {
				if (enemies[i] != null) {
					enemies[i].release();
					enemies[i] = null;
				}
			}
			enemies = null;
		}
		for (int i = 0; i < skillImages.length; ++i) {
			skillImages[i] = null;
		}
		System.gc();
		spriteSerial = 0;
		for (int i = 0; i < npcs.length; ++i) {
			if (npcs[i] != null && npcs[i].getId() > spriteSerial) {
				spriteSerial = npcs[i].getId();
			}
		}
		++spriteSerial;
		enemies = new GameState[count];
		// The player stands at (30, 227) facing -4. Enemies line up from x 160, 10 pixels apart,
		// lowered by kind, so enemy 1 of kind 3 stands at (170, 245).
		player.posX = 30;
		player.posY = startY;
		map.cursorIndex = 0;
		map.scrollY = 0;
		player.direction = -4;
		for (int i = 0; i < count; ++i) {
			this.spawnAlly(i, 1);
			final int m = player.posX + 10 * i + 130;
			int n = player.posY + 2;
			if (enemies[i].kind == 3) {
				n += 14;
			} else if (enemies[i].kind == 2) {
				n += 6;
			} else if (enemies[i].kind == 5) {
				n += 9;
			} else if (enemies[i].kind == 6) {
				n += 4;
			}
			// A random start step from 0 to 3 staggers the enemies' timing.
			enemies[i].frame = Math.abs(GameState.rng.nextInt() % 4);
			enemies[i].followerX = -10;
			enemies[i].place(m, n, i);
		}
	}

	private void updateFight() {
		int nd = 0;
		// On defeat the battle ends through state 51. A fight with fightSkip set heals the player
		// and moves the script on anyway.
		if (player.hp <= 0) {
			GameCanvas.inBattle = false;
			GameCanvas.fightIndex = -1;
			player.action = 0;
			player.activeImage = bgImage;
			if (enemies != null) {
				for (int j = 0; j < enemies.length; ++j) {
					if (enemies[j] != null) {
						enemies[j].release();
					}
				}
			}
			this.setState(51);
			if (fightPending && fightSkip) {
				fightSkip = false;
				fightPending = false;
				player.hp = player.maxHp(player.kind);
				this.setScriptId(scriptId);
				this.advanceScript();
			}
		}
		// A dead enemy is counted, and the battle ends once all are down and the player's finishing
		// animation has passed.
		for (int i = 0; i < enemies.length; ++i) {
			if (enemies[i].hp <= 0) {
				++nd;
			} else if (enemies[i] != null && enemies[i].hp > 0) {
				// An enemy's follower moves left 4 pixels a tick while it is less than 80 pixels
				// from its start, and resets to -10 otherwise. Player action 3 freezes it.
				if (enemies[i].followerStartX - enemies[i].followerX <= 80 && enemies[i].followerX >= 0) {
					if (player.action != 3) {
						final GameState gameState = enemies[i];
						gameState.followerX -= 4;
						enemies[i].targetSlotMove(enemies[i].frame, 2);
					}
				} else {
					enemies[i].followerX = -10;
				}
				enemies[i].act(player, animFrame, null, this);
				// Enemy decisions run only while the player is not in action 3. A ready enemy
				// (frame 4 or more) picks an action and walks when pickAttack returns 0; walks and
				// action 2 count frames up; action 1 moves toward its target slot.
				if (player.action != 3) {
					if (enemies[i].frame >= 4 && enemies[i].action != 1) {
						if (this.pickAttack(enemies[i]) == 0) {
							enemies[i].move(enemies[i].direction, i);
						}
					} else if (enemies[i].action == 0) {
						final GameState gameState2 = enemies[i];
						++gameState2.frame;
						enemies[i].move(enemies[i].direction, i);
					} else if (enemies[i].action == 2) {
						final GameState gameState3 = enemies[i];
						++gameState3.frame;
					} else if (enemies[i].action == 1) {
						enemies[i].targetSlotMove(enemies[i].frame, 1);
					}
				}
				if (!this.overlaps(enemies[i].posX, enemies[i].bottomY(), enemies[i].frameWidth(), enemies[i].frameHeight(), map.cursorIndex, map.scrollY, 240, 320)) {
					enemies[i].setVisible(false, 1);
					if (enemies[i].hp <= 0) {
						enemies[i].action = -11;
					}
				} else {
					enemies[i].setVisible(true, 1);
				}
			}
		}
		// Victory: action 5 advances to frame 10, then the fight ends, the map NPC for this fight
		// starts its death blink, and a scripted fight moves the script on.
		if (nd == enemies.length && player.action == 5 && player.frame < 10) {
			final GameState player2 = player;
			++player2.frame;
		} else if (nd == enemies.length && (player.action == 0 || player.action == 5 || player.action != 0 && player.action != 5 && player.frame < 2)) {
			npcs[GameCanvas.fightIndex].hp = 0;
			npcs[GameCanvas.fightIndex].action = -1;
			GameCanvas.inBattle = false;
			GameCanvas.fightIndex = -1;
			player.action = 0;
			player.activeImage = bgImage;
			player.pathSteps = null;
			player.pathDx = null;
			player.pathDy = null;
			this.setState(51);
			if (fightPending) {
				fightSkip = false;
				fightPending = false;
				this.setScriptId(scriptId);
				this.advanceScript();
			}
		}
	}

	private void drawBattleBg(final Graphics g) {
		// Draws a 51-pixel sky band, the ground below it, and strips cut from bgTiles scrolled by
		// map.cursorIndex. During action 3, a 17 by 17 grid of 20-pixel cells covers the screen.
		int tw = 16;
		int th = 16;
		g.setClip(0, 0, 240, 320);
		g.setColor(1083608);
		g.fillRect(0, 0, 240, 51);
		g.setColor(5295336);
		g.setClip(0, 51, 240, 260);
		g.fillRect(0, 51, 240, 260);
		tw = 79;
		th = 60;
		for (int jj = 0; jj < 5; ++jj) {
			g.setClip(tw * jj - 40 - map.cursorIndex, 208, tw, th);
			g.drawImage(bgTiles, tw * jj - 40 - 142 - map.cursorIndex, 144, 20);
		}
		final int iw = 64;
		final int ih = 64;
		for (int jj = 0; jj < 6; ++jj) {
			g.setClip(jj * iw - map.cursorIndex, 256, iw, ih);
			g.drawImage(bgTiles, jj * iw - 142 - map.cursorIndex, 256, 20);
		}
		if (player.action == 3) {
			for (int jj = 0; jj < 17; ++jj) {
				for (int kk = 0; kk < 17; ++kk) {
					g.setClip(jj * 20, kk * 20, 20, 20);
					g.drawImage(GameCanvas.gridImage, jj * 20, kk * 20, 20);
				}
			}
			return;
		}
	}

	public void startFight(final int index) {
		// Starts a battle against gate record index from the map, saving the position and setting
		// the damage numbers to -1 before the transition.
		GameCanvas.inBattle = true;
		GameCanvas.fightIndex = index;
		savedX = player.posX;
		savedY = player.posY;
		savedState = player.frame;
		savedDir = player.direction;
		savedMapX = map.cursorIndex;
		savedMapY = map.scrollY;
		if (player.damageNumbers != null) {
			for (int i = 0; i < player.damageNumbers.length; ++i) {
				player.damageNumbers[i] = -1;
			}
		}
		map.setMode(2);
		this.setState(51);
	}

	private int pickAttack(final GameState ob) {
		int action = 0;
		boolean isAvoid = false;
		final int hp_label1 = 50;
		final int hp_label2 = 100;
		// m is how far right of the player the enemy stands.
		final int m = ob.posX - player.posX;
		final int a1 = Math.abs(GameState.rng.nextInt() % 10);
		final int index = Math.abs(GameState.rng.nextInt() % 100);
		// A coin flip chooses the range. On 1, beyond 110 pixels picks group 0, and from 51 to 110
		// also sets the avoid flag; on 0, beyond 50 picks group 0. Closer in, group 2 is used when
		// the player's HP percentage is below the enemy's, else group 1.
		if (Math.abs(GameState.rng.nextInt() % 2) == 1) {
			if (m > hp_label2 + 10) {
				action = 0;
			} else {
				if (m > hp_label1 && m <= hp_label2 + 10) {
					isAvoid = true;
				}
				if (player.hp * 100 / player.maxHp(0) < ob.hp * 100 / ob.maxHp(1)) {
					action = 2;
				} else {
					action = 1;
				}
			}
		} else if (m > hp_label1) {
			action = 0;
		} else if (player.hp * 100 / player.maxHp(0) < ob.hp * 100 / ob.maxHp(1)) {
			action = 2;
		} else {
			action = 1;
		}
		this.setAttack(action, a1, index, ob, isAvoid);
		return ob.action;
	}

	private void setAttack(final int hpStatus, final int num1, final int num2, final GameState sprite, final boolean isEquip) {
		// Row weights act as cumulative thresholds. For group 1 row 4 {20, 20, 30, 30}, a roll
		// under 20 steps with -3, under 40 steps with -4, under 70 takes action 2, and the rest
		// attacks.
		if (num2 < encounterTable[hpStatus][num1][0]) {
			sprite.action = 0;
			sprite.direction = -3;
			sprite.frame = Math.abs(GameState.rng.nextInt() % 2);
		} else if (num2 < encounterTable[hpStatus][num1][0] + encounterTable[hpStatus][num1][1]) {
			sprite.action = 0;
			sprite.direction = -4;
			sprite.frame = Math.abs(GameState.rng.nextInt() % 2);
		} else if (num2 < encounterTable[hpStatus][num1][0] + encounterTable[hpStatus][num1][1] + encounterTable[hpStatus][num1][2]) {
			sprite.action = 2;
			sprite.frame = Math.abs(GameState.rng.nextInt() % 2);
			sprite.direction = -3;
		} else {
			sprite.direction = -3;
			// With isEquip set, the attack fires a follower only when none is out, and otherwise
			// falls back to action 2. Either way this branch ends at frame 0.
			if (isEquip) {
				if (sprite.followerX < 0) {
					sprite.action = 1;
					sprite.firesFollower = true;
				} else {
					sprite.action = 2;
					sprite.frame = Math.abs(GameState.rng.nextInt() % 2);
					sprite.direction = -3;
				}
			} else {
				sprite.action = 1;
			}
			sprite.frame = 0;
		}
	}

	/**
	 * Tiles 1 to 3 shift the overlay left, up, or both by one tile. Any other nonzero value
	 * shifts it down, but only when the tile below is clear.
	 */
	private void drawTopLayer(final Graphics g, final GameState o) {
		final int index = o.tileIndex();
		// Finds the cell under the sprite's feet. posY is the bottom pixel, so posY 223 gives y
		// 208.
		int x = o.posX / 16 * 16;
		int y = (o.posY - 16 + 1) / 16 * 16;
		if (map.tiles[index] != 0) {
			if (map.tiles[index] == 1) {
				x -= 16;
			} else if (map.tiles[index] == 2) {
				y -= 16;
			} else if (map.tiles[index] == 3) {
				x -= 16;
				y -= 16;
			} else {
				if (index + map.mapWidth / 16 >= map.tiles.length || map.tiles[index + map.mapWidth / 16] != 0) {
					return;
				}
				y += 16;
			}
		}
		// The terrain image is loaded on first use.
		if (terrainImage == null) {
			terrainImage = this.loadImage("/011.png", GameCanvas.logoOffsets[5], GameCanvas.logoOffsets[6]);
		}
		g.setClip(x - map.cursorIndex, y - map.scrollY, 240, 320);
		g.drawImage(terrainImage, x - map.cursorIndex, y - map.scrollY, 20);
	}

	private void drawWallTile(final Graphics g, final GameState o) {
		final int index = o.tileIndex();
		int x = o.posX / 16 * 16;
		int y = (o.posY - 16 + 1) / 16 * 16;
		// A wall tile (value 4) under, below or right of the sprite's cell is redrawn over it,
		// checked in that order.
		if (map.tiles[index] != 4) {
			if (index + map.mapWidth / 16 < map.tiles.length && map.tiles[index + map.mapWidth / 16] == 4) {
				y += 16;
			} else {
				if (index + 1 >= map.tiles.length || map.tiles[index + 1] != 4) {
					return;
				}
				x += 16;
			}
		}
		if (wallImage == null) {
			wallImage = this.loadImage("/013.png", GameCanvas.uiOffsets[5], GameCanvas.uiOffsets[6]);
		}
		g.setClip(x - map.cursorIndex, y - map.scrollY, 240, 320);
		g.drawImage(wallImage, x - map.cursorIndex, y - map.scrollY, 20);
	}

	private void drawOverlayTile(final Graphics g, final GameState o) {
		final int index = o.tileIndex();
		final int x = o.posX / 16 * 16;
		final int y = (o.posY - 16 + 1) / 16 * 16;
		// Tiles 34 to 38 and 44 to 46 are redrawn from cellImage, where tile t starts 16 * t
		// pixels in.
		if ((map.tiles[index] < 34 || map.tiles[index] > 38) && (map.tiles[index] < 44 || map.tiles[index] > 46)) {
			return;
		}
		g.setClip(x - map.cursorIndex, y - map.scrollY, 16, 16);
		g.drawImage(cellImage, x - map.cursorIndex - map.tiles[index] * 16, y - map.scrollY, 20);
	}

	private void saveLocation() {
		// Pairs with restoreLocation around the dialog opened in handleMenu.
		savedState = player.frame;
		savedX = player.posX;
		savedY = player.posY;
		savedDir = player.direction;
	}

	private void restoreLocation() {
		player.frame = savedState;
		player.posX = savedX;
		player.posY = savedY;
		player.direction = savedDir;
	}

	private void playMusic(final int index) {
		// Each call replaces the player with a fresh one for "<index>.mid". Battles use track 1.
		if (music != null) {
			music.release();
			music = null;
		}
		if (music == null) {
			music = new SoundPlayer(new StringBuffer().append(index).append(".mid").toString(), "audio/midi");
			music.volume = 90;
			music.muted = true;
		}
		music.start();
	}

	public int getBonus() {
		int bonus = 0;
		// Chapter 4 gives 70, and chapters not listed give 0.
		for (int i = 0; i < pathRules.length / 2; ++i) {
			if (chapter == pathRules[i * 2]) {
				bonus = pathRules[i * 2 + 1];
				break;
			}
		}
		return bonus;
	}

	public void checkAllDead() {
		int nd = 0;
		// When every enemy is down, the player switches to the victory action 5 from frame 0.
		for (int i = 0; i < enemies.length; ++i) {
			if (enemies[i].hp <= 0) {
				++nd;
			}
		}
		if (nd == enemies.length) {
			player.action = 5;
			player.frame = 0;
		}
	}

	static {
		// clearedMask starts with every bit set, and fightIndex -1 means no battle is under way.
		questFlags = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		taskStates = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		logoOffsets = new int[] { 0, 700, 1675, 2637, 3159, 3811, 4829 };
		sheetOffsets = new int[] { 0, 3240, 7202, 7348, 8423, 15698 };
		uiOffsets = new int[] { 0, 432, 1152, 1308, 2936, 7502, 7797, 10852 };
		dataOffsets = new int[] { 0, 979, 1985, 2951, 3952, 4770, 5717, 6599, 7436, 8151, 9012, 9751, 10924, 13022 };
		GameCanvas.soundOn = true;
		GameCanvas.inBattle = false;
		GameCanvas.fightIndex = -1;
		GameCanvas.clearedMask = -1;
		missionOffsets = new int[] { 0, 1119, 1140, 1749, 2782, 3503, 4315, 5537, 5883, 5922, 6032, 7365, 7840, 7856, 8030, 8835, 9030, 9541, 10065 };
		GameCanvas.gridImage = null;
		GameCanvas.endImage = null;
		GameCanvas.syncImage = null;
		GameCanvas.startTime = 0L;
		loginInput = new String[] { "", "" };
		GameCanvas.helpImage = null;
		syncTask = null;
	}

	/**
	 * Runs the sync dialog's data sync away from the tick thread when GameMenuScreen.netState is
	 * 0. launch starts it on a new thread.
	 */
	public class Worker implements Runnable {
		public GameCanvas owner;
		public Thread thread;
		int index;

		Worker(final GameCanvas owner) {
			index = 0;
			this.owner = owner;
		}

		public void run() {
			if (GameMenuScreen.netState == 0) {
				owner.dialog.syncData();
			}
		}

		public void launch() {
			try {
				new Thread(this).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
