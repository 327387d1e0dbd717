import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 10: 系统 保存 writes slot 1 to the store "slv1", slot 2 asks for its purchase first; after
 * 回主选单, 继续 lists the slot and loads it as it was saved.
 */
public class SaveTest
{
    static int[] stats(Role r)
    {
        return new int[] { r.level, r.hp, r.maxHp, r.mp, r.maxMp, r.minAttack, r.maxAttack, r.posX, r.posY };
    }

    @Test
    public void saveThenContinueLoadsTheSlot() throws Exception
    {
        final Game game = Emu.newGame();
        // more money than a short holds, as after buying it a few dozen times
        Game.money = 40000;
        // 系统 保存 记录1
        Emu.key(-6);
        Emu.key(52);
        Emu.key(-2);
        assertEquals(4, game.menuPage);
        assertEquals(1, game.optionCursor);
        Emu.key(-5);
        assertTrue(game.showSaveDialog);
        assertEquals(0, GameData.keyState);
        Emu.key(-5);
        assertTrue(game.saved);
        assertEquals(1, GameData.buffer[0]);
        int[] hero = stats(game.party[0]);
        int[] second = stats(game.party[1]);
        RecordStore store = RecordStore.openRecordStore("slv1", false);
        // record 1: selected slot, then the slot flags
        byte[] summary = store.getRecord(1);
        assertEquals(0, summary[0]);
        assertEquals(1, summary[1]);
        assertEquals(0, summary[2]);
        assertTrue(store.getRecord(2).length > 100);
        store.closeRecordStore();
        // any key closes the 保存记录成功 notice
        Emu.key(-7);
        assertFalse(game.saved);
        assertEquals(2, GameData.initialLevel);
        // 记录2 asks for its purchase (kind 2) first; 返回 goes back to the field unsaved
        Emu.key(-5);
        Emu.key(-2);
        assertEquals(1, GameData.keyState);
        Emu.key(-5);
        assertEquals(9, GameData.initialLevel);
        assertEquals(2, BattleFlags.kind);
        assertEquals(0, BattleFlags.mode);
        assertFalse(game.saved);
        Emu.key(-7);
        assertEquals(0, GameData.initialLevel);
        assertEquals(0, GameData.buffer[1]);
        // after saving: walk to the shopkeeper and buy a 金创粉, so the hero, money and bag change
        Emu.walk(-2);
        Emu.key(-5);
        Emu.waitFor("dialogue", () -> game.commandDone, 5000);
        Emu.key(-5);
        Emu.waitLevel(4);
        Emu.key(-5);
        assertEquals(39996, Game.money);
        Emu.key(-7);
        Emu.key(-7);
        Emu.finishScript();
        // 系统 回主选单
        Emu.key(-6);
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-6);
        assertEquals(3, GameData.initialLevel);
        // 继续 lists the slots: slot 1 with both members' faces and its play time
        Emu.key(-4);
        Emu.key(-5);
        assertEquals(1, ((Integer) Emu.field(Emu.canvas, "menuState")).intValue());
        Emu.waitFor("slot faces", () -> Emu.game() != null && Emu.game().faceImage != null, 5000);
        assertEquals(1, GameData.buffer[0]);
        assertEquals(3, GameData.counters[0]);
        assertTrue(GameData.timestamps[0] > 0);
        // the empty slot 2 is still selected: fire does nothing
        Emu.key(-5);
        assertEquals(0, ((Number) Emu.field(Emu.canvas, "loadStep")).intValue());
        Emu.key(-1);
        assertEquals(0, GameData.keyState);
        Emu.key(-5);
        Emu.waitFor("slot loaded", () -> GameData.initialLevel == 0
                && ((Number) Emu.field(Emu.canvas, "loadStep")).intValue() == 0, 10000);
        Game loaded = Emu.game();
        assertNotSame(game, loaded);
        assertEquals("2", GameData.mapIds[loaded.sceneIndex]);
        assertArrayEquals(hero, stats(Game.mapRoles[loaded.heroIndex]));
        assertArrayEquals(second, stats(loaded.party[1]));
        assertArrayEquals(new byte[] { 1, 1, 0, 0 }, loaded.partyActive);
        assertEquals(1, loaded.bag.size());
        assertArrayEquals(new byte[] { 0, 3 }, (byte[]) loaded.bag.elementAt(0));
        assertEquals(40000, Game.money);
        assertEquals(1, Game.scriptVars[0]);
        assertEquals(1, ((byte[]) Emu.field(loaded, "taskStates"))[0]);
        assertEquals("和悔明大师谈谈", ((String[]) Emu.field(loaded, "taskTexts"))[0]);
    }
}
