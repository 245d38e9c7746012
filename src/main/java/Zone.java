/** A part of a unit: the unit ids it targets and grants, its dialogues and its choices. */
final class Zone {
	public byte kind;
	public byte[] unitIds;
	public Dialogue[] dialogues;
	public Formation[] formations;
}
