/*
 * Holds shared static game data and drawing helpers for a MIDP canvas that the code treats as 240
 * by 320 pixels. Text tables, stat tables and map lists are plain arrays read by index. The font
 * metrics below are computed once when the class loads, in declaration order. Each drawing helper
 * takes a Graphics and changes its color, and the image and dialog helpers also change its clip;
 * those changes stay in place for the caller. randomInt draws from one shared Random, and
 * rectsOverlap is a pure box test with no state.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {
    /**
     * Single generator behind every randomInt call, built once at class load with the unseeded
     * Random constructor.
     */
    private static Random rng = new Random();

    /**
     * One row of key-help strings. The first entry is a heading, and each later entry pairs a key
     * with its action, ready to be drawn line by line.
     */
    public static final String[][] keyHints = {
            { "按键：", "左软键：确定", "右软键：返回", "中间键：攻击", "上键/2键：向上", "下键/4键：向下",
                    "左键/6键：向左", "右键/8键：向右", "0键：声音开关" }
    };

    /**
     * Each row is {item name, effect text}. The effect strings are display text only, and nothing
     * in this class parses or applies them, so changing a number here changes what is shown, not a
     * stat.
     */
    public static final String[][] itemInfo = {
            { "金创粉", "生命回复10" }, { "金创丸", "生命回复50" }, { "金创粒", "生命回复100" }, { "金创丹", "生命回复200" },
            { "大还粉", "内力回复10" }, { "大还丸", "内力回复30" }, { "大还粒", "内力回复60" }, { "大还丹", "内力回复100" },

            { "金锁片", "生命上限+54" }, { "铁指环", "生命上限+65" }, { "铜指环", "生命上限+76" }, { "银指环", "生命上限+87" },
            { "钢指环", "生命上限+98" }, { "玉指环", "生命上限+109" }, { "金指环", "生命上限+120" },

            { "玉珮", "内力上限+31" }, { "明珠挂饰", "内力上限+36" }, { "夜明珠", "内力上限+41" }, { "葫芦挂饰", "内力上限+46" },
            { "铜佩饰", "内力上限+51" }, { "银佩饰", "内力上限+56" }, { "金佩饰", "内力上限+61" },

            { "木棍", "攻击力+3" }, { "铁棍", "攻击力+11" }, { "铜棍", "攻击力+15" }, { "齐眉棍", "攻击力+19" },

            { "小刀", "攻击力+3" }, { "钢刀", "攻击力+11" }, { "娥眉刺", "攻击力+15" }, { "钢刺", "攻击力+19" },

            { "採药刀", "攻击力+3" }, { "长剑", "攻击力+11" }, { "雨桐剑", "攻击力+15" }, { "光晴剑", "攻击力+19" },

            { "僧衣", "防御力+2" }, { "布衣", "防御力+3" }, { "藤甲", "防御力+4" }, { "铁甲", "防御力+5" },

            { "长衫", "防御力+5" }, { "罗衫", "防御力+8" }, { "青布衫", "防御力+11" }, { "锦衣衫", "防御力+14" },

            { "短衣", "防御力+3" }, { "皮衣", "防御力+5" }, { "护心甲", "防御力+6" }, { "铜心甲", "防御力+8" },

            { "金线草", "任务物品" },
            { "金丹", "复活并恢复生命100" }
    };

    /**
     * Four groups of skill rows, each row holding six strings: a name, a description, formula
     * text, then three numeric fields stored as strings. The fourth group repeats the first
     * group's rows entry for entry, so an edit to one group does not carry over to the other. The
     * field is not final, so the whole table can be replaced at run time.
     */
    public static String[][][] skillTable = {
            {
                    { "金刚伏魔", "全体普通攻击", "等级对应攻击力randem值+武器攻击力", "0", "7", "0" },
                    { "大力金刚", "单体二连击", "(等级对应攻击力randem值+武器攻击力)*1.5", "3", "12", "1" },
                    { "捨身饲虎", "\t指定守护一名对象一回合", "守护回合无法动作", "20", "17", "2" },
                    { "狮子吼功", "\t机率单体麻痺一回合\t", "", "25", "22", "1" },
                    { "韦驮之怒", "\t解除晕眩状态", "", "30", "27", "1" },
                    { "金刚之壁", "\t进行自我防御", "防御力*1.2", "35", "32", "0" },
                    { "迴光返照", "\t血量低于总量10%时进行爆击", "100+等级对应攻击力+武器攻击力", "40", "37", "0" } },
            {
                    { "落英缤纷", "吸取敌人血量回复自身血量", "固定伤敌100，获取200血量", "0", "32", "1" },
                    { "天雷术", "单体法术伤害攻击", "20+等级对应攻击力randem值+武器攻击力", "4", "36", "1" },
                    { "回魂迷香", "解除中毒状态", "", "33", "40", "2" },
                    { "万雷术", "全体法术伤害攻击\t", "50+等级对应攻击力randem值+武器攻击力", "6", "44", "0" },
                    { "晴天怒雷", "解除麻痺状态", "", "43", "48", "2" },
                    { "魂魄操纵", "使敌人受伤并且暂停一回合", "100+等级对应攻击力randem值+武器攻击力", "\t48", "52", "1" }, },
            {
                    { "妙手回春", "单体补血50", "", "0", "16", "2" },
                    { "普渡慈航", "单体复活术，复活对象hp、mp恢复10%", "", "4", "18", "2" },
                    { "慈心仁术", "全体补血80", "", "5", "22", "0" },
                    { "毒粉飞散", "使敌人溷乱一回合", "", "6", "26", "1" },
                    { "两仪护劲", "单体补血150", "", "44", "30", "2" },
                    { "四象守护", "全体补血180", "", "48", "34", "0" }, },
            {
                    { "金刚伏魔", "全体普通攻击", "等级对应攻击力randem值+武器攻击力", "0", "7", "0"},
                    { "大力金刚", "单体二连击", "(等级对应攻击力randem值+武器攻击力)*1.5", "3", "12", "1"},
                    { "捨身饲虎", "\t指定守护一名对象一回合","守护回合无法动作" ,"20", "17", "2"},
                    { "狮子吼功", "\t机率单体麻痺一回合\t", "", "25", "22", "1"},
                    { "韦驮之怒", "\t解除晕眩状态", "", "30", "27","1"},
                    { "金刚之壁", "\t进行自我防御", "防御力*1.2", "35", "32", "0"},
                    { "迴光返照", "\t血量低于总量10%时进行爆击", "100+等级对应攻击力+武器攻击力", "40", "37", "0"}, },
    };

    // Unused lookup arrays kept as they were built at class initialization
    static {
        String[] targetNames = { "敌单体", "敌全体", "友单体", "友全体", "自身", "", "", "" };
        String[] credits = { "开发商：", "示例工作室" };
        byte[] keyWeights = { 6, 6, 3, 6 };
        String[] statusText = { "毒", "冻", "定", "燃" };
    }

    public static long playStartTime;
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size. Every metric
     * below comes from this font, so it must stay declared above them.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    /**
     * Precedence runs the division, then the shift, then the subtraction: with a glyph width of
     * 12, 240 / 12 = 20, 20 << 1 = 40, and 40 - 2 = 38. It reads font.charWidth directly, since
     * the charWidth field below is still 0 when this line runs (static fields initialize in
     * textual order).
     */
    public static int charsPerRow = (240 / font.charWidth('我') << 1) - 2;
    public static int charWidth = font.charWidth('我');
    /**
     * One pixel is added to the font height to separate lines. drawSoftKeys places its labels
     * lineHeight pixels above the 320-pixel bottom edge.
     */
    public static int lineHeight = font.getHeight() + 1;

    public static byte state;
    public static int direction = -1;
    /**
     * Copies charWidth, which is already set because it is declared above. Moving this line higher
     * would leave cellWidth at 0.
     */
    public static int cellWidth = charWidth;

    /**
     * Fifty rows of three values. The middle column rises by 1 from 5 to 54 and the last column by
     * 2 from 1 to 99. The first column rises in uneven steps, so its entries cannot be derived
     * from a single formula.
     */
    public static final short[][] levelExpTable = { 
            { 6, 5, 1 }, { 10, 6, 3 }, { 14, 7, 5 }, { 18, 8, 7 }, { 22, 9, 9 }, { 26, 10, 11 },
            { 30, 11, 13 }, { 34, 12, 15 }, { 38, 13, 17 }, { 42, 14, 19 }, { 46, 15, 21 }, { 50, 16, 23 }, { 54, 17, 25 },
            { 58, 18, 27 }, { 62, 19, 29 }, { 66, 20, 31 }, { 70, 21, 33 }, { 74, 22, 35 }, { 78, 23, 37 }, { 294, 24, 39 }, 
            { 308, 25, 41 }, { 322, 26, 43 }, { 336, 27, 45 }, { 350, 28, 47 }, { 364, 29, 49 }, { 378, 30, 51 }, { 392, 31, 53 }, 
            { 406, 32, 55 }, { 420, 33, 57 }, { 618, 34, 59 }, { 638, 35, 61 }, { 658, 36, 63 },{ 678, 37, 65 }, { 701, 38, 67 }, 
            { 713, 39, 69 }, { 733, 40, 71 }, { 753, 41, 73 }, { 773, 42, 75 }, { 793, 43, 77 }, { 813, 44, 79 }, { 833, 45, 81 }, 
            { 853, 46, 83 }, { 873, 47, 85 }, { 893, 48, 87 }, { 913, 49, 89 }, { 933, 50, 91 }, { 953, 51, 93 }, { 973, 52, 95 }, 
            { 993, 53, 97 }, { 1013, 54, 99 } 
    };
    /**
     * Both arrays are not final, so their contents can change at run time. Every enemy entry
     * starts at 5.
     */
    public static int[] memberCooldowns = { 4, 3, 4, 4 };
    public static int[] enemyCooldowns = { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    /**
     * Fifty-nine ascending values. From 148 onward, each entry is 28 more than the one before
     * (148, 176, 204, ...), while the steps before 148 vary.
     */
    public static final int[] expThresholds = { 20, 36, 56, 80, 92, 116, 136, 148, 176, 204, 232, 260, 288, 316, 344, 372, 400, 428, 456, 484, 512, 540, 568, 596, 624, 652, 680, 708, 736, 764, 792, 820, 848, 876, 904, 932, 960, 988, 1016, 1044, 1072, 1100, 1128, 1156, 1184, 1212, 1240, 1268, 1296, 1324, 1352, 1380, 1408, 1436, 1464, 1492, 1520, 1548, 1576 };
    /**
     * Three tables of sixty rows with five columns, and in each table every column grows by a
     * fixed step per row. In the first table, row i is {252 + 21i, 75 + 5i, 1 + i, 3 + 4i, 21 +
     * 7i}, so row 59 is {1491, 370, 60, 239, 434}. The second table starts at {132, 112, 3, 8, 9}
     * and steps by 11, 12, 4, 5, 2. The third starts at {180, 98, 2, 5, 14} and steps by 15, 8, 2,
     * 3, 4.
     */
    public static final int[][][] growthTable = {
            { { 252, 75, 1, 3, 21 }, { 273, 80, 2, 7, 28 }, { 294, 85, 3, 11, 35 }, { 315, 90, 4, 15, 42 }, { 336, 95, 5, 19, 49 }, { 357, 100, 6, 23, 56 }, { 378, 105, 7, 27, 63 }, { 399, 110, 8, 31, 70 }, { 420, 115, 9, 35, 77 }, { 441, 120, 10, 39, 84 }, { 462, 125, 11, 43, 91 }, { 483, 130, 12, 47, 98 }, { 504, 135, 13, 51, 105 }, { 525, 140, 14, 55, 112 }, { 546, 145, 15, 59, 119 }, { 567, 150, 16, 63, 126 }, { 588, 155, 17, 67, 133 }, { 609, 160, 18, 71, 140 }, { 630, 165, 19, 75, 147 }, { 651, 170, 20, 79, 154 }, { 672, 175, 21, 83, 161 }, { 693, 180, 22, 87, 168 }, { 714, 185, 23, 91, 175 }, { 735, 190, 24, 95, 182 }, { 756, 195, 25, 99, 189 }, { 777, 200, 26, 103, 196 }, { 798, 205, 27, 107, 203 }, { 819, 210, 28, 111, 210 }, { 840, 215, 29, 115, 217 }, { 861, 220, 30, 119, 224 }, { 882, 225, 31, 123, 231 }, { 903, 230, 32, 127, 238 }, { 924, 235, 33, 131, 245 }, { 945, 240, 34, 135, 252 }, { 966, 245, 35, 139, 259 }, { 987, 250, 36, 143, 266 }, { 1008, 255, 37, 147, 273 }, { 1029, 260, 38, 151, 280 }, { 1050, 265, 39, 155, 287 }, { 1071, 270, 40, 159, 294 }, { 1092, 275, 41, 163, 301 }, { 1113, 280, 42, 167, 308 }, { 1134, 285, 43, 171, 315 }, { 1155, 290, 44, 175, 322 }, { 1176, 295, 45, 179, 329 }, { 1197, 300, 46, 183, 336 }, { 1218, 305, 47, 187, 343 }, { 1239, 310, 48, 191, 350 }, { 1260, 315, 49, 195, 357 }, { 1281, 320, 50, 199, 364 }, { 1302, 325, 51, 203, 371 }, { 1323, 330, 52, 207, 378 }, { 1344, 335, 53, 211, 385 }, { 1365, 340, 54, 215, 392 }, { 1386, 345, 55, 219, 399 }, { 1407, 350, 56, 223, 406 }, { 1428, 355, 57, 227, 413 }, { 1449, 360, 58, 231, 420 }, { 1470, 365, 59, 235, 427 }, { 1491, 370, 60, 239, 434 } },
            { { 132, 112, 3, 8, 9 }, { 143, 124, 7, 13, 11 }, { 154, 136, 11, 18, 13 }, { 165, 148, 15, 23, 15 }, { 176, 160, 19, 28, 17 }, { 187, 172, 23, 33, 19 }, { 198, 184, 27, 38, 21 }, { 209, 196, 31, 43, 23 }, { 220, 208, 35, 48, 25 }, { 231, 220, 39, 53, 27 }, { 242, 232, 43, 58, 29 }, { 253, 244, 47, 63, 31 }, { 264, 256, 51, 68, 33 }, { 275, 268, 55, 73, 35 }, { 286, 280, 59, 78, 37 }, { 297, 292, 63, 83, 39 }, { 308, 304, 67, 88, 41 }, { 319, 316, 71, 93, 43 }, { 330, 328, 75, 98, 45 }, { 341, 340, 79, 103, 47 }, { 352, 352, 83, 108, 49 }, { 363, 364, 87, 113, 51 }, { 374, 376, 91, 118, 53 }, { 385, 388, 95, 123, 55 }, { 396, 400, 99, 128, 57 }, { 407, 412, 103, 133, 59 }, { 418, 424, 107, 138, 61 }, { 429, 436, 111, 143, 63 }, { 440, 448, 115, 148, 65 }, { 451, 460, 119, 153, 67 }, { 462, 472, 123, 158, 69 }, { 473, 484, 127, 163, 71 }, { 484, 496, 131, 168, 73 }, { 495, 508, 135, 173, 75 }, { 506, 520, 139, 178, 77 }, { 517, 532, 143, 183, 79 }, { 528, 544, 147, 188, 81 }, { 539, 556, 151, 193, 83 }, { 550, 568, 155, 198, 85 }, { 561, 580, 159, 203, 87 }, { 572, 592, 163, 208, 89 }, { 583, 604, 167, 213, 91 }, { 594, 616, 171, 218, 93 }, { 605, 628, 175, 223, 95 }, { 616, 640, 179, 228, 97 }, { 627, 652, 183, 233, 99 }, { 638, 664, 187, 238, 101 }, { 649, 676, 191, 243, 103 }, { 660, 688, 195, 248, 105 }, { 671, 700, 199, 253, 107 }, { 682, 712, 203, 258, 109 }, { 693, 724, 207, 263, 111 }, { 704, 736, 211, 268, 113 }, { 715, 748, 215, 273, 115 }, { 726, 760, 219, 278, 117 }, { 737, 772, 223, 283, 119 }, { 748, 784, 227, 288, 121 }, { 759, 796, 231, 293, 123 }, { 770, 808, 235, 298, 125 }, { 781, 820, 239, 303, 127 } },
            { { 180, 98, 2, 5, 14 }, { 195, 106, 4, 8, 18 }, { 210, 114, 6, 11, 22 }, { 225, 122, 8, 14, 26 }, { 240, 130, 10, 17, 30 }, { 255, 138, 12, 20, 34 }, { 270, 146, 14, 23, 38 }, { 285, 154, 16, 26, 42 }, { 300, 162, 18, 29, 46 }, { 315, 170, 20, 32, 50 }, { 330, 178, 22, 35, 54 }, { 345, 186, 24, 38, 58 }, { 360, 194, 26, 41, 62 }, { 375, 202, 28, 44, 66 }, { 390, 210, 30, 47, 70 }, { 405, 218, 32, 50, 74 }, { 420, 226, 34, 53, 78 }, { 435, 234, 36, 56, 82 }, { 450, 242, 38, 59, 86 }, { 465, 250, 40, 62, 90 }, { 480, 258, 42, 65, 94 }, { 495, 266, 44, 68, 98 }, { 510, 274, 46, 71, 102 }, { 525, 282, 48, 74, 106 }, { 540, 290, 50, 77, 110 }, { 555, 298, 52, 80, 114 }, { 570, 306, 54, 83, 118 }, { 585, 314, 56, 86, 122 }, { 600, 322, 58, 89, 126 }, { 615, 330, 60, 92, 130 }, { 630, 338, 62, 95, 134 }, { 645, 346, 64, 98, 138 }, { 660, 354, 66, 101, 142 }, { 675, 362, 68, 104, 146 }, { 690, 370, 70, 107, 150 }, { 705, 378, 72, 110, 154 }, { 720, 386, 74, 113, 158 }, { 735, 394, 76, 116, 162 }, { 750, 402, 78, 119, 166 }, { 765, 410, 80, 122, 170 }, { 780, 418, 82, 125, 174 }, { 795, 426, 84, 128, 178 }, { 810, 434, 86, 131, 182 }, { 825, 442, 88, 134, 186 }, { 840, 450, 90, 137, 190 }, { 855, 458, 92, 140, 194 }, { 870, 466, 94, 143, 198 }, { 885, 474, 96, 146, 202 }, { 900, 482, 98, 149, 206 }, { 915, 490, 100, 152, 210 }, { 930, 498, 102, 155, 214 }, { 945, 506, 104, 158, 218 }, { 960, 514, 106, 161, 222 }, { 975, 522, 108, 164, 226 }, { 990, 530, 110, 167, 230 }, { 1005, 538, 112, 170, 234 }, { 1020, 546, 114, 173, 238 }, { 1035, 554, 116, 176, 242 }, { 1050, 562, 118, 179, 246 }, { 1065, 570, 120, 182, 250 } }
    };
    /**
     * mapIds and mapNames both hold 34 entries, so one index selects an id and a name at once.
     * Adding to one array without the other shifts every later pairing.
     */
    public static final String[] mapIds = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "15_1", "16_1", "16_2", "16_3", "16_4", "16_5", "13_1", "20_1", "19_1", "19_2", "19_3", "19_4" };
    public static final String[] mapNames = { "少林寺", "后山", "少室山", "3", "4", "山下村庄", "野猪林", "清流溪涧", "8", "9", "古家庄", "废弃庙宇", "瞎子岭", "临予镇", "临予镇西郊", "百草坡", "兮江县", "兮江道", "长安西郊", "长安东城", "长安西城", "古家堡", "草药谷", "16_1", "16_2", "16_3", "16_4", "16_5", "13_1", "古家堡", "国师府后花园", "19_2", "19_3", "国师府" };
    /**
     * Declaring the array final only fixes the reference, so its byte entries can still be
     * changed.
     */
    public static final byte[] mapMusic = { 1, 2, 5, 2, 1, 3, 5, 3, 4, 4, 4, 5, 3, 3, 5, 4, 4, 5, 5, 6, 6, 3, 5, 4, 4, 4, 4, 4, 3, 3, 5, 5, 4, 4, 5, 3, 3, 3, 3 };

    public static boolean flag = false;
    public static byte keyState;
    public static byte[] buffer = new byte[2];
    /**
     * buffer2, timestamps and counters take their length from buffer, so resizing buffer resizes
     * all four together. They must stay declared below buffer, because Java rejects a forward
     * reference in a static initializer.
     */
    public static byte[] buffer2 = new byte[buffer.length];
    public static long[] timestamps = new long[buffer.length];
    public static short[] counters = new short[buffer.length];
    public static int initialLevel = 7;
    private static int unusedFlag = 0;

    /**
     * Colors are 0xRRGGBB ints, as Graphics.setColor(int) expects. They are not final, so
     * reassigning one changes every later draw that reads it.
     */
    public static int colorRed = 0xFF0000;
    public static int colorGreen = 0x00FF00;
    public static int colorBackground  = 0xEFE70C;
    public static int colorBlue  = 0x0000FF;
    public static int colorWhite  = 0xFFFFFF;
    public static int colorBlack  = 0x000000;

    /**
     * nextInt() % n lies between -(n - 1) and n - 1, and Math.abs folds that into 0..n - 1 before
     * min is added. For min 3 and max 5, n is 3, so remainders -2..2 become 0..2, giving 3..5
     * inclusive. If max - min + 1 is 0, the modulo throws ArithmeticException.
     */
    public static int randomInt(int min, int max) {
        return Math.abs(rng.nextInt() % (max - min + 1)) + min;
    }

    /**
     * Draws the text four times in outlineColor, shifted one pixel right, left, down and up, then
     * once in fillColor at (x, y), giving a one-pixel outline. MIDP treats anchor 0 as top-left,
     * so (x, y) is the text's top-left corner.
     */
    public static void drawOutlinedText(Graphics g, String text, int fillColor, int outlineColor, int x, int y) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x, y + 1, 0);
        g.drawString(text, x, y - 1, 0);
        g.setColor(fillColor);
        g.drawString(text, x, y, 0);
    }
    
    /**
     * Performs the same five draws as drawOutlinedText. Changes here show up in the soft-key
     * labels, which call this method.
     */
    public static void drawBorderedText(Graphics g, String text, int fillColor, int outlineColor, int x, int y) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x, y + 1, 0);
        g.drawString(text, x, y - 1, 0);
        g.setColor(fillColor);
        g.drawString(text, x, y, 0);
    }
    
    /**
     * Fills a triangle whose tip is (x, y) and whose base is the vertical segment at x - dir *
     * size, from y - size to y + size. With dir 1 it points right and with dir -1 it points left.
     * For x 100, y 50, dir 1 and size 4, the corners are (100, 50), (96, 46) and (96, 54), and dir
     * 0 collapses the triangle to a line.
     */
    public static void fillArrow(Graphics g, int x, int y, int dir, int size, int color) {
        g.setColor(color);
        g.fillTriangle(x, y, x - dir * size, y - size, x - dir * size, y + size);
    }
    
    /**
     * leftText may be null to skip the left label, but rightText is always measured, so it must
     * not be null. The left label starts 5 pixels from the left edge, and the right label ends 5
     * pixels from the right edge, measured with the Graphics' current font. Both labels get a
     * black outline (color 0).
     */
    public static void drawSoftKeys(Graphics g, String leftText, String rightText) {
        if (leftText != null) {
            drawBorderedText(g, leftText, colorWhite, 0, 5, 320 - lineHeight);
        }
        drawBorderedText(g, rightText, colorWhite, 0, 240 - g.getFont().stringWidth(rightText) - 5, 320 - lineHeight);
    }
    
    public static void drawCenteredText(Graphics g, String text, int fillGrayScale, int yOffset, int y) {
        // Subtraction binds tighter than the shift, so x is (240 - width) >> 1; a 100-pixel string
        // starts at 70.
        int x = 240 - g.getFont().stringWidth(text) >> 1;
        g.setColor(0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x, y + 1, 0);
        g.drawString(text, x, y - 1, 0);
        // The outline is black (0), and setColor(-1) keeps only the low 24 bits, giving a white
        // fill.
        g.setColor(-1);
        g.drawString(text, x, y, 0);
    }
    
    /**
     * Resets the clip to the whole 240 by 320 screen first, so a clip left by an earlier image
     * draw cannot cut off the box. Type 2 draws a 64-pixel-high box at y 15, and any other type
     * uses a 106-pixel box at y 107. Type 0 puts the text at y 160, while other types put it on
     * the box's top edge. The text is black outlined in white and centered using the static font's
     * width rather than the Graphics' font. Returns the box top.
     */
    public static int drawDialog(Graphics g, String text, int dialogType) {
        g.setClip(0, 0, 240, 320);
        g.setColor(255, 235, 174);
        int dialogHeight = 106;
        int dialogY = 107;
        if (dialogType == 2) {
            dialogHeight = 64;
            dialogY = 15;
        }
        g.fillRoundRect(15, dialogY, 210, dialogHeight, 10, 10);
        g.setColor(149, 116, 17);
        g.drawRoundRect(15, dialogY, 210, dialogHeight, 10, 10);
        if (dialogType == 0) {
            drawOutlinedText(g, text, 0, colorWhite, 240 - font.stringWidth(text) >> 1, 160);
        } else {
            drawOutlinedText(g, text, 0, colorWhite, 240 - font.stringWidth(text) >> 1, dialogY);
        }
        return dialogY;
    }
    
    /**
     * Builds "/res/" + name and appends ".png" unless name already ends with "png" (the check has
     * no dot). On IOException it prints the stack trace and returns null, so a caller can receive
     * null.
     */
    public static Image loadImage(String name) {
        Image image = null;
        try {
            if (name.endsWith("png")) {
                image = Image.createImage(new StringBuffer().append("/res/").append(name).toString());
            } else {
                image = Image.createImage(new StringBuffer().append("/res/").append(name).append(".png").toString());
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return image;
    }
    
    /**
     * The clip limits drawing to a clipW by clipH box at the destination. The whole image is
     * shifted so that its pixel (imgX, imgY) lands on (destX, destY), which copies one region of
     * the image. The clip stays set after return.
     */
    public static void drawImageClipped(Graphics g, Image image, int imgX, int imgY, int clipW, int clipH, int destX, int destY) {
        g.setClip(destX, destY, clipW, clipH);
        g.drawImage(image, destX - imgX, destY - imgY, 0);
    }
    
    /**
     * Only a negative imgX is clamped to 0, and imgY is passed through unchanged. Transform 0
     * draws the shifted whole image under the clip, as drawImageClipped does. Transforms 1 to 3
     * use drawRegion, which copies just the source box. Any other value draws nothing, but the
     * clip is still changed.
     */
    public static void drawImageRegion(Graphics g, Image image, int imgX, int imgY, int regionW, int regionH, int destX, int destY, int transform) {
        g.setClip(destX, destY, regionW, regionH);
        if (imgX < 0) {
            imgX = 0;
        }
        // transform: 0 = none, 1 = mirror, 2 = mirror + rotate 180, 3 = rotate 180
        if (transform == 0) {
            g.drawImage(image, destX - imgX, destY - imgY, 0);
        } else if (transform == 1) {
            // drawRegion takes Sprite transform codes, so parameter 1 passes 2 (TRANS_MIRROR),
            // parameter 2 passes 1 (TRANS_MIRROR_ROT180) and parameter 3 passes 3 (TRANS_ROT180).
            g.drawRegion(image, imgX, imgY, regionW, regionH, 2, destX, destY, 0);
        } else if (transform == 2) {
            g.drawRegion(image, imgX, imgY, regionW, regionH, 1, destX, destY, 0);
        } else if (transform == 3) {
            g.drawRegion(image, imgX, imgY, regionW, regionH, 3, destX, destY, 0);
        }
    }
    
    /**
     * Any non-positive width or height means no overlap. Otherwise the boxes overlap unless one
     * lies wholly beyond the other on either axis. The strict < comparisons make touching edges
     * count: x1 0, w1 10 and x2 10 give 10 < 10, which is false, so the method returns true.
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0) {
            return false;
        } else if (y2 + h2 < y1 || y1 + h1 < y2 || x2 + w2 < x1 || x1 + w1 < x2) {
            return false;
        }
        return true;
    }
}
