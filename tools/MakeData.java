/*
 * Writes the game data under src/main/resources/res/: party, NPC and skill records, the maps
 * and their scripts, the map view, placeholder images and silent music.
 * Run from the repository root:  java tools/MakeData.java
 *
 * Where things are. Cells are (row, col) of 16x16 pixels, as drawn in the map rows below; the
 * hero's cell is that of its position (x / 16, y / 16), the lower left of its picture. Keys:
 * arrows (-1 up, -2 down, -3 left, -4 right) walk 5 px a frame while held; fire (-5) talks to
 * the role the hero has walked into, or runs the mark the hero stands on; -6 game menu, -7 map
 * view. Walking onto a portal or onto the ambush or boss cell is enough.
 *
 * Map "2" (20 cols x 24 rows). The opening places the hero at (3,3) and walks it to (3,5):
 * a new game starts there.
 *   M master (3,7)      hold right until the hero stops, fire. Chapter 1: dialogue, camera to
 *                       the monster lair and back, weapons 木棍 and 铁棍, a red flag at (18,2),
 *                       tasks, chapter 2 (opens the portal), title. Later: one line (u, e).
 *   S shopkeeper (6,5)  hold down until the hero stops (row 5), fire: shop; -7 leaves it.
 *   1 mini game (5,11)  from there right along row 5 to the mark, fire: am(1).
 *   0 mini game (3,11)  up 2 rows from it, fire: am(0).  2 (7,11): down 2 rows, fire: am(2).
 *   n stele (9,3)       from the start left to col 3, down to row 9, fire: scrolling text.
 *   p bell (9,7)        then right along row 9 to col 7, fire: p on the bell object.
 *   k boss (9,14)       right along row 9 onto it: boss battle (ak -100); a win puts the hero
 *                       at (7,14).
 *   s slide (12,6)      from the stele down to row 12, right to col 6, fire: the hero slides to
 *                       col 2 (command 2).
 *   a ambush (15,7)     from col 2 down to row 15, right onto it: battle (ak); a win or an
 *                       escape puts the hero at (13,7) and re-arms it.
 *   W monster (22,17)   right along row 12 to col 17, then hold down into the corridor (cols
 *                       17-18): it comes up to the hero and starts a battle.
 *   P portal (18,3)     from the start left to col 3, hold down. Before chapter 2 it shows its
 *                       text; from chapter 2 it leads to map "5", cell (8,3).
 *   J 镜月 (2,4) shows only in the opening; X (1,18) is a hidden monster that the ambush copies.
 * Map "5" (16x16), entered at (8,3) from map 2 and at (8,12) from map 6:
 *   U villager (4,6)    up to row 4, right until the hero stops, fire: z swaps U and V, so the
 *                       next fire there runs V's text.   V villager (4,9): ab, ac, event.
 *   i cart (12,5)       down to row 12, right to col 5, fire: script map change (i) to map 2
 *                       at (10,3).
 *   o sign (12,10)      right along row 12 to col 10, fire: hides or shows both villagers (0).
 *   P portal (8,1)      to map 2 (16,3).   Q portal (8,14): to map "6" (7,3).
 * Map "6" (15x15): its roles-shown value is -1, so entering it asks the kind-0 purchase.
 *   P portal (7,1) back to map 5.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakeData {
    static final String RES = "src/main/resources/res/";
    static final int[] MEMBER = {0xE08030, 0xF1305B, 0x5273EC, 0xB05010}; // 淨思 镜月 蓝悠 淨思(2)
    static final int[] NPC = {0xD8C070, 0x8B5A2B, 0xF1305B, 0x9020A0, 0x40A040}; // master, shopkeeper, 镜月, monster, villager

    // Battle body box {x, y, w, h} of a unit (Frame rect). moveRole reads the same fields as a
    // walking box y + 2, w 4, h 4, with x + 2 taken from the hit box width.
    static final int[] BODY = {4, -6, 2, 4};

    // Map objects {cutX in the "tile" image, blocking, box x, y, w, h}: 1 wall, 2 tree, 3 mark,
    // 4 portal, 5 bell, 6 flag.
    static final int[][] SPRITES = {{0, 0, 0, 0, 16, 16}, {16, 1, 2, 2, 12, 12}, {32, 0, 0, 0, 16, 16},
            {48, 0, 0, 0, 16, 16}, {64, 0, 0, 0, 16, 16}, {80, 0, 0, 0, 16, 16}};

    public static void main(String[] args) throws IOException {
        images();
        byte[] mid = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0}; // 384 silent ticks
        for (int n = 0; n <= 7; n++) {
            try (FileOutputStream o = file("mid/" + n + ".mid")) {
                o.write(mid);
            }
        }

        try (DataOutputStream o = out("jsi.bin")) {
            o.writeByte(1);
            o.writeUTF("jsi");
            o.writeInt(4);
            for (int i = 0; i < 4; i++) record(o, unit(i, 15, 0));
        }
        try (DataOutputStream o = out("npc.bin")) {
            o.writeByte(1);
            o.writeUTF("npc");
            o.writeInt(5); // templates: 0 master, 1 shopkeeper, 2 镜月, 3 monster (kind 4), 4 villager
            for (int i = 0; i < 5; i++) record(o, unit(i, i == 3 ? 11 : 4, i == 3 ? 2 : 1));
        }
        // Skill effects {x, y, w, h}: the hit box and the picture. One target (placed on it),
        // all enemies (from x 56 or 88), flying in from the right or from the left.
        int[] one = {-6, -12, 20, 12}, right = {-26, -10, 20, 12}, left = {14, -10, 20, 12};
        int[][] skills = {{-14, -35, 30, 60}, one, {-46, -35, 30, 60}, right, one, one, one, one, one, one,
                left, left, {-6, -22, 20, 12}, left, left, left};
        try (DataOutputStream o = out("jineng.bin")) {
            o.writeByte(1);
            o.writeUTF("jineng");
            o.writeInt(skills.length);
            for (int i = 0; i < skills.length; i++) {
                o.writeInt(i);
                o.write(effect(skills[i]));
            }
        }

        maps();

        try (DataOutputStream o = out("mapview.bin")) {
            o.writeByte(2);
            o.writeUTF("2");
            for (int v : new int[] {20, 20, 120, 150}) o.writeShort(v);
            o.writeUTF("6"); // map 5 has no area: its view shows 无该场景的地图
            for (int v : new int[] {150, 60, 70, 70}) o.writeShort(v);
        }
    }

    /**
     * Map 2: the monster W only walks up or down toward the hero, starts once the hero is less
     * than 100 px away on both axes, and stops for good when blocked, so it waits at the end of
     * a walled corridor that is the only way near it. After a scripted battle the first trigger
     * whose chapter value matches runs: the ambush and boss set scriptVars[1] to 1 or 2 before
     * ak, and triggers 3 and 4 then move the hero off the cell and set it back to 0.
     */
    static void maps() throws IOException {
        String[] m2 = {
                "####################",
                "#.................X#",
                "#...J..............#",
                "#......M...0.......#",
                "#..............T...#",
                "#..........1...T...#",
                "#....S.............#",
                "#..........2.......#",
                "#..................#",
                "#..n...p......k....#",
                "#..................#",
                "#..................#",
                "#.....s............#",
                "#..................#",
                "#...............#..#",
                "#......a........#..#",
                "#.........#######..#",
                "#.........#######..#",
                "#..P......#######..#",
                "#.........#######..#",
                "#.........#######..#",
                "#.........#######..#",
                "#.........#######W.#",
                "####################"};
        String roles2 = "XJMSW";
        int x = idx(m2, roles2, 'X'), j = idx(m2, roles2, 'J'), m = idx(m2, roles2, 'M');
        String story = "少室山上古寺幽深，历代高僧在此修行。寺中藏有经书万卷，守护着一方百姓的平安。"
                + "近来山下妖气弥漫，村民惶惶不安。住持悔明大师命弟子淨思下山查探，务必查明妖怪来历，早日还村庄以太平。";
        map("2", "少室山", m2, roles2, new int[] {3, 2, 0, 1, 3}, "_ak__012nps", new String[] {
                "b(0)c(0)t()y(0,3,3)x()a(悔明大师,淨思，你过来。)f(0,5,3)v(" + j + ")a(镜月,师兄，我也去！)al(1,-1)6(" + j
                        + ")a(悔明大师,带上伤药和盘缠。)k(0,0,3)4(100)ad(0,和悔明大师谈谈)d(1)",
                "b(1)c(0)d(1)a(淨思,有埋伏！)ak(2," + x + "," + x + "," + x + ")",
                "b(1)c(0)d(2)a(淨思,好重的邪气……)g(-1,9,2,0)ak(1,-100,0,0)",
                "b(1)c(1)y(0,7,13)a(淨思,打退了埋伏。)d(0)",
                "b(1)c(2)y(0,14,7)a(淨思,总算赢了。)d(0)",
                "b(9)c(0)am(0)a(淨思,练完了。)",
                "b(9)c(0)am(1)a(淨思,练完了。)",
                "b(9)c(0)am(2)a(淨思,练完了。)",
                "b(9)c(0)n(" + story + ")",
                "b(9)c(0)p(5,1)a(淨思,钟声悠扬。)",
                "b(9)c(0)a(淨思,地上好滑！)2()y(0,2,12)"},
                new String[][] {
                        {"M", "b(0)c(1)j(" + m + ",3)a(悔明大师,山下妖气弥漫。)o(10,12)h(1)r()a(悔明大师,妖怪藏在东南。)"
                                + "k(0,22,1)k(0,23,1)q(1,18,2,6)ad(0,和悔明大师谈谈finish)ad(1,下山去山下村庄)d(2)m(第二章,下山)",
                                "b(0)u(2,99)e(" + m + ")a(悔明大师,一路小心。)e(0)"},
                        {"S", "b(9)c(0)a(丹房长老,要买丹药吗？)3(0)a(丹房长老,慢走。)"}},
                new String[][] {{"5", "3", "8", "2", "先和悔明大师谈过再下山。"}},
                1 | 1 << m | 1 << idx(m2, roles2, 'S') | 1 << idx(m2, roles2, 'W'), 0x4F8F3F);

        String[] m5 = {
                "################",
                "#..............#",
                "#..............#",
                "#..T........T..#",
                "#.....U..V.....#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#P............Q#",
                "#..............#",
                "#..............#",
                "#..............#",
                "#....i....o....#",
                "#..............#",
                "#..............#",
                "################"};
        map("5", "山下村庄", m5, "UV", new int[] {4, 4}, "io", new String[] {
                "b(9)c(0)a(淨思,回少室山。)i(2,10,3)",
                "b(9)c(0)0(1,2)"},
                new String[][] {
                        {"U", "b(9)c(0)a(村民,我们俩换个位置。)z(1,2)"},
                        {"V", "b(9)c(0)ab(0)a(村民,这里是山下村庄。)ac()event()ab(-1)"}},
                new String[][] {{"2", "3", "16", "0", ""}, {"6", "3", "7", "0", ""}}, 0b111, 0xB0A060);

        String[] m6 = new String[15];
        for (int r = 0; r < 15; r++) m6[r] = r == 0 || r == 14 ? "###############" : "#.............#";
        m6[2] = "#...T.....T...#";
        m6[4] = "#.......T.....#";
        m6[7] = "#P............#";
        map("6", "野猪林", m6, "", new int[0], "", new String[0], new String[0][],
                new String[][] {{"5", "12", "8", "0", ""}}, -1, 0x2F5F2F);
    }

    /** mapRoles index of the role in cell char c: roles are numbered from 1 in row order. */
    static int idx(String[] rows, String roles, char c) {
        int n = 0;
        for (String r : rows)
            for (char ch : r.toCharArray())
                if (roles.indexOf(ch) >= 0) {
                    n++;
                    if (ch == c) return n;
                }
        throw new IllegalArgumentException("no role " + c);
    }

    /**
     * Writes res/map/<id>.map. Cells: '#' wall, 'T' tree, 'P' and 'Q' portal rows 0 and 1, a
     * char of roles places template tpl[i], a char of trig is an event cell of that trigger
     * ('_' in trig: a trigger with no cell). texts: {role char, scripts per chapter...}.
     */
    static void map(String id, String name, String[] rows, String roles, int[] tpl, String trig, String[] scripts,
            String[][] texts, String[][] portals, int shown, int color) throws IOException {
        int h = rows.length, w = rows[0].length(), roleCount = 0;
        long mask = 0;
        for (int t : tpl) mask |= 1L << t;
        for (String r : rows)
            for (char c : r.toCharArray())
                if (roles.indexOf(c) >= 0) roleCount++;
        try (DataOutputStream o = out("map/" + id + ".map")) {
            o.writeLong(mask);
            o.writeUTF(name);
            o.writeByte(w);
            o.writeByte(h);
            o.writeByte(16);
            o.writeByte(16);
            o.writeByte(1);
            o.writeByte(SPRITES.length);
            o.writeByte(roleCount);
            o.writeUTF("tile");
            for (int[] s : SPRITES) {
                o.writeByte(1); // one frame
                o.writeByte(0);
                for (int v : new int[] {s[0], 0, 16, 16}) o.writeShort(v);
                o.writeByte(s[1]);
                for (int v : new int[] {s[2], s[3], s[4], s[5]}) o.writeShort(v);
            }
            o.writeByte(0); // no event records
            for (String r : rows)
                for (char c : r.toCharArray()) {
                    int t = trig.indexOf(c), role = roles.indexOf(c);
                    o.writeByte(c == '#' ? -1 : c == 'P' ? -100 : c == 'Q' ? -101 : t >= 0 ? t + 1 : 0);
                    o.writeByte(role >= 0 ? tpl[role] + 1 : 0);
                    o.writeByte(c == '#' ? 1 : c == 'T' ? 2 : c == 'P' || c == 'Q' ? 4 : c == 'p' ? 5 : t >= 0 ? 3 : 0);
                    o.writeByte(0); // ground
                }
            o.writeByte(scripts.length);
            for (String s : scripts) o.writeUTF(s);
            o.writeByte(texts.length);
            for (String[] t : texts) {
                for (int r = 0; r < h; r++)
                    if (rows[r].indexOf(t[0]) >= 0) {
                        o.writeByte(r);
                        o.writeByte(rows[r].indexOf(t[0]));
                    }
                o.writeByte(t.length - 1);
                for (int i = 1; i < t.length; i++) o.writeUTF(t[i]);
            }
            o.writeByte(portals.length);
            for (String[] p : portals)
                for (String s : p) o.writeUTF(s);
            o.writeInt(shown);
            o.writeByte(1); // back rect: the ground colour under the whole map
            for (int v : new int[] {color, 0, 0, w * 16, h * 16}) o.writeInt(v);
            o.writeByte(1); // front rect: a dark eave over the top wall, drawn over the roles
            for (int v : new int[] {0x3A2A1A, 0, 0, w * 16, 6}) o.writeInt(v);
        }
    }

    /**
     * A party member (type 0), NPC (1) or monster (2): n actions with a 16x20 picture from
     * column col of its sheet (row 1 for attack and cast, row 2 for hit and dying), drawn from
     * 12 px above the unit's position and from its x (party: 4 px left of it). Walking
     * actions bob by 2 px. Action 9 (attack) hits a box in front of the unit: party units face
     * left, monsters right. An NPC's box spans its row and 6 px into the columns beside it, so
     * a hero walking into it stops beside it rather than on it. A monster's walking actions 0-2 carry a box 28
     * wide reaching 12 px above it, so it touches a hero above it in its two-column corridor.
     */
    static byte[] unit(int col, int n, int type) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(n);
        for (int a = 0; a < n; a++) {
            int frames = a == 9 ? 4 : a == 10 ? 3 : a <= 2 || a == 4 || a == 8 || a >= 12 ? 2 : 1;
            int row = a == 9 || a == 10 ? 1 : a == 4 || a == 7 ? 2 : 0;
            int[] rect = BODY, hit = {0, 0, 2, 0};
            if (type == 1) {
                rect = new int[] {17, 0, -8, 28};
                hit = new int[] {0, 0, -6, 0};
            }
            if (type == 2 && a <= 2) {
                rect = new int[] {4, 0, -12, 28};
                hit = new int[] {0, 0, 2, 0};
            }
            if (a == 9) hit = new int[] {type == 2 ? 6 : -24, -20, 30, 30};
            o.writeByte(frames);
            for (int f = 0; f < frames; f++)
                frame(o, -2 * (f % 2), type == 0 ? -4 : 0, -12, col * 16, row * 20, 16, 20, rect, hit);
        }
        o.writeByte(0); // no extra rows
        return b.toByteArray();
    }

    /** A skill effect: actions 0 (6 frames) and 1 (4 frames) showing and hitting box. */
    static byte[] effect(int[] box) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(2);
        for (int a = 0; a < 2; a++) {
            o.writeByte(6 - 2 * a);
            for (int f = 0; f < 6 - 2 * a; f++) frame(o, 0, box[0], box[1], 0, 0, box[2], box[3], new int[4], box);
        }
        o.writeByte(0);
        return b.toByteArray();
    }

    /** One frame of Role.load with one part drawn at (x, y) from the role, one rect, one hit box. */
    static void frame(DataOutputStream o, int bob, int x, int y, int cx, int cy, int w, int h, int[] rect, int[] hit)
            throws IOException {
        int fx = 4 + x / 2; // the frame's own offset; a mirrored 16-px part is drawn at -x - 16
        o.writeByte(1);
        o.writeInt(fx);
        o.writeInt(bob);
        o.writeByte(0);
        for (int v : new int[] {x - fx, y, cx, cy, w, h}) o.writeInt(v);
        o.writeByte(0);
        o.writeByte(1);
        for (int v : rect) o.writeInt(v);
        o.writeByte(1);
        for (int v : hit) o.writeInt(v);
        o.writeByte(0);
        o.writeShort(0);
    }

    static void record(DataOutputStream o, byte[] r) throws IOException {
        o.writeInt(r.length);
        o.write(r);
    }

    static void images() throws IOException {
        save("l0", box(img(240, 320), 0, 0, 240, 320, 0x203040));
        save("menu", box(img(240, 320), 0, 0, 240, 320, 0x304050));
        save("sflogo", box(img(120, 60), 0, 0, 120, 60, 0xC08040));
        save("about", box(img(200, 240), 0, 0, 200, 240, 0x506070));
        save("pktai", box(img(240, 150), 0, 0, 240, 150, 0x607040));
        save("zdcdan2", box(img(60, 130), 0, 0, 60, 130, 0x705030));
        save("touxk", box(box(box(img(70, 45), 0, 0, 35, 35, 0x808080), 35, 0, 35, 35, 0xE0C040), 0, 35, 35, 10, 0x404040));
        save("jnlbk", box(box(box(img(80, 56), 0, 0, 80, 21, 0x8B5A2B), 0, 21, 80, 20, 0xA07040), 0, 41, 80, 15, 0x8B5A2B));
        save("jineng", box(img(64, 64), 0, 0, 64, 64, 0xF0E060));
        BufferedImage strip = img(60, 80), face = img(96, 24), tile = img(96, 16), jsi = img(64, 60), npc = img(80, 60);
        int[] commands = {0xC04040, 0x4060C0, 0x40A040, 0x808080}; // 攻击 技能 道具 逃跑
        for (int i = 0; i < 4; i++) box(strip, 0, i * 20, 60, 20, commands[i]);
        save("zdcdan1", strip);
        for (int i = 0; i < 4; i++) box(face, i * 24, 0, 24, 24, MEMBER[i]);
        save("face", face);
        for (int i = 0; i < 5; i++) save("face" + i, box(img(48, 48), 0, 0, 48, 48, i < 3 ? MEMBER[i] : NPC[i - 3]));
        int[] objects = {0x707070, 0x1F5F1F, 0xE0D040, 0x4060E0, 0xE09020, 0xE02020}; // wall tree mark portal bell flag
        for (int i = 0; i < 6; i++) box(tile, i * 16, 0, 16, 16, objects[i]);
        save("tile", tile);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) box(jsi, c * 16, r * 20, 16, 20, shade(MEMBER[c], r));
            for (int c = 0; c < 5; c++) box(npc, c * 16, r * 20, 16, 20, shade(NPC[c], r));
        }
        save("jsi", jsi);
        save("npc", npc);
        save("num0", digits(0xFFFFFF));
        save("num2", digits(0xFFE040));
        save("minimap/2_icon", box(img(16, 16), 0, 0, 16, 16, 0x4F8F3F));
        save("minimap/6_icon", box(img(16, 16), 0, 0, 16, 16, 0x2F5F2F));
    }

    /** Ten 8x12 seven-segment digits 0-9 in a row. */
    static BufferedImage digits(int rgb) {
        int[] seg = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F}; // bits a b c d e f g
        int[][] r = {{1, 0, 6, 2}, {6, 1, 2, 5}, {6, 6, 2, 5}, {1, 10, 6, 2}, {0, 6, 2, 5}, {0, 1, 2, 5}, {1, 5, 6, 2}};
        BufferedImage i = img(80, 12);
        for (int d = 0; d < 10; d++)
            for (int s = 0; s < 7; s++)
                if ((seg[d] >> s & 1) != 0)
                    for (int y = r[s][1]; y < r[s][1] + r[s][3]; y++)
                        for (int x = r[s][0]; x < r[s][0] + r[s][2]; x++) i.setRGB(d * 8 + x, y, 0xFF000000 | rgb);
        return i;
    }

    /** Row 0 the colour itself, row 1 lighter, row 2 darker. */
    static int shade(int rgb, int row) {
        return row == 0 ? rgb : row == 1 ? (rgb >> 1 & 0x7F7F7F) + 0x808080 : rgb >> 1 & 0x7F7F7F;
    }

    static BufferedImage img(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /** Fills a rectangle with one colour and a darker 1-pixel outline. */
    static BufferedImage box(BufferedImage i, int x0, int y0, int w, int h, int rgb) {
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++) {
                boolean edge = x == x0 || y == y0 || x == x0 + w - 1 || y == y0 + h - 1;
                i.setRGB(x, y, 0xFF000000 | (edge ? rgb >> 1 & 0x7F7F7F : rgb));
            }
        return i;
    }

    static void save(String name, BufferedImage i) throws IOException {
        File f = new File(RES + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(i, "png", f);
    }

    static FileOutputStream file(String path) throws IOException {
        File f = new File(RES + path);
        f.getParentFile().mkdirs();
        return new FileOutputStream(f);
    }

    static DataOutputStream out(String path) throws IOException {
        return new DataOutputStream(file(path));
    }
}
