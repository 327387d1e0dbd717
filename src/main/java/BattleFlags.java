/**
 * The purchase gate: the question, waiting and answer screens of a paid purchase (levels 9, 10
 * and 11 of MainCanvas) and what has been bought. The charge itself goes to Billing.
 */
public final class BattleFlags
{
    /**
     * Opens the question for a purchase. Kind 0 unlocks the full game, 1 buys 1000 money, 2
     * unlocks the second save slot, 3 revives.
     */
    public final void setFlag(int kind)
    {
        BattleFlags.kind = kind;
        mode = 0;
        GameData.initialLevel = 9;
    }

    /**
     * Charges for the current kind and shows the answer: mode 1 when paid, mode 2 when not.
     */
    public final void confirm()
    {
        if (Billing.charge(kind))
        {
            mode = 1;
        } else
        {
            mode = 2;
        }
        GameData.initialLevel = 9;
    }

    /**
     * Closes a paid answer once MainCanvas has applied it.
     */
    public final void finish()
    {
        mode = 0;
    }

    /**
     * On level 9: 0 the question, 1 the paid answer, 2 the not paid answer.
     */
    public static int mode;
    public static int kind;
    /**
     * Counted up by MainCanvas.run, one a tick.
     */
    public static long ticks;
    /**
     * The full game is bought: maps with every role shown no longer ask.
     */
    public static boolean gameUnlocked;
    /**
     * The second save slot is bought.
     */
    public static boolean stageUnlocked;
    public static boolean revived;
    public static boolean anyDefeated;
    /**
     * [0..3] the question per kind, [4] level 11, [5] level 10, [6] paid, [7] not paid.
     */
    public static final String[] messages =
        {
            "是否购买完整游戏？",
            "是否购买1000金钱？",
            "是否开通第二个存档位置？",
            "是否立即复活？",
            "正在处理，请稍候……",
            "正在发送，请稍候……",
            "购买成功！",
            "购买未成功，按确定重试。"
        };
}
