/** Names of the game's items. */
final class Enemy {
	// Item names stand in the text table from this id on
	private static final int NAMES = 200;

	public static String getName(int id) {
		return BaseCanvas.getText(NAMES + id);
	}
}
