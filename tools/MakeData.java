/*
 * Writes the game's packed data into the folder it is given (src/main/resources):
 *   r   103 big-endian offsets, then the plain entries back to back; a slot -n names a separate
 *       resource, the file named by the decimal id, n bytes long.
 *   l   one English text table of 150 strings (see TEXTS below).
 * Images are blank placeholders: PNGs of one plain colour in the size their caller draws them.
 * Entry 68 is a short MIDI tune; 75..102 are the holes (course c, hole h at 65 + h + 9c).
 * Run: java tools/MakeData.java src/main/resources
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MakeData {

	static final String[] COURSES = {"The Courtyard", "The Battlements", "The Dungeon", "The Keep"};

	/** Image ids with width, height and colour. */
	static final int[][] IMAGES = {
		{0, 5, 15, 0xFFFFFF},                                       // MessageBox and score arrows, three 5x5 frames
		{1, 16, 16, 0xD03030}, {2, 16, 16, 0x3050D0},               // golfer portraits (character choice)
		{3, 16, 16, 0xE0C020}, {4, 16, 16, 0x9040B0},
		{5, 8, 4, 0x4CB84C},                                        // tile type 1: the green
		{6, 8, 4, 0x44A844}, {7, 8, 4, 0x44A844}, {8, 8, 4, 0x44A844}, {9, 8, 4, 0x44A844}, // slopes 2-5
		{10, 8, 4, 0xE0D090},                                       // type 6: sand
		{11, 8, 4, 0x4CB84C}, {12, 8, 4, 0x4CB84C}, {13, 8, 4, 0x4CB84C}, {14, 8, 4, 0x4CB84C}, // 8-11 edges
		{15, 8, 4, 0x5A9A5A}, {16, 8, 4, 0x5A9A5A}, {17, 8, 4, 0x5A9A5A}, {18, 8, 4, 0x5A9A5A}, {19, 8, 4, 0x5A9A5A}, // 12-16
		{32, 16, 14, 0xFFE14F},                                     // character choice arrows (left half, right half)
		{33, 4, 4, 0x8C8070}, {34, 4, 4, 0x8C8070}, {35, 4, 4, 0x7A6E60}, {36, 4, 4, 0x8C8070}, // bricks
		{37, 4, 4, 0x8C8070}, {38, 4, 4, 0x7A6E60}, {39, 4, 4, 0x7A6E60}, {40, 4, 4, 0x8C8070}, {41, 4, 4, 0x7A6E60},
		{42, 8, 8, 0x6A5A4A},                                       // object 36
		{43, 8, 4, 0x2040A0},                                       // tile type 85
		{44, 8, 4, 0x9A8C7A},                                       // tile type 86 cap
		{45, 8, 4, 0x2040A0},                                       // tile type 7: water
		{46, 8, 8, 0x8C8070},                                       // tile type 86 base
		{47, 8, 4, 0x2E6A2E},                                       // outside the course: rough
		{48, 4, 4, 0x8C8070}, {49, 4, 4, 0x8C8070}, {50, 4, 4, 0x7A6E60}, {51, 4, 4, 0x7A6E60}, // type 86 walls
		{56, 8, 8, 0x2E5A2E},                                       // object 32
		{57, 4, 4, 0xFFFFFF},                                       // ball
		{58, 4, 4, 0x1E3A1E},                                       // ball shadow
		{59, 6, 4, 0x000000},                                       // cup
		{60, 6, 4, 0x202060}, {61, 6, 4, 0x6060C0}, {62, 6, 4, 0x404090}, // teleport and its target
		{63, 10, 10, 0xFFE14F},                                     // soft-key menu icon
		{64, 120, 60, 0x4CB84C},                                    // first splash
		{66, 120, 60, 0x8C8070},                                    // second splash (separate file)
		{20, 14, 14, 0xD03030}, {21, 14, 14, 0x3050D0}, {22, 14, 14, 0xE0C020}, {23, 14, 14, 0x9040B0}, // golfers
		{24, 14, 14, 0x3050D0}, {25, 14, 14, 0xE0C020}, {30, 14, 14, 0xD03030}, {31, 14, 14, 0x9040B0}, // seen side-on
		{26, 7, 7, 0xFFFFFF}, {27, 7, 7, 0xFFE14F}, {29, 7, 7, 0xE0D090}, // HUD icons: strokes, hole, par
		{28, 50, 7, 0xFFFFFF},                                      // HUD digits, ten 5x7 side by side
		{52, 16, 8, 0x6A5A4A}, {53, 8, 12, 0x6A5A4A}, {54, 8, 12, 0x6A5A4A}, {55, 8, 12, 0x6A5A4A}, // cart, gate
	};

	static final int[] SEPARATE = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 52, 53, 54, 55, 66};

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();

		byte[][] entries = new byte[103][];
		for (int i = 0; i < 103; i++)
			entries[i] = new byte[0];
		for (int[] img : IMAGES)
			entries[img[0]] = png(img[1], img[2], img[3]);
		entries[68] = midi();

		String[] texts = texts();
		for (int course = 1; course <= 4; course++) {
			for (int hole = 1; hole <= 9; hole++) {
				int id = 65 + hole + 9 * course;
				if (id > 102)
					break;
				int length = 9 + (hole * 5 + course * 3) % 3;
				int par = length <= 9 ? 2 : 3;
				entries[id] = hole(course, hole, length, par);
				texts[89 + course * 9 + hole - 10] = COURSES[course - 1] + ", hole " + hole + ". Par " + par
						+ ". Aim at the cup with 4 and 6, hold 5 for power and let go.";
			}
		}

		boolean[] separate = new boolean[103];
		for (int id : SEPARATE) {
			separate[id] = true;
			write(new File(dir, "" + id), entries[id]);
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] offsets = new int[103];
		for (int i = 0; i < 103; i++) {
			if (separate[i]) {
				offsets[i] = -entries[i].length;
			} else {
				offsets[i] = 103 * 4 + body.size();
				body.write(entries[i]);
			}
		}
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(r);
		for (int offset : offsets)
			out.writeInt(offset);
		out.write(body.toByteArray());
		write(new File(dir, "r"), r.toByteArray());

		write(new File(dir, "l"), textTable(texts));
	}

	static void write(File file, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	static byte[] png(int width, int height, int colour) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A format 0 standard MIDI file: a few plain notes. */
	static byte[] midi() throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] {0, (byte)0xFF, 0x51, 3, 0x07, (byte)0xA1, 0x20}); // 500000 us a beat
		track.write(new byte[] {0, (byte)0xC0, 0});
		int[] notes = {60, 64, 67, 72, 67, 64, 60};
		for (int note : notes) {
			track.write(new byte[] {0, (byte)0x90, (byte)note, 100});
			track.write(new byte[] {48, (byte)0x80, (byte)note, 0});
		}
		track.write(new byte[] {0, (byte)0xFF, 0x2F, 0});

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		out.write(track.toByteArray());
		return bytes.toByteArray();
	}

	/**
	 * One hole as loadCourseData reads it: a flat green (ground rectangle type 1, height 0) with
	 * wall segments along its four sides, the cup (object type 27) `length` tiles ahead of the
	 * start, then theme, start tile, aim angle / 8, a spare byte, drawing origin tile and par.
	 */
	static byte[] hole(int course, int hole, int length, int par) {
		int x0 = 8, y0 = 10;
		int width = 5 + hole % 3;
		int x1 = x0 + length + 6, y1 = y0 + width;
		int startX = x0 + 3, startY = y0 + width / 2;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(new byte[] {1, (byte)x0, (byte)y0, (byte)x1, (byte)y1, 0}, 0, 6);

		out.write(4);
		out.write(new byte[] {(byte)x0, (byte)y0, (byte)x1, (byte)y0}, 0, 4);
		out.write(new byte[] {(byte)x1, (byte)y0, (byte)x1, (byte)y1}, 0, 4);
		out.write(new byte[] {(byte)x1, (byte)y1, (byte)x0, (byte)y1}, 0, 4);
		out.write(new byte[] {(byte)x0, (byte)y1, (byte)x0, (byte)y0}, 0, 4);

		out.write(1);
		out.write(new byte[] {(byte)(startX + length), (byte)startY, 0, 0, 27}, 0, 5);

		out.write(course);
		out.write(startX);
		out.write(startY);
		out.write(1);
		out.write(0);
		// The drawing origin puts the green inside the 160x100 level image: its left corner 4
		// pixels from the left, its top corner 20 pixels down, leaving room for the golfer.
		int sum = x0 + y0 - 2;
		int diff = x0 - y1 - 9;
		if (((sum + diff) & 1) != 0)
			diff--;
		out.write((sum + diff) / 2);
		out.write((sum - diff) / 2);
		out.write(par);
		return out.toByteArray();
	}

	/** The 150 slots of the text table; the hole intros 89..117 are filled in from the holes. */
	static String[] texts() {
		String[] t = new String[150];
		t[0] = "Menu";
		t[4] = "Play with sound?";
		t[6] = "Next";
		t[9] = "Yes";
		t[10] = "No";
		// the menu and the high scores
		t[11] = "Continue";
		t[12] = "Tournament";
		t[13] = "Practice";
		t[14] = "High scores";
		t[15] = "Sound: on";
		t[16] = "Sound: off";
		t[17] = "Exit";
		t[18] = "Course";
		t[19] = "Players";
		t[20] = "Select";
		t[21] = "Back";
		t[22] = "Hole";
		t[23] = "Main menu";
		t[24] = "Paused";
		for (int c = 0; c < 3; c++)
			t[61 + c] = COURSES[c];
		// a hole's result by strokes against par; 77..83 are how two of the golfers say it
		t[70] = "Hole in one!";
		t[71] = "%U under par. Superb!";
		t[72] = "Birdie: one under par.";
		t[73] = "Par. Well played.";
		t[74] = "Bogey: one over par.";
		t[75] = "Double bogey: two over par.";
		t[76] = "That hole got the better of you.";
		t[77] = "A hole in one, splendid!";
		t[78] = "%U under par, magnificent!";
		t[79] = "A birdie, well struck.";
		t[80] = "Par, steady as a castle wall.";
		t[81] = "One over par, no matter.";
		t[82] = "Two over par, try again.";
		t[83] = "A hard hole, that one.";
		t[84] = "Player %U, choose your golfer";
		t[85] = "Sir Putt";
		t[86] = "Lady Iron";
		t[87] = "Friar Tee";
		t[88] = "Jester Chip";
		t[119] = "Player %U, your turn.";
		t[120] = "%0U under par: %1U bonus points!";
		t[121] = "%0U over par: %1U bonus points.";
		t[122] = "Par: %U bonus points.";
		t[123] = "Too many strokes: no bonus points.";
		t[124] = "%U strokes is the most a hole allows.";
		t[125] = "%0U wins with %1U points!";
		t[126] = "%U says: ";
		t[127] = "%U is now open!";
		t[128] = "Cheat on: every course is open. # sinks the ball, * puts it back on the tee.";
		t[129] = "Cheat off.";
		t[130] = "Results";
		t[131] = "%0U points: high score number %1U! %2U";
		t[132] = "A tie with %U points!";
		t[136] = "Finish at or under par to open the next course.";
		return t;
	}

	static byte[] textTable(String[] texts) throws IOException {
		int start = 2 + 7 + 150 * 4 + 4;
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		int[] offsets = new int[150];
		DataOutputStream s = new DataOutputStream(strings);
		for (int i = 0; i < 150; i++) {
			offsets[i] = start + strings.size();
			s.writeUTF(texts[i] == null ? "" : texts[i]);
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1);
		out.write(new byte[] {'e', 'n', 0, 0, 0, 0, 0});
		for (int offset : offsets)
			out.writeInt(offset);
		out.writeInt(strings.size());
		out.write(strings.toByteArray());
		out.writeUTF("English");
		return bytes.toByteArray();
	}
}
