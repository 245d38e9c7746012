/** A unit's entry at a level, under a group key, with the dialogues that can be picked there. */
final class Group {
	public byte level;
	public byte key;
	public Dialogue[] dialogues;
}
