import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 9, 11 and 12 in one game: the game menu (items, tabs, members, skills, tasks), 系统 声音
 * and 系统 回主选单. The methods run in name order on the same game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest
{
    static Game game;

    /** A new game, then the master's chapter 1 talk, which gives 木棍 and 铁棍 and sets the tasks. */
    @BeforeClass
    public static void newGameAndTalkToTheMaster() throws Exception
    {
        game = Emu.newGame();
        Emu.walk(-4);
        Emu.key(-5);
        Emu.finishScript();
    }

    /** Opens the detail of the selected item and waits for the level and member checks. */
    static boolean openDetail() throws Exception
    {
        Emu.key(-5);
        assertTrue(game.menuOpen);
        // the level and member checks are made while drawing
        Emu.frames(2);
        return ((Boolean) Emu.field(game, "canUseItem")).booleanValue();
    }

    @Test
    public void a_itemUseAndEquipWithLevelAndMemberChecks() throws Exception
    {
        Role hero = game.party[0];
        Role second = game.party[1];
        byte[][] equipment = (byte[][]) Emu.field(game, "equipment");
        int minAttack = hero.minAttack;
        int maxAttack = hero.maxAttack;
        int secondMinAttack = second.minAttack;
        Emu.key(-6);
        assertEquals(2, GameData.initialLevel);
        Emu.key(-6);
        assertEquals(1, game.menuPage);
        // 伤药: 金创粉 heals the member; hp is lowered here as a battle would leave it
        hero.hp = hero.maxHp - 50;
        Emu.frames(2);
        assertTrue(openDetail());
        Emu.key(-5);
        assertFalse(game.menuOpen);
        assertEquals(hero.maxHp - 40, hero.hp);
        assertEquals(2, Emu.bagEntry(0)[1]);
        // 武器: 木棍 (淨思 only, level 1) and 铁棍 (level 3)
        Emu.key(-4);
        Emu.key(-4);
        assertEquals(2, game.menuCursor);
        Emu.frames(2);
        assertEquals(2, Emu.intField(game, "itemCount"));
        // switched to 镜月 in the detail, 木棍 is for another member: fire only closes it
        Emu.key(-5);
        Emu.key(-4);
        assertEquals(1, game.partyIndex);
        Emu.frames(2);
        assertFalse(((Boolean) Emu.field(game, "canUseItem")).booleanValue());
        Emu.key(-5);
        assertFalse(game.menuOpen);
        assertNotNull(Emu.bagEntry(22));
        assertEquals(-1, equipment[1][0]);
        assertEquals(secondMinAttack, second.minAttack);
        // back to 淨思: 木棍 is equipped and leaves the bag
        Emu.key(-5);
        Emu.key(-3);
        assertEquals(0, game.partyIndex);
        Emu.frames(2);
        assertTrue(((Boolean) Emu.field(game, "canUseItem")).booleanValue());
        Emu.key(-5);
        assertEquals(22, equipment[0][0]);
        assertNull(Emu.bagEntry(22));
        assertEquals(minAttack + 3, hero.minAttack);
        assertEquals(maxAttack + 3, hero.maxAttack);
        // 铁棍 is above the member's level: fire only closes the detail
        Emu.frames(2);
        assertFalse(openDetail());
        Emu.key(-5);
        assertFalse(game.menuOpen);
        assertEquals(22, equipment[0][0]);
        assertNotNull(Emu.bagEntry(23));
        // at level 4 (set here instead of winning battles) 铁棍 replaces 木棍, which returns to
        // the bag, and only the new bonus counts
        hero.level = 3;
        assertTrue(openDetail());
        Emu.key(-5);
        assertEquals(23, equipment[0][0]);
        assertNull(Emu.bagEntry(23));
        assertArrayEquals(new byte[] { 22, 1 }, Emu.bagEntry(22));
        assertEquals(minAttack + 11, hero.minAttack);
        assertEquals(maxAttack + 11, hero.maxAttack);
        // stacking an item caps its count at 126
        game.addItem(0, (byte) 125);
        assertEquals(126, Emu.bagEntry(0)[1]);
        game.addItem(0, (byte) 1);
        assertEquals(126, Emu.bagEntry(0)[1]);
        Emu.key(-7);
        assertEquals(0, GameData.initialLevel);
    }

    @Test
    public void b_tabsMembersSkillsAndTasks() throws Exception
    {
        // the menu opens on the tab it was left on; 52 goes back, -6 and 54 forward, both wrap
        Emu.key(-6);
        assertEquals(2, GameData.initialLevel);
        assertEquals(1, game.menuPage);
        Emu.key(52);
        assertEquals(0, game.menuPage);
        Emu.key(52);
        assertEquals(4, game.menuPage);
        Emu.key(54);
        assertEquals(0, game.menuPage);
        // 属性: left and right switch members, skipping those not in the party
        Emu.key(-4);
        assertEquals(1, game.partyIndex);
        Emu.key(-4);
        assertEquals(0, game.partyIndex);
        Emu.key(-3);
        assertEquals(1, game.partyIndex);
        Emu.key(-3);
        assertEquals(0, game.partyIndex);
        // 技能: only the skills the member's level reaches are listed (淨思 is level 4 since the
        // item test, 镜月 level 1)
        Emu.key(-6);
        Emu.key(-6);
        assertEquals(2, game.menuPage);
        Emu.frames(2);
        assertEquals(2, Emu.intField(game, "menuItemCount"));
        Emu.key(-2);
        assertEquals(1, game.skillCursor);
        Emu.key(-2);
        assertEquals(0, game.skillCursor);
        Emu.key(-1);
        assertEquals(1, game.skillCursor);
        Emu.key(-4);
        assertEquals(1, game.partyIndex);
        assertEquals(0, game.skillCursor);
        Emu.frames(2);
        assertEquals(1, Emu.intField(game, "menuItemCount"));
        Emu.key(-2);
        assertEquals(0, game.skillCursor);
        // a cursor past the end of the member's list starts again at the top: 淨思 at level 40
        // (set here) on his seventh skill, then 镜月, who has six, chosen on 属性
        Emu.key(-3);
        game.party[0].level = 40;
        Emu.frames(2);
        Emu.key(-1);
        assertEquals(6, game.skillCursor);
        Emu.key(52);
        Emu.key(52);
        Emu.key(-4);
        assertEquals(1, game.partyIndex);
        Emu.key(-6);
        Emu.key(-6);
        Emu.frames(2);
        assertEquals(2, game.menuPage);
        assertEquals(0, game.skillCursor);
        assertEquals(1, game.partyIndex);
        game.party[0].level = 3;
        // 任务: the master's talk finished task 1 and opened task 2
        Emu.key(-6);
        assertEquals(3, game.menuPage);
        byte[] states = (byte[]) Emu.field(game, "taskStates");
        String[] texts = (String[]) Emu.field(game, "taskTexts");
        assertEquals(0, states[0]);
        assertEquals(1, states[1]);
        assertEquals("下山去山下村庄", texts[1]);
        Emu.key(-6);
        Emu.key(-6);
        assertEquals(0, game.menuPage);
        Emu.key(-7);
        assertEquals(0, GameData.initialLevel);
    }

    @Test
    public void c_soundTurnsTheMusicOffAndOn() throws Exception
    {
        Emu.key(-6);
        Emu.key(52);
        assertEquals(4, game.menuPage);
        assertEquals(0, game.optionCursor);
        assertEquals(1, Emu.canvas.musicOn);
        // twice, so the second time the map's track is the one that was stopped
        for (int i = 0; i < 2; i++)
        {
            Emu.key(-5);
            assertEquals(0, Emu.canvas.musicOn);
            assertNull(Emu.field(Emu.canvas, "player"));
            Emu.key(-5);
            assertEquals(1, Emu.canvas.musicOn);
            assertNotNull(Emu.field(Emu.canvas, "player"));
        }
        Emu.key(-7);
        assertEquals(0, GameData.initialLevel);
    }

    @Test
    public void d_returnToMainMenuAsksFirst() throws Exception
    {
        Emu.key(-6);
        assertEquals(4, game.menuPage);
        Emu.key(-2);
        Emu.key(-2);
        assertEquals(2, game.optionCursor);
        // 否 keeps the game
        Emu.key(-5);
        assertTrue(Emu.canvas.showReturnDialog);
        Emu.key(-7);
        assertFalse(Emu.canvas.showReturnDialog);
        assertEquals(2, GameData.initialLevel);
        // 是 returns to the main menu and drops the game and its music
        Emu.key(-5);
        Emu.key(-6);
        assertEquals(3, GameData.initialLevel);
        assertFalse(Emu.canvas.showReturnDialog);
        assertNull(Emu.game());
        assertNull(Emu.field(Emu.canvas, "player"));
        assertEquals(0, Emu.intField(Emu.canvas, "menuState"));
    }
}
