import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An object of a map: frames that loop, one step per draw, and the collision box of the current
 * frame.
 */
public final class Sprite
{
    /**
     * Reads a byte frame count, then per frame: byte image, short cutX, cutY, cutW, cutH, byte
     * blocking, short x, y, w, h.
     */
    public final void load(DataInputStream dis)
    {
        try
        {
            frameCount = dis.readByte();
            frames = new SpriteFrame[frameCount];
            for (int i = 0; i < frameCount; i++)
            {
                SpriteFrame frame = new SpriteFrame();
                frame.image = dis.readByte();
                frame.cutX = dis.readShort();
                frame.cutY = dis.readShort();
                frame.cutW = dis.readShort();
                frame.cutH = dis.readShort();
                frame.blocking = dis.readByte();
                frame.x = dis.readShort();
                frame.y = dis.readShort();
                frame.w = dis.readShort();
                frame.h = dis.readShort();
                frames[i] = frame;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current frame's piece with its top-left at the cell's top-left and steps to the
     * next frame; after the last frame it starts over. The map draws every object with mode 1,
     * and every mode loops. The map image is loaded on first use.
     */
    public final void draw(Graphics g, int x, int y, int mode)
    {
        SpriteFrame frame = frames[frameIndex];
        if (Game.tileImages[frame.image] == null)
        {
            Game.tileImages[frame.image] = GameData.loadImage(Game.tileNames[frame.image]);
        }
        // A missing image draws nothing.
        if (Game.tileImages[frame.image] != null)
        {
            GameData.drawImageClipped(g, Game.tileImages[frame.image], frame.cutX, frame.cutY, frame.cutW, frame.cutH, x, y);
        }
        if (frameIndex < frameCount - 1)
        {
            frameIndex++;
        } else
        {
            // The last frame has been shown once, so script command p may go on.
            finished = true;
            frameIndex = 0;
        }
    }

    public final SpriteFrame getFrame()
    {
        return frames[frameIndex];
    }

    byte frameCount;
    SpriteFrame frames[];
    int frameIndex;
    /**
     * Set once the last frame has been drawn; it stays set.
     */
    boolean finished;
    /**
     * Counted down by script command 2; nothing else reads it.
     */
    int remaining;
}
