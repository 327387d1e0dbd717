import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: the main menu items, help pages, about, back, and 退出 ending the MIDlet. */
public class MainMenuTest
{
    @Test
    public void menuHelpAboutAndExit() throws Exception
    {
        Emu.toMainMenu();
        // left from 开始 wraps to 退出, right wraps back
        Emu.key(-3);
        assertEquals(4, Emu.intField(Emu.canvas, "menuIndex"));
        Emu.key(-4);
        assertEquals(0, Emu.intField(Emu.canvas, "menuIndex"));
        // 帮助: pages move with up and down and wrap (the help has one page)
        Emu.key(-4);
        Emu.key(-4);
        Emu.key(-5);
        assertEquals(2, Emu.intField(Emu.canvas, "menuState"));
        Emu.key(-2);
        assertEquals(1 % GameData.keyHints.length, Emu.intField(Emu.canvas, "helpPage"));
        Emu.key(-1);
        Emu.key(-1);
        assertEquals(GameData.keyHints.length - 1, Emu.intField(Emu.canvas, "helpPage"));
        Emu.key(-7);
        assertEquals(0, Emu.intField(Emu.canvas, "menuState"));
        // 关于 shows its image until -7
        Emu.key(-4);
        Emu.key(-5);
        assertEquals(3, Emu.intField(Emu.canvas, "menuState"));
        Emu.frames(2);
        assertNotNull(Emu.field(Emu.canvas, "aboutImage"));
        Emu.key(-7);
        assertEquals(0, Emu.intField(Emu.canvas, "menuState"));
        assertNull(Emu.field(Emu.canvas, "aboutImage"));
        // 退出 destroys the MIDlet: the host drops its context
        final MIDlet1 midlet = MIDlet1.instance;
        Emu.key(-4);
        // the display closes with the MIDlet, so this key is not waited for
        Emu.display().keyPressed(-5);
        Emu.waitFor("MIDlet destroyed", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(MIDletBridge.getMIDletContext(midlet) == null && MIDlet1.instance == null);
            }
        }, 5000);
    }
}
