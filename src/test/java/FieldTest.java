import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Jobs 4, 5, 7 and 8 on a new game: walking, talking, the portal with its chapter gate and the
 * map view, in the order a player meets them.
 */
public class FieldTest
{
    /** The first and one past the last column that the role's frame paints, drawn at x 32. */
    static int[] columns(Role role, int flip)
    {
        Image image = Image.createImage(64, 64);
        Action action = role.actions[role.actionIndex];
        action.frames[action.frameIndex].drawFrame(image.getGraphics(), 32, 48, flip, 0, null);
        int[] rgb = new int[64 * 64];
        image.getRGB(rgb, 0, 64, 0, 0, 64, 64);
        int first = 64, end = 0;
        for (int i = 0; i < rgb.length; i++)
        {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) continue;
            first = Math.min(first, i % 64);
            end = Math.max(end, i % 64 + 1);
        }
        return new int[] { first, end };
    }

    @Test
    public void walkTalkPortalAndMapView() throws Exception
    {
        Game game = Emu.newGame();
        Role hero = Emu.hero();
        int x = hero.posX;
        // job 4: the hero walks 5 px a frame while the key is held and stops on release
        Emu.press(-4);
        Emu.frames(3);
        Emu.release(-4);
        int stopped = hero.posX;
        assertTrue(stopped > x && (stopped - x) % 5 == 0);
        Emu.frames(3);
        assertEquals(stopped, hero.posX);
        // facing the other way draws the hero mirrored around his x
        int[] plain = columns(hero, 0), mirrored = columns(hero, 1);
        assertTrue(plain[0] < plain[1]);
        assertEquals(64 - plain[1], mirrored[0]);
        assertEquals(64 - plain[0], mirrored[1]);
        // job 7: below chapter value 2 the portal at (18,3) only shows its text
        Emu.walk(-3, () -> Emu.hero().posX / 16 == 3);
        Emu.walk(-2);
        assertTrue(game.inScript);
        assertEquals("提示", game.commandArgs[1]);
        assertEquals("先和悔明大师谈过再下山。", game.commandArgs[2]);
        Emu.finishScript();
        assertEquals("2", GameData.mapIds[game.sceneIndex]);
        // walls and roles block: back up to row 3, then right until the master at column 7
        Emu.walk(-1, () -> Emu.hero().posY / 16 == 3);
        Emu.walk(-4);
        assertTrue(hero.posX / 16 < 7 && hero.posX / 16 > 3);
        // the camera follows the hero
        assertEquals(Math.max(-16 * Game.mapWidth + 240, Math.min(0, -(hero.posX - 120))), Game.cameraX);
        // job 5: fire next to the master runs his text for chapter 1
        Emu.key(-5);
        assertTrue(game.inScript);
        assertEquals(Game.mapRoles[Game.roleLayer[3][7] - 1].getLabel(0), Emu.field(game, "scriptText"));
        Emu.finishScript();
        // his script gave two weapons, put a flag on the object layer (q), finished task 0,
        // added task 1 and moved the chapter value to 2
        assertEquals(22, ((byte[]) game.bag.elementAt(1))[0]);
        assertEquals(23, ((byte[]) game.bag.elementAt(2))[0]);
        assertEquals(6, ((byte[][]) Emu.field(game, "objectLayer"))[18][2]);
        assertEquals(0, ((byte[]) Emu.field(game, "taskStates"))[0]);
        assertEquals("下山去山下村庄", ((String[]) Emu.field(game, "taskTexts"))[1]);
        assertEquals(2, Game.scriptVars[0]);
        // job 8: the map view shows the area of map 2 with its icon, -7 closes it
        Emu.key(-7);
        assertTrue(game.showMiniMap);
        assertEquals("2", game.miniMap.areaNames[game.miniMap.currentIndex]);
        Emu.frames(2);
        assertNotNull(game.miniMap.icon);
        Emu.key(-5);
        assertTrue(game.showMiniMap);
        Emu.key(-7);
        assertFalse(game.showMiniMap);
        assertNull(game.miniMap.icon);
        // the portal now leads to map 5
        Emu.walk(-3, () -> Emu.hero().posX / 16 == 3);
        Emu.walk(-2);
        Emu.waitLevel(0);
        assertEquals("5", GameData.mapIds[game.sceneIndex]);
        assertEquals(3, Emu.hero().posX / 16);
        assertEquals(8, Emu.hero().posY / 16);
        // map 5 has no area in the map view
        Emu.key(-7);
        assertEquals(-1, game.miniMap.currentIndex);
        Emu.key(-7);
    }
}
