import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation of a role: a list of frames that draw steps through, one frame per call.
 */
public final class Action
{
    /**
     * Draws the current frame and steps to the next one. Returns 1 when the frame just drawn is
     * the last one, 0 otherwise. Mode 2 plays once and stays on the last frame; every other mode
     * starts over after it. The fifth argument is not used.
     */
    public final int draw(Graphics g, int x, int y, int mode, int unused, int flip, int kind, Image image)
    {
        frames[frameIndex].drawFrame(g, x, y, flip, kind, image);
        if (frameIndex < frameCount - 1)
        {
            frameIndex++;
            finished = false;
            return 0;
        }
        if (mode != 2)
        {
            frameIndex = 0;
        }
        finished = true;
        return 1;
    }

    byte frameCount;
    Frame frames[];
    int frameIndex;
    /**
     * True after the last frame has been drawn. Role.resetAction also sets it.
     */
    boolean finished;
}
