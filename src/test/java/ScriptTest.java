import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of the script interpreter (Game.runScriptText, advanceScript, runScriptCommand) that
 * the story scripts rest on, run on the field of a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest
{
    static Game game;

    /** Starts a script as a trigger or a talk does, on the event thread, and lets it run. */
    static void run(final String script) throws Exception
    {
        if (game == null) game = Emu.newGame();
        final Method start = Game.class.getDeclaredMethod("runScriptText", String.class);
        start.setAccessible(true);
        javax.microedition.lcdui.Display.getDisplay(MIDlet1.instance).callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    start.invoke(game, script);
                } catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        Emu.frames(10);
    }

    @Test
    public void a_argumentsAreSplitOnCommasAndDialoguePagesByKey() throws Exception
    {
        run("b(0)c(1)a(淨思,一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十)d(7)");
        assertEquals("a", game.commandArgs[0]);
        assertEquals("淨思", game.commandArgs[1]);
        // a text longer than a page turns pages before the script goes on
        int pages = game.commandArgs[2].length() / GameData.charsPerRow;
        for (int i = 0; i < pages; i++)
        {
            Emu.key(-5);
            assertEquals("a", game.commandArgs[0]);
        }
        Emu.key(-5);
        Emu.frames(3);
        assertFalse(game.inScript);
        assertEquals(7, Game.scriptVars[0]);
    }

    @Test
    public void b_chapterChecksStopTheScript() throws Exception
    {
        Game.scriptVars[0] = 1;
        run("b(0)c(2)d(5)");
        assertFalse(game.inScript);
        assertEquals(1, Game.scriptVars[0]);
        // u passes on both ends of its range and fails outside it
        run("b(0)u(1,3)d(3)");
        assertEquals(3, Game.scriptVars[0]);
        run("b(0)u(3,3)d(4)");
        assertEquals(4, Game.scriptVars[0]);
        run("b(0)u(5,6)d(9)");
        assertEquals(4, Game.scriptVars[0]);
        // chapter 9 passes any value; b picks the chapter that d writes
        run("b(9)c(77)b(2)d(8)");
        assertEquals(8, Game.scriptVars[2]);
    }

    @Test
    public void c_rolesAndLayersChange() throws Exception
    {
        run("v(2)");
        assertTrue((game.roleFlags[game.sceneIndex] & 1 << 2) != 0);
        run("6(2)");
        assertTrue((game.roleFlags[game.sceneIndex] & 1 << 2) == 0);
        short shown = game.roleFlags[game.sceneIndex];
        run("0(1,2)");
        assertEquals((short) (shown ^ 6), game.roleFlags[game.sceneIndex]);
        Role one = Game.mapRoles[1];
        Role two = Game.mapRoles[2];
        run("z(1,2)");
        assertSame(two, Game.mapRoles[1]);
        assertSame(one, Game.mapRoles[2]);
        run("q(0,4,6,9)q(1,5,6,3)");
        assertEquals(9, ((byte[][]) Emu.field(game, "groundLayer"))[4][6]);
        assertEquals(3, ((byte[][]) Emu.field(game, "objectLayer"))[5][6]);
    }

    @Test
    public void ca_aRandomItemStaysShownUntilTheKey() throws Exception
    {
        // k with -1 gives one item picked at random and shows it until a key
        run("k(0,-1,2)");
        int item = game.selectedItem;
        assertTrue(item >= 0);
        assertNotNull(Emu.bagEntry(item));
        Emu.frames(3);
        assertEquals(item, game.selectedItem);
        Emu.key(-5);
        assertEquals(-1, game.selectedItem);
        assertFalse(game.inScript);
    }

    @Test
    public void d_mapChangeAndEnd() throws Exception
    {
        // i changes the map with the transition and places the hero at row 10, column 3
        run("i(5,10,3)");
        Emu.waitLevel(0);
        assertEquals("5", GameData.mapIds[game.sceneIndex]);
        assertEquals(3, Game.mapRoles[game.heroIndex].posX / 16);
        assertEquals(10, Game.mapRoles[game.heroIndex].posY / 16);
        // d(100) ends the game and returns to the main menu
        run("d(100)");
        assertEquals(3, GameData.initialLevel);
    }
}
