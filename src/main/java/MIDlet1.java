import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: shows the game's canvas and keeps itself in instance so the exit item of the
 * main menu can close it.
 */
public class MIDlet1 extends MIDlet
{
    public MIDlet1()
    {
        instance = this;
    }

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static MIDlet1 instance;
    private MainCanvas canvas;
}
