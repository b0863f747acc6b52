/*
 * Two roll counters from the die, kept as final public ints set once.
 */
package us.nortera.android.sdk.responsedata;

/**
 * The die statistics.
 */
public class StatisticsData {

	public final int rolls;
	public final int valid_rolls;

	public StatisticsData(int rolls, int valid_rolls) {
		this.rolls = rolls;
		this.valid_rolls = valid_rolls;
	}
}
