package jp.obtarel.sakasho.api;

/**
 * One change to a player's counter: the player, the counter master and the amount to add.
 */
public class SakashoPlayerCounterInfo {
    public int playerId;
    public String playerCounterMasterName;
    public int countDelta;
}
