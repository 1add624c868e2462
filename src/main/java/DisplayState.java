/*
 * Holds static game-wide state: the loop phase, flags, settings and text overrides. It persists
 * the first three settings as three ints in record 1 of the settings record store. Writes go
 * through openWriter into an in-memory buffer, which flushStreams commits to the store named at
 * openWriter. openReader loads a whole record into a stream for reading. Each open must be paired
 * with flushStreams, which also closes whichever stream is open.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class DisplayState {

	public static int recordStep = 0;

	/**
	 * 5 matches no case in GameMIDlet.selectState, so the current listener is kept until a phase
	 * is set.
	 */
	public static int phase = 5;

	public static int level = 0;
	public static int[] levelData;

	public static boolean needsRepaint;
	public static boolean gameRunning;
	public static boolean musicOn = false;

	public static int lastResult = 0;
	/** The menu's selected row; MessageBox.scroll copies it. */
	public static int cursor = 0;
	/** 1 while the game owns MessageBox, so its panel is remembered; 0 while the menu draws. */
	public static int saveMode = 0;
	public static boolean firstRun = false;

	private static String storeName = null;

	private static ByteArrayOutputStream writeBuffer = null;

	private static DataOutputStream writer = null;

	private static DataInputStream reader = null;

	/**
	 * Ten slots exist in memory, but only indices 0 to 2 are saved and loaded.
	 */
	private static int[] settingValues = new int[10];
	private static int[] flagValues = new int[51];
	private static String[] textOverrides = new String[1];

	public static void loadSettings() {
		try {
			RecordStore rms = RecordStore.openRecordStore("settings", true);

			// An empty store means first run: firstRun is set and the default zeros are written as
			// the first record.
			if (rms.getNumRecords() == 0) {
				rms.closeRecordStore();

				firstRun = true;

				DataOutputStream out = openWriter("settings");

				for (int i = 0; i < 3; i++)
					out.writeInt(settingValues[i]);

				flushStreams();

			} else {

				rms.closeRecordStore();

				DataInputStream in = openReader("settings");

				for (int i = 0; i < 3; i++)
					settingValues[i] = in.readInt();

				in.close();

				flushStreams();
			}

		} catch (Exception ex) {}
	}

	public static void saveSetting(int id, int value) {
		// The value is stored in memory before the range check, so ids 3 to 9 change only the
		// in-memory copy.
		settingValues[id] = value;

		if (id < 0 || id >= 3)
			return;

		
		try {
			DataOutputStream out = openWriter("settings");

			for (int i = 0; i < 3; i++)
				out.writeInt(settingValues[i]);

			out.close();

			flushStreams();

		} catch (Exception ex) {}
		
	}

	public static int getSetting(int id) {
		return settingValues[id];
	}

	public static void setOption(int id, int value) {
		flagValues[id] = value;
	}

	public static int getOption(int id) {
		return flagValues[id];
	}

	public static void setText(int id, String value) {
		textOverrides[id] = value;
	}

	public static String getText(int id) {
		return textOverrides[id];
	}
	
	public static void setPhase(int phase) {
		DisplayState.phase = phase;
	}
	
	public static int getPhase() {
		return phase;
	}

	public static DataInputStream openReader(String storeName) {

		try {

			RecordStore rms = RecordStore.openRecordStore(storeName, false);

			// Record 1 is read whole and the store is closed at once, so the returned stream works
			// from the copied bytes. Returns null if the store does not exist.
			ByteArrayInputStream bain = new ByteArrayInputStream(rms.getRecord(1));

			reader = new DataInputStream(bain);

			rms.closeRecordStore();

		} catch (Exception ex) {
			reader = null;
		}

		return reader;
	}

	public static DataOutputStream openWriter(String storeName) {

		try {

			// The name is remembered for commitRecord, so only one writer can be pending at a
			// time.
			DisplayState.storeName = storeName;

			writeBuffer = new ByteArrayOutputStream();

			writer = new DataOutputStream(writeBuffer);
			

		} catch (Exception ex) {}

		return writer;
	}

	public static void flushStreams() {
		try {

			// The buffer is committed before the writer is closed.
			if (writeBuffer != null)
				commitRecord();

			if (writer != null) {
				writer.close();
				writer = null;
			}

			if (reader != null) {
				reader.close();
				reader = null;
			}

		} catch (Exception ex) {}
	}

	private static void commitRecord() {
		try {

			byte[] bytes = writeBuffer.toByteArray();
			writeBuffer.close();
			writeBuffer = null;

			RecordStore rms = RecordStore.openRecordStore(storeName, true);

			// Record 1 is overwritten when present; otherwise the first add creates it.
			if (rms.getNumRecords() > 0)
				rms.setRecord(1, bytes, 0, bytes.length);
			else
				rms.addRecord(bytes, 0, bytes.length);

			rms.closeRecordStore();

		} catch (Exception ex) {}
	}
}
