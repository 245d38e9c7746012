import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A unit (event) of a map, read from one entry of /FMON<n>.png.
 *
 * Record layout (DataInputStream; a list is a count byte, then its items; count 0 reads as null):
 *   unitId, group, level, rank, mapSpot: byte
 *   cost, levelThreshold, bonus: short
 *   flags: byte (1 startsVisible, 2 playable, 4 autoStart, 8 isFinal)
 *   title, tag, groupTitle: UTF
 *   stateSets: count, then each set as a list of unit ids (an empty set stays empty)
 *   costIds, costValues, statIds, statValues, rewardIds, rewardLevels,
 *   stateIds, stateLevels, stateValues, values, valueIds, valueGroups: each a list of bytes
 *   zones: count, each: kind byte, unitIds list, dialogue list, formation list
 *   groups: count, each: level byte, key byte, dialogue list
 *   dialogue: line count, each line: kind byte, speaker byte, text UTF; then
 *     actionType, targetId, keepActor, nextPhase, nextPhaseIndex, requireFlag: byte
 *   formation: kind byte, title UTF, option count, then per option: label UTF,
 *     cost, stateId, value, nextPhase, nextPhaseIndex: byte
 */
final class Unit {
	public byte unitId;
	public byte group;
	public byte level;
	public byte rank;
	public byte mapSpot;
	public int cost;
	public int levelThreshold;
	public int bonus;
	public boolean startsVisible;
	public boolean playable;
	public boolean autoStart;
	public boolean isFinal;
	public String title;
	public String tag;
	public String groupTitle;
	public byte[][] stateSets;
	public byte[] costIds;
	public byte[] costValues;
	public byte[] statIds;
	public byte[] statValues;
	public byte[] rewardIds;
	public byte[] rewardLevels;
	public byte[] stateIds;
	public byte[] stateLevels;
	public byte[] stateValues;
	public byte[] values;
	public byte[] valueIds;
	public byte[] valueGroups;
	public Zone[] zones;
	public Group[] groups;

	public void load(byte[] rec) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
			unitId = in.readByte();
			group = in.readByte();
			level = in.readByte();
			rank = in.readByte();
			mapSpot = in.readByte();
			cost = in.readShort();
			levelThreshold = in.readShort();
			bonus = in.readShort();
			int flags = in.readByte();
			startsVisible = (flags & 1) != 0;
			playable = (flags & 2) != 0;
			autoStart = (flags & 4) != 0;
			isFinal = (flags & 8) != 0;
			title = in.readUTF();
			tag = in.readUTF();
			groupTitle = in.readUTF();
			int n = in.readByte();
			if (n > 0) {
				stateSets = new byte[n][];
				for (int i = 0; i < n; i++) {
					stateSets[i] = new byte[in.readByte()];
					in.readFully(stateSets[i]);
				}
			}
			costIds = readList(in);
			costValues = readList(in);
			statIds = readList(in);
			statValues = readList(in);
			rewardIds = readList(in);
			rewardLevels = readList(in);
			stateIds = readList(in);
			stateLevels = readList(in);
			stateValues = readList(in);
			values = readList(in);
			valueIds = readList(in);
			valueGroups = readList(in);
			zones = new Zone[in.readByte()];
			for (int i = 0; i < zones.length; i++) {
				zones[i] = new Zone();
				zones[i].kind = in.readByte();
				zones[i].unitIds = readList(in);
				zones[i].dialogues = readDialogues(in);
				int count = in.readByte();
				if (count > 0) {
					zones[i].formations = new Formation[count];
					for (int f = 0; f < count; f++) {
						zones[i].formations[f] = readFormation(in);
					}
				}
			}
			groups = new Group[in.readByte()];
			for (int i = 0; i < groups.length; i++) {
				groups[i] = new Group();
				groups[i].level = in.readByte();
				groups[i].key = in.readByte();
				groups[i].dialogues = readDialogues(in);
			}
		} catch (IOException e) {
			throw new RuntimeException("unit record: " + e);
		}
	}

	private static byte[] readList(DataInputStream in) throws IOException {
		int n = in.readByte();
		if (n == 0) {
			return null;
		}
		byte[] list = new byte[n];
		in.readFully(list);
		return list;
	}

	private static Dialogue[] readDialogues(DataInputStream in) throws IOException {
		int n = in.readByte();
		if (n == 0) {
			return null;
		}
		Dialogue[] result = new Dialogue[n];
		for (int i = 0; i < n; i++) {
			Dialogue d = new Dialogue();
			d.lines = new Dialogue.Line[in.readByte()];
			for (int l = 0; l < d.lines.length; l++) {
				d.lines[l] = new Dialogue.Line();
				d.lines[l].kind = in.readByte();
				d.lines[l].speaker = in.readByte();
				d.lines[l].text = in.readUTF();
			}
			d.actionType = in.readByte();
			d.targetId = in.readByte();
			d.keepActor = in.readBoolean();
			d.nextPhase = in.readByte();
			d.nextPhaseIndex = in.readByte();
			d.requireFlag = in.readByte();
			d.reset();
			result[i] = d;
		}
		return result;
	}

	private static Formation readFormation(DataInputStream in) throws IOException {
		Formation f = new Formation();
		f.kind = in.readByte();
		f.title = in.readUTF();
		int n = in.readByte();
		f.labels = new String[n];
		f.costs = new byte[n];
		f.stateIds = new byte[n];
		f.values = new byte[n];
		f.nextPhase = new byte[n];
		f.nextPhaseIndex = new byte[n];
		for (int i = 0; i < n; i++) {
			f.labels[i] = in.readUTF();
			f.costs[i] = in.readByte();
			f.stateIds[i] = in.readByte();
			f.values[i] = in.readByte();
			f.nextPhase[i] = in.readByte();
			f.nextPhaseIndex[i] = in.readByte();
		}
		return f;
	}

	/** Key of the first group entry at that level, else -1. */
	public byte groupFor(int lvl) {
		for (int i = 0; i < groups.length; i++) {
			if (groups[i].level == lvl) {
				return groups[i].key;
			}
		}
		return -1;
	}

	/** A kind 0 zone holds the pool of at least 20 formations that a quiz draws from. */
	public boolean isIdle() {
		for (int i = 0; i < zones.length; i++) {
			if (zones[i].kind == 0 && zones[i].formations != null && zones[i].formations.length >= 20) {
				return true;
			}
		}
		return false;
	}

	public static Formation[] copyFormations(Formation[] f) {
		if (f == null) {
			return null;
		}
		Formation[] copy = new Formation[f.length];
		System.arraycopy(f, 0, copy, 0, f.length);
		return copy;
	}
}
