import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts MIDlet1 in MicroEmulator's headless mode, as the host does, and sends keys through the
 * emulator's own key path, so they are handled on its event thread between paints.
 */
final class Emu
{
    static MainCanvas canvas;

    static synchronized MainCanvas start() throws Exception
    {
        if (canvas != null) return canvas;
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--quiet",
                "--device", "device240/device.xml", "MIDlet1" });
        waitFor("MainCanvas shown", new Callable<Boolean>()
        {
            public Boolean call()
            {
                Displayable d = Display.getDisplay(MIDlet1.instance).getCurrent();
                if (d instanceof MainCanvas) canvas = (MainCanvas) d;
                return canvas != null;
            }
        }, 10000);
        return canvas;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(MIDlet1.instance).getDisplayAccess();
    }

    /** Presses and releases a key and waits until the game has handled both. */
    static void key(int code) throws Exception
    {
        press(code);
        release(code);
    }

    static void press(int code) throws Exception
    {
        display().keyPressed(code);
        sync();
    }

    static void release(int code) throws Exception
    {
        display().keyReleased(code);
        sync();
    }

    /** Waits until everything queued on the event thread so far has run. */
    static void sync() throws Exception
    {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDlet1.instance).callSerially(new Runnable()
        {
            public void run()
            {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
    }

    /** Lets the game run for the given time. */
    static void run(long millis) throws Exception
    {
        Thread.sleep(millis);
        sync();
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call().booleanValue())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    static void waitLevel(final int level) throws Exception
    {
        waitFor("level " + level, new Callable<Boolean>()
        {
            public Boolean call()
            {
                return Boolean.valueOf(GameData.initialLevel == level && GameData.state == 0);
            }
        }, 15000);
        sync();
    }

    static Object field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Game game() throws Exception
    {
        return (Game) field(canvas, "game");
    }

    /** Waits until the canvas has drawn n more frames. */
    static void frames(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            final Object last = field(canvas, "lastPaintTime");
            waitFor("a frame", new Callable<Boolean>()
            {
                public Boolean call() throws Exception
                {
                    return Boolean.valueOf(!last.equals(field(canvas, "lastPaintTime")));
                }
            }, 5000);
        }
    }

    static int intField(Object owner, String name) throws Exception
    {
        return ((Number) field(owner, name)).intValue();
    }

    static Role hero() throws Exception
    {
        return Game.mapRoles[game().heroIndex];
    }

    /** Holds an arrow key until the condition holds, then lets it go. */
    static void walk(int key, Callable<Boolean> until) throws Exception
    {
        press(key);
        waitFor("walk " + key, until, 20000);
        release(key);
    }

    /** Holds an arrow key until the hero has stopped moving, then lets it go. */
    static void walk(int key) throws Exception
    {
        Role hero = hero();
        press(key);
        int x, y;
        long end = System.currentTimeMillis() + 20000;
        do
        {
            x = hero.posX;
            y = hero.posY;
            frames(5);
        } while ((x != hero.posX || y != hero.posY) && System.currentTimeMillis() < end);
        release(key);
    }

    /** The bag entry {item id, count} of the item, or null. */
    static byte[] bagEntry(int itemId) throws Exception
    {
        for (int i = 0; i < game().bag.size(); i++)
        {
            byte[] item = (byte[]) game().bag.elementAt(i);
            if (item[0] == itemId) return item;
        }
        return null;
    }

    /** Launch, wait through the splash, answer the sound question with yes: the main menu. */
    static MainCanvas toMainMenu() throws Exception
    {
        start();
        waitLevel(3);
        key(-6);
        return canvas;
    }

    /** From the main menu: 开始, then the opening script played to its end by keys. */
    static Game newGame() throws Exception
    {
        toMainMenu();
        key(-5);
        waitFor("new game", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return Boolean.valueOf(game() != null && GameData.initialLevel == 0);
            }
        }, 10000);
        finishScript();
        return game();
    }

    /** Presses fire until the running script has ended. */
    static void finishScript() throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (game().inScript || GameData.state != 0)
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("script did not end");
            if (game().commandDone) key(-5);
            Thread.sleep(20);
        }
        sync();
    }
}
