/*
 * Models one character sprite and covers both tile-map walking and side-view battle. Stats are
 * packed words with the level in the high 16 bits and experience in the low 16 bits:
 * gainExperience adds experience, and regenStats turns it into levels. In battle, attackUnit,
 * calcDamage and rollDamage turn stats, combo slots and status bits into lost hit points. On the
 * map, move hands each 4 px step to tryTileMove, which writes occupant codes into
 * map.tileOverlay and can start fights. Once per battle tick, act ages timers and effects; paint
 * then picks a drawing routine by state, and those routines read the static sheet-layout tables.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.scene.layer.KeyListener;
import engine.scene.layer.Layer;

/**
 * 地图与战斗中的角色精灵
 */
public class GameState extends Layer implements KeyListener {

    //position and appearance 
    protected int kind; //0 主角, 1-49 怪物, >=50 NPC
    /**
     * Horizontal pixel position in map coordinates; every drawing call converts it to screen x by
     * subtracting map.cursorIndex.
     */
    public int posX;
    /**
     * Pixel row of the sprite's last line in map coordinates; bottomY derives the frame top from
     * it, and tile lookups use posY - 16 + 1 as the top of the 16 px cell.
     */
    public int posY;
    /**
     * Advanced by tryTileMove, drawPath, drawAnimation, drawIntroShape's caller act and
     * drawSprite; on the map it counts the four sub-steps of one tile, in battle it indexes
     * animation steps.
     */
    public int frame; //动画包括行走与战斗
    /**
     * Last movement key code; -2, set by the constructor, means not walking, and drawSprite uses
     * walk frames only for other values.
     */
    protected int direction;

    public static final int SLOT_COUNT = 4;
    
    public int facing; //0 下, 1 上, 2 右, 3 左

    /**
     * Static, so the assignment in any constructor replaces the map seen by every sprite.
     */
    public static MapScreen map = null;

    /**
     * Sheet holding battle body cells, read by drawPath, drawAnimation, drawIntro and
     * drawIntroShape.
     */
    public Image tileImage = null;
    /**
     * Effect sheet read by drawIntroShape and, through battle.player, by drawFollower on monsters.
     */
    public Image spriteImage= null;

    //attr    
    public String messageLog = "";
    /**
     * Map-mode frame width and height, returned by frameWidth and frameHeight and used by bottomY.
     */
    private static final int[] frameSize = { 16, 20 };

    /**
     * Tick counters for the attack, defense and agility buffs; act clears the matching status bit
     * once its counter reaches the limit, and useItem restarts it when a buff item is used.
     */
    private int rageTimer = 0;
    private int guardTimer = 0;
    private int speedTimer = 0;
    public int flashCount = 0;//击中闪烁次数计算器


    


    /** 血量 */
    public int hp;
    /** 技能值 */
    public int energy;
    /** 金币*/                     
    public int gold;

    /** 状态位: 1 攻击加成, 2 防御加成, 4 敏捷加成, 8 周期性硬直, 0x10 持续掉血, 0x20 伤害降低, 0x40 受击闪烁 */
    public int statusFlags;

    /** 等级(高16位)与经验(低16位) */
    public int levelWord;
    /** 攻击力 */
    public int attackStat;
    /** 防御 */
    public int defenseStat;
    /** 敏捷 */
    public int agilityStat;
    /** 状态, -1 为倒下 */
    public int action;

    /**
     * Ring effect counter: regenStats sets 17 on level-up, paint draws and advances it while
     * above 16 and resets it to 0 after 24, so the ring lasts eight map frames.
     */
    public int pulseFrame = 0;

    //伤害数字: 高16位为数值, 低16位为上浮偏移
    public int[] damageNumbers = { -1, -1, -1, -1, -1 };

    /**
     * Equipment entries packed like inventory items; entry 0 feeds rollDamage's weapon power,
     * entries 1 and 2 add stat bonuses when their id exceeds 200, and an entry with id 0xd4 is
     * spent by attackUnit to refill hp.
     */
    public int[] equipment = null; //装备栏

    /**
     * Zero marks a free entry; addItem fills the first zero and removeItem shifts later
     * entries down, so free entries always sit after the used ones.
     */
    public int[] inventory; //物品栏: 高16位为物品号, 低16位为数量

    public int[] quickItems;

    public int quickIndex;

    /**
     * One player per ability; abilities[abilityIndex] caps energy through getValue and supplies
     * soundId, while abilities[0] also answers item names and equipment bonuses.
     */
    public SoundPlayer[] abilities;
    public int abilityIndex;

    /**
     * Combo move ids in groups of five starting at slotBase, -1 for empty; calcDamage compares id
     * % 4 and id / 4 of neighbouring entries, and buildPath turns ids into partLayout cells.
     */
    public int[] slots = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1 };

    public int slotBase; //起点
    /**
     * Set by targetSlotMove to the slot (or segment) whose move lands on the current frame, then
     * passed to attackUnit.
     */
    public int selectedSlot = -1;


    /**
     * Counts combo links where the move group id / 4 advanced by one; attackUnit pays a bonus at
     * the fifth slot of a group when it reached 4, then resets it.
     */
    private int repeatCount;

    public int[] learnedMoves = {-1,-1,-1, -1,-1,-1, -1,-1,-1, -1,-1,-1, -1,-1,-1, -1,-1,-1, -1,-1};

    public static final int RETRY_LIMIT = 4;

    /**
     * Shared by all sprites; several callers write x << 1 >>> 1, which drops the sign bit so the
     * result is never negative.
     */
    public static final Random rng = new Random();

    private GameCanvas battle;
    /**
     * Index this monster passes to battle.startFight and uses to look up its gate in
     * MapScreen.gateOffsets.
     */
    public int targetIndex;
    /**
     * When true, drawAnimation plays only segment 0 in place and, at the end, releases the
     * follower by setting followerX.
     */
    public boolean firesFollower = false;
    /**
     * Element badge: addEffectAt compares it with the caster's ability index for a plus or minus
     * 50% modifier, and paint draws sprite cell 40 + badgeIndex beside the hp bar when positive.
     */
    public int badgeIndex;
    
    
    /**
     * One bit per damageNumbers entry; a set bit draws that number with the digit strip at cell 56
     * instead of 40, and paint clears the bit when the number expires.
     */
    public int  hitMask;
    
    /**
     * Set by calcDamage when a combo link earns a bonus, consumed by the next attackUnit, which
     * marks the damage number in hitMask.
     */
    private boolean critFlag;


    public static final int[] offsetTable = { 0, 37, 68, 109, 184, 229, 298,
            391, 438, 509, 541, 593, 662, 722, 776, 823, 854, 883 };


    /**
     * Per monster kind (index kind - 1), three sequences of cell indexes into clipOffsets and
     * anchorX: drawAnimation plays sequences 0 and 1 as attack segments, drawBody takes its two
     * idle cells from sequence 2.
     */
    public static final int[][][] pathSegments = {
            { { 0, 2 }, { 0, 3, 4, 5 }, { 0, 1 } },
            { { 0, 2, 2, 3 }, { 0, 4, 4, 5, 5 }, { 0, 1 } },
            { { 0, 2, 3 }, { 0, 4, 5 }, { 0, 1 } },
            { { 0, 2, 3 }, { 0, 4, 5 }, { 0, 1 } },
            { { 0, 2, 3 }, { 0, 4, 5 }, { 0, 1 } },
            { { 0, 2, 3 }, { 0, 4, 5 }, { 0, 1 } }
            };
    
    
    /**
     * Per monster kind, the x boundaries of body cells in tileImage; cell n spans clipOffsets[n]
     * to clipOffsets[n + 1], so each row has one more boundary than cells.
     */
    public static final int[][] clipOffsets = {
        { 0, 31, 56, 124, 161, 220, 301 },
        { 0, 52, 105, 158, 238, 290, 321 },
        { 0, 51, 102, 165, 249, 314, 365 },
        { 0, 39, 71, 115, 187, 228, 281 },
        { 0, 37, 70, 100, 177, 225, 306 },
        { 0, 34, 60, 121, 167, 211, 294 } };


    /**
     * Per monster kind and segment, x/y pixel deltas stored in pairs; drawAnimation reads two
     * entries per frame and moves the monster by them.
     */
    public static final int[][][] framePosTable = {
            { { 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, -4, 0 } },

            { { 0, 0, -4, 0, 0, 0, -4, 0 }, { 0, 0, -4, 0, 0, 0, -4, 0, 0, 0 },
                    { 0, 0, -4, 0 } },

            { { 0, 0, -4, 0, -4, 0 }, { 0, 0, -4, 0, -4, 0 }, { 0, 0, -4, 0 } },
            { { 0, 0, -4, 0, -4, 0 }, { 0, 0, -4, 0, -4, 0 },
                    { 0, 0, -4, 0 } },
            { { 0, 0, 11, 0, -47, 0 }, { 0, 0, -10, 0, -38, 0 },
                    { 0, 0, 1, 0 } },
            { { 0, 0, -4, 0, -4, 0 }, { 0, 0, -4, 0, -4, 0 },
                    { 0, 0, -4, 0 } } };

    /**
     * Per monster kind and cell, the distance from the cell's left edge to the point drawn at
     * posX, so cells of different widths stay aligned.
     */
    private final int[][] anchorX = {
            { 16, 12, 52, 20, 37, 56 },
            { 26, 26, 26, 56, 31, 11 },
            { 33, 33, 35, 61, 28, 30 },
            { 20, 22, 22, 31, 27, 54 },
            { 23, 21, 18, 51, 22, 53 },
            { 18, 13, 36, 19, 29, 60 } };

    
    /**
     * Segments chosen for the current monster attack; null between attacks so drawAnimation picks
     * new ones, and targetSlotMove with b 1 reads it to find the landing segment.
     */
    int[] moveSteps;
    
    /**
     * Largest x distance to an enemy, indexed by combo move id, at which a player move hits in
     * targetSlotMove.
     */
    public static final int[] attackRange = {
            75, 90, 105, 75, 75, 75, 85, 90, 60, 90, 60, 55, 80, 60, 65, 65, 80,
            100, 80, 90, 80, 80, 80, 80, 80 };

    /**
     * Largest x distance to the player, indexed by monster attack segment, at which a monster
     * attack hits.
     */
    public static final int[] stepRange = { 65, 65, 65, 65 };
    

    
    /**
     * Player body cell widths per sheet row; each row starts with 0 so the sum of entries 0..col
     * is the cell's left edge and entry col + 1 is its width.
     */
    private final int[][] partWidths = { { 0, 25, 31, 37, 37, 24, 25, 31 },
    { 0, 34, 31, 28, 42, 32, 49 },
    { 0, 38, 57, 33, 32, 29, 34 },
    { 0, 49, 46, 54, 28, 54 },
    { 0, 27, 25, 41, 35, 44, 44 },
    { 0, 45, 51, 45, 45, 33 } };

/**
 * Heights of the same sheet's rows with a leading 0: the sum of entries 0..row is the row's top
 * and entry row + 1 its height.
 */
private final int[] partHeights = { 0, 63, 47, 46, 45, 36, 35 };

/**
 * Per combo move id, the (row, col) body cell shown on each frame; the entry count is the move's
 * frame count, which targetSlotMove and drawPiece sum to find frame boundaries.
 */
private final int[][][] partLayout = {
    { { 0, 2 }, { 1, 1 }, { 1, 2 }, { 1, 3 } },
    { { 0, 2 }, { 2, 2 }, { 2, 0 }, { 2, 1 }, { 2, 1 } },
    { { 0, 2 }, { 1, 1 }, { 0, 3 }, { 5, 0 }, { 5, 0 }, { 5, 0 } },
    { { 0, 2 }, { 1, 1 }, { 2, 3 }, { 1, 3 } },
    { { 0, 2 }, { 1, 1 }, { 1, 0 }, { 1, 3 }, { 2, 3 } },
    { { 0, 2 }, { 1, 1 }, { 2, 4 }, { 2, 4 }, { 5, 1 }, { 5, 1 }, { 0, 2 } },
    { { 0, 2 }, { 1, 1 }, { 0, 0 }, { 2, 5 }, { 5, 0 }, { 5, 0 }, { 5, 0 } },
    { { 0, 2 }, { 1, 1 }, { 0, 3 }, { 5, 2 }, { 5, 2 } },
    { { 0, 2 }, { 4, 0 }, { 4, 5 }, { 4, 5 } },
    { { 0, 2 }, { 4, 0 }, { 5, 4 }, { 5, 4 }, { 5, 4 } },
    { { 0, 2 }, { 4, 0 }, { 5, 3 }, { 5, 3 }, { 5, 3 } },
    { { 0, 2 }, { 1, 1 }, { 2, 4 }, { 0, 6 }, { 0, 6 }, { 0, 2 } },
    { { 0, 2 }, { 1, 1 }, { 2, 4 }, { 3, 2 }, { 3, 2 }, { 0, 2 } },
    { { 0, 2 }, { 1, 1 }, { 1, 4 }, { 3, 0 }, { 3, 0 } },
    { { 0, 2 }, { 4, 0 }, { 4, 1 }, { 4, 2 }, { 4, 3 }, { 4, 4 } },
    { { 0, 2 }, { 1, 1 }, { 0, 5 }, { 1, 5 }, { 1, 5 } },
    { { 0, 2 }, { 1, 1 }, { 0, 5 }, { 3, 2 }, { 3, 2 }, { 0, 2 } },
    { { 0, 2 }, { 1, 1 }, { 3, 1 }, { 3, 1 } },
    { { 0, 2 }, { 1, 1 }, { 3, 3 }, { 3, 4 }, { 3, 4 } },
    { { 0, 2 }, { 1, 1 }, { 3, 3 }, { 1, 3 }, { 1, 3 }, { 1, 3 } },
    { { 0, 2 }, { 1, 1 }, { 0, 1 } }, { { 1, 1 }, { 0, 4 } } };
   
    
   
/**
 * Per move and frame, the player's movement packed as (dx + 30) << 16 | (dy + 30), unpacked by
 * buildPath; each row must have as many entries as the same row of partLayout.
 */
public static final int[][] partOffsets = {
    { 1966110, 1966110, 2949150, 1966110 },
    { 1966110, 2162718, 1966110, 2490398, 1966110 },
    { 1966110, 1966110, 1310750, 2621470, 1966110, 1966110 },
    { 1966110, 1966110, 4325406, 1376286 },
    { 1966110, 1966110, 2293790, 3604510, 2555934 },
    { 1966110, 1966110, 1900546, 1966095, 3014694, 3932206, 2621489 },
    { 1966110, 1966110, 1376281, 1966100, 2424847, 4587555, 2424887 },
    { 1966110, 1966110, 1966110, 1966110, 1966110 },
    { 1966110, 1966110, 1966110, 1966110 },
    { 1966110, 1310750, 3145758, 1966110, 1966110 },
    { 1966110, 1310750, 3145758, 1966110, 1966110 },
    { 1966110, 1966110, 2424839, 4128817, 1966110, 983074 },
    { 1966110, 1966110, 2424839, 3604513, 1966110, 1966130 },
    { 1966110, 1835038, 2621470, 1966110, 1966110 },
    { 1966110, 1310750, 3735582, 131102, 2162719, 1966109 },
    { 1966110, 1966110, 3211294, 1835038, 1966110 },
    { 1966110, 1966110, 3211294, 2752526, 1966110, 1638446 },
    { 1966110, 1966110, 1966110, 1966110 },
    { 1966110, 1966110, 3014686, 2818078, 1966110 },
    { 1966110, 1966110, 3014686, 3211294, 1966110, 1966110 },
    { 1966110, 1966110, 1966110 }, { 1966110, 1966110, 3014686 } };
    
    /**
     * Current combo path from buildPath: body cell per frame plus movement; null means drawPath
     * rebuilds it on its next call.
     */
    public int[][] pathSteps;
    public int[] pathDx;
    public int[] pathDy;

    /**
     * Per body cell (row, col), the row and column of the overlay segment in battle.partSheet that
     * drawPart adds; -1 means no overlay.
     */
    private static final int[][][] frameTable = {
            { { 1, 1 }, { 0, 0 }, { 0, 1 }, { 1, 1 }, { 0, 2 }, { 0, 0 },
                    { 1, 3 } },
            { { 2, 2 }, { 0, 2 }, { 1, 2 }, { 2, 3 }, { 0, 4 }, { 0, 4 } },
            { { 3, 1 }, { 3, 1 }, { 3, 1 }, { -1, -1 }, { 2, 3 }, { 0, 3 } },
            { { 0, 0 }, { 0, 2 }, { 0, 5 }, { 0, 0 }, { 0, 0 } },
            { { 0, 4 }, { 0, 0 }, { 0, 0 }, { 0, 4 }, { 2, 2 }, { 2, 2 } },
            { { 1, 0 }, { 2, 0 }, { 2, 1 }, { 3, 0 }, { 2, 3 } } };

    /**
     * Per body cell, the overlay's x offset from the cell's left edge and y offset from its
     * bottom.
     */
    private static final int[][][] bodyOffsets = {
            { { -36, -48 }, { 10, -57 }, { 2, -1 }, { -10, -34 }, { 4, -37 },
                    { 14, -32 }, { 6, -30 } },
            { { -13, -17 }, { 5, -35 }, { -13, -29 }, { 40, -17 },
                    { -11, -29 }, { 2, -39 } },
            { { 33, -24 }, { 57, -21 }, { 9, -31 }, { 0, 0 }, { 17, -25 },
                    { -20, -18 } },
            { { 6, -30 }, { 42, -23 }, { 23, -21 }, { 11, -35 }, { 7, -25 } },
            { { -15, -14 }, { 16, -21 }, { 14, -26 }, { -14, -13 },
                    { -17, -12 }, { -17, -12 } },
            { { 35, 0 }, { 34, 8 }, { -10, 5 }, { 4, -15 }, { 32, -6 } } };

    /**
     * Overlay segment widths per partSheet row, with a leading 0 for prefix sums as in partWidths.
     */
    private static final int[][] segmentWidths = {
            { 0, 11, 25, 25, 25, 25, 25 }, { 0, 36, 36, 28, 36 },
            { 0, 36, 34, 34, 35 }, { 0, 31, 36 } };

    /**
     * Overlay row heights with a leading 0; the sum up to a row gives its top in partSheet.
     */
    private static final int[] segmentHeights = { 0, 31, 20, 18, 11 };

    /**
     * Per move id, the effect overlay for frames 2 onward, packed as 1-based row << 16 | 1-based
     * column into the battle.pieceSheet grid; 0 means no effect on that frame.
     */
    private static final int[][] pieceOrigins = { { 0, 262146 },
            { 196611, 196611, 327685 }, { 0, 131074, 196610, 131075 },
            { 0, 65540 }, { 0, 65538, 0 }, { 0, 0, 0, 0, 0 },
            { 0, 0, 0, 131074, 131074 }, { 0, 65537, 262145 },
            { 65539, 196612 }, { 262146, 196609, 131073 },
            { 65539, 196612, 327684 }, { 0, 65539, 196612, 0 },
            { 0, 65539, 196612, 0 }, { 0, 65539, 196612 }, { 0, 0, 0, 0 },
            { 0, 65539, 196612 }, { 0, 65539, 196612, 0 }, { 196609, 131073 },
            { 0, 65539, 196612 }, { 0, 0, 0, 0 }, { 0 }, {} };
    
    /**
     * Column widths of the pieceSheet grid per row, leading 0 for prefix sums; drawHitFlash uses row
     * 4 for its flash frames.
     */
    private static final int[][] pieceWidths = {
            { 0, 72, 50, 20, 41 }, { 0, 61, 48, 74 }, { 0, 44, 62, 31, 46 },
            { 0, 88, 85 }, { 0, 44, 44, 44, 24, 27 } };

    /**
     * Row heights of the pieceSheet grid with a leading 0; entry 5 is the height of the flash row.
     */
    private static final int[] pieceHeights = { 0, 18, 61, 42, 24, 56 };
    
    /**
     * Effect x offsets per move and frame, paired entry for entry with pieceOrigins.
     */
    private static final int[][] pieceDx = { { 0, 8 }, { 56, 42, 27 },
            { 0, 28, 49, 69 }, { 0, 34 }, { 0, 25, 0 }, { 0, 0, 0, 0, 0 },
            { 0, 0, 0, 28, 28 }, { 0, 2, 0 }, { 42, 30 }, { -10, 54, 60 },
            { 38, 28, 42 }, { 0, 20, 18, 0 }, { 0, 48, 41, 0 },
            { 0, 40, 33 }, { 0, 0, 0, 0 }, { 0, 41, 30 },
            { 0, 48, 41, 0 }, { 64, 67 }, { 0, 43, 36 },
            { 0, 0, 0, 0 }, { 0 }, {} };

    /**
     * Effect y offsets, subtracted from the body position, so positive values raise the effect.
     */
    private static final int[][] pieceDy = { { 0, -14 }, { 2, 2, 9 },
            { 0, 14, -3, 15 }, { 0, -17 }, { 0, -26, 0 }, { 0, 0, 0, 0, 0 },
            { 0, 0, 0, 25, 25 }, { 0, 25, -15 }, { -30, -11 },
            { -10, 10, 25 }, { -9, 10, 13 }, { 0, -53, -33, 0 },
            { 0, -22, -8, 0 }, { 0, -5, 10 }, { 0, 0, 0, 0 },
            { 0, -14, 6 }, { 0, -24, -8, 0 }, { -3, 16 }, { 0, -5, 15 },
            { 0, 0, 0, 0 }, { 0 }, {} };
    
    /**
     * Screen x of a monster's follower; positive values make paint draw it, targetSlotMove with b
     * 2 tests it against the player, and -10 retires it.
     */
    public int followerX;
    public int followerStartX;

    public GameState(int kind, int width, MapScreen map, Image sprite, boolean copy, int rng,
            GameCanvas battle) {
        // Places the sprite at x 0 with posY 31, the last row of tile row 1, not walking and
        // facing down, before resetStats fills the stats.
        super("SP_" + kind, 3, "SP", 240, 320, width, false);
        this.battle = battle;
        this.kind = kind;
        this.map = map;
        this.activeImage = sprite;
        this.posX = 0;
        this.posY = 2 * 16 - 1;
        this.direction = -2;
        this.facing = 0;
        // copy selects the full player setup, where rng is the starting level.
        resetStats(rng, copy);
    }

    public void resetStats(int rng, boolean copy) {
        // Clears energy, status and crit marks for every sprite, then either builds the player's
        // whole kit or only sets hp.
        this.energy = 0;
        this.statusFlags = 0;
        this.action = 0;
        hitMask = 0;
        if (copy) {
            // Each stat word starts at level 1 with no experience; levelWord starts at level rng
            // with no experience.
            this.agilityStat = 0x10000;
            this.attackStat = 0x10000;
            this.defenseStat = 0x10000;
            this.levelWord = rng << 16;

            equipment = new int[3];

            // Must follow the levelWord assignment because maxHp reads the level; rng 1 gives 20 +
            // 80 = 100 hp.
            this.hp = maxHp(0);

            inventory = new int[60];
            quickItems = new int[3];
            // All five must exist, since useItem, act and abilityIdFor index the array by
            // abilityIndex.
            abilities = new SoundPlayer[5];
            abilities[0] = new SoundPlayer(1);
            abilities[1] = new SoundPlayer(2);
            abilities[2] = new SoundPlayer(3);
            abilities[3] = new SoundPlayer(4);
            abilities[4] = new SoundPlayer(5);
            abilities[0].active = true;
            this.gold = 300;

            // First combo slot holds move 0; the other fourteen stay -1.
            this.slots[0] = 0;
            for (int i = 0; i < 1; i++) {
                this.learnedMoves[i] = i;
            }
            // 初始物品: 物品号 << 16 | 数量
            addItem(65546);
            addItem(917506);
            addItem(720898);
            addItem(786434);
            addItem(851970);
            // Starting equipment entry; rollDamage reads its high half as the weapon id.
            equipment[0] = 6619137;
            return;
        }
        // Other sprites keep their current level word and use the non-player formula 50 + 180 per
        // level.
        this.hp = maxHp(1);
    }

    /** 击败该单位获得的金钱基数 */
    public int goldValue(GameState target) {
        // 3 plus 3 per level of the given sprite, e.g. level 4 gives 15; distributeReward calls it
        // on each defeated foe with the foe itself as argument.
        return 3 + 3 * (target.levelWord >> 16);
    }

    /** 升级属性经验 */
    public void regenStats() {
        // When the experience half reaches the cost, the cost is removed and 65536 added, so each
        // call raises each word by at most one level. Costs depend only on the character level in
        // levelWord, so all three stats are priced at that level.
        if ((this.attackStat & 65535) >= calcSkillCost(1)) {
            this.attackStat -= calcSkillCost(1);
            this.attackStat += 65536;
            // Capping resets the word to 120 << 16 (7864320), level 120 with the stored experience
            // cleared.
            if (this.attackStat >> 16 >= 120)
                this.attackStat = 7864320;
        }
        if ((this.defenseStat & 65535) >= calcSkillCost(2)) {
            this.defenseStat -= calcSkillCost(2);
            this.defenseStat += 65536;
            if (this.defenseStat >> 16 >= 120)
                this.defenseStat = 7864320;
        }
        if ((this.agilityStat & 65535) >= calcSkillCost(3)) {
            this.agilityStat -= calcSkillCost(3);
            this.agilityStat += 65536;
            if (this.agilityStat >> 16 >= 120)
                this.agilityStat = 7864320;
        }
        // levelWord comes last, so the stat costs above used the level before this promotion.
        if ((this.levelWord & 65535) >= calcSkillCost(0)) {
            this.levelWord -= calcSkillCost(0);
            this.levelWord += 65536;
            // Level-up refills hp to the new maximum, starts the ring through pulseFrame and
            // clears every status bit, buffs included.
            this.hp = maxHp(0);
            if (this.levelWord >> 16 >= 120)
                this.levelWord = 7864320;
            this.pulseFrame = 17;
            statusFlags = 0;
        }
    }

    /** 加入物品 */
    public int addItem(int code) {
        // Returns 0 when stacked or placed, 1 when the matching stack already holds 99 or more,
        // and 2 when every entry holds other items. Only ids below 100 or above 300 stack; ids
        // 100..300 always take a new entry.
        int res = 0;
        for (int i = 0; i < this.inventory.length; i++) {
            if (this.inventory[i] != 0
                    && code >> 16 == this.inventory[i] >> 16
                    && (code >> 16 < 100 || code >> 16 > 300)) {
                // The limit is checked before adding, so a stack of 98 plus 5 becomes 103.
                if ((this.inventory[i] & 65535) < 99) {
                    this.inventory[i] += (code & 65535);
                    res = 0;
                    break;
                }
                res = 1;
                break;
            }
            // Entries stay contiguous, so the first zero is the end of the list and the new item
            // goes there.
            if (this.inventory[i] == 0) {
                this.inventory[i] = code;
                res = 0;
                break;
            }
            // Set on every occupied non-matching entry, so 2 survives only when the loop runs out
            // without a break.
            res = 2;
        }
        return res;
    }

    /** 移除物品 */
    public void removeItem(int code, int index) {
        // index 0 removes the first entry with id code; another index removes only the entry at
        // that position when its id matches. Later entries then shift down one place and the last
        // is zeroed, keeping free entries at the end for addItem.
        try {
            int i = 0;
            for (i = 0; i < this.inventory.length; i++) {
                if (this.inventory[i] >> 16 == code
                        && (index == 0 || index == i)) {
                    this.inventory[i] = 0;
                    break;
                }
            }
            // Starts at the cleared position kept from the search loop.
            for (i = i; i < this.inventory.length - 1; i++) {
                this.inventory[i] = this.inventory[i + 1];
            }
            this.inventory[this.inventory.length - 1] = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /** 结算战利品与金钱 */
    private int distributeReward(GameState[] npcs) {
        // Sums money per defeated foe, scaled by level gap, rolls item drops, credits gold and
        // appends a summary to messageLog; always returns 0.
        int totalReward = 0;
        String rewards = "";
        
        for (int i = 0; i < npcs.length; i++) {
            int ownRank = this.levelWord >> 16;
            int foeRank = npcs[i].levelWord >> 16;
            int bonus = 0;
            int percent;
            // Higher foes add 25% per level, 250% once the gap passes 10; lower foes remove 10%
            // per level, -90% past 9. E.g. own level 5, foe level 3: percent -20, goldValue 12,
            // reward 12 × 80 / 100 = 9.
            if (foeRank > ownRank) {
                percent = foeRank - ownRank > 10 ? 250 : (foeRank - ownRank) * 25;
            } else {
                percent = ownRank - foeRank > 9 ? -90 : (ownRank - foeRank) * -10;
            }
            totalReward = totalReward
                    + (bonus + npcs[i].goldValue(npcs[i])) * (100 + percent) / 100;
            // A foe's nonzero defenseStat other than 100 is used as a drop: on an even roll, about
            // half the time, item id defenseStat + 300 with count 1 is added; + binds tighter than
            // <<, so the id is shifted whole.
            if (npcs[i].defenseStat != 0
                    && Math.abs(rng.nextInt()) % 2 == 0
                    && npcs[i].defenseStat != 100) {
                addItem(npcs[i].defenseStat + 300 << 16 | 0x1);
                rewards = rewards + abilities[0].getItemName(npcs[i].defenseStat + 300) + " ";
            }
        }
        // The remainder lies in -99..99 and the shift pair turns negatives into large positives,
        // so gold is withheld only when the remainder is 0.
        if ((rng.nextInt() % 100 << 1 >>> 1) > 0) {
            this.gold += totalReward;
            rewards = rewards + "金钱:" + totalReward;
        }

        if (rewards.length() > 0)
            this.messageLog = this.messageLog + (rewards);

        return 0;
    }

    public int attackUnit(GameState arg0, int guideIndex, int slotIndex) {
        // Damage from this sprite to arg0: calcDamage with arg0's damageReduction value subtracted,
        // then combo finish, status and level-gap modifiers, immunity, a minimum of 1, and a
        // floating number. Callers pass the attacker's kind as guideIndex.
        int dmg = calcDamage(slots[slotIndex], arg0.damageReduction(arg0.kind),
                guideIndex, slotIndex);
        // The fifth slot of a group finishes a combo: if all four links advanced the move group,
        // damage grows by 10% plus 5% per id % 4, e.g. move id 6 gives 120%.
        if (slotIndex % 5 == 4) {
            if (repeatCount == 4)
                dmg = dmg * (110 + slots[slotIndex] % 4 * 5) / 100;
            repeatCount = 0;
          
        }
        // Status bit 0x20 on the attacker removes 20%.
        dmg *= 100 - ((statusFlags >> 5 & 1) * 20);
        dmg /= 100;
        // Non-player attackers lose 5% per level the target is above them, up to 80% once the gap
        // passes 16; e.g. a gap of 4 keeps 80% of the damage.
        if (guideIndex > 0) {
            int k = arg0.levelWord >> 16;
            int l = levelWord >> 16;
            int i1 = 0;
            if (k > l) {
                i1 = k - l > 16 ? 80 : (k - l) * 5;
            }
            dmg = dmg * (100 - i1) / 100;
        }
        // A monster target with attackStat 4 takes no damage. A player target gets status bit 1 <<
        // (2 + attacker's attackStat) about one hit in four, the remainder of % 4 being zero;
        // attackStat 1 sets 0x08, whose stun clock in act restarts here.
        if (arg0.kind > 0) {
            if (arg0.attackStat == 4) {
                dmg = 0;
            } 
          
        } else if (attackStat > 0) {
            if (rng.nextInt() % 4 << 1 >>> 1 == 0) {
                arg0.statusFlags = arg0.statusFlags | 1 << 2 + attackStat;
                if ((arg0.statusFlags & 8) == 8 && arg0.kind == 0) {
                    GameCanvas.startTime = System.currentTimeMillis();
                }
            }
        }
        // Every landed hit removes at least 1 hp, and hp never goes below 0 here.
        if (dmg <= 0) {
            dmg = 1;
        }
        arg0.hp -= dmg;
        if (arg0.hp < 0) {
            arg0.hp = 0;
        }

   
        // The number starts with rise 0 in the low half; act raises it and paint removes it at
        // 30.
        int i1 = findFreeSlot(arg0);
        arg0.damageNumbers[i1] = dmg << 16;
        if(critFlag){
            arg0.hitMask |= 1 << i1;
            critFlag = false;
        }
        // A hit breaks the target's own combo link count.
        arg0.repeatCount = 0;
        // On a killing blow, the first equipment entry with id 0xd4 is spent to refill hp. idx
        // stays 3 when the target has no equipment array or none of its three entries matches, and
        // only then does the target fall to state -1.
        if((arg0.hp <= 0) && (arg0.action > -1)) {
            int idx = 3;
            if(arg0.equipment != null){
                for(idx = 0; idx < arg0.equipment.length && arg0.equipment[idx] >> 16 != 0xd4; idx++){
                    }
                if(idx < arg0.equipment.length && arg0.equipment[idx] >> 16 == 0xd4){
                    arg0.hp = arg0.maxHp(arg0.kind);
                    arg0.equipment[idx] = 0;
                }
            }
            if(idx == 3)
                arg0.action = -1;
        }
        
        return dmg;
    }

    public int findFreeSlot(GameState arg1) {
        // Returns the first entry equal to -1; when all five are busy the index wraps to 0 and
        // entry 0 is overwritten.
        int i1;
        for (i1 = 0; i1 < arg1.damageNumbers.length
                && arg1.damageNumbers[i1] != -1; i1++) {
        }
        return i1 % arg1.damageNumbers.length;
    }

    public void gainExperience(GameState[] npcs) {
        // Sums experience over defeated foes, logs it and pays rewards, then adds the same total
        // to the experience half of levelWord and all three stat words before regenStats promotes
        // them. With null, nothing is added but regenStats still runs.
        int bonus = 0;
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                int mode = 0;
                int ownRank = this.levelWord >> 16;
                int foeRank = npcs[i].levelWord >> 16;

                int var = 0;
                // Higher foes give 30% more per level, 300% past 10 levels; lower foes give 10%
                // less per level, and past 10 levels -100% gives 0, which is raised to 1. E.g. own
                // 5, foe 7: calcExpGain(7) = 22, 22 × 160 / 100 = 35.
                if (foeRank > ownRank) {
                    var = foeRank - ownRank > 10 ? 300
                            : (foeRank - ownRank) * 30;
                } else {
                    var = ownRank - foeRank > 10 ? -100
                            : (ownRank - foeRank) * -10;
                }
                int gained = (mode + calcExpGain(foeRank)) * (100 + var) / 100;
                bonus = bonus + (gained <= 0 ? 1 : gained);
            }

            this.messageLog = this.messageLog + ("获得 经验:" + bonus + " ");
            this.distributeReward(npcs);
        }
        levelWord += bonus;
        defenseStat += bonus;
        attackStat += bonus;
        agilityStat += bonus;
        // regenStats promotes at most one level per word per call, so leftover experience waits
        // for the next gain.
        regenStats();
    }

    public int calcDamage(int skillCode, int target, int guideIndex, int slotIndex) {
        // Rolls a plain hit with rollDamage(skillCode, -1, guideIndex, 0): guideIndex 0 takes the
        // player weapon formula, other values the level formula. Then it adds combo link bonuses
        // and subtracts target.
        int dmg = 0;
        int bonus = 0;
        int diff = 0;
        dmg = rollDamage(skillCode, -1, guideIndex, 0);
        if (slotIndex >= 0) {
            int index = slotIndex;
            // Only slots after the first of a group compare with the previous slot.
            if (index % 5 > 0) {

                // A rising id % 4 earns 15% per step beyond the first plus 10% × (4 - id % 4).
                // E.g. previous id 1, current id 3: diff 2, bonus 15 + 10 = 25, and critFlag is
                // set.
                diff = slots[index] % 4 - slots[index - 1] % 4;
                if (diff > 1) {
                    bonus += (diff - 1) * 15;
                }
                if (diff > 0) {
                    bonus += (4 - slots[index] % 4) * 10;
                    critFlag = true;
                }
                // Advancing the group id / 4 by one, or wrapping from group 4 to 0, adds 20% and
                // counts a link for attackUnit's combo finish.
                if (slots[index] / 4 - slots[index - 1] / 4 == 1
                        || slots[index] / 4 == 0 && slots[index - 1] / 4 == 4) {
                    bonus += 20;
                    critFlag = true;
                    repeatCount++;
                }
            }
        }
        // E.g. base 80 with bonus 45 gives 80 × 145 / 100 = 116, minus target.
        dmg = dmg * (100 + bonus) / 100;
        dmg -= target;
        return dmg;
    }

    public void addEffectAt(int slotIdx, GameState attacker, GameCanvas battle) {
        // Skill hit from this caster on attacker, which is the one being hit. rollDamage uses the
        // caster's ability slotIdx and energy, then the caster's 0x20 status and the badge modifier
        // scale it. Immunity and a minimum of 1 follow, then knockback, flash and ability growth.
        int guideIndex = findFreeSlot(attacker);
        int weight = 0;
        // i and j are slotIdx + 3 and + 4 wrapped into 1..5; a target badge equal to i takes 50%
        // more, equal to j 50% less. E.g. slotIdx 2 gives i = 5 and j = 1.
        int i = slotIdx + 3 <= 5 ? slotIdx + 3 : slotIdx + 3 - 5;
        int j = slotIdx + 4 <= 5 ? slotIdx + 4 : slotIdx + 4 - 5;
        int biasI = 0;
        //属性加成问题
        if (i == attacker.badgeIndex) {
            biasI = 50;
        } else if (j == attacker.badgeIndex) {
            biasI = -50;
        }

        attacker.damageNumbers[guideIndex] = (rollDamage(weight, slotIdx, this.kind, this.energy)
                * (100 - (statusFlags >> 5 & 1) * 20) / 100)
                * (100 + biasI) / 100 << 16;
       
        attacker.damageNumbers[guideIndex] = (attacker.kind > 0 && attacker.attackStat == 4) ? 0 : attacker.damageNumbers[guideIndex];
        // Any result of 0 or less is stored as 1.
        attacker.damageNumbers[guideIndex] = (attacker.damageNumbers[guideIndex] >> 16) > 0 ? attacker.damageNumbers[guideIndex] : (1 << 16);

        attacker.hp -= attacker.damageNumbers[guideIndex] >> 16;
        this.battle.checkAllDead();
        // Bit 0x40 with flashCount 0 starts the hit flash that paint and act run for five ticks.
        attacker.statusFlags = attacker.statusFlags | 64;
        attacker.flashCount = 0;
        // Knockback of 16 px, stopping at mapWidth - 40.
        if (attacker.posX + 16 >= map.mapWidth - 40) {
            attacker.posX = map.mapWidth - 40;
        } else {
            attacker.posX += 16;
        }
        // Each landed skill raises the ability's level by one, up to 210.
        if (this.abilities[slotIdx].level < 210) {
            this.abilities[slotIdx].level++;
        }
        if (((attacker.hp <= 0) && (attacker.action > -1))) {
            attacker.action = -1;
        }
    }
    public int maxHp(int kind) {
        // The argument, not this.kind, picks the formula: 0 gives 20 + 80 per level, anything else
        // 50 + 180 per level. E.g. level 3 gives 260 or 590.
        int res;
        if (kind == 0) {
            res = 20 + 80 * (this.levelWord >> 16);
        } else {
            res = 50 + 180 * (this.levelWord >> 16);
        }
        return res;
    }

    public int rollDamage(int skillCode, int slotIndex, int kind, int level) {
        // For kind 0 with slotIndex 0 or more, the ability's getBaseStat(level) is scaled by
        // attack. With -1, a plain hit is built from the weapon in equipment[0], a random power
        // and defense. Other kinds use a level formula. Both randomised paths give 90% to 110%.
        int dmg = 0;
        if (kind == 0) { //玩家
            if (slotIndex >= 0) {
                // Attack adds 50% per point: getBaseStat 40 with totalAttack 2 gives 40 × 200 /
                // 100 = 80.
                dmg = abilities[slotIndex].getBaseStat(level) * (100 + 50 * totalAttack()) / 100;
                // For 80: 72 plus a remainder below 88 - 72 = 16, so 72..87.
                dmg = dmg * 90 / 100
                        + Math.abs(rng.nextInt()) % (dmg * 110 / 100 - dmg * 90
                                / 100);
            } else {
                // Defense adds 2 per 25 points before the sum is scaled by 35% per defense point.
                dmg = this.abilities[0].getWeaponDamage(this.equipment[0] >> 16)
                        + this.abilities[0].getRandomPower(skillCode) + totalDefense() / 25 * 2;
                dmg = dmg * (100 + 35 * totalDefense()) / 100;
            }
        } else {
            // E.g. level 3: 15 + 22 = 37, then 33 plus a remainder below 40 - 33 = 7, so 33..39.
            dmg = 15 + 11 * ((this.levelWord >> 16) - 1);
            dmg = dmg * 90 / 100
                    + Math.abs(rng.nextInt()) % (dmg * 110 / 100 - dmg * 90
                            / 100);
        }
        return dmg;
    }

    public int totalAttack() {
        // Level half of attackStat, plus getAttackBonus of equipment entries 1 and 2 whose id
        // exceeds 200, plus 15 while bit 0x1 is set. Needs equipment, which resetStats creates
        // only in its player branch.
        int result = this.attackStat >> 16;
        if (this.equipment[1] >> 16 > 200) {
            result += this.abilities[0].getAttackBonus(this.equipment[1] >> 16);
        }
        if (this.equipment[2] >> 16 > 200) {
            result += this.abilities[0].getAttackBonus(this.equipment[2] >> 16);
        }
        result += (this.statusFlags & 1) * 30 / 2;
        return result;
    }

    public int totalDefense() {
        // Same shape as totalAttack with getDefenseBonus and bit 0x2.
        int result = this.defenseStat >> 16;
        if (this.equipment[1] >> 16 > 200) {
            result += this.abilities[0].getDefenseBonus(this.equipment[1] >> 16);
        }
        if (this.equipment[2] >> 16 > 200) {
            result += this.abilities[0].getDefenseBonus(this.equipment[2] >> 16);
        }
        result += (this.statusFlags >> 1 & 1) * 30 / 2;
        return result;
    }

    public int totalAgility() {
        // Same shape with getAgilityBonus and bit 0x4, then bit 0x20 cuts 20%; e.g. level 5 with the
        // 0x4 buff gives 20, or 16 with 0x20 as well.
        int result = this.agilityStat >> 16;
        if (this.equipment[1] >> 16 > 200) {
            result += this.abilities[0].getAgilityBonus(this.equipment[1] >> 16);
        }
        if (this.equipment[2] >> 16 > 200) {
            result += this.abilities[0].getAgilityBonus(this.equipment[2] >> 16);
        }
        result += (this.statusFlags >> 2 & 1) * 30 / 2;
        result = result * (100 - ((this.statusFlags >> 5 & 1) * 20)) / 100;
        return result;
    }

    public int damageReduction(int kind) {
        // For kind 0, 5 plus 75% of 5 per agility point, e.g. agility 2 gives 5 × 250 / 100 = 12;
        // otherwise 5 + 10 per level above 1. attackUnit subtracts the target's value from the
        // damage.
        int reduction = 0;
        if (kind == 0) {
            reduction = 5 * (100 + 75 * totalAgility()) / 100;
        } else {
            reduction = 5 + 10 * ((this.levelWord >> 16) - 1);
        }
        return reduction;
    }

    public int calcSkillCost(int selector) {
        // Experience needed for the next level of levelWord (0), attack (1), defense (2) or
        // agility (3), as multiples of calcExpGain at the character level; at level 2 that is 21,
        // 28, 14 and 21. Other selectors cost 0.
        int res = 0;
        switch (selector) {
        case 0:
            res = (1 + (this.levelWord >> 16)) * calcExpGain(levelWord >> 16);
            break;
        case 1:
            res = (2 + (this.levelWord >> 16)) * calcExpGain(levelWord >> 16);
            break;
        case 2:
            res = ((this.levelWord >> 16)) * calcExpGain(levelWord >> 16);
            break;
        case 3:
            res = (1 + (this.levelWord >> 16)) * calcExpGain(levelWord >> 16);
            break;
        }
        return res;
    }

    public int calcExpGain(int arg0) {
        int res = 0;
        // 3 × level + 1: base experience for a foe of that level and the unit of level costs; e.g.
        // level 7 gives 22.
        res = 3 * arg0 + 1;

        return res;
    }

    public int abilityIdFor(int param) {
        int res = -1;
        // Offers the current ability's soundId only once energy reaches 200, the amount act spends
        // per cast.
        if (this.energy >= 200) {
            res = abilities[abilityIndex].soundId;
        }
        return res;
    }

	
	

    public void place(int col, int row, int arg1) {

        // Places the sprite directly. For the player it also recentres the camera and redraws.
        // Every kind then records itself through map.setCell with -10 and an occupant code: arg1
        // below kind 50, -kind for others, which tryTileMove reports as values of -51 or less.
        this.posX = col;
        this.posY = row;
        if (this.kind == 0) {
            // Half the view width rounded down to whole tiles; a 240 px view gives 7 tiles, 112
            // px, so the player stays 112 px from the left until a map edge clamps the camera.
            if (this.posX >= viewWidth / 16 / 2 * 16
                    && this.posX <= map.mapWidth - viewWidth / 16 / 2
                            * 16 - 16) {
                map.cursorIndex = this.posX - viewWidth / 16 / 2 * 16;
            } else if (this.posX < viewWidth / 16 / 2 * 16) {
                map.cursorIndex = 0;
            } else {
                map.cursorIndex = map.mapWidth - viewWidth;
            }

            // Vertical centring uses fixed 160 and 320, half and all of the screen height, clamped
            // at the top and bottom.
            if (row >= 160 && row <= map.mapHeight - 160 - 16) {
                map.scrollY = row - 16 + 1 - 160;
            } else if (this.posY < 160) {
                map.scrollY = 0;
            } else {
                map.scrollY = map.mapHeight - 320;
            }
            map.redraw(false);

           
            // Resets the walk cycle so the next step starts from sub-step 0.
            this.frame = 0;
        }
        if (this.kind < 50) {
            map.setCell(this.posX, this.posY, (byte) -10, (byte) arg1, true);
        } else {
            map.setCell(this.posX, this.posY, (byte) -10, (byte) -this.kind, true);

        }
    }

    public int bottomY() {
        // posY - 20 + 1, the first row of the 20 px frame whose last row is posY; e.g. posY 31
        // gives 12. paint and drawSprite draw from this row.
        return posY - frameSize[1] + 1;
    }

    public int frameWidth() {
        return frameSize[0];
    }

    public int frameHeight() {
        return frameSize[1];
    }

    /** Ticks a walk waits before its next 4 px sub-step; none, so a walk begun goes on to its tile. */
    public int getOffset() {
        return 0;
    }

    public void paint(Graphics g1) {

        type = 1;
        // Level-up ring on the map: a green ellipse under the sprite plus eight 30-degree arcs
        // whose start angle advances 45 degrees per frame.
        if (this.pulseFrame > 16 && !GameCanvas.inBattle) {
            g1.setClip(0, 0, viewWidth, viewHeight);
            g1.setColor(0x458700);
            g1.fillArc(this.posX - map.cursorIndex - 16 / 2,
                    this.bottomY() - map.scrollY + 16 / 2, 2 * 16, 16, 0, 360);
            for (int i2 = 0; i2 < 8; i2++) {
                g1.setColor((i2) * 30, 0x57, (this.pulseFrame - 16) * 30);
                g1.fillArc(this.posX - map.cursorIndex - 16 / 2,
                        this.bottomY() - map.scrollY + 16 / 2, 2 * 16, 16,
                        (i2 + this.pulseFrame - 17) * 45, 30);
            }
            this.pulseFrame++;
            if (this.pulseFrame > 24)
                this.pulseFrame = 0;
        }

        // In battle, the player's state picks the picture: 2 plays a combo through drawPath, 3 a
        // cast through drawIntroShape, 5 drawIntro with the layer only for its first eight frames,
        // anything else the idle body.
        if (GameCanvas.inBattle) {
            //動畫
            if (kind == 0) {
                if (this.action == 2) {
                    // -100 for ox and oy selects live mode, in which the path moves the player.
                    drawPath(g1, null, this.slotBase, -100, -100);
                } else if (this.action == 3) {
                    drawIntroShape(g1, this.battle);
                } else if (this.action == 5) {
                    drawIntro(g1);
                    if (this.frame < 8)
                        super.drawLayer(g1);
                } else {
                    if (this.action != 2 && this.action != 3 && this.action != 5) {
                        drawBody(g1);
                        super.drawLayer(g1);

                    }
                }

            } else {
                // Monsters in state 1 are attacking; otherwise the follower is drawn first when
                // followerX is positive, so the body covers it.
                if (this.action == 1) {
                    drawAnimation(g1);
                } else {
                    if (this.followerX > 0)
                        drawFollower(g1);
                    drawBody(g1);
                    super.drawLayer(g1);
                }
                g1.setColor(0x888888);
                g1.fillRect(this.posX - map.cursorIndex - 6, this.posY
                        - map.scrollY - 6, 30, 4);
                g1.setColor(0xff0000);
                // The red bar scales hp into 30 px; e.g. 90 of 180 hp gives 15 px.
                g1.fillRect(this.posX - map.cursorIndex - 6,
                        this.posY - map.scrollY - 6, this.hp * 30 / maxHp(kind), 4);
                // Badge: a 9×5 white box with the sheet shifted so sprite cell 40 + badgeIndex
                // shows inside the clip.
                if(badgeIndex > 0){
                    g1.setClip(this.posX - map.cursorIndex - 16, this.posY
                            - map.scrollY - 6, 9, 5); 
                    g1.setColor(0xffffff);
                    g1.fillRect(this.posX - map.cursorIndex - 16, this.posY
                            - map.scrollY - 6, 9, 5);
                    g1.drawImage(this.battle.spriteSheet, 
                            this.posX - map.cursorIndex - 16
                                    - GameMenuScreen.spriteX[40 + badgeIndex] ,
                            this.posY
                                    - map.scrollY - 6 - GameMenuScreen.spriteY[40 + badgeIndex],
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            
            // Drawn while bit 0x40 is set and under five ticks have passed; drawHitFlash itself
            // draws only the first three.
            if(((this.statusFlags & 64) == 64) && this.flashCount < 5){
                drawHitFlash(g1);
            }
        } else {
            // On the map, a monster whose gate entry in gateData holds 100 is not drawn at all.
            if (this.kind < 50 && this.kind > 0){
                int content = map.gateData[MapScreen.gateOffsets[this.targetIndex] + 3 + 6];
                if(content == 100){
                    return;
                }
            }
            // drawSprite sets the layer's frame region, then drawLayer paints it.
            drawSprite();
            super.drawLayer(g1);
            if (this.kind > 0 && this.kind < 50) {
                g1.setColor(0, 0, 0);
                g1.setClip(0, 0, 240, 320);
                g1.drawString("lv " + this.levelWord, this.posX
                        - map.cursorIndex, this.posY - 16 - map.scrollY,
                        36);
            } else if(this.kind >= 50){
                drawName(g1);
            }
        }
   
        type = 3;

        // Each live number is drawn one 5 px digit at a time from the right; the sheet is shifted
        // by the digit strip's cell (40, or 56 for hitMask entries) plus digit × 5 so the clip
        // shows that digit, and y rises by the low half.
        for (int i2 = 0; i2 < this.damageNumbers.length; i2++) {
            if ((this.damageNumbers[i2] > 0) && (GameCanvas.inBattle)) {
                if (this.kind == 0)
                    g1.setColor(0xff00ff);
                else
                    g1.setColor(0xff0000);
                String info = (this.damageNumbers[i2] >> 16) + "";
                int posX = this.posX + 12 - map.cursorIndex;
                int posY = this.bottomY() - 12 - map.scrollY
                        - (this.damageNumbers[i2] & 65535);
                // E.g. 135: i = 0 draws 5 at posX, i = 1 draws 3 at posX - 5, i = 2 draws 1 at
                // posX - 10.
                for (int i = 0; i < info.length(); i++) {
                    g1.setClip(posX - i * 5, posY + 5, 5, 7);
                    if ((hitMask >> i2 & 1) != 1) {
                        g1.drawImage(this.battle.spriteSheet, posX
                                - GameMenuScreen.spriteX[40] - Integer.parseInt(info.substring(
                                info.length() - 1 - i, info.length() - i)) * 5 - i
                                * 5, posY + 5 - GameMenuScreen.spriteY[40], Graphics.TOP
                                | Graphics.LEFT);
                    } else {
                        g1.drawImage(this.battle.spriteSheet, posX
                                - GameMenuScreen.spriteX[56] - Integer.parseInt(info.substring(
                                info.length() - 1 - i, info.length() - i)) * 5 - i
                                * 5, posY + 5 - GameMenuScreen.spriteY[56], Graphics.TOP
                                | Graphics.LEFT);
                    }
                }
                // Expires at rise 30, act adding 2 per tick until then; the entry returns to -1
                // for findFreeSlot and its hitMask bit is cleared.
                if ((this.damageNumbers[i2] & 65535) > 29) {
                    this.damageNumbers[i2] = -1;
                    hitMask &= ~(1 << i2);
                }
            }
        }

    }

    private void drawSprite() {
        // Map-mode frame selection: a 15×20 region (16 px wide for even monsters, 10 px for odd
        // ones) of the layer image, centred horizontally on the 16 px tile.
        int skip = 2;
        frameWidth();
        frameHeight();
        int width2 = 15;
        int lastHeight = 20;
        // Walking NPCs alternate two columns by frame parity; the last argument passes transform
        // 8192 × (4 + dir), dir being the last key code -1..-4.
        if (this.kind == 51 && this.direction != -2) {
            setRegion(((this.kind - 51 + 1 + frame % 2) * width2 ), 0,
                    width2 , lastHeight, this.posX -map.cursorIndex - (width2 - 16) / 2, posY - 20
                            - map.scrollY, 8192 * (4 + direction));
        } else if ((this.kind == 56 || this.kind == 57)&& this.direction != -2) {
            // kind / 57 is 1 only for 57, so 56 and 57 both start at column 6; the same term puts
            // 60 and 61 at column 10 and 68 and 69 at column 18.
            setRegion(((this.kind - 51 + 1 - this.kind / 57 + frame % 2) * width2), 0,
                    width2 , lastHeight, this.posX -map.cursorIndex - (width2 - 16) / 2, posY - 20
                            - map.scrollY, 8192 * (4 + direction));
        } else if ((this.kind == 60 || this.kind == 61)&& this.direction != -2) {
            setRegion(((this.kind - 51 + 1 - this.kind / 61 + frame % 2) * width2), 0,
                    width2 , lastHeight, this.posX -map.cursorIndex - (width2 - 16) / 2, posY - 20
                            - map.scrollY, 8192 * (4 + direction));
        } else if ((this.kind == 68 || this.kind == 69) && this.direction != -2) {
            setRegion( ((this.kind - 51 + 1 - kind / 69 + frame % 2) * width2), 0,
                    width2 , lastHeight, this.posX -map.cursorIndex - (width2 - 16) / 2, posY - 20 -map.scrollY,
                    8192 * (4 + direction));
        } else if (this.kind >= 50 && this.kind <= 100) {
            int w = width2;
            // Other NPC kinds, and NPCs not walking, show the single column kind - 51.
            setRegion( ((this.kind - 51) * w), 0, w, lastHeight,
                    this.posX -map.cursorIndex - (w - 16) / 2, posY - 20 -map.scrollY,
                    0);

        } else {
            if (this.kind == 0) {
                // Player columns are facing × 2 plus walk parity; facing 3 reuses the columns of
                // facing 2 (facing - 1) with transform 8192.
                if ((this.facing == 3)) {
                    setRegion( (this.frame % 2) * width2 + (this.facing - 1)
                            * skip * width2, 0, width2, lastHeight, posX
                            - map.cursorIndex - (width2 - 16) / 2, bottomY()
                            - map.scrollY , 8192);
                } else {
                    setRegion( (this.frame % 2) * width2 + this.facing * skip
                            * width2, 0, width2, lastHeight, posX
                            - map.cursorIndex - (width2 - 16) / 2, bottomY()
                            - map.scrollY, 0);
                }
            } else if (this.kind % 2 == 0) {
                // Even-kind monsters alternate two 16 px frames starting at x 330.
                int frameX = 330;
                int frameW = 16;

                setRegion( frameX + (this.frame % 2) * frameW, 0, frameW,
                        lastHeight, posX - map.cursorIndex - (frameW - 16) / 2, bottomY()
                                - map.scrollY, 0);
            } else {
                // Odd-kind monsters use 10 px frames at x 362, or 402 when facing 3, stepping skip
                // × frameW = 20 px; a fallen one (state below 0) advances its frame on every draw.
                if (this.facing == 3) {

                    int frameX = 402;
                    int frameW = 10;
                    if(action < 0){
                        frame++;
                    }
                    setRegion( frameX + (this.frame % 2) * skip * frameW, 0,
                            frameW, lastHeight, posX - map.cursorIndex - (frameW - 16) / 2, bottomY()
                                    - map.scrollY, 8192);
                } else {

                    int frameX = 362;
                    int frameW = 10;

                    setRegion( frameX + (this.frame % 2) * skip * frameW, 0,
                            frameW, lastHeight, posX - map.cursorIndex - (frameW - 16) / 2, bottomY()
                                    - map.scrollY, 0);
                }
            }
        }
        // Once posY passes the visible bottom, the layer is pinned to the bottom edge.
        if (this.posY >= map.scrollY + viewHeight) {
            this.layerY = viewHeight - layerHeight;
        }
    }

    public int move(int arg0, int arg1) {

        // Moves 4 px in the key's direction, clamps to the map, sets facing and asks tryTileMove
        // about the tile the leading edge enters; any nonzero answer restores the old position.
        // Returns 0 on success, -1 when blocked or turning, 1 when a fight starts, or an NPC's
        // code.
        int res = -1;
        int tmp = this.posX;
        int tmp2 = this.posY;

       /* 主角在状态30时禁止上下移动 */
        if (this.kind == 0
                && battle.getState() == 30 ) {
            if (arg0 == -2 || arg0 == -1 || arg0 == '2' || arg0 == '8')
                return res;
        }

        // Only state 0 moves; any other state returns -1 with the position untouched.
        switch (action) {
        case 0:
            switch (arg0) {
            case '6':
            case -4:
                posX += 4;
                if (posX > map.mapWidth - 16)
                    posX = map.mapWidth - 16;
                facing = 2;
                // Right uses posX + 15, the column of the right edge, and the row of posY - 15.
                // E.g. a 320 px wide map (20 columns), posX 36, posY 47: row 2, column 3, index
                // 43.
                res = tryTileMove(
                                arg0,
                                (this.posY - 16 + 1) / 16 * (map.mapWidth / 16)
                                        + (this.posX + 16 - 1) / 16,
                                arg1);
                
                break;
            case '4':
            case -3:
                posX -= 4;
                if (posX < 0)
                    posX = 0;
                facing = 3;
                res = tryTileMove(
                                arg0,
                                (this.posY - 16 + 1) / 16 * (map.mapWidth / 16)
                                        + (this.posX) / 16,
                                arg1);
                break;
            case -2:
            case '8':
                posY += 4;
                if (posY > map.mapHeight - 1)
                    posY = map.mapHeight - 1;
                facing = 0;
                // Down uses the row of posY itself, the new bottom.
                res = tryTileMove(
                                arg0,
                                (this.posY) / 16 * (map.mapWidth / 16)
                                        + (this.posX) / 16,
                                arg1);
                break;
            case -1:
            case '2':
                posY -= 4;
                // Up stops when the frame top goes negative, resetting posY to 15, the last row of
                // tile row 0.
                if (bottomY() < 0)
                    posY = 16 - 1;
                facing = 1;
                res = tryTileMove(
                                arg0,
                                (this.posY - 16 + 1) / 16 * (map.mapWidth / 16)
                                        + (this.posX) / 16,
                                arg1);
                break;
            }
            requestRepaint(true, 1);
            if (res != 0) {
                posX = tmp;
                posY = tmp2;
                // In battle a blocked monster keeps its frame count; every other blocked sprite
                // restarts its walk at 0.
                if (GameCanvas.inBattle && this.kind != 0)
                    break;
                frame = 0;
            }
            break;
        }
        
        return res;
    }

    private int tryTileMove(int keyCode, int idx, int dir) {
        // Battle player: advances frame, takes the key as its direction and allows the step only
        // while isEnabledStep holds for that direction and frame is at most 3.
        if (GameCanvas.inBattle && this.action == 0) {
            if (this.kind == 0)
                this.frame++;
            this.direction = keyCode;
            if (!this.isEnabledStep() || this.frame > 3) {
                return -1;
            }
            return 0;
        }else if(GameCanvas.inBattle){
            this.frame++;
            return 0;
        }else{
            // Map mode: one tile takes four 4 px steps. On the fourth, frame wraps to 0 and the
            // tile just left, one back against the move, is cleared to -10.
            if (++this.frame >= 4) {
                this.frame = 0;
                switch (keyCode) {
                case -4:
                case '6':
                    map.tileOverlay[idx - 1] = -10;
                    break;
                case -3:
                case '4':
                    map.tileOverlay[idx + 1] = -10;
                    break;
                case -2:
                case '8':
                    map.tileOverlay[idx - map.mapWidth / 16] = -10;
                    break;
                case -1:
                case '2':
                    map.tileOverlay[idx + map.mapWidth / 16] = -10;
                    break;
                }
            }
            // On the first step into a tile an occupied overlay blocks. Values of -51 or less
            // return the NPC code; -1 lets a monster start its fight (if the player lives) and
            // enter state 1; values of 0 or more let the player fight that monster index while it
            // stands.
            if (this.frame == 1) {
                if (map.tileOverlay[idx] != -10) {
                    this.direction = keyCode;
                    if (map.tileOverlay[idx] <= -51) {
                        return map.tileOverlay[idx];
                    } else if (this.kind > 0
                            && this.kind < 50
                            && map.tileOverlay[idx] == -1
                            && this.action >=0 && !GameCanvas.inBattle) {
                        if (battle.player.hp > 0) {
                            this.battle.startFight(this.targetIndex);
                        }
                        this.action = 1;
                        return 1;
                    } else if(this.kind == 0 && map.tileOverlay[idx] >= 0 && this.battle.npcs[map.tileOverlay[idx]].action >= 0 && !GameCanvas.inBattle ){
                        if (this.hp > 0) {
                            this.battle.startFight(map.tileOverlay[idx]);
                        }
                        return 1;
                    }
                    return -1;
                }

                // A free tile is claimed only if its terrain is below 0x11 and the key repeats the
                // last direction, so the first press in a new direction only turns. The stored
                // code is move's arg1, not the field.
                if (map.tiles[idx] < 0x11 && keyCode == this.direction) {
                    map.tileOverlay[idx] = (byte) dir;
                } else {
                    this.direction = keyCode;
                    return -1;
                }
            }
            this.direction = keyCode;
            return 0;
        }
    }

    public void release() {
        // Drops references so the sprite's sounds, images and arrays can be collected; the sprite
        // must not be drawn or stepped afterwards.
        if (this.abilities != null) {
            for (int i = 0; i < this.abilities.length; i++) {
                this.abilities[i].release();
            }
        }
        this.abilities = null;
        this.equipment = null;
        this.inventory = null;
        this.tileImage = null;
        this.slots = null;
        this.messageLog = null;
        this.cache = null;
        this.learnedMoves = null;
        this.damageNumbers = null;
        this.quickItems = null;
        this.spriteImage = null;
        this.battle = null;
        this.owner = null;
    }

    public int getDirectionKey() {

        // Monsters pick a key code -1..-4 only at frame 0, between tile steps, so a step is never
        // split; the player's dir is returned unchanged.
        if (kind > 0 && frame == 0)
            direction = -((rng.nextInt() << 1 >>> 1) % 4 + 1);
        return direction;
    }

    public boolean isNear(int col, int row, int idx) {
        // True when (col, row) lies within 80 px right of and below the gate origin, whose tile
        // coordinates are the two gateData bytes at gateOffsets[idx]; row is taken one pixel up
        // to match the posY convention.
        int tileW = 5;
        int tileH = 5;
        byte cx = map.gateData[MapScreen.gateOffsets[idx]];
        byte cy = map.gateData[MapScreen.gateOffsets[idx] + 1];
        if ((col - cx * 16 <= 16 * tileW && col - cx * 16 >= 0)
                && (row - cy * 16 - 1 <= 16 * tileH && row - cy * 16 - 1 >= 0)) {
            return true;
        }
        return false;
    }

    public int probe(int direction, int x) {
        // Probes 4 px past the leading edge; terrain 0x11 or more blocks with 0x11. With x -1, a
        // -10 overlay answers 0 and anything else 1. With a gate index, a free tile counts only
        // inside that gate's area, and an overlay of -1 answers 1.
        int col = targetX(direction, 4, true);
        int row = targetY(direction, 4, true);
        byte npc = map.getTile(col, row, true);
        if (map.getTile(col, row, false) >= 0x11) {
            return 0x11;
        }
        if (x == -1) { // 正常
            if (npc == -10) {
                return 0;
            }
            return 1;
        } else {
            if (npc == -10) {
                if (isNear(col, row, x)) {
                    return 0;
                }
                return 0x11;
            } else if (npc == -1) {
                return 1;
            }
        }
        return 0x11;
    }

    public int targetX(int keyCode, int step, boolean isLeft) {
        // Key -3 subtracts step; -4 adds step, plus 16 when isLeft so the probe lands past the
        // right edge; other keys return posX.
        int res = posX;
        if (keyCode == -3) {
            res = posX - step;
        } else if (keyCode == -4) {
            res = (!isLeft) ? posX + step: posX + step + 16;
        }

        return res;
    }

    public int targetY(int keyCode, int stp, boolean isUp) {
        // Key -2 adds stp; -1 subtracts it, measured from the top row posY - 15 when isUp; other
        // keys return posY.
        int res = posY;
        if (keyCode == -2) {
            res = posY + stp;
        } else if (keyCode == -1) {
            res = !isUp?posY - stp:posY - 16 + 1 - stp;
        }

        return res;
    }

    public int isInRange(GameState arg0) {
        // 1 when within 32 px horizontally (inclusive) and under 32 px vertically, otherwise 0.
        if (Math.abs(arg0.posX - this.posX) <= 32
                && Math.abs(arg0.posY - this.posY) < 32) {
            return 1;
        }
        return 0;
    }

    public int findAbilityIndex(int sound) {
        // First ability whose soundId equals sound, or -1 when none matches or the array was
        // released.
        int res = -1;
        if (this.abilities != null) {
            for (int i = 0; i < this.abilities.length; i++) {
                if (this.abilities[i].soundId == sound) {
                    res = i;
                    break;
                }
            }
        } else {
            res = -1;
        }
        return res;
    }

    public int useItem(int desc, int[] propertys) {
        // Finds the first entry with count above 0 and id desc and takes one before applying the
        // effect, so ids without a case are still used up. Returns 0 when none is found, 2 when
        // that was the last one (the entry is zeroed), otherwise 1.
        int i = 0;
        for (i = 0; i < propertys.length
                && ((propertys[i] & 65535) == 0 || propertys[i] >> 16 != desc); i++) {
        }
        if (i == propertys.length)
            return 0;
        if ((propertys[i] & 65535) > 0) {
            propertys[i] = propertys[i] - 1;
        } else {
            return 0;
        }
        switch (desc) {
        case 1:
            // Heals are capped at maxHp(kind).
            hp = hp + 150 > maxHp(kind) ? maxHp(kind) : hp + 150;
            break;
        case 2:
            hp = hp + 350 > maxHp(kind) ? maxHp(kind) : hp + 350;
            break;
        case 3:
            hp = hp + 700 > maxHp(kind) ? maxHp(kind) : hp + 700;
            break;
        case 4:
            hp = hp + 1500 > maxHp(kind) ? maxHp(kind) : hp + 1500;
            break;
        case 5:
            hp = hp + 2500 > maxHp(kind) ? maxHp(kind) : hp + 2500;
            break;
        case 6:
            hp = maxHp(kind);
            break;
        case 7:
            // Score refills are capped at the current ability's getValue.
            energy = energy + 200 > abilities[abilityIndex].getValue() ? abilities[abilityIndex]
                    .getValue()
                    : energy + 200;
            break;
        case 8:
            energy = energy + 400 > abilities[abilityIndex].getValue() ? abilities[abilityIndex]
                    .getValue()
                    : energy + 400;
            break;
        case 9:
            energy = abilities[abilityIndex].getValue();
            break;
        case 10:
            hp = maxHp(kind);
            energy = abilities[abilityIndex].getValue();;
            break;
        case 11:
            // Masks 247, 239 and 223 clear bits 0x08, 0x10 and 0x20, and 199 clears all three;
            // being one byte wide they also clear any bit above 0xFF.
            statusFlags = statusFlags & 247;
            break;
        case 12:
            statusFlags = statusFlags & 239;
            break;
        case 13:
            statusFlags = statusFlags & 223;
            break;
        case 14:
            statusFlags = statusFlags & 199;
            break;
        case 15:
            // Buff items set their bit and restart its timer, so act keeps the buff for 100 ticks
            // (80 for agility) from this use.
            statusFlags |= 0x1;
            rageTimer = 0;
            break;
        case 16:
            statusFlags |= 0x2;
            guardTimer = 0;
            break;
        case 17:
            statusFlags |= 0x4;
            speedTimer = 0;
            break;

        }
        if ((propertys[i] & 65535) == 0) {
            propertys[i] = 0;
            return 2;
        }
        return 1;
    }

    public void act(GameState arg0, int stepIndex, GameState[] actors,
            GameCanvas battle) {
    
        // Floating damage numbers rise 2 px per tick until their offset reaches 30.
        if (this.damageNumbers != null) {
            for (int i = 0; i < this.damageNumbers.length; i++) {
                if (this.damageNumbers[i] >= 0
                        && (this.damageNumbers[i] & 65535) < 30) {
                    this.damageNumbers[i] = this.damageNumbers[i] + 2;
                }
            }
        }
        // Outside a cast, energy regains 1 per tick up to the ability cap, and equipment id 210
        // adds 1 hp and 211 another energy point per tick, each capped.
        if (GameCanvas.inBattle && this.abilities != null) {
            if (this.action != 3) {
                energy += energy + 1 <= this.abilities[abilityIndex].getValue() ? 1 : 0;
                for (int i = 0; i < this.equipment.length; i++) {
                    if ((this.equipment[i] >> 16) == 210) {
                        this.hp += this.hp + 1 <= maxHp(kind) ? 1 : 0;
                    } else if ((this.equipment[i] >> 16) == 211) {
                        energy += energy + 1 <= this.abilities[abilityIndex]
                                .getValue() ? 1 : 0;
                    }
                }
            } else
                if (this.action == 3) {
                    // Post-increment: the test passes when frame was 51, the 52nd tick of a cast
                    // begun at 0. The skill then hits every actor and all whole 200s of energy are
                    // spent, e.g. 450 leaves 50.
                    if(this.frame ++ > 50){
                        this.action = 0;
                        this.frame = 0;
                        for (int i = 0; i < actors.length; i++) {
                            addEffectAt(this.abilityIndex, actors[i], battle);
                        }
                        if (energy >= 2 * 100) {
                            energy -= energy / 200 * 200;
                        }
                    }
            }

        }
        // Bits 0x1 and 0x2 expire after 100 ticks, 0x4 after 80 and the 0x40 flash after 5; the
        // one-byte masks also clear any higher bit.
        if ((statusFlags & 0x1) == 0x1) {
            rageTimer++;
            if (rageTimer >= 100)
                statusFlags &= 0xFE;
        }

        if ((statusFlags & 0x2) == 0x2) {
            guardTimer++;
            if (guardTimer >= 100)
                statusFlags &= 0xFD;
        }

        if ((statusFlags & 0x4) == 0x4) {
            speedTimer++;
            if (speedTimer >= 80)
                statusFlags &= 0xFB;
        }
        
        if ((statusFlags & 0x40) == 0x40) {
            flashCount++;
            if (flashCount >= 5)
                statusFlags &= 0xBF;
        }
        

        // Poison: every tenth step, while hp exceeds 30% of the player formula's maximum, lose 1%
        // of it; a maximum of 260 loses 2 hp each time while above 78.
        if ((statusFlags & 0x10) == 0x10) {
            if (stepIndex % 10 == 0 && hp > maxHp(0) * 30 / 100) {
                hp -= maxHp(0) / 100;
            }
        }

        // Stun for the player in battle: 5000 ms after GameCanvas.startTime a non-casting player
        // enters state 4 at y 227 with its combo path dropped, and 3900 ms later returns to state
        // 0 at frame 2; each switch restarts the clock.
        if ((statusFlags & 0x08) == 0x08) {
            if (GameCanvas.inBattle && kind == 0) {
                if (this.action == 4) {
                    if (System.currentTimeMillis()
                            - GameCanvas.startTime > 3900l) {
                        this.action = 0;
                        this.frame = 2;
                        this.posY = GameCanvas.startY;
                        GameCanvas.startTime = System.currentTimeMillis();
                    }
                } else {
                    if (this.action != 3 && System.currentTimeMillis()
                            - GameCanvas.startTime > 5000l) {
                        this.action = 4;
                        this.posY = GameCanvas.startY;
                        this.frame = 0;
                        this.pathSteps = null;
                        this.pathDx = null;
                        this.pathDy = null;
                        GameCanvas.startTime = System.currentTimeMillis();
                    }
                }
            }
        }

        if (this.hp <= 0) {
            if ((this.action > -1)) {
                this.action = -1;
            }
        }
    }
    
    public int isInBounds(int arg0, int arg1){
        // Shrinks length arg1 so arg0 + arg1 stays within viewHeight; e.g. viewHeight 320, arg0
        // 300, arg1 40 gives 20.
        if (arg0 + arg1 > viewHeight) {
            return viewHeight - arg0;
        }
        return arg1;
    }
    
    private void drawIntroShape(Graphics g, GameCanvas battle){
        // Player cast animation, drawn every frame of state 3 at a point 65 px below posY. sx and
        // sy hold the top-left corner of each cell in spriteImage; drawing cell n means clipping
        // to the target and offsetting the image by its sx and sy.
        int posX = this.posX - map.cursorIndex;
        int posY = this.posY + 65 - map.scrollY;
        int width = 82;
        int height = 42;
        int[] sx = { 0, 14, 28, 42, 56, 70,
                0, 14, 28, 42, 56, 70,
                0, 16, 32, 48, 64, 80,
                0, 18, 36, 84, 109, 134,
                0, 32, 64
        };
        int[] sy = { 0, 0, 0, 0, 0, 0, 14, 14, 14, 14, 14, 14,
                30, 30, 30, 30, 30, 30, 48, 48, 48, 0, 0, 0, 89, 89, 89 };
        int centerX = posX + 15;
        // 起手时按帧展开裁剪区
        if(this.frame < 3){
            // Frames 0..2 grow the clip around centerX from nothing to 54×30 before the full 82×42
            // frame.
            g.setClip(centerX - 27 * this.frame / 2, posY - 15 * this.frame / 2, 27 * this.frame, 15 * this.frame);
        }else{
            g.setClip(centerX - width / 2, posY - height / 2, width, height);
        }
        g.drawImage(spriteImage, centerX - width / 2 - sx[20], posY - height / 2
                - sy[20], Graphics.TOP | Graphics.LEFT);
        
        // From frame 4, four small cells flicker between cells 6 and 7 at the frame's corners.
        if(this.frame > 3){
            for (int j = 0; j < 2; j++) {
                for (int m = 0; m < 2; m++) {
                    g.setClip(centerX - width / 2 + 6 + 3 * 18 * m, posY - height
                            / 2 - 3 + 26 * j, 14, 13);
                    g.drawImage(spriteImage, centerX - width / 2
                            - sx[6 + this.frame % 2] + 6 + 3 * 18 * m, posY
                            - height / 2 - 3 + 26 * j
                            - sy[6 + this.frame % 2], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        // 按技能系别和技能值等级选择特效
        if (this.frame > 3) {
            int tileX[] = new int[] { 1, 3, 5, 7, 9, 2, 4, 6, 8, 9, 2, 4, 3,
                    5, 8, 4, 1, 9, 7, 6 };
            int tileY[] = new int[] { 1, 3, 4, 7, 8, 9, 12, 13, 15, 16, 17, 18, 19,
                    20, 22, 23, 25, 26, 28, 31, 32 };
            int introX = posX;
            int introY = posY - 30;
            int school = this.abilityIndex;
            // Effect = abilityIndex × 3 + energy / 200 - 1, three tiers per ability by stored
            // energy; ability 1 with energy 450 picks case 4. A value with no case draws no effect.
            switch(school * 3 + this.energy / 200 - 1){
                case 0:
                    // Two columns sweep in from both screen edges 4 px per frame, drawn on even
                    // frames only.
                    if(this.frame < 50 && this.frame %2==0){
                        for(int b = 0;b<2;b++){
                            int renderX = viewWidth * (b ) - (this.frame * 4) * (b * 2 - 1) ;
                            int renderY = (posY - 56 - 82);
                            g.setClip(renderX, renderY, 14, 73);
                            g.drawImage(spriteImage, renderX - sx[23], renderY - sy[23],
                                    Graphics.TOP | Graphics.LEFT);
                            g.setClip(renderX, renderY + 54, 14, 73);
                            g.drawImage(spriteImage, renderX - sx[23],
                                    renderY - sy[23] + 54, Graphics.TOP | Graphics.LEFT);
                            g.setClip(renderX, renderY + 54 * 2 + 13, 14, 14);
                            g.drawImage(spriteImage, renderX - sx[7],
                                    renderY - sy[7] + 54 * 2 + 13, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case 1:
                    if(this.frame < 50 ){
                        int dir = 0;
                        int dy;
                        // Path in four phases: dips 3 px per frame until frame 7, rises 20 px per
                        // frame until 20, drops at the right side until 25, then rests at posY -
                        // 5; dir lifts parts of the figure once it has moved.
                        if(this.frame < 7){
                             dy = introY + this.frame * 3; 
                        }else if(this.frame < 20){
                            dy = introY - ((this.frame - 7) * 20 + 15);
                        }else if(this.frame < 25){
                            dy = introY + ((this.frame - 20) * 24  - 85);
                            introX = viewWidth - (18 + 45);
                            dir = 1;
                        }else {
                            dy = posY - 5;
                            introX = viewWidth - (18 + 45);
                            dir = 1;
                        }
                            
                            for(int b = 0;b<2;b++){
                                g.setClip(introX + 3, dy - 90 + 43 * b -dir * 10, 14, 73);
                                g.drawImage(spriteImage, introX + 3 - sx[23], dy - 90 + 43 * b  -dir * 10
                                        - sy[23], Graphics.TOP | Graphics.LEFT);
                            }
                            
                            for(int n = 0;n< 3;n++){
                                g.setClip(introX + n * 5 ,
                                        dy - 73 * 1, 14, 73);
                                g.drawImage(spriteImage, introX + n * 5  - sx[23], dy - 73 * 1 - sy[23],
                                        Graphics.TOP | Graphics.LEFT);
                            
                            }
                            
                            g.setClip(introX - 20,
                                    dy - 10 - 63 * dir, 18 * 4 + 1, 14);
                            g.drawImage(spriteImage, introX - 20 - sx[26], dy - 10
                                    - 63 * dir  - sy[26],
                                    Graphics.TOP | Graphics.LEFT);
                        
                        // From frame 26 a half disc grows 2 px per frame around the landing point.
                        if(this.frame > 25 ){
                            g.setClip(introX - (this.frame -25) + 2, dy -(this.frame - 25) + 8, (this.frame - 15) * 2, (this.frame - 15) * 2);
                            g.setColor(0xff);
                            g.fillArc(introX - (this.frame - 25) + 2, dy - (this.frame- 25) + 8, (this.frame - 15) * 2, (this.frame - 15) * 2, 0, 180);
                            g.setColor(0xffffff);
                            g.fillArc(introX - (this.frame - 25) + 4, dy - (this.frame- 25) + 10, (this.frame - 15) * 2 - 4, (this.frame - 15) * 2 - 4, 0, 180);
                        }
                        
                        if(this.frame > 25 && this.frame %2 == 0){
                            for(int b = 0;b<2;b++){
                                int introEx = viewWidth - 83 + Math.abs(rng.nextInt() % 14) * 5   ;
                                int introEy = (posY - 66  - 82) + Math.abs(rng.nextInt() % 10) * 2 ;
                                g.setClip(introEx, introEy, 14, 73);
                                g.drawImage(spriteImage, introEx - sx[23], introEy - sy[23],
                                        Graphics.TOP | Graphics.LEFT);
                                g.setClip(introEx, introEy + 54, 14, 73);
                                g.drawImage(spriteImage, introEx - sx[23],
                                        introEy - sy[23] + 54, Graphics.TOP | Graphics.LEFT);
                                g.setClip(introEx, introEy + 54 * 2 + 13, 14, 14);
                                g.drawImage(spriteImage, introEx - sx[7],
                                        introEy - sy[7] + 54 * 2 + 13, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    break;
                case 2:
                    if(this.frame < 50){
                        int lightLevel = 20;
                        introX -= 10;
                        // The beam widens 2 px per frame for ten frames and then holds at 40 px,
                        // in three nested colours.
                        if(this.frame < 10){
                            introX -= frame;
                            lightLevel += frame * 2;
                        }else{
                            introX -= 10;
                            lightLevel += 20;
                        }
                        g.setClip(0,0, viewWidth, posY);
                        g.setColor(0xff9933);
                        g.fillRect(introX + 15, 0,  lightLevel, posY);
                        g.setColor(0xffcc00);
                        g.fillRect(introX + 17, 0,  lightLevel -  4, posY);
                        g.setColor(0xffffff);
                        g.fillRect(introX + 19, 0,  lightLevel -  8, posY);
                        for(int m = 0;m<5;m++){
                            int a = 6 + this.frame % 2;
                            g.setClip(introX + (m* 7) + 12,posY - 12, 14, 14); 
                            g.drawImage(spriteImage, introX + (m* 7) + 12 - sx[a], posY - sy[a] - 12, Graphics.TOP
                                        | Graphics.LEFT);
                        }
                        
                        if(this.frame > 20  && this.frame %2 == 0){
                            for(int b = 0;b<3;b++){
                                int introEx = 40 + b * 8  + Math.abs(rng.nextInt() % 25) * 7   ;
                                int introEy = (posY - 66  - 82) + Math.abs(rng.nextInt() % 10) * 3 ;
                                g.setClip(introEx, introEy, 14, 73);
                                g.drawImage(spriteImage, introEx - sx[23], introEy - sy[23],
                                        Graphics.TOP | Graphics.LEFT);
                                g.setClip(introEx, introEy + 54, 14, 73);
                                g.drawImage(spriteImage, introEx - sx[23],
                                        introEy - sy[23] + 54, Graphics.TOP | Graphics.LEFT);
                                g.setClip(introEx, introEy + 54 * 2 + 13, 14, 14);
                                g.drawImage(spriteImage, introEx - sx[7],
                                        introEy - sy[7] + 54 * 2 + 13, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    break;
                case 3:
                    if(this.frame < 41){
                        int a = 18 + this.frame % 2;
                        for (int k = 0; k < 2; k++) {
                            // Two stacks move apart 18 px every 4 frames; each is frame % 6 levels
                            // of 15 px tall.
                            int cx = introX + (this.frame / 4) * 18 * (k * 2 -1);
                            for (int j =this.frame % 6; j >= 0; j--) {
                                if (j != 5) {
                                    for (int m = 0; m < 2; m++) {
                                        g.setClip(cx + m * 8, introY - ((j) * 15), 18,
                                                32);
                                        g.drawImage(spriteImage, cx + m * 8
                                                - sx[a], introY - ((j) * 15) - sy[a],
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    g.setClip(cx + 4, introY - ((j) * 15), 18, 32);
                                    g.drawImage(spriteImage, cx + 4 - sx[a], introY
                                            - ((j) * 15) - sy[a], Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    if(this.frame < 50 ){
                        if(this.frame > 26 && this.frame < 45){
                            for(int j =this.frame % 27; j > 0; j--){
                                if(j != this.frame % 27){
                                    for(int m = 0;m<2;m++){
                                        g.setClip(introX + 25 + j * 15  + this.frame % 3 * 2, introY -7 + m * 8, 32, 18);
                                        g.drawImage(spriteImage, introX + 25 + j * 15 + this.frame % 3 * 2 - sx[24 + this.frame % 2], introY -7 + m * 8 - sy[24 + this.frame % 2], Graphics.TOP
                                                | Graphics.LEFT);
                                    }
                                }else{
                                    g.setClip(introX + 25 , introY+ 0, 32, 18);
                                    g.drawImage(spriteImage, introX + 25  - sx[24 + this.frame % 2], introY + 0 - sy[24 + this.frame % 2], Graphics.TOP
                                            | Graphics.LEFT);
                                }
                            }
                        }
                        
                        // Four cells spread from a centre for ten frames, switching to the larger
                        // 18×32 cell at frame 10, then the outer ones converge from frame 15 to
                        // 25.
                        for(int j =0; j<4; j++){
                            int cx = introX + 10;
                            int cy = posY -40;
                            int size = 14;
                            int _w = 16;
                            int _h = 16;
                            if(this.frame >= 10){
                                _w = 18;
                                _h = 32;
                            }
                            if(j == 0 || j == 2){
                                if(this.frame < 10){
                                    cy = cy +  4 * this.frame * (j - 1);
                                }else{
                                    cy = cy +  4 * 10 * (j - 1);
                                }
                                
                                if(this.frame >= 15 && this.frame < 25){
                                    cy += -4 * (this.frame -15 ) * (j - 1);
                                    cx += 2 * (this.frame -15 );
                                }else if(this.frame >= 25){
                                    cy +=  (-4 * 9) * (j - 1);
                                    cx += 2 * 9;
                                }
                            }else{
                                if(this.frame < 10){
                                    cx = cx +  3 * this.frame * (j - 2);
                                }else{
                                    cx = cx +  3 * 10 * (j - 2);  
                                }
                                if(j == 1){
                                    if(this.frame >= 15 && this.frame <25 ){
                                        cx += 3 * 2 * (this.frame - 15 );
                                    }else if(this.frame >= 25 ){
                                        cx += 3 * 2 * 9 ;
                                    }
                                }
                            }


                            if(this.frame >= 10){
                                size = 18 + this.frame % 2;
                            }

                            g.setClip(cx, cy, _w, _h);
                            g.drawImage(spriteImage, cx - sx[size], cy - sy[size],
                                        Graphics.TOP | Graphics.LEFT);
                            
                        }
                    }
                    break;
                case 5:
                    if(this.frame < 40){
                        for(int j =0;j <20; j++){
                            int a = 18 + this.frame % 2;
                            // Twenty cells fall 16 px per frame from positions tileX and tileY ×
                            // 12, each later one starting 8 px further left; only those above posY
                            // are drawn.
                            int dx = tileX[j] * 12 + (this.frame - 10 - j * 2) * 4;
                            int dy = -tileY[j] * 12 + (this.frame - 10) * 16;
                            if(dy < posY){
                                g.setClip(dx, dy, 18, 32);
                                g.drawImage(spriteImage, dx- sx[a], dy- sy[a],
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        
                        for(int b = 0;b<3;b++){
                            int renderX = Math.abs(rng.nextInt() % 25) * 8 ;
                            int renderY = Math.abs(rng.nextInt() % 15) * 8 ;
                            int a = this.frame % 2;
                            g.setClip(renderX, renderY, 14, 14);
                            g.drawImage(spriteImage, renderX - sx[a], renderY
                                    - sy[a], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case 6:
                    if(this.frame < 50){
                        // Sixteen rows rise 8 px per frame until frame 15, hold, and from frame 26
                        // descend and spread right, landing at posY - 15.
                        for(int j = 16; j >0; j--){
                            int cx = introX + 40;
                            int cy;
                            if(this.frame < 15){
                                cy = posY + j * 8 - this.frame * 8 - 15;
                            }else if(this.frame > 25 ){
                                cy = posY + j * 8 - 135 + ((this.frame - 25 + (16 - j ) / 2)) * 3;
                                if(cy < (posY -  15)){
                                    cx = introX + (this.frame - 25 + (16 - j ) / 2) * 3 + 40;
                                }else{
                                    cy = posY -  15;
                                    cx = introX + (16 -  j ) * 10 + 40;
                                }
                            }else{
                                cy = posY + j * 8 - 115;
                            }
                            for(int m = 0;m<3;m++){
                                if(cy <= (posY -  15)){
                                    cx += 4;
                                    g.setClip(cx, cy, 16, 16);
                                    g.drawImage(spriteImage, cx - sx[13], cy - sy[13],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                if(this.frame < 15 || this.frame > 25){
                                    int a = this.frame % 3 + 3;
                                    g.setClip(cx, posY -  15, 14, 14);
                                    g.drawImage(spriteImage, cx - sx[a], posY -  15 - sy[a],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        if(this.frame > 15 && this.frame < 25){
                            int a =  this.frame % 2 + 21;
                            g.setClip((this.frame - 15) * 5, posY - 40, 25, 31);
                            g.drawImage(spriteImage, (this.frame - 15) * 5 - sx[a], posY - 40 - sy[a],
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case 7:
                    // Twenty cells rise 13 px per frame from tileX × 14 and tileY × 18,
                    // alternating cells 11 and 13.
                    for(int j =0;j <20; j++){
                        if(this.frame < 55){
                            int cx = tileX[j] * 14;
                            int cy = tileY[j] * 18 - this.frame * 13;
                            int a = 11 + j % 2 * 2;
                            if(cy < posY){
                                g.setClip(cx, cy, 14, 13);
                                g.drawImage(spriteImage, cx - sx[a], cy - sy[a],
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    break;
                case 8:
                    if(this.frame < 40){
                        int size = 10;
                        if(this.frame >= 10){
                            // A pyramid drops in 15 px per frame for ten frames, then loses one
                            // row every 3 frames while sparks appear at its base.
                            size = 10 - (this.frame - 10) / 3 % 10;
                        }
                        for(int i = size; i>=0;i--){
                            for(int j = 0; j < i; j++){
                                int cx = viewWidth / 2 + j * 14 - i * 7 ;
                                int cy = posY - (size - i ) * 8 - 15;
                                if(this.frame < 10){
                                    cy += this.frame * 15 - posY - 15;
                                }
                                g.setClip(cx, cy, 16, 16);
                                g.drawImage(spriteImage, cx - sx[13], cy - sy[13],
                                        Graphics.TOP | Graphics.LEFT);
                                
                            }
                            if(this.frame >= 10){
                                int size2 = this.frame % 3 + 3;
                                g.setClip(viewWidth / 2  - i * 7, posY - 15 , 14, 14);
                                g.drawImage(spriteImage, viewWidth / 2  - i * 7 - sx[size2], posY - 15  - sy[size2],
                                        Graphics.TOP | Graphics.LEFT);
                                g.setClip(viewWidth / 2  + i * 7, posY - 15 , 14, 14);
                                g.drawImage(spriteImage, viewWidth / 2  + i * 7 - sx[size2], posY - 15  - sy[size2],
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    break;
                case 9:
                    if(this.frame < 50){
                        int dx;
                        int dy;
                        int borderSize;
                        // A disc grows 3 px per frame for 25 frames, then holds at 75 px while
                        // moving right 10 px per frame with a spark trail.
                        if(this.frame < 25){
                            dx = introX - (this.frame * 2 - (this.frame + 1) % 2);
                            dy = introY - (this.frame * 4 - this.frame % 2);
                            borderSize = this.frame * 3;
                        }else if(this.frame >= 25){
                            for(int j =0; j < this.frame % 10; j++){
                                int a = 3 + this.frame % 3 ;
                                g.setClip(introX + 18 + 7 +  j * 14 , posY - 5, 14, 14);
                                g.drawImage(spriteImage, introX + 18 + 7 -sx[a] + j * 14, posY - 5 - sy[a],
                                        Graphics.TOP | Graphics.LEFT);
                            }
                            borderSize = 75;
                            dx = introX - (30 - ((this.frame - 25) * 10) - (this.frame + 1) % 2);
                            dy = introY - (50 - this.frame % 2);
                        }else{
                            dx = introX - (50 - (this.frame + 1) % 2);
                            dy = introY - (100 - this.frame % 2);
                            borderSize = 75;
                        }
                        g.setClip(0,0,viewWidth, viewHeight);
                        g.setColor(0xff9933);
                        g.fillArc(dx + 18 +  7, dy - 15, borderSize, borderSize, 0, 360);
                        g.setColor(0xffffff);
                        g.fillArc(dx + 18 + 7 + 1, dy - 15 + 1,  borderSize - 3 , borderSize - 3, 0, 360);
                    }
                    break;
                case 10:
                    if(this.frame < 50){
                        // Three cells spread for ten frames, then from frame 18 oscillate with a
                        // three-colour beam 150 px long behind each.
                        for(int j =0;j <3; j++){
                            int cx = introX + 18 + 7;
                            int cy = posY - 30;
                            int size = 17;
                            if(j == 0 || j == 2){
                                if(this.frame < 10){
                                    cy +=  4 * this.frame * (j - 1);
                                }else{
                                    cy +=  4 * 10 * (j - 1);  
                                }
                                
                                if(this.frame >= 18){
                                    if(j == 0){
                                        cy += this.frame % 6 * 16;
                                    }else{
                                        cy -= this.frame % 6 * 8;
                                        cx += this.frame % 6 * 6;
                                    }
                                }
                            }else{
                                if(this.frame < 10){
                                    cx +=  3 * this.frame * j;
                                }else{
                                    cx +=  3 * 10 * j;  
                                }
                                if(this.frame >= 18){
                                    cx -= this.frame % 6 * 6;
                                    cy -= this.frame % 6 * 4;
                                }
                            }
                            
                            if(this.frame >= 10){
                                size = 15;
                            }
                            
                            g.setClip(cx, cy, 14, 16);
                            g.drawImage(spriteImage, cx - sx[size], cy - sy[size],
                                        Graphics.TOP | Graphics.LEFT);
                            
                            if(this.frame >= 18){
                                g.setClip(0,0,viewWidth, viewHeight);
                                g.setColor(0xff9933);
                                g.fillRect(cx + 11, cy, 10 * 15, 16);
                                g.setColor(0xffcc00);
                                g.fillRect(cx + 12, cy + 2, 10 * 15, 12);
                                g.setColor(0xffffff);
                                g.fillRect(cx + 13, cy + 4, 10 * 15, 8);
                            }
                            
                        }
                    }
                    break;
                case 11:
                    if(this.frame < 40){
                        for(int m = 6;m >= 0; m--){
                            for(int j = 0;j <= m * 2; j++){
                                int a = 18 + 3 +  this.frame % 2;
                                // A seven-row pyramid of cells moves right 6 px per frame.
                                int dx = j * 9 + this.frame * 6 - m * 9;
                                int dy = 21 * m;
                                g.setClip(dx, posY - 25 - dy, 25, 31);
                                g.drawImage(spriteImage, dx - sx[a], (posY - 25 - dy) - sy[a],
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.frame < 50){
                        int dx = 0;
                        // dy holds the beam's left x, moving 3 px left per frame while its width
                        // grows 6 px per frame and inner colours narrow.
                        int dy = introX  - this.frame * 3 ;
                        int borderSize = dx + this.frame * 6;
                        g.setClip(0,0,viewWidth, viewHeight);
                        g.setColor(0x3333ff);
                        g.fillRect(dy + 15, dx, borderSize, posY - 1);
                        g.setColor(0x3399ff);
                        g.fillRect(dy + 17 + this.frame / 5, dx, borderSize - 4  -  this.frame / 5 * 2, posY - 1);
                        g.setColor(0x00ffff);
                        g.fillRect(dy + 18 + (this.frame / 5) * 2, dx, borderSize - 6 -  (this.frame / 5) * 4, posY - 1);
                        g.setColor(0xffffff);
                        g.fillRect(dy + 19 + (this.frame / 5) * 4, dx, borderSize - 8 -  (this.frame / 5) * 6, posY - 1); 
                        
                        for(int j =0; j < (this.frame/4) * 3; j++){
                            g.setClip(dy + j * 9 + 10, posY - 7, 13, 12);
                            g.drawImage(spriteImage, dy + j * 9 + 10 - sx[6 + this.frame % 2], posY - 7 - sy[6 + this.frame % 2],
                                        Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case 13:
                    if(this.frame < 50){
                        int angle = 360;
                        int dx = viewWidth / 2 - 25 + this.frame % 2;
                        int dy = viewHeight / 2 - 25 - this.frame % 3;
                        // A disc sweeps open 30 degrees per frame for 12 frames, sinks 3 px per
                        // frame until 32, and after frame 28 gives way to a half disc growing 6 px
                        // per frame at posY.
                        if(this.frame < 12){
                            angle = this.frame * 30;
                        }else if(this.frame < 32){
                            dy += (this.frame -12) * 3;
                        }else{
                            dy -= 20 * 3;
                        }
                        
                        if(this.frame < 28){
                            g.setClip(dx, dy, 50, 50);
                            g.setColor(0xff);
                            g.fillArc(dx, dy, 50, 50, 0, angle);
                            g.setColor(0xffffff);
                            g.fillArc(dx + 4, dy + 4, 50 - 8, 50 - 8, 0, angle);
                        }else{
                            if(this.frame > 28 ){
                                int d = (this.frame - 28) % (26 + 22) * 6;
                                g.setClip(dx + 25 - d + 2, posY -  d + 8, (d * 2), (d * 2));
                                g.setColor(0xff);
                                g.fillArc(dx + 25 - d + 2, posY - d + 8, (d * 2), (d * 2), 0, 180);
                                g.setColor(0xffffff);
                                g.fillArc(dx + 25 - d + 4, posY - d + 10, (d * 2) - 4, (d * 2) - 4, 0, 180);
                            }
                        }
                    }
                    break;
                case 14:
                    if(this.frame < 50){
                        // Twenty groups of five cells cross the screen 15 px per frame, jittering
                        // by frame % 4.
                        for(int j =0; j< 20; j++){
                            for(int b = 0;b < 2; b++){
                                for(int m = 0;m< 2 ;m++){
                                    int px = this.frame * 15 + b * 16 + m * 16 + (1 - b * 2) * (this.frame % 4) * 4 - tileY[j] * 20;
                                    int py = 30  -  b * 16 + m * 16 + (1 - m * 2) * (this.frame % 4) * 4 + tileX[j] * 10;
                                    g.setClip(px, py, 16, 16);
                                    g.drawImage(spriteImage, px - sx[12], py - sy[12],
                                                Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            
                            g.setClip(this.frame * 15 + 16 - tileY[j] * 20, 30 + tileX[j] * 10, 16, 16);
                            g.drawImage(spriteImage, this.frame * 15 + 16 - tileY[j] * 20 - sx[12], 30 + tileX[j] * 10 - sy[12],
                                        Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
            }
        }
        
        //玩家
        int[] layer = new int[] { 0, 1 };
        // The casting pose, body cell (0, 1) with its overlay, is drawn last so it stands on top
        // of the effects.
        g.setClip(posX, posY - partHeights[layer[0] + 1],
                partWidths[layer[0]][layer[1] + 1], partHeights[layer[0] + 1]);
        g.drawImage(tileImage, posX - partWidths[layer[0]][layer[1]], posY
                - partHeights[layer[0] + 1], Graphics.TOP | Graphics.LEFT);
        drawPart(g, posX, posY - partHeights[layer[0] + 1], layer[0], layer[1]);
    }
    
    public int tileIndex(){
        // Same index move uses for left and up moves: row of posY - 15 times tiles per map row,
        // plus the column of posX.
        return (posY - 16 + 1) / 16 * (map.mapWidth / 16) + (posX) / 16;
    }
    
    public void drawAnimation(Graphics g){
        // Monster attack, state 1. A moving monster plays only segment 0; otherwise two segments
        // are picked once at random from 0 and 1 and kept in moveSteps until the animation ends.
        if(this.firesFollower){
            if(this.moveSteps == null){
                this.moveSteps = new int[1];
            }
            this.moveSteps[0] = 0;
        }else{
            if(this.moveSteps == null){
                this.moveSteps = new int[2];
                this.moveSteps[0] = Math.abs(rng.nextInt()  / 3 % 2);
                this.moveSteps[1] = Math.abs(rng.nextInt()  / 3 % 2);
            }
        }
        int l1 = 0;
        // l1 is the frame count summed over the chosen segments.
        for(int i = 0; i < this.moveSteps.length; i++){
            if(this.moveSteps[i] >= 0){
                l1 += pathSegments[this.kind - 1][this.moveSteps[i]].length;
            }
        }
        int[] steps = new int[l1];
        int ptr = 0;
        int[] pathDeltaX = new int[l1];
        int[] pathDeltaY = new int[l1];
        for(int i = 0; i < this.moveSteps.length; i++){
            if(this.moveSteps[i] >= 0){
                for (int j = 0; j < framePosTable[this.kind - 1][this.moveSteps[i]].length; j += 2) {
                    pathDeltaX[ptr] = framePosTable[this.kind - 1][this.moveSteps[i]][j];
                    pathDeltaY[ptr] = framePosTable[this.kind - 1][this.moveSteps[i]][j + 1];
                    ptr++;
                }
            }
        }
        ptr = 0;
        for(int i = 0; i < this.moveSteps.length; i++){
            if(this.moveSteps[i] >= 0){
                for (int j = 0; j < pathSegments[this.kind - 1][this.moveSteps[i]].length; j++) {
                    steps[ptr] = pathSegments[this.kind - 1][this.moveSteps[i]][j];
                    ptr++;
                }
            }
        }
        
        int tmp = posX;
        int tmp2 = posY;
        // Draws cell steps[frame]: the clip is the cell's width from clipOffsets by 63 px, placed
        // so the anchorX point sits at posX.
        if(this.frame < steps.length){
            int index = steps[this.frame];
            int dir = 0;
            int clipX = clipOffsets[this.kind - 1][index];
            int speed = pathDeltaX[this.frame];
            // calcPushBack keeps the monster at least 34 px right of the player; while the player
            // casts (state 3) or this monster is moving, it stays put.
            pathDeltaX[this.frame] = calcPushBack(speed);
            if(this.battle.player != null && this.battle.player.action == 3){
                pathDeltaX[this.frame] = 0;
            }else if(this.firesFollower){
                pathDeltaX[this.frame] = 0;
            }
            g.setClip(tmp + pathDeltaX[this.frame] - map.cursorIndex - anchorX[this.kind - 1][index] + dir,
                    tmp2 + pathDeltaY[this.frame]   - map.scrollY,
                    clipOffsets[this.kind - 1][index + 1] - clipOffsets[this.kind - 1][index], 63);
            g.drawImage(tileImage, tmp - clipX + pathDeltaX[this.frame] - map.cursorIndex - anchorX[this.kind - 1][index] + dir ,
                    tmp2 + pathDeltaY[this.frame]  - map.scrollY, Graphics.TOP | Graphics.LEFT);
        }
         
        if(this.frame < l1){
            if(posX + pathDeltaX[this.frame] < map.mapWidth - 40 && posX + pathDeltaX[this.frame] > 0)
                posX += pathDeltaX[this.frame];
            posY += pathDeltaY[this.frame];
        }
        // Frames pause while the player casts.
        if(this.battle.player != null && this.battle.player.action != 3)
            this.frame++;

        // Ends one frame before l1: back to state 0 with moveSteps cleared so the next attack
        // picks new segments; a moving monster releases its follower at its screen x - 10.
        if (this.frame >= l1 - 1) {
            this.action = 0;
            moveSteps = null;
            if(this.firesFollower){
                this.followerX = posX - map.cursorIndex - 10;
            }
            this.followerStartX = followerX;
            this.firesFollower = false;
        }
    }
    
    public int targetSlotMove(int a, int b){
        // Decides whether frame a of an attack lands and applies the hit directly: b 0 is a player
        // combo, b 1 a monster attack, b 2 a monster follower. Always returns -1.
        if(a <= 0){
            return -1;
        }
        int result = -1;
        int selectedPiece = -1;
        int sum = 0;
        boolean isValid = false;
        if(b == 0 ){
            // Running frame total of the first i1 + 1 moves of the group; a move lands on its last
            // frame, total - 1. E.g. moves of 4 and 5 frames land at a = 3 and a = 8.
            for(int i1 = 0;i1 < 5;i1++){
                sum = 0;
                for(int i2 = 0;i2 <= i1;i2++){
                    if(this.slots[i2 + this.slotBase] != -1)
                        sum += this.partLayout[this.slots[i2+ this.slotBase]].length;
                }
                if(a == (sum - 1) && a != 0){
                    isValid = true;
                    selectedPiece = this.slots[i1+ this.slotBase];
                    this.selectedSlot = i1 + this.slotBase;
                    break;
                }
                // On the frame right after a move ends, the player's y is reset to 227.
                if(a == sum && a != 0){
                    this.posY = GameCanvas.startY;
                }
            }
            if(!isValid){
                return result;
            }
            // Every enemy whose x exceeds the player's by at most attackRange[move] is hit and
            // flashed, with 70% odds knocked into state 2 at frame 1, and pushed 20 + 3 × index px
            // right, clamped at mapWidth - 34.
            for(int l = 0; l < this.battle.enemies.length; l++){
                if(this.battle.enemies[l].posX - this.posX <=  attackRange[selectedPiece]){
                    attackUnit(this.battle.enemies[l], this.kind, this.selectedSlot);
                    this.battle.enemies[l].statusFlags = this.battle.enemies[l].statusFlags | 64;
                    this.battle.enemies[l].flashCount = 0;
                    if(Math.abs(rng.nextInt() % 10)  < 7 ){
                        this.battle.enemies[l].action = 2;
                        this.battle.enemies[l].frame = 1;
                    }
                    this.battle.enemies[l].posX += 20 + l * 3;
                    if(this.battle.enemies[l].posX + 34 > this.map.mapWidth){
                        this.battle.enemies[l].posX = this.map.mapWidth - 34;
                    }
                }
            }
            return result;
       }else if(b == 1){
            // Segment i1 - 1 lands when a is one less than the frame total of segments before i1;
            // for i1 0 that would need a = -1, which a > 0 rules out.
            for(int i1 = 0;i1 < this.moveSteps.length;i1++){
                sum = 0;
                for(int i2 = 0;i2 < i1;i2++){
                    sum += GameState.pathSegments[this.kind - 1][this.moveSteps[i2]].length;
                }
                if(a == (sum - 1) && a != 0){
                    isValid = true;
                    selectedPiece = this.moveSteps[i1 - 1];
                    this.selectedSlot = i1 - 1;
                    break;
                }
            }
           if(isValid && this.battle != null){
               // In range per stepRange: the player is hit and flashed; half the time its y resets
               // to 227 and its combo path is dropped, and 40% of those also stun it into state 4.
               if(this.posX - this.battle.player.posX <=  stepRange[selectedPiece]){
                   attackUnit(this.battle.player, this.kind, this.selectedSlot);
                   if(Math.abs(rng.nextInt() % 100 ) < 50 ){
                       if(Math.abs(rng.nextInt() % 10 ) < 4 ){
                           this.battle.player.action = 4;
                       }
                       this.battle.player.posY = GameCanvas.startY;
                       this.battle.player.pathSteps = null;
                       this.battle.player.pathDx = null;
                       this.battle.player.pathDy = null;
                   }
                   this.battle.player.flashCount = 0;
                   this.battle.player.statusFlags = this.battle.player.statusFlags | 64;
               }
               return result;
           }
           return result;
        }else if(b == 2){
           if(this.battle != null && this.battle.player != null && this.map != null){
               // The follower hits once its screen x is left of the player's screen x + 25; followerX
               // -10 then stops paint drawing it.
               if(this.followerX < this.battle.player.posX - this.map.cursorIndex + 25 && followerX >= 0){
                   attackUnit(this.battle.player, this.kind, 0);
                   this.battle.player.flashCount = 0;
                   this.battle.player.statusFlags = this.battle.player.statusFlags | 64;
                   this.followerX = -10;
               }
           }
        }
        return result;
    }
    
	private int calcPushBack(int speed){
	    // Limits a step of speed px so bodies do not overlap. The player's step is capped at the
	    // gap to the nearest enemy minus 34, and zeroed if negative or if it would bring the player
	    // within 68 px of the right edge; without an enemies array it returns 2000.
	    int attackRange = 30 + 4;
        int paddingRight = 30 + 4;
        int minX = this.map.mapWidth;
        if(this.kind == 0){
            if(this.battle.enemies == null){
                return 2000;
            }
            for(int j =0;j < this.battle.enemies.length; j++){
                if(this.battle.enemies[j] == null){
                    continue;
                }
                if(this.battle.enemies[j].posX < minX){
                    minX = this.battle.enemies[j].posX;
                }
            }
            // E.g. posX 100, speed 10, nearest enemy at 130: min(10, -4) gives 0, so the player
            // stops.
            int validDistance = Math.min(speed, minX - this.posX - attackRange);
            
            if(validDistance <= 0){
                validDistance = 0;
            }else if(this.posX + validDistance + paddingRight + paddingRight >= this.battle.map.mapWidth ){
                validDistance = 0;
            }
            
            // When the step is cut short but still positive, enemies within reach are pushed by the
            // same distance.
            if(validDistance < speed && validDistance > 0){
                for(int j = 0; j< this.battle.enemies.length; j++){
                    if(this.posX + validDistance  + attackRange > this.battle.enemies[j].posX){
                        this.battle.enemies[j].posX += validDistance;
                    }
                }
            }
            return validDistance;
        }else{
            // Monsters: the step is raised so x stays at least 34 px right of the player; e.g.
            // player at 100, monster at 130 stepping -4: max(-4, 4) = 4, moving it to 134.
            int validDistance = Math.max(speed, this.battle.player.posX + attackRange - this.posX);
            return validDistance;
        }
	}
	
	
    private boolean isEnabledStep(){
        // The player moving right (dir -4) is blocked when any living enemy's x exceeds its own by
        // 30 px or less, enemies behind included. A monster moving left needs more than 30 px to
        // the player; in other directions it is blocked once x + 40 passes the map width.
        boolean res = true;
        if(this.kind == 0){ //玩家
            if(this.direction == -4){
                for(int j =0;j < this.battle.enemies.length; j++){
                    if(this.battle.enemies[j] == null || this.battle.enemies[j].hp <= 0 ){
                        continue;
                    }
                    if(this.battle.enemies[j].posX - this.posX > 30){
                        res = true;
                    }else{
                        return false;
                    }
                }
            }
        }else{
            if(this.direction == -3){
                if(this.posX - this.battle.player.posX > 30){
                    res = true;
                }else{
                    res = false;
                }
            }else{
                if(this.posX + 40 > this.map.mapWidth){
                    res = false;
                }
            }
        }
        return res;
    }
	
    public int rollLevelBonus(){
        int idx = 0;
        // Level plus a bonus from a roll of 0..100: +0 above 70, +1 for 31..70, +2 for 16..30, +3
        // for 6..15, +0 for 5 or below.
        int tmp0 = Math.abs(rng.nextInt() % 101);
        if(tmp0 > 70){
            idx = 0;
        }else if(tmp0 > 30){
            idx = 1;
        }else if(tmp0 > 15){
            idx = 2;
        }else if(tmp0 > 5){
            idx = 3;
        }
        return (this.levelWord>>16) + idx;
    }

    protected void drawPath(Graphics g, int[] piece, int base, int ox, int oy) {
        // Player combo animation: copies five move ids from base in slots (or piece), builds the
        // path once, then draws the frame's body cell, overlay and effect. With ox below 0 it is
        // live and moves the player; otherwise it previews at (ox, oy) in a loop.
        int[] slot = new int[5];
        if (piece == null) {

            System.arraycopy(this.slots, base, slot, 0, slot.length);
        } else {
            System.arraycopy(piece, base, slot, 0, slot.length);
        }
        if (pathSteps == null) {
            buildPath(slot, base);
        }
        int initX = 0;
        int diffY = 0;
      
        int padding = 30 + 4;
        int worldMapWidth = map.mapWidth;
        if (ox < 0) {
            initX = this.posX;
            diffY = this.posY;
        } else {
            initX = ox;
            diffY = oy;
        }
        if (frame < pathSteps.length) {
            int rowIndex = pathSteps[frame][0];
            int colIndex = pathSteps[frame][1];
            int dx = 0;
            // Left edge of cell colIndex is the sum of its row's widths up to it, the top the sum
            // of heights up to rowIndex; e.g. row 0, column 1 starts at 0 + 25 and is 31 wide.
            for (int i = 0; i < colIndex + 1; i++) {
                dx += partWidths[rowIndex][i];
            }
            int dy = 0;
            for (int i = 0; i < rowIndex + 1; i++) {
                dy += partHeights[i];
            }
            // Rows after 0 are lowered by their height difference to row 0 so all cells share one
            // bottom.
            if (rowIndex != 0) {
                diffY += partHeights[1] - partHeights[rowIndex + 1];
            }
            int speed = pathDx[frame];
            pathDx[frame] = calcPushBack(speed);
            // A preview with positive coordinates is drawn 20 px in and never moves.
            if(ox > 0 && oy > 0 && piece != null){
                diffY += 20;
                initX += 20;
                pathDx[frame] = 0;
            }
            g.setClip(initX + pathDx[frame]
                    - map.cursorIndex, diffY + pathDy[frame] - map.scrollY,
                    partWidths[rowIndex][colIndex + 1],
                    partHeights[rowIndex + 1]);
            g.drawImage(tileImage, initX - dx + pathDx[frame] - map.cursorIndex,
                    diffY - dy + pathDy[frame] - map.scrollY, Graphics.TOP | Graphics.LEFT);
            drawPart(g, initX + pathDx[frame] - map.cursorIndex, diffY
                    + pathDy[frame] - map.scrollY, rowIndex, colIndex);

            drawPiece(g, slot, initX + pathDx[frame] - map.cursorIndex, diffY
                    + pathDy[frame] - map.scrollY, frame);
        }
        // Live mode moves x within 0 and mapWidth - 40, scrolls the map through handleKey when
        // battle.canScroll allows, and drags enemies within 34 px along.
        if (frame < pathSteps.length&& ox < 0) {
            if(posX + pathDx[frame] < worldMapWidth - 40 && posX + pathDx[frame] > 0) {
                posX += pathDx[frame];
                if(battle.canScroll(battle.player.posX,battle.player.bottomY(), -4)){
                    map.handleKey(pathDx[frame], 5);
                }
                GameState[] sps = this.battle.enemies;
                for(int i =0; i < sps.length;i++){
                    if(sps[i].posX <= posX + padding){
                        sps[i].posX += pathDx[frame];
                    }
                }
            }
           
            posY += pathDy[frame];
        }

        // Live play ends after the last frame with state 0 and the path dropped; preview play
        // wraps frame to 0 and rebuilds on the next call.
        if (ox < 0) {
            if (frame++ >= pathSteps.length - 1) {
                this.action = 0;
                pathSteps = null;
                pathDx = null;
                pathDy = null;
                System.gc();
            }
            
        } else {
            
            if (frame++ >= pathSteps.length) {
                frame = 0;
                pathSteps = null;
                pathDx = null;
                pathDy = null;
                System.gc();
            }
        }
    }

    public void drawBody(Graphics g) {
        // Idle pictures. The player alternates cells (1, 1) and (0, 4) by frame parity, or shows
        // (1, 1) with a 1 px shake while stunned in state 4; row-1 cells are drawn 16 px lower.
        int frameWidth = frameWidth();
        int frameHeight = frameHeight();
        if (this.kind == 0) {
            int[][] layers;
            if(this.action == 4){
                layers = new int[][] { { 1, 1 }, { 1, 1 }
                };
            }else{
                layers = new int[][] { { 1, 1 }, { 0, 4 }
                };
            }
            int currentLayer = frame % 2;
            int offsetX = partWidths[layers[currentLayer][0]][layers[currentLayer][1] + 1];
            int offsetY = partHeights[layers[currentLayer][0] + 1];
            int skip = 0;
            int offset = 0;
            // skip and offset are the cell's left and top in the sheet, summed as in drawPath.
            for (int i = 0; i < layers[currentLayer][1] + 1; i++) {
                skip += partWidths[layers[currentLayer][0]][i];
            }
            for (int i = 0; i < layers[currentLayer][0] + 1; i++) {
                offset += partHeights[i];
            }
            if(this.action == 4){
                setRegion(skip, offset, offsetX,
                        offsetY, posX - map.cursorIndex - frame % 2, posY
                                - map.scrollY + 16, 0);
                drawPart(g, posX - map.cursorIndex - frame % 2, posY
                        - map.scrollY + 16, layers[0][0], layers[0][1]);
            }else{
                if (layers[currentLayer][0] == 1) {
                    setRegion(skip, offset, offsetX,
                            offsetY, posX - map.cursorIndex, posY
                                    - map.scrollY + 16, 0);
                    drawPart(g, posX - map.cursorIndex, posY
                            - map.scrollY + 16, layers[0][0], layers[0][1]);
                } else {
                    setRegion(skip, offset, offsetX,
                            offsetY, posX - map.cursorIndex, posY
                                    - map.scrollY, 0);
                    drawPart(g, posX - map.cursorIndex, posY - map.scrollY,
                            layers[1][0], layers[1][1]);
                }
            }
        } else {
            // Monsters alternate the two idle cells of pathSegments sequence 2, or hold the second
            // one in state 2.
            int[] layers = new int[] { pathSegments[this.kind - 1][2][0],
                    pathSegments[this.kind - 1][2][1] };
            int offsetY = 60;
            if (this.action == 2) {
               
                int skip = clipOffsets[this.kind - 1][layers[1] + 1]
                        - clipOffsets[this.kind - 1][layers[1]];
                setRegion(clipOffsets[this.kind - 1][layers[1]], 0,
                        skip, offsetY,
                        posX - map.cursorIndex - anchorX[this.kind - 1][layers[1]], posY
                                - map.scrollY, 0);
            } else {
                int currentLayer = frame % 2;
                int skip = clipOffsets[this.kind - 1][layers[currentLayer] + 1]
                        - clipOffsets[this.kind - 1][layers[currentLayer]];
                setRegion(clipOffsets[this.kind - 1][layers[currentLayer]], 0,
                        skip, offsetY, posX - map.cursorIndex
                                - anchorX[this.kind - 1][layers[currentLayer]],
                        posY - map.scrollY, 0);
            }
        }
    }

    private void drawPart(Graphics g, int offsetX, int offsetY, int row,
            int col) {
        // Draws the battle.partSheet overlay for body cell (row, col) when frameTable names one; its
        // bottom sits on the body cell's bottom, offsetY + partHeights[row + 1], shifted by
        // bodyOffsets.
        int x = 0;
        int y = 0;
        int segRow = frameTable[row][col][0];
        int segCol = frameTable[row][col][1];
        if (segRow >= 0 && segCol >= 0) {
            int left = 0;
            int top = 0;
            for (int i = 0; i < segRow + 1; i++) {
                top += segmentHeights[i];
            }
            for (int i = 0; i < segCol + 1; i++) {
                left += segmentWidths[segRow][i];
            }
            x = offsetX + bodyOffsets[row][col][0];
            y = offsetY + partHeights[row + 1] + bodyOffsets[row][col][1] - segmentHeights[segRow + 1];
            g.setClip(x, y, segmentWidths[segRow][segCol + 1], segmentHeights[segRow + 1]);
            g.drawImage(battle.partSheet, x - left, y - top,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawPiece(Graphics g, int[] piece, int offsetX, int offsetY,
            int frame) {
        // Walks piece summing frame counts to find the move owning this frame; pindex is the frame
        // within it. E.g. moves of 4 and 5 frames: frame 6 belongs to the second move at pindex 2.
        // Effects begin at pindex 2.
        int zindex = 0;
        int pindex = 0;
        int s = 0;
        for (int i = 0; s < frame + 1 && i < piece.length; i++) {
            if (piece[i] >= 0) {
                zindex = piece[i];
                pindex = frame - s;
                s += partLayout[piece[i]].length;
            }
        }
        int x = 0;
        int y = 0;
        if (pindex >= 2 && pindex < pieceOrigins[zindex].length + 2) {
            int row = pieceOrigins[zindex][pindex - 2] >> 16;
            int col = pieceOrigins[zindex][pindex - 2] & 65535;
            if (row == 0 && col == 0)
                return;
            // Stored 1-based, so one is subtracted before indexing the prefix sums.
            row--;
            col--;
            x = offsetX + pieceDx[zindex][pindex - 2];
            y = offsetY - pieceDy[zindex][pindex - 2];
            int left = 0;
            int top = 0;
            for (int i = 0; i < col + 1; i++) {
                left += pieceWidths[row][i];
            }
            for (int i = 0; i < row + 1; i++) {
                top += pieceHeights[i];
            }
            g.setClip(x, y, pieceWidths[row][col + 1], pieceHeights[row + 1]);
            g.drawImage(battle.pieceSheet, x - left, y - top, Graphics.TOP
                    | Graphics.LEFT);
        }
    }
    
    private void drawHitFlash(Graphics g){
        // Three flash frames from row 4 of the pieceSheet grid, column flashCount; the row's top is
        // the sum of the first five row heights.
        if(this.flashCount >= 3){
            return;
        }
        int tail = this.flashCount;
        int puffLength = 0;
        g.setClip(this.posX - map.cursorIndex, this.posY - map.scrollY, pieceWidths[4][tail + 1], pieceHeights[5]);
        for (int i = 0; i < tail + 1; i++) {
            puffLength += pieceWidths[4][i];
        }
        int top1 = 0;
        for (int i = 0; i < 5; i++) {
            top1 += pieceHeights[i];
        }
        g.drawImage(battle.pieceSheet, this.posX - map.cursorIndex - puffLength, this.posY - map.scrollY - top1, Graphics.TOP
                | Graphics.LEFT);
    }
    
    private void drawFollower(Graphics g){
        // Draws the follower from the player's spriteImage at followerX: a fixed 12×12 cell plus a
        // second one alternating between two images every three frames. Anchor 20 equals
        // Graphics.TOP | Graphics.LEFT.
        g.setClip(this.followerX , this.posY + 15, 12, 12);
        g.drawImage(this.battle.player.spriteImage, this.followerX - 29  , this.posY - 15 + 15,
                20);
        // 动画
        if ((this.frame % 6) < 3) {
            g.setClip(this.followerX + 10 , this.posY + 40 , 16, 12);
            g.drawImage(this.battle.player.spriteImage, this.followerX + 10 , this.posY + 40
                    - 16, 20);
        } else {
            g.setClip(this.followerX + 10 , this.posY + 40 , 11, 12);
            g.drawImage(this.battle.player.spriteImage, this.followerX + 10 - 14 , this.posY + 40
                    - 16, 20);
        }
    }
    

	protected void buildPath(int[] slot, int base) {
        // Counts the frames of every non-empty move, then fills pathSteps, pathDx and pathDy in
        // move order; slot null reads five ids from slots at base. Both passes must skip the same
        // entries so ptr ends at total.
        int total = 0;

        if (slot == null) {
            for (int i = 0; i < 5; i++) {
                if (this.slots[i + base] >= 0)
                    total += partLayout[this.slots[i + base]].length;
                
            }
        } else {
            for (int i = 0; i < slot.length; i++) {
                if (slot[i] >= 0)
                total += partLayout[slot[i]].length;

            }
        }
        this.pathSteps = null;
        this.pathSteps = new int[total][2];
        int ptr = 0;
        this.pathDx = null;
        this.pathDy = null;
        pathDx = new int[total];
        pathDy = new int[total];
        // 位移以 +30 偏移打包存储: 高16位为 x, 低16位为 y
        if (slot == null) {
            for (int i = 0; i < 5; i++) {
                if (this.slots[i + base] >= 0) {
                    for (int j = 0; j < partLayout[this.slots[i + base]].length; j++) {
                        // High half minus 30 is dx, low half minus 30 is dy; e.g. (34 << 16) | 26
                        // gives dx 4 and dy -4.
                        pathDx[ptr] = (partOffsets[this.slots[i + base]][j] >> 16) - 30;
                        pathDy[ptr] = (partOffsets[this.slots[i + base]][j] & 65535) - 30;
                        pathSteps[ptr][0] = partLayout[this.slots[i + base]][j][0];
                        pathSteps[ptr][1] = partLayout[this.slots[i + base]][j][1];
                        ptr++;
                    }
                }
            }
        } else {
            for (int i = 0; i < slot.length; i++) {
                if (slot[i] >= 0) {
                    for (int j = 0; j < partLayout[slot[i]].length; j++) {
                        pathDx[ptr] = (partOffsets[slot[i]][j] >> 16) - 30;
                        pathDy[ptr] = (partOffsets[slot[i]][j] & 65535) - 30;
                        pathSteps[ptr][0] = partLayout[slot[i]][j][0];
                        pathSteps[ptr][1] = partLayout[slot[i]][j][1];
                        ptr++;
                    }
                }
            }
        }
    }
	
	
	private void drawName(Graphics g){
	    // Label for NPC kinds, centred on the frame with its bottom at the frame top; other kinds
	    // draw an empty string, and kind 68 gets a different label on map index 8.
	    String name = "";
	    switch(this.kind){
            case 51:
                name = "师兄";
                break;
            case 56:
                name = "蒙古人";
                break;
            case 59:
                name = "官兵";
                break;
            case 60:
                name = "黑衣人";
                break;
            case 63:
                name = "小姑娘";
                break;
            case 64:
                name = "老爷爷";
                break;
            case 65:
                name = "司马狐";
                break;
            case 66:
                name = "凌空大师";
                break;
            case 67:
                name = "弟子";
                break;
            case 68:
                if(map.mapIndex != 8){
                    name = "灵微儿";
                }else{
                    name = "女子";
                }
                
                break;
            case 71:
                name = "商人";
                break;
            case 54:
                name = "师傅";
                break;
            case 72:
                name = "师叔";
                break;
	    }
	    g.setClip(0, 0, 240, 320);
	    g.setColor(0);
	    g.drawString(name, this.posX - map.cursorIndex + (this.frameWidth() >> 1), this.bottomY() - map.scrollY,Graphics.BOTTOM | Graphics.HCENTER);
      
	}

	private void drawIntro(Graphics g) {
	    // Player state 5: for eight frames the idle alternation of drawBody, after that the
	    // casting pose that ends drawIntroShape, 65 px lower.
	    if(this.frame < 8){
	        int[][] layers;
	        layers = new int[][] { { 1, 1 }, { 0, 4 } };
	        int currentLayer = frame % 2;
            int offsetX = partWidths[layers[currentLayer][0]][layers[currentLayer][1] + 1];
            int offsetY = partHeights[layers[currentLayer][0] + 1];
            int skip = 0;
            int offset = 0;
            for (int i = 0; i < layers[currentLayer][1] + 1; i++) {
                skip += partWidths[layers[currentLayer][0]][i];
            }
            for (int i = 0; i < layers[currentLayer][0] + 1; i++) {
                offset += partHeights[i];
            }
            if (layers[currentLayer][0] == 1) {
                setRegion(skip, offset, offsetX,
                        offsetY, posX - map.cursorIndex, posY
                                - map.scrollY + 16, 0);
                drawPart(g, posX - map.cursorIndex, posY
                        - map.scrollY + 16, layers[0][0], layers[0][1]);
            } else {
                setRegion(skip, offset, offsetX,
                        offsetY, posX - map.cursorIndex, posY
                                - map.scrollY, 0);
                drawPart(g, posX - map.cursorIndex, posY - map.scrollY,
                        layers[1][0], layers[1][1]);
            }
        }else{
            int posX = this.posX - map.cursorIndex;
            int posY = this.posY + 65 - map.scrollY;
            int[] layers = new int[] { 0, 1 };
            g.setClip(posX, posY - partHeights[layers[0] + 1],
                    partWidths[layers[0]][layers[1] + 1], partHeights[layers[0] + 1]);
            g.drawImage(tileImage, posX - partWidths[layers[0]][layers[1]], posY
                    - partHeights[layers[0] + 1], Graphics.TOP | Graphics.LEFT);
            drawPart(g, posX, posY - partHeights[layers[0] + 1], layers[0], layers[1]);
            
        }
	}
}
