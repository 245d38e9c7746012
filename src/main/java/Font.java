import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames, each made of parts (an area of the sheet image and where it goes), and
 * the text drawn in the phone's font.
 */
final class Font {
	private static final int[] SIZES = {
		javax.microedition.lcdui.Font.SIZE_SMALL,
		javax.microedition.lcdui.Font.SIZE_MEDIUM,
		javax.microedition.lcdui.Font.SIZE_LARGE
	};
	private Image image;
	// Per frame, per part: source x, y, width, height, then target x, y
	private short[][] frames = new short[0][];
	private javax.microedition.lcdui.Font textFont;

	/**
	 * Reads a sheet pack: entry 0 is the PNG image, each further entry a frame of parts, six
	 * shorts a part. A font with no pack draws text only.
	 */
	Font(String pack) {
		setFontSize(0);
		if (pack == null) {
			return;
		}
		BaseCanvas.loadResource(pack);
		byte[] png = BaseCanvas.readEntry(0);
		image = Image.createImage(png, 0, png.length);
		Vector list = new Vector();
		for (byte[] e; (e = BaseCanvas.readEntry(list.size() + 1)) != null;) {
			short[] parts = new short[e.length / 2];
			for (int p = 0; p < parts.length; p++) {
				parts[p] = (short) ((e[2 * p] << 8) | (e[2 * p + 1] & 0xff));
			}
			list.addElement(parts);
		}
		frames = new short[list.size()][];
		list.copyInto(frames);
		BaseCanvas.closeResource();
	}

	public void drawFrame(Graphics g, int frame, int transform, int x, int y, int anchor) {
		short[] parts = frames[frame];
		for (int p = 0; p < parts.length; p += 6) {
			g.drawRegion(image, parts[p], parts[p + 1], parts[p + 2], parts[p + 3], transform,
				x + parts[p + 4], y + parts[p + 5], anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	/**
	 * out[at..at+3] = x, y, width, height of a part: where it goes when the frame is drawn at
	 * (x, y), or its area on the sheet when not placed.
	 */
	public void getBounds(int frame, int x, int part, int[] out, int y, boolean placed) {
		short[] parts = frames[frame];
		int p = part * 6;
		out[0] = placed ? x + parts[p + 4] : parts[p];
		out[1] = placed ? y + parts[p + 5] : parts[p + 1];
		out[2] = parts[p + 2];
		out[3] = parts[p + 3];
	}

	public void setFontSize(int size) {
		textFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
			javax.microedition.lcdui.Font.STYLE_PLAIN, SIZES[size]);
	}

	public int getLineHeight() {
		return textFont.getHeight();
	}

	/** Breaks text with '\n' so that no line is wider than width, where words allow. */
	public String wrap(String text, int width) {
		StringBuffer out = new StringBuffer();
		int space = textFont.charWidth(' ');
		int lineWidth = 0;
		boolean lineEmpty = true;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c != ' ' && c != '\n') {
				continue;
			}
			String word = text.substring(start, i);
			int w = textFont.stringWidth(word);
			if (!lineEmpty && lineWidth + space + w > width) {
				out.append('\n');
				lineEmpty = true;
			}
			if (lineEmpty) {
				lineWidth = 0;
			} else {
				out.append(' ');
				lineWidth += space;
			}
			out.append(word);
			lineWidth += w;
			lineEmpty = false;
			if (c == '\n' && i < text.length()) {
				out.append('\n');
				lineEmpty = true;
			}
			start = i + 1;
		}
		return out.toString();
	}

	/** The number of lines in text, one more than its '\n's. */
	public static int lineCount(String text) {
		int lines = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
			lines++;
		}
		return lines;
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor, false);
	}

	/** Draws the lines of text in white; VCENTER centres the block on y. */
	public void drawText(Graphics g, String text, int x, int y, int anchor, boolean shadow) {
		if (text == null) {
			return;
		}
		int h = textFont.getHeight();
		int lines = lineCount(text);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lines * h / 2;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		g.setFont(textFont);
		int start = 0;
		for (int l = 0; l < lines; l++) {
			int end = text.indexOf('\n', start);
			String line = text.substring(start, end < 0 ? text.length() : end);
			if (shadow) {
				g.setColor(0);
				g.drawString(line, x + 1, y + 1, anchor);
			}
			g.setColor(0xffffff);
			g.drawString(line, x, y, anchor);
			y += h;
			start = end + 1;
		}
	}
}
