/** A choice: its title and, per option, label, cost, state value, value and next phase. */
final class Formation {
	public byte kind;
	public String title;
	public String[] labels;
	public byte[] costs;
	public byte[] stateIds;
	public byte[] values;
	public byte[] nextPhase;
	public byte[] nextPhaseIndex;
}
