package unnamed;

/**
 * One player counter change: the player, the counter master and the amount to add.
 */
public final class CounterUpdate {
	public int playerId;
	public String playerCounterMasterName;
	public int countDelta;
}
