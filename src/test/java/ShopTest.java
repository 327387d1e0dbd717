import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 13: the shopkeeper's script opens the shop (3(0)); buying checks the price, too little money
 * asks for the purchase of kind 1, selling gives half the price, -6 switches, -7 leaves and the
 * script goes on.
 */
public class ShopTest
{
    static Game game;

    /** Buys the item under the cursor; the next key only closes the 得到 notice. */
    static void buy() throws Exception
    {
        Emu.key(-5);
        Emu.key(48);
    }

    @Test
    public void buySellAndLeave() throws Exception
    {
        game = Emu.newGame();
        int start = Game.money;
        // the shopkeeper is two rows below the start; his greeting, then the shop
        Emu.walk(-2);
        Emu.key(-5);
        Emu.waitFor("greeting", () -> game.commandDone, 5000);
        Emu.key(-5);
        Emu.waitLevel(4);
        assertFalse(game.inScript);
        assertFalse(game.sellMode);
        // 金创粉 (item 0) joins the three of the opening
        int cheap = game.itemTable[0][0];
        buy();
        assertEquals(start - cheap, Game.money);
        assertEquals(4, Emu.bagEntry(0)[1]);
        // 大还丹 (item 7, the last one) twice, then the money is short: nothing is bought and the
        // purchase of 1000 money (kind 1) is asked; 返回 comes back to the shop
        for (int i = 0; i < 8; i++)
        {
            Emu.key(-2);
        }
        assertEquals(7, game.shopCursor);
        int dear = game.itemTable[7][0];
        buy();
        buy();
        int money = Game.money;
        assertEquals(start - cheap - 2 * dear, money);
        assertTrue(money < dear);
        Emu.key(-5);
        assertEquals(9, GameData.initialLevel);
        assertEquals(1, BattleFlags.kind);
        assertEquals(0, BattleFlags.mode);
        assertEquals(money, Game.money);
        assertEquals(2, Emu.bagEntry(7)[1]);
        Emu.key(-7);
        assertEquals(4, GameData.initialLevel);
        // -6 switches to selling the bag, each item for half its price
        Emu.key(-6);
        assertTrue(game.sellMode);
        assertEquals(0, game.shopCursor);
        Emu.key(-5);
        assertEquals(money + cheap / 2, Game.money);
        assertEquals(3, Emu.bagEntry(0)[1]);
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals(money + cheap / 2 + dear, Game.money);
        assertNull(Emu.bagEntry(7));
        assertEquals(0, game.shopCursor);
        Emu.key(-6);
        assertFalse(game.sellMode);
        // -7 leaves; the script goes on with the farewell
        Emu.key(-7);
        assertEquals(0, GameData.initialLevel);
        assertTrue(game.inScript);
        Emu.waitFor("farewell", () -> game.commandDone, 5000);
        assertEquals("a", game.commandArgs[0]);
        assertEquals("慢走。", game.commandArgs[2]);
        Emu.finishScript();
        assertFalse(game.inScript);
    }
}
