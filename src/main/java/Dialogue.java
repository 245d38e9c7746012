/**
 * A run of lines shown one after another. After the last line it becomes instant, so that
 * the field runs its action and moves on to nextPhase/nextPhaseIndex.
 */
final class Dialogue {
	static final class Line {
		public byte kind;
		public byte speaker;
		public String text;
	}

	public Line[] lines;
	public int lineIndex;
	public boolean instant;
	public byte actionType;
	public byte targetId;
	public boolean keepActor;
	public int nextPhase;
	public int nextPhaseIndex;
	public byte requireFlag;

	public String text() {
		return lines[lineIndex].text;
	}

	public int getKind() {
		return lines[lineIndex].kind;
	}

	/** Next line; after the last it stays on it and becomes instant. */
	public void finish() {
		if (lineIndex < lines.length - 1) {
			lineIndex++;
		} else {
			instant = true;
		}
	}

	public void reset() {
		lineIndex = 0;
		instant = lines.length == 0;
	}

	/** The last line is showing. */
	public boolean isDone() {
		return lineIndex == lines.length - 1;
	}
}
