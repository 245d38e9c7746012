/** The player's state: item counts, stats, flags and the progress of each group. */
final class GameState {
	// Counts per item id; 16..19 are the four choice helpers
	public int[] resources = new int[20];
	// 0 life, 4 money, 5 player portrait row
	public int[] stats = {100, 0, 0, 0, 1500, 0};
	private int[] progress = new int[3];
	private boolean[] flags = new boolean[32];

	public int getValue(int group) {
		return progress[group];
	}

	public void addUnitProgress(int group, int delta) {
		progress[group] += delta;
	}

	/** One more of item id. */
	public void unlockUnit(int id) {
		resources[id]++;
	}

	/** Adds delta to a stat; with clamp it does not go below 0. */
	public void adjustValue(int stat, int delta, boolean clamp) {
		stats[stat] += delta;
		if (clamp && stats[stat] < 0) {
			stats[stat] = 0;
		}
	}

	public void setFlag(int n, boolean on) {
		flags[n] = on;
	}

	public boolean hasFlag(int n) {
		return flags[n];
	}
}
