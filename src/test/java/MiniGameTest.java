import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 15: the marks at (5,11), (3,11) and (7,11) of map "2" run am(1), am(0) and am(2) on fire;
 * each ComboState takes its keys, ends by itself, and the script goes on to its next line.
 */
public class MiniGameTest
{
    static Game game;

    /** Moves the start of the game back, so that its 30 s limit is over now. */
    static void timeUp(ComboState mini) throws Exception
    {
        Field f = ComboState.class.getDeclaredField("startTime");
        f.setAccessible(true);
        f.setLong(mini, System.currentTimeMillis() - 30000);
    }

    /** Walks with the key until the hero's cell on that axis is the target, stepping back if it went past. */
    static void walkTo(int key, int back, final boolean vertical, final int target) throws Exception
    {
        final Callable<Integer> cell = () -> vertical ? Emu.hero().posY / 16 : Emu.hero().posX / 16;
        final int sign = Integer.signum(target - cell.call());
        Emu.press(key);
        Emu.waitFor("cell " + target, () -> (cell.call() - target) * sign >= 0, 20000);
        Emu.release(key);
        for (int i = 0; cell.call() != target && i < 10; i++)
        {
            int step = cell.call() > target == sign > 0 ? back : key;
            Emu.press(step);
            Emu.run(40);
            Emu.release(step);
        }
        assertEquals(target, cell.call().intValue());
    }

    /** Fire on the mark: the script starts and shows its ComboState. */
    static ComboState start(int mode) throws Exception
    {
        Emu.key(-5);
        assertTrue(game.inScript);
        Emu.waitFor("mini game", () -> game.miniGame != null, 5000);
        Emu.sync();
        assertTrue(game.miniGameActive);
        assertEquals(mode, game.miniGame.mode);
        return game.miniGame;
    }

    /** Once the game is over the script shows 练完了 and the next fire ends it. */
    static void scriptGoesOn() throws Exception
    {
        Emu.waitFor("next line", () -> game.miniGame == null && game.commandDone, 6000);
        assertFalse(game.miniGameActive);
        assertEquals("a", game.commandArgs[0]);
        assertEquals("练完了。", game.commandArgs[2]);
        Emu.key(-5);
        Emu.waitFor("script end", () -> !game.inScript, 3000);
    }

    @Test
    public void threeModesTakeTheirKeysEndAndTheScriptGoesOn() throws Exception
    {
        game = Emu.newGame();
        // down from (3,5) until the shopkeeper stops the hero on row 5, then right to the mark
        walkTo(-2, -1, true, 5);
        walkTo(-4, -3, false, 11);

        // mode 1: the paddle moves while left or right is held and stops on release
        final ComboState catching = start(1);
        int x = Emu.intField(catching, "pieceX");
        Emu.press(-3);
        assertEquals(1, catching.direction);
        Emu.frames(3);
        Emu.release(-3);
        assertEquals(-1, catching.direction);
        int left = Emu.intField(catching, "pieceX");
        assertTrue(left < x);
        Emu.frames(3);
        assertEquals(left, Emu.intField(catching, "pieceX"));
        // steer under the falling ball until it is caught
        for (int i = 0; catching.score == 0 && i < 400; i++)
        {
            int ball = Emu.intField(catching, "ballX") + 4, paddle = Emu.intField(catching, "pieceX") + 20;
            int key = ball < paddle - 8 ? -3 : ball > paddle + 8 ? -4 : 0;
            if (key != 0)
            {
                Emu.press(key);
                Emu.run(30);
                Emu.release(key);
            } else
            {
                Emu.run(30);
            }
        }
        assertEquals(1, catching.score);
        timeUp(catching);
        scriptGoesOn();

        // mode 0: fire starts a round and spends a chance; a round ends by itself after 2 s
        walkTo(-1, -2, true, 3);
        final ComboState rounds = start(0);
        assertEquals(3, rounds.chances);
        Emu.key(-5);
        assertEquals(1, rounds.state);
        assertEquals(2, rounds.chances);
        Emu.key(-5);
        assertEquals(2, rounds.chances);
        Emu.waitFor("round over", () -> rounds.state == 0, 4000);
        // the nearer the marker stops to the middle, the more it scores
        assertEquals(10 - Math.abs(Emu.intField(rounds, "markerPos") - 100) / 10, rounds.score);
        for (int i = 0; i < 2; i++)
        {
            Emu.key(-5);
            Emu.waitFor("round over", () -> rounds.state == 0, 4000);
        }
        assertEquals(0, rounds.chances);
        scriptGoesOn();

        // mode 2: a digit key removes the targets with that digit and scores it
        walkTo(-2, -1, true, 7);
        final ComboState targets = start(2);
        long[] target = null;
        for (int i = 0; target == null && i < 100; i++)
        {
            Emu.run(50);
            Vector now = (Vector) targets.targets.clone();
            for (int j = 0; j < now.size(); j++)
            {
                long[] t = (long[]) now.elementAt(j);
                if (t[0] > 0 && t[3] - System.currentTimeMillis() > 1500) target = t;
            }
        }
        int digit = (int) target[0];
        int score = targets.score;
        Emu.key(48 + digit);
        Vector after = (Vector) targets.targets.clone();
        for (int j = 0; j < after.size(); j++)
        {
            assertTrue(((long[]) after.elementAt(j))[0] != digit);
        }
        assertTrue(targets.score - score >= digit);
        assertEquals(0, (targets.score - score) % digit);
        timeUp(targets);
        scriptGoesOn();
        assertNull(game.miniGame);
        assertEquals(0, GameData.initialLevel);
    }
}
