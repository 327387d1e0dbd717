// Stand-in for the operator's paid SMS billing service, which cannot be had here.
// It always answers unpaid. Only a test may make it answer paid, through answerPaidForTest.

/**
 * Charges for a purchase of BattleFlags.
 */
public final class Billing
{
    /**
     * Answers whether the purchase of the kind is paid: false, unless a test has said otherwise.
     */
    public static boolean charge(int kind)
    {
        return paid;
    }

    /**
     * For tests only: makes charge answer paid (true) or unpaid (false).
     */
    public static void answerPaidForTest(boolean answer)
    {
        paid = answer;
    }

    private static boolean paid;
}
