import javax.microedition.lcdui.Graphics;

final class FieldManager {
	public static byte[] dataA;
	public static byte[] dataB;
	public static int currentLevel = 15;
	public static int maxStage;
	public static int lastSelected = -1;
	public static int savedState = -1;
	public static int trackCount;
	public static int levelType;
	private static int activeIndex;
	private static String[] groupTitles;
	private static Unit[] units;
	private static boolean[][] triggered; // [unit][zone] — completed zones
	private static int[] unitStates; // 0=active, 1=waiting for prerequisites, 2=completed, 3=closed off
	private static int[] unitScores; // cumulative score per unit
	private static int[] unitValues; // value of the last chosen option per unit
	public static boolean[] grantedGroups;
	public static boolean[] groupDone;
	public static int loadIndex;
	public static boolean isRunning;
	// Number of units per map
	private static int[] levelUnitCounts = {
		15, 18, 15, 11, 13, 14, 11, 14, 13, 12, 11, 16
	};

	// Animation id per granted entry (-1 = none)
	public static final int[] effectIds = {-1, -1, 8, 15, 10, 11, 7, 9, 12, 13};

	// Current indicator on the map
	public static Character indicator;
	public static boolean[] availableGroups;
	private static int phase;
	private static int phaseIndex;
	private static boolean dialogActive;
	public static int selectedGroup;
	private static int cursorIndex;
	// Zone sub-parts for selected entity
    private static Dialogue[] dialogues;
    private static Formation[] formations;
    private static Dialogue currentDialogue;
    private static Formation currentFormation;
    private static int dialogUnit = -1;  // unit index
    private static int dialogSlot = -1;  // zone slot index
    public  static String pendingMessage;
    public static boolean confirmed;
    // Actor types by dialogue action type
    private static int[] actionActorTypes = {-1, 10, 11, 12, 60, 61, 62, 63, 64};
    static Actor activeEffect;
    private static Sprite bottomPanel;
    private static Sprite topPanel;
    private static int typedLength;
    private static boolean typingDone;
    private static int holdTime;
    private static boolean skipRequested;

    public static void loadMap(int mapIndex) {
		String mapRes = "/FMON" + mapIndex + ".png";
		// mapIndex must be 0..11 to index levelUnitCounts. Entries are read in order from the map
		// resource, one per unit.
		int unitCount = levelUnitCounts[mapIndex];
		units = new Unit[unitCount];
		triggered = new boolean[unitCount][];
		unitStates = new int[unitCount];
		unitScores = new int[unitCount];
		unitValues = new int[unitCount];

		// Group announcements start fresh for each map.
		for (int i = 0; i < groupDone.length; i++) {
			groupDone[i] = false;
		}
		loadIndex = 0;
		BaseCanvas.loadResource(mapRes);
		for (int i = 0; i < unitCount; i++) {
			byte[] rec = BaseCanvas.readEntry(i);
			units[i] = new Unit();
			units[i].load(rec);

			// Units not visible at start wait for their prerequisites in updateUnits.
			if (units[i].startsVisible) {
				unitStates[i] = 0;
			} else {
				unitStates[i] = 1;
			}

			int zoneCount = units[i].zones.length;
			triggered[i] = new boolean[zoneCount];
		}
		BaseCanvas.closeResource();
	}

	public static void triggerUnit(int unitIdVal, int score, boolean isDirect) {
		for (int i = 0; i < units.length; i++) {
			if (unitStates[i] != 0) {
				continue;
			}

			// Find zone that targets unitId
			int zoneHit = -1;
			for (int z = 0; z < units[i].zones.length; z++) {
				if (units[i].zones[z].unitIds == null) {
					continue;
				}
				for (int u = 0; u < units[i].zones[z].unitIds.length; u++) {
					if (units[i].zones[z].unitIds[u] == unitIdVal) {
						zoneHit = z;
						break;
					}
				}
				if (zoneHit != -1) {
					break;
				}
			}

			if (zoneHit == -1) {
				continue;
			}
			triggered[i][zoneHit] = true;

			// The score is overwritten, not added to: an indirect hit sets it to 0, and a direct
			// hit sets it to at least 1 even when score is zero or negative.
			if (!isDirect) {
				unitScores[i] = 0;
			} else {
				if (score > 0) {
					unitScores[i] = score;
				} else {
					unitScores[i] = 1;
				}
			}
			// Runs after each hit, so states can change within this loop: a unit with a higher
			// index activated here is checked against the same unitIdVal later in the same loop.
			updateUnits();
		}
	}

	/**
	 * Advances the unit state machine after a zone is triggered. Checks if a unit is fully completed, then looks for the next eligible unit in
	 * order.
	 *
	 * States:
	 *   0 = active
	 *   1 = waiting for its prerequisites
	 *   2 = completed (all zones fired)
	 *   3 = closed off (level type 11)
	 */
	private static void updateUnits() {
		for (int i = 0; i < triggered.length; i++) {
			if (unitStates[i] != 0) {
				continue;
			}

			// Have all zones of this unit been triggered?
			boolean allDone = true;
			for (int z = 0; z < triggered[i].length; z++) {
				if (!triggered[i][z]) {
					allDone = false;
					break;
				}
			}
			if (!allDone) {
				continue;
			}

			unitStates[i] = 2;
			// Deactivate the completed unit
			if (units[i].group == 0) {
				setSlotFlag(units[i].level, false);
			}
			setTerrainFlag(units[i].group, false);

			byte completedGroup = units[i].group;
			groupTitles[completedGroup] = units[i].groupTitle;

			// Find the next eligible unit
			byte nextGroup = completedGroup;
			// nextGroup starts as the completed unit's group and is never -1 here, so only waiting
			// units of that same group are considered. Every such unit that qualifies is activated
			// in this pass, not just the first.
			for (int j = 0; j < units.length; j++) {
				byte ug = units[j].group;
				if (nextGroup != -1 && ug != nextGroup) {
					continue;
				}
				if (unitStates[j] != 1) {
					continue;
				}
				byte[][] prereqGroups = units[j].stateSets;
				if (prereqGroups == null) {
					continue;
				}

				// Check if any prereq group is fully met
				boolean prereqMet = false;
				// stateSets is a list of alternatives: the unit qualifies if every id in any one
				// set belongs to a completed unit of the same group. An empty set counts as met,
				// and a null stateSets means the unit is never activated here.
				for (int pg = 0; pg < prereqGroups.length; pg++) {
					boolean groupMet = true;
					for (int pu = 0; pu < prereqGroups[pg].length; pu++) {
						byte reqUnitId = prereqGroups[pg][pu];
						boolean found = false;
						for (int k = 0; k < units.length; k++) {
							if (units[k].group == ug
								&& units[k].unitId == reqUnitId
								&& unitStates[k] == 2) {
								found = true;
								break;
							}
						}
						if (!found) {
							groupMet = false;
						}
					}
					if (groupMet) {
						prereqMet = true;
						break;
					}
				}
				if (!prereqMet) {
					continue;
				}

				// Check costs and stats if defined
				boolean affordable = true;
				// Both ids and values must be present for costs to be checked; otherwise the unit
				// is treated as affordable.
				if (units[j].costIds != null && units[j].costValues != null) {
					for (int c = 0; c < units[j].costIds.length; c++) {
						byte resId = units[j].costIds[c];
						if (GameScreen.gameState.resources[resId] < units[j].costValues[c]) {
							affordable = false;
							break;
						}
					}
				}
				boolean hasStats = true;
				if (units[j].statIds != null && units[j].statValues != null) {
					for (int s = 0; s < units[j].statIds.length; s++) {
						byte statId = units[j].statIds[s];
						if (GameScreen.gameState.stats[statId] < units[j].statValues[s]) {
							hasStats = false;
							break;
						}
					}
				}
				// The unit's cost is compared with the group's value, not with a resource.
				boolean meetsScore = GameScreen.gameState.getValue(ug) >= units[j].cost;

				if (!affordable || !hasStats || !meetsScore) {
					continue;
				}

				// Level type 11: close off the following unit of the group
				if (levelType == 11 && j + 1 < units.length) {
					// Closes the following unit only when it is the last of this group. Example:
					// group units at indices 3, 4 and 5; activating 4 sets 5 to state 3, while
					// activating 3 closes nothing because 5 still follows 4.
					if (units[j + 1].group == ug) {
						// Only if it is the last unit of the group
						boolean lastInGroup = (j + 2 >= units.length || units[j + 2].group != ug);
						if (lastInGroup) {
							unitStates[j + 1] = 3;
						}
					}
				}

				// Activate the next unit
				unitStates[j] = 0;
				if (units[j].group == 0) {
					setSlotFlag(units[j].level, true);
				}
				if (units[j].level == currentLevel) {
					setTerrainFlag(units[j].group, true);
				}
				grantGroup(j, 0);
			}

			// Process bonuses/rewards for the completed unit
			int eventCount = 0;
			GameState gs = GameScreen.gameState;
			Unit u = units[i];
			int uScore = unitScores[i];
			String bonusText = null;

			// Progress bonus
			if (uScore >= u.levelThreshold && u.bonus != 0) {
				// The bonus needs the unit's score to reach levelThreshold; its sign picks the
				// text.
				gs.addUnitProgress(completedGroup, u.bonus);
				if (u.bonus > 0) {
					bonusText = BaseCanvas.getText(304) + BaseCanvas.getText(305);
				} else {
					bonusText = BaseCanvas.getText(304) + BaseCanvas.getText(306);
				}
				eventCount++;
			}

			// Reward unlocks
			if (u.rewardIds != null) {
				for (int r = 0; r < u.rewardIds.length; r++) {
					if (uScore >= u.rewardLevels[r]) {
						gs.unlockUnit(u.rewardIds[r]);
						// Each new line is appended under the text so far; the newline is added
						// only after the first event.
						String newLine = (eventCount > 0) ? bonusText + "\n" : "";
						bonusText = newLine + Enemy.getName(u.rewardIds[r]) + "+1";
						eventCount++;
					}
				}
			}

			// Stat deltas
			if (u.stateIds != null) {
				// Changes are summed per stat so each stat gets one text line. Stat ids must be
				// 0..5. Example: +3 and -1 on stat 2 give one "+2" line.
				int[] deltaTotals = new int[6];
				for (int s = 0; s < u.stateIds.length; s++) {
					if (uScore >= u.stateLevels[s]) {
						byte statId = u.stateIds[s];
						byte change = u.stateValues[s];
						gs.adjustValue(statId, change, false);
						deltaTotals[statId] += change;
					}
				}
				for (int s = 0; s < deltaTotals.length; s++) {
					if (deltaTotals[s] != 0) {
						String prefix = (deltaTotals[s] > 0) ? "+" : "";
						String newLine = (eventCount > 0) ? bonusText + "\n" : "";
						bonusText = newLine + BaseCanvas.getText(85 + s) + prefix + deltaTotals[s];
						eventCount++;
					}
				}
			}

			if (bonusText != null) {
				GameScreen.enqueueRawText(bonusText);
			}

			applyUnitValues(i, completedGroup);

			// Check if group is done now; handle done state
			int stillActive = findActiveUnit(completedGroup);
			// A message is shown only when keyPressed is set for the group: either the group is
			// finished, or the first active unit of the group is named.
			if (GameScreen.keyPressed[completedGroup]) {
				if (stillActive == -1) {
					GameScreen.showMessage(BaseCanvas.getText(278) + " " + BaseCanvas.getText(279 + levelType));
				} else {
					GameScreen.showMessage(BaseCanvas.getText(340) + units[stillActive].title);
				}
			}
			if (GameScreen.gameState.stats[0] <= 0) {
				GameScreen.enqueueTextId(181);
				GameScreen.unlockInput();
			}

			if (units[i].isFinal) {
				GameScreen.achievementFlags[0] = true;
				GameScreen.startSession(5);
			}
			// Only the first newly completed unit is handled per call; any other unit whose zones
			// are all done waits for the next call.
			break;
		}

		// Check if all units of each group are complete (all finished)
		for (int g = 0; g < 3; g++) {
			// A group with no units counts as complete. groupDone makes the announcement happen
			// once, and the break below announces at most one group per call.
			boolean groupComplete = true;
			for (int i = 0; i < unitStates.length; i++) {
				if (unitStates[i] != 2 && unitStates[i] != 3 && units[i].group == g) {
					groupComplete = false;
					break;
				}
			}
			if (!groupComplete || groupDone[g]) {
				continue;
			}

			if (levelType != 11) {
				GameScreen.enqueueTextId(278);
				GameScreen.enqueueTextId(279 + levelType);
				groupDone[g] = true;
				break;
			}

			// Level type 11: the unit checked depends on the group
			int saveStateIdx;
			switch (g) {
				case 0: saveStateIdx = 4;
					break;
				case 1: saveStateIdx = 9;
					break;
				case 2: saveStateIdx = 14;
					break;
				default:
					saveStateIdx = 4;
			}
			// hasSave depends on a fixed unit index per group (4, 9 or 14), not on the group's own
			// units.
			GameScreen.hasSave = (unitStates[saveStateIdx] == 2);
			GameScreen.cameraX = 5;
			GameScreen.cameraY = 21;
			GameScreen.requestState(10);
		}

		maxStage = maxStage();
	}

	/**
	 * Marks each group done when all its units are completed or closed off, and returns whether any group is done.
	 */
	public static boolean hasRemainingGroups() {
		// Assume every group done
		for (int i = 0; i < groupDone.length; i++) {
			// Returns true when any group is done, not when groups remain. A group with no units
			// stays marked done.
			groupDone[i] = true;
		}
		// Then unmark any group that still has incomplete units
		for (int i = 0; i < unitStates.length; i++) {
			byte grp = units[i].group;
			boolean unitComplete = (unitStates[i] == 2 || unitStates[i] == 3);
			if (!unitComplete) {
				groupDone[grp] = false;
			}
		}
		for (int g = 0; g < groupDone.length; g++) {
			if (groupDone[g]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For group 0 only: sets value slot 0 of the type 12 actor to the given state.
	 */
	private static void setTerrainFlag(int group, boolean active) {
		// Only group 0 has an actor to update.
		if (group != 0) return;
		Actor a = Actor.find(12, group);
		if (a != null) {
			a.setValue(0, active ? 1 : 0);
		}
	}

	/**
	 * Marks a map entity as active/inactive via Actor values. Layer 60, value slot 4.
	 */
	private static void setSlotFlag(int level, boolean active) {
		Actor a = Actor.find(60, level);
		if (a != null) {
			a.setValue(4, active ? 1 : 0);
		} else {
			int mapZone;
			// The fallback actor is used only when the level differs from the current one; at the
			// current level a missing actor leaves nothing to set.
			if (currentLevel != level) {
				switch (currentLevel) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						mapZone = 15;
						break;
					default:
						mapZone = 100; // Fallback
				}
				a = Actor.find(60, mapZone);
				if (a != null) {
					a.setValue(4, active ? 1 : 0);
				}
			}
		}
	}

	/**
	 * Applies cascading state changes to other units in the given group after a dialogue. An entry applies when its valueGroups value
	 * equals the unit's chosen value, or is -1.
	 */
	private static void applyUnitValues(int unitIndex, int group) {
		int chosenValue = unitValues[unitIndex];
		if (units[unitIndex].values == null) return;

		for (int i = 0; i < units[unitIndex].values.length; i++) {
			byte newState = (byte) units[unitIndex].values[i];
			byte targetId = units[unitIndex].valueIds[i];
			byte conditionValue = units[unitIndex].valueGroups[i];
			// An entry applies when its condition equals the unit's chosen value, or always when
			// it is -1.
			if (conditionValue != chosenValue && conditionValue != -1) {
				continue;
			}
			for (int j = 0; j < units.length; j++) {
				if (units[j].group == group && targetId == units[j].unitId) {
					// The new state is written directly, so any state, including closed off or
					// completed, can be set here.
					unitStates[j] = newState;
				}
			}
		}
	}

	private static int findActiveUnit(int group) {
		for (int i = 0; i < units.length; i++) {
			if (units[i].group == group && unitStates[i] == 0) {
				return i;
			}
		}
		return -1;
	}

	public static int[] getUnitStates() {
		return unitStates;
	}

	public static int[] getUnitsOfGroup(int group) {
		// Capacity 20 covers the largest map, which has 18 units. Returns null when the group has
		// none.
		int[] matches = new int[20];
		int count = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i].group == group) {
				matches[count++] = i;
			}
		}
		if (count > 0) {
			int[] result = new int[count];
			for (int i = 0; i < count; i++) {
				result[i] = matches[i];
			}
			return result;
		}
		return null;
	}

	public static String getUnitTitle(int unitId) {
		return units[unitId].tag;
	}

	/**
	 * Describes the requirements of a unit (score, resources, stats).
	 */
	public static String describeUnit(int i) {
		Unit unit = units[i];
		String result = "?????";
		// A negative cost still counts as a requirement here but is not listed, since only
		// positive costs are printed.
		if (unit.cost != 0 || unit.costIds != null || unit.statIds != null) {
			result = BaseCanvas.getText(301);
			if (unit.cost > 0) {
				result += BaseCanvas.getText(304) + unit.cost + " ";
			}
			if (unit.costIds != null) {
				result += BaseCanvas.getText(302);
				for (int j = 0; j < unit.costIds.length; j++) {
					result += Enemy.getName(unit.costIds[j]) + unit.costValues[j] + BaseCanvas.getText(303);
					result += " ";
				}
			}
			if (unit.statIds != null) {
				for (int j = 0; j < unit.statIds.length; j++) {
					result += BaseCanvas.getText(85 + unit.statIds[j]) + unit.statValues[j];
					result += " ";
				}
			}
		}
		return result;
	}

	public static String getUnitTag(int i) {
		return units[i].title;
	}

	public static boolean hasAvailableUnit(int level) {
		for (int i = 0; i < unitStates.length; i++) {
			// Only group 0 units on levels other than the current one count.
			if (unitStates[i] == 0 && units[i].level == level && units[i].group == 0 && level != currentLevel) {
				return true;
			}
		}
		return false;
	}

	private static byte maxStage() {
		byte best = 0;
		for (int i = 0; i < unitStates.length; i++) {
			// Highest rank among active units, or 0 when none is active.
			if (unitStates[i] == 0 && units[i].rank > best) {
				best = units[i].rank;
			}
		}
		return best;
	}

	/**
	 * Collects the unique group keys of active (state 0) units' groups at the given level. Returns null if none.
	 */
	public static byte[] collectUnitTypes(int level) {
		byte[] result = null;
		// Each buffer holds 80 keys; the -1 terminator written at flatCount needs fewer than 80
		// collected keys.
		byte[] flat = new byte[80];
		byte[] uniq = new byte[80];
		int flatCount = 0;

		// Gather all group keys from available units at this map level
		for (int i = 0; i < units.length; i++) {
			if (unitStates[i] != 0) continue;

			Unit unit = units[i];
			int count = 0;
			byte[] groupKeys = null;

			// Count matching groups
			for (int j = 0; j < unit.groups.length; j++) {
				if (unit.groups[j].level == level) {
					count++;
				}
			}
			// Fill key array
			if (count > 0) {
				groupKeys = new byte[count];
				int k = 0;
				for (int j = 0; j < unit.groups.length; j++) {
					if (unit.groups[j].level == level) {
						groupKeys[k++] = unit.groups[j].key;
					}
				}
			}

			if (groupKeys != null) {
				System.arraycopy(groupKeys, 0, flat, flatCount, groupKeys.length);
				flatCount += groupKeys.length;
			}
		}

		// Terminate the list, then dedup into uniq
		flat[flatCount] = -1;
		int uniqCount = 0;
		// Keeps the first occurrence of each key, in collection order.
		for (int i = 0; i < flatCount; i++) {
			boolean dup = false;
			for (int j = 0; j < uniqCount; j++) {
				if (uniq[j] == flat[i]) {
					dup = true;
					break;
				}
			}
			if (!dup) {
				uniq[uniqCount++] = flat[i];
			}
		}

		if (uniqCount > 0) {
			result = new byte[uniqCount];
			for (int i = 0; i < uniqCount; i++) {
				result[i] = uniq[i];
			}
		}
		return result;
	}

	/**
	 * Collects the group keys for the given level of active playable units without a map spot. Returns null if none.
	 */
	public static byte[] getUnitIds(int level) {
		byte[] result = null;
		// Room for 10 keys; unlike collectUnitTypes, duplicates are kept.
		byte[] ids = new byte[10];
		int count = 0;
		for (int i = 0; i < units.length; i++) {
			byte key;
			if (unitStates[i] == 0
				&& units[i].playable
				&& (key = units[i].groupFor(level)) != -1
				&& units[i].mapSpot == -1) {
				ids[count++] = key;
			}
		}
		if (count > 0) {
			result = new byte[count];
			for (int i = 0; i < count; i++) {
				result[i] = ids[i];
			}
		}
		return result;
	}

	public static boolean[] getActiveGroups(int level) {
		boolean[] result = new boolean[3];
		boolean anyActive = false;
		for (int i = 0; i < units.length; i++) {
			byte gk;
			if (unitStates[i] == 0
				&& (gk = units[i].groupFor(level)) != -1
				&& units[i].mapSpot != -1) {
				anyActive = true;
				// gk indexes a 3 entry array, so group keys must be 0..2. Side effect: the map
				// indicator is cleared when no group is active.
				result[gk] = true;
			}
		}
		// Remove indicator if no active groups
		if (!anyActive && indicator != null) {
			indicator.setState(1, 0);
			indicator = null;
		}
		return result;
	}

	/**
	 * Picks a random dialogue from the first eligible unit in a group (state 0 or 2).
	 */
	public static Dialogue pickDialogue(int group) {
		for (int i = 0; i < units.length; i++) {
			// Completed units also qualify, so their dialogues can still be picked.
			if (unitStates[i] != 0 && unitStates[i] != 2) {
				continue;
			}
			Unit u = units[i];
			Dialogue result = null;
			for (int j = 0; j < u.groups.length; j++) {
				if (u.groups[j].key == group) {
					Group g = u.groups[j];
					// Pick a random dialogue from this group
					int choice = BaseCanvas.randomInt(0, g.dialogues.length);
					result = g.dialogues[choice];
					break;
				}
			}
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	public static void updateScene() {
		if (!dialogActive) {
			GameScreen.gameState.setFlag(8, true);
			if (pendingMessage != null) {
				GameScreen.gameState.setFlag(8, false);
				// Allow player to dismiss pending message with key
				if (BaseCanvas.isPressed(5) || BaseCanvas.isPressed(11)) {
					pendingMessage = null;
					topPanel = null;
                    bottomPanel = null;
					dialogActive = false;
					BaseCanvas.clearDialog();
				}
			}
			return;
		}

		GameScreen.gameState.setFlag(8, false);
		switch (phase) {
            case 0: {  // Dialogue phase
                // Wait for the active actor to finish playing before continuing
                if (GameScreen.activeObject != null && GameScreen.activeObject.isActive()) return;

                GameScreen.backgroundFrame.update(BaseCanvas.frameTime);

                currentDialogue = dialogues[phaseIndex];

                if (currentDialogue.instant) {
                    // Instant dialogue: execute action immediately and skip display
                    if (currentDialogue.actionType != 0) {
                        Actor entity = Actor.find(actionActorTypes[currentDialogue.actionType], currentDialogue.targetId);
                        GameScreen.attachActor(entity, 3000);
                        if (currentDialogue.keepActor) {
                            if (entity != null) activeEffect = entity;
                        }
                        // Action type 1 clears activeEffect even if keepActor just stored the
                        // actor.
                        if (currentDialogue.actionType == 1) {
                            activeEffect = null;
                        }
                    }
                    currentDialogue.reset();
                    // Advance to next phase
                    phase = currentDialogue.nextPhase;
                    phaseIndex = currentDialogue.nextPhaseIndex;
                    // Entering the choice phase resets the cursor and the auto-select timer.
                    if (phase != 1) {
                        resetTypewriter();
                    } else {
                        cursorIndex = 0;
                        holdTime = 0;
                        BaseCanvas.idleTime = 500;
                    }
                    return;
                }

                // Update active panels for animated sprites
                if (topPanel != null && currentDialogue.getKind() == 1) {
                    topPanel.update(BaseCanvas.frameTime);
                }
                if (bottomPanel != null && currentDialogue.getKind() == 0) {
                    bottomPanel.update(BaseCanvas.frameTime);
                }

                // Check if dialogue is complete and player pressed confirm
                boolean canAdvance = (currentDialogue.requireFlag != 0) && currentDialogue.isDone();
                boolean confirmPressed = BaseCanvas.isPressed(5) || BaseCanvas.isPressed(11);

                // The first confirm on an unfinished line only reveals all of it; the next one
                // finishes the dialogue. While an image is shown, confirm finishes at once.
                if (canAdvance || confirmPressed) {
                    // If not done typewriting, reveal the whole line first
                    if (!typingDone && !GameScreen.hasImage()) {
                        typedLength = currentDialogue.text().length();
                        return;
                    }
                    finishDialogue();
                }
                return;
            }

            case 1: { // Formation selection phase
                if (GameScreen.clipEnabled || !GameScreen.isQueueEmpty()) return;

                currentFormation = formations[phaseIndex];
                int action = BaseCanvas.getKeyAction();

                switch (action) {
                    case 7: {  // Drop the option with the lowest cost or state value
                        if (currentFormation.labels.length < 2) break;  // need at least 2 options
                        if (!GameScreen.gameState.hasFlag(16)) break;  // flag not unlocked

                        // Find cheapest option (lowest cost or state value)
                        int cheapIdx = 0;
                        int minCost = 999;
                        int minState = 999;
                        // Cost and state value are compared in one pass, and either a new lowest
                        // cost or a new lowest state value moves cheapIdx, so the later match
                        // wins. Example: costs {1,5} and stateIds {4,0} give 0 after ci=0, then 1
                        // at ci=1 because 0 < 4, so the option with cost 5 is dropped.
                        for (int ci = 0; ci < currentFormation.costs.length; ci++) {
                            if (currentFormation.costs[ci] < minCost) {
                                minCost = currentFormation.costs[ci];
                                cheapIdx = ci;
                            }
                            if (currentFormation.stateIds[ci] < minState) {
                                minState = currentFormation.stateIds[ci];
                                cheapIdx = ci;
                            }
                        }

                        // Build array without the cheapest option
                        int origLen = currentFormation.labels.length;
                        int newLen = origLen - 1;
                        Formation newFormation = new Formation();
                        newFormation.kind = currentFormation.kind;
                        newFormation.title = currentFormation.title;
                        newFormation.stateIds = new byte[newLen];
                        newFormation.nextPhaseIndex = new byte[newLen];
                        newFormation.nextPhase = new byte[newLen];
                        newFormation.costs = new byte[newLen];
                        newFormation.values = new byte[newLen];
                        newFormation.labels = new String[newLen];

                        int dst = 0;
                        for (int ci = 0; ci < origLen; ci++) {
                            if (ci != cheapIdx) {
                                newFormation.stateIds[dst] = currentFormation.stateIds[ci];
                                newFormation.nextPhaseIndex[dst] = currentFormation.nextPhaseIndex[ci];
                                newFormation.nextPhase[dst] = currentFormation.nextPhase[ci];
                                newFormation.costs[dst] = currentFormation.costs[ci];
                                newFormation.values[dst] = currentFormation.values[ci];
                                newFormation.labels[dst] = currentFormation.labels[ci];
                                dst++;
                            }
                        }
                        // The shortened formation replaces the one at phaseIndex for the rest of
                        // this event; the cursor goes back to 0 so it stays within the smaller
                        // option list.
                        formations[phaseIndex] = newFormation;

                        holdTime = 0;
                        cursorIndex = 0;
                        break;
                    }
                    case 9: {  // Replace the options with a random formation of the unit
                        if (!units[activeIndex].isIdle()) break;  // unit must be idle
                        if (!GameScreen.gameState.hasFlag(18)) break;  // flag not unlocked

                        Unit uShuf = units[activeIndex];

                        // Pick from the first kind 0 zone with at least 20 formations, from index 10 on
                        Formation shufSource = null;
                        for (int zi = 0; zi < uShuf.zones.length; zi++) {
                            if (uShuf.zones[zi].kind == 0 && uShuf.zones[zi].formations.length >= 20) {
                                // The random pick only draws from index 10 upward, hence the need
                                // for at least 20 formations.
                                shufSource = uShuf.zones[zi].formations[BaseCanvas.randomInt(10, uShuf.zones[zi].formations.length)];
                                break;
                            }
                        }

                        // Build the new formation, keeping the current next-phase targets
                        int shufLen = shufSource.labels.length;
                        Formation shufFormation = new Formation();
                        shufFormation.kind = currentFormation.kind;
                        shufFormation.title = shufSource.title;
                        shufFormation.stateIds = new byte[shufLen];
                        shufFormation.nextPhaseIndex = new byte[shufLen];
                        shufFormation.nextPhase = new byte[shufLen];
                        shufFormation.costs = new byte[shufLen];
                        shufFormation.values = new byte[shufLen];
                        shufFormation.labels = new String[shufLen];

                        // Every option takes the next phase and index of the current formation's
                        // first option, so all choices lead to the same next step.
                        for (int si = 0; si < shufLen; si++) {
                            shufFormation.stateIds[si] = shufSource.stateIds[si];
                            shufFormation.nextPhaseIndex[si] = currentFormation.nextPhaseIndex[0];
                            shufFormation.nextPhase[si] = currentFormation.nextPhase[0];
                            shufFormation.costs[si] = shufSource.costs[si];
                            shufFormation.values[si] = shufSource.values[si];
                            shufFormation.labels[si] = shufSource.labels[si];
                        }

                        formations[phaseIndex] = shufFormation;
                        holdTime = 0;
                        cursorIndex = 0;
                        break;
                    }
                    case 13: {  // Stop the auto-select timer
                        // One press per choice: later presses do nothing until a confirm clears
                        // skipRequested.
                        if (skipRequested || !GameScreen.gameState.hasFlag(17)) break;
                        skipRequested = true;
                        break;
                    }
                    case 15: {  // Move the cursor to the option with the highest cost or state value
                        if (!GameScreen.gameState.hasFlag(19)) break;  // flag not unlocked
                        int expIdx = 0;
                        int maxCost = -999;
                        int maxState = -999;
                        // Same combined scan as the drop action: a new highest cost or a new
                        // highest state value moves expIdx, so the later match wins rather than
                        // the best in either measure.
                        for (int ei = 0; ei < currentFormation.costs.length; ei++) {
                            if (currentFormation.costs[ei] > maxCost) {
                                maxCost = currentFormation.costs[ei];
                                expIdx = ei;
                            }
                            if (currentFormation.stateIds[ei] > maxState) {
                                maxState = currentFormation.stateIds[ei];
                                expIdx = ei;
                            }
                        }
                        cursorIndex = expIdx;
                        break;
                    }
                }
                // Once skipRequested is set, holdTime stops growing until a choice is confirmed,
                // so only the keys can end the choice.
                if (!skipRequested) holdTime += BaseCanvas.frameTime;

                int optCount = currentFormation.labels.length;
                // Key 5 = confirm, or auto-select after 5 seconds
                if (BaseCanvas.isPressed(5) || BaseCanvas.isPressed(11) || holdTime >= 5000) {
                    // Confirm or auto-select: the option's cost is added to the unit's running
                    // score, its value becomes the unit's chosen value, and its state value goes
                    // to the selected group's progress.
                    GameScreen.fadeOut = true;
                    GameScreen.clearHotspots();
                    phase = currentFormation.nextPhase[cursorIndex];
                    phaseIndex = currentFormation.nextPhaseIndex[cursorIndex];
                    // Accumulate the per-option cost and state value
                    unitScores[activeIndex] = unitScores[activeIndex]
                        + currentFormation.costs[cursorIndex];
                    // applyUnitValues reads this value when the unit completes, to pick which
                    // cascading state changes apply.
                    unitValues[activeIndex] = currentFormation.values[cursorIndex];
                    // Apply group stat state
                    GameScreen.gameState.addUnitProgress(selectedGroup,
                        currentFormation.stateIds[cursorIndex]);

                    skipRequested = false;
                    if (phase != 1) {
                        resetTypewriter();
                    } else {
                        cursorIndex = 0;
                        holdTime = 0;
                        BaseCanvas.idleTime = 500;
                    }
                } else {
                    // Navigate formation options
                    if (BaseCanvas.isPressed(1) || BaseCanvas.isPressed(8)) {
                        // Adding optCount keeps the result non-negative before the modulo.
                        // Example: 3 options at cursor 0 go to 2.
                        cursorIndex = (optCount + cursorIndex - 1) % optCount;
                    } else if (BaseCanvas.isPressed(2) || BaseCanvas.isPressed(14)) {
                        cursorIndex = (cursorIndex + 1) % optCount;
                    }
                    GameScreen.loadEntries(11, 330, 335);
                }
                return;
            }

            case 2: { // Follow-up phase
                // When the unit is not idle, the follow-up step is skipped and the dialogue ends
                // at once.
                if (!units[dialogUnit].isIdle()) {
                    advanceDialogue();
                    return;
                }

                if (GameScreen.actionPending) {
                    GameScreen.actionPending = false;
                    if (GameScreen.keyCode == 294) {
                        if (GameScreen.actionArg == 1) {
                            // A retry costs 1500 of stat 4 and clears the unit's score before the
                            // event starts again from the same zone.
                            if (GameScreen.gameState.stats[4] >= 1500) {
                                GameScreen.gameState.adjustValue(4, -1500, false);
                                unitScores[dialogUnit] = 0;
                                startEvent(currentLevel, selectedGroup);  // Restart dialogue
                                confirmed = false;
                                return;
                            }
                            // Stat 4 too low
                            GameScreen.inputMode = 2;
                            GameScreen.beginChoice(295, 0, true);
                            return;
                        }
                        advanceDialogue();
                        return;
                    }
                    // Reply to choice 295, which is offered when stat 4 is too low for a retry.
                    if (GameScreen.keyCode == 295) {
                        if (GameScreen.actionArg == 1) {
                            GameScreen.requestState(14);
                            confirmed = false;
                            return;
                        }
                        advanceDialogue();
                        return;
                    }
                } else if (!confirmed) {
                    // Show the progress popup
                    GameScreen.showPopup(unitScores[dialogUnit]);
                }
                break;
            }
        }
    }

	public static void paint(Graphics g) {
		if (GameScreen.detailReady) return;
		if (!dialogActive) {
			if (pendingMessage != null) {
				drawDialogue(g, 1, 0, pendingMessage);
			}
			return;
		}
		switch (phase) {
            case 0: {  // Dialogue phase
                currentDialogue = dialogues[phaseIndex];
                String text = GameScreen.stripPrefix(currentDialogue.text());
                int[] frame = GameScreen.parseIntList(currentDialogue.text());
                text = GameScreen.stripUnlockCodes(text);
                drawDialogue(g, currentDialogue.getKind(),
                    currentDialogue.lines[currentDialogue.lineIndex].speaker, text);
                if (frame != null) {
                    // frame holds x, y, width and height, and the sprite is centred in it.
                    // Example: {10,20,40,30} places it at (30,35).
                    GameScreen.currentSprite.setPosition(frame[0] + frame[2] / 2, frame[1] + frame[3] / 2);
                    GameScreen.currentSprite.update(BaseCanvas.frameTime);
                    GameScreen.currentSprite.draw();
                }
                break;
            }
            case 1: {  // Formation selection phase
                // Dim the background
                BaseCanvas.setFillColor(0x78000000);
                BaseCanvas.fillRect(g, 0, 0, 240, 320);

                // Choose layout based on formation count
                Font panel = GameScreen.sprites[9];
                currentFormation = formations[phaseIndex];
                String title = currentFormation.title;
                String[] labels = currentFormation.labels;

                // Layout 15 for up to two options, else 14
                int layout = (labels.length <= 2) ? 15 : 14;
                panel.drawFrame(g, layout, 0, 0, 0, 0);
                GameScreen.setHotspots(panel, layout, new int[]{49, 51, 55, 57});

                // Get bounding boxes for the layout slots
                int[][] bounds = new int[4][];
                for (int i = 0; i < 4; i++) {
                    bounds[i] = new int[4];
                    panel.getBounds(layout, 0, i, bounds[i], 0, true);
                }

                // Draw resource counters
                Font iconSprites = GameScreen.sprites[20];
                GameScreen.font.setFontSize(0);
                int spacing = 8;  // padding between icon and number
                // The four counters show resources 16, 18, 17 and 19 in slots 0 to 3.
                iconSprites.drawFrame(BaseCanvas.graphics, 16, 0,
                    bounds[0][0] + 18 + spacing,
                    bounds[0][1] + 6 + spacing, 0);
                GameScreen.font.drawText(BaseCanvas.graphics,
                    "" + GameScreen.gameState.resources[16],
                    bounds[0][0] + 18 + spacing * 2,
                    bounds[0][1] + 6, 20, true);
                iconSprites.drawFrame(BaseCanvas.graphics, 18, 0,
                    bounds[1][0] + 18 + spacing,
                    bounds[1][1] + 6 + spacing, 0);
                GameScreen.font.drawText(BaseCanvas.graphics,
                    "" + GameScreen.gameState.resources[18],
                    bounds[1][0] + 18 + spacing * 2,
                    bounds[1][1] + 6, 20, true);
                iconSprites.drawFrame(BaseCanvas.graphics, 17, 0,
                    bounds[2][0] + 18 + spacing,
                    bounds[2][1] + 6 + spacing, 0);
                GameScreen.font.drawText(BaseCanvas.graphics,
                    "" + GameScreen.gameState.resources[17],
                    bounds[2][0] + 18 + spacing * 2,
                    bounds[2][1] + 6, 20, true);
                iconSprites.drawFrame(BaseCanvas.graphics, 19, 0,
                    bounds[3][0] + 18 + spacing,
                    bounds[3][1] + 6 + spacing, 0);
                GameScreen.font.drawText(BaseCanvas.graphics,
                    "" + GameScreen.gameState.resources[19],
                    bounds[3][0] + 18 + spacing * 2,
                    bounds[3][1] + 6, 20, true);

                // Draw title text
                Font smallFont = GameScreen.font;
                smallFont.setFontSize(0);
                smallFont.drawText(g, smallFont.wrap(title, 200), 20, 47, 6);

                // Draw formation options list
                for (int row = 0; row < labels.length; row++) {
                    int[] box = new int[4];
                    // Option rows use layout slots from 4 on; slots 0 to 3 hold the counters.
                    panel.getBounds(layout, 0, row + 4, box, 0, true);

                    // Highlight selected row
                    if (row == cursorIndex) {
                        // The highlight fill grows with holdTime and reaches the full inner width
                        // at the 5000 ms auto-select. Example: box width 100 at 2500 ms gives (96
                        // * 2500) / 5000 = 48.
                        int fillW = (box[2] - 4) * holdTime / 5000;
                        BaseCanvas.graphics.setColor(0xffff00);
                        BaseCanvas.graphics.drawRect(box[0], box[1], box[2], box[3]);
                        BaseCanvas.graphics.fillRect(box[0] + 2, box[1] + 2, fillW, box[3] - 4);
                    }

                    if (holdTime >= 5000) smallFont.setFontSize(0);
                    smallFont.drawText(g, smallFont.wrap(labels[row], box[2] - 10),
                        box[0] + 2, box[1] + (box[3] >> 1), 6);
                }
                break;
            }
        }
    }

	public static void reset() {
		GameScreen.clearHotspots();
		// Map data, unit states and typewriter state are kept; only the running event is cleared.
		activeIndex = -1;
		dataA = null;
		dataB = null;
		phase = 0;
		phaseIndex = 0;
		dialogActive = false;
		selectedGroup = -1;
		cursorIndex = 0;
		// Zone sub-parts for selected entity
		dialogues = null;
		formations = null;
		currentDialogue = null;
		currentFormation = null;
		dialogUnit = -1;
		dialogSlot = -1;
		pendingMessage = null;
	}

	/**
	 * Starts the event (dialogue) sequence for the first active unit matching the given map level and group.
	 * Zone 0 is used until it is done; after that the next kind 0 zone that is not done and whose predecessor is done.
	 */
	public static void startEvent(int level, int group) {
		selectedGroup = group;
		phase = 0;
		phaseIndex = 0;
		dialogUnit = -1;
		dialogSlot = -1;
		int i = 0;
		while (i < units.length) {
			if (unitStates[i] != 0 || units[i].groupFor(level) != group) {
				i++;
				continue;
			}

			activeIndex = i;
			Unit u = units[activeIndex];
			boolean[] tri = triggered[activeIndex];

			// Pick dialogues
			dialogues = null;
			// Zone 0 is used until it is triggered; after that the first kind 0 zone that is not
			// triggered but whose predecessor is. If no zone qualifies, dialogues stays null and
			// the group message is shown.
			if (tri[0]) {
				// zone 0 is done; find the first event zone that hasn't been fired yet, if any.
				for (int z = 1; z < u.zones.length; z++) {
					if (u.zones[z].kind == 0 && !tri[z] && tri[z - 1]) {
						dialogues = u.zones[z].dialogues;
						break;
					}
				}
			} else {
				// zone 0 not done yet so use its dialogues
				dialogues = u.zones[0].dialogues;
			}

			// Pick formations: same sequential logic using type 0 zones.
			formations = null;
			if (tri[0]) {
				// zone 0 is done; find the next event zone that hasn't been completed.
				for (int z = 1; z < u.zones.length; z++) {
					if (u.zones[z].kind == 0 && !tri[z] && tri[z - 1]) {
						formations = Unit.copyFormations(u.zones[z].formations);
						break;
					}
				}
			} else {
				// zone 0 not done yet so use its formations
				formations = Unit.copyFormations(u.zones[0].formations);
			}

			// If this unit has dialogues, record which unit+zone we're running.
			if (dialogues != null) {
				dialogUnit = i;
				// Uses the same zone rule as the dialogue pick, so dialogSlot names the zone whose
				// dialogues run and advanceDialogue marks that zone.
				int slot = -1;
				if (tri[0]) {
					// Find the next uncompleted event zone after zone 0
					for (int z = 1; z < u.zones.length; z++) {
						if (u.zones[z].kind == 0 && !tri[z] && tri[z - 1]) {
							slot = z;
							break;
						}
					}
				} else {
					slot = 0;
				}
				dialogSlot = slot;
				currentDialogue = dialogues[0];
				currentDialogue.reset();
				dialogActive = true;
				return;
			}
			// Only the first matching active unit is examined; without dialogues the search ends
			// here rather than trying later units.
			break;
		}

		// No unit with dialogues found — show the group's message.
		pendingMessage = groupTitles[selectedGroup];
		dialogActive = false;
	}

	/**
	 * Selects the first active auto-start unit at the current level whose entry zone is not done and starts its event.
	 */
	static void autoSelectUnit() {
		byte group = -1;

		for (int i = 0; i < units.length; i++) {
			if (unitStates[i] == 0
				&& currentLevel == units[i].level
				&& units[i].autoStart
				&& !triggered[i][0]) {
				group = units[i].group;
				break;
			}
		}
		// Only the first matching unit is tried, and nothing starts while a dialogue is running.
		if (group != -1 && !dialogActive) {
			startEvent(currentLevel, group);
		}
	}

	/**
	 * Returns the cumulative progress score for the active unit of the dialogue currently running.
	 */
	public static int getDialogTimer() {
		// Valid only while dialogUnit is set, which startEvent does when the unit has dialogues.
		return unitScores[dialogUnit];
	}

	/**
	 * Advances to the next slot after dialogue+formation for one unit is done. Marks the slot as completed, grants the next slot's entry
	 * and re-checks unit states.
	 */
	public static void advanceDialogue() {
		dialogActive = false;
		// The slot is marked before updateUnits so the completion check sees it; the next slot's
		// entry is granted before the states are checked again.
		triggered[dialogUnit][dialogSlot] = true;
		grantGroup(activeIndex, dialogSlot + 1);
		updateUnits();
		// Refreshed after the states change, so the map shows groups activated by this dialogue.
		availableGroups = getActiveGroups(currentLevel);
		topPanel = null;
        bottomPanel = null;
		confirmed = false;
	}

	/**
	 * Marks the first unit id of the given zone slot as granted and activates its type 61 actor, with an animation if one is defined.
	 */
	private static void grantGroup(int unitIndex, int slot) {
		byte groupId = -1;
		if (slot < units[unitIndex].zones.length
			&& units[unitIndex].zones[slot].unitIds != null) {
			// Only the first unit id of the zone is granted; -1 means the slot grants nothing.
			groupId = units[unitIndex].zones[slot].unitIds[0];
		}
		if (groupId == -1) return;  // nothing tied to this slot

		grantedGroups[groupId] = true;

		Actor fx = Actor.find(61, groupId);
		if (fx != null) {
			fx.setValue(1, 1);
			// effectIds has 10 entries, so granted ids must be 0..9 here.
			int fxId = effectIds[groupId];
			if (fxId != -1) {
				fx.attachSprite(GameScreen.sprites[10]);
				fx.setAnim(fxId, -1);
			}
		}
	}

	/**
	 * Finishes the current dialogue line and resets the typewriter.
	 */
	private static void finishDialogue() {
		currentDialogue.finish();
		resetTypewriter();
	}

	/**
	 * Clears the character count and typing done flag, and drops the panels.
	 */
	private static void resetTypewriter() {
		typedLength = 0;
		typingDone = false;
        bottomPanel = null;
        topPanel = null;
	}

	/**
	 * Draws a dialogue box, revealing one character per frame. Kind 0 and 1 show a portrait panel and a name label; kind 2 with
	 * speaker 5 draws the text on a black full screen.
	 */
	private static void drawDialogue(Graphics graphics, int kind, int speaker, String text) {
		// When wrapCheck reports a pending key, the line is finished and nothing is drawn this
		// frame.
		boolean keyPending = GameScreen.wrapCheck(text);
        if (keyPending) {
            finishDialogue();
            return;
        }

		boolean isFullscreen = false;

		// Only kind 2 with speaker 5 clears to black and uses full screen text without the box.
		if (kind == 2 && speaker == 5) {
			// Clear with black
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			isFullscreen = true;
		}

		// Reveal one more character each frame
		int textLen = text.length();
		// Reveals one more character per paint call and clamps at the text length; typingDone lets
		// the next confirm finish the line.
		if (++typedLength > textLen) {
			typedLength = textLen;
			typingDone = true;
		}
		// Skip over a backslash escape
		if (typedLength > 0 && text.charAt(typedLength - 1) == '\\') {
			// Shows the character after a backslash together with it, so an escape is never split
			// at the reveal edge.
			typedLength++;
		}

		String visible = text.substring(0, typedLength);
		String nameLabel = null;

		// Offset for the portrait/corner panel
		int portraitOff = GameScreen.hudWidths[selectedGroup] + speaker;
		GameState gs = GameScreen.gameState;
		// Portrait frame offset. Example: stats[5] = 2 and speaker 1 give 2 * 14 + 8 + 1 = 37.
		int cornerOff = gs.stats[5] * 14 + 8 + speaker;

		// Initialise panel sprites on first use
		if (topPanel == null && kind == 1) {
			topPanel = new Sprite(GameScreen.sprites[GameScreen.colorTable[selectedGroup]], 240, 235);
			topPanel.setOffset(portraitOff);
		}
		if (bottomPanel == null && kind == 0) {
			bottomPanel = new Sprite(GameScreen.sprites[14], 0, 235);
			bottomPanel.setOffset(cornerOff);
		}

		boolean actorPlaying = GameScreen.activeObject != null && GameScreen.activeObject.isActive();
		if (kind == 1) {
			if (!actorPlaying) {
				topPanel.draw();
			}
			nameLabel = BaseCanvas.getText(1 + selectedGroup);
		} else if (kind == 0) {
			if (!actorPlaying) {
				bottomPanel.draw();
			}
			nameLabel = BaseCanvas.getText(0);
		}

		if (!isFullscreen) {
			BaseCanvas.setFillColor(0xaa000000);
			BaseCanvas.fillRect(graphics, 0, 235, 240, 85);
			BaseCanvas.graphics.setColor(0xffffff);
			BaseCanvas.graphics.drawRect(1, 235, 237, 85);
			GameScreen.font.setFontSize(2);
			GameScreen.font.drawText(graphics, nameLabel, 3, 240, 20, true);
		}

		// With a name label, text starts one line plus 2 pixels below y 240; kind 2 has no label
		// and starts at 240, and full screen mode starts at 128.
		int textY = 240 + GameScreen.font.getLineHeight() + 2;
		if (nameLabel == null) {
			textY = 240;
		}
		if (isFullscreen) {
			textY = 128;
		}

		GameScreen.font.setFontSize(0);
		GameScreen.font.drawText(graphics,
			GameScreen.font.wrap(visible, 230), 3, textY, 20);

		GameScreen.backgroundFrame.setPosition(120, 320);
		GameScreen.backgroundFrame.draw();
	}

	public static boolean isEventActive() {
		return dialogActive;
	}

	public static boolean isIdle() {
		// Blocked while a dialogue runs or a message waits to be dismissed; an animation that is
		// not instant also blocks.
		return !dialogActive && pendingMessage == null
			&& (GameScreen.activeAnim == null || GameScreen.activeAnim.instant);
	}

	static {
		units = null;
		// Sized 3 to match groups 0..2 used throughout.
		groupTitles = new String[3];
		triggered = null;
		unitStates = null;
		unitScores = null;
		unitValues = null;
		groupDone = new boolean[3];
		loadIndex = 0;
		isRunning = true;
		indicator = null;
		availableGroups = null;
		dialogues = null;
		formations = null;
		currentDialogue = null;
		currentFormation = null;
		dialogUnit = -1;
		dialogSlot = -1;
		pendingMessage = null;
		activeEffect = null;
		bottomPanel = null;
		topPanel = null;
		typedLength = 0;
		skipRequested = false;
	}
}
