/**
 * One frame of a map object: a piece cut from one of the map's images, and a collision box
 * relative to the cell.
 */
public final class SpriteFrame
{
    /**
     * Index into Game.tileNames and Game.tileImages.
     */
    byte image;
    int cutX;
    int cutY;
    int cutW;
    int cutH;
    /**
     * A value above 0 blocks walkers.
     */
    byte blocking;
    int x;
    int y;
    int w;
    int h;
}
