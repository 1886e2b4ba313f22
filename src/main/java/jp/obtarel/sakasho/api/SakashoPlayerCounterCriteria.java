package jp.obtarel.sakasho.api;

/**
 * One player and the counter masters to read for that player.
 */
public class SakashoPlayerCounterCriteria {
    public int playerId;
    public String[] playerCounterMasterNames;
}
