/*
 * Runs the map mode of the game. It loads a map and its roles from resource files, draws the
 * layers and roles under a camera that follows the hero, moves the hero and nearby NPCs with
 * collision against the role, object and event layers, and drives a small script interpreter.
 * Scripts are strings of commands such as "a(name,text)": runScriptText and advanceScript parse
 * one command into commandArgs, and runScriptCommand executes it on each paint until it calls
 * advanceScript again. The map layers, mapRoles, camera and scriptVars are static and shared by
 * all of these methods, and roleFlags holds one visibility bitmask per map. Collisions in moveRole
 * start scripts, portal map changes or random battles through BattleScreen, and endBattle restores
 * the map afterwards. The same object also saves and loads progress in a RecordStore and draws the
 * menu, item, skill and shop screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every drawing routine assumes a 240 by 320 pixel screen, so 240, 320 and the centre point 120,
 * 160 recur as literals, and many tile conversions divide pixel positions by 16 directly.
 */
public final class Game
{

    private Random random = new Random(); // 随机数生成器
    /**
     * Receives flags from this class: setFlag(0) when a map is entered with every role bit set
     * while BattleFlags.gameUnlocked is false, and setFlag(2) when saving to slot 1 before
     * BattleFlags.stageUnlocked is set.
     */
    BattleFlags settings = new BattleFlags();
    /**
     * Opened afresh in saveGame and loadGame and closed at the end of each; it is not kept open
     * between calls.
     */
    private RecordStore recordStore;

    /** 主画布引用 */
    MainCanvas canvas;

    /** 小地图 */
    MiniMap miniMap = new MiniMap(this);

    /** 地图瓦片图片数组 */
    public static Image[] tileImages;

    /** 对话框 */
    ComboState miniGame;

    /** 主角角色索引 */
    public int heroIndex;

    /** 角色模板数组 */
    private Role[] roleTemplates;

    /** 角色图片数组 */
    public static Image[] roleImages;

    /** 角色名称数组 */
    public static String[] roleNames;

    /** 地图中使用的角色数组 */
    public static Role[] mapRoles;

    /** 各地图角色显示位标记 */
    short[] roleFlags = new short[GameData.mapIds.length];

    /** 各地图进入时需翻转的角色显示位 */
    short[] roleFlagMask = new short[GameData.mapIds.length];

    /** 地图宽度 */
    public static byte mapWidth;

    /** 地图高度 */
    public static byte mapHeight;

    /** 瓦片像素宽度 */
    byte tileWidth;

    /** 瓦片像素高度 */
    byte tileHeight;

    /** 瓦片名称数量 */
    private byte tileNameCount;

    /** 瓦片名称数组 */
    static String[] tileNames;

    /** 精灵数量 */
    private byte spriteCount;

    /** 事件数量 */
    private byte eventCount;

    /** 精灵对象数组 */
    private static Sprite[] sprites;

    /** 事件数据数组 */
    private EventData[] events;

    /** 后景矩形数组 */
    private int[][] backRects;

    /** 前景矩形数组 */
    private int[][] frontRects;

    /** 地面层数据 [y][x] */
    private static byte[][] groundLayer;

    /** 物体层数据 [y][x] */
    private static byte[][] objectLayer;

    /** 角色层数据 [y][x] */
    public static byte[][] roleLayer;

    /** 交互区域层数据 [y][x] */
    private static byte[][] eventLayer;

    /** 文本数量 */
    private byte textCount;

    /** 文本数据数组，每条文本包含5个字符串 */
    private String[][] promptTexts;

    /** 地图相机X坐标 */
    public static int cameraX = 0;

    /** 地图相机Y坐标 */
    public static int cameraY;

    /** 触发器数量 */
    private byte triggerCount = 0;

    /** 触发脚本数组 */
    private String[] triggerScripts;

    /** 触发器参数数组 */
    private int[][] triggerParams;

    /** 任务文本数组 */
    private String[] taskTexts = new String[10];

    /** 任务状态数组 */
    private byte[] taskStates = new byte[10];

    /** 游戏用于章节/剧情状态追踪的变量 */
    public static int[] scriptVars = new int[10];

    /** 命令执行开始时间，用于计时 */
    private long commandStartTime;

    /** 当前地图索引 */
    public int sceneIndex = -1;

    /** 视口左边界（瓦片坐标系） */
    private static int viewLeft;

    /** 视口上边界（瓦片坐标系） */
    private static int viewTop;

    /** 视口右边界（瓦片坐标系） */
    private static int viewRight;

    /** 视口下边界（瓦片坐标系） */
    private static int viewBottom;

    /** 碰撞检测的瓦片区域 */
    private static int tileLeft;
    /**
     * Written by moveRole: an 8 by 8 tile window starting 4 tiles left of and above the target
     * pixel, clamped to the map, so only nearby roles and objects are tested. For a target at
     * pixel (200, 96) with 16-pixel tiles the window covers columns 8 to 15 and rows 2 to 9.
     */
    private static int tileTop;
    private static int tileRight;
    private static int tileBottom;

    /** 小地图显示标记 */
    boolean showMiniMap;

    /** 主角动作是否播放完毕 */
    private boolean heroActionDone;

    /** 正在执行脚本的角色索引 */
    private int pendingTrigger = -1;

    /** 脚本执行当前步骤 */
    int scriptStep;

    /** 保存对话框显示标记 */
    boolean showSaveDialog;

    /** 保存是否成功 */
    boolean saved = false;

    /** 主角碰到的角色索引（-1表示无） */
    private int selectedTrigger = -1;

    /** 脚本系统是否正在执行 */
    public boolean inScript;

    /** 传送限制标记（-1表示允许传送） */
    private int portalLock = -1;

    /** 传送目标X坐标（像素） */
    int targetX;

    /** 传送目标Y坐标（像素） */
    int targetY;

    /** 待执行的读取脚本名称 */
    String pendingMap;

    /** 待执行读取脚本的参数 */
    int transitionType;

    // 玩家队伍状态
    /** 玩家队伍角色数组 */
    Role[] party;

    /** 入队状态标记 */
    byte[] partyActive = new byte[]
    { 1, 0, 0, 0 };

    /** 当前队伍首领索引 */
    public static int partyLeader;

    /** 角色脚本数量 */
    private byte objectTextCount;

    /** 技能图片数组 */
    public static Image[] effectImages;

    /** 技能图片名称数组 */
    public static String[] effectPaths;

    /** 技能数组 */
    public Role[] skills;

    /** 主角图片数组 */
    public static Image[] partyImages;

    /** 主角图片名称数组 */
    public static String[] partyImageNames;

    public static int[] flagDefaults = new int[]
    { 1, 1, 1, 0 };

    /** 对话框显示标记 */
    boolean miniGameActive;

    /** 相机是否加锁 */
    private boolean cameraLocked;

    /** 当前命令字符串中的读取位置 */
    int scriptOffset;

    /** 当前章节 */
    private int currentChapter;

    /** 命令解析器的参数数组 */
    String[] commandArgs = new String[10];

    /**
     * Names come in pairs, and the index of the matching entry divided by 2 is the face image
     * number, so faceCache has half as many slots; drawFaceBar relies on this pairing.
     */
    private String[] faceKeys = new String[]
    { "淨思", "淨思", "镜月", "镜月", "蓝悠", "蓝悠", "悔明大师", "悔明大师", "丹房长老", "丹房长老" };

    /** 头像缓存 */
    private Image[] faceCache = new Image[faceKeys.length / 2];

    /** 字幕X坐标 */
    private int creditsX = -50;

    /** 字幕Y坐标 */
    private int creditsY = 250;

    /** 字幕滚动阶段 */
    private int creditsPhase;

    /** 淡化效果行计数 */
    private byte fadeRows;

    /** 淡化效果是否激活 */
    private boolean fadeActive;

    /** 命令是否完成 */
    boolean commandDone;

    /** 提示文本页码 */
    int textPage;

    /** 当前命令开始时间（毫秒） */
    private long phaseStartTime;

    /** 当前脚本文本 */
    private String scriptText;

    /**
     * Cleared together with the rest of the script state in resetScriptState.
     */
    boolean pendingStop;

    /** 相机移动速度 */
    private int cameraSpeed = 4;

    public long gameOverTime;

    /** 物品栏 */
    public Vector bag = new Vector();

    /** 获得物品提示的物品ID（-1表示无） */
    int selectedItem = -1;

    /** 获得物品数量 */
    int rewardAmount;

    /** 每位队伍成员穿戴的装备物品ID（-1表示无），槽位：0=武器，1=衣服，2-3=饰品 */
    private byte[][] equipment = new byte[][]
    {
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 } };

    /** 物品详情是否打开 */
    public boolean menuOpen;

    /** 数字图片 */
    Image numberImage;

    /** 列表显示的条目数 */
    private int menuItemCount;

    /** 菜单当前页 */
    int menuPage;

    /** 玩家金钱 */
    public static int money = 200;

    /**
     * Indexed by party member; member 3 repeats member 0's title, and paintItemHint counts member
     * 3 as role 1 when checking items, so both show the same name.
     */
    public static final String[] roleTitles =
    { "淨思", "镜月", "蓝悠", "淨思" };

    /**
     * Seven labels drawn 20 pixels apart from y 120; paintMenu draws the matching values in this
     * same order at x 130, with level shown one higher than the stored value.
     */
    private String[] statLabels = new String[]
    { "等级", "经验", "生命", "内力", "最小攻击", "最大攻击", "防御" };

    /** 菜单中当前队伍成员索引 */
    int partyIndex;

    /** 菜单标签页 */
    private String[] menuTabs = new String[]
    { "属性", "物品", "技能", "任务", "系统" };

    /**
     * Label order matches the four columns of each equipment row: weapon, clothes, accessory 1 and
     * accessory 2.
     */
    private String[] equipSlotNames = new String[]
    { "武器:", "衣服:", "饰品1:", "饰品2:" };

    /** 当前选中物品能否使用 */
    private boolean canUseItem;

    /** 长文本滚动位置 */
    private int scrollOffset;

    /** 滚动方向 */
    private boolean scrollForward;

    /** 存档槽位标签数据 */
    private String[][] saveSlotLabels = new String[][]
    { new String[]
        { "记录1" },
        { "记录2" } };

    /** 系统选项标签 */
    String[] optionLabels = new String[]
    { "声音", "保存", "回主选单" };

    /** 系统选项游标索引 */
    int optionCursor;

    /** 技能选择游标 */
    int skillCursor;

    /** 物品分类游标 */
    int menuCursor;

    /** 物品分类 */
    final String[] itemTabs = new String[]
    { "伤药", "丹药", "武器", "防具", "饰品1", "饰品2" };

    /** 物品列表中的物品数量 */
    private int itemCount;

    /** 物品列表中选中的物品索引 */
    int selectedItemIndex;

    /** 物品列表游标 */
    int itemScroll;

    /** 商店库存数据 */
    int[][] shopStock = new int[][]
    { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 8, 10, 14, 15, 17, 21 } };

    /** 当前选中的商店商品类别 */
    byte shopCategory;

    /** 商店游标 */
    byte shopCursor;

    /** 卖出模式标记 */
    boolean sellMode;

    /** 当前战斗屏幕 */
    BattleScreen battle;

    /** 战斗目标索引（用于计算相邻怪物） */
    private int battleTarget;

    /** 角色小头像图片 */
    public Image faceImage;

    /** 脚本触发的战斗标记 */
    boolean battleStarted;

    /** 是否为BOSS战 */
    static boolean bossBattle;

    /**
     * One row per item id, indexed the same way as GameData.itemInfo. Column 0 is the shop price,
     * column 1 the minimum stored level, column 2 the member it fits (0 for anyone, otherwise
     * member index plus one with member 3 counted as 1), column 3 the category that selects both
     * the item tab and the effect in handleItemKey, and column 4 the amount. Row 9, {500, 2, 0, 4,
     * 65}, costs 500, needs stored level 2 (shown as 3), fits anyone, and as category 4 raises max
     * HP by 65 while equipped.
     */
    short[][] itemTable =
    { { 4, 0, 0, 0, 10 }, { 20, 0, 0, 0, 50 }, { 50, 0, 0, 0, 100 }, { 100, 0, 0, 0, 200 },
            { 4, 0, 0, 1, 10 }, { 25, 0, 0, 1, 30 }, { 60, 0, 0, 1, 60 }, { 110, 0, 0, 1, 100 },
            { 200, 0, 0, 4, 54 }, { 500, 2, 0, 4, 65 }, { 1200, 3, 0, 4, 76 }, { 2000, 4, 0, 4, 87 },
            { 3000, 5, 0, 4, 98 }, { 3500, 6, 0, 4, 109 }, { 5000, 7, 0, 4, 120 }, { 150, 0, 0, 5, 31 },
            { 230, 2, 0, 5, 36 }, { 800, 3, 0, 5, 41 }, { 1300, 4, 0, 5, 46 }, { 1800, 5, 0, 5, 51 },
            { 2600, 6, 0, 5, 56 }, { 4600, 8, 0, 5, 61 }, { 20, 0, 1, 2, 3 }, { 50, 2, 1, 2, 11 },
            { 300, 3, 1, 2, 15 }, { 100, 4, 1, 2, 19 }, { 5, 5, 2, 2, 3 }, { 5, 6, 2, 2, 11 },
            { 5, 7, 2, 2, 15 }, { 5, 8, 2, 2, 19 }, { 200, 3, 3, 2, 3 }, { 500, 5, 3, 2, 11 }, { 30, 7, 3, 2, 15 },
            { 100, 8, 3, 2, 19 }, { 300, 0, 1, 3, 2 }, { 600, 2, 1, 3, 3 }, { 1000, 3, 1, 3, 4 }, { 1600, 4, 1, 3, 5 },
            { 2000, 2, 2, 3, 5 }, { 2000, 3, 2, 3, 8 }, { 2000, 4, 2, 3, 11 }, { 2000, 5, 2, 3, 14 },
            { 1200, 3, 3, 3, 3 }, { 1200, 4, 3, 3, 5 }, { 1200, 5, 3, 3, 6 }, { 1200, 5, 3, 3, 8 }, { 0, 0, 100, 0, 0 },
            { 0, 0, 0, 0, 100 } };

    /**
     * Keeps the canvas for music, menu panels and shared images, and loads the mini map data file
     * once; maps themselves are loaded later by loadMap.
     */
    public Game(MainCanvas canvas)
    {
        this.canvas = canvas;
        miniMap.load("/res/mapview.bin");
    }

    /**
     * During a script this only stops the mini game's paddle. Outside scripts it stops the hero's
     * walk (GameData.direction = -1).
     */
    public final void clearSelection()
    {
        // During a script only an active mini game's direction is cleared; runScriptText calls
        // this before it sets inScript, so starting a script from free walking stops the hero.
        if (inScript)
        {
            if (miniGameActive) miniGame.direction = -1;
            return;
        }
        GameData.direction = -1;
    }

    /**
     * Draws one paint of map mode and advances its per-paint logic. The mini map overlay or the
     * mini game replace the scene entirely; otherwise it positions the camera, draws back
     * rectangles, ground objects and roles row by row, front rectangles, sky objects and the fade,
     * then runs the current script command or shows soft keys, steps the walking hero and finally
     * draws the reward popup. Any exception is printed and the rest of that paint is skipped.
     */
    public final void paintScene(Graphics g)
    {
        if (showMiniMap)
        {
            MiniMap map = this.miniMap;
            g.setColor(0x666666);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0x5C4724);
            g.drawRect(0, 0, 239, 319);
            g.setColor(0xC79A4F);
            g.drawRect(1, 1, 237, 317);
            g.setColor(0x985D31);
            g.drawRect(2, 2, 235, 315);
            g.setColor(-1);
            // A currentIndex below 0 means MiniMap found no area for the current map, so only a
            // message is drawn.
            if (map.currentIndex < 0)
            {
                GameData.drawCenteredText(g, "无该场景的地图", -1, 0, 160);
            } else
            {
                // The marker icon is loaded on first use, named after the map id of the owner's
                // current scene.
                if (map.icon == null)
                {
                    map.icon = GameData.loadImage("minimap/" + GameData.mapIds[map.owner.sceneIndex] + "_icon");
                }
                for (int i = 0; i < map.areaNames.length; i++)
                {
                    g.setColor(-1);
                    int areaX = map.areaRects[i][0] + map.offsetX;
                    int areaY = map.areaRects[i][1] + map.offsetY;
                    // An area is skipped unless its rectangle, after adding the scroll offset,
                    // overlaps the 240 by 320 screen.
                    if (areaX > -map.areaRects[i][2] && areaY > -map.areaRects[i][3] && areaX < 240 && areaY < 320)
                    {
                        g.drawRect(areaX, areaY, map.areaRects[i][2], map.areaRects[i][3]);
                        for (int j = 0; j < GameData.mapIds.length; j++)
                        {
                            if (GameData.mapIds[j].equals(map.areaNames[i]))
                            {
                                // The label is the display name of the map whose id equals the
                                // area name, centred horizontally inside the area.
                                g.drawString(GameData.mapNames[j],
                                        areaX + (map.areaRects[i][2] - g.getFont().stringWidth(GameData.mapNames[j]) >> 1),
                                        areaY + map.areaRects[i][2] / 2, 0);
                                break;
                            }
                        }
                        // The area holding the player also gets the icon and a red 4-pixel dot at
                        // the hero's position.
                        if (i == map.currentIndex)
                        {
                            g.drawImage(map.icon, areaX, areaY, 0);
                            g.setColor(0xFF0000);
                            Game owner = map.owner;
                            // 主角所在瓦片坐标及地图尺寸
                            int[] heroTile = mapRoles != null && owner.heroIndex >= 0 && owner.heroIndex < mapRoles.length
                                    && mapRoles[owner.heroIndex] != null
                                            ? new int[]
                                            { mapRoles[owner.heroIndex].posX / owner.tileWidth,
                                                    mapRoles[owner.heroIndex].posY / owner.tileHeight, mapWidth,
                                                    mapHeight }
                                            : null;
                            // The hero's tile is scaled into the area: for an area 60 pixels wide
                            // on a 30-tile-wide map with the hero in tile column 15, the dot is
                            // drawn 60 * 15 / 30 = 30 pixels from the area's left edge; rows scale
                            // the same way with the area height.
                            g.fillRect(areaX + map.areaRects[i][2] * heroTile[0] / heroTile[2],
                                    areaY + map.areaRects[i][3] * heroTile[1] / heroTile[3], 4, 4);
                        }
                    }
                }
            }
            GameData.drawSoftKeys(g, null, "返回");
            return;
        }
        // While the mini game is active the map is not drawn at all; runScriptCommand keeps
        // running the current command, the am command that owns the mini game.
        if (this.miniGameActive)
        {
            this.runScriptCommand(g);
            return;
        }
        try
        {
            // 计算相机位置
            if (!this.cameraLocked && GameData.initialLevel == 0)
            {
                // Free camera, used when no script has locked it and initialLevel is 0: put the
                // hero at the screen centre, then clamp so nothing outside the map shows. With a
                // 20-tile (320-pixel) wide map and the hero at posX 300, cameraX starts at -180;
                // -180 + 320 = 140 is below 240, so it is clamped to -80, which puts the map's
                // right edge on the screen's right edge.
                cameraX = -(mapRoles[heroIndex].posX - 120);
                cameraY = -(mapRoles[heroIndex].posY - 160);
                if (cameraX + 16 * mapWidth < 240)
                {
                    // 限制右边界
                    cameraX = -16 * mapWidth + 240;
                } else if (cameraX > 0)
                {
                    // 限制左边界
                    cameraX = 0;
                }

                if (cameraY + 16 * mapHeight < 320)
                {
                    cameraY = -16 * mapHeight + 320;
                } else if (cameraY > 0)
                {
                    cameraY = 0;
                }
            }

            // 地图比屏幕小时居中
            if (240 >= mapWidth << 4)
            {
                // A map no wider (or, below, no taller) than the screen is centred instead,
                // overriding both the follow camera and any scripted scroll: a 10-tile map is 160
                // pixels wide, giving cameraX (240 - 160) / 2 = 40.
                cameraX = (240 - (mapWidth << 4)) / 2;
            }

            if (320 >= mapHeight << 4)
            {
                cameraY = (320 - (mapHeight << 4)) / 2;
            }

            // 绘制底层颜色矩形
            if (backRects != null)
            {
                // Each back rectangle is {color, x, y, width, height} in map pixels, filled before
                // any sprite or role is drawn.
                g.setClip(0, 0, 240, 320);
                for (int i = 0; i < backRects.length; i++)
                {
                    g.setColor(backRects[i][0]);
                    g.fillRect(backRects[i][1] + cameraX, backRects[i][2] + cameraY, backRects[i][3], backRects[i][4]);
                }
            }
            // The tile window spans the screen plus 8 tiles of margin before it and 17 tiles past
            // its start, clamped to the map, which also covers sprites anchored on tiles just off
            // screen. With 16-pixel tiles and cameraX -320, viewLeft is 20 - 8 = 12 and viewRight
            // is 12 + 15 + 17 = 44 before clamping.
            viewLeft = -cameraX / tileWidth - 8;
            if (viewLeft < 0) viewLeft = 0;
            viewTop = -cameraY / tileHeight - 8;
            if (viewTop < 0) viewTop = 0;
            viewRight = viewLeft + 240 / tileWidth + 17;
            if (viewRight > mapWidth) viewRight = mapWidth;
            viewBottom = viewTop + 320 / tileWidth + 17;
            if (viewBottom > mapHeight) viewBottom = mapHeight;
            // 跟踪本帧已处理的角色，避免重复绘制
            int[] roleProcessed = new int[mapRoles.length];
            // Objects and roles are drawn in the same row-major pass, so anything on a lower row
            // is drawn over anything on a higher row, giving a simple depth order.
            for (int row = viewTop; row < viewBottom; row++)
            {
                for (int col = viewLeft; col < viewRight; col++)
                { // 绘制地面物体
                    // A positive objectLayer value is a sprite number plus one, drawn in this
                    // pass; negative values are drawn after the roles in the sky pass below, and 0
                    // is empty.
                    if (objectLayer[row][col] > 0)
                    {
                        g.setClip(0, 0, 240, 320);
                        int sx = col * tileWidth + cameraX;
                        int sy = row * tileHeight + cameraY;
                        sprites[objectLayer[row][col] - 1].draw(g, sx, sy, 1);
                    }
                    // During a battle (initialLevel 1) only ground objects are drawn; roles are
                    // neither drawn nor moved.
                    if (GameData.initialLevel == 1) continue;
                    // roleLayer holds a mapRoles index plus one. Roles move while this scan runs,
                    // so a role stepping into a cell not yet scanned would be met twice; the
                    // counter makes sure each role is drawn and moved once per paint.
                    if (roleLayer[row][col] > 0 && roleProcessed[roleLayer[row][col] - 1] == 0)
                    {
                        try
                        {
                            if (mapRoles[roleLayer[row][col] - 1] == null) continue;
                            // Roles whose bit in this map's roleFlags is clear are hidden: not
                            // drawn, not moved, and not collided with in moveRole.
                            if ((this.roleFlags[sceneIndex] & 1 << (roleLayer[row][col] - 1)) <= 0) continue;

                            Role role = mapRoles[roleLayer[row][col] - 1];
                            byte facing = role.flip;
                            // For these action indexes the drawn facing is the opposite of
                            // role.flip; the role's own flip field is left unchanged.
                            if (role.kind != 0 && role.actionIndex % 3 == 2 || role.actionIndex == 21
                                    || role.actionIndex < 18 && role.actionIndex >= 3 && role.actionIndex % 3 == 2
                                            && role.actionIndex != 14)
                            {
                                if (facing == 0)
                                {
                                    facing = 1;
                                } else
                                {
                                    facing = 0;
                                }
                            }
                            boolean isDrawn;
                            // A return of 1 from the action's draw is treated as that action
                            // having played through. A role with reserved 4 keeps its visible flag
                            // until 5 seconds after its startTime, then reserved drops to 0; any
                            // other finished role has visible cleared.
                            if (role.actions[role.actionIndex].draw(g, role.posX + cameraX, role.posY + cameraY,
                                    role.drawMode, 0, facing, role.kind, null) == 1)
                            {
                                if (role.reserved == 4)
                                {
                                    if ((System.currentTimeMillis() - role.startTime) > 5000L)
                                    {
                                        role.reserved = 0;
                                    }
                                } else
                                {
                                    role.visible = false;
                                }
                                isDrawn = true;
                            } else
                            {
                                isDrawn = false;
                            }
                            if (isDrawn)
                            {
                                // When the hero's action finishes, heroActionDone is raised for
                                // the g command. Outside scripts, or for a hero with more than 3
                                // actions still on one of its first three, the hero is switched to
                                // action 3, the one also set elsewhere when a role stops, and its
                                // timer restarts.
                                if (roleLayer[row][col] - 1 == heroIndex)
                                {
                                    heroActionDone = true;
                                    if (!this.inScript || mapRoles[roleLayer[row][col] - 1].actions.length > 3
                                            && mapRoles[roleLayer[row][col] - 1].actionIndex < 3)
                                    {
                                        mapRoles[roleLayer[row][col] - 1].setAction(-1, 3, -1);
                                        mapRoles[roleLayer[row][col] - 1].resetAction();
                                        mapRoles[roleLayer[row][col] - 1].reserved = 0;
                                        mapRoles[roleLayer[row][col] - 1].startTime = System.currentTimeMillis();
                                    }
                                } else
                                {
                                    // Finished actions of any other role are restarted through
                                    // resetAction.
                                    mapRoles[roleLayer[row][col] - 1].resetAction();
                                }
                            } else if (roleLayer[row][col] - 1 == heroIndex)
                            {
                                heroActionDone = false;
                            }

                            // 标记本角色本帧已处理
                            roleProcessed[roleLayer[row][col] - 1]++;
                            // The approach logic below is skipped when initialLevel is 6 or the
                            // role's kind is 110, which loadMap gives to roles whose template has
                            // fewer than 8 actions.
                            if (GameData.initialLevel == 6
                                    || mapRoles[roleLayer[row][col] - 1].kind == 110) continue;

                            int state = 0;

                            int rolfollowIndex = roleLayer[row][col] - 1;
                            // 非剧情时NPC向主角靠近
                            if (!this.inScript && rolfollowIndex != heroIndex && mapRoles[rolfollowIndex].kind > 0)
                            {

                                if (state == 2) mapRoles[rolfollowIndex].blink = !mapRoles[rolfollowIndex].blink;
                                else if (state == 3) continue;

                                // Outside scripts each visible NPC with kind above 0 that is
                                // within 100 pixels of the hero on both axes walks 1 pixel per
                                // paint toward it, along one axis chosen by horizontalFirst. A
                                // role with blink set or playing action 7 stays put this paint.
                                if (mapRoles[rolfollowIndex].blink
                                        || mapRoles[rolfollowIndex].actionIndex == 7) continue;

                                int distX = mapRoles[heroIndex].posX;
                                int distY = mapRoles[heroIndex].posY;
                                int followRoleIndex = rolfollowIndex;
                                if (followRoleIndex < 0) followRoleIndex = heroIndex;
                                Role role2 = mapRoles[followRoleIndex];

                                // dx and dy are the NPC position minus the hero position, and the
                                // NPC steps by minus their sign, which is toward the hero. With
                                // the NPC at x 200 and the hero at x 150, dx is 50, posX becomes
                                // 199 and state 2 is set; with the NPC at x 100, dx is -50, posX
                                // becomes 101 and state 3 is set.
                                int dx = mapRoles[followRoleIndex].posX - distX;
                                int dy = mapRoles[followRoleIndex].posY - distY;
                                if (Math.abs(dx) < 100 && Math.abs(dy) < 100)
                                {
                                    int oldX = role2.posX;
                                    int oldY = role2.posY;
                                    // A role only ever closes in along one axis; once within 4
                                    // pixels on that axis it calls toggleBlink instead of moving.
                                    if (role2.horizontalFirst)
                                    {
                                        if (Math.abs(dx) >= 4)
                                        {
                                            role2.posX += -1 * (dx / Math.abs(dx));
                                            // The tentative position is checked with moveRole; on
                                            // a collision the step is undone, toggleBlink is
                                            // called and action 3 is set, otherwise action 0 is
                                            // set and the role's roleLayer cell follows it.
                                            boolean isCollision = (moveRole(followRoleIndex + 1, role2.posY,
                                                    role2.posX)) != 0;
                                            if (dx > 0)
                                            {
                                                role2.setState(2);
                                            } else
                                            {
                                                role2.setState(3);
                                            }
                                            if (isCollision)
                                            {
                                                role2.posX -= -1 * (dx / Math.abs(dx));
                                                role2.toggleBlink();
                                                role2.setAction(-1, 3, -1);
                                            } else
                                            {
                                                role2.setAction(-1, 0, -1);
                                                if (Math.abs(role2.posX - distX) < 4)
                                                {
                                                    role2.setAction(-1, 3, -1);
                                                }
                                                // roleLayer cells use 16-pixel tiles here; the old
                                                // cell is cleared before the new one is written, so
                                                // a role that stayed inside the same tile is marked
                                                // on it again.
                                                roleLayer[oldY / 16][oldX / 16] = 0;
                                                roleLayer[role2.posY / 16][role2.posX / 16] = (byte) (followRoleIndex + 1);
                                            }
                                        } else
                                        {
                                            role2.toggleBlink();
                                        }

                                    } else
                                    {
                                        if (Math.abs(dy) >= 4)
                                        {
                                            role2.posY += -1 * (dy / Math.abs(dy));
                                            boolean isCollision = (moveRole(followRoleIndex + 1, role2.posY,
                                                    role2.posX)) != 0;
                                            if (dy > 0)
                                            {
                                                role2.setState(1);
                                            } else
                                            {
                                                role2.setState(0);
                                            }
                                            if (isCollision)
                                            {
                                                role2.setAction(-1, 3, -1);
                                                role2.posY -= -1 * (dy / Math.abs(dy));
                                                role2.toggleBlink();
                                            } else
                                            {
                                                role2.setAction(-1, 0, -1);
                                                if (Math.abs(role2.posY - distY) < 4)
                                                {
                                                    role2.setAction(-1, 3, -1);
                                                }
                                                roleLayer[oldY / 16][oldX / 16] = 0;
                                                roleLayer[role2.posY / 16][role2.posX / 16] = (byte) (followRoleIndex + 1);
                                            }
                                        } else
                                        {
                                            role2.toggleBlink();
                                        }
                                    }
                                } else
                                {

                                    // NPCs 100 pixels or more away on either axis stand with
                                    // action 3.
                                    role2.setAction(-1, 3, -1);
                                }
                            }
                        } catch (Exception e)
                        {
                            // A failure for one role is printed and the scan continues with the
                            // next cell.
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Front rectangles use the same {color, x, y, width, height} layout as back rectangles
            // but are filled over the roles and ground objects and under the sky objects.
            if (frontRects != null)
            {
                g.setClip(0, 0, 240, 320);
                for (int i = 0; i < frontRects.length; i++)
                {
                    g.setColor(frontRects[i][0]);
                    g.fillRect(frontRects[i][1] + cameraX, frontRects[i][2] + cameraY, frontRects[i][3],
                            frontRects[i][4]);
                }
            }
            // 绘制天空层物体
            for (int row = viewTop; row < viewBottom; row++)
            {
                for (int col = viewLeft; col < viewRight; col++)
                {
                    // Negative objectLayer values are a sprite number plus one, negated, and are
                    // drawn after everything else on the map so they cover roles: -3 draws
                    // sprites[2].
                    if (objectLayer[row][col] < 0)
                    {
                        g.setClip(0, 0, 240, 320);
                        int sx = col * tileWidth + cameraX;
                        int sy = row * tileHeight + cameraY;
                        sprites[-objectLayer[row][col] - 1].draw(g, sx, sy, 1);
                    }
                }
            }
            // 渐黑
            if (this.fadeActive)
            {
                // fadeActive stays set after a t command finishes, so later paints keep the top
                // band black until an x command lowers fadeRows again.
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 10 * (fadeRows + 1));
            }
            // A nonzero GameData.state, such as the 1 set by requestMapChange, ends the paint
            // before any script command, soft keys or hero step.
            if (GameData.state != 0) return;
            // The current script command runs once per paint; the soft keys are shown only while
            // the player is free to walk.
            if (inScript) runScriptCommand(g);
            else if (GameData.initialLevel == 0)
            {
                g.setClip(0, 0, 240, 320);
                GameData.drawSoftKeys(g, "选单", "地图");
            }
            if (GameData.direction >= 0 && GameData.initialLevel == 0)
            {
                // While GameData.direction is >= 0, the hero walks one 5 px step per frame in that
                // direction.
                moveRoleOrthogonal(-1, GameData.direction, 0, 0, 5);
            }

            // 绘制获得物品提示弹窗
            drawHintIfVisible(g);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Popup for the reward of a k command; selectedItem -1 means nothing to show, which
     * dismissReward restores. paintShop draws it as well.
     */
    private void drawHintIfVisible(Graphics g)
    {
        if (this.selectedItem == -1) return;

        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFEBAE);
        g.fillRoundRect(48, 10, 144, 80, 10, 10);
        g.setColor(0x957411);
        g.drawRoundRect(48, 10, 144, 80, 10, 10);
        String text = "得到" + GameData.itemInfo[this.selectedItem][0] + "x" + rewardAmount;
        int textX = (240 - g.getFont().stringWidth(text) >> 1);
        g.drawString(text, textX, 30, 0);
    }

    /**
     * Marks the role's current tile in roleLayer with its index plus one, converting pixels to
     * tiles with tileWidth and tileHeight.
     */
    private void placeRole(int roleIndex)
    {
        roleLayer[mapRoles[roleIndex].posY / tileHeight][mapRoles[roleIndex].posX / tileWidth] = (byte) (roleIndex + 1);

    }

    /**
     * Clears the role's tile cell; it has to run before the role's position changes, or its old
     * cell stays marked.
     */
    private void removeRole(int roleIndex)
    {
        roleLayer[mapRoles[roleIndex].posY / tileHeight][mapRoles[roleIndex].posX / tileWidth] = 0;
    }

    /**
     * <h3>保存游戏进度</h3>
     * 将当前游戏状态保存到RecordStore "slv1"。
     * 记录1为存档摘要，记录2起为各槽位的进度数据。
     */
    void saveGame()
    {
        try
        {
            // The store is created when missing; open failures are only printed and the method
            // carries on.
            recordStore = RecordStore.openRecordStore("slv1", true);
        } catch (RecordStoreFullException e)
        {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e)
        {

        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
        // The progress record holds, in order: sceneIndex (int), each party role's save data, the
        // partyActive bytes, the leader byte, the 16 equipment bytes, the bag size byte and two
        // bytes per entry, money (int), the scriptVars ints, the roleFlags and roleFlagMask
        // shorts, and for each task its state byte plus a UTF text when that state is above 0.
        // loadGame reads back in exactly this order, so the two must change together.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            // 保存当前地图索引
            dos.writeInt(sceneIndex);
            // 保存所有角色数据
            for (int i = 0; i < party.length; i++)
            {
                party[i].save(dos);
            } // 保存角色入队状态
            for (int i = 0; i < partyActive.length; i++)
            {
                dos.writeByte(partyActive[i]);
            }
            // 保存队伍首领索引
            dos.writeByte(partyLeader);

            // 保存装备
            for (int i = 0; i < equipment.length; i++)
            {
                for (int j = 0; j < equipment[i].length; j++)
                {
                    dos.writeByte(equipment[i][j]);
                }
            }
            // 保存物品
            dos.writeByte(this.bag.size());
            for (int i = 0; i < this.bag.size(); i++)
            {
                // Each bag entry is a two-byte array {item id, count}.
                byte[] item = (byte[]) this.bag.elementAt(i);
                for (int j = 0; j < item.length; j++)
                {
                    dos.writeByte(item[j]);
                }
            }
            dos.writeInt(money);
            for (int i = 0; i < scriptVars.length; i++)
            {
                dos.writeInt(scriptVars[i]);
            } // 保存地图状态标志
            for (int i = 0; i < this.roleFlags.length; i++)
            {
                dos.writeShort(this.roleFlags[i]);
            }

            for (int i = 0; i < this.roleFlagMask.length; i++)
            {
                dos.writeShort(this.roleFlagMask[i]);
            }

            // 保存任务
            for (int i = 0; i < taskStates.length; i++)
            {
                dos.writeByte(taskStates[i]);
                if (taskStates[i] > 0)
                {
                    dos.writeUTF(taskTexts[i]);
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // The progress bytes are finished before the store is touched, so nothing is written
        // unless the slot check below allows it.
        byte[] buf = baos.toByteArray();
        try
        {
            baos.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
            DataOutputStream dos1 = new DataOutputStream(baos1);

            try
            {
                // Slot 1 (keyState 1) is written only once BattleFlags.stageUnlocked is set. Until then,
                // choosing slot 1 raises settings flag 2 instead, and no record is touched.
                if (GameData.keyState == 1 && !BattleFlags.stageUnlocked)
                {
                    this.settings.setFlag(2);
                }
                // 检查是否可以保存
                if (GameData.keyState == 0 || BattleFlags.stageUnlocked)
                {
                    // 保存摘要信息
                    dos1.writeByte(GameData.keyState);
                    // Record 1 summarises every slot, not just this one: GameData.buffer, buffer2,
                    // counters and timestamps each hold one entry per slot, this slot's entries
                    // (used flag, hero level, party bitmask and play time) are updated first, and
                    // then all four arrays are written whole.
                    GameData.buffer[GameData.keyState] = 1;
                    // 等级
                    GameData.buffer2[GameData.keyState] = (byte) mapRoles[heroIndex].level;

                    short s = 0;
                    for (int i = 0; i < partyActive.length; i++)
                    {
                        if (partyActive[i] == 1)
                        {
                            // Bit i is set for each member in the party: with partyActive {1, 0,
                            // 1, 0} the mask is 1 | 4 = 5.
                            s |= (1 << i);
                        }
                    } // 入队角色
                    GameData.counters[GameData.keyState] = s;
                    // The stored value is the current time minus GameData.playStartTime, not the raw
                    // clock.
                    GameData.timestamps[GameData.keyState] = System.currentTimeMillis() - GameData.playStartTime;
                    // The order of the four arrays here is the order a reader of record 1 has to
                    // follow.
                    for (int i = 0; i < GameData.buffer.length; i++)
                    {
                        dos1.writeByte(GameData.buffer[i]);
                    }
                    for (int i = 0; i < GameData.buffer2.length; i++)
                    {
                        dos1.writeByte(GameData.buffer2[i]);
                    }
                    for (int i = 0; i < GameData.counters.length; i++)
                    {
                        dos1.writeShort(GameData.counters[i]);
                    }

                    for (int i = 0; i < GameData.timestamps.length; i++)
                    {
                        dos1.writeLong(GameData.timestamps[i]);
                    }

                    // 保存摘要数据记录
                    byte[] buf1 = baos1.toByteArray();
                    // Record ids are 1 for the summary and 2 plus keyState for progress, so slot 0
                    // uses record 2 and slot 1 record 3. setRecord only replaces a record that
                    // exists; for a missing id it throws a RecordStoreException, caught below, and
                    // saved stays false.
                    recordStore.setRecord(1, buf1, 0, buf1.length);
                    // 保存游戏进度
                    recordStore.setRecord(2 + GameData.keyState, buf, 0, buf.length);
                    dos1.close();
                    // saved is what paintMenu checks to show the success dialog.
                    saved = true;
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e)
        {
            e.printStackTrace();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the progress record of slot GameData.keyState, restoring fields straight into this
     * object, and returns the map id of the saved scene for loadMap to open, or null when the
     * store or record cannot be read. An IOException partway through is printed, the fields read
     * so far stay restored, and the saved map id is still returned.
     */
    private String loadGame()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("slv1", false);
        } catch (RecordStoreFullException e1)
        {
            e1.printStackTrace();
            return null;
        } catch (RecordStoreNotFoundException e1)
        {
            e1.printStackTrace();
            return null;
        } catch (RecordStoreException e1)
        {
            e1.printStackTrace();
            return null;
        }
        byte[] buf;
        try
        {
            // Slot 0 is record 2 and slot 1 is record 3, matching saveGame.
            buf = recordStore.getRecord(2 + GameData.keyState);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e)
        {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            // 加载当前地图索引
            sceneIndex = dis.readInt();
            // Role.loadStats needs the party objects to exist, so the party file is loaded first when
            // loading from the menu before any map.
            if (party == null)
            {
                loadParty("/res/jsi.bin");
            }
            // 加载所有角色数据
            for (int i = 0; i < party.length; i++)
            {
                party[i].loadStats(dis);
            }
            // 加载入队状态
            for (int i = 0; i < partyActive.length; i++)
            {
                partyActive[i] = dis.readByte();
            }
            // 加载队伍首领索引
            partyLeader = dis.readByte();

            // 加载装备信息
            for (int i = 0; i < equipment.length; i++)
            {
                for (int j = 0; j < equipment[i].length; j++)
                {
                    equipment[i][j] = dis.readByte();
                }
            }
            // The bag size was written as one byte; each entry is then read back as two bytes.
            int count = dis.readByte();
            for (int i = 0; i < count; i++)
            {
                byte[] item = new byte[2];
                for (int j = 0; j < item.length; j++)
                {
                    item[j] = dis.readByte();
                }
                bag.addElement(item);
            }
            money = dis.readInt();
            for (int i = 0; i < scriptVars.length; i++)
            {
                scriptVars[i] = dis.readInt();
            } // 加载地图状态标志
            for (int i = 0; i < this.roleFlags.length; i++)
            {
                this.roleFlags[i] = dis.readShort();
            }

            for (int i = 0; i < this.roleFlagMask.length; i++)
            {
                this.roleFlagMask[i] = dis.readShort();
            } // 加载任务
            for (int i = 0; i < taskStates.length; i++)
            {
                taskStates[i] = dis.readByte();
                if (taskStates[i] > 0)
                {
                    taskTexts[i] = dis.readUTF();
                } else
                {
                    taskTexts[i] = null;
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // The scene index read first selects the map file name.
        return GameData.mapIds[sceneIndex];
    }

    /**
     * Starts a script for whatever the hero is touching or standing on, returning true if one
     * began. A role bumped in moveRole (selectedTrigger) takes priority: its script for the
     * current scriptStep runs, and pendingTrigger remembers the role so a failed c or u condition
     * can fall through to its next script. Otherwise an event cell under the hero runs its trigger
     * only when the trigger's first parameter is 9; moveRole and runTrigger handle every other
     * type on contact.
     */
    public final boolean checkTrigger()
    {
        // 先检查碰到的角色，再检查事件层
        if (selectedTrigger >= 0)
        {
            // A bumped slot that has since been set to null, as the NPC of a random battle is,
            // starts nothing.
            if (mapRoles[selectedTrigger] == null) return false;
            // getLabel gives the role's script for scriptStep; null means the role has nothing to
            // run at this step.
            String label = mapRoles[selectedTrigger].getLabel(scriptStep);
            if (label == null) return false;
            else
            {
                pendingTrigger = selectedTrigger;
                this.runScriptText(label);
                return true;
            }
        }
        else if (eventLayer[mapRoles[heroIndex].posY / 16][mapRoles[heroIndex].posX / 16] > 0
                && triggerParams[eventLayer[mapRoles[heroIndex].posY / 16][mapRoles[heroIndex].posX / 16] - 1][0] == 9)
        {
            // The hero's cell comes from its pixel position divided by 16; event values above 0
            // are trigger numbers plus one.
            this.runScriptText(triggerScripts[eventLayer[mapRoles[heroIndex].posY / 16][mapRoles[heroIndex].posX / 16] - 1]);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * <h3>角色移动碰撞检测</h3>
     *
     * @param index 角色索引加1
     * @param y 目标Y坐标（像素）
     * @param x 目标X坐标（像素）
     * @return 0=可通过，1=受阻，100=触发传送
     */
    private int moveRole(int index, int y, int x)
    {
        // Row 0, column 0 and anything past the last row or column block movement: a y of 10 gives
        // row 0 and is refused.
        if (y / 16 <= 0 || x / 16 <= 0 || y / 16 >= mapHeight || x / 16 >= mapWidth) return 1;

        // The hero's bump target is reset on every attempt, so selectedTrigger only reflects the
        // latest step.
        if (index - 1 == heroIndex)
        {
            selectedTrigger = -1;
        }

        // 目标格上已有可见角色
        if (roleLayer[y / 16][x / 16] > 0 && roleLayer[y / 16][x / 16] != index && (this.roleFlags[sceneIndex]
                & (short) (1 << (roleLayer[y / 16][x / 16] - 1))) > 0)
        {
            // The target cell itself is checked first: a different, visible role there blocks the
            // move, and if the mover is the hero that role becomes the bump target.
            if (index - 1 == heroIndex)
            {
                selectedTrigger = roleLayer[y / 16][x / 16] - 1;
            }
            return 1;
        }
        // From here index is the mapRoles index itself rather than index plus one.
        index--;
        // 移动碰撞框
        int boxX = mapRoles[index].getBoxRight() + x;
        // The mover's box is the target pixel plus offsets from its own role data: getBoxRight
        // gives the x offset, getEffectX the y offset, getEffectY the width and getEffectW the
        // height, the same getters used for other roles below.
        int boxY = mapRoles[index].getEffectX() + y;
        int boxW = mapRoles[index].getEffectY();
        int boxH = mapRoles[index].getEffectW();
        tileLeft = x / tileWidth - 4;
        if (tileLeft < 0) tileLeft = 0;
        tileTop = y / tileHeight - 4;
        if (tileTop < 0) tileTop = 0;
        tileRight = tileLeft + 8;
        if (tileRight > mapWidth) tileRight = mapWidth;
        tileBottom = tileTop + 8;
        if (tileBottom > mapHeight) tileBottom = mapHeight;
        for (int row = tileTop; row < tileBottom; row++)
        {
            for (int col = tileLeft; col < tileRight; col++)
            {
                // 检查角色碰撞
                if (roleLayer[row][col] > 0 && index != roleLayer[row][col] - 1
                        && mapRoles[roleLayer[row][col] - 1] != null)
                {
                    int other = roleLayer[row][col] - 1;
                    // A role counts only while its bit in roleFlags[sceneIndex] is set. The short
                    // cast means only mapRoles indexes 0-15 can ever be visible.
                    if (((this.roleFlags[sceneIndex] & (short) (1 << other)) >= 1)
                            && rectsOverlap(boxX, boxY, boxW, boxH,
                                    mapRoles[other].getBoxRight() + mapRoles[other].posX,
                                    mapRoles[other].getEffectX() + mapRoles[other].posY,
                                    mapRoles[other].getEffectY(), mapRoles[other].getEffectW()))
                    {
                        // The hero touching a role only records it for checkTrigger; the step is
                        // still blocked.
                        if (index == heroIndex)
                        {
                            selectedTrigger = other;
                        } else if (other == heroIndex)
                        {
                            // NPC碰到主角，进入战斗
                            // An NPC touching the hero starts a random battle, but only outside
                            // scripts and when no battle is already running.
                            if (GameData.initialLevel != 1 && !this.inScript)
                            {
                                // Builds 1 to 3 enemies. Enemy i copies mapRoles[battleTarget + i]
                                // (capped at the last slot) only when that slot exists, has kind
                                // 110 and the touching role's own visibility bit is clear;
                                // otherwise it copies the touching role. Stats come from the
                                // levelExpTable row picked by enemyLevelIndex: column 0 doubled,
                                // then 0, column 1, column 1 plus one and column 2.
                                this.battleTarget = index;
                                GameData.initialLevel = 1;
                                Role[] monsters = new Role[this.randomRange(1, 3)];
                                for (int i = 0; i < monsters.length; i++)
                                {
                                    monsters[i] = new Role(this);
                                    int targetIndex = this.battleTarget + i;
                                    if (targetIndex > mapRoles.length - 1)
                                    {
                                        targetIndex = mapRoles.length - 1;
                                    } // 相邻角色不是隐藏怪物时使用目标本身
                                    if (mapRoles[targetIndex] == null || mapRoles[targetIndex].kind != 110
                                            || (this.roleFlags[this.sceneIndex] & 1 << this.battleTarget) > 0)
                                    {
                                        targetIndex = this.battleTarget;
                                    }
                                    monsters[i].copyFrom(mapRoles[targetIndex], 5, 5, 0);
                                    int lvIdx = this.enemyLevelIndex();
                                    monsters[i].setStats(GameData.levelExpTable[lvIdx][0] << 1, 0,
                                            GameData.levelExpTable[lvIdx][1], GameData.levelExpTable[lvIdx][1] + 1,
                                            GameData.levelExpTable[lvIdx][2], (short) 0, (short) 0, (short) 0, (short) 0);
                                    int kindIndex = mapRoles[targetIndex].kind - 1;
                                    // An out-of-range kind falls back to enemyCooldowns[0] rather than
                                    // throwing.
                                    if (kindIndex < 0 || kindIndex >= GameData.enemyCooldowns.length)
                                    {
                                        System.out.println("error =" + kindIndex);
                                        kindIndex = 0;
                                    }
                                    monsters[i].cooldown = GameData.enemyCooldowns[kindIndex];
                                }
                                // The hero's cell is cleared before the BattleScreen is built and
                                // endBattle marks it again afterwards; the touching NPC is removed
                                // from the layer and its slot set to null, so it is gone when the
                                // map resumes.
                                bossBattle = false;
                                Role[] list = this.collectActiveRoles();
                                this.removeRole(this.heroIndex);
                                this.battle = new BattleScreen(this, monsters, list, partyLeader);
                                this.removeRole(index);
                                mapRoles[index] = null;

                                this.canvas.playMusic(0);
                            }
                        }
                        // Touching any visible role blocks the move, whether or not a battle
                        // started.
                        return 1;
                    }
                } // 检查物体碰撞
                // Objects block only when their current frame's blocking value is above 0, tested
                // against that frame's rectangle offset to its tile.
                if (objectLayer[row][col] > 0 && sprites[objectLayer[row][col] - 1].getFrame().blocking > 0
                        && rectsOverlap(boxX, boxY, boxW, boxH,
                                sprites[objectLayer[row][col] - 1].getFrame().x + col * tileWidth,
                                sprites[objectLayer[row][col] - 1].getFrame().y + row * tileHeight,
                                sprites[objectLayer[row][col] - 1].getFrame().w,
                                sprites[objectLayer[row][col] - 1].getFrame().h))
                {
                    return 1;
                }
                // 检查交互区域碰撞
                if (eventLayer[row][col] == 0) continue;
                else
                {
                    // Event cells are ignored during scripts, so scripted walks set off no portal,
                    // event wall or trigger.
                    if (inScript) continue;
                    if (rectsOverlap(boxX, boxY, boxW, boxH, col << 4, row << 4, 16, 16))
                    {
                        // -100至-122为传送点
                        if (eventLayer[row][col] <= -100 && eventLayer[row][col] >= -122 && index == heroIndex
                                && portalLock == -1)
                        {
                            // Cells from -100 to -122 are portals for the hero while portalLock is
                            // -1; the promptTexts row is the value's magnitude minus 100, so cell
                            // -103 uses row 3. The row holds the target map id, target tile x and
                            // y, the scriptVars[0] value required, and the message shown while it
                            // is not reached.
                            int t = Math.abs(eventLayer[row][col]) - Math.abs(-100);
                            targetX = Integer.parseInt(promptTexts[t][1]) << 4;
                            targetY = Integer.parseInt(promptTexts[t][2]) << 4;

                            // Below the required story value the hero is stopped and a prompt
                            // dialog script runs instead; otherwise the map change is requested in
                            // mode 2 and 100 is returned.
                            if (scriptVars[0] < Integer.parseInt(promptTexts[t][3]))
                            {
                                // 剧情未到，显示提示
                                this.runScriptText("a(提示," + promptTexts[t][4] + ")");
                                return 1;
                            } else
                            {
                                this.requestMapChange(promptTexts[t][0], 2);
                                return 100;
                            }
                        }
                        // Every other negative value is a plain wall.
                        if (eventLayer[row][col] < 0)
                        {
                            return 1;
                        }
                        if (eventLayer[row][col] > 0)
                        {
                            if (index == heroIndex)
                            {
                                // Positive values are trigger numbers plus one; only the hero
                                // fires them, and the step is allowed (0) so the hero walks onto
                                // the cell.
                                runTrigger(eventLayer[row][col] - 1);
                                return 0;
                            }

                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * <h3>执行指定ID的触发器</h3>
     * 触发器类型不为9且对应剧情变量等于参数值时执行脚本。
     */
    public final boolean runTrigger(int triggerIndex)
    {
        // triggerParams[i] is {variable index, required value}, parsed from the first two
        // bracketed numbers of a script that starts with b. For "b(2)c(5)..." the trigger runs
        // when scriptVars[2] equals 5. Type 9 triggers are skipped here and fire only through
        // checkTrigger.
        if (triggerScripts != null && triggerScripts.length > 0
                && triggerParams[triggerIndex][0] != 9
                && triggerParams[triggerIndex][1] == scriptVars[triggerParams[triggerIndex][0]])
        {
            return this.runScriptText(triggerScripts[triggerIndex]);
        }
        return false;
    }

    /**
     * <h3>碰撞检测</h3>
     * 检查两个矩形区域是否重叠。
     * 
     * @param x1 第一个矩形的x坐标
     * @param y1 第一个矩形的y坐标
     * @param w1 第一个矩形的宽度
     * @param h1 第一个矩形的高度
     * @param x2 第二个矩形的x坐标
     * @param y2 第二个矩形的y坐标
     * @param w2 第二个矩形的宽度
     * @param h2 第二个矩形的高度
     * @return true 表示两个矩形重叠，false 表示不重叠
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2)
    {
        // 有效性检查
        if (w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0) return false;

        // Edges that only touch count as overlapping: boxes at x 0 width 16 and at x 16 width 16
        // satisfy 0 + 16 >= 16. A box with zero or negative size never overlaps anything.
        return y2 + h2 >= y1
                && y1 + h1 >= y2
                && x2 + w2 >= x1
                && x1 + w1 >= x2;
    }

    /**
     * <h3>请求切换地图</h3>
     * 保存地图名称和加载模式，并把状态设为1。
     * 
     * @param scriptName 地图名称
     * @param param 加载模式
     */
    private void requestMapChange(String scriptName, int param)
    {
        this.pendingMap = scriptName;
        this.transitionType = param;
        // State 1 makes paintScene return right after drawing the map, so no script command or
        // hero step runs while the change is pending.
        GameData.state = 1;
        // Unlocked so the camera follows the hero again on the next map.
        this.cameraLocked = false;
    }

    /**
     * <h3>加载地图数据</h3>
     * 从 /res/map/[mapFile].map 加载瓦片、精灵、事件和角色。
     * 
     * @param mapFile 地图文件名（不含.map扩展名）
     * @param mode 加载模式：1=读档加载，2=按传送目标放置主角
     * @return 加载是否成功
     */
    public final boolean loadMap(String mapFile, int mode)
    {
        // 读档模式：从存档获取地图文件名
        if (mode == 1)
        {
            // In load mode the file name argument is replaced by the saved map id, and a missing
            // save fails the whole load before anything is released.
            String savedMapFile = this.loadGame();
            if (savedMapFile == null) return false;
            mapFile = savedMapFile;
        } // 释放前一个地图的数据
        // Old roles, tile images, faces, events and sprites are dropped before reading, so the old
        // and new map data are not both referenced during the load.
        if (mapRoles != null)
        {
            for (int i = 0; i < mapRoles.length; i++)
            {
                mapRoles[i] = null;
            }
            mapRoles = null;
        }
        this.releaseMapResources();
        if (this.events != null)
        {
            for (int i = 0; i < this.events.length; i++)
            {
                this.events[i] = null;
            }
        }
        if (sprites != null)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                sprites[i] = null;
            }
        }
        System.gc();
        // The .map stream holds, in order: an NPC template mask, a skipped UTF string, map size
        // and tile size bytes, tile name and sprite counts, the map role count, tile names,
        // sprites, event records of seven ints each, four bytes per cell (event, role, object,
        // ground) in row order, trigger scripts, per-role scripts, prompt text rows, the default
        // role visibility int, then back and front rectangles.
        InputStream is = this.getClass().getResourceAsStream("/res/map/" + mapFile + ".map");
        DataInputStream dis = new DataInputStream(is);
        try
        {
            // 读取本地图需要加载的NPC掩码
            long mapID = dis.readLong();
            dis.readUTF();
            if (party == null)
            {
                this.loadParty("/res/jsi.bin");
            }
            // The mask read first selects which npc.bin templates are loaded, bit i for template
            // i. The party is loaded before that because mapRoles[0] is taken from it.
            this.loadRoles("/res/npc.bin", mapID);
            // 读取地图宽度和高度
            mapWidth = dis.readByte();
            mapHeight = dis.readByte();
            // 读取瓦片宽度和高度
            tileWidth = dis.readByte();
            tileHeight = dis.readByte();
            groundLayer = new byte[mapHeight][mapWidth];
            objectLayer = new byte[mapHeight][mapWidth];
            roleLayer = new byte[mapHeight][mapWidth];
            eventLayer = new byte[mapHeight][mapWidth];
            tileNameCount = dis.readByte();
            spriteCount = dis.readByte();
            byte roleCount = dis.readByte();
            int scriptRoleIndex = 1;
            // 第0位为主角
            mapRoles = new Role[roleCount + 1];
            // Slot 0 always holds the current party leader, so heroIndex starts at 0 and NPC slots
            // begin at 1; since roleLayer stores index plus one, the hero's code is 1.
            mapRoles[0] = party[partyLeader];
            heroIndex = 0;
            // Gives the hero a default cell at row 14, column 13 when the map is large enough; the
            // load and portal modes may mark another cell at the end of this method.
            if (mapHeight > 14 && mapWidth > 13) roleLayer[14][13] = 1;
            tileNames = new String[tileNameCount];
            tileImages = new Image[tileNameCount];
            for (int i = 0; i < tileNameCount; i++)
            {
                tileNames[i] = dis.readUTF();
            }
            sprites = new Sprite[spriteCount];
            for (int i = 0; i < spriteCount; i++)
            {
                sprites[i] = new Sprite();
                sprites[i].load(dis);
            }
            eventCount = dis.readByte();
            this.events = new EventData[this.eventCount];
            for (int i = 0; i < this.eventCount; i++)
            {
                this.events[i] = new EventData();
                // 事件数据被读取后丢弃
                try
                {
                    // Event records are read only to move past them; the EventData objects stay
                    // empty.
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                // 逐格读取各层
                for (int row = 0; row < mapHeight; row++)
                {
                    for (int col = 0; col < mapWidth; col++)
                    {
                        eventLayer[row][col] = dis.readByte();
                        roleLayer[row][col] = dis.readByte();
                        // In the file a role byte is a template number plus one. The role is
                        // copied into the next free slot and the cell is rewritten to that slot
                        // plus one: the third NPC found, with byte 5, goes to mapRoles[3] as a
                        // copy of roleTemplates[4], gets kind 5, and its cell becomes 4.
                        if (roleLayer[row][col] > 0)
                        {
                            mapRoles[scriptRoleIndex] = new Role(this);
                            mapRoles[scriptRoleIndex].copyFrom(roleTemplates[roleLayer[row][col] - 1], row, col, 0);
                            mapRoles[scriptRoleIndex].kind = roleLayer[row][col];

                            roleLayer[row][col] = (byte) (scriptRoleIndex + 1);

                            // Roles built from templates with fewer than 8 actions get kind 110,
                            // which stops them approaching the hero and lets random battles copy
                            // them as extra enemies.
                            if (mapRoles[scriptRoleIndex].actions.length < 8) mapRoles[scriptRoleIndex].kind = 110;
                            scriptRoleIndex++;
                        }
                        objectLayer[row][col] = dis.readByte();
                        groundLayer[row][col] = dis.readByte();
                    }
                }
                // Templates are dropped once every role has been copied from them.
                if (roleTemplates != null)
                {
                    for (int i = 0; i < roleTemplates.length; i++)
                    {
                        if (roleTemplates[i] == null) continue;
                        roleTemplates[i] = null;
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            } // 读取触发器
            triggerCount = dis.readByte();
            this.triggerScripts = new String[triggerCount];
            this.triggerParams = new int[triggerCount][2];
            for (int i = 0; i < triggerCount; i++)
            {
                this.triggerScripts[i] = dis.readUTF();
                // Only scripts that begin with b carry a trigger header, and only their first 15
                // characters are searched for its two numbers.
                if (this.triggerScripts[i].substring(0, 1).equals("b"))
                {
                    if (this.triggerScripts[i].length() > 15)
                    {
                        this.parseTriggerParams(i, this.triggerScripts[i].substring(0, 15));
                    } else
                    {
                        this.parseTriggerParams(i, this.triggerScripts[i]);
                    }
                }

            } // 角色的脚本
            // Each role script block is a row, a column, a count, then that many UTF strings
            // stored in order into the role on that cell, with phase used as the write position.
            objectTextCount = dis.readByte();
            for (int i = 0; i < objectTextCount; i++)
            {
                byte row = dis.readByte();
                byte col = dis.readByte();
                byte count = dis.readByte();
                if (roleLayer[row][col] <= 1) continue;
                mapRoles[roleLayer[row][col] - 1].stringCount = count;
                mapRoles[roleLayer[row][col] - 1].strings = new String[mapRoles[roleLayer[row][col] - 1].stringCount];
                for (int j = 0; j < count; j++)
                {
                    mapRoles[roleLayer[row][col] - 1].strings[mapRoles[roleLayer[row][col] - 1].phase] = dis.readUTF();
                    mapRoles[roleLayer[row][col] - 1].phase++;
                }
            }
            this.textCount = dis.readByte();
            try
            {
                if (this.textCount > 0)
                {
                    // Each prompt row has five strings; moveRole reads them for portal cells.
                    this.promptTexts = new String[this.textCount][5];
                    for (int i = 0; i < this.textCount; i++)
                    {
                        for (int j = 0; j < this.promptTexts[i].length; j++)
                        {
                            this.promptTexts[i][j] = dis.readUTF();
                        }
                    }
                }
            } catch (IOException e1)
            {
                e1.printStackTrace();
            }
            // 读取地图默认的角色显示位
            short mapShow = -1;
            try
            {
                // If the int cannot be read, mapShow stays -1, all bits set; only the low 16 bits
                // of the int are kept.
                mapShow = (short) dis.readInt();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            for (int i = 0; i < GameData.mapIds.length; i++)
            {
                if (GameData.mapIds[i].equals(mapFile))
                {
                    sceneIndex = i;
                    // A roleFlags value of 0 is taken as a map not yet visited and gets the map's
                    // default; then the toggles queued in roleFlagMask are applied and cleared.
                    // With default 0x000E and mask 0x0004 the result is 0x000A.
                    if (roleFlags[i] == 0) this.roleFlags[i] = mapShow;
                    roleFlags[i] ^= roleFlagMask[i];
                    roleFlagMask[i] = 0;
                    // With every bit set (-1) and BattleFlags.gameUnlocked false, settings flag 0
                    // is raised.
                    if (roleFlags[i] == -1 && !BattleFlags.gameUnlocked)
                    {
                        this.settings.setFlag(0);
                    }
                    System.out.println("mapRoleShow[i]=" + this.roleFlags[i]);
                    break;
                }
            }
            this.miniMap.setMap(mapFile, GameData.mapNames[sceneIndex]);
            // 读取后景矩形
            this.backRects = null;
            // The back and front rectangle arrays are left null when their count is 0, which
            // paintScene checks.
            byte backCount = dis.readByte();
            if (backCount > 0)
            {
                this.backRects = new int[backCount][5];
            }
            for (int i = 0; i < backCount; i++)
            {
                for (int j = 0; j < this.backRects[i].length; j++)
                {
                    this.backRects[i][j] = dis.readInt();
                }
            }
            // 读取前景矩形
            this.frontRects = null;
            byte frontCount = dis.readByte();
            if (frontCount > 0)
            {
                this.frontRects = new int[frontCount][5];
            }
            for (int i = 0; i < frontCount; i++)
            {
                for (int j = 0; j < this.frontRects[i].length; j++)
                {
                    this.frontRects[i][j] = dis.readInt();
                }
            }

            System.gc();
            dis.close();
        } catch (IOException ex)
        {
            ex.printStackTrace();
            System.out.println("error in loadMap");
        }
        // Hero placement: load mode marks the leader's saved position, portal mode marks the
        // portal target, and any other mode, or load mode during a script, keeps the default cell
        // set above.
        if (!this.inScript && mode != 2)
        {
            if (mode == 1)
            {
                roleLayer[party[partyLeader].posY / 16][party[partyLeader].posX / 16] = (byte) (heroIndex + 1);
            }
        } else if (mode == 2)
        {
            roleLayer[targetY / 16][targetX / 16] = (byte) (heroIndex + 1);
        }

        bossBattle = false;
        return true;
    }

    /**
     * <h3>解析触发器参数</h3>
     * 从触发器脚本字符串中提取前两个括号内的数值。
     * 
     * @param triggerIndex 触发器索引
     * @param script 触发器脚本字符串
     */
    private void parseTriggerParams(int triggerIndex, String script)
    {
        int paramStart = 0;
        int paramIndex = 0;
        for (int i = 0; i < script.length(); i++)
        {
            if (script.substring(i, i + 1).equals("("))
            {
                paramStart = i + 1;
            } else if (script.substring(i, i + 1).equals(")"))
            {
                // The text between '(' and ')' must be a number, or parseInt throws. "b(2)c(5)"
                // gives params {2, 5}; only the first two closing brackets are read.
                this.triggerParams[triggerIndex][paramIndex] = Integer.parseInt(script.substring(paramStart, i));
                paramStart = i + 1;
                paramIndex++;
                if (paramIndex == 2) break;
            }
        }
    }

    /**
     * <h3>释放地图资源</h3>
     * 释放当前地图的瓦片图片与头像缓存。
     */
    void releaseMapResources()
    {
        if (tileImages != null)
        {
            for (int i = 0; i < tileImages.length; i++)
            {
                if (tileImages[i] == null) continue;
                tileImages[i] = null;
            }
            System.gc();
        }
        // Face images are cached per map and loaded again on demand by drawFaceBar.
        for (int i = 0; i < this.faceCache.length; i++)
        {
            this.faceCache[i] = null;
        }
    }

    /**
     * <h3>加载技能配置</h3>
     * 文件结构：图片名称列表 + 技能数量 + 技能数据数组
     * 
     * @param effectFile 技能资源路径
     */
    private void loadSkills(String effectFile)
    {
        InputStream is = this.getClass().getResourceAsStream(effectFile);
        DataInputStream dis = new DataInputStream(is);

        try
        {
            // 读取图片名称
            byte originalImageCount = dis.readByte();
            if (effectImages != null)
            {
                for (int i = 0; i < effectImages.length; i++)
                {
                    effectImages[i] = null;
                }
            }
            // Only the effect image names are read; the Image slots stay null in this method.
            effectImages = new Image[originalImageCount];
            effectPaths = new String[originalImageCount];
            for (int i = 0; i < originalImageCount; i++)
            {
                effectPaths[i] = dis.readUTF();
            }

            int totalRoles = dis.readInt();
            this.skills = new Role[totalRoles];
            for (int i = 0; i < totalRoles; i++)
            {
                // The size int before each skill is read and dropped, since every skill is loaded
                // in full.
                dis.readInt();
                this.skills[i] = new Role(this);
                this.skills[i].load(dis);
                // Kind 112 marks these roles as skills.
                this.skills[i].kind = 112;
            }
            dis.close();
        } catch (Exception ex)
        {
            // Any failure is printed and the skills read so far are kept.
            System.out.println(ex + "error in jineng  load ");
        }

    }

    /**
     * <h3>加载NPC角色配置</h3>
     * 文件结构：图片名称列表 + 角色数量 + 角色数据数组
     * 
     * @param roleFile 角色资源路径
     * @param mapID 位掩码，决定哪些NPC在此地图中被加载
     */
    private void loadRoles(String roleFile, long mapID)
    {
        InputStream is = this.getClass().getResourceAsStream(roleFile);
        DataInputStream dis = new DataInputStream(is);

        try
        {
            // 读取图片名称
            byte count = dis.readByte();
            if (roleImages != null)
            {
                for (int i = 0; i < roleImages.length; i++)
                {
                    roleImages[i] = null;
                }
            }
            roleImages = new Image[count];
            roleNames = new String[count];
            for (int i = 0; i < count; i++)
            {
                roleNames[i] = dis.readUTF();
            }

            int totalRoles = dis.readInt();
            roleTemplates = new Role[totalRoles];
            for (int i = 0; i < totalRoles; i++)
            {
                int roleSize = dis.readInt();
                // 本地图不需要的角色跳过
                if ((mapID & (1L << i)) < 1L)
                {
                    // Each template is preceded by its byte size, which lets templates outside the
                    // mask be skipped; their roleTemplates slots stay null.
                    dis.skip(roleSize);
                } else
                {
                    roleTemplates[i] = new Role(this);
                    roleTemplates[i].load(dis);
                }
            }
            dis.close();
        } catch (Exception ex)
        {
            System.out.println(ex + "error in ROLEMANAGE.loadRole");
        }

    }

    /**
     * <h3>加载主角配置</h3>
     * 加载主角配置数据，随后加载所有技能。
     * 
     * @param partyFile 主角资源路径
     */
    private void loadParty(String partyFile)
    {
        InputStream is = this.getClass().getResourceAsStream(partyFile);
        DataInputStream dis = new DataInputStream(is);
        try
        {
            // 读取图片名称
            byte count = dis.readByte();
            if (partyImages != null)
            {
                for (int i = 0; i < partyImages.length; i++)
                {
                    partyImages[i] = null;
                }
            }
            partyImages = new Image[count];
            partyImageNames = new String[count];
            for (int i = 0; i < count; i++)
            {
                partyImageNames[i] = dis.readUTF();
            }
            int partyTotal = dis.readInt();
            party = new Role[partyTotal];

            for (int i = 0; i < partyTotal; i++)
            {
                int settingsCount = dis.readInt();
                if (party[i] == null)
                {
                    party[i] = new Role(this);
                    party[i].load(dis);
                    party[i].kind = 0;
                    // Each member gets kind 0, a cooldown by member index, its member index and a
                    // starting pixel position of (176, 144).
                    party[i].cooldown = GameData.memberCooldowns[i];
                    party[i].memberIndex = i;
                    party[i].posX = 176;
                    party[i].posY = 144;
                } else
                { // 跳过此角色数据
                    dis.skip(settingsCount);
                }
            }

            dis.close();
        } catch (Exception ex)
        {
            System.out.println(ex + "error in ROLEMANAGE.loadRole");
        }
        // Skills are loaded every time the party is, from a fixed file.
        this.loadSkills("/res/jineng.bin");
    }

    /**
     * Executes the command held in commandArgs, whose slot 0 is the name. paintScene calls it on
     * every paint while a script is active: a command that is done calls advanceScript to parse
     * the next one, and a command that waits (movement, timers, fades, dialogs) just returns and
     * runs again on the next paint. A name that matches no branch does nothing and leaves the
     * script on the same command.
     */
    private void runScriptCommand(Graphics g)
    {
        // 设置当前章节
        if (commandArgs[0].equals("b"))
        {
            // b sets currentChapter, the scriptVars index that c, u and d read and write.
            currentChapter = Integer.parseInt(commandArgs[1]);
            this.advanceScript();
            return;
        }
        // 章节检查
        if (commandArgs[0].equals("c"))
        {
            // c passes when scriptVars[currentChapter] equals its argument; chapter 9 always
            // passes. On failure the script ends and, if a role started it, that role's next
            // script (scriptStep plus one) runs from its start, so a role with three scripts tries
            // them in turn until one passes or none is left.
            if (currentChapter == 9 || scriptVars[currentChapter] == Integer.parseInt(commandArgs[1]))
            {
                this.advanceScript();
                return;
            } else
            {
                // 条件不符，结束本脚本并尝试角色的下一段脚本
                this.inScript = false;
                // scriptOffset must be 0 here because runScriptText starts parsing from it.
                this.scriptOffset = 0;
                if (this.pendingTrigger >= 0)
                {
                    scriptStep++;
                    if (scriptStep < mapRoles[pendingTrigger].stringCount)
                    {
                        this.runScriptText(mapRoles[pendingTrigger].getLabel(scriptStep));
                        return;
                    } else
                    {
                        pendingTrigger = -1;
                        scriptStep = 0;
                    }
                } else
                {
                    pendingTrigger = -1;
                    scriptStep = 0;
                }
                return;
            }
        }
        // 检查剧情进度范围
        if (commandArgs[0].equals("u"))
        {
            // u passes when scriptVars[currentChapter] lies between its two arguments, both
            // inclusive: with a value of 4, u(3,6) passes and u(5,6) fails. Failure falls through
            // to the role's next script as in c.
            if (!((scriptVars[currentChapter] < Integer.parseInt(commandArgs[1])) || (scriptVars[currentChapter] > Integer.parseInt(commandArgs[2]))))
            {
                this.advanceScript();
                return;
            } else
            {
                this.inScript = false;
                this.scriptOffset = 0;
                if (this.pendingTrigger > 0)
                {
                    scriptStep++;
                    if (scriptStep < mapRoles[pendingTrigger].stringCount)
                    {
                        this.runScriptText(mapRoles[pendingTrigger].getLabel(scriptStep));
                        return;
                    } else
                    {
                        pendingTrigger = -1;
                        scriptStep = 0;
                    }
                } else
                {
                    pendingTrigger = -1;
                    scriptStep = 0;
                }
                return;
            }
        }
        // 设置当前剧情阶段
        if (commandArgs[0].equals("d"))
        {
            // d writes scriptVars[currentChapter]; the value 100 returns to the main menu instead.
            if (Integer.parseInt(commandArgs[1]) == 100)
            {
                canvas.returnToMenu();
            } else
            {
                scriptVars[currentChapter] = Integer.parseInt(commandArgs[1]);
                this.advanceScript();
            }
            return;
        }
        // 交换两个角色
        if (commandArgs[0].equals("z"))
        {
            // z swaps two mapRoles slots but leaves roleLayer untouched, so each of the two cells
            // now refers to the other role.
            Role role = mapRoles[Integer.parseInt(commandArgs[1])];
            mapRoles[Integer.parseInt(commandArgs[1])] = mapRoles[Integer.parseInt(commandArgs[2])];
            mapRoles[Integer.parseInt(commandArgs[2])] = role;
            this.advanceScript();
            return;
        }
        // l 命令不做任何处理
        if (commandArgs[0].equals("l"))
        {
            // l, like 1, 7, 8, 9 and w further down, returns without calling advanceScript, so the
            // script stays on that command.
            return;
        }
        if (commandArgs[0].equals("ab"))
        {
            // ab sets portalLock; moveRole only follows portals while it is -1.
            portalLock = Integer.parseInt(commandArgs[1]);
            this.advanceScript();
            return;
        }
        if (commandArgs[0].equals("ac"))
        {
            this.advanceScript();
            return;
        }
        // 两行字幕分别飞入、停留、飞出
        if (commandArgs[0].equals("m"))
        {
            g.setClip(0, 0, 240, 320);
            GameData.drawOutlinedText(g, commandArgs[1] + "：", GameData.colorGreen, 0, creditsX, 140);
            GameData.drawOutlinedText(g, commandArgs[2], GameData.colorGreen, 0, creditsY, 180);
            // m slides two credit lines in: the first from x -50 by 8 per paint until past 80 (17
            // paints, reaching 86), then the second from y 250 up by 8 until below 120 (17 paints,
            // reaching 114). It holds for 2 seconds, then both move on until the second is above
            // -50, and the positions reset for the next m command.
            if (creditsPhase == 0)
            {
                creditsX += 8;
                if (creditsX > 80) creditsPhase = 1;
            }
            else if (creditsPhase == 1)
            {
                creditsY -= 8;
                if (creditsY < 120)
                {
                    creditsPhase = 2;
                    phaseStartTime = System.currentTimeMillis();
                }
            }
            else if (creditsPhase == 2)
            {
                if (System.currentTimeMillis() - phaseStartTime > 2000L) creditsPhase = 3;
            }
            else if (creditsPhase == 3)
            {
                creditsX += 8;
                creditsY -= 8;
                if (creditsY < -50)
                {
                    creditsX = -50;
                    creditsY = 250;
                    creditsPhase = 0;
                    // One particular first argument returns to the main menu instead of continuing
                    // the script.
                    if (commandArgs[1].equals("泰尔之歌"))
                    {
                        canvas.returnToMenu();
                    } else
                    {
                        this.advanceScript();
                    }
                }
            }
            return;
        } // 脚本战斗
        if (commandArgs[0].equals("ak"))
        {
            // ak starts a battle with its four numbers and ends the script; because startBattle
            // sets battleStarted, endBattle looks for a follow-up trigger.
            startBattle(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]),
                    Integer.parseInt(commandArgs[3]), Integer.parseInt(commandArgs[4]));
            this.resetScriptState();
            return;
        }
        if (commandArgs[0].equals("am"))
        {
            // am builds its mini game once, passing its argument to ComboState, and draws it on
            // each paint; paintScene routes straight here while miniGameActive is set.
            if (miniGame == null)
            {
                miniGame = new ComboState(Integer.parseInt(commandArgs[1]), this);
                this.miniGameActive = true;
            }
            miniGame.draw(g);
            if (miniGame.isFinished())
            {
                this.miniGameActive = false;
                miniGame = null;
                this.advanceScript();
            }
            return;
        }
        // 更新任务
        if (commandArgs[0].equals("ad"))
        {
            // ad raises the task's state and replaces its text; a text ending in "finish" sets the
            // state back to 0, which hides the task in the menu and leaves its text out of saves.
            taskStates[Integer.parseInt(commandArgs[1])]++;
            taskTexts[Integer.parseInt(commandArgs[1])] = commandArgs[2];
            if (commandArgs[2].endsWith("finish"))
            {
                taskStates[Integer.parseInt(commandArgs[1])] = 0;
            }
            this.advanceScript();
            return;
        }
        // 角色入队/离队
        if (commandArgs[0].equals("al"))
        {
            // al: argument 1 joins the party, and a non-negative argument 2 leaves it. If the
            // leaver is the current leader, argument 1 becomes leader and takes the old leader's
            // position and the hero slot in mapRoles.
            if (Integer.parseInt(commandArgs[2]) >= 0)
            {
                if (Integer.parseInt(commandArgs[2]) == partyLeader)
                {
                    int oldSplit = partyLeader;
                    partyLeader = Integer.parseInt(commandArgs[1]);
                    // A leader change between members 0 and 3 also carries over level, stats and
                    // all four equipment slots.
                    if ((partyLeader == 3 || partyLeader == 0)
                            && (oldSplit == 3 || oldSplit == 0))
                    {
                        Role newLeader = party[partyLeader];
                        Role oldLeader = party[oldSplit];
                        newLeader.level = oldLeader.level;
                        newLeader.hp = newLeader.maxHp = oldLeader.maxHp;
                        newLeader.mp = newLeader.maxMp = oldLeader.maxMp;
                        newLeader.minAttack = oldLeader.minAttack;
                        newLeader.maxAttack = oldLeader.maxAttack;
                        newLeader.defence = oldLeader.defence;
                        newLeader.maxDefence = oldLeader.defence;
                        newLeader.exp = oldLeader.exp;
                        newLeader.bonusDef = oldLeader.bonusDef;
                        newLeader.effectA = oldLeader.effectA;
                        newLeader.effectB = oldLeader.effectB;
                        for (int i = 0; i < equipment[0].length; i++)
                        {
                            equipment[partyLeader][i] = equipment[oldSplit][i];
                        }
                    }
                    party[partyLeader].posX = party[oldSplit].posX;
                    party[partyLeader].posY = party[oldSplit].posY;
                    mapRoles[heroIndex] = party[partyLeader];
                }
                partyActive[Integer.parseInt(commandArgs[2])] = 0;
            }
            // Members 1 and 2 are re-levelled to the leader's level while keeping their bonus over
            // the growth table, but only while their level is below the last expThresholds entry.
            // With max HP 130 where the table gives 100 at their level the bonus is 30; if the
            // table gives 160 at the leader's level, max HP and HP both become 190.
            if (Integer.parseInt(commandArgs[1]) == 1 || Integer.parseInt(commandArgs[1]) == 2)
            {
                // 入队角色等级与首领对齐，保留原有加成
                Role role = party[Integer.parseInt(commandArgs[1])];
                int newLevel = party[partyLeader].level;
                int levelInfo = Integer.parseInt(commandArgs[1]);
                if (role.level < GameData.expThresholds.length - 1)
                {
                    int c1 = role.maxHp - GameData.growthTable[levelInfo][role.level][0];
                    int c2 = role.maxMp - GameData.growthTable[levelInfo][role.level][1];
                    int c3 = role.minAttack - GameData.growthTable[levelInfo][role.level][2];
                    int c4 = role.maxAttack - GameData.growthTable[levelInfo][role.level][3];
                    int c5 = role.defence - GameData.growthTable[levelInfo][role.level][4];
                    int c6 = role.maxDefence - GameData.growthTable[levelInfo][role.level][4];
                    role.level = newLevel;
                    role.hp = role.maxHp = c1 + GameData.growthTable[levelInfo][role.level][0];
                    role.mp = role.maxMp = c2 + GameData.growthTable[levelInfo][role.level][1];
                    role.minAttack = c3 + GameData.growthTable[levelInfo][role.level][2];
                    role.maxAttack = c4 + GameData.growthTable[levelInfo][role.level][3];
                    role.defence = c5 + GameData.growthTable[levelInfo][role.level][4];
                    role.maxDefence = c6 + GameData.growthTable[levelInfo][role.level][4];
                }
            }
            partyActive[Integer.parseInt(commandArgs[1])] = 1;
            this.advanceScript();
            return;
        }
        // 滚动显示长文本，每行10个字
        if (commandArgs[0].equals("n"))
        {
            // n scrolls text up 380 pixels over 12 seconds: at 6000 ms speed is 190, so the first
            // line sits at y 130. The text is cut into nine lines of 10 characters, the ninth
            // taking the rest, so it must be at least 80 characters long.
            int speed = (int) (System.currentTimeMillis() - phaseStartTime) * 380 / 12000;
            g.setClip(0, 0, 240, 320);
            for (int i = 0; i < 9; i++)
            {
                if (i == 8)
                {
                    GameData.drawOutlinedText(g, commandArgs[1].substring(i * 10, commandArgs[1].length()),
                            GameData.colorBackground, 0, 10, 320 - speed + 20 * i);
                } else
                {
                    GameData.drawOutlinedText(g, commandArgs[1].substring(i * 10, 10 * (i + 1)),
                            GameData.colorBackground, 0, 10, 320 - speed + 20 * i);
                }
            }
            if (System.currentTimeMillis() - phaseStartTime > 12000L)
            {
                this.advanceScript();
            }
            return;
        }
        if (commandArgs[0].equals("o"))
        {
            this.cameraLocked = true;
            // o locks the camera and scrolls it toward the given tile position at cameraSpeed per
            // paint, advancing once scrollCamera reports arrival.
            if (this.scrollCamera(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2])))
            {
                this.advanceScript();
            }
            return;
        }
        if (commandArgs[0].equals("p"))
        {
            int spriteID = Integer.parseInt(commandArgs[1]);
            Integer.parseInt(commandArgs[2]);
            Sprite sprite = sprites[spriteID - 1];
            // p resets the sprite's frame on every paint and advances once its finished flag is
            // set.
            sprite.frameIndex = 0;
            if (sprite.finished) this.advanceScript();
            return;
        }
        if (commandArgs[0].equals("j"))
        {
            int lastInstruction = Integer.parseInt(commandArgs[1]);
            if (lastInstruction < 0)
            {
                lastInstruction = heroIndex;
            }
            // j sets a role's state; -1 means the current hero.
            mapRoles[lastInstruction].setState(Integer.parseInt(commandArgs[2]));
            this.advanceScript();
            return;
        }
        // 修改地面层或物体层
        if (commandArgs[0].equals("q"))
        {

            // q writes a ground (layer 0) or object (layer 1) cell, using argument 2 as the first
            // array index and argument 3 as the second; any other layer value only advances.
            int layer = Integer.parseInt(commandArgs[1]);
            int x = Integer.parseInt(commandArgs[2]);
            int y = Integer.parseInt(commandArgs[3]);
            int objectId = Integer.parseInt(commandArgs[4]);
            if (layer == 0)
            {
                groundLayer[x][y] = (byte) objectId;
            } else if (layer == 1)
            {
                objectLayer[x][y] = (byte) objectId;
            }
            this.advanceScript();
            return;
        }
        if (commandArgs[0].equals("r"))
        {
            this.cameraLocked = true;
            // r locks the camera and scrolls it until the hero is centred.
            if (this.moveHeroToCenter()) this.advanceScript();
            return;
        } // 对话
        if (commandArgs[0].equals("a"))
        {
            if (commandArgs[1].length() >= 1)
            {
                // With a speaker name, a draws the face bar, the name beside the face and two half
                // rows of the text per textPage. After 50 ms commandDone is set; advancing is left
                // to other code. With charsPerRow 20 and a 45-character text, pages 0 and 1 show
                // characters 0 to 19 and 20 to 39 in two lines each, and page 2 shows the last 5
                // characters on one line.
                int faceWidth = this.drawFaceBar(g, commandArgs[1], 0, 320 - (GameData.lineHeight << 1) - 6);
                g.setColor(GameData.colorWhite);
                GameData.drawOutlinedText(g, commandArgs[1], -1, 0, faceWidth + 2,
                        320 - (GameData.lineHeight * 3) - 6);
                // 按页分两行显示对话内容
                if (commandArgs[2].length() / GameData.charsPerRow > 0)
                {
                    if (textPage < commandArgs[2].length() / GameData.charsPerRow)
                    {
                        g.drawString(commandArgs[2].substring(textPage * GameData.charsPerRow, textPage * GameData.charsPerRow + GameData.charsPerRow / 2),
                                2, 320 - (GameData.lineHeight << 1), 0);
                        g.drawString(commandArgs[2].substring(textPage * GameData.charsPerRow + GameData.charsPerRow / 2, (textPage + 1) * GameData.charsPerRow), 2,
                                320 - GameData.lineHeight, 0);
                    } else
                    {
                        if (commandArgs[2].substring(textPage * GameData.charsPerRow, commandArgs[2].length()).length()
                                / (GameData.charsPerRow / 2) > 0)
                        {
                            g.drawString(commandArgs[2].substring(textPage * GameData.charsPerRow, textPage * GameData.charsPerRow + GameData.charsPerRow / 2),
                                    2, 320 - (GameData.lineHeight << 1), 0);
                            g.drawString(commandArgs[2].substring(textPage * GameData.charsPerRow + GameData.charsPerRow / 2, commandArgs[2].length()), 2,
                                    320 - GameData.lineHeight, 0);
                        } else
                        {
                            g.drawString(commandArgs[2].substring(textPage * GameData.charsPerRow, commandArgs[2].length()), 2,
                                    320 - (GameData.lineHeight << 1), 0);
                        }
                    }
                } else
                {
                    if (commandArgs[2].length() > GameData.charsPerRow / 2)
                    {
                        g.drawString(commandArgs[2].substring(0, GameData.charsPerRow / 2), 2, 320 - (GameData.lineHeight << 1), 0);
                        g.drawString(commandArgs[2].substring(GameData.charsPerRow / 2, commandArgs[2].length()), 2, 320 - GameData.lineHeight, 0);
                    } else
                    {
                        g.drawString(commandArgs[2], 2, 320 - (GameData.lineHeight << 1), 0);
                    }
                }
                if (System.currentTimeMillis() - phaseStartTime > 50L)
                {
                    this.commandDone = true;
                }

            } else
            {
                // Without a name the text is drawn as a plain dialog and advances by itself after
                // 3 seconds.
                GameData.drawDialog(g, commandArgs[2], 0);
                if (System.currentTimeMillis() - phaseStartTime > 3000L)
                {
                    this.advanceScript();
                }
            }

            return;
        }
        if (commandArgs[0].equals("event"))
        {
            this.advanceScript();
            return;
        }
        if (commandArgs[0].equals("e"))
        {
            this.cameraLocked = true;
            // e switches heroIndex to another slot, so the camera, walking and collisions now
            // follow that role, and scrolls the camera onto it before advancing.
            heroIndex = Integer.parseInt(commandArgs[1]);
            if (this.moveHeroToCenter())
            {
                this.cameraLocked = false;
                this.advanceScript();
            }
            return;
        } // 角色移动到指定格子
        if (commandArgs[0].equals("f"))
        {
            this.cameraLocked = false;
            // f walks a role toward tile coordinates (both multiplied by tileWidth) 4 pixels per
            // paint, one axis at a time. moveRoleOrthogonal also returns true when the role is
            // blocked, so a blocked walk ends the command too.
            if (this.moveRoleOrthogonal(Integer.parseInt(commandArgs[1]), Integer.parseInt(commandArgs[2]) * tileWidth,
                    Integer.parseInt(commandArgs[3]) * tileWidth, 1, 4))
            {
                this.advanceScript();
            }
            return;
        }
        if (commandArgs[0].equals("1"))
        {
            return;
        }
        // 播放角色动作，等待播放完毕
        if (commandArgs[0].equals("g"))
        {
            byte index = (byte) Integer.parseInt(commandArgs[1]);
            if (index < 0)
            {
                index = (byte) heroIndex;
            }
            // commandStartTime 0 marks a g command not yet started, so the action is set only on
            // its first paint.
            if (this.commandStartTime == 0L)
            {
                mapRoles[index].setAction(Integer.parseInt(commandArgs[2]), Integer.parseInt(commandArgs[3]),
                        Integer.parseInt(commandArgs[4]));
                this.commandStartTime = System.currentTimeMillis();
            }
            // heroActionDone is set by paintScene only when the hero's action finishes. The wait
            // therefore ends when the hero's action completes, even if args[1] names another role.
            if (this.heroActionDone)
            {
                this.heroActionDone = false;
                this.commandStartTime = 0L;
                this.advanceScript();
            }
            return;
        } // 等待指定秒数
        if (commandArgs[0].equals("h"))
        {
            // h waits its argument in seconds, counted from when the command was parsed.
            if (System.currentTimeMillis() - phaseStartTime > Integer.parseInt(commandArgs[1]) * 1000)
            {
                this.advanceScript();
            }
            return;
        }
        if (commandArgs[0].equals("i"))
        {
            // i requests a change to another map in mode 3 and parses the next command at once.
            this.requestMapChange(commandArgs[1], 3);
            this.advanceScript();
            return;
        }
        // 渐黑
        if (commandArgs[0].equals("t"))
        {
            g.setColor(0x000000);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 10 * (fadeRows + 1));
            boolean isFinished = false;
            // t darkens from the top, 10 pixels more each paint: the paint with fadeRows k fills
            // 10 * (k + 1) pixels, and the command ends on the paint where fadeRows was 33, which
            // fills 340 pixels, more than the screen. fadeActive then keeps it dark.
            if (this.fadeRows++ > 32)
            {
                this.fadeActive = true;
                isFinished = true;
            }
            if (isFinished)
            {
                this.advanceScript();
            }
            return;
        } // 显示角色
        if (commandArgs[0].equals("v"))
        {

            // v shows a role by setting its bit, the mapRoles index, in this map's roleFlags.
            this.roleFlags[this.sceneIndex] |= 1 << Integer.parseInt(commandArgs[1]);
            this.advanceScript();
            return;
        } // 隐藏角色
        if (commandArgs[0].equals("6"))
        {

            // 6 hides a role and drops any bump target, so a hidden role cannot be talked to.
            this.roleFlags[this.sceneIndex] &= ~(1 << Integer.parseInt(commandArgs[1]));
            selectedTrigger = -1;
            this.advanceScript();
            return;
        }
        if (commandArgs[0].equals("7") || commandArgs[0].equals("9") || commandArgs[0].equals("8"))
        {
            return;
        } // 翻转一段角色的显示状态
        if (commandArgs[0].equals("0"))
        {

            // 0 toggles every bit from argument 1 to argument 2 inclusive: 0(2,4) flips bits 2, 3
            // and 4 (mask 0x1C).
            for (int i = Integer.parseInt(commandArgs[1]); i <= Integer.parseInt(commandArgs[2]); i++)
            {
                this.roleFlags[this.sceneIndex] ^= 1 << i;
            }

            this.advanceScript();
            return;
        }
        if (commandArgs[0].equals("w"))
        {
            return;
        }
        // 渐亮
        if (commandArgs[0].equals("x"))
        {
            this.cameraLocked = false;
            g.setClip(0, 0, 240, 320);
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 10 * (fadeRows + 1));
            boolean isFinished = false;
            // x reverses t, one 10-pixel band less per paint, until fadeRows was below 1; it is
            // left at -1 and fadeActive is cleared.
            if (this.fadeRows-- < 1)
            {
                fadeActive = false;
                isFinished = true;
            }
            if (isFinished)
            {
                this.advanceScript();
            }
            return;
        } // 把角色放到指定格子
        if (commandArgs[0].equals("y"))
        {
            int index = Integer.parseInt(commandArgs[1]);

            int x = Integer.parseInt(commandArgs[2]);
            int y = Integer.parseInt(commandArgs[3]);

            try
            {
                // y moves a role to a tile: its old cell is cleared when it lies inside the map,
                // any error there is ignored, and the role is placed on the tile's top-left pixel
                // and its cell marked.
                if (mapRoles[index].posY / 16 < mapHeight && mapRoles[index].posX / 16 < mapWidth)
                {
                    removeRole(index);
                }
            } catch (Exception e)
            {
            }
            mapRoles[index].posX = x << 4;
            mapRoles[index].posY = y << 4;

            placeRole(index);
            this.advanceScript();
            return;
        }
        if (commandArgs[0].equals("2"))
        {
            // 2 moves mapRoles[0] left 1 pixel per paint and counts down sprites[4].remaining
            // until posX is below 40; roleLayer is not updated.
            sprites[4].remaining--;
            mapRoles[0].posX = mapRoles[0].posX - 1;
            if (40 > mapRoles[0].posX)
            {
                this.advanceScript();
            }
            return;
        } // 打开商店
        if (commandArgs[0].equals("3"))
        {
            // 3 opens the shop on the given stock row: it loads the digit image once, leaves
            // script mode and sets initialLevel 4, without advancing.
            shopCategory = (byte) Integer.parseInt(commandArgs[1]);
            if (this.numberImage == null) this.numberImage = GameData.loadImage("num2");
            this.inScript = false;
            GameData.initialLevel = 4;
            return;

        } // 获得道具
        if (commandArgs[0].equals("k"))
        {
            // commandDone makes the reward, and the item shown, apply once, although this branch
            // runs every frame while the hint is shown.
            if (!this.commandDone)
            {
                selectedItem = (byte) Integer.parseInt(commandArgs[2]);
                this.rewardAmount = Integer.parseInt(commandArgs[3]);
                int itemIndex = Integer.parseInt(commandArgs[2]);
                int count = Integer.parseInt(commandArgs[3]);
                // -2：随机获得前三种之一或一无所获；-1：随机任意道具
                if (itemIndex == -2)
                {

                    // Item -2 gives item 0, 1 or 2 when the random value from 0 to 10 is at most
                    // 2, 3 chances in 11; any higher value sets selectedItem to -1, so no popup
                    // shows. Item -1 picks any item id at random.
                    selectedItem = randomRange(0, 10);
                    if (selectedItem > 2)
                    {
                        selectedItem = -1;
                    } else
                    {
                        addItem(selectedItem, (byte) count);
                    }
                } else
                {
                    if (itemIndex == -1)
                    {
                        selectedItem = randomRange(0, GameData.itemInfo.length - 1);
                    }
                    else
                    {
                        selectedItem = itemIndex;
                    }
                    addItem(selectedItem, (byte) count);
                }
                // commandDone makes the grant happen once, but nothing in this branch advances;
                // that is left to code that reads commandDone.
                this.commandDone = true;
            }
            return;
        }
        // 获得金钱
        if (commandArgs[0].equals("4"))
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xFFEBAE);
            g.fillRoundRect(48, 10, 144, 80, 10, 10);
            g.setColor(0x957411);
            g.drawRoundRect(48, 10, 144, 80, 10, 10);
            String text = "得到" + commandArgs[1] + "两银子";
            int textX = (240 - g.getFont().stringWidth(text) >> 1);
            g.drawString(text, textX, 30, 0);
            // 4 draws the money popup on every paint but adds the money only on the first.
            if (!this.commandDone)
            {
                money += Integer.parseInt(commandArgs[1]);
                this.commandDone = true;
            }
        }
    }

    /**
     * Draws the speaker bar at the bottom of the screen and, if the name is in faceKeys, the face
     * image with its bottom edge at y; returns the face width so the name can be drawn after it,
     * or 0. A name matching faceKeys[5] gives face 2, a blue bar and image "face2"; face 1 gets a
     * reddish bar and every other name a grey one.
     */
    private int drawFaceBar(Graphics g, String name, int x, int y)
    {
        int faceIndex = -1;
        for (int i = 0; i < faceKeys.length; i++)
        {
            if (name.equals(faceKeys[i]))
            {
                faceIndex = (i / 2);
                break;
            }
        }

        g.setClip(0, 0, 240, 320);
        if (faceIndex == 1)
        {
            g.setColor(0xF1305B);
        } else if (faceIndex == 2)
        {
            g.setColor(0x5273EC);
        } else
        {
            g.setColor(0x9E9D9B);
        }
        int barHeight = (GameData.lineHeight << 1) + 5;
        g.fillRoundRect(0, 320 - barHeight - 1, 239, barHeight, 8, 8);
        g.setColor(-1);
        g.drawRoundRect(0, 320 - barHeight - 1, 239, barHeight, 8, 8);
        if (faceIndex >= 0)
        {
            if (this.faceCache[faceIndex] == null)
            {
                this.faceCache[faceIndex] = GameData.loadImage("face" + faceIndex);
            }
            g.drawImage(this.faceCache[faceIndex], 0, y - this.faceCache[faceIndex].getHeight(), 0);
            return this.faceCache[faceIndex].getWidth();
        }
        return 0;
    }

    /**
     * 角色按横向或纵向移动一步。
     * mode为0时targetX为方向（0上1下2右3左）。
     */
    private boolean moveRoleOrthogonal(int index, int targetX, int targetY, int mode, int step)
    {
        boolean arrived = false;
        // roleSpeed is the distance below which a role is snapped rather than stepped: with step 4
        // it is 3.
        int roleSpeed = step - 1;
        if (index < 0)
        {
            index = heroIndex;
        }
        Role role = mapRoles[index];
        if (mode == 0)
        {
            // Mode 0 turns a direction into a step-sized delta. Traced through the signs below
            // with step 5, direction 0 gives dy1 -5 and posY grows by 5, direction 1 makes posY
            // shrink, direction 2 makes posX shrink and direction 3 makes it grow.
            switch (targetX)
            {
                case 0:
                    targetY = -step;
                    targetX = 0;
                    break;
                case 1:
                    targetY = step;
                    targetX = 0;
                    break;
                case 2:
                    targetX = step;
                    targetY = 0;
                    break;
                case 3:
                    targetX = -step;
                    targetY = 0;
                    break;
                default:
                    break;
            }
        }
        int dy1 = role.posY - targetY;
        int dx1 = role.posX - targetX;
        if (mode == 0)
        {
            // In mode 1 the deltas are the current position minus the target, so stepping by minus
            // their sign moves toward the target; in mode 0 the delta itself is used.
            dx1 = targetX;
            dy1 = targetY;
        }

        int oldX = role.posX;
        int oldY = role.posY;
        // 横向移动
        if (targetX != 0 && dx1 != 0)
        {
            // The horizontal axis is handled first and the vertical one only once no horizontal
            // move is needed; a target x of exactly 0 skips horizontal movement altogether.
            if (Math.abs(dx1) >= roleSpeed)
            {
                role.posX += -step * (dx1 / Math.abs(dx1));
                if (dx1 > 0)
                {
                    role.setState(2);
                } else
                {
                    role.setState(3);
                }
                // A blocked step is undone, the role gets action 3 and true is returned, which
                // callers treat like arrival.
                if ((moveRole(index + 1, role.posY, role.posX)) != 0)
                {
                    role.posX -= -step * (dx1 / Math.abs(dx1));
                    role.setAction(-1, 3, -1);
                    return true;
                }

                role.setAction(-1, 0, -1);
                // In mode 1 a role within roleSpeed + 2 pixels is snapped onto the target: with
                // step 4, anything within 4 pixels snaps.
                if (Math.abs(role.posX - targetX) < roleSpeed + 2 && mode == 1)
                {
                    role.posX = targetX;
                    role.setAction(-1, 3, -1);
                }
                roleLayer[oldY / 16][oldX / 16] = 0;
                roleLayer[role.posY / 16][role.posX / 16] = (byte) (index + 1);
            } else
            {
                // Only reached in mode 1, since in mode 0 the delta equals step, which is never
                // below roleSpeed.
                role.posX = targetX;
                roleLayer[oldY / 16][oldX / 16] = 0;
                roleLayer[role.posY / 16][role.posX / 16] = (byte) (index + 1);
                dx1 = 0;
            }
        } else
        { // 纵向移动
            // Nothing left to do on either axis counts as arrival.
            if (targetY == 0 || dy1 == 0)
            {
                return true;
            }
            if (dy1 != 0 && Math.abs(dy1) >= roleSpeed)
            {
                role.posY += -step * (dy1 / Math.abs(dy1));
                if (dy1 > 0)
                {
                    role.setState(1);
                } else
                {
                    role.setState(0);
                }
                if ((moveRole(index + 1, role.posY, role.posX)) != 0)
                {
                    role.setAction(-1, 3, -1);
                    role.posY -= -step * (dy1 / Math.abs(dy1));
                    return true;
                }

                role.setAction(-1, 0, -1);
                // On the vertical axis being close enough returns true at once, and in mode 1 also
                // snaps onto the target.
                if (Math.abs(role.posY - targetY) < roleSpeed + 2)
                {
                    if (mode == 1)
                    {
                        role.posY = targetY;
                        role.setAction(-1, 3, -1);
                    }
                    roleLayer[oldY / 16][oldX / 16] = 0;
                    roleLayer[role.posY / 16][role.posX / 16] = (byte) (index + 1);
                    return true;
                } else
                {
                    roleLayer[oldY / 16][oldX / 16] = 0;
                    roleLayer[role.posY / 16][role.posX / 16] = (byte) (index + 1);
                }
            } else
            {
                role.posY = targetY;
                roleLayer[oldY / 16][oldX / 16] = 0;
                roleLayer[role.posY / 16][role.posX / 16] = (byte) (index + 1);
                dx1 = 0;
            }
        }

        // Ordinary steps return false so the caller calls again; a later call finds the finished
        // axis at zero and moves on to the other one or, with nothing left, returns true.
        if (dx1 == 0 && dy1 == 0) arrived = true;

        return arrived;
    }

    /**
     * Converts the hero's pixel position into the camera target tile that centres it: posX 300
     * with 16-pixel tiles gives (300 - 120) / 16 = 11, so scrollCamera aims at cameraX -176.
     * Integer division keeps the centring to within a tile.
     */
    private boolean moveHeroToCenter()
    {
        // 以瓦片为单位计算相机目标
        return this.scrollCamera((mapRoles[heroIndex].posX - 120) / tileHeight,
                (mapRoles[heroIndex].posY - 160) / tileWidth);
    }

    /**
     * Closes the reward popup and returns whether one was open, so the caller can tell whether the
     * key was used for it.
     */
    public final boolean dismissReward()
    {
        if (selectedItem != -1)
        {
            selectedItem = -1;
            return true;
        }
        return false;
    }

    /**
     * Ends the current script and unlocks the camera; pendingTrigger and commandArgs are left as
     * they are.
     */
    private void resetScriptState()
    {
        this.inScript = false;
        this.pendingStop = false;
        this.scriptStep = 0;
        this.scriptOffset = 0;
        this.cameraLocked = false;
    }

    /**
     * Parses the next command of scriptText at scriptOffset into commandArgs and moves
     * scriptOffset past its closing bracket; it also restarts phaseStartTime, so timed commands
     * count from here. For "a(x,hi)h(2)" the first call yields {"a", "x", "hi"} with offset 7, the
     * next {"h", "2"} with offset 11, and the call after that reaches the end, resets the script
     * state and sets initialLevel to 0.
     */
    void advanceScript()
    {
        this.phaseStartTime = System.currentTimeMillis();
        int nameStart = 0; // the start offset for parsing a argument
        int paramCount = 1; // the current argument
        if (this.scriptText == null)
        {
            this.inScript = false;
        }
        else if (this.scriptOffset >= this.scriptText.length()) {
            // 脚本执行完毕
            this.resetScriptState();
            GameData.initialLevel = 0;
        } else
        {
            // Arguments are split on every comma, so an argument cannot contain one, and slots
            // beyond this command's count keep whatever earlier commands left there.
            for (int i = this.scriptOffset; i < this.scriptText.length(); i++)
            {
                // 寻找括号
                if (this.scriptText.substring(i, i + 1).equals("("))
                {
                    nameStart = i + 1;
                    this.commandArgs[0] = this.scriptText.substring(this.scriptOffset, i);
                }
                // 寻找逗号
                else if (this.scriptText.substring(i, i + 1).equals(","))
                {
                    this.commandArgs[paramCount] = this.scriptText.substring(nameStart, i);
                    nameStart = i + 1;
                    paramCount++; // advance to parse next argument
                }
                else if (this.scriptText.substring(i, i + 1).equals(")"))
                {
                    this.commandArgs[paramCount] = this.scriptText.substring(nameStart, i);
                    this.scriptOffset = i + 1;
                    System.out.println("cmd0 " + this.commandArgs[0]);
                    return;
                }
            }
        }
    }

    /**
     * 执行脚本文本命令。
     * 解析脚本字符串，提取第一条命令和参数。
     * 
     * @param text 要执行的脚本文本
     */
    private boolean runScriptText(String text)
    {
        // Stops the hero's walk before the script takes over.
        this.clearSelection();
        this.inScript = true;
        System.out.println("当前情景" + scriptVars[currentChapter] + "____" + this.scriptOffset + " " + text);
        this.phaseStartTime = System.currentTimeMillis();
        this.scriptText = text;
        int nameStart = 0; // the start offset for parsing a argument
        int paramCount = 1; // the current argument
        // Parsing starts at the current scriptOffset, which every path that ends a script resets
        // to 0; an empty remainder just ends the script.
        if (this.scriptOffset >= text.length())
        {
            this.inScript = false;
            this.scriptOffset = 0;
            return true;
        }
        for (int i = this.scriptOffset; i < text.length(); i++)
        {
            // 寻找括号
            if (text.substring(i, i + 1).equals("("))
            {
                nameStart = i + 1;
                this.commandArgs[0] = text.substring(this.scriptOffset, i);
            }
            // 寻找逗号
            else if (text.substring(i, i + 1).equals(","))
            {
                this.commandArgs[paramCount] = text.substring(nameStart, i);
                nameStart = i + 1;
                paramCount++; // advance to parse next argument

            }
            else if (text.substring(i, i + 1).equals(")"))
            {
                this.commandArgs[paramCount] = text.substring(nameStart, i);
                this.scriptOffset = i + 1;
                System.out.println("cmd0 " + this.commandArgs[0]);
                return true;
            }
        }
        // Every path returns true, so callers cannot tell from the result whether a command was
        // found.
        return true;
    }

    /**
     * <h3>相机滚动控制</h3>
     * 将相机逐渐移动到目标位置。
     * 
     * @param targetX 目标X坐标（瓦片）
     * @param targetY 目标Y坐标（瓦片）
     * @return true 表示相机已到达目标位置，false 表示还在移动中
     */
    private boolean scrollCamera(int targetX, int targetY)
    {
        boolean arrived = false;
        // Tile targets become camera offsets, which are negated pixels: tile 11 becomes cameraX
        // -176.
        targetX = -16 * targetX;
        targetY = -16 * targetY;
        // Each axis moves cameraSpeed (4) pixels per call and stops exactly on the target instead
        // of overshooting.
        if (cameraX < targetX)
        {
            cameraX += this.cameraSpeed;
            if (cameraX >= targetX)
            {
                cameraX = targetX;
            }
        } else if (cameraX > targetX)
        {
            cameraX -= this.cameraSpeed;
            if (cameraX <= targetX)
            {
                cameraX = targetX;
            }
        }
        if (cameraY < targetY)
        {
            cameraY += this.cameraSpeed;
            if (cameraY >= targetY)
            {
                cameraY = targetY;
            }
        } else if (cameraY > targetY)
        {
            cameraY -= this.cameraSpeed;
            if (cameraY <= targetY)
            {
                cameraY = targetY;
            }
        }
        // 限制在地图范围内
        if (cameraX + 16 * mapWidth < 240)
        {
            // When a map edge would come into view the camera is clamped and the target replaced
            // by the clamped value, so an unreachable target counts as reached. On a 40-tile map
            // the lowest cameraX is -640 + 240 = -400, so aiming at tile 30 (-480) stops at -400
            // and returns true.
            cameraX = -16 * mapWidth + 240;
            targetX = cameraX;
        } else if (cameraX > 0)
        {
            cameraX = 0;
            targetX = cameraX;
        }

        if (cameraY + 16 * mapHeight < 320)
        {
            cameraY = -16 * mapHeight + 320;
            targetY = cameraY;
        } else if (cameraY > 0)
        {
            cameraY = 0;
            targetY = cameraY;
        }
        if (cameraX == targetX && cameraY == targetY) arrived = true;

        return arrived;
    }

    /**
     * <h3>绘制数字</h3>
     * 在指定位置绘制数字图片。
     * 
     * @param g 画笔
     * @param img 数字字体图片（横排0-9）
     * @param value 要绘制的数字
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     */
    static void drawNumber(Graphics g, Image img, int value, int x, int y)
    {
        if (value < 0) return;
        // The image holds the ten digits side by side, so each is a tenth of its width; negative
        // values draw nothing.
        int charWidth = img.getWidth() / 10;
        int charHeight = img.getHeight();
        String numStr = String.valueOf(value);
        for (int i = 0; i < numStr.length(); i++)
        {
            int val = Integer.parseInt(numStr.substring(i, i + 1));
            // Each digit is drawn through a clip one digit wide, with the strip shifted left by
            // digit times width so only that glyph shows. With a 100-pixel strip, 305 is drawn in
            // cells at x, x + 11 and x + 22, and the 5 uses the strip placed at x + 22 - 50.
            g.setClip(x + i * (charWidth + 1), y, charWidth, charHeight);
            g.drawImage(img, x + i * (charWidth + 1) - charWidth * val, y, 0);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * <h3>添加物品到物品栏</h3>
     * 检查物品是否已存在，存在则增加数量，不存在则添加新条目。
     * 
     * @param itemID 物品ID
     * @param count 物品数量（不大于0时按1计）
     */
    public final void addItem(int itemID, byte count)
    {
        byte[] bts;
        for (int i = 0; i < this.bag.size(); i++)
        {
            bts = (byte[]) this.bag.elementAt(i);
            if (bts[0] == itemID)
            { // 最多126个
                // A count of 0 or less adds one, which is how handleItemKey returns an unequipped
                // item to the bag.
                int total = bts[1];
                if (count > 0)
                {
                    total += count;
                } else
                {
                    total++;
                }
                // Stacks are capped at 126 so the count fits in a signed byte.
                if (total > 126)
                {
                    total = 126;
                }
                bts[1] = (byte) total;
                // Holding 10 or more of item 46 while scriptVars[0] is 16 moves that value to 17.
                if (bts[0] == 46 && bts[1] >= 10 && scriptVars[0] == 16)
                {
                    scriptVars[0] = 17;
                }
                this.bag.setElementAt(bts, i);
                return;
            }
        }
        // A new item gets its own {id, count} entry at the end of the bag.
        if (count > 0)
        {
            bts = new byte[]
            { (byte) itemID, count };
            this.bag.addElement(bts);
        } else
        {
            bts = new byte[]
            { (byte) itemID, 1 };
            this.bag.addElement(bts);
        }
    }

    /**
     * nextInt() % n lies between -(n - 1) and n - 1, so its absolute value is 0 to n - 1 and the
     * result spans start to end inclusive: randomRange(1, 3) gives 1, 2 or 3.
     */
    private int randomRange(int start, int end)
    {
        return Math.abs(this.random.nextInt() % (end - start + 1)) + start;
    }

    /**
     * Moves to the next member whose partyActive is 1, wrapping to 0; it recurses past inactive
     * members, so at least one member must be active.
     */
    final void nextPartyMember()
    {
        this.partyIndex++;
        if (this.partyIndex > this.party.length - 1)
        {
            this.partyIndex = 0;
        }
        if (this.partyActive[this.partyIndex] == 0)
        {
            this.nextPartyMember();
            return;
        }
    }

    /**
     * Same as nextPartyMember going backwards, wrapping to the last member.
     */
    final void prevPartyMember()
    {
        this.partyIndex--;
        if (this.partyIndex < 0)
        {
            this.partyIndex = this.party.length - 1;
        }
        if (this.partyActive[this.partyIndex] == 0)
        {
            this.prevPartyMember();
            return;
        }
    }

    /**
     * <h3>处理导航按键</h3>
     * 左右键切换队伍成员，上下键移动技能列表游标。
     * 
     * @param event 按键代码
     */
    public final void handleSkillKey(int event)
    {
        // Keys 50 and 56 are ASCII '2' and '8', used as the keypad alternatives to the up and down
        // codes. The cursor wraps within menuItemCount, which drawListPanel sets.
        switch (event)
        {
            case -4:
                // Switching members is only done when initialLevel is 2, and resets the skill
                // cursor because each member has a different list.
                if (GameData.initialLevel == 2)
                {
                    this.nextPartyMember();
                    skillCursor = 0;
                    return;
                }
                break;

            case -3:
                if (GameData.initialLevel == 2)
                {
                    this.prevPartyMember();
                    skillCursor = 0;
                }
                break;

            case -2:
            case 56:
                // The cursor wraps around menuItemCount, the number of rows drawListPanel last
                // drew.
                skillCursor++;
                if (skillCursor > this.menuItemCount - 1)
                {
                    skillCursor = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                skillCursor--;
                if (skillCursor < 0)
                {
                    skillCursor = this.menuItemCount - 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * <h3>处理物品菜单按键</h3>
     * 确认键打开物品详情或使用物品，左右键切换分类或队伍成员，上下键移动物品游标。
     * 
     * @param event 按键代码
     * @return 100=已使用物品，1=按键已被详情框处理，0=其他
     */
    public final int handleItemKey(int event)
    {
        switch (event)
        {
            // -7 only closes an open detail box; 1 tells the caller the key was used for it.
            case -7:
                if (this.menuOpen)
                {
                    this.menuOpen = false;
                    return 1;
                }
                break;
            case -5:
            case 53:
                if (this.menuOpen)
                {
                    // An item paintItemHint found unusable just closes the box.
                    if (!this.canUseItem)
                    {
                        this.menuOpen = false;
                        break;
                    }
                    byte[] itm = (byte[]) this.bag.elementAt(this.selectedItemIndex);
                    // A count below 1 is treated as 1, so the decrement below removes the entry.
                    if (itm[1] < 1) itm[1] = 1;
                    int itemID = itm[0];
                    switch (this.itemTable[itemID][3])
                    {
                        case 0:
                            this.party[this.partyIndex].heal(this.itemTable[itemID][4]);
                            break;
                        case 1:
                            this.party[this.partyIndex].mp += (this.itemTable[itemID][4]);

                            if (this.party[this.partyIndex].mp > this.party[this.partyIndex].maxMp) this.party[this.partyIndex].mp = this.party[this.partyIndex].maxMp;
                            break;
                        case 2: // 武器：先卸下旧装备
                            // Equipping replaces the item in that slot: the old item goes back to
                            // the bag through addItem with count 0, its bonus is taken off, and
                            // the new bonus is applied. Swapping item 23 (weapon, +11) for item 24
                            // (+15) gives a net attack change of +4.
                            if (this.equipment[this.partyIndex][0] >= 0)
                            {
                                this.addItem(this.equipment[this.partyIndex][0], (byte) 0);
                                this.party[this.partyIndex].addAttack(-this.itemTable[this.equipment[this.partyIndex][0]][4]);
                            }
                            this.equipment[this.partyIndex][0] = (byte) itemID;
                            this.party[this.partyIndex].addAttack(this.itemTable[this.equipment[this.partyIndex][0]][4]);
                            break;
                        case 3: // 衣服
                            if (this.equipment[this.partyIndex][1] >= 0)
                            {
                                this.addItem(this.equipment[this.partyIndex][1], (byte) 0);
                                this.party[this.partyIndex].addDefence(-this.itemTable[this.equipment[this.partyIndex][1]][4]);
                            }
                            this.equipment[this.partyIndex][1] = (byte) itemID;
                            this.party[this.partyIndex].addDefence(this.itemTable[this.equipment[this.partyIndex][1]][4]);
                            break;
                        case 4: { // 饰品1
                            if (this.equipment[this.partyIndex][2] >= 0)
                            {
                                this.addItem(this.equipment[this.partyIndex][2], (byte) 0);
                                this.party[this.partyIndex].raiseMaxHp(-this.itemTable[this.equipment[this.partyIndex][2]][4]);
                            }
                            this.equipment[this.partyIndex][2] = (byte) itemID;

                            this.party[this.partyIndex].raiseMaxHp(this.itemTable[this.equipment[this.partyIndex][2]][4]);
                            break;
                        }
                        case 5: { // 饰品2
                            if (this.equipment[this.partyIndex][3] >= 0)
                            {
                                this.addItem(this.equipment[this.partyIndex][3], (byte) 0);
                                this.party[this.partyIndex].raiseMaxMp(-this.itemTable[this.equipment[this.partyIndex][3]][4]);
                            }
                            this.equipment[this.partyIndex][3] = (byte) itemID;
                            this.party[this.partyIndex].raiseMaxMp(this.itemTable[this.equipment[this.partyIndex][3]][4]);
                            break;
                        }
                        default:
                            break;
                    }
                    // The used or equipped item is taken from the bag and a stack reaching 0 is
                    // removed; 100 tells the caller something was used.
                    itm[1]--; // 减少物品数量

                    if (itm[1] < 1)
                    {
                        this.bag.removeElementAt(this.selectedItemIndex);
                    } else
                    {
                        this.bag.setElementAt(itm, this.selectedItemIndex);
                    }
                    this.menuOpen = false;
                    return 100;
                } else
                {
                    // The detail box opens only when the current tab has items, as counted by
                    // drawItemList.
                    if (this.itemCount > 0)
                    {
                        this.menuOpen = true;
                    }
                }
                break;
            case -4:
                if (this.menuOpen)
                {
                    this.nextPartyMember();
                    return 1;
                }
                this.menuCursor++;
                // In battle (initialLevel 1) only tabs 0 and 1, the HP and MP item categories, can
                // be chosen; elsewhere all six. Pressing -4 on tab 1 in battle wraps to tab 0.
                if (GameData.initialLevel == 1)
                {
                    if (this.menuCursor > 1) { this.menuCursor = 0; }
                } else
                {
                    if (this.menuCursor > 5) { this.menuCursor = 0; }
                }
                itemScroll = 0;
                break;
            case -3:
                if (this.menuOpen)
                {
                    this.prevPartyMember();
                    return 1;
                }
                this.menuCursor--;
                if (GameData.initialLevel == 1)
                {
                    if (this.menuCursor < 0) { this.menuCursor = 1; }
                } else
                {
                    if (this.menuCursor < 0) { this.menuCursor = 5; }
                }
                itemScroll = 0;
                break;
            case -2:
            case 56:
                // The row cursor wraps within itemCount, the number of items drawItemList found in
                // the current tab.
                if (!this.menuOpen)
                {
                    this.itemScroll++;
                    if (this.itemScroll >= this.itemCount)
                    {
                        this.itemScroll = 0;
                    }
                }
                break;
            case -1:
            case 50:
                if (!this.menuOpen)
                {
                    this.itemScroll--;
                    if (this.itemScroll < 0)
                    {
                        this.itemScroll = this.itemCount - 1;
                    }
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * <h3>绘制主菜单界面</h3>
     * 按当前页绘制：属性、物品、技能、任务、系统。
     */
    public final void paintMenu(Graphics g)
    {
        g.setColor(0x666666);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x5C4724);
        g.drawRect(0, 0, 239, 319);
        g.setColor(0xC79A4F);
        g.drawRect(1, 1, 237, 317);
        g.setColor(0x985D31);
        g.drawRect(2, 2, 235, 315);
        // The tab strip is drawn first; each page below then draws its own content for partyIndex.
        canvas.drawMenuPanel(g, 284, this.menuTabs, this.menuPage, 1);
        g.setColor(-1);
        if (this.menuPage == 0)
        {
            // Page 0 shows the member's name, equipment and stats; level is stored from 0 and
            // shown plus one.
            g.drawString(roleTitles[this.partyIndex], (240 - g.getFont().stringWidth(roleTitles[this.partyIndex]) >> 1), 10, 0);
            int[][] positionInfo =
            { { 20, 60 }, { 20, 80 }, { 120, 60 }, { 120, 80 } };
            for (int i = 0; i < this.equipment.length; i++)
            {
                g.drawString(this.equipSlotNames[i], positionInfo[i][0], positionInfo[i][1], 0);
                if (this.equipment[this.partyIndex][i] > 0)
                {
                    g.drawString(GameData.itemInfo[this.equipment[this.partyIndex][i]][0],
                            positionInfo[i][0] + 50, positionInfo[i][1], 0);
                }
            }
            for (int i = 0; i < this.statLabels.length; i++)
            {
                g.drawString(this.statLabels[i], 20, 120 + i * 20, 0);
            }
            GameData.drawOutlinedText(g, String.valueOf(this.party[this.partyIndex].level + 1), 0, -1, 130, 120);
            GameData.drawOutlinedText(g, String.valueOf(this.party[this.partyIndex].exp), 0, -1, 130, 140);
            GameData.drawOutlinedText(g, this.party[this.partyIndex].getHp()
                    + "/" + this.party[this.partyIndex].maxHp, 0, -1, 130, 160);
            GameData.drawOutlinedText(g, this.party[this.partyIndex].getMp()
                    + "/" + this.party[this.partyIndex].maxMp, 0, -1, 130, 180);
            GameData.drawOutlinedText(g, String.valueOf(this.party[this.partyIndex].minAttack), 0, -1, 130, 200);
            GameData.drawOutlinedText(g, String.valueOf(this.party[this.partyIndex].maxAttack), 0, -1, 130, 220);
            GameData.drawOutlinedText(g, String.valueOf(this.party[this.partyIndex].defence), 0, -1, 130, 240);
            // 可切换角色时绘制翻页箭头
            if (countActiveRoles() > 1)
            {
                GameData.fillArrow(g, 235, 160, 1, 10, 0xFF00);
                GameData.fillArrow(g, 5, 160, -1, 10, 0xFF00);
            }
        } else if (this.menuPage == 1)
        {
            // Page 1 draws three tab lists: the previous and next tabs shifted three fifths of a
            // button width to either side, then the current tab centred on top. With a 100-pixel
            // button, a is 70 and the side lists start at 10 and 130.
            int a = 240 - this.canvas.buttonBg.getWidth() >> 1;
            int buttonWidth = this.canvas.buttonBg.getWidth() * 3 / 5;
            // 左侧分类
            int tab = this.menuCursor - 1;
            if (tab < 0) tab = this.itemTabs.length - 1;
            // drawItemList sets itemCount and selectedItemIndex on every call; the current tab is
            // drawn last, so the values left behind are its own.
            this.drawItemList(g, tab, this.itemTabs[tab], a - buttonWidth, 20, 20);
            // 右侧分类
            int nextTab = this.menuCursor + 1;
            if (nextTab > this.itemTabs.length - 1) nextTab = 0;
            this.drawItemList(g, nextTab, this.itemTabs[nextTab], a + buttonWidth, 20, 20);
            // 当前分类
            this.drawItemList(g, this.menuCursor, this.itemTabs[this.menuCursor], a, 10, 20);
            // The bounds check covers a selectedItemIndex left past the end after the last of an
            // item was removed.
            if (!this.bag.isEmpty() && this.selectedItemIndex < this.bag.size())
            {
                byte[] selected = (byte[]) this.bag.elementAt(this.selectedItemIndex);
                this.drawDescription(g, this.itemCount, GameData.itemInfo[selected[0]][1], 240);
            }
            g.setClip(0, 0, 240, 320);
            GameData.fillArrow(g, 235, 160, 1, 10, 0xFF00);
            GameData.fillArrow(g, 5, 160, -1, 10, 0xFF00);
            GameData.drawOutlinedText(g, "金钱", 0xFF, -1, 142, 210);
            drawNumber(g, this.numberImage, money, 180, 210);
        } else if (this.menuPage == 2)
        {
            // Member 3 uses member 0's skill list and title.
            int skillIndex;
            if ((skillIndex = this.partyIndex) == 3)
            { skillIndex = 0; }
            // A cursor left over from a longer list is reset to the top.
            if (this.skillCursor >= GameData.skillTable[skillIndex].length)
            {
                this.skillCursor = 0;
            }
            int a = 240 - this.canvas.buttonBg.getWidth() >> 1;

            if (countActiveRoles() > 1)
            {
                GameData.fillArrow(g, 235, 160, 1, 10, 0xFF00);
                GameData.fillArrow(g, 5, 160, -1, 10, 0xFF00);
            }
            this.drawListPanel(g, a, 40, roleTitles[skillIndex], GameData.skillTable[skillIndex],
                    this.skillCursor, 1);
            this.drawDescription(g, this.bag.size(), GameData.skillTable[skillIndex][this.skillCursor][1],
                    240);

        } else if (this.menuPage == 3)
        {
            // Page 3 lists active tasks as a numbered heading with the text below; the n-th active
            // task is labelled n, since line is 2(n - 1) at its heading.
            int line = 0;
            g.setColor(0x00FF00);
            for (int i = 0; i < this.taskStates.length; i++)
            {
                if (this.taskStates[i] > 0)
                {
                    g.drawString("任务" + (line / 2 + line % 2 + 1) + "：",
                            10, 30 + line * 22, 0);
                    line++;
                    // All task texts share one scroll position, so long texts scroll together.
                    drawScrollingText(g, this.taskTexts[i], 30 + line * 22);
                    line++;
                }
            }
        } else if (this.menuPage == 4)
        {
            this.drawOptions(g);
            // A successful save shows the confirmation dialog; otherwise the slot list appears
            // when showSaveDialog is set, with the cursor on GameData.keyState.
            if (this.saved)
            {
                GameData.drawDialog(g, "保存记录成功", 0);
            } else
            {
                if (this.showSaveDialog)
                {
                    int buttonLeft = 240 - this.canvas.buttonBg.getWidth() >> 1;

                    this.drawListPanel(g, buttonLeft, 50, "记录", this.saveSlotLabels,
                            GameData.keyState, 0);
                }
            }
        }
        // The item detail box is drawn over any page while menuOpen is set.
        this.paintItemHint(g);
    }

    /** 绘制一行文本，超出屏幕宽度时左右来回滚动 */
    private void drawScrollingText(Graphics g, String text, int posY)
    {
        int textWidth = g.getFont().stringWidth(text);
        // Text wider than 228 pixels scrolls back and forth one pixel per call between 228 - width
        // and width - 228: a 300-pixel text swings between -72 and 72. The offset and direction
        // are shared fields, so every caller moves the same scroll.
        if (textWidth > 228)
        {
            if (!this.scrollForward)
            {
                this.scrollOffset--;
                if (this.scrollOffset < 228 - textWidth)
                {
                    this.scrollForward = true;
                }
            }
            else
            {
                this.scrollOffset++;
                if (this.scrollOffset > -228 + textWidth)
                {
                    this.scrollForward = false;
                }
            }
            g.drawString(text, this.scrollOffset, posY, 0);
            return;
        }
        g.drawString(text, (240 - textWidth >> 1), posY, 0);
    }

    final void paintItemHint(Graphics g)
    {
        if (!menuOpen) return;

        // canUseItem is cleared every frame and set only after the level and member checks pass.
        // handleItemKey relies on it.
        this.canUseItem = false;
        // With an empty bag there is nothing to describe.
        if (this.bag.size() < 1) return;

        byte[] item = (byte[]) this.bag.elementAt(this.selectedItemIndex);
        GameData.drawDialog(g, GameData.itemInfo[item[0]][0], 1);
        GameData.drawImageClipped(g, this.faceImage, this.partyIndex * 24, 0, 24, 24, 40, 120);
        g.setClip(0, 0, 240, 320);
        // 物品适用角色编号
        int roleType = this.partyIndex + 1;
        // Item column 2 uses member index plus one with member 3 counted as 1, matching
        // roleTitles.
        if (roleType == 4) { roleType = 1; }
        // The required level is stored from 0 like Role.level and shown plus one.
        if (this.itemTable[item[0]][1] > this.party[this.partyIndex].level)
        { // 等级不足
            g.drawString("等级不够", 120, 145, 0);
            g.drawString("需要" + (this.itemTable[item[0]][1] + 1)
                    + "级", 120, 175, 0);
            return;
        }
        if (this.itemTable[item[0]][2] != 0 && this.itemTable[item[0]][2] != roleType)
        { // 角色不符
            g.drawString("角色不符合", 120, 145, 0);
            if (this.itemTable[item[0]][2] - 1 >= 0
                    && this.itemTable[item[0]][2] - 1 < this.itemTable.length)
            {
                g.drawString("适合" + roleTitles[this.itemTable[item[0]][2] - 1],
                        120, 175, 0);
            }
            return;
        }
        // canUseItem becomes true only past both checks; handleItemKey uses it to choose between
        // applying the item and closing the box.
        this.canUseItem = true;
        switch (this.itemTable[item[0]][3])
        {
            case 0:
                g.drawString("生命" + this.party[this.partyIndex].getHp()
                        + "/"
                        + this.party[this.partyIndex].maxHp,
                        40, 160, 0);
                drawStatChange(g, this.itemTable[item[0]][4], 120);
                break;
            case 1:
                g.drawString("内力" + this.party[this.partyIndex].getMp()
                        + "/"
                        + this.party[this.partyIndex].maxMp,
                        40, 160, 0);
                drawStatChange(g, this.itemTable[item[0]][4], 120);
                break;
            case 2:
                g.drawString("攻击力" + this.party[this.partyIndex].minAttack
                        + "~" + this.party[this.partyIndex].maxAttack,
                        40, 160, 0);
                // For equipment the preview shows the difference from what is worn in that slot: a
                // +15 weapon over a worn +11 shows an increase of 4.
                int change = this.itemTable[item[0]][4];
                if (this.equipment[this.partyIndex][0] >= 0)
                {
                    change -= this.itemTable[this.equipment[this.partyIndex][0]][4];
                }
                drawStatChange(g, change, 120);
                break;
            case 3:
                g.drawString("防御力" + this.party[this.partyIndex].defence,
                        40, 160, 0);
                int chg = this.itemTable[item[0]][4];
                if (this.equipment[this.partyIndex][1] >= 0)
                {
                    chg -= this.itemTable[this.equipment[this.partyIndex][1]][4];
                }
                drawStatChange(g, chg, 120);
                break;
            case 4:
                g.drawString("生命上限"
                        + this.party[this.partyIndex].maxHp,
                        40, 160,
                        0);
                int changes = this.itemTable[item[0]][4];
                if (this.equipment[this.partyIndex][2] >= 0)
                {
                    changes -= this.itemTable[this.equipment[this.partyIndex][2]][4];
                }
                drawStatChange(g, changes, 120);
                break;
            case 5:
                g.drawString("内力上限"
                        + this.party[this.partyIndex].maxMp,
                        40, 160,
                        0);
                int chgs = this.itemTable[item[0]][4];
                if (this.equipment[this.partyIndex][3] >= 0)
                {
                    chgs -= this.itemTable[this.equipment[this.partyIndex][3]][4];
                }
                drawStatChange(g, chgs, 120);

                break;
            default:
                break;
        }
    }

    /**
     * Positive changes show in red as an increase; zero and negative ones show in grey with the
     * number's own sign, so -4 reads as 降低-4.
     */
    private static void drawStatChange(Graphics g, int change, int startY)
    {
        if (change > 0)
        {
            GameData.drawOutlinedText(g, "提升" + change, 0xFF0000, -1, 120, 160);
            return;
        }
        GameData.drawOutlinedText(g, "降低" + change, 0xAAAAAA, -1, 120, 160);
    }

    /**
     * Option 0 gets its on or off text from canvas.musicOn; the option at optionCursor is drawn in
     * red, and rows are 30 pixels apart from y 40.
     */
    private void drawOptions(Graphics g)
    {
        for (int i = 0; i < this.optionLabels.length; i++)
        {
            String optionName = this.optionLabels[i];
            if (i == 0)
            {
                if (this.canvas.musicOn == 1)
                {
                    optionName += "开";
                } else
                {
                    optionName += "关";
                }
            }
            if (this.optionCursor == i)
            {
                GameData.drawOutlinedText(g, optionName, 0xFF0000, -1, 90, 40 + i * 30);
            } else
            {
                GameData.drawOutlinedText(g, optionName, 0, -1, 90, 40 + i * 30);
            }
        }
    }

    /**
     * <h3>计算已入队角色数量</h3>
     * 
     * @return 已入队角色数量
     */
    private int countActiveRoles()
    {
        int seltLeft_RightTab = 0;
        for (int i = 0; i < partyActive.length; i++)
        {
            if (this.partyActive[i] == 1)
            {
                seltLeft_RightTab++;
            }
        }
        return seltLeft_RightTab;
    }

    /**
     * 绘制某一类物品的列表面板。
     * 
     * @param type 物品类型
     * @param title 面板标题
     * @param offset 面板X坐标
     * @param posY 面板Y坐标
     * @return 当前游标超出首屏的滚动距离（像素），每个条目20像素
     */
    public final int drawItemList(Graphics g, int type, String title,
            int offset, int posY, int width)
    {
        // The header, item rows and footer are slices of buttonBg at y 0 (21 high), 21 (20 high)
        // and 41 (15 high).
        GameData.drawImageRegion(g, this.canvas.buttonBg, 0, 0, this.canvas.buttonBg.getWidth(), 21, offset,
                posY, 0);
        g.setColor(0x00FF00);
        g.drawString(title, offset + (this.canvas.buttonBg.getWidth() - g.getFont().stringWidth(title)) / 2,
                posY + (21 - g.getFont().getHeight()) / 2, 0);
        posY += 21;
        int scrollDistance = 0;
        int shown = 0;
        boolean hideTop = false;
        int firstShown = 0;
        for (int i = 0; i < this.bag.size(); i++)
        {
            byte[] item = (byte[]) this.bag.elementAt(i);
            // Only items whose category (itemTable column 3) equals the tab index are listed.
            if (type == this.itemTable[item[0]][3])
            {
                // At most seven rows show, and the first shown keeps the cursor within six rows of
                // it: with itemScroll 9, items 0 to 2 are skipped and items 3 to 9 drawn.
                if (this.itemScroll - shown <= 6 && shown - firstShown <= 6)
                {
                    if (!hideTop)
                    {
                        hideTop = true;
                        firstShown = shown;
                    }
                    GameData.drawImageRegion(g, this.canvas.buttonBg, 0, 21, this.canvas.buttonBg.getWidth(),
                            20, offset, posY, 0);
                    int color = -1;
                    // The highlighted row exists only in the current tab, and it records its bag
                    // index for handleItemKey and paintMenu.
                    if (shown == this.itemScroll && this.menuCursor == type)
                    { // 当前条目
                        color = 0xFF0000;
                        this.selectedItemIndex = i;
                    }
                    g.setColor(color);
                    g.drawString(GameData.itemInfo[item[0]][0] + "x" + item[1], offset + (this.canvas.buttonBg.getWidth()
                            - g.getFont().stringWidth(GameData.itemInfo[item[0]][0] + "x" + item[1])) / 2,
                            posY + (20 - g.getFont().getHeight()) / 2, 0);
                    posY += 20;
                }
                shown++;
                if (this.itemScroll > 6)
                {
                    // scrollDistance is 20 pixels for each row the cursor sits past row 6.
                    scrollDistance = 20 * (this.itemScroll - 6);
                }
            }
        }

        GameData.drawImageRegion(g, this.canvas.buttonBg, 0, 41, this.canvas.buttonBg.getWidth(), 15,
                offset, posY, 0);
        // itemCount counts every matching item, not only the rows shown.
        this.itemCount = shown;

        return scrollDistance;
    }

    /**
     * Draws a titled list of rows from column 0 of dataGroups and sets menuItemCount to the number
     * drawn. In mode 1 column 3 is a level and listing stops at the first row above the current
     * member's level, so rows must be sorted by that level.
     */
    final void drawListPanel(Graphics g, int posX, int posY,
            String title, String[][] dataGroups, int cursor, int mode)
    {
        GameData.drawImageRegion(g, this.canvas.buttonBg, 0, 0, this.canvas.buttonBg.getWidth(), 21,
                posX, posY, 0);
        GameData.drawOutlinedText(g, title, 0x00FF00, -1,
                posX + (this.canvas.buttonBg.getWidth() - g.getFont().stringWidth(title)) / 2, posY
                        + (21 - g.getFont().getHeight()) / 2);
        posY += 21;

        // handleSkillKey wraps its cursor on this count.
        this.menuItemCount = 0;
        // mode为1时只列出等级已达到的条目
        for (int i = 0; i < dataGroups.length
                && (mode != 1 || Integer.parseInt(dataGroups[i][3]) <= this.party[this.partyIndex].level); i++)
        {
            this.menuItemCount++;
            GameData.drawImageRegion(g, this.canvas.buttonBg, 0, 21, this.canvas.buttonBg.getWidth(), 20,
                    posX, posY, 0);
            int color = 0;
            if (cursor == i) // 当前条目
            {
                color = 0xFF0000;
            }
            GameData.drawOutlinedText(g, dataGroups[i][0], color, -1,
                    posX + (this.canvas.buttonBg.getWidth() - g.getFont().stringWidth(dataGroups[i][0])) / 2,
                    posY + (20 - g.getFont().getHeight()) / 2);

            posY += 20;
        }

        GameData.drawImageRegion(g, this.canvas.buttonBg, 0, 41, this.canvas.buttonBg.getWidth(), 15,
                posX, posY, 0);
    }

    /**
     * Draws the text at y 240, but only when the list has entries.
     */
    private void drawDescription(Graphics g, int count, String name, int posX)
    {
        if (count > 0)
        {
            g.setClip(0, 0, 240, 320);
            drawScrollingText(g, name, 240);
        }
    }

    /**
     * <h3>绘制商店界面</h3>
     * 买入：列出商店库存及价格；卖出：列出背包物品及数量。
     */
    public final void paintShop(Graphics g)
    {
        g.setColor(0x666666);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x5C4724);
        g.drawRect(0, 0, 239, 319);
        g.setColor(0xC79A4F);
        g.drawRect(1, 1, 237, 317);
        g.setColor(0x985D31);
        g.drawRect(2, 2, 235, 315);
        // selectedItemPrice holds the selected item id, used at the end to pick the description
        // text.
        int selectedItemPrice = 0;
        int items;
        int lineOffset;
        if (!this.sellMode)
        {
            GameData.drawBorderedText(g, "买入", 0, 0xFFFFFF, 105, 5);
            lineOffset = 0;
            // The shop shows pages of 8 whose first index is shopCursor rounded down to a multiple
            // of 8, so cursor 10 shows entries 8 to 15. Buying lists prices from itemTable column
            // 0; selling lists bag counts.
            for (items = this.shopCursor / 8 << 3; items < (this.shopCursor / 8 << 3) + 8
                    && items < this.shopStock[this.shopCategory].length; items++)
            {
                drawNumber(g, this.numberImage,
                        this.itemTable[this.shopStock[this.shopCategory][items]][0],
                        140, 50 + 28 * lineOffset - 8);
                g.setClip(0, 0, 240, 320);
                GameData.drawBorderedText(g, GameData.itemInfo[this.shopStock[this.shopCategory][items]][0], 0,
                        0xFFFFFF, 57, 40 + lineOffset * 28);
                lineOffset++;
            }

            // For buying, the stock entry under the cursor is the item id.
            selectedItemPrice = this.shopStock[this.shopCategory][this.shopCursor];
        }
        else
        {
            GameData.drawBorderedText(g, "卖出", 0, 0xFFFFFF, 105, 5);
            lineOffset = 0;
            for (items = this.shopCursor / 8 << 3; items < (this.shopCursor / 8 << 3) + 8
                    && items < this.bag.size(); items++)
            {
                byte[] item = (byte[]) this.bag.elementAt(items);
                // For selling, the bag entry under the cursor gives the id.
                if (items == this.shopCursor) selectedItemPrice = item[0];
                drawNumber(g, this.numberImage, item[1], 140, 50 + 28 * lineOffset - 8);
                g.setClip(0, 0, 240, 320);
                GameData.drawBorderedText(g, GameData.itemInfo[item[0]][0], 0, 0xFFFFFF, 57,
                        40 + lineOffset * 28);
                lineOffset++;
            }
        }
        g.setClip(0, 0, 240, 320);
        GameData.drawBorderedText(g, "切换买卖", 0, 0xFFFFFF, 5, 301);
        if (this.sellMode && this.bag.size() <= 0)
        {
            GameData.drawBorderedText(g, "无可卖物品", 0, 0xFFFFFF, 57, 68);
        }
        else
        {
            // 绘制游标
            g.setColor(0xFF0000);
            // The cursor box sits on the cursor's row within the page: cursor 10 is row 2, drawn
            // at y 40 + 56 - 6 = 90.
            g.drawRect(47, 40 + this.shopCursor * 28
                    - (this.shopCursor / 8 << 3) * 28 - 6,
                    126, 28);
            drawScrollingText(g, GameData.itemInfo[selectedItemPrice][1], 320 - GameData.lineHeight - 10);
        }

        GameData.drawBorderedText(g, "银两" + money, 0xFF00, 0xFFFFFF, 20, 320 - (GameData.lineHeight << 1) - 15);
        this.drawHintIfVisible(g);
    }

    /**
     * Returns the active party members in member order for BattleScreen. It also loads the button
     * image used by the battle lists, moves partyIndex off an inactive member and resets
     * menuCursor to the first item tab.
     */
    private Role[] collectActiveRoles()
    {
        if (this.canvas.buttonBg == null)
        {
            this.canvas.buttonBg = GameData.loadImage("jnlbk");
        }
        int count = 0;
        for (int i = 0; i < this.partyActive.length; i++)
        {
            if (this.partyActive[i] == 1) count++;
        }
        Role[] list = new Role[count];
        int index = 0;
        for (int i = 0; i < this.party.length; i++)
        {
            if (this.partyActive[i] != 1) continue;
            list[index] = this.party[i];
            index++;
        }
        if (this.partyActive[this.partyIndex] == 0)
        {
            this.nextPartyMember();
        }
        this.menuCursor = 0;
        return list;
    }

    /**
     * Builds a scripted battle of enemyCount enemies. A param1 of -100 makes every enemy a copy of
     * party member 3 with fixed stats and marks a boss battle; otherwise enemy 0 copies
     * mapRoles[param1], enemy 1 param2, enemy 2 param3, and any further enemy param1 again.
     */
    private void startBattle(int enemyCount, int param1, int param2, int param3)
    {
        GameData.initialLevel = 1;
        Role[] enemies = new Role[enemyCount];
        for (int i = 0; i < enemies.length; i++)
        {
            enemies[i] = new Role(this);
            int targetIndex = param1;
            if (param1 == -100)
            {
                bossBattle = true;
                enemies[i].copyFrom(this.party[3], 5, 5, 0);
                enemies[i].setStats(380, 0, GameData.levelExpTable[enemies[i].level][1], 29, 49,
                        (short) 0, (short) 0, (short) 0, (short) 0);
            } else
            {
                bossBattle = false;
                if (i == 1)
                {
                    targetIndex = param2;
                } else if (i == 2)
                {
                    targetIndex = param3;
                }
                enemies[i].copyFrom(mapRoles[targetIndex], 5, 5, 0);
                int levelIdx = this.enemyLevelIndex();
                // A source role of kind 15 gets fixed stats; others get the levelExpTable row from
                // enemyLevelIndex scaled: column 0 times 4, then 0, column 1 doubled, column 1
                // tripled and column 2. A row {50, 8, 3} gives 200, 0, 16, 24 and 3.
                if (mapRoles[targetIndex].kind == 15)
                {
                    enemies[i].setStats(1200, 0, GameData.levelExpTable[enemies[i].level][1], 54, 99,
                            (short) 0, (short) 0, (short) 0, (short) 0);
                } else
                {
                    enemies[i].setStats(GameData.levelExpTable[levelIdx][0] << 2, 0,
                            GameData.levelExpTable[levelIdx][1] << 1,
                            GameData.levelExpTable[levelIdx][1] * 3,
                            GameData.levelExpTable[levelIdx][2],
                            (short) 0, (short) 0, (short) 0, (short) 0);
                }
                int kindIndex = mapRoles[targetIndex].kind - 1;
                // An out-of-range kind, such as 110, falls back to enemyCooldowns[0], as in
                // moveRole.
                if (kindIndex < 0 || kindIndex >= GameData.enemyCooldowns.length) kindIndex = 0;
                enemies[i].cooldown = GameData.enemyCooldowns[kindIndex];
            }
        }
        // As in moveRole, the hero's cell is cleared for the battle, and battleStarted makes
        // endBattle look for a follow-up trigger.
        Role[] activeRoles = this.collectActiveRoles();
        this.removeRole(this.heroIndex);
        this.battle = new BattleScreen(this, enemies, activeRoles, partyLeader);
        this.battleStarted = true;

        this.canvas.playMusic(0);
    }

    /**
     * Enemies scale to the higher level of members 0 and 3, capped at the table's last row: levels
     * 7 and 2 with a five-row table give index 4.
     */
    private int enemyLevelIndex()
    {
        int levelIdx = this.party[0].level > this.party[3].level ? this.party[0].level : this.party[3].level;
        if (levelIdx >= GameData.levelExpTable.length)
        {
            levelIdx = GameData.levelExpTable.length - 1;
        }
        return levelIdx;
    }

    /**
     * <h3>战斗结束处理</h3>
     * 释放战斗资源，恢复主角位置，阵亡队员恢复1点生命，恢复地图音乐；
     * 脚本触发的战斗结束后重新检查触发器。
     */
    final void endBattle()
    {
        this.battle.background = null;
        this.faceImage = null;
        // The battle's player member returns to the position saved when the battle began, and the
        // hero's cell is marked again.
        this.party[this.battle.playerIndex].posX = this.battle.savedPos[0];
        this.party[this.battle.playerIndex].posY = this.battle.savedPos[1];
        GameData.initialLevel = 0;
        this.placeRole(this.heroIndex);
        for (int i = 0; i < this.party.length; i++)
        {
            // Active members left at 0 HP or less come back with 1.
            if (this.partyActive[i] == 1 && this.party[i].hp < 1) this.party[i].hp = 1;
        }
        this.battle = null;
        // The shared button image is dropped; collectActiveRoles loads it again for the next
        // battle.
        this.canvas.buttonBg = null;
        this.canvas.playMusic(GameData.mapMusic[this.sceneIndex]);
        // After a scripted battle every b header is parsed again and the first trigger whose
        // variable now matches is run.
        if (this.battleStarted)
        {
            this.battleStarted = false;

            for (int i = 0; i < this.triggerScripts.length; i++)
            {
                if (this.triggerScripts[i].substring(0, 1).equals("b"))
                {
                    if (this.triggerScripts[i].length() > 15)
                    {
                        this.parseTriggerParams(i, this.triggerScripts[i].substring(0, 15));
                    } else
                    {
                        this.parseTriggerParams(i, this.triggerScripts[i]);
                    }
                }
            }
            for (int i = 0; i < this.triggerScripts.length; i++)
            {
                if (this.runTrigger(i))
                {
                    return;
                }
            }
        }
    }
}
