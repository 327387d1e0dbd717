import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 3 and the opening of job 6: 开始 builds the game on map "2" and plays its trigger 0. */
public class NewGameTest
{
    @Test
    public void newGamePlaysTheOpeningOnMap2() throws Exception
    {
        Emu.toMainMenu();
        Emu.key(-5);
        Emu.waitFor("new game", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return Boolean.valueOf(Emu.game() != null && GameData.initialLevel == 0);
            }
        }, 10000);
        Game game = Emu.game();
        assertEquals("2", GameData.mapIds[game.sceneIndex]);
        assertTrue("the opening runs", game.inScript);
        for (int i = 0; i < 3; i++)
        {
            int[] row = GameData.growthTable[i][0];
            Role member = game.party[i];
            assertEquals(row[0], member.maxHp);
            assertEquals(row[1], member.maxMp);
            assertEquals(row[2], member.minAttack);
            assertEquals(row[3], member.maxAttack);
            assertEquals(row[4], member.defence);
            // each column grows by the same step at every level, the first level-up included
            int[] next = GameData.growthTable[i][1], after = GameData.growthTable[i][2];
            for (int c = 0; c < row.length; c++)
            {
                assertEquals(after[c] - next[c], next[c] - row[c]);
            }
        }
        Emu.finishScript();
        // d(1): the chapter value moves on, so the opening does not run again
        assertEquals(1, Game.scriptVars[0]);
        assertTrue(!game.runTrigger(0));
        // al(1,-1): 镜月 joins; k(0,0,3): three 金创粉; 4(100): money; ad(0,...): a task
        assertEquals(1, game.partyActive[1]);
        byte[] item = (byte[]) game.bag.elementAt(0);
        assertEquals(0, item[0]);
        assertEquals(3, item[1]);
        assertEquals(300, Game.money);
        assertEquals("和悔明大师谈谈", ((String[]) Emu.field(game, "taskTexts"))[0]);
        // y(0,3,3) then f(0,5,3): the hero ends at row 3, column 5
        Role hero = Game.mapRoles[game.heroIndex];
        assertEquals(5, hero.posX / 16);
        assertEquals(3, hero.posY / 16);
    }
}
