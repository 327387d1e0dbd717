import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the splash, the sound question, then the main menu. */
public class StartTest
{
    @Test
    public void splashThenSoundQuestionThenMainMenu() throws Exception
    {
        MainCanvas canvas = Emu.start();
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        assertEquals(7, GameData.initialLevel);
        // keys are ignored on the splash
        Emu.key(-6);
        assertEquals(7, GameData.initialLevel);
        Emu.waitLevel(3);
        assertTrue(((Boolean) Emu.field(canvas, "soundPromptPending")).booleanValue());
        // other keys are swallowed until the question is answered
        Emu.key(-4);
        assertEquals(0, ((Integer) Emu.field(canvas, "menuIndex")).intValue());
        Emu.key(-7);
        assertFalse(((Boolean) Emu.field(canvas, "soundPromptPending")).booleanValue());
        assertEquals(0, canvas.musicOn);
        Emu.key(-4);
        assertEquals(1, ((Integer) Emu.field(canvas, "menuIndex")).intValue());
    }
}
