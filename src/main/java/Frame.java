/*
 * Draws one animation frame built from parts, each a rectangle cut from a sheet image and placed
 * relative to the frame's own offset. Sheets are loaded lazily into Game's shared image arrays and
 * cached there, so each sheet is loaded once for all frames. Without flip, each part is drawn with
 * its stored transform. With flip, each part is reflected horizontally and its transform is
 * swapped. The flip used is kept in lastFlip so Role can mirror hit box offsets to match what was
 * last drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frame
{
    /**
     * offsetX and offsetY are the caller's anchor, added to the frame offset and each part's
     * offset. imgType picks the sheet family, and a non-null extImg replaces the sheet lookup on
     * the unflipped path only.
     */
    public final void drawFrame(Graphics g, int offsetX, int offsetY, int flip, int imgType, Image extImg)
    {
        // Set before any drawing, so the value is stored even if a part later throws.
        lastFlip = flip;
        try
        {
            if (flip == 0)
            {
                for (int i = 0; i < dataCount; i++)
                {
                    int x = offsetX + this.offsetX + offsetXAdd[i];
                    int y = offsetY + this.offsetY + offsetYAdd[i];
                    // With an external image the part goes through drawImageClipped, which takes
                    // no transform and touches no cache.
                    if (extImg != null)
                    {
                        GameData.drawImageClipped(g, extImg, cutX[i], cutY[i], cutSizeX[i], cutSizeY[i], x, y);
                        continue;
                    }
                    // imgType 0 uses the party sheets, 112 the effect sheets, and any other value
                    // the role sheets.
                    if (imgType == 0)
                    {
                        // The first use of a slot loads it and stores it in Game, and later frames
                        // reuse that same image.
                        if (Game.partyImages[imgID[i]] == null)
                        {
                            Game.partyImages[imgID[i]] = GameData.loadImage(Game.partyImageNames[imgID[i]]);
                        }
                        GameData.drawImageRegion(g, Game.partyImages[imgID[i]], cutX[i], cutY[i], cutSizeX[i], cutSizeY[i], x, y, transform[i]);
                    } else if (imgType == 112)
                    {
                        if (Game.effectImages[imgID[i]] == null)
                        {
                            Game.effectImages[imgID[i]] = GameData.loadImage(Game.effectPaths[imgID[i]]);
                        }
                        GameData.drawImageRegion(g, Game.effectImages[imgID[i]], cutX[i], cutY[i], cutSizeX[i], cutSizeY[i], x, y, transform[i]);
                    } else
                    {
                        if (Game.roleImages[imgID[i]] == null)
                        {
                            Game.roleImages[imgID[i]] = GameData.loadImage(Game.roleNames[imgID[i]]);
                        }
                        GameData.drawImageRegion(g, Game.roleImages[imgID[i]], cutX[i], cutY[i], cutSizeX[i], cutSizeY[i], x, y, transform[i]);
                    }
                }

            } else
            {
                // mirrored: reflect each part, with the frame offset, around x and swap its
                // transform
                for (int j = 0; j < dataCount; j++)
                {
                    // Example: anchor 100, frame offsetX 10, part offsetXAdd 5, width 20.
                    // Unflipped, the part spans 115 to 135. Here x = 100 - 10 - 25 = 65, so it
                    // spans 65 to 85, the mirror of 115 to 135 about 100.
                    int x = offsetX - this.offsetX - (offsetXAdd[j] + cutSizeX[j]);
                    int y = offsetY + this.offsetY + offsetYAdd[j];
                    byte mode = transform[j];
                    // Transforms 0 and 1 swap, and so do 2 and 3. Any other value is passed
                    // through unchanged.
                    if (mode == 0)
                    {
                        mode = 1;
                    } else if (mode == 1)
                    {
                        mode = 0;
                    } else if (mode == 2)
                    {
                        mode = 3;
                    } else if (mode == 3)
                    {
                        mode = 2;
                    }
                    // The flipped path picks the party sheets for imgType 0 and the role sheets
                    // for every other value.
                    if (imgType == 0)
                    {
                        if (Game.partyImages[imgID[j]] == null)
                        {
                            Game.partyImages[imgID[j]] = GameData.loadImage(Game.partyImageNames[imgID[j]]);
                        }
                        GameData.drawImageRegion(g, Game.partyImages[imgID[j]], cutX[j], cutY[j], cutSizeX[j], cutSizeY[j], x, y, mode);
                        continue;
                    }
                    if (Game.roleImages[imgID[j]] == null)
                    {
                        Game.roleImages[imgID[j]] = GameData.loadImage(Game.roleNames[imgID[j]]);
                    }
                    GameData.drawImageRegion(g, Game.roleImages[imgID[j]], cutX[j], cutY[j], cutSizeX[j], cutSizeY[j], x, y, mode);
                }

            }
        }
        catch (Exception exception)
        {
            // The exception is only printed, so any parts after the failing one are not drawn on
            // this call.
            System.out.println("" + exception + "error in FRAME.drawFrame=imgID[i]]=");
        }
    }

    int offsetX;
    int offsetY;
    short nextState;
    /**
     * Number of parts. imgID, offsetXAdd, offsetYAdd, cut* and transform are parallel arrays of
     * this length, indexed by part.
     */
    byte dataCount;
    byte imgID[];
    int offsetXAdd[];
    int offsetYAdd[];
    int cutX[];
    int cutY[];
    int cutSizeX[];
    int cutSizeY[];
    byte transform[];
    /**
     * When rectCount, hitBoxCount or effectCount is 0 at load, the matching arrays are left null.
     */
    byte rectCount;
    int rectX[];
    int rectY[];
    int rectWidth[];
    int rectHeight[];
    byte hitBoxCount;
    int hitBoxX[];
    int hitBoxY[];
    int hitBoxWidth[];
    int hitBoxHeight[];
    byte effectCount;
    int effectX[];
    int effectY[];
    int effectWidth[];
    int effectHeight[];
    /**
     * Written by drawFrame and read by Role.getHitOffsetX to choose plain or mirrored hit box
     * coordinates.
     */
    int lastFlip;
}
