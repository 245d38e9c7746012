import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: runs the frame loop, turns keys and taps into actions and reads the
 * packed resources and the text table.
 */
abstract class BaseCanvas extends Canvas implements Runnable {
	public static Graphics graphics;
	public static int frameTime;
	public static int idleTime;
	// Touch areas and the key each one stands for
	static int[][] hotspots;
	static int[] hotspotKeys;
	static boolean tapped;
	private static int action;
	private static int pendingAction;
	private static byte[][] entries;
	private static String[] texts;
	private static Random random = new Random();
	private static int fillColor;
	private static Image fillImage;
	private static int fillImageColor;
	private volatile boolean running;
	private long lastFrame;

	/** Moves the game on by one frame. */
	abstract void update();

	/** Draws the frame. */
	abstract void draw(Graphics g);

	protected void paint(Graphics g) {
		graphics = g;
		draw(g);
	}

	void start() {
		running = true;
		lastFrame = System.currentTimeMillis();
		new Thread(this).start();
	}

	void stop() {
		running = false;
	}

	public void run() {
		while (running) {
			long now = System.currentTimeMillis();
			frame((int) (now - lastFrame));
			lastFrame = now;
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One frame: the presses since the last frame become this frame's action. */
	void frame(int ms) {
		frameTime = ms;
		action = pendingAction;
		pendingAction = 0;
		if (idleTime > 0) {
			idleTime -= ms;
		}
		update();
	}

	protected void keyPressed(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			pendingAction = 6 + keyCode - KEY_NUM0;
			return;
		}
		switch (getGameAction(keyCode)) {
			case UP: pendingAction = 1;
				break;
			case DOWN: pendingAction = 2;
				break;
			case LEFT: pendingAction = 3;
				break;
			case RIGHT: pendingAction = 4;
				break;
			case FIRE: pendingAction = 5;
				break;
		}
	}

	protected void pointerPressed(int x, int y) {
		if (hotspots != null) {
			for (int i = 0; i < hotspots.length; i++) {
				int[] r = hotspots[i];
				if (x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3]) {
					keyPressed(hotspotKeys[i]);
					return;
				}
			}
		}
		tapped = true;
	}

	public static boolean isPressed(int a) {
		return idleTime <= 0 && action == a;
	}

	public static int getKeyAction() {
		return idleTime > 0 ? 0 : action;
	}

	public static void clearDialog() {
		action = 0;
	}

	/** Reads a pack: a count (u2), then each entry as a length (u2) and its bytes. */
	public static void loadResource(String name) {
		try {
			DataInputStream in = new DataInputStream(BaseCanvas.class.getResourceAsStream(name));
			entries = new byte[in.readUnsignedShort()][];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new byte[in.readUnsignedShort()];
				in.readFully(entries[i]);
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	/** Entry i of the open pack, null past its end. */
	public static byte[] readEntry(int i) {
		return i < entries.length ? entries[i] : null;
	}

	public static void closeResource() {
		entries = null;
	}

	/** Text id of the text table: one UTF-8 text a line, line n holds id n. */
	public static String getText(int id) {
		if (texts == null) {
			try {
				InputStream in = BaseCanvas.class.getResourceAsStream("/text.txt");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int b = in.read(); b != -1; b = in.read()) {
					out.write(b);
				}
				in.close();
				String all = new String(out.toByteArray(), "UTF-8");
				Vector lines = new Vector();
				for (int start = 0, end; start <= all.length(); start = end + 1) {
					end = all.indexOf('\n', start);
					if (end < 0) {
						end = all.length();
					}
					lines.addElement(all.substring(start, end));
				}
				texts = new String[lines.size()];
				lines.copyInto(texts);
			} catch (Exception e) {
				throw new RuntimeException("/text.txt: " + e);
			}
		}
		return texts[id];
	}

	/** lo <= r < hi */
	public static int randomInt(int lo, int hi) {
		return lo + (random.nextInt() >>> 1) % (hi - lo);
	}

	public static void setFillColor(int argb) {
		fillColor = argb;
	}

	/** A translucent fill in the colour of setFillColor. */
	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		// The same fill is drawn every frame, so the last image is kept
		if (fillImage == null || fillImageColor != fillColor || fillImage.getWidth() != w
			|| fillImage.getHeight() != h) {
			int[] rgb = new int[w * h];
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = fillColor;
			}
			fillImage = Image.createRGBImage(rgb, w, h, true);
			fillImageColor = fillColor;
		}
		g.drawImage(fillImage, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
