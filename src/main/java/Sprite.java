/** A frame of a sheet placed on the screen; while it is updated it bobs by a pixel. */
final class Sprite {
	private Font sheet;
	private int x;
	private int y;
	private int frame;
	private int time;

	Sprite(Font sheet, int x, int y) {
		this.sheet = sheet;
		this.x = x;
		this.y = y;
	}

	public void setOffset(int frame) {
		this.frame = frame;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void update(int ms) {
		time += ms;
	}

	public void draw() {
		sheet.drawFrame(BaseCanvas.graphics, frame, 0, x, y - time / 250 % 2, 0);
	}
}
