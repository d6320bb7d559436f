import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the placeholder resources the game reads into src/main/resources (see
 * shared/RESOURCES.md). Run from the project root: java tools/ResourceGen.java
 * Art: every frame of a sheet is one flat rectangle. Text: printable ASCII drawn once from a
 * font on this machine, every string id a placeholder "T<id>".
 */
public class ResourceGen {

	static final String OUT = "src/main/resources/";

	// Sprite-sheet archives, two entries per sheet (image, sheet): file, sheets, frame width,
	// frame height, ARGB colour. Slots: cr 74, r 75-82, s intro, m 32-37, e 21-29, en 40-72, t 3-18.
	static final Object[][] ARCHIVES = {
		{"cr0", 1, 8, 8, 0xFFC0C0C0},
		{"r0", 8, 8, 8, 0xFFFFFFFF},
		{"s0", 1, 40, 20, 0xFF2040A0},
		{"m0", 6, 100, 97, 0xFF306030},
		{"e0", 9, 5, 5, 0xFFFFC000},
		{"en0", 33, 7, 7, 0xFFE02020},
		{"t0", 16, 8, 8, 0xFF2080FF},
	};
	// r0 sheets of another size: sheet, width, height (slot 76 menu pictures, slot 78 header)
	static final int[][] R0_SIZES = {{1, 16, 16}, {3, 60, 20}};
	// Every sheet: 40 frames (slot 80 draws frame 38), 3 animations (slot 80 plays 1 and 2) of 4 steps
	static final int FRAMES = 40, ANIMS = 3, STEPS = 4;

	// Enemy paths of GameBoard.loadPath: nodes as x, y board units (6 a cell), then edges as node pairs
	static final int[][][] PATHS = {
		{{24,-36,24,72,72,72,72,120,24,120,24,214,216,214,216,120,168,120,168,168,120,168,120,24,168,24,168,72,276,72,276,108},
		 {0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13,14,14,15}},
		{{24,-36,24,72,72,72,72,120,24,120,24,214,216,214,216,120,168,168,120,168,120,120,168,120,120,24,168,24,168,72,276,72,276,108},
		 {0,1,1,2,2,3,3,4,4,5,5,6,6,7,11,8,8,9,3,10,7,11,9,12,10,12,12,13,13,14,11,14,14,15,15,16}},
		{{-36,84,24,84,24,24,117,24,117,111,-36,132,29,132,72,111,29,211,72,168,216,211,168,168,216,108,168,108,168,48,276,48,276,0},
		 {0,1,1,2,2,3,3,4,5,6,4,7,6,8,7,9,8,10,9,11,10,12,12,13,11,14,13,14,14,15,15,16}},
		{{-36,84,24,84,24,24,117,24,117,108,-36,132,29,132,72,108,29,211,72,211,72,168,216,211,168,168,168,108,216,108,168,48,276,48,276,108,276,0,276,144},
		 {0,1,1,2,2,3,3,4,5,6,4,7,6,8,10,9,7,10,9,11,8,11,10,12,14,13,4,13,11,14,12,15,13,15,15,16,14,17,16,18,17,19}},
		{{-36,24,60,24,60,72,24,72,24,132,120,132,120,36,216,36,216,96,180,96,180,156,216,156,216,216,120,216,120,180,60,180,60,216,-36,216,-36,252},
		 {0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13,14,14,15,15,16,16,17,17,18}},
		{{-36,180,24,180,24,216,96,276,96,216,96,156,72,156,72,108,24,108,24,24,120,24,120,36,216,36,216,84,120,84,120,132,144,132,144,216,204,216,204,132,276,132,276,156},
		 {0,1,1,2,2,4,4,5,3,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13,14,14,15,10,15,15,16,16,17,17,18,18,19,19,20,20,21}},
		{{276,216,168,216,168,168,216,168,216,48,144,-36,144,24,24,24,24,72,168,48,168,120,120,72,120,120,24,120,24,168,108,168,108,216,-36,216,-36,252},
		 {0,1,1,2,2,3,3,4,5,6,6,7,7,8,4,9,9,10,8,11,11,12,10,13,12,13,13,14,14,15,15,16,16,17,17,18}},
		{{120,-36,120,36,216,36,216,84,120,84,120,60,72,60,72,24,24,24,24,108,72,108,72,132,24,216,72,216,216,132,216,216,168,216,168,180,120,180,120,276,144,276},
		 {0,1,1,2,2,3,3,4,4,5,0,5,5,6,6,7,7,8,8,9,9,10,10,11,8,12,12,13,13,11,11,14,14,15,15,16,16,17,17,18,18,19,19,20}},
	};
	// st0 entry world * 4 + stage -> path (worlds 1 and 2 share a path between stages 0-1 and 2-3)
	static final int[] MAP_PATH = {0, 1, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7};

	// String ids holding variables (0xFFFF, index): id, then the variables the code fills for it
	// before showing it (setVariable / setVariableToString, or getLabelGlyphs after refreshString).
	static final int[][] TEMPLATES = {
		{97, 16}, {101, 16, 22}, {102, 16, 17}, {103, 16, 17}, {105, 16, 17}, {106, 16, 17},
		{107, 64}, {108, 64, 65}, {109, 66}, {110, 66, 67}, {111, 68}, {112, 68, 69}, {113, 70}, {114, 70, 71},
		{115, 72}, {116, 73}, {117, 74}, {118, 74, 75}, {119, 76}, {120, 76, 77},
		{121, 78}, {122, 78, 79}, {123, 80}, {124, 80, 81}, {125, 82}, {126, 83}, {127, 22}, {128, 22},
		{139, 15}, {143, 18}, {144, 18}, {145, 18}, {146, 18}, {148, 20}, {149, 18}, {150, 18},
		{151, 18, 20}, {152, 18, 20}, {156, 22}, {168, 32, 33}, {169, 18}, {183, 4}, {184, 4}, {220, 54}, {240, 14},
		{415, 55}, {417, 56}, {433, 57}, {443, 60}, {523, 58}, {530, 58},
		{567, 35}, {568, 35}, {569, 35}, {570, 35}, {571, 35}, {572, 35},
	};
	static final int STRINGS = 579, LANGUAGES = 7, TRACKS = 8;

	public static void main(String[] args) throws IOException {
		Files.createDirectories(Path.of(OUT));
		write("c.p", new byte[5]); // volume 0 and timeout 0 keep the defaults
		for (Object[] a : ARCHIVES) {
			List<byte[]> entries = new ArrayList<>();
			for (int s = 0; s < (Integer) a[1]; s++) {
				int w = (Integer) a[2], h = (Integer) a[3];
				for (int[] r : R0_SIZES)
					if (a[0].equals("r0") && r[0] == s) { w = r[1]; h = r[2]; }
				entries.add(image(w, h, new int[][] {{(Integer) a[4]}}, new byte[w * h]));
				entries.add(sheet(w, h));
			}
			write((String) a[0], archive(entries));
		}
		font();
		pack();
		languages();
		maps();
		for (int t = 0; t < TRACKS; t++)
			write("a" + t, midi(60 + 2 * t));
	}

	static void write(String name, byte[] data) throws IOException {
		Files.write(Path.of(OUT + name), data);
		System.out.println(name + " " + data.length);
	}

	static void le(ByteArrayOutputStream o, int v, int bytes) {
		for (int i = 0; i < bytes; i++)
			o.write(v >> (8 * i));
	}

	/** Archive: little-endian int32 size of each entry, then the entries. */
	static byte[] archive(List<byte[]> entries) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] e : entries)
			le(o, e.length, 4);
		for (byte[] e : entries)
			o.writeBytes(e);
		return o.toByteArray();
	}

	/** FrameSet image, mode 32: palette count | 0x20, palette size, palettes (ARGB), w, h, indices. */
	static byte[] image(int w, int h, int[][] palettes, byte[] pixels) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x20 | palettes.length);
		le(o, palettes[0].length, 2);
		for (int[] p : palettes)
			for (int c : p)
				le(o, c, 4);
		le(o, w, 2);
		le(o, h, 2);
		o.writeBytes(pixels);
		return o.toByteArray();
	}

	/** SpriteSheet: one tile (the whole image); FRAMES frames, each that tile, centred on its reference point. */
	static byte[] sheet(int w, int h) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le(o, 0x80, 2); // flags: frame sizes present
		o.write(1); // tiles, then their x, y, w, h
		o.write(0);
		o.write(0);
		o.write(w);
		o.write(h);
		o.write(FRAMES);
		for (int f = 0; f < FRAMES; f++) o.write(w);
		for (int f = 0; f < FRAMES; f++) o.write(h);
		for (int f = 0; f < FRAMES; f++) o.write(w / 2); // reference point x
		for (int f = 0; f < FRAMES; f++) o.write(h / 2); // reference point y
		for (int f = 0; f < FRAMES; f++) le(o, 1, 2); // pieces per frame
		for (int f = 0; f < FRAMES; f++) le(o, 0, 2); // piece tile
		for (int f = 0; f < 2 * FRAMES; f++) o.write(0); // piece offsets x[], y[]
		o.write(ANIMS);
		for (int a = 0; a < ANIMS; a++) o.write(STEPS);
		for (int a = 0; a < ANIMS; a++)
			for (int s = 0; s < STEPS; s++) o.write(s); // step frame
		for (int s = 0; s < ANIMS * STEPS; s++) o.write(1); // step duration
		o.write(0); // trailing byte
		return o.toByteArray();
	}

	/**
	 * fn0: entry 0 character table (printable ASCII), entries 1 and 3 glyph metrics of fonts 0
	 * and 1, entries 2 and 4 the glyph sheet with two palettes (white and yellow, black outline).
	 */
	static void font() throws IOException {
		int count = 127 - 32, sheetW = 256;
		Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
		BufferedImage img = new BufferedImage(sheetW, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setFont(f);
		int base = g.getFontMetrics().getAscent(), adv[] = new int[count];
		for (int c = 0; c < count; c++)
			adv[c] = g.getFontMetrics().charWidth(32 + c);
		// ink rows over all glyphs decide the cell height and ascent
		BufferedImage probe = new BufferedImage(16, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = probe.createGraphics();
		pg.setFont(f);
		int top = 32, bottom = 0;
		for (int c = 0; c < count; c++)
			pg.drawString(String.valueOf((char) (32 + c)), 0, 16);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 16; x++)
				if ((probe.getRGB(x, y) & 0xFF) > 127) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
		int ascent = 16 - top + 1, cellH = bottom - top + 3;
		// cells: glyph drawn at (x + 1, y + ascent), one pixel of outline on every side
		int[] gx = new int[count], gy = new int[count];
		int x = 0, y = 0;
		for (int c = 0; c < count; c++) {
			if (x + adv[c] + 2 > sheetW) { x = 0; y += cellH; }
			gx[c] = x;
			gy[c] = y;
			g.drawString(String.valueOf((char) (32 + c)), x + 1, y + ascent);
			x += adv[c] + 2;
		}
		int sheetH = y + cellH;
		byte[] pixels = new byte[sheetW * sheetH];
		for (int py = 0; py < sheetH; py++)
			for (int px = 0; px < sheetW; px++)
				if ((img.getRGB(px, py) & 0xFF) > 127) {
					pixels[py * sheetW + px] = 1;
					for (int dy = -1; dy <= 1; dy++)
						for (int dx = -1; dx <= 1; dx++) {
							int qx = px + dx, qy = py + dy;
							if (qx >= 0 && qy >= 0 && qx < sheetW && qy < sheetH && (img.getRGB(qx, qy) & 0xFF) <= 127)
								pixels[qy * sheetW + qx] = 2;
						}
				}
		byte[] sheet = image(sheetW, sheetH, new int[][] {{0, 0xFFFFFFFF, 0xFF000000}, {0, 0xFFFFFF00, 0xFF000000}}, pixels);
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream t = new DataOutputStream(table);
		t.writeShort(count);
		for (int c = 0; c < count; c++)
			t.writeShort(32 + c);
		List<byte[]> entries = new ArrayList<>();
		entries.add(table.toByteArray());
		// font 0's line height is stored 2 higher: the code takes 2 off after loading it
		for (int lineHeight : new int[] {cellH + 2, cellH}) {
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(m);
			d.write(new byte[] {(byte) lineHeight, (byte) ascent, (byte) (adv[0] + 2), -1}); // height, ascent, space advance, spacing
			d.writeShort(count);
			d.writeShort(0);
			for (int c = 0; c < count; c++) {
				d.writeShort(c);
				d.write(new byte[] {(byte) (adv[c] + 2), (byte) cellH, (byte) gx[c], (byte) gy[c], (byte) ascent});
			}
			entries.add(m.toByteArray());
			entries.add(sheet);
		}
		write("fn0", archive(entries));
	}

	/** PACK0-6 (copies): 7 bank offsets; bank 1, loaded first, holds every id, the other banks are empty. */
	static void pack() throws IOException {
		ByteArrayOutputStream banks = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(banks);
		int[] start = new int[7];
		for (int b = 0; b < 7; b++) {
			start[b] = 14 + d.size();
			d.writeShort(0);
			d.writeShort(b == 1 ? STRINGS : 0);
			for (int id = 0; b == 1 && id < STRINGS; id++) {
				String text = "T" + id;
				List<Integer> glyphs = new ArrayList<>();
				for (char c : text.toCharArray())
					glyphs.add(c - 32);
				for (int[] tp : TEMPLATES)
					for (int v = 1; tp[0] == id && v < tp.length; v++) {
						glyphs.add(0); // space
						glyphs.add(0xFFFF);
						glyphs.add(tp[v]);
					}
				d.writeShort(glyphs.size());
				for (int gl : glyphs)
					d.writeShort(gl);
			}
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(o);
		for (int b = 0; b < 7; b++)
			h.writeShort(start[b] - (2 * b + 2)); // the reader skips this much after reading offset b
		h.write(banks.toByteArray());
		for (int n = 0; n < LANGUAGES; n++)
			write("PACK" + n, o.toByteArray());
	}

	/** I: language count, highest id, then id and name of each (names only name their pack). */
	static void languages() throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.writeByte(LANGUAGES);
		d.writeByte(LANGUAGES - 1);
		for (int n = 0; n < LANGUAGES; n++) {
			d.writeByte(n);
			d.writeUTF("PACK" + n);
		}
		write("I", o.toByteArray());
	}

	/** st0: 40x40 maps; tile 1 is buildable ground, tile 0 (not buildable) a 3-cell band along each path edge. */
	static void maps() throws IOException {
		List<byte[]> entries = new ArrayList<>();
		for (int p : MAP_PATH) {
			byte[] map = new byte[2 + 40 * 40];
			map[0] = 40;
			map[1] = 40;
			Arrays.fill(map, 2, map.length, (byte) 1);
			int[] n = PATHS[p][0], e = PATHS[p][1];
			for (int i = 0; i < e.length; i += 2) {
				int ax = n[2 * e[i]], ay = n[2 * e[i] + 1], bx = n[2 * e[i + 1]], by = n[2 * e[i + 1] + 1];
				int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
				for (int s = 0; s <= steps; s++) {
					int cx = Math.floorDiv(ax + (bx - ax) * s / Math.max(steps, 1), 6);
					int cy = Math.floorDiv(ay + (by - ay) * s / Math.max(steps, 1), 6);
					for (int dy = -1; dy <= 1; dy++)
						for (int dx = -1; dx <= 1; dx++)
							if (cx + dx >= 0 && cy + dy >= 0 && cx + dx < 40 && cy + dy < 40)
								map[2 + (cy + dy) * 40 + cx + dx] = 0;
				}
			}
			entries.add(map);
		}
		write("st0", archive(entries));
	}

	/** Standard MIDI file, format 0: four quarter notes from the given key. */
	static byte[] midi(int key) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.writeBytes(new byte[] {0, (byte) 0xC0, 0}); // program 0
		for (int step : new int[] {0, 4, 7, 12}) {
			track.writeBytes(new byte[] {0, (byte) 0x90, (byte) (key + step), 100});
			track.writeBytes(new byte[] {96, (byte) 0x80, (byte) (key + step), 64});
		}
		track.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0}); // end of track
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		d.writeBytes("MTrk");
		d.writeInt(track.size());
		d.write(track.toByteArray());
		return o.toByteArray();
	}
}
