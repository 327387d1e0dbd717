import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 16: the purchase gate. Save slot 2 (kind 2) opens once the billing answers paid; entering
 * map "6", whose roles-shown value is -1, asks for the full game (kind 0), which the unpaid answer
 * refuses. The methods run in name order on the same game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest
{
    static Game game;

    @BeforeClass
    public static void newGame() throws Exception
    {
        game = Emu.newGame();
    }

    @AfterClass
    public static void unpaid()
    {
        Billing.answerPaidForTest(false);
    }

    /** Walks into a portal and waits until the next map is in. */
    static void throughPortal(int key) throws Exception
    {
        Emu.walk(key, () -> GameData.state != 0);
        Emu.waitFor("the next map", () -> GameData.state == 0, 10000);
    }

    @Test
    public void a_paidAnswerOpensSaveSlot2() throws Exception
    {
        // 系统 保存 记录2 asks for kind 2
        Emu.key(-6);
        Emu.key(52);
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(9, GameData.initialLevel);
        assertEquals(2, BattleFlags.kind);
        assertEquals(0, BattleFlags.mode);
        try
        {
            Billing.answerPaidForTest(true);
            // confirming shows the paid answer; the next confirm applies it and returns to the field
            Emu.key(-6);
            assertEquals(9, GameData.initialLevel);
            assertEquals(1, BattleFlags.mode);
            assertFalse(BattleFlags.stageUnlocked);
            Emu.key(-6);
            assertTrue(BattleFlags.stageUnlocked);
            assertEquals(0, BattleFlags.mode);
            assertEquals(0, GameData.initialLevel);
        }
        finally
        {
            Billing.answerPaidForTest(false);
        }
        // now slot 2 saves
        Emu.key(-6);
        Emu.key(-5);
        assertEquals(1, GameData.keyState);
        Emu.key(-5);
        assertTrue(game.saved);
        assertEquals(1, GameData.buffer[1]);
        assertEquals(2, GameData.initialLevel);
        Emu.key(-7);
        Emu.key(-7);
        assertEquals(0, GameData.initialLevel);
    }

    @Test
    public void b_unpaidAnswerKeepsMap6Locked() throws Exception
    {
        // the master's talk opens the portal (chapter 2)
        final Role hero = Game.mapRoles[game.heroIndex];
        Emu.walk(-4, () -> ((Integer) Emu.field(game, "selectedTrigger")).intValue() > 0);
        Emu.key(-5);
        Emu.finishScript();
        assertEquals(2, Game.scriptVars[0]);
        // left to column 3, down into the portal to map "5", right into its portal to map "6"
        Emu.walk(-3, () -> hero.posX < 64);
        throughPortal(-2);
        assertEquals("5", GameData.mapIds[game.sceneIndex]);
        assertEquals(0, GameData.initialLevel);
        throughPortal(-4);
        assertEquals("6", GameData.mapIds[game.sceneIndex]);
        assertEquals(9, GameData.initialLevel);
        assertEquals(0, BattleFlags.kind);
        assertEquals(0, BattleFlags.mode);
        // the stand-in answers unpaid: the answer says so and confirming again only retries
        Emu.key(-6);
        assertEquals(9, GameData.initialLevel);
        assertEquals(2, BattleFlags.mode);
        Emu.key(-6);
        assertEquals(2, BattleFlags.mode);
        assertFalse(BattleFlags.gameUnlocked);
        // 返回 leaves the game through level 7 for the main menu
        Emu.key(-7);
        Emu.waitLevel(3);
        assertNull(Emu.game());
        assertFalse(BattleFlags.gameUnlocked);
    }
}
