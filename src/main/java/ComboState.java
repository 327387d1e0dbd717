import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The mini game of script command am. MainCanvas handles its keys, draw runs it every frame and
 * isFinished tells the script to go on.
 * <ul>
 * <li>Mode 0: fire starts a round in which a marker runs along a bar; after two seconds it stops
 * and the round scores 0 to 10, more the nearer the marker is to the middle. Three rounds.</li>
 * <li>Mode 1: left and right move a paddle that catches falling balls, one point each. 30 s.</li>
 * <li>Mode 2: numbered targets appear and go; a digit key removes the targets with that digit
 * and scores the digit. 30 s.</li>
 * </ul>
 * When a game is over its score stays on screen for two seconds before isFinished answers true.
 */
public final class ComboState
{
    /**
     * The game is not needed by the rules.
     */
    public ComboState(int mode, Game game)
    {
        this.mode = mode;
        startTime = System.currentTimeMillis();
        newBall();
    }

    public final void draw(Graphics g)
    {
        long now = System.currentTimeMillis();
        g.setClip(0, 0, 240, 320);
        g.setColor(0x203040);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        if (endTime != 0)
        {
            drawCentred(g, "游戏结束", 130);
            drawCentred(g, "得分：" + score, 160);
            return;
        }
        if (mode == 0)
        {
            drawRound(g, now);
        } else if (mode == 1)
        {
            drawCatch(g, now);
        } else
        {
            drawTargets(g, now);
        }
        g.setColor(0xFFFFFF);
        g.drawString("得分：" + score, 10, 10, 0);
    }

    public final boolean isFinished()
    {
        return endTime != 0 && System.currentTimeMillis() - endTime >= SHOW_END;
    }

    /**
     * Mode 0. A round runs while state is 1; the marker bounces along the bar at a speed chosen
     * when the round starts.
     */
    private void drawRound(Graphics g, long now)
    {
        if (state == 1 && roundStart == 0)
        {
            roundStart = now;
            speed = 100 + random.nextInt(300);
        }
        if (state == 1)
        {
            long t = now - roundStart;
            if (t > ROUND_TIME)
            {
                t = ROUND_TIME;
            }
            markerPos = (int) (t * speed / 1000 % 400);
            if (markerPos > 200)
            {
                markerPos = 400 - markerPos;
            }
            if (t == ROUND_TIME)
            {
                score += 10 - Math.abs(markerPos - 100) / 10;
                roundStart = 0;
                state = 0;
            }
        }
        g.setColor(0xFFFFFF);
        g.drawRect(20, 150, 200, 20);
        g.setColor(0x00FF00);
        g.fillRect(115, 151, 10, 19);
        g.setColor(0xFF0000);
        g.fillRect(18 + markerPos, 145, 4, 30);
        g.setColor(0xFFFFFF);
        g.drawString("剩余次数：" + chances, 130, 10, 0);
        if (state == 0)
        {
            if (chances <= 0)
            {
                endTime = now;
            }
            drawCentred(g, "按确定键开始", 200);
        }
    }

    /**
     * Mode 1. The paddle moves while direction is 1 (left) or 2 (right); one ball falls at a time.
     */
    private void drawCatch(Graphics g, long now)
    {
        if (direction == 1)
        {
            pieceX -= 4;
        } else if (direction == 2)
        {
            pieceX += 4;
        }
        if (pieceX < 0)
        {
            pieceX = 0;
        } else if (pieceX > 200)
        {
            pieceX = 200;
        }
        ballY += 3;
        if (ballY + 8 >= 280 && ballY <= 288 && ballX + 8 > pieceX && ballX < pieceX + 40)
        {
            score++;
            newBall();
        } else if (ballY > 320)
        {
            newBall();
        }
        g.setColor(0xFFFF00);
        g.fillArc(ballX, ballY, 8, 8, 0, 360);
        g.setColor(0xFFFFFF);
        g.fillRect(pieceX, 280, 40, 8);
        drawTimeLeft(g, now);
        drawCentred(g, "左右键移动", 296);
    }

    /**
     * Mode 2. Each target is {digit, x, y, time it goes}; a new one appears every 800 ms and stays
     * for 3 s.
     */
    private void drawTargets(Graphics g, long now)
    {
        if (now - lastSpawn >= 800)
        {
            lastSpawn = now;
            targets.addElement(new long[] { random.nextInt(10), 20 + random.nextInt(180), 40 + random.nextInt(220), now + 3000 });
        }
        for (int i = targets.size() - 1; i >= 0; i--)
        {
            long[] target = (long[]) targets.elementAt(i);
            if (now >= target[3])
            {
                targets.removeElementAt(i);
                continue;
            }
            g.setColor(0xFFFFFF);
            g.drawRect((int) target[1], (int) target[2], 24, 24);
            g.drawString("" + target[0], (int) target[1] + 8, (int) target[2] + 4, 0);
        }
        drawTimeLeft(g, now);
        drawCentred(g, "按数字键消除", 296);
    }

    /**
     * Draws the seconds left of the time limit and ends the game when none are left.
     */
    private void drawTimeLeft(Graphics g, long now)
    {
        long left = TIME_LIMIT - (now - startTime);
        if (left <= 0)
        {
            endTime = now;
            left = 0;
        }
        g.setColor(0xFFFFFF);
        g.drawString("时间：" + (left + 999) / 1000, 150, 10, 0);
    }

    private void drawCentred(Graphics g, String text, int y)
    {
        g.drawString(text, 120 - g.getFont().stringWidth(text) / 2, y, 0);
    }

    private void newBall()
    {
        ballX = random.nextInt(232);
        ballY = 30;
    }

    private static final long TIME_LIMIT = 30000L;
    private static final long ROUND_TIME = 2000L;
    private static final long SHOW_END = 2000L;

    int mode;
    /**
     * Mode 1: 1 moves left, 2 moves right, -1 (any key release) stops.
     */
    int direction = -1;
    /**
     * Mode 0: 0 waits for fire, 1 runs a round.
     */
    int state;
    /**
     * Mode 0: rounds left to start.
     */
    int chances = 3;
    /**
     * Mode 2: long[] {digit, x, y, time it goes}.
     */
    Vector targets = new Vector();
    int score;
    private long startTime;
    private long endTime;
    private long roundStart;
    private int speed;
    private int markerPos;
    private int pieceX = 100;
    private int ballX;
    private int ballY;
    private long lastSpawn;
    private Random random = new Random();
}
