/*
 * Draws and drives the game's menu overlay. setMode stores a mode string and prepares that
 * screen's state, and paint dispatches on the same string to one painter. handleKey moves cursors
 * and writes changes into the shared GameState, while updateFrame toggles blinking, scrolls
 * credit-style text and times out network work. Per-level cursor state lives in two-element arrays
 * indexed by menuLevel (0 or 1), so painters and key branches read the same slots. All on-screen
 * prose goes through textBuffer: wrapText splits it into packed ranges that drawTextLines renders.
 * syncData posts an 86-byte record of learned moves and ability levels and writes the reply back
 * into GameState.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.scene.layer.KeyListener;
import engine.scene.layer.Layer;

public class GameMenuScreen extends Layer implements KeyListener, HttpListener
{
    /**
     * Screen selector compared by string equality in setMode, paint, updateFrame and handleKey;
     * release sets it to null, so none of those methods may run after release.
     */
    public String mode;
    private GameState game;
    /**
     * Vertical cursor per menu level: the first shown line in the dialog and help text, the list
     * row in lists, the focused row (0 submit, 1 user name, 2 password) on the sync screen.
     */
    private int[] cursorIndex;
    /**
     * Horizontal cursor per level: slot column in the grids, shop side (0 buy, 1 sell), keyboard
     * column on the sync screen, and in the dialog a horizontal shift applied to the portrait
     * image.
     */
    private int[] selectedColumn;
    /**
     * First list row shown per level; handleKey keeps cursorIndex inside
     * scrollOffset..scrollOffset+pageSize by moving this value when the cursor leaves that window.
     */
    private int[] scrollOffset;
    /**
     * Horizontal counterpart of scrollOffset for selectedColumn; handleKey updates it, and none of
     * the painters read it.
     */
    private int topIndex;
    /**
     * Scroll position of the scrolling-text screens; lines are drawn from y = viewHeight + 64 -
     * slideOffset, so the start value 64 puts the first line exactly at the bottom edge.
     */
    private int slideOffset;
    /**
     * Frame counter for the blinking "more" marker in the dialog; it runs 0..10 and the marker
     * shows while it is 5 or more.
     */
    private int blinkCounter;
    /**
     * Upper bound for cursorIndex per level; in the dialog maxIndex[1] doubles as the yes/no flag
     * written by showText and read by paintDialog and handleKey.
     */
    private int[] maxIndex;
    /**
     * Extra rows shown after scrollOffset per level, so a list shows pageSize + 1 rows; 2 gives
     * three visible moves, 3 gives four shop rows.
     */
    private int[] pageSize;
    /**
     * Upper bound for selectedColumn per level, except in the dialog where it indexes statusLabels
     * to pick the speaker name.
     */
    private int[] labelIndex;
    /**
     * Inventory page on the equipment screen, 0..2, each page holding 10 slots in two rows of
     * five.
     */
    private int pageIndex;
    /**
     * Flipped between 0 and 1 on every updateFrame; painters hide or show cursors and selection
     * boxes with it to make them blink.
     */
    private int cursorVisible;
    /**
     * Counts frames while messageCode is set, wrapping at 10; the sync screen appends this many
     * dots to progress messages.
     */
    private int dotCount;
    /**
     * 0 for the outer panel of a screen, 1 for the nested panel; key -7 steps back one level and
     * leaves the screen from level 0.
     */
    private int menuLevel;
    /**
     * Wrapped line ranges written by wrapText: start offset in the low 16 bits, length in the high
     * 16 bits.
     */
    public int[] lineRanges;
    /**
     * Text being shown; set by setMode, showMessage, showText and paintTaskScreen, and wrapped in
     * place, which turns each newline into a space.
     */
    public StringBuffer textBuffer;
    /**
     * Number of valid entries in lineRanges after the last wrapText call.
     */
    private int lineCount;
    /**
     * Shop stock, one packed value per row: the high 16 bits are the item key passed to getPrice,
     * getItemName and getDescription, the low 16 bits the count given to addItem.
     */
    private int[] shopItems;
    private String[] helpTexts;
    private String[] taskTexts;
    /**
     * Marker positions on the world map as x, y pairs; currentMap selects pair currentMap * 2 and
     * currentMap * 2 + 1, used for the marker and to centre the view.
     */
    private static final int[] mapPositions =
    {
        290, 14, 285, 64, 285, 111, 317, 95, 242, 111, 177, 91, 195, 139, 
        189, 190, 226, 172, 269, 159, 322, 158, 131, 94, 93, 112, 
        109, 60, 93, 14, 61, 63, 18, 61, 290, 14, 285, 111, 
        317, 95, 189, 190, 269, 159, 109, 60
    };
    /**
     * Index of the status message to show; -1 means none, 0..7 are drawn by paint for the list
     * screens, 10..17 by the sync screen.
     */
    private int messageCode;
    /**
     * Icon strip of 20-pixel cells; painters select a cell by shifting the image left by index *
     * 20 under a 20-pixel clip.
     */
    private Image itemIcons;
    private Image tileImage;
    /**
     * Sprite sheet for frames, cursors, bars and small numerals, addressed through spriteX and
     * spriteY.
     */
    private Image uiSprites;
    /**
     * X offsets of sprite cells inside uiSprites, paired by index with spriteY. Painters clip to
     * the destination rectangle and draw the whole sheet at destination minus offset, so only that
     * cell shows.
     */
    public static final int spriteX[] =
    {
        0, 
        8, 38, 46, 56, 108, 0, 54, 0, 21, 33, 
        46, 62, 78, 94, 110, 0, 61, 61, 61, 
        90, 90, 0, 15, 23, 31, 39, 59, 68, 77, 
        86, 95, 105, 116, 116, 119, 119, 1, 30, 68, 
        31, 21, 30, 39, 48, 57, 0, 5, 10, 15, 
        20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 
        70, 75, 80, 85, 90, 95
    };
    /**
     * Y offsets matching spriteX entry for entry; indices 46 and up are a run of 5-pixel cells at
     * the same row, used as count digits with index 46 + digit.
     */
    public static final int spriteY[] =
    {
        0, 0, 0, 0, 0, 0, 8, 8, 24, 24, 
        24, 24, 24, 24, 24, 24, 45, 45, 55, 65, 
        45, 55, 76, 76, 76, 76, 76, 0, 0, 0, 
        0, 0, 0, 40, 47, 54, 65, 85, 94, 94, 
        85, 40, 40, 40, 40, 40, 118, 118, 118, 118, 
        118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 
        118, 118, 118, 118, 118, 118
    };
    /**
     * Speaker names for the dialog, chosen by labelIndex[menuLevel] in paintDialog.
     */
    private String statusLabels[] =
    {
        "\u7edd\u98ce", "\u65e0\u7f18", "\u4f0f\u7a7a", "\u5b98\u5175\u7532", "\u8499\u53e4\u4eba\u7532", "\u8499\u53e4\u4eba\u9996\u9886", "\u8499\u53e4\u4eba\u4e59", "\u5c0f\u59d1\u5a18", "\u7237\u7237", "\u53f8\u9a6c\u72d0", 
        "\u7384\u7a7a", "\u5973\u5b50", "\u7075\u5fae\u513f", "\u9ed1\u8863\u4eba", "\u51cc\u7a7a\u5927\u5e08", "\u8499\u9762\u4eba", "\u95e8\u6d3e\u5f1f\u5b50", "\u5b98\u5175"
    };
    /**
     * World map view, created by setMode for the map screen and released and dropped when -7
     * leaves that screen.
     */
    public MapScreen map;
    /**
     * Current map index shared across instances; it selects a pair in mapPositions.
     */
    public static int currentMap;
    /**
     * Background fetch whose connection updateFrame closes after the idle timeout.
     */
    HttpFetcher netTask;
    /**
     * Frames spent while HttpFetcher.running is set; reset to 0 whenever it is not.
     */
    private int idleTicks;
    /**
     * Progress of syncData: 1 while connecting, 2 after the request is written, 3 while reading
     * the reply, back to 0 when it ends either way.
     */
    public static int netState = 0;
    /**
     * Held in fields so the catch in syncData can close whatever was opened before the failure.
     */
    private HttpConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Fallback endpoint used only when the system property sync.url is not set.
     */
    private static final String serverUrl = "http://203.0.113.5:8083/main.s";

    public GameMenuScreen(GameState g, String mode, Image tile, Image items, Image ui)
    {
        // The per-level arrays are created before setMode runs, because setMode and its helpers
        // index them at once.
        super("PANEL", 3, "PANEL", 240, 320, 4641, false);
        this.mode = "";
        cursorIndex = new int[2];
        selectedColumn = new int[2];
        scrollOffset = new int[2];
        topIndex = 0;
        slideOffset = 64;
        maxIndex = new int[2];
        pageSize = new int[2];
        labelIndex = new int[2];
        pageIndex = 0;
        cursorVisible = 0;
        dotCount = 0;
        menuLevel = 0;
        // Holds up to 50 wrapped lines; a longer text makes the store in wrapText throw, and its
        // catch ends wrapping there, so later lines are not shown.
        lineRanges = new int[50];
        textBuffer = null;
        lineCount = 0;
        // Each entry is key << 16 | 1: 65537 is 0x10001, key 1 and count 1, and 0xc90001 is key
        // 201 with count 1.
        shopItems = (new int[]
                     {
                         65537, 131073, 196609, 0x40001, 327681, 393217, 458753, 524289, 589825, 655361, 
                         720897, 786433, 851969, 917505, 983041, 0x100001, 1114113, 0xc90001, 0xca0001, 13303809, 
                         13369345, 13434881, 13500417, 13565953, 13631489, 13697025, 13762561, 13828097, 13893633
                     });
        // Entries are chosen by index: 0 by the end mode, 2 by help, 3 by the about mode; index 1
        // is empty.
        helpTexts = (new String[]
                     {
                         "\u591c\u660e\u73e0\u4e3a\u4ec0\u4e48\u4f1a\u5728\u5e08\u7236\u7684\u624b\u4e0a\uff1f\n\u8fd9\u4e2a\u9ed1\u8863\u4eba\u5230\u5e95\u662f\u8c01\uff1f\n\u4e3a\u4ec0\u4e48\u4f1a\u8981\u6740\u7edd\u98ce\u7684\u5e08\u7236\uff1f\n\u8fd9\u91cc\u5230\u5e95\u57cb\u85cf\u4e86\u4ec0\u4e48\u4e0d\u53ef\u544a\u4eba\u7684\u79d8\u5bc6\u5462\uff1f\n\n\u8bf7\u7ee7\u7eed\u5173\u6ce8\u7b2c\u4e8c\u90e8\uff0c\u5f85\u7eed\u2026\u2026\u2026\u2026\n", "", 
                         "\u5728\u6e38\u620f\u753b\u9762\u754c\u9762\u4e2d\u6309\u5de6\u8f6f\u952e \u5f39\u51fa\u83dc\u5355\u4e2d\u6709\u7ee7\u7eed\u3001\u8fd4\u56de\u4e3b\u83dc\u5355\u3001\u5e2e\u52a9\u3001\u97f3\u6548\u5f00\u5173\u548c\u4fdd\u5b58\u9000\u51fa\u9009\u9879\uff0c\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u6709\u72b6\u6001\u3001\u88c5\u5907\u3001\u5251\u672f\u3001\u6c14\u672f\u3001\u4efb\u52a1\u3001\u5730\u56fe\u6c14\u672f\u914d\u7f6e\u754c\u9762\uff1a\u4e0a\u4e0b\u5149\u6807\u9009\u62e9\u5df2\u5b66\u4e60\u7684\u6c14\u672f\u540e\u786e\u5b9a\uff0c\u6218\u6597\u4e2d\u4ea6\u53ef\u968f\u65f6\u5207\u6362\u6c14\u672f\u3002\u6c14\u672f\u7684\u653b\u51fb\u529b\u8ddf\u4f7f\u7528\u6b21\u6570\u3001\u4e3b\u89d2\u7b49\u7ea7\u6709\u5173\u3002\u5251\u672f\u914d\u7f6e\u754c\u9762\uff1a\u5de6\u53f3\u9009\u62e9\u81ea\u7531\u5f55\uff0c\u786e\u8ba4\u540e\u4e0a\u4e0b\u9009\u62e9\u62db\u5f0f\uff0c\u5de6\u53f3\u9009\u62e9\u5f55\u5165\u7684\u5251\u672f\u987a\u5e8f\uff0c\u6309\u9009\u62e9\u952e\u5f55\u5165\u3002\u5251\u672f\u7684\u653b\u51fb\u529b\u8ddf\u5251\u672f\u7684\u62db\u5f0f\u3001\u4e3b\u89d2\u7b49\u7ea7\u6709\u5173\u7531\u4e8e\u662f\u7b2c\u4e00\u90e8\uff0c\u6240\u4ee5\u5728\u7b2c\u4e00\u90e8\u7684\u5267\u60c5\u4e2d\u53ea\u80fd\u5b66\u4e60\u90e8\u5206\u5251\u672f\u548c\u6c14\u672f\u3002\u8fdb\u5165\u88c5\u5907\u83dc\u5355\uff0c\u5728\u4eba\u7269\u88c5\u5907\u680f\u548c\u7269\u54c1\u680f\u4e2d\u9009\u4e2d\u9700\u914d\u5907\u7684\u88c5\u5907\u548c\u7269\u54c1\uff0c\u4e0d\u80fd\u914d\u5907\u7684\u7269\u54c1\u4e3a\u7070\u8272\u952e\u4f4d\u4f7f\u7528\uff1a\u5de6\u8f6f\u952e\u8868\u793a\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\u8868\u793a\u53d6\u6d88\uff0c2846\u5bf9\u5e94\u4e0a\u4e0b\u5de6\u53f3\u952e\u4e3a\u4e3b\u89d2\u7684\u884c\u8d70\uff0c1\u952e\u5207\u6362\u7269\u54c1\uff0c7\u952e\u4f7f\u7528\u8be5\u9009\u4e2d\u7269\u54c1\uff1b3\u952e\u5207\u6362\u81ea\u7531\u5f55\uff0c5\u952e\u4f7f\u7528\u8be5\u9009\u4e2d\u81ea\u7531\u5f55\uff1b\u6c14\u672f\u83dc\u5355\u5185\u5207\u6362\u6c14\u672f\uff0c0\u952e\u4f7f\u7528\u8be5\u9009\u4e2d\u6c14\u672f\n\u4e2d\u6bd2\u6548\u679c\uff1a\n\u9ebb\u75f9\uff1a\u6bcf6\u79d2\u4e2d\u540e\u67090.5\u79d2\u7684\u505c\u987f\n\u4e2d\u6bd2\uff1a\u6bcf\u79d2\u6389\u88401\uff05\uff0c\u76f4\u81f3\u6ee1\u8840\u7684\u0033\u0030\uff05\u4e3a\u6b62\n\u751f\u75c5\uff1a\u653b\u51fb\u529b\u4e0b\u964d20\uff05\n\u8bf7\u5bc6\u5207\u5173\u6ce8\u6211\u4eec\u7684\u7b2c\u4e8c\u90e8\uff0c\u7b2c\u4e00\u90e8\u7684\u6c14\u672f\u5251\u672f\u53ef\u4ee5\u4e0a\u4f20\u81f3\u7b2c\u4e8c\u90e8\n", "\n  \u300a\u98ce\u7f18\u5251\u4fa0\u300bVER 1.0.1\n\n  \u661f\u6cb3\u6e38\u620f\u8363\u8a89\u51fa\u54c1\n  \u76d1\u5236\uff1a\u5f20\u4e09\n  \u7b56\u5212\uff1a\u674e\u56db\n  \u7a0b\u5e8f\uff1a\u8d75\u516d\u3001\u5b59\u4e03\n  \u7f8e\u672f\uff1a\u5468\u516b\u3001\u5434\u4e5d\n\n"
                     });
        // Task lines indexed in parallel with GameCanvas.taskStates; each ends with a newline so
        // wrapText records its last line.
        taskTexts = (new String[]
                      {
                          "\u524d\u5f80\u4e94\u96f7\u95e8\u53c2\u52a0\u5c11\u5e74\u6b66\u6797\u5927\u4f1a\n", "\u8499\u53e4\u4eba\u5f80\u6728\u5b50\u6797\u4e1c\u65b9\u5411\u8d70\u4e86\uff0c\u8ddf\u53bb\u770b\u770b\n", "\u5728\u98ce\u5d16\u9547\u5357\u53d6\u5f97\u836f\u6750\u96ea\u7ed2\u82b110\u6735\n", "\u628a\u98ce\u5d16\u9547\u7237\u7237\u7684\u4fe1\u9001\u7ed9\u5723\u7130\u95e8\u638c\u95e8\n", "\u5e2e\u7075\u5fae\u513f\u5bfb\u56de\u591c\u660e\u73e0\n", "\u8ffd\u9ed1\u8863\u4eba\uff0c\u524d\u5f80\u4e94\u96f7\u95e8\u4e1c\n", "\u56de\u4e94\u96f7\u95e8\u6bd4\u6b66\n", "\u51c6\u5907\u597d\u4e86\u5c31\u548c\u88c1\u5224\u4ea4\u8c08\uff0c\u6bd4\u6b66\u5f00\u59cb\n", "\u5e08\u5144\u5f80\u4e94\u96f7\u95e8\u897f\u65b9\u5411\u79bb\u53bb\uff0c\u529d\u5176\u56de\u53bb\u89c1\u5e08\u7236\n", "\u56de\u4f0f\u9b54\u5c71\u89c1\u5e08\u7236\n"
                      });
        messageCode = -1;
        idleTicks = 0;
        game = g;
        tileImage = tile;
        itemIcons = items;
        uiSprites = ui;
        // Small system font; wrapText measures with it and the line pitch of every text block is
        // its height.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Called last because the mode setup reads game and the images assigned above.
        setMode(mode);
    }

    /**
     * Stores the mode and initialises the bounds, wrapped text or map that this mode's painter and
     * key branch expect; a mode with no branch here only changes the string.
     */
    public void setMode(String m)
    {
        mode = m;
        if(mode.equals("\u6c14\u672f"))
        {
            // Five ability rows, cursor 0..4.
            maxIndex[menuLevel] = 4;
            return;
        }
        // Rows 0..2 on the form (submit, user name, password) and on the keyboard; labelIndex[1] =
        // 8 gives nine keyboard columns, so 27 cells.
        if(mode.equals("\u540c\u6b65"))
        {
            maxIndex[1] = 2;
            maxIndex[0] = 2;
            labelIndex[1] = 8;
            return;
        }
        if(mode.equals("\u5251\u672f"))
        {
            // Three move sets of five slots: selectedColumn[0] runs 0..2, selectedColumn[1] 0..4.
            labelIndex[0] = 2;
            labelIndex[1] = 4;
            // Counts learned moves up to the first -1, adding to maxIndex[1], which is 0 on a
            // freshly built screen.
            for(int i = 0; i < game.learnedMoves.length && game.learnedMoves[i] != -1; i++)
                maxIndex[1]++;

            // Turns the count into the last valid index: 6 learned moves give 5, none gives 0.
            maxIndex[1] = maxIndex[1] <= 0 ? 0 : maxIndex[1] - 1;
            pageSize[1] = 2;
        } else
        if(mode.equals("\u88c5\u5907"))
        {
            // Three equipment columns with two rows (gear and quick items) on level 0, and five
            // columns by two rows of inventory on level 1.
            labelIndex[0] = 2;
            labelIndex[1] = 4;
            maxIndex[0] = 1;
            maxIndex[1] = 1;
            // Fills the info panel for the initially selected slot.
            prepareEquipInfo();
        } else
        if(mode.equals("\u4e70\u5356"))
        {
            // Builds the description of the first shop row and sets the column bounds the shop
            // uses.
            prepareBuyPrompt();
            // Four visible rows on each side of the shop.
            pageSize[1] = pageSize[0] = 3;
        } else
        if(mode.equals("\u4efb\u52a1"))
            countTasks();
        else
        if(mode.equals("\u5730\u56fe"))
        {
            map = new MapScreen(tileImage);
            // Loads map data before the map can paint; centerMapOnPlayer then reads its mapWidth
            // and mapHeight.
            map.loadTiles(true, 0);
            // Name given to the map layer; nothing in this class reads it back.
            map.name = "smallMap";
            centerMapOnPlayer();
        } else
        if(mode.equals("\u7ed3\u675f"))
        {
            textBuffer = new StringBuffer(helpTexts[0]);
            // Padding 24 wraps at viewWidth - 24, 216 pixels on a 240-wide view.
            wrapText(24);
        } else
        if(mode.equals("\u5173\u4e8e"))
        {
            textBuffer = new StringBuffer((new StringBuffer()).append(helpTexts[3]).append(GameCanvas.version).toString());
            wrapText(24);
            // updateFrame returns early for this mode, so the offset never changes; the text sits
            // at viewHeight + 64 - (viewHeight + 50) = 14 from the top.
            slideOffset = viewHeight + 50;
        } else
        if(mode.equals("\u5e2e\u52a9"))
        {
            textBuffer = new StringBuffer(helpTexts[2]);
            textBuffer.append((new StringBuffer()).append("\n").append("\u5ba2\u670d\u7535\u8bdd\uff1a0000-00000000").append("\n").append("\u5ba2\u670dEmail\uff1a").append("service@support.example\n").append("\n").append("\u661f\u6cb3\u6e38\u620f\n\n  ").toString());
            wrapText(24);
            // Scroll limit for the help text: for 60 lines, viewHeight 320 and a 14-pixel font,
            // 280 / 14 = 20 lines fit, so the limit is 60 - 20 + 3 = 43.
            maxIndex[menuLevel] = lineCount - (viewHeight - 40) / font.getHeight() + 3;
        }
    }

    /**
     * Counts the leading positive entries of GameCanvas.taskStates, stopping at the first that is
     * 0 or less, and stores a scroll bound derived from that count.
     */
    private void countTasks()
    {
        // Starting at -2 makes the result count - 2: five active tasks give 3, while three or
        // fewer give 0 below.
        int teammates = -2;
        for(int i = 0; i < GameCanvas.taskStates.length; i++)
        {
            if(GameCanvas.taskStates[i] <= 0)
                break;
            teammates++;
        }

        maxIndex[0] = teammates <= 1 ? 0 : teammates;
    }

    /**
     * Draws a rectangular border by tiling sprite 31 (10 by 2) along the top and bottom edges and
     * sprite 32 (2 by 8) along the sides, with optional 8-by-8 corner sprites.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, boolean corner)
    {
        int cw = 8;
        int ch = 8;
        g.setColor(0xff9a32);
        // Pass 0 draws the top and left edges, pass 1 the bottom and right, offset by h - 2 and w
        // - 2.
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < w / 10; j++)
            {
                g.setClip(j * 10 + x, y + (h - 2) * i, 10, 2);
                g.drawImage(uiSprites, j * 10 + x - spriteX[31], (y + (h - 2) * i) - spriteY[31], 20 | 4);
            }

            // Widths that are not a multiple of 10 get one more piece placed flush with the right
            // end, overlapping the last full piece.
            if(w % 10 != 0)
            {
                g.setClip((x + w) - 10, y + (h - 2) * i, 10, 2);
                g.drawImage(uiSprites, (x + w) - 10 - spriteX[31], (y + (h - 2) * i) - spriteY[31], 20 | 4);
            }
            for(int j = 0; j < h / 8; j++)
            {
                g.setClip(x + (w - 2) * i, y + j * 8, 2, 8);
                g.drawImage(uiSprites, x + (w - 2) * i - spriteX[32], (y + j * 8) - spriteY[32], 20 | 4);
            }

            // Same flush-end piece for heights that are not a multiple of 8.
            if(h % 8 != 0)
            {
                g.setClip(x + (w - 2) * i, (y + h) - 8, 2, 8);
                g.drawImage(uiSprites, x + (w - 2) * i - spriteX[32], ((y + h) - 8) - spriteY[32], 20 | 4);
            }
        }

        // Corner sprites 27, 28, 30 and 29 go top-left, top-right, bottom-right and bottom-left in
        // that order.
        if(corner)
        {
            g.setClip(x, y, cw, ch);
            g.drawImage(uiSprites, x - spriteX[27], y - spriteY[27], 20 | 4);
            g.setClip((x + w) - cw, y, cw, ch);
            g.drawImage(uiSprites, (x + w) - cw - spriteX[28], y - spriteY[28], 20 | 4);
            g.setClip((x + w) - cw, (y + h) - ch, cw, ch);
            g.drawImage(uiSprites, (x + w) - cw - spriteX[30], ((y + h) - ch) - spriteY[30], 20 | 4);
            g.setClip(x, (y + h) - ch, cw, ch);
            g.drawImage(uiSprites, x - spriteX[29], ((y + h) - ch) - spriteY[29], 20 | 4);
        }
        // Restores the full-view clip so callers can draw text right after.
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Paints the common screen backdrop: a 14-pixel tile over the whole view, then a border,
     * header and two soft-key labels at fixed coordinates laid out for a 240 by 320 screen.
     */
    private void paintBackground(Graphics g)
    {
        // The + 1 covers the partial tile at the right and bottom edges when the view size is not
        // a multiple of 14.
        for(int j = 0; j < viewHeight / 14 + 1; j++)
        {
            for(int k = 0; k < viewWidth / 14 + 1; k++)
            {
                g.setClip(k * 14, j * 14, 14, 14);
                g.drawImage(uiSprites, k * 14 - spriteX[5], j * 14 - spriteY[5], 20 | 4);
            }

        }

        int x = 0;
        int y = 2;
        // Pass 0 draws the left and top borders, pass 1 the right border at x 237 and the bottom
        // border at y 317; 38 pieces of 8 cover 304 pixels and 24 of 10 cover 240.
        for(int j = 0; j < 2; j++)
        {
            for(int k = 0; k < 38; k++)
            {
                g.setClip(x + 237 * j, y + k * 8, 3, 8);
                g.drawImage(uiSprites, x + 237 * j - spriteX[4], (y + k * 8) - spriteY[4], 20 | 4);
            }

            for(int k = 0; k < 24; k++)
            {
                g.setClip(x + k * 10, y + 315 * j, 10, 3);
                g.drawImage(uiSprites, x + k * 10 - spriteX[3], (y + 315 * j) - spriteY[3], 20 | 4);
            }

            // Corner sprite is index 0 for the left corner and 2 for the right one.
            g.setClip(x + j * 231, y, 8, 8);
            g.drawImage(uiSprites, x + j * 231 - spriteX[j * 2], y - spriteY[j * 2], 20 | 4);
        }

        g.setClip(105, 0, 30, 7);
        g.drawImage(uiSprites, 105 - spriteX[1], 0 - spriteY[1], 20 | 4);
        // Soft-key labels at the two bottom corners, 54 by 16 each.
        g.setClip(0, viewHeight - 16, 54, 16);
        g.drawImage(uiSprites, 0 - spriteX[6], (viewHeight - 16) - spriteY[6], 20 | 4);
        g.setClip(viewWidth - 54, viewHeight - 16, 54, 16);
        g.drawImage(uiSprites, (viewWidth - 54) - spriteX[7], (viewHeight - 16) - spriteY[7], 20 | 4);
    }

    /**
     * Draws a pair of arrow sprites step pixels apart: h = 1 stacks them vertically (11 by 7
     * cells, sprites 33 and 34), h = 0 places them side by side (8 by 11 cells, sprites 35 and
     * 36).
     */
    private void paintCursor(Graphics g, int x, int y, int step, int h)
    {
        for(int j = 0; j < 2; j++)
        {
            g.setClip(x + j * step * (1 - h), y + j * step * h, 11 - (1 - h) * 3, 7 + (1 - h) * 4);
            g.drawImage(uiSprites, x + j * step * (1 - h) - spriteX[(35 + j) - h * 2], y + j * step * h - spriteY[(35 + j) - h * 2], 20 | 4);
        }

    }

    /**
     * Shows a page of task lines starting at cursorIndex[0]; active tasks (state 1) are drawn in
     * gold and finished ones (state 2) in grey, and drawing stops at the first other state.
     */
    private void paintTaskScreen(Graphics g)
    {
        paintBackground(g);
        int x = 25;
        int y = 15;
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(x + 70, y + 15, 53, 24);
        drawFrame(g, x + 70, y + 15, 53, 24, true);
        g.setColor(0xffd793);
        g.drawString("\u4efb\u52a1", x + 10 + 71, y + 6 + 12, 20 | 4);
        x = 9;
        y = 41;
        g.setColor(0);
        g.fillRect(x + 18, y + 40, 188, 150);
        drawFrame(g, x + 18, y + 40, 188, 150, true);
        paintCursor(g, x + 73 + 30 + 5, y - 8 + 35, 168, 1);
        g.setClip(0, 0, viewWidth, viewHeight);
        int j = 0;
        // Visits up to six tasks; each may wrap to several lines, and j adds up lines so the next
        // task starts below.
        for(int k = cursorIndex[0]; k <= cursorIndex[0] + 5; k++)
        {
            if(GameCanvas.taskStates[k] == 1)
                g.setColor(0xffd793);
            else
            if(GameCanvas.taskStates[k] == 2)
                g.setColor(0xa3a3a3);
            else
                return;
            // textBuffer is reused for each task, so after painting it holds only the last task
            // drawn.
            textBuffer = null;
            textBuffer = new StringBuffer(taskTexts[k]);
            // Padding 90 leaves 150 pixels per line on a 240-wide view, fitting the 188-wide
            // frame.
            wrapText(90);
            drawTextLines(g, x + 28 - 20 + 20, y + 11 + 38 + j * 16, lineCount, 0);
            j += lineCount;
        }

    }

    /**
     * Paints the move-set editor: the five slots of the set chosen by selectedColumn[0], the
     * scrolling list of learned moves, and a preview drawn by game.drawPath. On level 0 the list
     * is overlaid with the grid image, on level 1 the set header is.
     */
    private void paintSkillScreen(Graphics g)
    {
        paintBackground(g);
        int x = 10;
        int y = 8;
        if(cursorVisible == 1 || menuLevel == 1)
            paintCursor(g, x + 2 + 18, y + 6 + 14, 84, 0);
        drawFrame(g, x + 10 + 20, y + 15, 73, 20, true);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0xffea00);
        // Shows the set number 1-based.
        g.drawString((new StringBuffer()).append("\u81ea\u7531\u5f55").append(selectedColumn[0] + 1).toString(), x + 20 + 20, y + 6 + 10, 20 | 4);
        g.setColor(0x3e603d);
        g.fillRect(x + 10, y + 20 + 25, 112, 91);
        for(int i = 0; i < 5; i++)
        {
            drawFrame(g, x + 10 + i * 22, y + 20 + 25, 24, 24, false);
            g.setClip(x + 127 + 38, y + 4 + 28 + 21 * i, 17, 16);
            g.drawImage(uiSprites, x + 127 + 38 - spriteX[11 + i], (y + 4 + 28 + 21 * i) - spriteY[11 + i], 20 | 4);
            g.setClip(0, 0, viewWidth, viewHeight);
            // Set s occupies game.slots[s * 5 .. s * 5 + 4]; -1 marks an empty slot.
            if(game.slots[i + selectedColumn[0] * 5] != -1)
            {
                g.setClip(x + i * 22 + 2 + 10, y + 22 + 25, 20, 20);
                // Move id m uses icon cell 22 + m / 4, so id 9 uses cell 24.
                g.drawImage(itemIcons, x + i * 22 + 2 + 10 - (22 + game.slots[i + selectedColumn[0] * 5] / 4) * 20, y + 22 + 25, 20 | 4);
                g.setClip(x + i * 22 + 2 + 10, y + 22 + 25, 5, 7);
                // Small badge sprite 47 + m % 4 over the icon corner; id 9 gets sprite 48.
                g.drawImage(uiSprites, (x + i * 22 + 2 + 10) - spriteX[game.slots[i + selectedColumn[0] * 5] % 4 + 47], (y + 22 + 25) - spriteY[game.slots[i + selectedColumn[0] * 5] % 4 + 47], 20 | 4);
            }
        }

        if(cursorVisible == 0 && menuLevel == 1)
        {
            g.setClip(0, 0, viewWidth, viewHeight);
            g.setColor(0xffffff);
            // Two nested white rectangles mark the slot that the next confirm press will fill.
            g.drawRect(x + selectedColumn[1] * 22 + 10, y + 20 + 25, 22, 22);
            g.drawRect(x + selectedColumn[1] * 22 + 10 + 1, y + 21 + 25, 20, 20);
        }
        drawFrame(g, x + 10, y + 43 + 25, 112, 68, false);
        if(menuLevel == 1)
        {
            g.setColor(0x94d5ff);
            // Row highlight at the cursor's position inside the visible window, 21 pixels per row.
            g.fillRect(x + 2 + 10, y + 45 + 25 + (cursorIndex[1] - scrollOffset[1]) * 21, 94, 22);
        }
        paintCursor(g, x + 97 + 10, y + 46 + 25, 54, 1);
        int k = scrollOffset[1];
        // Draws pageSize[1] + 1 rows starting at scrollOffset[1], skipping entries that are -1.
        for(int j = 0; k <= scrollOffset[1] + pageSize[1]; j++)
        {
            if(game.learnedMoves[k] != -1)
            {
                g.setClip(x + 4 + 10, y + 46 + 25 + 20 * j + j, 20, 20);
                g.drawImage(itemIcons, x + 4 + 10 - (22 + game.learnedMoves[k] / 4) * 20, y + 46 + 25 + 20 * j + j, 20 | 4);
                g.setClip(x + 4 + 10, y + 46 + 25 + 20 * j + j, 5, 7);
                g.drawImage(uiSprites, (x + 4 + 10) - spriteX[game.learnedMoves[k] % 4 + 47], (y + 46 + 25 + 20 * j + j) - spriteY[game.learnedMoves[k] % 4 + 47], 20 | 4);
                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0xffffff);
                g.drawString(game.abilities[0].getSetName(game.learnedMoves[k]), x + 29 + 10, y + 48 + 25 + 20 * j + j, 20 | 4);
            }
            k++;
        }

        // Greys out whichever panel is not active by tiling the grid image over it.
        if(menuLevel == 1)
            drawTiledBox(g, x + 10 + 20, y + 15, 73, 20);
        else
            drawTiledBox(g, x + 10, y + 20 + 25, 112, 91);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(x + 10, y + 111 + 40, 198, 128);
        drawFrame(g, x + 10, y + 111 + 40, 198, 128, true);
        // The preview is drawn when the set's first slot is filled, or on level 1 where it
        // previews the highlighted move.
        if(game.slots[selectedColumn[0] * 5] >= 0 || menuLevel == 1)
        {
            if(menuLevel == 0)
            {
                // If the current frame's pathDy entry is positive it is zeroed before drawing the
                // preview.
                if(game.pathDy != null && game.frame < game.pathDy.length && game.pathDy[game.frame] > 0)
                    game.pathDy[game.frame] = 0;
                game.drawPath(g, game.slots, selectedColumn[0] * 5, x + 10 + 55 + GameState.map.cursorIndex, y + 81 + 80 + GameState.map.scrollY);
            } else
            if(menuLevel == 1)
            {
                // A five-slot array with only the highlighted move lets drawPath show that single
                // move.
                int qis[] = {
                    -1, -1, -1, -1, -1
                };
                qis[0] = game.learnedMoves[cursorIndex[1]];
                if(game.pathDy != null && game.frame < game.pathDy.length && game.pathDy[game.frame] > 0)
                    game.pathDy[game.frame] = 0;
                game.drawPath(g, qis, 0, x + 10 + 55 + GameState.map.cursorIndex, y + 81 + 80 + GameState.map.scrollY);
            }
        }
    }

    /**
     * Paints level, experience to next level, status flags and three attribute bars; base values
     * come from the high 16 bits of the stat words, and the bar lengths of the totals are capped
     * at 120.
     */
    private void paintStatusScreen(Graphics g)
    {
        paintBackground(g);
        int x = 30;
        int y = 32 + 3;
        drawFrame(g, x, y, 62, 36, true);
        g.setColor(0xffea00);
        g.drawString("\u7b49\u7ea7", x + 3, y + 8 + 3, 20 | 4);
        g.setColor(0xffffff);
        // Level is the high 16 bits of levelWord.
        g.drawString((new StringBuffer()).append("").append(game.levelWord >> 16).toString(), x + 33, (y + 10) - 5 + 5, 20 | 4);
        x = 97;
        y = 32 + 3;
        drawFrame(g, x, y, 112, 36, true);
        g.setColor(0xffea00);
        g.drawString("\u4e0b\u4e00\u7ea7\u7ecf\u9a8c", x + 15, y + 4, 20 | 4);
        g.setColor(0xffffff);
        // Experience still needed: calcSkillCost(0) minus the low 16 bits of levelWord.
        g.drawString((new StringBuffer()).append("").append(game.calcSkillCost(0) - (game.levelWord & 0xffff)).toString(), (x + 23) - 8 + 1, y + 18, 20 | 4);
        x = 30;
        y = 57 + 3 + 28;
        drawFrame(g, x, y, 178, 60, true);
        g.setColor(0xffea00);
        g.drawString("\u72b6\u6001", x + 8, y + 4, 20 | 4);
        String[] s = {
            "\u5fc3+20", "\u6280+20", "\u4f53+20", "\u9ebb\u75f9", "\u4e2d\u6bd2", "\u751f\u75c5"
        };
        // Bit i of statusFlags shows label i; the six labels fill three columns and two rows, so
        // bit 4 lands in column 2, row 1.
        for(int i = 0; i < s.length; i++)
            if((game.statusFlags >> i & 1) == 1)
                g.drawString(s[i], x + 8 + 36 * (1 + i % 3), y + 4 + (i / 3) * 20, 20 | 4);

        x = 30;
        y = 165;
        drawFrame(g, x, y, 178, 120, true);
        s = (new String[] {
            "\u5fc3", "\u6280", "\u4f53"
        });
        // First three entries are base values, last three the totals clamped to 120, so a bar
        // never passes 70 pixels.
        int attr[] =
        {
            game.attackStat >> 16, game.defenseStat >> 16, game.agilityStat >> 16, game.totalAttack() > 120 ? 120 : game.totalAttack(), game.totalDefense() > 120 ? 120 : game.totalDefense(), game.totalAgility() > 120 ? 120 : game.totalAgility()
        };
        for(int i = 0; i < 3; i++)
        {
            g.setClip(0, 0, viewWidth, viewHeight);
            g.setColor(0xffea00);
            g.drawString(s[i], x + 53 - 30, y + 5 + 5, 20 | 4);
            g.setColor(0x5b1c00);
            g.fillRect(x + 44 - 4, (y + 7) - 5 + 10, 31, 15);
            g.setColor(0xffffff);
            g.drawString((new StringBuffer()).append("").append(attr[i]).toString(), (x + 48) - 4, (y + 5) - 5 + 10, 4 | 0x10);
            g.setClip(x + 74 + 3, (y + 16) - 2, 77, 9);
            g.drawImage(uiSprites, (x + 74 + 3) - spriteX[26], ((y + 16) - 2) - spriteY[26], 20 | 4);
            g.setColor(0x59ff61);
            // Total is drawn first in green and the base over it in red, so the green tip shows
            // the bonus; a total of 60 gives (60 * 70) / 120 = 35 pixels.
            g.fillRect(x + 76, y + 17, (attr[i + 3] * 70) / 120, 3);
            g.setColor(0xbb0d);
            g.fillRect(x + 76, y + 20, (attr[i + 3] * 70) / 120, 1);
            g.setColor(0xc40e);
            g.fillRect(x + 76, y + 21, (attr[i + 3] * 70) / 120, 3);
            g.setColor(0xeebaba);
            g.fillRect(x + 76, y + 17, (attr[i] * 70) / 120, 3);
            g.setColor(0xcf3838);
            g.fillRect(x + 76, y + 20, (attr[i] * 70) / 120, 1);
            g.setColor(0xd85e5e);
            g.fillRect(x + 76, y + 21, (attr[i] * 70) / 120, 3);
            y += 38;
        }

    }

    /**
     * Paints five ability rows, 48 pixels apart, with an active marker, the equipped marker on
     * game.abilityIndex, a progress bar and a tier sprite, then the cursor at
     * cursorIndex[menuLevel].
     */
    private void paintQiScreen(Graphics g)
    {
        paintBackground(g);
        int x = 6;
        int y = 8;
        for(int i = 0; i < 5; i++)
        {
            if(game.abilities[i].active)
            {
                g.setClip(x + 24 + 6, y + 11 + 30, 21, 21);
                g.drawImage(uiSprites, x + 24 + 6 - spriteX[8], (y + 11 + 30) - spriteY[8], 20 | 4);
            }
            if(game.abilityIndex == i)
            {
                g.setClip(x + 4 + 30, y + 15 + 30, 13, 13);
                g.drawImage(uiSprites, x + 4 + 30 - spriteX[9], (y + 15 + 30) - spriteY[9], 20 | 4);
            }
            g.setClip(x + 24 + 30, y + 4 + 30, 61, 31);
            g.drawImage(uiSprites, x + 24 + 30 - spriteX[16], (y + 4 + 30) - spriteY[16], 20 | 4);
            g.setClip(x + 28 + 30, y + 30, 17, 16);
            g.drawImage(uiSprites, x + 28 + 30 - spriteX[11 + i], (y + 30) - spriteY[11 + i], 20 | 4);
            g.setClip(x + 84 + 30, y + 19 + 30, 77, 9);
            g.drawImage(uiSprites, (x + 84 + 30) - spriteX[26], (y + 19 + 30) - spriteY[26], 20 | 4);
            // The bar restarts at thresholds 45 and 120: it measures level - rank against
            // getMaxExp() - rank.
            int rank = 0;
            if(game.abilities[i].level > 120)
                rank = 120;
            else
            if(game.abilities[i].level > 45)
                rank = 45;
            g.setColor(0xeebaba);
            // For level 60 and a getMaxExp of 120 the bar is ((60 - 45) * 70) / (120 - 45) = 14
            // pixels.
            g.fillRect(x + 86 + 30, y + 20 + 30, ((game.abilities[i].level - rank) * 70) / (game.abilities[i].getMaxExp() - rank), 3);
            g.setColor(0xcf3838);
            g.fillRect(x + 86 + 30, y + 23 + 30, ((game.abilities[i].level - rank) * 70) / (game.abilities[i].getMaxExp() - rank), 1);
            g.setColor(0xd85e5e);
            g.fillRect(x + 86 + 30, y + 24 + 30, ((game.abilities[i].level - rank) * 70) / (game.abilities[i].getMaxExp() - rank), 3);
            if(game.abilities[i].active)
            {
                g.setClip(x + 86 + 30, y + 7 + 30, 15, 9);
                g.drawImage(uiSprites, x + 86 + 30 - spriteX[22], (y + 7 + 30) - spriteY[22], 20 | 4);
                g.setClip(x + 104 + 30, y + 7 + 30, 8, 9);
                // Tier sprite is 22 + getTier(), next to the fixed sprite 22.
                g.drawImage(uiSprites, (x + 104 + 30) - spriteX[22 + game.abilities[i].getTier()], (y + 7 + 30) - spriteY[22 + game.abilities[i].getTier()], 20 | 4);
            }
            g.setClip(x + 30 + 30, y + 17 + 30, 27, 9);
            g.drawImage(uiSprites, x + 30 + 30 - spriteX[17 + i], (y + 17 + 30) - spriteY[17 + i], 20 | 4);
            y += 48;
        }

        // Cursor row y = 54 + 48 * index, matching the row spacing above.
        g.setClip(x + 4 + 30, 54 + 48 * cursorIndex[menuLevel], 13, 13);
        g.drawImage(uiSprites, x + 4 + 30 - spriteX[10], 54 + 48 * cursorIndex[menuLevel] - spriteY[10], 20 | 4);
    }

    /**
     * Draws lineCount wrapped lines beginning at line skip, one font height apart, stopping at the
     * last wrapped line; nothing is drawn when textBuffer is null.
     */
    private void drawTextLines(Graphics g, int x, int y, int lineCount, int skip)
    {
        if(textBuffer != null)
        {
            for(int i = skip; i < skip + lineCount; i++)
            {
                if(i >= this.lineCount)
                    break;
                try
                {
                    // The end index works by precedence: + binds tighter than &, so it is (length
                    // + packed) & 0xffff; start 10, length 5 gives 327690 + 5 = 327695, masked to
                    // 15.
                    g.drawString(textBuffer.toString().substring(lineRanges[i] & 0xffff, (lineRanges[i] >> 16) + lineRanges[i] & 0xffff), x, y + (i - skip) * font.getHeight(), 4 | 0x10);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            return;
        } else
        {
            return;
        }
    }

    /**
     * Paints the shop: gold, buy and sell headers, two four-row lists (shop stock and inventory),
     * a selection box and the wrapped description from prepareBuyPrompt.
     */
    private void paintShopScreen(Graphics g)
    {
        paintBackground(g);
        int x = 70;
        int y = 35;
        g.setColor(0x3e603d);
        g.fillRect(x, y, 100, 22);
        drawFrame(g, x, y, 100, 22, false);
        g.setColor(0xfcff00);
        g.drawString((new StringBuffer()).append("\u91d1\u94b1:").append(game.gold).toString(), x + 4, y + 2, 20 | 4);
        x = (50 - 25) + 25;
        y = 68;
        String s[] = {
            "\u4e70\u5165", "\u5356\u51fa"
        };
        for(int i = 0; i < 2; i++)
        {
            g.setColor(0x3e603d);
            g.fillRect(x + 75 * i, y, 65, 35);
            drawFrame(g, x + 75 * i, y, 65, 35, true);
            g.setColor(0xfcff00);
            g.drawString(s[i], x + 17 + 75 * i, y + 8, 20 | 4);
        }

        x = 40;
        y = 101;
        for(int i = 0; i < 2; i++)
        {
            g.setColor(0x3e603d);
            g.fillRect(x + 80 * i, y, 82, 80);
            drawFrame(g, x + 80 * i, y, 82, 80, false);
            for(int j = 0; j < 4; j++)
            {
                String label = null;
                // Each side uses its own scroll offset; the left side reads shopItems, the right
                // side replaces the label from inventory.
                int idx = scrollOffset[i] + j;
                if(shopItems[idx] != 0)
                {
                    // Stock that costs more than the current gold is drawn grey.
                    if(game.gold < game.abilities[0].getPrice(shopItems[idx] >> 16))
                        g.setColor(0xa3a3a3);
                    else
                        g.setColor(0xfcff00);
                    label = game.abilities[0].getItemName(shopItems[idx] >> 16);
                }
                if(i == 1)
                {
                    label = null;
                    if(game.inventory[idx] != 0)
                    {
                        g.setColor(0xfcff00);
                        // Inventory rows show the name followed by the count from the low 16 bits.
                        label = (new StringBuffer()).append(game.abilities[0].getItemName(game.inventory[idx] >> 16)).append(" ").append(game.inventory[idx] & 0xffff).toString();
                    }
                }
                if(label != null)
                    g.drawString(label, x + 14 + 71 * i, y + 18 * j + 6, 4 | 0x10);
            }

        }

        g.setColor(0xffffff);
        // Box x uses selectedColumn[menuLevel] (0 left, 1 right) and y the cursor's row inside the
        // visible window.
        g.drawRect(x + 3 + 6 + 76 * selectedColumn[menuLevel], y + 7 + 18 * (cursorIndex[menuLevel] - scrollOffset[menuLevel]), 68, 16);
        x = 40;
        y = 192;
        g.setColor(0);
        g.fillRect(x, y, 162, 78);
        drawFrame(g, x, y, 162, 78, false);
        g.setColor(0xfcff00);
        // Three lines of the prompt built by prepareBuyPrompt.
        drawTextLines(g, x + 30 - 15, y + 12, 3, 0);
    }

    /**
     * Paints the login form for move synchronisation: user name and password fields, an on-screen
     * 27-cell letter keyboard on level 1, or on level 0 the status message chosen by messageCode.
     */
    private void paintSyncScreen(Graphics g)
    {
        paintBackground(g);
        g.setClip(0, 0, viewWidth, viewHeight);
        int x = 40;
        int y = 35;
        g.setColor(0xffea00);
        g.drawString("\u62db\u5f0f\u540c\u6b65", x, y, 20 | 4);
        g.drawString("\u7528\u6237\u540d", x, y + 31 + 10, 20 | 4);
        g.drawString("\u5bc6\u7801", x, y + 60 + 20, 20 | 4);
        g.setColor(0);
        g.fillRect(x + 50, y + 27 + 10, 99, 20);
        g.fillRect(x + 50, y + 57 + 20, 99, 20);
        g.fillRect(x, y + 85 + 30 + 8, 150, 88);
        drawFrame(g, x + 50, y + 27 + 10, 99, 20, false);
        drawFrame(g, x + 50, y + 57 + 20, 99, 20, false);
        drawFrame(g, x, y + 85 + 30 + 8, 150, 88, false);
        // Row pointer; rows are 40 pixels apart, row 0 being the submit row.
        g.setClip(x - 10, y + 3 + 40 * cursorIndex[0], 7, 11);
        g.drawImage(uiSprites, (x - 10) - spriteX[36], ((y + 3) - spriteY[36]) + 40 * cursorIndex[0], 20 | 4);
        g.setClip(0, 0, viewWidth, viewHeight);
        for(int i = 0; i < GameCanvas.loginInput.length; i++)
        {
            for(int j = 0; j < GameCanvas.loginInput[i].length(); j++)
            {
                char c = GameCanvas.loginInput[i].charAt(j);
                g.setClip(x + 55 + 11 * j, y + 32 + 10 + i * 40, 11, 9);
                // Characters are letters from code 65 upward; glyph c is the 11-pixel cell (c -
                // 65) of syncImage.
                g.drawImage(GameCanvas.syncImage, x + 55 + 11 * j - (c - 65) * 11, y + 32 + 10 + i * 40, 20 | 4);
            }

        }

        // Blinking caret after the text of the field being edited; row 1 edits loginInput[0], row
        // 2 loginInput[1].
        if(cursorVisible == 1 && cursorIndex[0] > 0)
        {
            g.setClip(0, 0, viewWidth, viewHeight);
            g.setColor(0xffffff);
            g.drawLine(x + 45 + 9 + 1 + GameCanvas.loginInput[cursorIndex[0] - 1].length() * 11, y + 30 + 10 + (cursorIndex[0] - 1) * 40, x + 45 + 9 + 1 + GameCanvas.loginInput[cursorIndex[0] - 1].length() * 11, (cursorIndex[0] - 1) * 40 + y + 43 + 10);
        }
        x = 62;
        y = 180;
        if(menuLevel == 1)
        {
            for(int i = 0; i < 3; i++)
            {
                // Keyboard cell (i, j) shows glyph i * 9 + j, cells 13 pixels apart horizontally
                // and 15 vertically.
                for(int j = 0; j < 9; j++)
                {
                    g.setClip(x + j * 13, y + i * 15, 11, 9);
                    g.drawImage(GameCanvas.syncImage, x + j * 13 - (i * 9 + j) * 11, y + i * 15, 20 | 4);
                }

            }

            g.setClip(0, 0, viewWidth, viewHeight);
            if(cursorVisible == 1)
            {
                g.setColor(0xffffff);
                g.drawRect((x + selectedColumn[1] * 13) - 2, (y + cursorIndex[1] * 15) - 2, 11, 11);
            }
        } else
        {
            String s = "";
            switch(messageCode)
            {
            case 10: 
                s = "\u7528\u6237\u540d\u81f3\u5c11\u9700\u8981\u8f93\u51656\u4f4d\n";
                break;

            case 11: 
                s = "\u5bc6\u7801\u81f3\u5c11\u9700\u8981\u8f93\u51656\u4f4d\n";
                break;

            case 12: 
                s = "\u5bc6\u7801\u9519\u8bef\uff01\n";
                break;

            case 13: 
                s = "\u540c\u6b65\u5b8c\u6210\uff01\u8bf7\u8fd4\u56de\n";
                break;

            case 14: 
                s = "\u6570\u636e\u4f20\u8f93\u4e2d\u51fa\u73b0\u9519\u8bef\uff01\n";
                break;

            case 15: 
                s = "\u7f51\u7edc\u8fde\u63a5\u4e2d";
                // dotCount runs 0..9 in updateFrame, so the progress text grows to nine dots and
                // restarts.
                for(int j = 0; j < dotCount; j++)
                    s = (new StringBuffer()).append(s).append(".").toString();

                s = (new StringBuffer()).append(s).append("\n").toString();
                break;

            case 16: 
                s = "\u6570\u636e\u4e0a\u4f20\u4e2d";
                for(int j = 0; j < dotCount; j++)
                    s = (new StringBuffer()).append(s).append(".").toString();

                s = (new StringBuffer()).append(s).append("\n").toString();
                break;

            case 17: 
                s = "\u6570\u636e\u4e0b\u8f7d\u4e2d";
                for(int j = 0; j < dotCount; j++)
                    s = (new StringBuffer()).append(s).append(".").toString();

                s = (new StringBuffer()).append(s).append("\n").toString();
                break;

            default:
                s = "\u8bf7\u8f93\u5165\u7528\u6237\u540d\u548c\u5bc6\u7801\u4ee5\u8fdb\u884c\u6ce8\u518c\u6216\u767b\u9646\n";
                break;
            }
            g.setClip(0, 0, viewWidth, viewHeight);
            // Wraps the message into textBuffer here on every repaint, so the text always matches
            // the current code.
            showMessage(s, 120);
            g.setColor(0xffffff);
            drawTextLines(g, x - 10, y, 4, 0);
        }
    }

    /**
     * Paints the equipment screen: three gear slots, three quick-item slots, gold and info text,
     * and a 2 by 5 inventory page. On level 1, items that do not fit the chosen row are covered
     * with the grid image.
     */
    private void paintEquipScreen(Graphics g)
    {
        paintBackground(g);
        int x = 40;
        int y = 35;
        drawFrame(g, x, y, 68, 20, true);
        drawFrame(g, x, y + 43, 68, 20, true);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0xfcff00);
        g.drawString("\u4eba\u7269\u88c5\u5907", x + 3, y + 1, 20 | 4);
        g.drawString("\u7269\u54c1", x + 6, y + 44, 20 | 4);
        int i;
        for(i = 0; i < 3; i++)
        {
            drawFrame(g, x + 22 * i, y + 20, 24, 24, false);
            if(game.equipment[i] != 0)
            {
                // Gear column 0 always uses icon 9; the others use 9 + key % 100.
                int idx = 9;
                if(i > 0)
                    idx += (game.equipment[i] >> 16) % 100;
                g.setClip(x + 22 * i + 2, y + 22, 20, 20);
                g.drawImage(itemIcons, (x + 22 * i + 2) - idx * 20, y + 22, 20 | 4);
            }
        }

        for(i = 0; i < 3; i++)
        {
            drawFrame(g, x + 22 * i, y + 63, 24, 24, false);
            if(game.quickItems[i] != 0)
            {
                // Quick-item icon from the key's last two digits: up to 6 uses cell 0, 7..10 cell
                // 1, higher values n - 9, so 12 uses cell 3.
                int idx = (game.quickItems[i] >> 16) % 100;
                if(idx <= 6)
                    idx = 0;
                else
                if(idx <= 10)
                    idx = 1;
                else
                    idx -= 9;
                g.setClip(x + 22 * i + 2, y + 65, 20, 20);
                g.drawImage(itemIcons, (x + 22 * i + 2) - idx * 20, y + 65, 20 | 4);
                g.setClip((x + 22 * i + 17) - 2, y + 65, 5, 7);
                // Count digits: ones digit as sprite 46 + count % 10, tens digit drawn to its left
                // only when the count is 10 or more.
                g.drawImage(uiSprites, (x + 22 * i + 17) - 2 - spriteX[(game.quickItems[i] & 0xffff) % 10 + 46], (y + 65) - spriteY[(game.quickItems[i] & 0xffff) % 10 + 46], 20 | 4);
                if((game.quickItems[i] & 0xffff) / 10 > 0)
                {
                    g.setClip((x + 22 * i + 12) - 2, y + 65, 5, 7);
                    g.drawImage(uiSprites, (x + 22 * i + 12) - 2 - spriteX[(game.quickItems[i] & 0xffff) / 10 + 46], (y + 65) - spriteY[(game.quickItems[i] & 0xffff) / 10 + 46], 20 | 4);
                }
            }
        }

        if(cursorVisible == 0 && menuLevel == 0)
        {
            g.setClip(0, 0, viewWidth, viewHeight);
            g.setColor(0xffffff);
            // Row 0 box at y + 20, row 1 at y + 64.
            g.drawRect((x + 22 * selectedColumn[0] + 2) - 1, y + 20 + 44 * cursorIndex[0], 22, 22);
        }
        x = 110;
        y = 35;
        drawFrame(g, x, y, 88, 22, false);
        g.setColor(0xffea00);
        g.drawString((new StringBuffer()).append("\u91d1\u94b1:").append(game.gold).toString(), x + 6, y + 2, 20 | 4);
        drawFrame(g, x, y + 20, 88, 67, false);
        g.setColor(0xffea00);
        drawTextLines(g, x + 6, y + 6 + 20, lineCount, 0);
        x = 40;
        y = 160;
        g.setColor(0);
        g.fillRect(x, y, 158, 85);
        drawFrame(g, x, y, 158, 85, true);
        paintCursor(g, x + 13, y + 17 + 16, 125, 0);
        for(i = 0; i < 2; i++)
        {
            for(int j = 0; j < 5; j++)
            {
                drawFrame(g, x + 25 + 22 * j, y + 15 + 22 * i, 24, 24, false);
                // Slot index is row * 5 + column + page * 10, so page 2 row 1 column 3 is slot 28.
                if(game.inventory[i * 5 + j + pageIndex * 10] != 0)
                {
                    int idx = game.inventory[i * 5 + j + pageIndex * 10] >> 16;
                    // Icon chosen by the hundreds digit of the key: 0 uses the quick-item mapping,
                    // 1 cell 9, 2 cell 9 + key % 100, 3 cell 27.
                    switch(idx / 100)
                    {
                    case 0:
                        idx %= 100;
                        if(idx <= 6)
                            idx = 0;
                        else
                        if(idx <= 10)
                            idx = 1;
                        else
                            idx -= 9;
                        break;

                    case 1:
                        idx = 9;
                        break;

                    case 2:
                        idx = idx % 100 + 9;
                        break;

                    case 3:
                        idx = 27;
                        break;
                    }
                    g.setClip(x + 27 + 22 * j, y + 17 + 22 * i, 20, 20);
                    g.drawImage(itemIcons, (x + 27 + 22 * j) - idx * 20, y + 17 + 22 * i, 20 | 4);
                    g.setClip(x + 40 + 22 * j, y + 17 + 22 * i, 5, 7);
                    g.drawImage(uiSprites, (x + 40 + 22 * j) - spriteX[(game.inventory[i * 5 + j + pageIndex * 10] & 0xffff) % 10 + 46], (y + 17 + 22 * i) - spriteY[(game.inventory[i * 5 + j + pageIndex * 10] & 0xffff) % 10 + 46], 20 | 4);
                    if((game.inventory[i * 5 + j + pageIndex * 10] & 0xffff) / 10 > 0)
                    {
                        g.setClip(x + 35 + 22 * j, y + 17 + 22 * i, 5, 7);
                        g.drawImage(uiSprites, (x + 35 + 22 * j) - spriteX[(game.inventory[i * 5 + j + pageIndex * 10] & 0xffff) / 10 + 46], (y + 17 + 22 * i) - spriteY[(game.inventory[i * 5 + j + pageIndex * 10] & 0xffff) / 10 + 46], 20 | 4);
                    }
                    if(menuLevel == 1)
                    {
                        idx = game.inventory[i * 5 + j + pageIndex * 10] >> 16;
                        // Shaded: hundreds 0 when the gear row is selected, hundreds 2 when the
                        // quick row is, and hundreds 3 always, matching what the confirm key
                        // accepts.
                        if((idx / 100 == 0 && cursorIndex[0] == 0) || (idx / 100 == 2 && cursorIndex[0] == 1) || idx / 100 == 3)
                        {
                            g.setClip(x + 25 + 2 + 22 * j, y + 17 + 22 * i, 20, 20);
                            g.drawImage(GameCanvas.gridImage, x + 25 + 2 + 22 * j, y + 17 + 22 * i, 20 | 4);
                        }
                    }
                }
            }

        }

        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0xfcff00);
        // Page counter shown 1-based out of three.
        g.drawString((new StringBuffer()).append(pageIndex + 1).append("/3").toString(), x + 70, y + 63, 20 | 4);
        if(cursorVisible == 0 && menuLevel == 1)
        {
            g.setColor(0xffffff);
            g.drawRect(x + 22 * selectedColumn[1] + 20 + 6, y + 16 + 22 * cursorIndex[1], 22, 22);
        }
    }

    private void paintTeleport(Graphics g) { }

    /**
     * Paints the 60-pixel dialog box at the bottom of the view (raised 16 pixels when
     * GameCanvas.state is 50), with speaker name, up to two lines of text from cursorIndex, yes/no
     * labels for a prompt, a blinking marker and the portrait image.
     */
    private void paintDialog(Graphics g)
    {
        int h = 60;
        int oy = 0;
        if(GameCanvas.state == 50)
            oy = 16;
        g.setClip(0, (viewHeight - h) - oy, viewWidth, h);
        g.setColor(0x1a1364);
        g.fillRect(0, (viewHeight - h) - oy, viewWidth, h);
        g.setColor(0xffff00);
        g.drawRect(0, (viewHeight - h) - oy, viewWidth - 1, h - 1);
        try
        {
            g.setColor(0xffffff);
            g.drawString(statusLabels[labelIndex[menuLevel]], 5 + 20 + 1, (viewHeight - h + 3) - oy, 20 | 4);
            int i;
            // A plain dialog (maxIndex[1] 0) shows two lines per page, a yes/no prompt one line;
            // lines stop at maxIndex[menuLevel].
            for(i = 0; i < 2 - maxIndex[1] && cursorIndex[menuLevel] + i < maxIndex[menuLevel]; i++)
                g.drawString(textBuffer.toString().substring(lineRanges[cursorIndex[menuLevel] + i] & 0xffff, (lineRanges[cursorIndex[menuLevel] + i] >> 16) + lineRanges[cursorIndex[menuLevel] + i] & 0xffff), 5 + 20 + 1, (viewHeight - h) + 17 + (h - 3 * font.getHeight() + 2) / 2 + i * (font.getHeight() + 1) - oy, 4 | 0x10);

            if(maxIndex[1] == 1)
            {
                g.drawString("\u662f", 5 + 20 + 1, viewHeight - oy, 4 | 0x20);
                g.drawString("\u5426", viewWidth, viewHeight - oy, 8 | 0x20);
            }
            // The marker shows while the counter is 5..10, then it resets, giving an 11-frame
            // blink.
            blinkCounter++;
            if(blinkCounter >= 5)
            {
                g.setColor(65280);
                g.fillArc(viewWidth - 11 - 1, (viewHeight - 8) - oy, 7, 6, -360, -180);
                if(blinkCounter > 10)
                    blinkCounter = 0;
            }
            g.setClip(2, (viewHeight - h) - 1 - oy, 15, h - 2);
            // Portrait is clipped to a 15-pixel strip and shifted left by the stored
            // selectedColumn value.
            g.drawImage(activeImage, 3 - selectedColumn[menuLevel], (viewHeight - h / 2) - oy, 4 | 2);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Per-frame update: blinks cursors, advances the scrolling text and reports when it has run
     * out, times out a stalled background fetch, advances the dot counter and requests a repaint.
     */
    public int updateFrame()
    {
        int res = 0;
        cursorVisible = cursorVisible != 0 ? 0 : 1;
        int idle = 0;
        // For the two scrolling modes the text is done after every line has crossed: e.g. 30 lines
        // of 14 pixels on a 240 by 320 view give 420 + 160 + 120 = 700.
        if(mode.equals("\u5f00\u573a") || mode.equals("\u7ed3\u675f"))
            idle = font.getHeight() * lineCount + viewHeight / 2;
        else
        if(mode.equals("\u5173\u4e8e"))
            return res;
        idle += viewWidth / 2;
        // With no message showing dotCount stays 0, so the offset grows by one pixel every frame.
        if(slideOffset < idle)
        {
            if(dotCount % 5 == 0)
                slideOffset++;
        } else
        {
            slideOffset = 64;
            if(mode.equals("\u5f00\u573a") || mode.equals("\u7ed3\u675f"))
                return 1;
        }
        if(HttpFetcher.running)
        {
            idleTicks++;
            // After 3600 frames the fetch is closed and destroyed and message 14 shown; any
            // exception during closing is ignored.
            if(idleTicks > 3600)
                try
                {
                    idleTicks = 0;
                    netTask.connection.close();
                    netTask.destroy();
                    messageCode = 14;
                }
                catch(Exception e) { }
        } else
        {
            idleTicks = 0;
        }
        if(messageCode != -1)
            dotCount++;
        if(dotCount >= 10)
        {
            // Codes 12 and 14 clear after ten frames; progress and other codes stay until
            // replaced.
            if(messageCode == 12 || messageCode == 14)
                messageCode = -1;
            dotCount = 0;
        }
        requestRepaint(true, 1);
        return res;
    }

    public void onFetched(StringBuffer text) { }

    /**
     * Dispatches on mode; the list screens share a trailing block that draws the message text for
     * codes 0..7 in red at the bottom centre.
     */
    public void paint(Graphics g)
    {
        if(mode.equals("\u4ea4\u8c08"))
            paintDialog(g);
        else
        if(mode.equals("\u5f00\u573a") || mode.equals("\u7ed3\u675f") || mode.equals("\u5173\u4e8e"))
            paintScrollingText(g);
        else
        if(mode.equals("\u540c\u6b65"))
            paintSyncScreen(g);
        else
        if(mode.equals("\u5e2e\u52a9"))
            paintHelpScreen(g);
        else
        {
            if(mode.equals("\u5730\u56fe"))
            {
                map.paint(g);
                // The map view fills the top 224 pixels; the 96-pixel strip below is covered with
                // a flat panel.
                g.setClip(0, 224, 240, 96);
                g.setColor(0xe6e0d6);
                g.fillRect(0, 224, 240, 96);
                g.setClip(0, 0, 240, 320);
                g.setColor(0x159500);
                // Marker position is the map coordinate minus the view's scroll, so it moves with
                // the map.
                g.drawImage(itemIcons, mapPositions[currentMap * 2] - map.cursorIndex, mapPositions[currentMap * 2 + 1] - map.scrollY, 20);
                g.drawString("\u8fd4\u56de", 200, 320, 32 | 4);
            } else
            if(mode.equals("\u72b6\u6001"))
                paintStatusScreen(g);
            else
            if(mode.equals("\u6c14\u672f"))
                paintQiScreen(g);
            else
            if(mode.equals("\u5251\u672f"))
                paintSkillScreen(g);
            else
            if(mode.equals("\u88c5\u5907"))
                paintEquipScreen(g);
            else
            if(mode.equals("\u4e70\u5356"))
                paintShopScreen(g);
            else
            if(mode.equals("\u4f20\u9001"))
                paintTeleport(g);
            else
            if(mode.equals("\u4efb\u52a1"))
                paintTaskScreen(g);
            String s = "";
            switch(messageCode)
            {
            case 0:
                s = "\u8d2d\u4e70\u6210\u529f";
                break;

            case 1:
                s = "\u7269\u54c1\u5df2\u6ee1";
                break;

            case 2:
                s = "\u7269\u54c1\u680f\u5df2\u6ee1";
                break;

            case 3:
                s = "\u65e0\u6cd5\u88c5\u5907";
                break;

            case 4:
                s = "\u91d1\u94b1\u4e0d\u8db3";
                break;

            case 5:
                s = "\u88c5\u5907\u6210\u529f";
                break;

            case 6:
                s = "\u88c5\u914d\u6210\u529f";
                break;

            case 7:
                s = "\u5df2\u552e\u51fa";
                break;
            }
            if(messageCode != -1)
            {
                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0xff0000);
                g.drawString(s, viewWidth / 2 - 12, viewHeight - 3, 32 | 4);
            }
        }
    }

    /**
     * Builds the shop description: for the sell side the highlighted inventory item with a price
     * of 30% of getPrice, for the buy side the stock item with its full price, and wraps it at
     * padding 120.
     */
    private void prepareBuyPrompt()
    {
        String s = null;
        if(selectedColumn[menuLevel] != 0)
        {
            int i;
            // Counts filled inventory slots up to the first empty one; 4 filled give maxIndex[1] =
            // 3.
            for(i = 0; i < game.inventory.length && game.inventory[i] != 0; i++);
            maxIndex[1] = i - 1 < 0 ? 0 : i - 1;
            String t = game.abilities[0].getDescription(game.inventory[cursorIndex[1]] >> 16);
            // A price of 100 is shown as (100 * 30) / 100 = 30.
            s = (new StringBuffer()).append(t).append("\u552e\u51fa\u4ef7\u683c:").append((game.abilities[0].getPrice(game.inventory[cursorIndex[1]] >> 16) * 30) / 100).toString();
        } else
        {
            maxIndex[0] = shopItems.length - 1;
            String t = game.abilities[0].getDescription(shopItems[cursorIndex[0]] >> 16);
            s = (new StringBuffer()).append(t).append("\u4e70\u5165\u4ef7\u683c:").append(game.abilities[0].getPrice(shopItems[cursorIndex[0]] >> 16)).toString();
            // Moves the sell cursor onto the same item if it is already owned.
            syncShopCursor();
        }
        // Both columns are limited to 0..1, the two shop sides.
        labelIndex[0] = 1;
        labelIndex[1] = 1;
        showMessage((new StringBuffer()).append(s).append("\n").toString(), 120);
    }

    /**
     * Builds "name:description" for the selected gear slot, quick slot or inventory cell, or
     * clears the text when that slot is empty.
     */
    private void prepareEquipInfo()
    {
        String s = null;
        if(menuLevel == 0)
        {
            if(cursorIndex[0] == 0)
            {
                if(game.equipment[selectedColumn[0]] != 0)
                    s = (new StringBuffer()).append(game.abilities[0].getItemName(game.equipment[selectedColumn[0]] >> 16)).append(":").append(game.abilities[0].getDescription(game.equipment[selectedColumn[0]] >> 16)).toString();
            } else
            if(cursorIndex[0] == 1 && game.quickItems[selectedColumn[0]] != 0)
                s = (new StringBuffer()).append(game.abilities[0].getItemName(game.quickItems[selectedColumn[0]] >> 16)).append(":").append(game.abilities[0].getDescription(game.quickItems[selectedColumn[0]] >> 16)).toString();
        } else
        if(menuLevel == 1 && game.inventory[selectedColumn[1] + pageIndex * 10 + cursorIndex[1] * 5] != 0)
            s = (new StringBuffer()).append(game.abilities[0].getItemName(game.inventory[selectedColumn[1] + pageIndex * 10 + cursorIndex[1] * 5] >> 16)).append(":").append(game.abilities[0].getDescription(game.inventory[selectedColumn[1] + pageIndex * 10 + cursorIndex[1] * 5] >> 16)).toString();
        // Padding 175 wraps at 65 pixels on a 240-wide view, for the narrow info frame.
        showMessage(s, 175);
    }

    /**
     * Replaces textBuffer with s and wraps it; a null s leaves textBuffer null, so drawTextLines
     * draws nothing.
     */
    private void showMessage(String s, int padding)
    {
        textBuffer = null;
        if(s != null)
        {
            textBuffer = new StringBuffer(s);
            wrapText(padding);
        }
    }

    /**
     * Translates a key into cursor moves and actions for the current mode. Codes -2/6 go down,
     * -1/1 up, -3/2 left, -4/5 right, -7 back, -6/-5 confirm. Returns 1 when the screen should
     * close, 3 or 4 for a dialog prompt answer, else 0.
     */
    public int handleKey(int code, int action)
    {
        if(mode.equals("\u4ea4\u8c08"))
        {
            // Plain dialogs advance one line here and case 6 another, turning two lines per press;
            // with 5 lines the cursor goes 0, 2, 4 and then closes.
            if(maxIndex[1] == 0)
                cursorIndex[menuLevel]++;
            if(cursorIndex[menuLevel] >= maxIndex[menuLevel] - 1)
            {
                if(maxIndex[1] == 1)
                {
                    if(code != -6 && code != -7)
                        return 0;
                    // Answers a yes/no prompt: -6 returns 4, -7 returns 3; other keys are ignored.
                    return code + 10;
                }
                code = -7;
            } else
            {
                code = 6;
            }
        } else
        if(mode.equals("\u5173\u4e8e"))
            code = -7;
        if(!mode.equals("\u5f00\u573a") && !mode.equals("\u7ed3\u675f"))
            slideOffset = viewWidth / 2;
        switch(code)
        {
        case -2:
        case 6:
            // Clamps at maxIndex, and at 0 when maxIndex is negative.
            if(++cursorIndex[menuLevel] > maxIndex[menuLevel])
                cursorIndex[menuLevel] = maxIndex[menuLevel] <= 0 ? 0 : maxIndex[menuLevel];
            if(cursorIndex[menuLevel] > scrollOffset[menuLevel] + pageSize[menuLevel])
                scrollOffset[menuLevel] = cursorIndex[menuLevel] - pageSize[menuLevel];
            if(mode.equals("\u4e70\u5356"))
                prepareBuyPrompt();
            else
            if(mode.equals("\u88c5\u5907"))
                prepareEquipInfo();
            else
            if(mode.equals("\u6c14\u672f"))
            {
                // Skips forward to the next active ability, wrapping to row 0 when none is left
                // below.
                for(int i = cursorIndex[0]; i < game.abilities.length && !game.abilities[i].active; i++)
                    cursorIndex[0]++;

                if(cursorIndex[0] == game.abilities.length)
                    cursorIndex[0] = 0;
            } else
            if(mode.equals("\u5251\u672f") && game != null)
            {
                // Clears the move preview so it restarts for the new selection.
                game.frame = 0;
                game.pathSteps = null;
                game.pathDx = null;
                game.pathDy = null;
            } else
            if(mode.equals("\u5730\u56fe"))
                map.handleKey(16, action);
            break;

        case -1:
        case 1:
            if(--cursorIndex[menuLevel] < 0)
                cursorIndex[menuLevel] = 0;
            if(cursorIndex[menuLevel] < scrollOffset[menuLevel])
                scrollOffset[menuLevel] = cursorIndex[menuLevel];
            if(mode.equals("\u4e70\u5356"))
                prepareBuyPrompt();
            else
            if(mode.equals("\u88c5\u5907"))
                prepareEquipInfo();
            else
            if(mode.equals("\u6c14\u672f"))
            {
                int i;
                // Skips back to the previous active ability; if none is above, it searches again
                // from the last row.
                for(i = cursorIndex[0]; i >= 0 && !game.abilities[i].active; i--)
                    cursorIndex[0]--;

                if(i < 0)
                {
                    cursorIndex[0] = game.abilities.length - 1;
                    i = game.abilities.length - 1;
                    while(i >= 0 && !game.abilities[i].active) 
                    {
                        cursorIndex[0]--;
                        i--;
                    }
                }
            } else
            if(mode.equals("\u5251\u672f") && game != null)
            {
                game.frame = 0;
                game.pathSteps = null;
                game.pathDx = null;
                game.pathDy = null;
            } else
            if(mode.equals("\u5730\u56fe"))
                map.handleKey(16, action);
            break;

        case -3:
        case 2:
            // Stepping left from column 0 moves to the previous page: the column is set to 5 so
            // the decrement below lands on column 4.
            if(mode.equals("\u88c5\u5907") && selectedColumn[1] == 0 && pageIndex > 0 && menuLevel == 1)
            {
                pageIndex--;
                selectedColumn[1] = labelIndex[1] + 1;
            }
            // In the shop the level follows the side: left selects buying, right selling.
            if(mode.equals("\u4e70\u5356"))
                menuLevel = 0;
            if(--selectedColumn[menuLevel] < 0)
                selectedColumn[menuLevel] = 0;
            if(selectedColumn[menuLevel] < topIndex)
                topIndex = selectedColumn[menuLevel];
            if(mode.equals("\u4efb\u52a1"))
                countTasks();
            else
            if(mode.equals("\u4e70\u5356"))
                prepareBuyPrompt();
            else
            if(mode.equals("\u88c5\u5907"))
                prepareEquipInfo();
            else
            if(mode.equals("\u5251\u672f"))
            {
                // Points game.slotBase at the first slot of the selected set.
                game.slotBase = selectedColumn[0] * 5;
                game.frame = 0;
                game.pathSteps = null;
                game.pathDx = null;
                game.pathDy = null;
            } else
            if(mode.equals("\u5730\u56fe"))
                map.handleKey(16, action);
            break;

        case 5:
        case -4:
            // Stepping right from column 4 moves to the next page; -1 plus the increment below
            // gives column 0.
            if(mode.equals("\u88c5\u5907") && selectedColumn[1] == labelIndex[1] && pageIndex < 2 && menuLevel == 1)
            {
                pageIndex++;
                selectedColumn[1] = -1;
            }
            if(mode.equals("\u4e70\u5356"))
                menuLevel = 1;
            if(++selectedColumn[menuLevel] > labelIndex[menuLevel])
                selectedColumn[menuLevel] = labelIndex[menuLevel];
            if(selectedColumn[menuLevel] > topIndex + pageSize[menuLevel])
                topIndex = selectedColumn[menuLevel] - pageSize[menuLevel];
            if(mode.equals("\u4efb\u52a1"))
                countTasks();
            else
            if(mode.equals("\u4e70\u5356"))
                prepareBuyPrompt();
            else
            if(mode.equals("\u88c5\u5907"))
                prepareEquipInfo();
            else
            if(mode.equals("\u5251\u672f"))
            {
                game.slotBase = selectedColumn[0] * 5;
                game.frame = 0;
                game.pathSteps = null;
                game.pathDx = null;
                game.pathDy = null;
            } else
            if(mode.equals("\u5730\u56fe"))
                map.handleKey(16, action);
            break;

        case -7:
            if(!mode.equals("\u7ed3\u675f"))
            {
                if(menuLevel == 0)
                {
                    if(mode.equals("\u5730\u56fe"))
                    {
                        // Map data is released before the screen closes.
                        map.release();
                        map = null;
                    }
                    // Back from level 0 closes the screen.
                    return 1;
                }
                menuLevel--;
                if(game != null)
                {
                    game.frame = 0;
                    game.pathSteps = null;
                    game.pathDx = null;
                    game.pathDy = null;
                }
            }
            break;

        case -6:
        case -5:
            if(mode.equals("\u6c14\u672f"))
            {
                // Only an active ability can be equipped; equipping sets game.abilityIndex and
                // zeroes game.energy.
                if(game.abilities[cursorIndex[menuLevel]].active)
                {
                    game.abilityIndex = cursorIndex[menuLevel];
                    game.energy = 0;
                }
            } else
            if(mode.equals("\u5251\u672f"))
            {
                if(menuLevel == 0)
                    menuLevel++;
                else
                if(menuLevel == 1 && game.learnedMoves[cursorIndex[1]] != -1)
                {
                    game.slotBase = selectedColumn[0] * 5;
                    // Writes the highlighted move into the selected slot and moves to the next
                    // slot, wrapping from 4 to 0.
                    game.slots[selectedColumn[0] * 5 + selectedColumn[1]] = game.learnedMoves[cursorIndex[1]];
                    selectedColumn[1]++;
                    if(selectedColumn[1] > labelIndex[1])
                        selectedColumn[1] = 0;
                }
                if(game != null)
                {
                    game.frame = 0;
                    game.pathSteps = null;
                    game.pathDx = null;
                    game.pathDy = null;
                }
            } else
            if(mode.equals("\u88c5\u5907"))
            {
                // Column 0 of the gear row does not open the inventory.
                if(menuLevel == 0 && (selectedColumn[0] != 0 || cursorIndex[0] != 0))
                    menuLevel++;
                else
                if(menuLevel == 1)
                {
                    int slot = cursorIndex[1] * 5 + pageIndex * 10 + selectedColumn[1];
                    if(cursorIndex[0] == 0)
                    {
                        // Gear slots take only keys 201..299; the old item goes back through
                        // addItem.
                        if(selectedColumn[0] > 0 && game.inventory[slot] != 0 && game.inventory[slot] >> 16 > 200 && game.inventory[slot] >> 16 < 300)
                        {
                            int prev = game.equipment[selectedColumn[0]];
                            game.equipment[selectedColumn[0]] = game.inventory[slot];
                            game.removeItem(game.inventory[slot] >> 16, slot);
                            game.addItem(prev);
                            menuLevel = 0;
                            messageCode = 5;
                        }
                        else
                            messageCode = 3;
                    } else
                    if(cursorIndex[0] == 1 && game.inventory[slot] != 0 && game.inventory[slot] >> 16 < 100)
                    {
                        int prev = game.quickItems[selectedColumn[0]];
                        game.quickItems[selectedColumn[0]] = game.inventory[slot];
                        game.removeItem(game.inventory[slot] >> 16, slot);
                        game.addItem(prev);
                        menuLevel = 0;
                        messageCode = 6;
                    }
                    else
                        messageCode = 3;
                }
                prepareEquipInfo();
            } else
            if(mode.equals("\u540c\u6b65"))
            {
                if(menuLevel == 0)
                {
                    // On the user name or password row, confirm opens the keyboard; on row 0 both
                    // fields need at least 6 letters before the sync task starts.
                    if(cursorIndex[0] > 0)
                        menuLevel = 1;
                    else
                    if(GameCanvas.loginInput[0].length() < 6)
                        messageCode = 10;
                    else
                    if(GameCanvas.loginInput[1].length() < 6)
                        messageCode = 11;
                    else
                        GameCanvas.syncTask.launch();
                } else
                if(menuLevel == 1)
                    if(cursorIndex[1] * 9 + selectedColumn[1] < 26 && GameCanvas.loginInput[cursorIndex[0] - 1].length() < 8)
                    {
                        StringBuffer stringbuffer = new StringBuffer();
                        String as[] = GameCanvas.loginInput;
                        int j = cursorIndex[0] - 1;
                        as[j] = stringbuffer.append(as[j]).append((char)(cursorIndex[1] * 9 + selectedColumn[1] + 65)).toString();
                    } else
                    if(GameCanvas.loginInput[cursorIndex[0] - 1].length() > 0)
                        GameCanvas.loginInput[cursorIndex[0] - 1] = GameCanvas.loginInput[cursorIndex[0] - 1].substring(0, GameCanvas.loginInput[cursorIndex[0] - 1].length() - 1);
            } else
            if(mode.equals("\u4e70\u5356"))
                if(selectedColumn[menuLevel] == 0)
                {
                    int price = game.abilities[0].getPrice(shopItems[cursorIndex[0]] >> 16);
                    if(game.gold < price)
                        messageCode = 4;
                    else
                    if((messageCode = game.addItem(shopItems[cursorIndex[0]])) == 0)
                    {
                        game.gold -= price;
                        syncShopCursor();
                    }
                } else
                if(game.inventory[cursorIndex[1]] != 0)
                {
                    game.gold += game.abilities[0].getSellPrice(game.inventory[cursorIndex[1]] >> 16);
                    messageCode = 7;
                    // Lowers the packed count in the low 16 bits by one: 0x20003 becomes 0x20002.
                    game.inventory[cursorIndex[1]]--;
                    if((game.inventory[cursorIndex[1]] & 0xffff) <= 0)
                    {
                        // When the count reaches 0 the slot is removed and the prompt rebuilt for
                        // the new highlight.
                        game.removeItem(game.inventory[cursorIndex[1]] >> 16, cursorIndex[1]);
                        prepareBuyPrompt();
                    }
                }
            break;

        default:
            break;
        }
        requestRepaint(true, 1);
        return 0;
    }

    /**
     * Drops references to game state, images, arrays and text so they can be collected.
     */
    public void release()
    {
        game = null;
        mode = null;
        shopItems = null;
        uiSprites = null;
        itemIcons = null;
        itemIcons = null;
        selectedColumn = null;
        cursorIndex = null;
        textBuffer = null;
        font = null;
        labelIndex = null;
        maxIndex = null;
        scrollOffset = null;
        pageSize = null;
        for(int i = 0; i < taskTexts.length; i++)
            taskTexts[i] = null;

        taskTexts = null;
        for(int i = 0; i < statusLabels.length; i++)
            statusLabels[i] = null;

        statusLabels = null;
        for(int i = 0; i < helpTexts.length; i++)
            helpTexts[i] = null;

        helpTexts = null;
        tileImage = null;
        lineRanges = null;
    }

    /**
     * Splits textBuffer into lines that fit in viewWidth - padding, storing packed ranges in
     * lineRanges; each newline becomes a space and closes a line.
     */
    public void wrapText(int padding)
    {
        int start = 0;
        int delimiter = 0;
        lineCount = 0;
        try
        {
            // Text after the last newline or break is never recorded, so callers end their text
            // with a newline.
            for(int i = 0; i < textBuffer.length() && textBuffer != null; i++)
            {
                // "ab\ncd\n" gives two lines of length 3, "ab " and "cd ", starting at 0 and 3.
                if(textBuffer.charAt(i) == '\n')
                {
                    textBuffer.setCharAt(i, ' ');
                    delimiter = 1;
                } else
                if(start != i)
                {
                    // Width of the characters from start up to but not including i.
                    int w = font.stringWidth(textBuffer.toString().substring(start, i));
                    if(w >= viewWidth - padding)
                    {
                        delimiter = 1;
                        // The line ends before character i; stepping back makes the next line
                        // start at i.
                        i--;
                    }
                }
                if(delimiter != 0)
                {
                    // low 16 bits hold the start offset, high 16 bits the line length
                    lineRanges[lineCount++] = (i - start + 1 << 16) | start;
                    start = i + 1;
                    delimiter = 0;
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Wraps dialog text at padding 36 and sets up paintDialog. With labelIdx 0 it shows every
     * line; otherwise it is a one-line yes/no prompt. selectedIdx becomes the portrait shift and
     * mode the speaker index.
     */
    protected void showText(String text, Image icon, int selectedIdx, int labelIdx, int mode)
    {
        try
        {
            textBuffer = new StringBuffer(text);
            wrapText(36);
            if(labelIdx == 0)
                maxIndex[menuLevel] = lineCount;
            else
                maxIndex[menuLevel] = 1;
            // Stored as the prompt flag that paintDialog and handleKey read.
            maxIndex[1] = labelIdx;
            activeImage = icon;
            selectedColumn[menuLevel] = selectedIdx;
            labelIndex[menuLevel] = mode;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Paints the scrolling-text screens in yellow on black; the end mode clips the text below y
     * 110 and shows an image above.
     */
    private void paintScrollingText(Graphics g)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.setColor(0xfff200);
        if(mode.equals("\u7ed3\u675f"))
            g.setClip(0, 110, viewWidth, viewHeight - 110);
        // y = viewHeight + 64 - slideOffset, so each increase of slideOffset moves the text up one
        // pixel.
        drawTextLines(g, 12, -1 * slideOffset + viewHeight + 64, lineCount, 0);
        if(mode.equals("\u7ed3\u675f"))
        {
            g.setClip(17, 0, 141, 107);
            g.drawImage(GameCanvas.endImage, 17, 0, 20 | 4);
        }
    }

    /**
     * Paints the help screen: title bar, image, text from line cursorIndex[0], and a striped
     * scroll bar with a 30-pixel thumb.
     */
    private void paintHelpScreen(Graphics g)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        int h = font.getHeight();
        g.setColor(0xd6d3d6);
        g.fillRect(0, 0, viewWidth, 20);
        g.setColor(0);
        // The title is drawn twice one pixel apart, black then blue, as a shadow.
        g.drawString("\u7528\u6237\u6307\u5357", viewWidth / 2 + 1, 11 - h / 2, 1 | 0x10);
        g.setColor(255);
        g.drawString("\u7528\u6237\u6307\u5357", viewWidth / 2, 10 - h / 2, 1 | 0x10);
        g.setColor(0xffffff);
        g.fillRect(0, viewHeight - 20, viewWidth, 20);
        g.setColor(0);
        g.drawString("\u8fd4\u56de", viewWidth - 4, viewHeight - (20 - h) / 2, 32 | 8);
        g.setColor(0xefebef);
        g.fillRect(0, 20, viewWidth, viewHeight - 40);
        g.setColor(0);
        g.setClip(viewWidth / 2 - 77, 21, 154, 67);
        g.drawImage(GameCanvas.helpImage, viewWidth / 2 - 77, 21, 20 | 4);
        g.setClip(0, 0, viewWidth, viewHeight - 20);
        // Shows (viewHeight - 40) / fontHeight - 1 lines, one less than fit between the bars.
        drawTextLines(g, 0, 92, (viewHeight - 40) / font.getHeight() - 1, cursorIndex[0]);
        int w = viewWidth / 20;
        g.setColor(0);
        g.fillRect(viewWidth - viewWidth / 20, 20, w, viewHeight - 40);
        g.setColor(0xff6500);
        for(int i = 20; i < viewHeight - 20; i += 2)
            g.drawLine(viewWidth - w, i, viewWidth, i);

        g.setColor(255 << 16);
        int x = lineCount - (viewHeight - 40) / font.getHeight();
        // Thumb y moves from 20 with the cursor: cursor 10 with 40 hidden lines on a 320 view
        // gives 10 * 250 / 40 + 20 = 82; it is skipped when nothing is hidden.
        if(x > 0)
            g.fillRect(viewWidth - w, (cursorIndex[menuLevel] * (viewHeight - 40 - 30)) / x + 20, w, 30);
    }

    /**
     * Tiles GameCanvas.gridImage over a box in 20-pixel cells; the last row and column are clipped
     * to the remainder, so width 73 gives three full columns and a 13-pixel one.
     */
    private void drawTiledBox(Graphics g, int x, int y, int w, int h)
    {
        for(int i = 0; i < h / 20 + 1; i++)
        {
            for(int j = 0; j < w / 20 + 1; j++)
            {
                int ch = 0;
                if(i == h / 20)
                    ch = h % 20;
                else
                    ch = 20;
                int cw = 0;
                if(j == w / 20)
                    cw = w % 20;
                else
                    cw = 20;
                g.setClip(x + j * 20, y + i * 20, cw, ch);
                g.drawImage(GameCanvas.gridImage, x + j * 20, y + i * 20, 20 | 4);
            }

        }

    }

    /**
     * Centres the 240 by 320 view on the current map's marker, clamped to the map edges.
     */
    private void centerMapOnPlayer()
    {
        // Marker x 177 gives 177 - 120 = 57; below 120 the view stays at 0, and near the right
        // edge it aligns to mapWidth - 240.
        if(mapPositions[currentMap * 2] + 120 >= map.mapWidth)
            map.cursorIndex = map.mapWidth - 240;
        else
        if(mapPositions[currentMap * 2] < 120)
            map.cursorIndex = 0;
        else
            map.cursorIndex = mapPositions[currentMap * 2] - 120;
        if(mapPositions[currentMap * 2 + 1] + 160 >= map.mapHeight)
            map.scrollY = map.mapHeight - 320;
        else
        if(mapPositions[currentMap * 2 + 1] < 160)
            map.scrollY = 0;
        else
            map.scrollY = mapPositions[currentMap * 2 + 1] - 160;
        // Clamps again in case the map is smaller than the view.
        if(map.scrollY < 0)
            map.scrollY = 0;
        if(map.cursorIndex < 0)
            map.cursorIndex = 0;
    }

    /**
     * When buying, finds the highlighted stock item's key in the inventory and moves the sell
     * cursor there, scrolling so the row is visible.
     */
    private void syncShopCursor()
    {
        int through = shopItems[cursorIndex[0]] >> 16;
        if(selectedColumn[menuLevel] == 0)
        {
            for(int i = 0; i < game.inventory.length && game.inventory[i] != 0; i++)
                if(game.inventory[i] >> 16 == through)
                {
                    cursorIndex[1] = i;
                    scrollOffset[1] = i;
                    if(i >= 4)
                        scrollOffset[1] = i - 2;
                    return;
                }

            return;
        }
    }

    /**
     * Sends the credentials, learned moves and ability levels as an 86-byte POST and, on a valid
     * 86-byte reply, replaces the same data in GameState. Progress runs through netState and codes
     * 15..17, ending in 12, 13 or 14.
     */
    public void syncData()
    {
        try
        {
            netState = 1;
            messageCode = 15;
            connection = (HttpConnection)Connector.open(System.getProperty("sync.url") != null ? System.getProperty("sync.url") : serverUrl);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setRequestProperty("Connection", "close");
            byte datas[] = new byte[86];
            for(int i = 0; i < datas.length; i++)
                datas[i] = 0;

            // Layout: byte 3 holds the record length, user name from byte 7, password from byte
            // 15, move flags from 55, ability levels from 75, active flags from 80.
            datas[3] = 86;
            datas[4] = 1;
            datas[5] = 1;
            datas[6] = 1;
            byte name[] = GameCanvas.loginInput[0].getBytes();
            // Names are limited to 8 letters by handleKey, so they fit before the password at byte
            // 15.
            System.arraycopy(name, 0, datas, 7, name.length);
            name = null;
            byte password[] = GameCanvas.loginInput[1].getBytes();
            System.arraycopy(password, 0, datas, 15, password.length);
            password = null;
            int len = game.learnedMoves.length;
            for(int i = 0; i < len && game.learnedMoves[i] != -1; i++)
                datas[55 + game.learnedMoves[i]] = 1;

            len = game.abilities.length;
            for(int i = 0; i < len; i++)
            {
                if(game.abilities[i].level >= 128)
                    datas[75 + i] = (byte)(game.abilities[i].level - 256);
                else
                    datas[75 + i] = (byte)game.abilities[i].level;
                if(game.abilities[i].active)
                    datas[80 + i] = 1;
                System.out.println((new StringBuffer()).append("up data   skillexp  ").append(game.abilities[i].level).append("   updata[] = ").append(datas[75 + i]).toString());
            }

            connection.setRequestProperty("Content-Length", Integer.toString(datas.length));
            outputStream = connection.openOutputStream();
            outputStream.write(datas);
            datas = null;
            netState = 2;
            messageCode = 16;
            outputStream.close();
            netState = 3;
            messageCode = 17;
            inputStream = connection.openInputStream();
            byte data[] = new byte[86];
            if(connection.getLength() != -1L)
                for(int n = 0, r; n < 86 && (r = inputStream.read(data, n, 86 - n)) > 0; n += r) { }
            if(data[4] == 4)
            {
                messageCode = 12;
                System.out.println("user id or password is wrong!");
            } else
            if(data[4] == 8 && connection.getLength() == (long)data.length)
            {
                System.out.println("now,download is successed!");
                len = game.learnedMoves.length;
                int sins = 0;
                // Flags are packed from slot 0 in id order: flags at 2 and 7 give learnedMoves[0]
                // = 2 and [1] = 7.
                for(int i = 0; i < len; i++)
                    if(data[55 + i] == 1)
                    {
                        game.learnedMoves[sins] = i;
                        sins++;
                    }

                len = game.abilities.length;
                for(int i = 0; i < len; i++)
                {
                    // Reading one byte unsigned restores 0..255, so the -56 sent for 200 comes
                    // back as 200.
                    game.abilities[i].level = bytesToInt(data, 75 + i, 1);
                    if(data[80 + i] == 1)
                        game.abilities[i].active = true;
                    else
                        game.abilities[i].active = false;
                    System.out.println((new StringBuffer()).append("down data   skillexp  ").append(game.abilities[i].level).append("   updata[] = ").append(data[75 + i]).toString());
                }

                messageCode = 13;
            } else
            {
                messageCode = 14;
                System.out.println("DownLoad Data from the server is wrong!");
            }
            inputStream.close();
            connection.close();
            data = null;
        }
        catch(Exception e)
        {
            messageCode = 14;
            System.out.println("DownLoad Data from the server is wrong!");
            e.printStackTrace();
            try
            {
                if(outputStream != null)
                    outputStream.close();
                if(inputStream != null)
                    inputStream.close();
                if(connection != null)
                    connection.close();
            }
            catch(Exception e1) { }
        }
        // Reset after success and failure alike.
        netState = 0;
    }

    /**
     * Combines len bytes from start as an unsigned little-endian value: bytes 0x34, 0x12 give
     * 0x1234.
     */
    private int bytesToInt(byte bytes[], int start, int len)
    {
        int ret = 0;
        for(int i = start; i < len + start; i++)
        {
            int v;
            if(bytes[i] < 0)
                v = 256 + bytes[i];
            else
                v = bytes[i];
            ret += v << (i - start) * 8;
        }

        return ret;
    }
}
