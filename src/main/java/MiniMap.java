import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The map view: one rectangle per map, in the pixels of a view that may be larger than the
 * screen. Game.paintScene draws it, shifted by offsetX and offsetY.
 */
public final class MiniMap
{
    public MiniMap(Game owner)
    {
        this.owner = owner;
    }

    /**
     * Reads a byte area count, then per area: UTF map id, short x, y, w, h.
     */
    public final void load(String path)
    {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        try
        {
            byte areaCount = dis.readByte();
            areaNames = new String[areaCount];
            areaRects = new int[areaCount][4];
            for (int i = 0; i < areaCount; i++)
            {
                areaNames[i] = dis.readUTF();
                areaRects[i][0] = dis.readShort();
                areaRects[i][1] = dis.readShort();
                areaRects[i][2] = dis.readShort();
                areaRects[i][3] = dis.readShort();
            }
            dis.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Picks the area of the map id, drops the icon of the previous area and centres the current
     * area on the 240x320 screen. The map name is not needed here: paintScene looks names up by
     * id.
     */
    public final void setMap(String mapId, String mapName)
    {
        currentIndex = -1;
        for (int i = 0; i < areaNames.length; i++)
        {
            if (areaNames[i].equals(mapId))
            {
                currentIndex = i;
                break;
            }
        }
        icon = null;
        offsetX = 0;
        offsetY = 0;
        if (currentIndex >= 0)
        {
            offsetX = 120 - (areaRects[currentIndex][0] + areaRects[currentIndex][2] / 2);
            offsetY = 160 - (areaRects[currentIndex][1] + areaRects[currentIndex][3] / 2);
        }
    }

    Game owner;
    /**
     * Map ids as in GameData.mapIds, one per area.
     */
    String areaNames[];
    /**
     * Per area: x, y, w, h in view pixels.
     */
    int areaRects[][];
    /**
     * The area of the current map, or -1 when it has none.
     */
    int currentIndex = -1;
    /**
     * The current area's icon; paintScene loads it, setMap clears it.
     */
    Image icon;
    int offsetX;
    int offsetY;
}
