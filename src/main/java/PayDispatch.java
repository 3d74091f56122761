/**
 * Queues one paid purchase as a byte code and, when runPendingAction is called, passes the game's
 * MIDlet and screen, a label and two /pay resource paths to Launcher.start2. Depending on the byte
 * start2 returns, it applies the bought effect through GameCore and, for most purchases, reports
 * an event through Notifier. It then clears the code to -1 so later calls do nothing.
 * setPendingAction must be called first; codes outside 0 to 7 fall to the default branch and stay
 * queued unchanged.
 */
public final class PayDispatch {
    /**
     * Created at class load, so the constructor's setSoftKeyCodes call runs once. The static block
     * further down runs after this and sets the pending action to -1.
     */
    private static PayDispatch instance = new PayDispatch();
    /**
     * -1 means nothing is queued; the static block sets it at start, and each branch sets it again
     * once a purchase is finished.
     */
    private static byte pendingAction;
    
    public PayDispatch() {
        Launcher.setSoftKeyCodes(-6, -7);
    }

    public static final void setPendingAction(int action) {
        // The cast keeps only the low 8 bits, so setPendingAction(256) stores 0 and queues case 0,
        // while 255 stores -1 and queues nothing.
        pendingAction = (byte) action;
    }
    /**
     * Does nothing while pendingAction is -1, which is the state after class load and after every
     * finished purchase.
     */
    public static final void runPendingAction() {
        switch (PayDispatch.pendingAction) {
            case 0x0: {
                // Unlike the other branches, this one passes 0 as the third argument and clears
                // the code only for results -2, -1, 9 and 10; any other result leaves 0 queued, so
                // the next runPendingAction call starts the flow again.
                byte result = Launcher.start2(GameMIDlet.instance, GameScreen.screen, (byte) 0x0, "\u70fd\u706b\u9f99\u9a91\u58eb", "/pay/index.i", "/pay/pay_one.txt");
                switch (result) {
                    case -2:
                        PayDispatch.pendingAction = -1;
                        break;
                    case -1:
                        System.out.println("\u8868\u793a\u672a\u77e5\u539f\u56e0\u7684\u9519\u8bef");
                        PayDispatch.pendingAction = -1;
                        break;
                    case 0x9:
                        PayDispatch.pendingAction = -1;
                        // Result 9 here grants the same effect as case 1: setExpBonus(1) followed
                        // by event 10.
                        GameCore.setExpBonus((byte) 1);
                        Notifier.sendEvent(10, 0);
                        break;
                    case 0xA:
                        PayDispatch.pendingAction = -1;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 0x1: { // 双倍经验
                // Cases 1 to 7 clear the code after a single call whatever start2 returns, and
                // apply their effect only on result 9.
                byte result = Launcher.start2(GameMIDlet.instance, GameScreen.screen, (byte) 0x1, "\u53cc\u500d\u7ecf\u9a8c", "/pay/index.i", "/pay/pay_two_exp.txt");
                switch (result) {
                    case 0x9:
                        GameCore.setExpBonus((byte) 1);
                        Notifier.sendEvent(10, 0);
                        break;
                    default:
                        break;
                }
                PayDispatch.pendingAction = -1;
                break;
            }
            case 0x2: { // 三倍经验
                byte result = Launcher.start2(GameMIDlet.instance, GameScreen.screen, (byte) 0x1, "\u4e09\u500d\u7ecf\u9a8c", "/pay/index.i", "/pay/pay_thr_exp.txt");
                switch (result) {
                    case 0x9:
                        // Differs from case 1 only in the bonus level 2, the event number 16 and
                        // the resource file.
                        GameCore.setExpBonus((byte) 2);
                        Notifier.sendEvent(16, 0);
                        break;
                    default:
                        break;
                }
                PayDispatch.pendingAction = -1;
                break;
            }
            case 0x3: { // 购买金币
                byte result = Launcher.start2(GameMIDlet.instance, GameScreen.screen, (byte) 0x1, "\u8d2d\u4e70\u91d1\u5e01", "/pay/index.i", "/pay/pay_money.txt");
                switch (result) {
                    case 0x9:
                        // A fixed 10000 is passed to buyGold, then event 12 is sent.
                        GameCore.buyGold(10000);
                        Notifier.sendEvent(12, 0);
                        break;
                    default:
                        break;
                }
                PayDispatch.pendingAction = -1;
                break;
            }
            case 0x4: { // 购买避怪戒
                byte result = Launcher.start2(GameMIDlet.instance, GameScreen.screen, (byte) 0x1, "\u8d2d\u4e70\u907f\u602a\u6212", "/pay/index.i", "/pay/pay_ignore_adaha.txt");
                switch (result) {
                    case 0x9:
                        GameCore.addRing();
                        Notifier.sendEvent(13, 0);
                        break;
                    default:
                        break;
                }
                PayDispatch.pendingAction = -1;
                break;
            }
            case 0x5: { // 提高概率
                byte result = Launcher.start2(GameMIDlet.instance, GameScreen.screen, (byte) 0x1, "\u63d0\u9ad8\u6982\u7387", "/pay/index.i", "/pay/pay_probability_up.txt");
                switch (result) {
                    case 0x9:
                        GameCore.enableDoubleDrop();
                        Notifier.sendEvent(15, 0);
                        break;
                    default:
                        break;
                }
                PayDispatch.pendingAction = -1;
                break;
            }
            case 0x6: { // 提升等级
                byte result = Launcher.start2(GameMIDlet.instance, GameScreen.screen, (byte) 0x1, "\u63d0\u5347\u7b49\u7ea7", "/pay/index.i", "/pay/pay_level_up.txt");
                switch (result) {
                    case 0x9:
                        // No Notifier event follows the level-up here or the revive in case 7,
                        // unlike cases 1 to 5.
                        GameCore.levelUpActive();
                        break;
                    default:
                        break;
                }
                PayDispatch.pendingAction = -1;
                break;
            }
            case 0x7: { // 复活
                byte result = Launcher.start2(GameMIDlet.instance, GameScreen.screen, (byte) 0x1, "\u63d0\u5347\u7b49\u7ea7", "/pay/index.i", "/pay/pay_relive.txt");
                switch (result) {
                    case 0x9:
                        GameCore.paidRevive();
                        break;
                    // Only this case acts on result 10, calling gameOverPrompt.
                    case 0xA:
                        GameCore.gameOverPrompt();
                        break;
                    default:
                        break;
                }
                PayDispatch.pendingAction = -1;
                break;
            }
            default:
                // Reached for -1 and for any code with no branch; pendingAction is left as it is.
                break;
        }
    }
    
    
    static {
        PayDispatch.pendingAction = -1;
    }
}
