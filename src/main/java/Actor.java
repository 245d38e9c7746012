import javax.microedition.lcdui.Graphics;

/** An object of the map, from the map's actor layout: a type, an id, a place and values. */
class Actor {
	// How long one loop of an animation lasts, in ms
	private static final int LOOP_TIME = 600;
	static Actor[] actors = new Actor[0];
	int type;
	int id;
	int x;
	int y;
	int[] values = new int[8];
	int playTime;
	int anim = -1;
	private Font sheet;
	private int loops;
	private int animTime;

	Actor(int type, int id, int x, int y) {
		this.type = type;
		this.id = id;
		this.x = x;
		this.y = y;
	}

	public static Actor find(int type, int id) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].type == type && actors[i].id == id) {
				return actors[i];
			}
		}
		return null;
	}

	public void setValue(int slot, int v) {
		values[slot] = v;
	}

	/** Playing, as attached by GameScreen.attachActor. */
	public boolean isActive() {
		return playTime > 0;
	}

	public void attachSprite(Font sheet) {
		this.sheet = sheet;
	}

	/** Shows frame anim of the sheet for loops loops, or for ever when loops is -1. */
	public void setAnim(int anim, int loops) {
		this.anim = anim;
		this.loops = loops;
		animTime = 0;
	}

	void update(int ms) {
		if (playTime > 0) {
			playTime -= ms;
		}
		if (anim >= 0 && loops > 0 && (animTime += ms) >= LOOP_TIME) {
			animTime -= LOOP_TIME;
			if (--loops == 0) {
				anim = -1;
			}
		}
	}

	void draw(Graphics g) {
		if (sheet != null && anim >= 0) {
			sheet.drawFrame(g, anim, 0, x, y, 0);
		}
	}
}
