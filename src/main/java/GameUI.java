/*
 * Builds the game's menus and in-battle interface from a binary table of image parts and frames
 * that is read once, when the class loads. A stack of integer screen states drives everything.
 * pushState and popState change the stack, tickCurrent passes the tick to the top state's input
 * handler, and drawStack draws every stacked state from the bottom up, so dialogs overlay the
 * screens under them. Frames that contain layout boxes are turned into screen rectangles that are
 * cached by packed frame key. The drawing helpers use those rectangles to place text, digit
 * glyphs, bars and the minimap. All state is static and shared, and the scroll offset and timer
 * are reset on each push.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members, so the class-load order in the static block decides when the layout
 * data becomes usable.
 */
public final class GameUI
{
    // sub-image table, each entry: {imageIndex, srcX, srcY, width, height[, transform]}
    // a negative imageIndex marks a layout box instead of a drawable part
    public static short[][] subImageTable;
    // frame table: [id][state][frame] = {subImgID, x, y, subImgID, x, y, ...}
    public static short[][][][] frameTable;

    /**
     * Maps the decimal string of a packed key (id << 16 | state << 8 | frame) to an array of
     * boxes, each {imageIndex, left, top, width, height}, already placed in screen coordinates.
     */
    private static Hashtable layoutCache;

    /**
     * Counts images loaded by loadImages; it is printed on failure to show how far loading got,
     * and it is never reset here.
     */
    public static int loadCount = 0;
    /**
     * A box in the same {id, x, y, w, h} form as the layout entries, covering the whole 176x220
     * screen; drawLayout uses it, so frames are centred on (88, 110).
     */
    private static final int[] screenBounds = new int[] {
            0, 0, 0, 176, 220
    };
    /**
     * Vertical pixel shift applied to scrolling text; it moves negative as text scrolls up and is
     * set to 0 on every push.
     */
    public static int scrollOffset = 0;
    /**
     * Image slots indexed by the first field of subImageTable entries; loadImages fills only the
     * slots the current mode needs.
     */
    public static Image[] images = new Image[25];
    private static int prevState;
    private static int curState;
    public static String dataPath = "/bin/uidata.bin";
    /**
     * Screen-state stack; the valid entries are 0..stackTop, unused slots hold -1, and there is no
     * room for more than 15 entries.
     */
    private static int[] stateStack = new int[15];
    private static int stackTop = -1;
    /**
     * Ticks spent in the current state; tickCurrent increments it and pushState resets it to 0.
     */
    public static int timer;
    private static final String[] dummyNames = {
            "xx", "yy"
    };
    /**
     * Menu selection states are 3-byte arrays: {selected index, item count, key scheme}; see
     * setMenuState.
     */
    private static byte[] dummyMenuState;

    /**
     * At most one of these three dialog flags is acted on per tick; handleTitleInput checks them
     * in the order noRecord, confirmDelete, confirmQuit.
     */
    private static boolean confirmDeleteOpen;
    private static boolean confirmQuitOpen;
    private static boolean noRecordOpen;
    private static byte[] titleMenuState;
    private static final String[] titleMenuItems;
    private static final String[] dialogTexts;
    private static final String[] quitDialogTexts;
    private static final String[] buttonLabels;
    /**
     * Per-chapter stage flags: -1 (0xFF) means locked and 0 means unlocked; the positions match
     * stageIds, and only the first stage starts unlocked.
     */
    public static byte[][] stageUnlocked;
    /**
     * Maps [chapter][slot] to a stage number, so stage n sits at row n / 4, column n % 4.
     */
    public static final byte[][] stageIds;
    /**
     * Stage number whose clear leads to the ending screen instead of the next stage.
     */
    public static byte lastChapter;
    private static final String[] chapterNames;
    private static byte[] chapterMenuState;
    /**
     * One 7-byte paging record per chapter, filled by initMenuState.
     */
    private static byte[][] chapterStates;
    public static int animTarget;
    public static byte animDirection;

    /**
     * Six digit slots, least significant first; animateValue writes only index 0 of each slot.
     */
    public static int[][] digitSlots;
    private static final String[] difficultyNames;
    private static byte[] difficultyState;
    private static final String[] helpTexts;
    private static final String[] aboutTexts;

    private static final String[] battleMenuItems;
    private static final String[] exitMenuTexts;
    private static byte[] battleMenuState;
    private static boolean battleConfirmOpen;

    /**
     * Each panel pairs an open flag (the target) with an offset in pixels that updatePanels moves
     * 3 per call, toward 0 when open and toward the panel's maximum when closed.
     */
    public static boolean panel0Open;
    private static byte panel0Offset;
    public static boolean panel1Open;
    private static byte panel1Offset;
    public static boolean panel2Open;
    private static byte panel2Offset;
    public static boolean panel3Open;
    private static byte panel3Offset;
    /**
     * Draw flags for the minimap (1), the HUD (0) and the stats panel (2); updatePanels clears a
     * flag only once its panel has slid fully out.
     */
    public static boolean[] panelVisible;

    static
    {
        // Must run before buildLayoutMap, which reads both tables that this call fills.
        loadLayoutData();
        curState = -1;
        prevState = -1;
        // Marks every stack slot as empty so that no state is considered present before the first
        // push.
        for (int i = GameUI.stateStack.length - 1; i >= 0; --i)
            GameUI.stateStack[i] = -1;
        GameUI.buildLayoutMap();
        GameUI.dummyMenuState = new byte[3];
        // The kind argument picks the key scheme: 0 moves with masks 0x4/0x8 and 1 moves with
        // masks 0x1/0x2.
        GameUI.setMenuState(GameUI.dummyMenuState, GameUI.dummyNames.length, 0);
        titleMenuItems = new String[] {
                "新游戏", "继续", "设置", "帮助", "关于", "退出"
        };
        dialogTexts = new String[] {
                "警告！", "删除记录，是否继续？", "没有记录！"
        };
        quitDialogTexts = new String[] {
                "退出！", "退出游戏吗？"
        };
        buttonLabels = new String[] {
                "确定", "返回", "取消"
        };
        GameUI.titleMenuState = new byte[3];
        GameUI.setMenuState(GameUI.titleMenuState, GameUI.titleMenuItems.length, 0);
        // Row 0 column 0 is the only entry set to 0 (unlocked), so getUnlockedStage returns stage
        // 0 on a fresh game.
        GameUI.stageUnlocked = new byte[][] {
                new byte[] {
                        0x0,

                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
                },
                new byte[] {
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
                }, new byte[] {
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
                }, new byte[] {
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
                }
        };

        stageIds = new byte[][] {
                {
                        0, 1, 2, 3
                }, {
                        4, 5, 6, 7
                }, {
                        8, 9, 10, 11
                }, {
                        12, 13, 14, 15
                }
        };
        // With the value 2, clearing stage 2 leads to the ending instead of unlocking stage 3.
        GameUI.lastChapter = 2;
        chapterNames = new String[] {
                "第一章 防守反击", "第二章 绝地反攻", "第三章 胜利旗帜"
        };
        GameUI.chapterMenuState = new byte[3];
        GameUI.setMenuState(GameUI.chapterMenuState, GameUI.chapterNames.length, 0);
        GameUI.chapterStates = new byte[GameUI.chapterNames.length][];
        for (int i = 0; i < GameUI.chapterNames.length; ++i)
        {
            GameUI.chapterStates[i] = new byte[7];
            // With zero items the paging record gets 0 pages and 0 items on the last page; the
            // selection starts at -1.
            GameUI.initMenuState(GameUI.chapterStates[i], 0, 4, (byte) -1, (byte) 2);
        }

        GameUI.digitSlots = new int[6][2];
        // difficulty menu
        difficultyNames = new String[] {
                "简单", "一般", "困难"
        };
        GameUI.difficultyState = new byte[3];
        GameUI.setMenuState(GameUI.difficultyState, GameUI.difficultyNames.length, 0);

        helpTexts = new String[]
                {
                        "帮助",
                        "　　　主菜单操作&方向键：移动选项&左软键：确定&右软键：返回&　　" +
                                "　战斗菜单操作&方向键：移动选项&左软键：确定&右软键：返回&　　　" +
                                "游戏操作&2,4,6,8,1,3,7,9键及方向键：八方向移动&5键及中间键：攻击" +
                                "&0键:切换锁定的敌人&#键:关闭打开快捷面板与小地图&*键:扔手雷&右软" +
                                "键：调出游戏菜单&左软键：调出任务说明。"
                };
        aboutTexts = new String[]
                {
                        "关于",
                        "示例游戏－&中国地区发行商&010－55501234" +
                                "&www.publisher.example&support@publisher.example&"
                };

        battleMenuItems = new String[] {
                "继续战斗", "结束战斗", "帮助"
        };
        exitMenuTexts = new String[] {
                "退出", "是否进主菜单？"
        };
        GameUI.battleMenuState = new byte[3];
        // Kind 1 makes the battle menu move with key masks 0x1/0x2 instead of the 0x4/0x8 used by
        // the title menu.
        GameUI.setMenuState(GameUI.battleMenuState, GameUI.battleMenuItems.length, 0x1);

        GameUI.panelVisible = new boolean[] {
                false, false, false
        };
        // Panels 0, 1 and 3 start open but at their fully hidden offsets, so on the first calls to
        // updatePanels they slide in.
        GameUI.panel0Open = true;
        GameUI.panel0Offset = 80;
        GameUI.panel1Open = true;
        GameUI.panel1Offset = 50;
        GameUI.panel2Open = false;
        GameUI.panel2Offset = 36;
        GameUI.panel3Open = true;
        GameUI.panel3Offset = 45;
    }

    /**
     * Splits itemCount into pages: data[2] is the page count rounded up, data[3] the page size,
     * and data[4] the item count on the last page. For example, 10 items with pageSize 4 give 3
     * pages with 2 items on the last page; 8 items give 2 pages with 4 on the last; 0 items give 0
     * pages and 0. pageSize must not be 0.
     */
    private static void initMenuState(byte[] data, int itemCount, int pageSize, byte selected,
            byte mode)
    {
        data[0] = 0;
        data[1] = 0;
        data[2] = (byte) (itemCount / pageSize);
        data[3] = (byte) pageSize;
        if (itemCount % pageSize != 0) ++data[2];
        data[4] = (byte) (itemCount % pageSize);
        // A remainder of 0 would mean an empty last page, so a full page size is stored instead
        // unless there are no items.
        if (itemCount != 0 && itemCount % pageSize == 0) data[4] = data[3];
        data[5] = selected;
        data[6] = mode;
    }

    /**
     * The item count is stored as a byte, so lists longer than 127 items would wrap.
     */
    private static void setMenuState(byte[] state, int numItems, int kind)
    {
        state[0] = 0;
        state[1] = (byte) numItems;
        state[2] = (byte) kind;
    }

    // returns -1 on confirm, -2 on back, 0 otherwise
    private static int updateMenuState(byte[] state)
    {
        int i = 0;
        if (state[2] == 0 && KeyState.checkKey(0x4) ||
                state[2] == 0x1 && KeyState.checkKey(0x1))
            state[0] = --state[0] < 0 ? (byte) (state[1] - 1) : state[0];
        if (state[2] == 0 && KeyState.checkKey(0x8) ||
                state[2] == 0x1 && KeyState.checkKey(0x2))
            state[0] = ++state[0] > state[1] - 1 ? 0 : state[0];
        // Mask 0x50000 is checked before 0x20000, so if both are set the result is -1.
        if (KeyState.checkKey(0x50000)) i = -1;
        else if (KeyState.checkKey(0x20000)) i = -2;
        return i;
    }

    /**
     * Mode 0 loads the title images, mode 1 the battle HUD images (slots 3, 15, 16, 17, 19, 22,
     * 23), and mode 2 only slot 6. Any other mode leaves every slot empty.
     */
    public final static void loadImages(int mode)
    {
        try
        {
            // Every slot is cleared first, so images from the previous mode are released and any
            // slot this mode skips reads as null afterwards.
            GameUI.clearImages();

            if (mode == 0x0)
            {
                GameUI.images[0x3] = Image.createImage("/bin/gameui.png");

                GameUI.images[0x6] = Image.createImage("/bin/fenmian.png");
            }
            else if (mode == 0x1)
            {
                GameUI.images[0x3] = Image.createImage("/bin/gameui.png");
                // The increments also count slots that load nothing, so the printed count on
                // failure does not equal the number of images created.
                GameUI.loadCount++;
                GameUI.loadCount++;
                GameUI.loadCount++;
                GameUI.loadCount++;
                GameUI.loadCount++;
                GameUI.images[0xf] = Image.createImage("/bin/hp.png");
                GameUI.loadCount++;
                GameUI.images[0x10] = Image.createImage("/bin/hp1.png");
                GameUI.loadCount++;
                GameUI.images[0x11] = Image.createImage("/bin/zhuangdang.png");
                GameUI.loadCount++;
                GameUI.loadCount++;
                GameUI.images[0x13] = Image.createImage("/bin/shizi01.png");
                GameUI.loadCount++;
                GameUI.loadCount++;
                GameUI.images[0x16] = Image.createImage("/bin/black-star.png");
                GameUI.loadCount++;
                GameUI.images[0x17] = Image.createImage("/bin/red-star.png");
            }
            else if (mode == 0x2)
            {
                GameUI.images[0x6] = Image.createImage("/bin/fenmian.png");
            }
        }
        catch (Exception exception)
        {
            System.out.println(new StringBuffer().append("GameUI:loadImages():" +
                    "ERROR!").append(GameUI.loadCount).toString());
        }
    }

    private static final void clearImages()
    {
        for (int i = 0; i < GameUI.images.length; ++i)
            GameUI.images[i] = null;
    }

    /**
     * Reads big-endian shorts: a count of sub-image entries, then each entry's length and values;
     * then a count of ids, and for each id a count of states, for each state a count of frames,
     * and for each frame its length and values. The stream order must match exactly, because there
     * are no markers to resynchronise on.
     */
    private static void loadLayoutData()
    {
        try
        {
            // Looking up the stream through the String class resolves the absolute path from the
            // root of the application's resources.
            DataInputStream dis =
                    new DataInputStream("".getClass().getResourceAsStream(GameUI.dataPath));
            GameUI.subImageTable = new short[dis.readShort()][];
            for (int i = 0; i < GameUI.subImageTable.length; ++i)
            {
                GameUI.subImageTable[i] = new short[dis.readShort()];
                for (int j = 0; j < GameUI.subImageTable[i].length; ++j)
                {
                    GameUI.subImageTable[i][j] = dis.readShort();
                }
            }
            GameUI.frameTable = new short[dis.readShort()][][][];
            for (int i = 0; i < GameUI.frameTable.length; ++i)
            {
                GameUI.frameTable[i] = new short[dis.readShort()][][];
                for (int j = 0; j < GameUI.frameTable[i].length; ++j)
                {
                    GameUI.frameTable[i][j] = new short[dis.readShort()][];
                    for (int k = 0; k < GameUI.frameTable[i][j].length; ++k)
                    {
                        GameUI.frameTable[i][j][k] = new short[dis.readShort()];
                        for (int u = 0; u < GameUI.frameTable[i][j][k].length;
                             ++u)
                            GameUI.frameTable[i][j][k][u] = dis.readShort();
                    }
                }
            }
            dis.close();
        }
        catch (Exception exception)
        {
            System.out.println("readDataInfo() Error");
        }
    }

    /**
     * Returns null when the key has no cached entry, which includes frames with no layout boxes;
     * callers index the result directly.
     */
    private static int[][] lookupLayout(int layoutID)
    {
        return (int[][]) GameUI.layoutCache.get(String.valueOf(layoutID));
    }

    /**
     * Precomputes screen rectangles for layout boxes so that drawing code can place text and bars
     * without walking the frame data on every draw. Each frame is read as triples {subImgID,
     * centreX, centreY}. Triples that point to a sub-image entry with a negative first field
     * become a box whose centre is offset by the screen centre (88, 110). For example, a 40x20 box
     * at frame position (0, 0) becomes {id, 68, 100, 40, 20}.
     */
    private static void buildLayoutMap()
    {
        GameUI.layoutCache = new Hashtable();
        Hashtable sImgTab = new Hashtable();
        // Sub-image index i is stored under its decimal string, matching the key built from frame
        // values below.
        for (int i = 0; i < GameUI.subImageTable.length; ++i)
            if (GameUI.subImageTable[i][0] < 0)
                sImgTab.put(String.valueOf(i), GameUI.subImageTable[i]);
        // With no layout boxes at all the cache stays empty and every lookup returns null.
        if (sImgTab.size() == 0) return;
        for (int i = 0; i < GameUI.frameTable.length; ++i)
        {
            for (int j = 0; j < GameUI.frameTable[i].length; ++j)
            {
                for (int k = 0; k < GameUI.frameTable[i][j].length; ++k)
                {
                    Vector parts = new Vector();
                    int num = GameUI.frameTable[i][j][k].length / 0x3;
                    // A frame shorter than one triple still has its first entry examined.
                    if (num == 0) num = 0x1;
                    for (int l = 0; l < num; ++l)
                    {
                        String key = String.valueOf(GameUI.frameTable[i][j][k]
                                [l * 0x3]);
                        if (sImgTab.containsKey(key))
                        {
                            short[] sImgData = (short[]) sImgTab.get(key);
                            short id = sImgData[0];
                            short w = sImgData[0x3];
                            short h = sImgData[0x4];
                            short x = GameUI.frameTable[i][j][k][l * 0x3 +
                                    0x1];
                            short y = GameUI.frameTable[i][j][k][l * 0x3 +
                                    0x2];
                            // Stores the top-left corner by subtracting half the size from the
                            // centre; the first field keeps the negative marker value.
                            int[] re = {
                                    id, x - (w >> 0x1) + 88, y - (h >> 0x1) +
                                    110, w, h
                            };
                            parts.addElement(re);
                        }
                    }
                    // Frames without any layout box get no cache entry, so lookups for them return
                    // null.
                    if (parts.size() == 0) continue;
                    int[][] re = new int[parts.size()][0x5];
                    for (int l = 0, u = 0; l < re.length; ++l, ++u)
                        re[l] = (int[]) parts.elementAt(u);
                    // key: id << 16 | state << 8 | frame
                    GameUI.layoutCache.put(String.valueOf(
                            i << 0x10 | j << 0x8 | k << 0), re);
                }
            }
        }
    }

    /**
     * Draws the drawable parts of one frame, centred on the middle of sourceLayout, by cutting
     * each part from its image with the entry's source rectangle and transform. Layout boxes are
     * skipped but their x and y are consumed, so the triple alignment is kept.
     */
    private static void drawLayoutPart(Graphics g, int layoutID, int[]
            sourceLayout)
    {
        int id = layoutID >> 0x10 & 0xFF;
        int state = layoutID >> 0x8 & 0xFF;
        int frameID = layoutID >> 0x0 & 0xFF;
        // The centre of sourceLayout is the origin that frame coordinates are relative to; for
        // screenBounds this is (88, 110).
        int cx = sourceLayout[1] + (sourceLayout[0x3] >> 0x1);
        int cy = sourceLayout[2] + (sourceLayout[0x4] >> 0x1);
        short[] frame = GameUI.frameTable[id][state][frameID];
        short[] sImgData = null;
        int x, y;
        int index = 0;
        for (int length = frame.length; index < length; )
        {
            short subImgID = frame[index++];
            if ((sImgData = GameUI.subImageTable[subImgID])[0] < 0)
            {
                index++; // x
                index++;// y
                continue;
            }

            // The transform is optional: entries of five values are drawn untransformed.
            short trans = sImgData.length > 0x5 ? sImgData[0x5] : 0x0;

            // Frame coordinates give the part's centre, so half its size is subtracted to get the
            // top-left corner used with TOP | LEFT.
            x = frame[index++] - (sImgData[0x3] >> 0x1);

            y = frame[index++] - (sImgData[0x4] >> 0x1);

            // A missing image only logs the ids, and the draw call below still runs with the null
            // image.
            if (GameUI.images[sImgData[0]] == null)
            {
                System.out.println(new StringBuffer().append("UI image=null!" +
                        " subImgID=").append
                        (subImgID).toString());

                System.out.println(new StringBuffer().append("\tid=").append
                        (id).append("  state=").append(state).append("" +
                                "  frameID=").append(frameID).toString());
            }
            RegionDrawer.drawFlipped(g, GameUI.images[sImgData[0]], sImgData[1],
                    sImgData[0x2],
                    sImgData[0x3], sImgData[0x4],
                    cx + x, cy + y, Graphics.TOP | Graphics.LEFT, trans);
        }
    }

    private static void drawLayout(Graphics g, int layoutID)
    {
        GameUI.drawLayoutPart(g, layoutID, GameUI.screenBounds);
    }

    /**
     * Returns the point that, used with the given anchor, places text inside the box lt = {id, x,
     * y, w, h}. For example, HCENTER | VCENTER on {0, 10, 20, 100, 40} gives (60, 40). An anchor
     * not listed leaves the point at (0, 0).
     */
    private static int[] getLayoutAnchor(int[] lt, int align)
    {
        int[] pt = new int[0x2];
        switch (align)
        {
            case Graphics.HCENTER | Graphics.VCENTER:
                pt[0] = lt[0x1] + (lt[0x3] >> 0x1);
                pt[0x1] = lt[0x2] + (lt[0x4] >> 0x1);
                break;
            case Graphics.VCENTER | Graphics.LEFT:
                pt[0x0] = lt[0x1];
                pt[0x1] = lt[0x2] + (lt[0x4] >> 0x1);
                break;
            case Graphics.VCENTER | Graphics.RIGHT:
                pt[0x0] = lt[0x1] + lt[0x3];
                pt[0x1] = lt[0x2] + (lt[0x4] >> 0x1);
                break;
            case Graphics.TOP | Graphics.HCENTER:
                pt[0x0] = lt[0x1] + (lt[0x3] >> 0x1);
                pt[0x1] = lt[0x2];
                break;
            case Graphics.TOP | Graphics.LEFT:
                pt[0x0] = lt[0x1];
                pt[0x1] = lt[0x2];
                break;
            case Graphics.TOP | Graphics.RIGHT:
                pt[0x0] = lt[0x1] + lt[0x3];
                pt[0x1] = lt[0x2];
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                pt[0x0] = lt[0x1] + (lt[0x3] >> 0x1);
                pt[0x1] = lt[0x2] + lt[0x4];
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                pt[0x0] = lt[0x1];
                pt[0x1] = lt[0x2] + lt[0x4];
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                pt[0x0] = lt[0x1] + lt[0x3];
                pt[0x1] = lt[0x2] + lt[0x4];
                break;
            case Graphics.BASELINE | Graphics.HCENTER:
                pt[0x0] = lt[0x1] + (lt[0x3] >> 0x1);
                // BASELINE text is placed at the vertical middle plus the font's baseline offset,
                // so a line appears centred in the box.
                pt[0x1] = lt[0x2] + (lt[0x4] >> 0x1) + UiFonts.baselineOffset;
                break;
        }
        return pt;
    }

    public final static void drawText(Graphics g, String text, int[] lt, int
            align)
    {
        // A null text draws nothing; the box is not even looked at.
        if (text != null)
        {
            int[] p = GameUI.getLayoutAnchor(lt, align);
            g.drawString(text, p[0x0], p[0x1], align);
        }
    }

    /**
     * Draws the text four times in borderColor, shifted one pixel left, right, up and down, and
     * then once in color on top, which leaves a one-pixel outline.
     */
    public final static void drawOutlinedText(Graphics g, String text, int[]
            lt, int borderColor, int color, int align)
    {
        int[] p = GameUI.getLayoutAnchor(lt, align);
        g.setColor(borderColor);
        g.drawString(text, p[0x0] - 0x1, p[0x1], align);
        g.drawString(text, p[0x0] + 0x1, p[0x1], align);
        g.drawString(text, p[0x0], p[0x1] - 0x1, align);
        g.drawString(text, p[0x0], p[0x1] + 0x1, align);
        g.setColor(color);
        g.drawString(text, p[0x0], p[0x1], align);
    }

    // '&' forces a line break; lines also wrap at the layout width
    public final static int wrapText(Graphics g, String text, int offset,
            int[] lt, int align, int mode)
    {
        String line = null;
        int len = 0;
        int x = lt[1];
        int y = lt[2];
        int width = lt[3];

        int headIndex = 0;
        int h = 0;

        for (int i = 0; i < text.length(); i++)
        {
            // The width of '&' itself is added here, but the count is reset straight away when it
            // ends a line.
            len += g.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '&')
            {
                line = text.substring(headIndex, i);
                headIndex = i + 0x1;
                len = 0;
            }
            else if (len > width)
            {
                // Stepping i back one puts the character that overflowed at the start of the next
                // line. For example, with width 156 and 12-pixel glyphs, 13 characters fit (156)
                // and the 14th (168) starts the next line.
                line = text.substring(headIndex, (--i) + 0x1);
                headIndex = i + 0x1;
                len = 0;
            }
            else if (i == text.length() - 0x1)
            {
                line = text.substring(headIndex, i + 0x1);
                headIndex = i + 0x1;
                len = 0;
            }
            if (line != null)
            {
                // Each line is clipped to the box, so lines scrolled outside it are cut off even
                // though y keeps advancing.
                g.setClip(lt[0x1], lt[0x2], lt[0x3], lt[0x4]);
                // Only TOP | HCENTER and TOP | LEFT draw anything; with any other anchor the lines
                // are measured and y advances but nothing is drawn.
                switch (align)
                {
                    case Graphics.TOP | Graphics.HCENTER:
                        x = lt[0x1] + lt[0x3] / 0x2;
                        // Mode 0 draws in the current colour; any other mode uses drawOutlinedText
                        // with a black outline and white fill.
                        if (mode == 0x0) g.drawString(line, x, y + offset,
                                align);
                        else
                            GameUI.drawOutlinedText(g, line, new int[]
                                    {
                                            0x0, x, y + offset, 0x0, 0x0
                                    }, 0x0, 0xFFFFFF,
                                    align);
                        break;
                    case Graphics.TOP | Graphics.LEFT:
                        if (mode == 0x0) g.drawString(line, x, y + offset,
                                align);
                        else
                            GameUI.drawOutlinedText(g, line,
                                    new int[]
                                            {
                                                    0x0, x, y + offset, 0x0,
                                                    0x0
                                            },
                                    0x0, 0xFFFFFF, align);
                        break;
                }
                y += UiFonts.lineHeight + 0x2;
                h = y;
                line = null;
                // The clip is reset to the full 176x220 screen after each line, so callers never
                // inherit the box clip.
                g.setClip(0x0, 0x0, 0xB0, 0xDC);
            }
        }
        return h;
    }

    /**
     * Reports the same -1 and -2 results as updateMenuState, for screens that have no selection to
     * move.
     */
    private static int checkMenuInput()
    {
        if (KeyState.checkKey(0x50000))
            return -1;

        if (KeyState.checkKey(0x20000)) return -2;
        return 0;
    }

    /**
     * Multiplies time by 70, then divides by 1000 rounding up to get whole seconds, and formats
     * the result as " mm:ss". For example, time 1000 gives 70000, so 70 seconds and " 01:10"; time
     * 15 gives 1050, which rounds up to 2 seconds and " 00:02". Minutes above 99 produce more than
     * two digits. The small form uses the digit image; otherwise the string is drawn as outlined
     * text.
     */
    public final static void drawTimer(Graphics g, Image image, int time, int[]
            lt, boolean isSmall)
    {
        time = time * 70;
        int total = (time / 0x3E8) + (time % 0x3E8 > 0 ? 0x1 : 0);
        int min = total / 60;
        String minStr = "" + min;
        if (min < 10) minStr = "0" + min;
        int sec = total % 60;
        String secStr = "" + sec;
        if (sec < 10) secStr = "0" + sec;
        if (isSmall)
            GameUI.drawDigits(g, image, new StringBuffer().append(" ")
                    .append(minStr).append(":").append
                    (secStr).toString(), lt,
                    0x4, 0x0);
        else
            GameUI.drawOutlinedText(g, new StringBuffer().append(" ")
                    .append(minStr).append(":").append
                    (secStr).toString(), lt, 0x0, 0x40F900, Graphics.TOP | Graphics.HCENTER);
    }

    // the image holds 11 glyphs side by side: digits 0-9 and ':'
    public final static void drawDigits(Graphics g, Image image, String digits,
            int[] lt, int align,
            int shiftOffset)
    {
        int numWidth = image.getWidth() / 11;
        int numHeight = image.getHeight();

        int x = 0;
        int y = 0;
        // The box's right edge is the anchor in every listed case; they differ only in the y used.
        // Any other align value leaves the position at (0, 0).
        switch (align)
        {
            case 0:
                x = lt[0x1] + lt[0x3];
                y = lt[0x2];
                break;
            case 0x1:
                x = lt[0x1] + lt[0x3];
                y = lt[0x2] + lt[0x4] - numHeight;
                break;
            case 0x2:
                x = lt[0x1] + lt[0x3];
                y = lt[0x2] + 0x5;
                break;
            case 0x4:
                x = lt[0x1] + lt[0x3];
                y = lt[0x2];
                break;
            case 0x5:
                x = lt[0x1] + lt[0x3] + 0x5;
                y = lt[0x2] + 0x5;
                break;
        }
        for (int i = digits.length() - 0x1; i >= 0x0; --i)
        {
            int srcX = 0;
            switch (digits.charAt(i))
            {
                case 32:
                    continue;
                case 58:
                    srcX = 10;
                    break;
                default:
                    // Other characters map to their offset from '0', so only digits, ':' and
                    // spaces line up with the glyph strip.
                    srcX = digits.charAt(i) - 48;
                    break;
            }

            int drawX = x - (digits.length() - i) * (numWidth + shiftOffset);
            // Clipping to one glyph cell and drawing the whole strip shifted left by srcX glyphs
            // shows only the wanted glyph.
            g.setClip(drawX, y, numWidth, numHeight);
            g.drawImage(image, drawX - srcX * numWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        // The clip is restored to the full screen after the last glyph.
        g.setClip(0x0, 0x0, 0xB0, 0xDC);
    }

    /**
     * Only the top state gets input; states below it are drawn but not updated.
     */
    public final static void tickCurrent()
    {
        GameUI.updateState(GameUI.curState);
        GameUI.timer++;
    }

    /**
     * Draws from the bottom of the stack to the top, so later states, such as dialogs and menus,
     * paint over earlier ones.
     */
    public final static void drawStack(Graphics g)
    {
        for (int i = 0; i <= GameUI.stackTop; ++i)
        {
            GameUI.drawState(g, GameUI.stateStack[i]);
        }
    }

    /**
     * If newState is already on the stack, everything above it is dropped and it becomes the top
     * again; otherwise it is pushed. For example, with the stack [0, 4], pushing 0 leaves [0] with
     * prevState -1. With [0], pushing 4 gives [0, 4] with prevState 0. In both cases enterState
     * runs, so the state's setup repeats even when it was already present.
     */
    public final static void pushState(int newState)
    {
        GameUI.scrollOffset = 0;
        GameUI.timer = 0;
        // prevState is first set to the old top; the found branch then replaces it with the entry
        // just below the new top.
        GameUI.prevState = GameUI.curState;
        boolean found = false;
        for (int i = 0; i <= GameUI.stackTop; ++i)
        {
            if (GameUI.stateStack[i] == newState)
            {
                found = true;
                GameUI.stackTop = i;
                GameUI.curState = GameUI.stateStack[GameUI.stackTop];
                if (GameUI.stackTop > 0)
                    GameUI.prevState =
                            GameUI.stateStack[GameUI.stackTop - 0x1];
                else GameUI.prevState = -1;
                break;
            }
        }
        if (!found)
        {
            GameUI.curState = newState;
            // There is no bounds check, so a sixteenth distinct state would index past the 15-slot
            // stack.
            GameUI.stackTop++;
            GameUI.stateStack[GameUI.stackTop] = GameUI.curState;
        }
        GameUI.enterState(GameUI.curState);

    }

    /**
     * The removed slot keeps its old value; only stackTop marks the valid range. Popping an empty
     * stack leaves stackTop at -1 and curState at -1.
     */
    public final static void popState()
    {
        GameUI.stackTop--;
        if (GameUI.stackTop >= 0)
        {
            GameUI.curState = GameUI.stateStack[GameUI.stackTop];
            if (GameUI.stackTop > 0)
                GameUI.prevState = GameUI.stateStack[GameUI.stackTop - 0x1];
            else GameUI.prevState = -1;
        }
        else
        {
            GameUI.curState = -1;
            if (GameUI.stackTop < -1) GameUI.stackTop = -1;
        }
    }

    /**
     * Moves the title selection to item 1 when the first save flag is set, so that entry is shown
     * first when a save exists.
     */
    private final static void markSaveFound()
    {
        if (GameWorld.getSaveFlags()[0x0]) GameUI.titleMenuState[0x0] = 0x1;
    }

    /**
     * Runs one tick of title input. An open dialog takes all the input, and either of its two key
     * masks closes it. Otherwise the menu moves, and on confirm the selected item is acted on.
     * Starting play, both new and continued, pops the title state before the world starts a stage.
     */
    private final static void handleTitleInput()
    {
        if (GameUI.noRecordOpen)
        {
            if (KeyState.checkKey(0x50000)) GameUI.noRecordOpen = false;
            else if (KeyState.checkKey(0x20000))
                GameUI.noRecordOpen = false;
        }
        else if (GameUI.confirmDeleteOpen)
        {
            // Confirming the delete wipes the game record, resets the world and the chapter menus,
            // and then starts stage 0 exactly as a new game with no save does.
            if (KeyState.checkKey(0x50000))
            {
                GameWorld.deleteRecord("RMS_GAME");
                GameWorld.resetGame();
                GameUI.resetChapterState();
                GameUI.popState();
                PlayerUnit.abilityCharges = 0xA;
                GameWorld.progress = 0;
                GameWorld.startStage(0);
                GameUI.confirmDeleteOpen = false;
            }
            else if (KeyState.checkKey(0x20000))
                GameUI.confirmDeleteOpen = false;
        }
        else if (GameUI.confirmQuitOpen)
        {
            if (KeyState.checkKey(0x50000))
            {
                // The title state is popped before the world's exit call runs.
                GameUI.popState();
                GameWorld.exitGame();
            }
            else if (KeyState.checkKey(0x20000))
                GameUI.confirmQuitOpen = false;
        }
        else
        {
            switch (updateMenuState(GameUI.titleMenuState))
            {
                case -1:
                    switch (GameUI.titleMenuState[0x0])
                    {
                        // With a save present, "new game" first asks before overwriting it;
                        // without one it starts straight away.
                        case 0x0:
                            if (GameWorld.getSaveFlags()[0])
                            {
                                GameUI.confirmDeleteOpen = true;
                            }
                            else
                            {
                                PlayerUnit.abilityCharges = 0xA;
                                GameWorld.resetGame();
                                GameUI.resetChapterState();
                                GameUI.popState();
                                GameWorld.progress = 0;
                                GameWorld.startStage(0);
                            }
                            break;
                        case 0x1:
                            if (GameWorld.getSaveFlags()[0])
                            {
                                // Loading the record before the stage is chosen lets
                                // getUnlockedStage see the restored unlock flags.
                                GameWorld.loadRecord("RMS_GAME", 0x1);
                                GameUI.popState();
                                GameWorld.startStage(GameUI.getUnlockedStage());
                            }
                            else
                            {
                                GameUI.noRecordOpen = true;
                            }
                            break;
                        case 0x2:
                            // Settings and help are pushed over the title, so their prevState is 0
                            // and their back action returns here.
                            GameUI.pushState(0x4);
                            break;
                        case 0x3:
                            GameUI.pushState(0x5);
                            break;
                        case 0x4:
                            // The about screen replaces the title instead of stacking on it;
                            // handleAboutInput pushes state 0 again to come back.
                            GameUI.popState();
                            GameUI.pushState(0x6);
                            break;
                        case 0x5:
                            GameUI.confirmQuitOpen = true;
                            break;
                    }
            }
        }
    }

    /**
     * Only the selected menu item is drawn, at a fixed position, so the menu reads as one entry
     * that changes as the keys move the selection.
     */
    private final static void drawTitle(Graphics g)
    {
        GameWorld.drawBackground(g, 0x0);
        g.drawImage(GameUI.images[0x6], 0x0, 0x0, 0x0);
        g.setColor(0xFFFF00);
        g.drawString(GameUI.titleMenuItems[GameUI.titleMenuState[0x0]],
                96, 0x98,
                Graphics.TOP | Graphics.HCENTER);
        if (GameUI.confirmDeleteOpen)
        {
            // Layout 0x40002 (id 4, state 0, frame 2) supplies the dialog boxes: entry 0 is the
            // panel, 1 the title, 2 the body, and 6 and 7 the two buttons.
            final int[][] layout = GameUI.lookupLayout(0x40002);
            g.setColor(0x41A8C3);
            // The clip is left at the dialog panel, so everything drawn after this in the frame is
            // limited to that box until someone resets it.
            g.setClip(layout[0][0x1], layout[0][0x2], layout[0][0x3],
                    layout[0][0x4]);
            g.fillRect(layout[0][0x1], layout[0][0x2], layout[0][0x3],
                    layout[0][0x4]);
            GameUI.drawOutlinedText(g, GameUI.buttonLabels[0x0], layout[0x6], 0x0,
                    10657143, Graphics.TOP | Graphics.HCENTER);
            GameUI.drawOutlinedText(g, GameUI.buttonLabels[0x2], layout[0x7], 0x0,
                    10657143, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16711680);
            GameUI.drawText(g, GameUI.dialogTexts[0x0], layout[0x1], Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            GameUI.wrapText(g, GameUI.dialogTexts[0x1], 0x0, layout[0x2],
                    Graphics.TOP | Graphics.LEFT, 0x0);
        }
        else if (GameUI.confirmQuitOpen)
        {
            final int[][] layout = GameUI.lookupLayout(0x40002);
            g.setColor(0x41A8C3);
            g.setClip(layout[0][0x1], layout[0][0x2], layout[0][0x3],
                    layout[0][0x4]);
            g.fillRect(layout[0][0x1], layout[0][0x2], layout[0][0x3],
                    layout[0][0x4]);
            GameUI.drawOutlinedText(g, GameUI.buttonLabels[0x0], layout[0x6], 0x0,
                    10657143, Graphics.TOP | Graphics.HCENTER);
            GameUI.drawOutlinedText(g, GameUI.buttonLabels[0x2], layout[0x7], 0x0,
                    10657143, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16711680);
            GameUI.drawText(g, GameUI.quitDialogTexts[0x0], layout[0x1],
                    Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            GameUI.wrapText(g, GameUI.quitDialogTexts[0x1], 0x0, layout[0x2],
                    Graphics.TOP | Graphics.LEFT, 0x0);
        }
        else if (GameUI.noRecordOpen)
        {
            final int[][] layout = GameUI.lookupLayout(0x40002);
            g.setColor(0x41A8C3);
            g.setClip(layout[0][0x1], layout[0][0x2], layout[0][0x3],
                    layout[0][0x4]);
            g.fillRect(layout[0][0x1], layout[0][0x2], layout[0][0x3],
                    layout[0][0x4]);
            GameUI.drawOutlinedText(g, GameUI.buttonLabels[0x0], layout[0x6], 0x0,
                    10657143, Graphics.TOP | Graphics.HCENTER);
            GameUI.drawOutlinedText(g, GameUI.buttonLabels[0x1], layout[0x7], 0x0,
                    10657143, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16711680);
            GameUI.drawText(g, GameUI.dialogTexts[0x0], layout[0x1], Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            GameUI.drawText(g, GameUI.dialogTexts[0x2], layout[0x2], Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Scans from the last chapter and slot backwards and returns the stage id of the first entry
     * that is not -1, so the highest unlocked stage wins. With only [0][0] unlocked it returns 0;
     * after unlockStage(1) it returns 1. If every entry is locked it also returns 0.
     */
    public final static int getUnlockedStage()
    {
        for (int i = GameUI.stageUnlocked.length - 0x1; i >= 0x0; --i)
        {
            for (int j = GameUI.stageUnlocked[i].length - 0x1; j >= 0x0; --j)
            {
                if (GameUI.stageUnlocked[i][j] != -1)
                    return GameUI.stageIds[i][j];
            }
        }
        return 0x0;
    }

    /**
     * Sets every position whose id equals stage to 0 (unlocked); an unknown stage number changes
     * nothing.
     */
    public final static void unlockStage(int stage)
    {
        for (int i = 0; i < GameUI.stageIds.length; ++i)
        {
            for (int j = 0; j < GameUI.stageIds[i].length; ++j)
            {
                if (GameUI.stageIds[i][j] == stage) GameUI.stageUnlocked[i][j] =
                        0;
            }
        }
    }

    /**
     * Rebuilds the chapter menu and paging records with the same values the static block uses; new
     * arrays are created, so any references to the old ones are left out of date.
     */
    private static final void resetChapterState()
    {
        GameUI.chapterMenuState = new byte[3];
        GameUI.setMenuState(GameUI.chapterMenuState, GameUI.chapterNames.length,
                0);
        GameUI.chapterStates = new byte[GameUI.chapterNames.length][];
        for (int i = 0; i < GameUI.chapterNames.length; ++i)
        {
            GameUI.chapterStates[i] = new byte[4 + 3];
            GameUI.initMenuState(GameUI.chapterStates[i], 0, 0x4, (byte) -1
                    , (byte) 2);
        }
    }

    /**
     * While an animation is running, the size passed in is replaced by animTarget. The direction
     * becomes +1, -1 or 0 from comparing size with value, and at 0 nothing more happens. The six
     * digit slots then receive the digits of size, least significant first, padded with zeros. For
     * example, size 305 and value 400 give direction 1 and the slots 5, 0, 3, 0, 0, 0. Only the
     * lowest six digits fit.
     */
    public final static void animateValue(int size, int value)
    {
        if (GameUI.animDirection != 0) size = GameUI.animTarget;
        GameUI.animDirection = (byte) (
                size < value ? 1 : (size > value ? -1 : 0));
        if (GameUI.animDirection == 0) return;
        String s = String.valueOf(size);
        for (int i = 0; i < 6; ++i)
            if (i < s.length())
                GameUI.setValueSlot(
                        GameUI.digitSlots[i],
                        Integer.parseInt("" + s.charAt(s.length() - 1 - i)));
            else GameUI.setValueSlot(GameUI.digitSlots[i], 0);

    }

    public final static void setValueSlot(int[] slot, int value)
    {
        slot[0] = value;
    }

    /**
     * Preselects the current difficulty; it runs from enterState each time state 4 is entered.
     */
    private final static void showDifficulty()
    {
        GameUI.difficultyState[0x0] = (byte) GameWorld.difficulty;
    }

    /**
     * Back leaves without saving; confirm stores the selection into the world and saves the config
     * record first. Both then pop and re-push the screen recorded as prevState: the title when it
     * was 0, otherwise the battle menu.
     */
    private final static void handleDifficultyInput()
    {
        switch (GameUI.updateMenuState(GameUI.difficultyState))
        {
            case -2:
                if (GameUI.prevState == 0x0)
                {
                    GameUI.popState();
                    GameUI.pushState(0x0);
                }
                else
                {
                    GameUI.popState();
                    GameUI.pushState(0x7);
                }
                break;
            case -1:
                GameWorld.difficulty = GameUI.difficultyState[0x0];
                GameWorld.saveRecord("RMS_CONFIG", 1);
                if (GameUI.prevState == 0x0)
                {
                    GameUI.popState();
                    GameUI.pushState(0x0);
                }
                else
                {
                    GameUI.popState();
                    GameUI.pushState(0x7);
                }
                break;
        }
    }

    /**
     * All boxes are literal here; the two 88-pixel-wide halves of the screen hold the label and
     * the selected value, both centred by baseline.
     */
    private final static void drawSettings(Graphics g)
    {
        GameWorld.drawBackground(g, 0x0);
        final int layoutH = 0x28;
        GameUI.drawOutlinedText(g, "设置", new int[]
                {
                        0x0, 0x0, 0x0, 0xB0, layoutH
                }, 0x40F900,
                0x0, Graphics.BASELINE | Graphics.HCENTER);

        GameUI.drawOutlinedText(g, "难度", new int[]
                {
                        0x0, 0x0, 0x0,
                        0xB0 * 0x1 >> 0x1, 0xDC * 0x1
                }, 0xFFBA00, 0x0, Graphics.BASELINE | Graphics.HCENTER);

        GameUI.drawOutlinedText(g, new StringBuffer().append("< ").append
                (GameUI.difficultyNames[GameUI.difficultyState[0x0]]).append("" +
                " >").toString(),
                new int[]
                        {
                                0x0, 0xB0 * 0x1 >> 0x1, 0x0,
                                0xB0 * 0x1 >> 0x1, 0xDC * 0x1
                        }, 0x0,
                0xFFFF00, Graphics.BASELINE | Graphics.HCENTER);

        GameWorld.drawSoftKeys(g, "确定", "返回");
    }

    private final static void resetHelpScroll()
    {
        GameUI.scrollOffset = 180;
    }

    /**
     * Only the back result is handled; the confirm mask does nothing on this screen.
     */
    private final static void handleHelpInput()
    {
        switch (GameUI.checkMenuInput())
        {
            case -2:
                // Help opened from the title returns to it; opened from anywhere else it goes to
                // the battle menu.
                if (GameUI.prevState == 0)
                {
                    GameUI.popState();
                    GameUI.pushState(0);
                }
                else
                {
                    GameUI.popState();
                    GameUI.pushState(0x7);
                }
                break;
        }
    }

    private final static void drawHelp(Graphics g)
    {
        GameWorld.drawBackground(g, 0);
        GameUI.drawOutlinedText(g, GameUI.helpTexts[0x0], new int[]
                {
                        0x0, 0x0, 0x0, 0xB0, 0x28
                }, 0x40F900, 0x0,
                Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(0x40F900);
        final int[] lt = {
                0x0, 0xA, 0x28, 0x9C, 0x96
        };

        // height is the box top plus the wrapped lines, independent of the scroll offset, so it
        // serves as the full text height.
        final int height =
                GameUI.wrapText(g, GameUI.helpTexts[0x1], GameUI.scrollOffset
                        , lt, Graphics.TOP | Graphics.LEFT, 0x1);
        // len is how far the text runs past the box bottom (40 + 150 = 190).
        final int len = height - (lt[0x2] + lt[0x4]);

        // The scroll advances 5 pixels per draw, not per tick, and resets to 180 once the last
        // line has gone 50 pixels above the box. For example, 20 lines with lineHeight 12 give
        // height 40 + 20 * 14 = 320 and len 130, so the reset happens once the offset drops below
        // -180.
        GameUI.scrollOffset -= 0x5;
        if (GameUI.scrollOffset < -len - 50) GameUI.scrollOffset = 180;
        GameWorld.drawSoftKeys(g, "", "返回");
    }

    private final static void resetAboutScroll()
    {
        GameUI.scrollOffset = 180;
    }

    /**
     * Back always returns to the title, because handleTitleInput popped the title before pushing
     * this state.
     */
    private final static void handleAboutInput()
    {
        switch (GameUI.checkMenuInput())
        {
            case -2:
                GameUI.popState();
                GameUI.pushState(0x0);
                break;
        }
    }

    private final static void drawAbout(Graphics g)
    {
        GameWorld.drawBackground(g, 0x0);
        GameUI.drawOutlinedText(g, GameUI.aboutTexts[0x0], new int[]
                {
                        0x0, 0x0, 0x0, 0xB0, 0x28
                }, 0x40F900, 0x0,
                Graphics.BASELINE | Graphics.HCENTER);

        final int[] lt = {
                0x0, 0xA, 0x28, 0x9C, 0x96
        };
        g.setColor(0x40F900);
        final int height =
                GameUI.wrapText(g, GameUI.aboutTexts[0x1], GameUI.scrollOffset
                        , lt, Graphics.TOP | Graphics.LEFT, 0x1);
        final int len = height - (lt[0x2] + lt[0x4]);

        // The same scroll loop as help, but at 2 pixels per draw.
        GameUI.scrollOffset -= 0x2;
        if (GameUI.scrollOffset < -len - 50) GameUI.scrollOffset = 180;
        GameWorld.drawSoftKeys(g, "", "返回");
    }

    /**
     * Runs one tick of the battle menu. An open confirm dialog takes all input: confirming loads
     * the title images, drops the menu, ends the battle and pushes the title; back just closes the
     * dialog. Otherwise the menu moves; back and "continue" both pop the menu and pass 4 to the
     * world's setState.
     */
    private final static void handleBattleMenuInput()
    {
        if (GameUI.battleConfirmOpen)
        {
            if (KeyState.checkKey(0x50000))
            {
                GameUI.battleConfirmOpen = false;
                // Title images are loaded before the title state is pushed so that drawTitle finds
                // them.
                GameUI.loadImages(0);
                GameUI.popState();
                GameWorld.endBattle();
                GameUI.pushState(0);
                return;
            }
            else if (KeyState.checkKey(0x20000))
                GameUI.battleConfirmOpen = false;
        }
        else
        {
            switch (GameUI.updateMenuState(GameUI.battleMenuState))
            {
                case -2:
                    GameUI.popState();
                    GameWorld.setState((byte) 0x4);
                    break;
                case -1:
                    switch (GameUI.battleMenuState[0])
                    {
                        case 0x0:
                            GameUI.popState();
                            GameWorld.setState((byte) 0x4);
                            break;
                        case 0x1:
                            GameUI.battleConfirmOpen = true;
                            break;
                        case 0x2:
                            // The menu is popped before help is pushed, so help's prevState is the
                            // state left below it and its back action then re-pushes the battle
                            // menu (7) unless that state is 0.
                            GameUI.popState();
                            GameUI.pushState(0x5);
                            break;
                    }
            }
        }
    }

    private final static void drawBattleMenu(Graphics g)
    {
        // The looked-up layout is not used by this method.
        GameUI.lookupLayout(0x60000);
        GameWorld.drawBackground(g, 0x0);
        for (int i = 0; i < GameUI.battleMenuItems.length; ++i)
        {
            g.setColor(0xFFFFFF);
            g.drawString(GameUI.battleMenuItems[i], 88, 40 + i * 22, Graphics.TOP | Graphics.HCENTER);
        }
        // The selected item is drawn a second time in green over its white copy, which highlights
        // it.
        g.setColor(0x40F900);
        g.drawString(GameUI.battleMenuItems[GameUI.battleMenuState[0]], 88,
                40 + GameUI.battleMenuState[0] * 22,
                Graphics.TOP | Graphics.HCENTER);
        if (GameUI.battleConfirmOpen)
        {
            final int[][] layout = GameUI.lookupLayout(0x40002);
            g.setColor(0x41A8C3);
            g.setClip(layout[0][0x1], layout[0][0x2], layout[0][0x3],
                    layout[0][0x4]);
            g.fillRect(layout[0][0x1], layout[0][0x2], layout[0][0x3],
                    layout[0][0x4]);
            GameUI.drawOutlinedText(g, GameUI.buttonLabels[0x0], layout[0x6], 0x0,
                    10657143, Graphics.TOP | Graphics.HCENTER);
            GameUI.drawOutlinedText(g, GameUI.buttonLabels[0x1], layout[0x7], 0x0,
                    10657143, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16711680);
            GameUI.drawText(g, GameUI.exitMenuTexts[0x0], layout[0x1], Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            GameUI.drawText(g, GameUI.exitMenuTexts[0x1], layout[0x2], Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Acts on the first tick in state 0xD, without reading keys. Clearing lastChapter pops the
     * prompt, loads the ending image set and pushes the ending. Any other stage pops two states,
     * unlocks the next stage number, saves the game record and starts the highest unlocked stage,
     * which is usually the one just unlocked.
     */
    private final static void handleStageClear()
    {
        if (GameWorld.currentStage == GameUI.lastChapter)
        {
            GameUI.popState();
            GameUI.loadImages(0x2);
            GameUI.pushState(0xF);
            return;
        }
        GameUI.popState();
        GameUI.popState();
        GameUI.unlockStage(GameWorld.currentStage + 0x1);
        GameWorld.saveRecord("RMS_GAME", 0x1);
        GameWorld.startStage(GameUI.getUnlockedStage());
    }

    /**
     * Uses a full-screen box with TOP | HCENTER, so the prompt sits at the top centre (88, 0).
     */
    private final static void drawAnyKeyPrompt(Graphics g)
    {
        GameUI.drawOutlinedText(g, "任意键确认", new int[]
                {
                        0x0, 0x0, 0x0, 0xB0, 0xDC
                }, 0x0, 10657143,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Starts the ending text 180 pixels below its box top so that it scrolls in from below.
     */
    private final static void resetCreditsScroll()
    {
        GameUI.scrollOffset = 180;
    }

    private final static void drawEnding(Graphics g)
    {
        GameWorld.drawBackground(g, 0x0);

        final String text =
                "经历了保罗和地球反抗军的坚持斗争，终于取得了胜利。人类的新时" +
                        "代将要来临了...";
        // The box starts at y 20, so the returned height includes that top offset as well as the
        // lines.
        final int height = GameUI.wrapText(g, text, GameUI.scrollOffset, new
                int[]
                        {
                                0x0, 0x14, 0x14, 0x88, 0xB4
                        }, Graphics.TOP | Graphics.HCENTER, 0x1);

        // Moves 3 pixels per draw; once the text has gone 10 pixels past its full height, the
        // title images are loaded, the stack unwinds to the title, and the world's setState
        // receives 2. updateState has no case for this state, so only this scroll ends it.
        GameUI.scrollOffset -= 0x3;
        if (GameUI.scrollOffset < -height - 10)
        {
            GameUI.loadImages(0);
            GameUI.popState();
            GameUI.pushState(0);
            GameWorld.setState((byte) 0x2);
        }
    }

    /**
     * Slides each panel 3 pixels per call and then draws the visible ones translated by their
     * offsets. The minimap moves right and up, and the HUD and stats move left. Each translate is
     * undone straight after drawing so the others are not affected. For example, panel 0 opening
     * from 80 reaches 2 after 26 calls and is clamped to 0 on the 27th; closing from 0 it passes
     * 78 and is hidden at 81.
     */
    public final static void updatePanels(Graphics g, int drawX)
    {
        if (GameUI.panel0Open)
        {
            // The visible flag is set at once when the panel opens, so it is drawn while it slides
            // in.
            GameUI.panelVisible[0] = true;
            if (GameUI.panel0Offset > 0)
            {
                GameUI.panel0Offset -= 3;
                if (GameUI.panel0Offset < 0) GameUI.panel0Offset = 0;
            }
        }
        else
        {
            if (GameUI.panel0Offset < 80)
            {
                GameUI.panel0Offset += 3;
                if (GameUI.panel0Offset >= 80)
                    GameUI.panelVisible[0] = false;
            }
        }
        if (GameUI.panel1Open)
        {
            GameUI.panelVisible[1] = true;
            if (GameUI.panel1Offset > 0)
            {
                GameUI.panel1Offset -= 3;
                if (GameUI.panel1Offset < 0) GameUI.panel1Offset = 0;
            }
        }
        else
        {
            if (GameUI.panel1Offset < 50)
            {
                GameUI.panel1Offset += 3;
                if (GameUI.panel1Offset >= 50) GameUI.panelVisible[1] = false;
            }
        }

        // Panel 2's offset is moved like the others, but no visible flag or drawing depends on it
        // here.
        if (GameUI.panel2Open)
        {
            if (GameUI.panel2Offset > 0)
            {
                GameUI.panel2Offset -= 3;
                if (GameUI.panel2Offset < 0) GameUI.panel2Offset = 0;
            }
        }
        else
        {
            if (GameUI.panel2Offset < 36)
            {
                GameUI.panel2Offset += 3;
            }
        }
        if (GameUI.panel3Open)
        {
            // panelVisible[2] follows panel 3, not panel 2.
            GameUI.panelVisible[2] = true;
            if (GameUI.panel3Offset > 0)
            {
                GameUI.panel3Offset -= 3;
                if (GameUI.panel3Offset < 0) GameUI.panel3Offset = 0;
            }
        }
        else
        {
            if (GameUI.panel3Offset < 45)
            {
                GameUI.panel3Offset += 3;
                if (GameUI.panel3Offset >= 45) GameUI.panelVisible[2] = false;
            }
        }

        if (GameUI.panelVisible[1])
        {
            g.translate(GameUI.panel1Offset, -GameUI.panel1Offset);
            GameUI.drawMinimap(g);
            g.translate(-GameUI.panel1Offset, GameUI.panel1Offset);
        }

        if (GameUI.panelVisible[0])
        {

            g.translate(-GameUI.panel0Offset, 0x0);
            GameUI.drawHud(g);
            g.translate(GameUI.panel0Offset, 0x0);

        }
        if (GameUI.panelVisible[2])
        {
            g.translate(-GameUI.panel3Offset, 0x0);
            GameUI.drawStats(g);
            GameUI.drawPlayTime(g);
            g.translate(GameUI.panel3Offset, 0x0);
        }
    }

    /**
     * Layout 0x50000 gives the box for the first bar in entry 0 and the second in entry 1. Each
     * bar is drawn by clipping a full-width image to a width that shows a proportional share. For
     * example, a 60-pixel image with player values 30 of 100 shows 18 pixels.
     */
    public final static void drawHud(Graphics g)
    {
        final int[][] layout = GameUI.lookupLayout(0x50000);
        GameUI.drawLayout(g, 0x50000);
        int w = 0x0;
        // The integer division runs after the multiply, so the width rounds down, and a zero in
        // values[1] would throw.
        w = GameWorld.player.values[0x0] * GameUI.images[0x10].getWidth() /
                GameWorld.player.values[0x1];
        g.setClip(layout[0x0][0x1], layout[0x0][0x2], w,
                layout[0x0][0x4]);
        // a short bar blinks between the two bar images
        if (w <= 0xF)
        {
            if (GameWorld.frameCount % 2 == 0)
                g.drawImage(GameUI.images[0x10], layout[0x0][0x1],
                        layout[0x0][0x2],
                        Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(GameUI.images[0xf], layout[0x0][0x1],
                        layout[0x0][0x2],
                        Graphics.TOP | Graphics.LEFT);
        }
        else
            g.drawImage(GameUI.images[0xf], layout[0x0][0x1], layout[0x0][0x2],
                    Graphics.TOP | Graphics.LEFT);
        g.setClip(0x0, 0x0, 0xB0, 0xDC);

        // The second bar shows reloadTicks as a share of the image width, against values[8].
        w = GameWorld.player.reloadTicks * GameUI.images[0x11].getWidth() /
                GameWorld.player.values[0x8];
        g.setClip(layout[0x1][0x1], layout[0x1][0x2], w,
                layout[0x1][0x4]);
        g.drawImage(GameUI.images[0x11], layout[0x1][0x1], layout[0x1][0x2],
                0);
        g.setClip(0x0, 0x0, 0xB0, 0xDC);
        g.setClip(0x0, 0x0, 0xB0, 0xDC);

    }

    /**
     * Plots actors that have flag 0x10 and at least one of 0x20, 0x40, 0x80 or 0x100, skipping
     * nulls, those with 0x400, and projectiles. Then every player with 0x10 is plotted, and
     * finally the frame graphic is drawn on top. Map positions are scaled into layout entry 0.
     */
    private static void drawMinimap(Graphics g)
    {
        // The ring radius starts from the frame count modulo 3 and then grows by one for each ring
        // drawn in this call, wrapping to 1 after 8, so neighbouring markers get rings of
        // different sizes.
        int blinkTime = GameWorld.frameCount % 3;
        final int[][] layout0 = GameUI.lookupLayout(0x50001);
        int[] layout = layout0[0];
        for (int i = 0; i < GameWorld.actors.length; ++i)
        {
            Actor obj = GameWorld.actors[i];
            if (obj == null) continue;

            if (obj.hasFlag(0x400)) continue;

            if (!obj.hasFlag(0x10)) continue;
            if (!obj.hasFlag(0x20) &&
                    !obj.hasFlag(0x40) &&
                    !obj.hasFlag(0x80) &&
                    !obj.hasFlag(0x100)) continue;

            if (obj instanceof Projectile) continue;

            // scale map position into the minimap box
            int x =
                    layout[0x1] + obj.stats[0x8] * layout[0x3] /
                            Level.mapWidth;
            int y =
                    layout[0x2] + obj.stats[0x9] * layout[0x4] /
                            Level.mapHeight;

            // Flags are tested in the order 0x40, 0x100, 0x20, 0x80, so an actor with several of
            // them gets the first match's marker.
            if (obj.hasFlag(0x40))
            {
                g.drawImage(GameUI.images[0x17], x, y, Graphics.TOP | Graphics.LEFT);
                if (obj.counter > 0)
                {
                    g.setColor(0xFF0000);
                    g.drawArc(x - blinkTime, y - blinkTime,
                            0x4 + 0x2 * blinkTime, 0x4 + 0x2 * blinkTime, 0,
                            360);
                    if (++blinkTime > 8) blinkTime = 1;
                }
            }
            else if (obj.hasFlag(0x100))
            {
                g.drawImage(GameUI.images[0x16], x, y, Graphics.TOP | Graphics.LEFT);
                if (obj.counter > 0)
                {
                    g.setColor(0xFF0000);
                    g.drawArc(x - blinkTime, y - blinkTime,
                            0x4 + 0x2 * blinkTime, 0x4 + 0x2 * blinkTime, 0,
                            360);
                    if (++blinkTime > 8) blinkTime = 1;
                }
            }
            else if (obj.hasFlag(0x20))
            {
                g.setColor(0x00FF00);
                g.fillRect(x, y, 0x2, 0x2);
            }
            else if (obj.hasFlag(0x80))
            {
                g.setColor(0xFF0000);
                g.fillRect(x, y, 0x2, 0x2);
            }
        }
        // Players are drawn after the other actors, as larger 3x3 squares, so their markers sit on
        // top.
        for (int i = 0; i < GameWorld.players.length; ++i)
        {
            if (GameWorld.players[i].hasFlag(0x10))
            {
                int x =
                        layout[0x1] + GameWorld.players[i].stats[0x8] *
                                layout[0x3] / Level.mapWidth;
                int y =
                        layout[0x2] + GameWorld.players[i].stats[0x9] *
                                layout[0x4] / Level.mapHeight;
                g.setColor(0x2600FF);
                g.fillRect(x, y, 0x3, 0x3);

            }
        }

        GameUI.drawLayout(g, 0x50001);
    }

    /**
     * Both numbers are right-aligned against entry 0 of their layouts by drawDigits' align 4, with
     * the same digit image.
     */
    private static void drawStats(Graphics g)
    {
        final int[][] layout = GameUI.lookupLayout(0x50003);
        GameUI.drawLayout(g, 0x50003);
        GameUI.drawDigits(g, GameUI.images[0x13],
                new StringBuffer().append("").append(GameWorld.score).toString(),
                layout[0x0], 0x4, 0x0);

        final int[][] layout1 = GameUI.lookupLayout(0x50004);
        GameUI.drawLayout(g, 0x50004);
        GameUI.drawDigits(g, GameUI.images[0x13],
                new StringBuffer().append("").append(PlayerUnit.abilityCharges).toString(),
                layout1[0x0], 0x4, 0x0);
    }

    /**
     * Passes the frame count to drawTimer's small form, so the time is that count scaled by 70 and
     * shown in whole seconds.
     */
    private static void drawPlayTime(Graphics g)
    {
        final int[][] layout = GameUI.lookupLayout(0x50002);
        GameUI.drawLayout(g, 0x50002);
        GameUI.drawTimer(g, GameUI.images[0x13], GameWorld.frameCount, layout[0x0], true);
    }

    /**
     * Entry 3 of the layout is the backdrop box: it is filled with the given colour value through
     * Rand.fillAlpha, the clip is restored to the full screen, and then the frame's parts are
     * drawn over it.
     */
    public final static void drawBlock(Graphics g, int layoutId)
    {
        final int[][] layout = GameUI.findLayout(layoutId);
        g.setClip(layout[0x3][0x1], layout[0x3][0x2], layout[0x3][0x3],
                layout[0x3][0x4]);
        g.setColor(0x0);
        Rand.fillAlpha(g, layout[0x3][0x1], layout[0x3][0x2],
                layout[0x3][0x3], layout[0x3][0x4], 1714259603);
        g.setClip(0x0, 0x0, 0xB0, 0xDC);
        GameUI.drawLayout(g, layoutId);
    }

    /**
     * Stores the mission text in the world, fills layout entry 0 as a backdrop, draws the heading
     * in box 1 and wraps the text into box 2 at the current scroll offset. Scrolling starts once
     * UiFonts.scrollDelay reaches 20 draws. After that it moves 3 pixels per draw until the text
     * has scrolled past its height, when the delay is reset and the offset restarts at half the
     * height.
     */
    public final static void drawMission(Graphics g, String mission)
    {
        final int[][] layout = GameUI.findLayout(0x40003);
        GameWorld.missionText = mission;

        g.setColor(0x1A3F);
        g.setClip(layout[0x0][0x1], layout[0x0][0x2], layout[0x0][0x3],
                layout[0x0][0x4]);
        g.setColor(0x0);
        Rand.fillAlpha(g, layout[0x0][0x1], layout[0x0][0x2], layout[0x0][0x3],
                layout[0x0][0x4], 1714259603);
        g.setColor(0x40F900);
        g.setFont(UiFonts.titleFont);
        GameUI.drawOutlinedText(g, "任务说明", layout[0x1], 0x0, 0x40F900, Graphics.BASELINE | Graphics.HCENTER);

        g.setColor(0x40F900);
        g.setFont(UiFonts.textFont);
        g.setClip(0x0, 0x0, 0xB0, 0xDC);
        final int height =
                GameUI.wrapText(g, mission, GameUI.scrollOffset, layout[0x2],
                        Graphics.TOP | Graphics.HCENTER, 0x1);
        // start scrolling after a short delay
        if (++UiFonts.scrollDelay >= 0x14) GameUI.scrollOffset -= 0x3;

        if (GameUI.scrollOffset < -height)
        {
            UiFonts.scrollDelay = 0x0;
            GameUI.scrollOffset = height >> 0x1;
        }
    }

    /**
     * Public access to the cached layout boxes; it returns null for keys that have no boxes.
     */
    public final static int[][] findLayout(int layoutID)
    {
        return GameUI.lookupLayout(layoutID);
    }

    /**
     * Runs one-time setup when a state becomes the top through pushState; states 7, 0xD and any
     * unlisted state need none.
     */
    private static void enterState(int s)
    {
        switch (s)
        {
            case 0:
                GameUI.markSaveFound();
                break;
            case 0x4:
                GameUI.showDifficulty();
                break;
            case 0x5:
                GameUI.resetHelpScroll();
                break;
            case 0x6:
                GameUI.resetAboutScroll();
                break;
            case 7:
                break;
            case 0xD:
                break;
            case 0xF:
                GameUI.resetCreditsScroll();
                break;
        }
    }

    /**
     * Routes the tick to the handler for the top state; states 0xF and any unlisted state do
     * nothing here.
     */
    private static void updateState(int s)
    {
        switch (s)
        {
            case 0:
                GameUI.handleTitleInput();
                break;
            case 0x7:
                GameUI.handleBattleMenuInput();
                break;
            case 0x4:
                GameUI.handleDifficultyInput();
                break;
            case 0x5:
                GameUI.handleHelpInput();
                break;
            case 0xD:
                GameUI.handleStageClear();
                break;
            case 0x6:
                GameUI.handleAboutInput();
                break;
        }
    }

    /**
     * Maps each state id to its draw method; drawStack calls it for every stacked state, so an
     * unlisted id adds nothing to the frame.
     */
    private static void drawState(Graphics g, int s)
    {
        switch (s)
        {
            case 0:
                GameUI.drawTitle(g);
                break;
            case 0x7:
                GameUI.drawBattleMenu(g);
                break;
            case 0x4:
                GameUI.drawSettings(g);
                break;
            case 0x5:
                GameUI.drawHelp(g);
                break;
            case 0xD:
                GameUI.drawAnyKeyPrompt(g);
                break;
            case 0x6:
                GameUI.drawAbout(g);
                break;
            case 0xF:
                GameUI.drawEnding(g);
                break;
        }
    }
}
