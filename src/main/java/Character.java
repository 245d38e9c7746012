import javax.microedition.lcdui.Graphics;

/** An actor with a state, such as the field's indicator; state 1 is off. */
final class Character extends Actor {
	private int state;

	Character(int type, int id, int x, int y) {
		super(type, id, x, y);
	}

	public void setState(int state, int frame) {
		this.state = state;
		setAnim(frame, -1);
	}

	void draw(Graphics g) {
		if (state != 1) {
			super.draw(g);
		}
	}
}
