/*
 * Reads binary assets and strings from two packaged resources. The data resource begins with a
 * table of 103 int offsets indexed by id. Consecutive reads with rising ids reuse the open stream
 * by skipping forward instead of reopening it. Ids with the top bit set instead name a separate
 * resource by their remaining bits in decimal. The text resource holds a string count, offset
 * tables of 150 ints (one chosen by setting 2) and UTF strings, and getText reuses its stream
 * in the same way.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	private static ResourceLoader instance = null;

	private static int[] offsets = null;
	private static int[] textOffsets = null;
	/**
	 * Id the shared data stream is positioned at, or -2 when no stream is open for sequential
	 * reads.
	 */
	private static int lastIndex = -2;
	private static DataInputStream dataStream;
	private static String resourcePath;
	/**
	 * Next string id the text stream is positioned at, or -2 when a read must reopen the resource.
	 */
	private static int textIndex = -2;
	private static DataInputStream textStream;
	
	public static short stringCount;
	private ResourceLoader() {

	}

	public static void init() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		try {
			resourcePath = "r";
			InputStream stream = instance.getClass().getResourceAsStream(resourcePath);
			dataStream = new DataInputStream(stream);
			offsets = new int[103];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = dataStream.readInt();
			}
			lastIndex = 0;
			InputStream textResource = instance.getClass().getResourceAsStream("l");
			textStream = new DataInputStream(textResource);
			// The count comes from the first two bytes; the stream is then dropped because later
			// text reads reopen the resource.
			stringCount = textStream.readShort();
			

			textStream.close();
			textStream = null;

			textIndex = -2;
			textOffsets = new int[150];
			// Loads the offset table selected by setting 2, so settings must already be loaded.
			loadTextOffsets(DisplayState.getSetting(2));
		} catch (Exception e) {
		}
	}

	public static byte[] readBytes(int id, String resourcePath) {

		byte[] data = null;
		if (id != -1) {
			try {
				DataInputStream stream = null;
				// Fast path for the same resource, a plain id, and an id at or past the stream's
				// position. It skips from the first non-negative offset at or after lastIndex to
				// this id's offset. For example, lastIndex 5 with offsets[5] = 1000 and id 7 with
				// offsets[7] = 1600 skips 600 bytes.
				if (lastIndex != -2 && id >= lastIndex && ResourceLoader.resourcePath.equals(resourcePath) && ((id & 0x80000000) == 0)) {

					int i = lastIndex;
					while (offsets[i] < 0) {
						i++;
					}
					dataStream.skipBytes(offsets[id] - offsets[i]);
					stream = dataStream;

				} else {

					// A plain id closes the shared stream before reopening; a top-bit id gets its
					// own stream and leaves the shared one alone.
					if ((id & 0x80000000) == 0 && dataStream != null) {
						lastIndex = -2;
						dataStream.close();
						dataStream = null;
					}
					stream = openStream(id, resourcePath);
				}

				data = new byte[getDataSize(id, resourcePath)];
				// Any exception here returns null.
				stream.readFully(data);
				// After a plain read the stream sits at the next entry, so it is kept with
				// lastIndex = id + 1 for the next sequential read. Top-bit streams are closed.
				if ((id & 0x80000000) == 0) {
					lastIndex = id + 1;
					dataStream = stream;
					ResourceLoader.resourcePath = resourcePath;
				} else {

					stream.close();
				}
			} catch (Exception exception) {
			}
		}
		return data;
	}

	public static DataInputStream openStream(int id, String resourcePath) {
		DataInputStream stream = null;
		if (id != -1) {
			try {
				if (stream == null) {
					String resource;
					if ((id & 0x80000000) != 0) {
						// The low 31 bits become the resource name in decimal; a top-bit id with
						// value 12 opens resource "12".
						resource = "" + (id & 0x7fffffff);
					} else {
						resource = resourcePath;
					}
					InputStream inputStream = instance.getClass().getResourceAsStream(resource);
					stream = new DataInputStream(inputStream);
					if ((id & 0x80000000) == 0) {
						stream.skipBytes(offsets[id]);
					}
				}
			} catch (Exception exception) {
			}
		}
		return stream;
	}

	public static Image loadImage(int id, String resourcePath) {

		Image image = null;
		if (id != -1) {
			byte[] data = readBytes(id, resourcePath);
			try {
				// A null array from a failed read throws here and is caught, so null is returned.
				image = Image.createImage(data, 0, data.length);
			} catch (Exception exception) {
			}
		}
		return image;
	}

	public static int getDataSize(int id, String resourcePath) {

		int size = 0;
		if (id != -1) {
			if ((id & 0x80000000) == 0) {
				// A plain entry's size is the gap to the next non-negative offset, skipping
				// negative slots. For example, offsets 400, -1 and 900 at ids 3, 4 and 5 give id 3
				// a size of 500. For a top-bit id, the size is the negated table entry at its low
				// bits.
				int i = id + 1;
				while (offsets[i] < 0) {
					i++;
				}
				size = offsets[i] - offsets[id];
			} else {
				size = -offsets[id & 0x7fffffff];
			}
		}
		return size;
	}

	public static void release() {
		try {
			if (dataStream != null) {
				// Resetting the indices forces the next read to reopen its resource.
				lastIndex = -2;
				dataStream.close();
				dataStream = null;
			}
			if (textStream != null) {
				textIndex = -2;
				textStream.close();
				textStream = null;
			}
		} catch (Exception exception) {
		}
	}

	public static String[] readAllStrings() {

		String[] strings = new String[stringCount];
		try {
			// A stream getText left open is closed first, and the next getText reopens its own.
			if (textStream != null)
				textStream.close();
			textIndex = -2;
			InputStream stream = instance.getClass().getResourceAsStream("l");
			textStream = new DataInputStream(stream);
			// Skips the 2-byte count, 7 bytes per counted entry and one 150-int table per entry,
			// then reads an int giving how many more bytes precede the strings. A count of 2 skips
			// 2 × 600 + 14 + 2 = 1216 bytes.
			textStream.skipBytes((stringCount*150)*4+7*stringCount+2);
			int offsetToStart = textStream.readInt();
			textStream.skipBytes(offsetToStart);
			for (int i = 0; i < stringCount; i++) {
				strings[i] = textStream.readUTF();
			}
			textStream.close();
			textStream = null;
			textIndex = -2;
		} catch (IOException e) {
		}
		return strings;
	}
	
	public static void loadTextOffsets(int id) {
		try {
			if (textStream != null)
				textStream.close();
			textIndex = -2;
			InputStream stream = instance.getClass().getResourceAsStream("l");
			textStream = new DataInputStream(stream);
			// Table id starts after the 2-byte count and 7 bytes per counted entry, at id × 600
			// bytes. With id 1 and a count of 2, that skips 600 + 14 + 2 = 616 bytes.
			textStream.skipBytes(id*4*150+7*stringCount+2);
			for (int i = 0; i < textOffsets.length; i++) {
				textOffsets[i] = textStream.readInt();
			}
			textStream.close();
			textStream = null;
			textIndex = -2;
		} catch (Exception e) {
		}
	}

	private static String replaceFirst(String source, String token, String value) {
		// Replaces only the first occurrence, and returns the source unchanged when the token is
		// absent.
		int pos = source.indexOf(token);
		if (pos >= 0) {
			return source.substring(0, pos) + value + source.substring(pos + token.length());
		} else {
			return source;
		}
	}

	/**
	 * Synchronized because every call moves the shared text stream and textIndex.
	 */
	public static synchronized String getString(int id) {
		return getText(id, null);
	}
	public static synchronized String getText(int id, String[] replacements) {
		String text = null;
		if (id != -1) {
			try {
				if (text == null) {
					// With the stream positioned at textIndex, skipping the offset gap reaches id
					// without reopening. A lower id reopens the resource and skips from its start.
					if (textIndex != -2 && id >= textIndex) {
						textStream.skipBytes(textOffsets[id] - textOffsets[textIndex]);
					} else {
						if (textStream != null) {
							textStream.close();
							textStream = null;
						}
						InputStream stream = instance.getClass().getResourceAsStream("l");
						textStream = new DataInputStream(stream);
						textStream.skipBytes(textOffsets[id]);
					}
					text = textStream.readUTF();
					// Past the last table slot no next position is recorded, so the next read
					// reopens the resource.
					if (id < textOffsets.length - 1) {
						textIndex = id + 1;
					} else {
						textIndex = -2;
					}
				}
				if (replacements != null) {
					// A single replacement fills %U. Several fill %0U, %1U and so on, each at its
					// first occurrence only.
					if (replacements.length == 1) {
						text = replaceFirst(text, "%U", replacements[0]);
					} else {
						for (int i = 0; i < replacements.length; i++) {
							text = replaceFirst(text, "%" + i + "U", replacements[i]);
						}
					}
				}
			} catch (IOException exception) {
			}
		}
		return text;
	}
}
