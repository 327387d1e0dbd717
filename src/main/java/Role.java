/*
 * Holds a unit's battle stats together with its animation set: actions, each a list of Frames,
 * each a list of sheet parts plus rect, hit box and effect boxes. load reads that set from a
 * binary stream, while copyFrom deep-copies it from another Role and places the copy. Either must
 * run before draw or the box getters, since actions is null until then. actionIndex selects the
 * action that draw, resetAction and every getter work on, and setAction and setState change it.
 * save and loadStats persist the stats in a fixed layout of bytes and shorts that both methods
 * must share.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Role
{
    /**
     * The Game is kept so setAction can consult its pendingStop flag.
     */
    public Role(Game paramGame)
    {
        game = paramGame;
    }

    /**
     * lastToggle starts at 0, so the first call always flips. After that, calls within 1000 ms of
     * the last flip do nothing.
     */
    public final void toggleBlink()
    {
        if (System.currentTimeMillis() - lastToggle < 1000L)
            return;
        lastToggle = System.currentTimeMillis();
        blink = !blink;
    }

    /**
     * Scales progress toward the next level to 0..30. Example: exp 50 with next threshold 200
     * gives 30*50/200 = 7. At the last level it reports a full 30, and any exception, such as a
     * zero threshold dividing by zero, yields 0.
     */
    public final int expPercent(int paramInt)
    {
        try
        {
            if (level + 1 >= GameData.expThresholds.length)
                return 30;
            return 30 * exp / GameData.expThresholds[level + 1];
        }
        catch (Exception localException)
        {
        }
        return 0;
    }

    /**
     * Sets current and maximum hp, mp and defence to the same values and clears exp, bonusDef,
     * effectA and effectB. Level, morale, equipment and skills are left unchanged.
     */
    public final void setStats(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, short paramShort1, short paramShort2, short paramShort3, short paramShort4)
    {
        maxHp = paramInt1;
        hp = paramInt1;
        maxMp = paramInt2;
        mp = paramInt2;
        minAttack = paramInt3;
        maxAttack = paramInt4;
        maxDefence = paramInt5;
        defence = paramInt5;
        exp = 0;
        bonusDef = 0;
        effectA = 0;
        effectB = 0;
    }

    /**
     * Acts on whichever action actionIndex points at now, so callers must reset before changing
     * the index.
     */
    public final void resetAction()
    {
        actions[actionIndex].frameIndex = 0;
        actions[actionIndex].finished = true;
    }

    /**
     * Indices at or past stringCount give null instead of reading the array.
     */
    public final String getLabel(int paramInt)
    {
        if (paramInt >= stringCount)
            return null;
        return strings[paramInt];
    }

    /**
     * Passing 1 draws facing the other way without changing the stored flip: flip 0 draws as 1,
     * and 1 as 0. The result is true only when Action.draw returns 1.
     */
    public final boolean draw(Graphics paramGraphics, int paramInt)
    {
        int i;
        i = flip;
        if (paramInt == 1)
        {
            i = 1 - flip;
        }
        if (actions[actionIndex].draw(paramGraphics, posX, posY, drawMode, 0, i, kind, null) == 1)
            return true;
        return false;
    }

    /**
     * Both bounds move together, so the spread is kept: a range of 5..9 plus 3 becomes 8..12.
     */
    public final void addAttack(int paramInt)
    {
        minAttack = minAttack + paramInt;
        maxAttack = maxAttack + paramInt;
    }

    /**
     * Only current defence changes; maxDefence stays as it was.
     */
    public final void addDefence(int paramInt)
    {
        defence = defence + paramInt;
    }

    /**
     * Each argument below 0 leaves its field unchanged, so setAction(-1, -1, 1) only sets the
     * flip.
     */
    public final void setAction(int paramInt1, int paramInt2, int paramInt3)
    {
        if (paramInt1 >= 0)
        {
            // The old action is rewound before the index moves, and only when the action actually
            // changes and the game does not set pendingStop.
            if (actionIndex != paramInt1 && !game.pendingStop)
            {
                resetAction();
            }
            actionIndex = paramInt1;
        }
        if (paramInt2 >= 0)
            drawMode = (byte)paramInt2;
        if (paramInt3 >= 0)
            flip = (byte)paramInt3;
    }

    /**
     * Example: kind 0 with scriptVars[0] at 1. setState(1) gives action 13, unflipped, and
     * setState(3) gives action 14 flipped with state stored as 2. State 3 is thus always the
     * flipped form of state 2.
     */
    public final void setState(int paramInt)
    {
        // Kind 0 uses the alternate action set at 12 and up until Game.scriptVars[0] reaches 4.
        // After that it shares the base set.
        if (kind != 0 || Game.scriptVars[0] >= 4)
        {
            state = paramInt;
            if (state == 3)
            {
                state = 2;
                actionIndex = 2;
                flip = 1;
            }
            else
            {
                actionIndex = paramInt;
                flip = 0;
            }
        }
        else
        {
            state = paramInt;
            if (state == 3)
            {
                state = 2;
                actionIndex = 14;
                flip = 1;
            }
            else
            {
                actionIndex = 12 + paramInt;
                flip = 0;
            }
        }
    }

    /**
     * Stream layout: an action count byte, then per action a frame count byte, then per frame a
     * part count and two int offsets. Each part has an image byte, six ints and a transform byte.
     * Then come three counted groups of four-int boxes, then a short nextState, and last the extra
     * byte arrays. All counts are signed bytes, so at most 127 each.
     */
    public final void load(DataInputStream paramDataInputStream)
    {
        try
        {
            actionCount = paramDataInputStream.readByte();
            actions = new Action[actionCount];
            for (int i = 0; i < actionCount; i++)
            {
                actions[i] = new Action();
                Action action = actions[i];
                // An IOException in a frame or action is printed and the loops go on, reading the
                // next record from wherever the stream stopped.
                try
                {
                    action.frameCount = paramDataInputStream.readByte();
                    action.frames = new Frame[action.frameCount];
                    for (int i1 = 0; i1 < action.frameCount; i1++)
                    {
                        action.frames[i1] = new Frame();
                        Frame frame = action.frames[i1];
                        try
                        {
                            frame.dataCount = paramDataInputStream.readByte();
                            frame.offsetX = paramDataInputStream.readInt();
                            frame.offsetY = paramDataInputStream.readInt();
                            frame.imgID = new byte[frame.dataCount];
                            frame.offsetXAdd = new int[frame.dataCount];
                            frame.offsetYAdd = new int[frame.dataCount];
                            frame.cutX = new int[frame.dataCount];
                            frame.cutY = new int[frame.dataCount];
                            frame.cutSizeX = new int[frame.dataCount];
                            frame.cutSizeY = new int[frame.dataCount];
                            frame.transform = new byte[frame.dataCount];
                            for (int j1 = 0; j1 < frame.dataCount; j1++)
                            {
                                frame.imgID[j1] = paramDataInputStream.readByte();
                                frame.offsetXAdd[j1] = paramDataInputStream.readInt();
                                frame.offsetYAdd[j1] = paramDataInputStream.readInt();
                                frame.cutX[j1] = paramDataInputStream.readInt();
                                frame.cutY[j1] = paramDataInputStream.readInt();
                                frame.cutSizeX[j1] = paramDataInputStream.readInt();
                                frame.cutSizeY[j1] = paramDataInputStream.readInt();
                                frame.transform[j1] = paramDataInputStream.readByte();
                            }

                            frame.rectCount = paramDataInputStream.readByte();
                            // When the count is 0 the box arrays stay null and the loop below does
                            // not run.
                            if (frame.rectCount > 0)
                            {
                                frame.rectX = new int[frame.rectCount];
                                frame.rectY = new int[frame.rectCount];
                                frame.rectWidth = new int[frame.rectCount];
                                frame.rectHeight = new int[frame.rectCount];
                            }
                            for (int k1 = 0; k1 < frame.rectCount; k1++)
                            {
                                frame.rectX[k1] = paramDataInputStream.readInt();
                                frame.rectY[k1] = paramDataInputStream.readInt();
                                frame.rectWidth[k1] = paramDataInputStream.readInt();
                                frame.rectHeight[k1] = paramDataInputStream.readInt();
                            }

                            frame.hitBoxCount = paramDataInputStream.readByte();
                            if (frame.hitBoxCount > 0)
                            {
                                frame.hitBoxX = new int[frame.hitBoxCount];
                                frame.hitBoxY = new int[frame.hitBoxCount];
                                frame.hitBoxWidth = new int[frame.hitBoxCount];
                                frame.hitBoxHeight = new int[frame.hitBoxCount];
                            }
                            for (int l1 = 0; l1 < frame.hitBoxCount; l1++)
                            {
                                frame.hitBoxX[l1] = paramDataInputStream.readInt();
                                frame.hitBoxY[l1] = paramDataInputStream.readInt();
                                frame.hitBoxWidth[l1] = paramDataInputStream.readInt();
                                frame.hitBoxHeight[l1] = paramDataInputStream.readInt();
                            }

                            frame.effectCount = paramDataInputStream.readByte();
                            if (frame.effectCount > 0)
                            {
                                frame.effectX = new int[frame.effectCount];
                                frame.effectY = new int[frame.effectCount];
                                frame.effectWidth = new int[frame.effectCount];
                                frame.effectHeight = new int[frame.effectCount];
                            }
                            for (int i2 = 0; i2 < frame.effectCount; i2++)
                            {
                                frame.effectX[i2] = paramDataInputStream.readInt();
                                frame.effectY[i2] = paramDataInputStream.readInt();
                                frame.effectWidth[i2] = paramDataInputStream.readInt();
                                frame.effectHeight[i2] = paramDataInputStream.readInt();
                            }

                            frame.nextState = paramDataInputStream.readShort();
                        }
                        catch (IOException ioexception)
                        {
                            System.out.println("" + ioexception + "error in Frame.loadFrame");
                        }
                    }
                }
                catch (IOException ioexception)
                {
                    System.out.println("" + ioexception + "error in Action.loadFrame");
                }
            }

            // Extra data follows every action: a count byte, then for each entry a length byte and
            // that many bytes.
            byte byte0 = paramDataInputStream.readByte();
            extraData = new byte[byte0][];
            for (int j = 0; j < byte0; j++)
            {
                byte byte1 = paramDataInputStream.readByte();
                extraData[j] = new byte[byte1];
                for (int k = 0; k < byte1; k++)
                    extraData[j][k] = paramDataInputStream.readByte();
            }

            return;
        }
        catch (IOException ioexception)
        {
            System.out.println("" + ioexception + "error in ROLE.loadRole");
        }
    }

    /**
     * Builds fresh arrays for every action, frame and box, so later changes to either role's
     * animation do not reach the other. Note that y comes before x in the parameters. Beyond the
     * animation it copies only kind, hp, unitType, drawMode and memberIndex; other stats, level
     * and strings keep this role's values.
     */
    public final void copyFrom(Role paramRole, int y, int x, int mode)
    {
        kind = paramRole.kind;
        hp = paramRole.hp;
        actionCount = paramRole.actionCount;
        unitType = paramRole.unitType;
        actions = new Action[paramRole.actionCount];
        for (int l = 0; l < actionCount; l++)
        {
            actions[l] = new Action();
            Action action = actions[l];
            Action action1 = paramRole.actions[l];
            action.frameCount = action1.frameCount;
            action.frames = new Frame[action.frameCount];
            for (int i1 = 0; i1 < action.frameCount; i1++)
            {
                action.frames[i1] = new Frame();
                Frame frame = action.frames[i1];
                Frame frame1 = action1.frames[i1];
                frame.offsetX = frame1.offsetX;
                frame.offsetY = frame1.offsetY;
                frame.dataCount = frame1.dataCount;
                frame.imgID = new byte[frame.dataCount];
                frame.offsetXAdd = new int[frame.dataCount];
                frame.offsetYAdd = new int[frame.dataCount];
                frame.cutX = new int[frame.dataCount];
                frame.cutY = new int[frame.dataCount];
                frame.cutSizeX = new int[frame.dataCount];
                frame.cutSizeY = new int[frame.dataCount];
                frame.transform = new byte[frame.dataCount];
                for (int j1 = 0; j1 < frame.dataCount; j1++)
                {
                    frame.imgID[j1] = frame1.imgID[j1];
                    frame.offsetXAdd[j1] = frame1.offsetXAdd[j1];
                    frame.offsetYAdd[j1] = frame1.offsetYAdd[j1];
                    frame.cutX[j1] = frame1.cutX[j1];
                    frame.cutY[j1] = frame1.cutY[j1];
                    frame.cutSizeX[j1] = frame1.cutSizeX[j1];
                    frame.cutSizeY[j1] = frame1.cutSizeY[j1];
                    frame.transform[j1] = frame1.transform[j1];
                }

                frame.rectCount = frame1.rectCount;
                // Rect arrays are always allocated here, with zero length when rectCount is 0,
                // unlike the null left by load.
                frame.rectX = new int[frame.rectCount];
                frame.rectY = new int[frame.rectCount];
                frame.rectWidth = new int[frame.rectCount];
                frame.rectHeight = new int[frame.rectCount];
                for (int k1 = 0; k1 < frame.rectCount; k1++)
                {
                    frame.rectX[k1] = frame1.rectX[k1];
                    frame.rectY[k1] = frame1.rectY[k1];
                    frame.rectWidth[k1] = frame1.rectWidth[k1];
                    frame.rectHeight[k1] = frame1.rectHeight[k1];
                }

                frame.hitBoxCount = frame1.hitBoxCount;
                if (frame.hitBoxCount > 0)
                {
                    frame.hitBoxX = new int[frame.hitBoxCount];
                    frame.hitBoxY = new int[frame.hitBoxCount];
                    frame.hitBoxWidth = new int[frame.hitBoxCount];
                    frame.hitBoxHeight = new int[frame.hitBoxCount];
                }
                for (int l1 = 0; l1 < frame.hitBoxCount; l1++)
                {
                    frame.hitBoxX[l1] = frame1.hitBoxX[l1];
                    frame.hitBoxY[l1] = frame1.hitBoxY[l1];
                    frame.hitBoxWidth[l1] = frame1.hitBoxWidth[l1];
                    frame.hitBoxHeight[l1] = frame1.hitBoxHeight[l1];
                }

                frame.effectCount = frame1.effectCount;
                if (frame.effectCount > 0)
                {
                    frame.effectX = new int[frame.effectCount];
                    frame.effectY = new int[frame.effectCount];
                    frame.effectWidth = new int[frame.effectCount];
                    frame.effectHeight = new int[frame.effectCount];
                }
                for (int i2 = 0; i2 < frame.effectCount; i2++)
                {
                    frame.effectX[i2] = frame1.effectX[i2];
                    frame.effectY[i2] = frame1.effectY[i2];
                    frame.effectWidth[i2] = frame1.effectWidth[i2];
                    frame.effectHeight[i2] = frame1.effectHeight[i2];
                }

                frame.nextState = frame1.nextState;
            }

        }

        // extraData of the source must be non-null, meaning it was built by load or copyFrom.
        extraData = new byte[paramRole.extraData.length][];
        for (int j = 0; j < extraData.length; j++)
        {
            extraData[j] = new byte[paramRole.extraData[j].length];
            for (int k = 0; k < extraData[j].length; k++)
                extraData[j][k] = paramRole.extraData[j][k];

        }

        // mode 0: coordinates are in tiles
        if (mode == 0)
        {
            // Example: tile x 3, y 2 gives posX 48 and posY 40; each tile is 16 units and y gets a
            // further 8.
            posX = x << 4;
            posY = (y << 4) + 8;
        }
        else
        {
            posX = x;
            posY = y;
        }
        drawMode = paramRole.drawMode;
        memberIndex = paramRole.memberIndex;
    }

    /**
     * Uses the flip stored by the frame's last drawFrame. Mirrored, it returns the negated right
     * edge: hitBoxX 4, width 10 gives -14. Any exception, such as actions not yet loaded, returns
     * 0.
     */
    public final int getHitOffsetX()
    {
        Action action;
        Frame frame;
        try
        {
            action = actions[actionIndex];
            frame = action.frames[action.frameIndex];
            if (frame.hitBoxCount < 1)
                return 0;
            if (frame.lastFlip == 0)
                return frame.hitBoxX[0];
            return -(frame.hitBoxX[0] + frame.hitBoxWidth[0]);
        }
        catch (Exception exception)
        {
            return 0;
        }
    }

    /**
     * Returns the first hit box's height, or 0 with no hit box. Unlike getHitOffsetX, it has no
     * guard, so a bad index throws.
     */
    public final int getHitOffsetY()
    {
        Action action = actions[actionIndex];
        Frame frame = action.frames[action.frameIndex];
        if (frame.hitBoxCount < 1)
            return 0;
        return frame.hitBoxHeight[0];
    }

    /**
     * Returns the first hit box's width, or 0 when the frame has none.
     */
    public final int getBoxRight()
    {
        Action action = actions[actionIndex];
        Frame frame = action.frames[action.frameIndex];
        if (frame.hitBoxCount < 1)
            return 0;
        return frame.hitBoxWidth[0];
    }

    /**
     * Returns the first hit box's y value, or 0 when the frame has none.
     */
    public final int getBoxLeft()
    {
        Action action = actions[actionIndex];
        Frame frame = action.frames[action.frameIndex];
        if (frame.hitBoxCount < 1)
            return 0;
        return frame.hitBoxY[0];
    }

    /**
     * Returns the first rect's width, or 0 when the current frame has no rect.
     */
    public final int getEffectX()
    {
        Action action = actions[actionIndex];
        Frame frame = action.frames[action.frameIndex];
        if (frame.rectCount < 1)
            return 0;
        return frame.rectWidth[0];
    }

    /**
     * Returns the first rect's height, or 0 without a rect.
     */
    public final int getEffectY()
    {
        Action action = actions[actionIndex];
        Frame frame = action.frames[action.frameIndex];
        if (frame.rectCount < 1)
            return 0;
        return frame.rectHeight[0];
    }

    /**
     * Returns the first rect's x value, or 0 without a rect.
     */
    public final int getEffectW()
    {
        Action action = actions[actionIndex];
        Frame frame = action.frames[action.frameIndex];
        if (frame.rectCount < 1)
            return 0;
        return frame.rectX[0];
    }

    /**
     * Returns the first rect's y value, or 0 without a rect.
     */
    public final int getEffectH()
    {
        Action action = actions[actionIndex];
        Frame frame = action.frames[action.frameIndex];
        if (frame.rectCount < 1)
            return 0;
        return frame.rectY[0];
    }

    /**
     * Draws from GameData.randomInt using the current bounds, so addAttack shifts every later
     * roll.
     */
    public final int rollAttack()
    {
        return GameData.randomInt(minAttack, maxAttack);
    }

    /**
     * A negative mp is clamped to 0 in the field itself, not just in the returned value.
     */
    public final int getMp()
    {
        if (mp < 0)
            mp = 0;
        return mp;
    }

    /**
     * Like getMp, writes the clamp back, so hp driven below 0 by damage is stored as 0.
     */
    public final int getHp()
    {
        if (hp < 0)
            hp = 0;
        return hp;
    }

    /**
     * The field order and widths must match loadStats exactly. Byte fields keep only their low 8
     * bits and read back signed, so a minAttack of 200 comes back as -56. Short fields hold -32768
     * to 32767.
     */
    public final void save(DataOutputStream paramDataOutputStream)
    {
        try
        {
            paramDataOutputStream.writeByte(level);
            paramDataOutputStream.writeShort(hp);
            paramDataOutputStream.writeShort(maxHp);
            paramDataOutputStream.writeShort(mp);
            paramDataOutputStream.writeShort(maxMp);
            paramDataOutputStream.writeByte(minAttack);
            paramDataOutputStream.writeByte(maxAttack);
            paramDataOutputStream.writeByte(defence);
            paramDataOutputStream.writeByte(maxDefence);
            paramDataOutputStream.writeByte(morale);
            paramDataOutputStream.writeShort(exp);
            paramDataOutputStream.writeShort(bonusDef);
            paramDataOutputStream.writeByte(effectA);
            paramDataOutputStream.writeByte(effectB);
            paramDataOutputStream.writeShort(posX);
            paramDataOutputStream.writeShort(posY);
            // equipment and skills are four bytes each and never replaced, so a record is always
            // 24 bytes of fields plus 8, 32 bytes in all.
            for (int i = 0; i < equipment.length; i++)
                paramDataOutputStream.writeByte(equipment[i]);

            for (int j = 0; j < skills.length; j++)
                paramDataOutputStream.writeByte(skills[j]);

        }
        catch (IOException ioexception)
        {
            // On failure the stack trace is printed and later fields are not written, which can
            // leave a partial record in the stream.
            ioexception.printStackTrace();
        }
    }

    /**
     * Reads signed values, so a level saved as 130 loads as -126. On an IOException, fields read
     * so far keep their new values and the rest keep their old ones.
     */
    public final void loadStats(DataInputStream paramDataInputStream)
    {
        try
        {
            level = paramDataInputStream.readByte();
            hp = paramDataInputStream.readShort();
            maxHp = paramDataInputStream.readShort();
            mp = paramDataInputStream.readShort();
            maxMp = paramDataInputStream.readShort();
            minAttack = paramDataInputStream.readByte();
            maxAttack = paramDataInputStream.readByte();
            defence = paramDataInputStream.readByte();
            maxDefence = paramDataInputStream.readByte();
            morale = paramDataInputStream.readByte();
            exp = paramDataInputStream.readShort();
            bonusDef = paramDataInputStream.readShort();
            effectA = paramDataInputStream.readByte();
            effectB = paramDataInputStream.readByte();
            posX = paramDataInputStream.readShort();
            posY = paramDataInputStream.readShort();
            for (int i = 0; i < equipment.length; i++)
                equipment[i] = paramDataInputStream.readByte();

            for (int j = 0; j < skills.length; j++)
                skills[j] = paramDataInputStream.readByte();

        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Capped at maxHp: hp 90 with max 100 healed by 25 gives 100. A negative amount lowers hp with
     * no floor here; getHp clamps it on read.
     */
    public final void heal(int i)
    {
        hp = hp + i;
        if (hp > maxHp)
            hp = maxHp;
    }

    /**
     * hp is cut only when the maximum drops: max and hp both at 100, raised by -30, leaves both at
     * 70. Raising the maximum does not refill hp.
     */
    public final void raiseMaxHp(int i)
    {
        maxHp = maxHp + i;
        if (i < 0 && hp > maxHp)
            hp = maxHp;
    }

    /**
     * Same rule for mp: lowering maxMp pulls mp down, and raising it leaves mp as it is.
     */
    public final void raiseMaxMp(int i)
    {
        maxMp = maxMp + i;
        if (i < 0 && mp > maxMp)
            mp = maxMp;
    }

    /**
     * Kind 0 selects the alternate actions in setState, and the value is passed to Action.draw.
     */
    byte kind;
    public int level;
    public int hp = 100;
    int maxHp = 100;
    public int mp = 100;
    int maxMp = 100;
    public int minAttack = 5;
    public int maxAttack = 5;
    int defence = 1;
    /**
     * Field initializers run in declaration order, so this starts at defence's 1.
     */
    int maxDefence = defence;
    public int memberIndex;
    private short morale;
    short exp;
    short bonusDef;
    short effectA;
    short effectB;
    private byte equipment[] =
        {
            0, 0, 0, 0
        };
    private byte skills[] =
        {
            0, 0, 0, 0
        };
    private byte unitType = 3;
    private int initialValue = 100;
    /**
     * Declared after initialValue, so it starts at 100.
     */
    private int value = initialValue;
    public int posX;
    public int posY;
    /**
     * Index into actions shared by draw, resetAction and all box getters.
     */
    int actionIndex;
    byte flip;
    private byte actionCount;
    Action actions[];
    byte stringCount;
    String strings[];
    /**
     * Passed to Action.draw and copied by copyFrom; setAction changes it only for values of 0 or
     * more.
     */
    byte drawMode = 3;
    public boolean blink;
    boolean horizontalFirst;
    private long lastToggle;
    int reserved;
    public int cooldown = 5;
    public long tickCount;
    int phase;
    public boolean visible;
    public boolean alive;
    long startTime;
    private int state;
    /**
     * Filled by load and deep-copied by copyFrom; copyFrom needs the source's array to be
     * non-null.
     */
    private byte extraData[][];
    private Game game;
}
