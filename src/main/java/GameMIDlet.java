/*
 * Runs the MIDlet lifecycle and one background loop that times frames, picks which GameListener to
 * drive, updates it and repaints the canvas synchronously. While introActive is true, the loop
 * selects no listener and steps its own mode machine instead: -1 loads the splash, 2 waits for OK
 * or Cancel, and 3 runs the subclass's splash through the abstract hooks. Otherwise DisplayState's
 * phase chooses the menu listener, this object or the engine. Canvas callbacks feed keys and
 * commands back in, either to the current listener or, in the splash, to the subclass. Pausing
 * drops the loop thread, so resuming starts a fresh one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, CommandListener, GameListener {

	//frame time timer:
	private int elapsedTime = -1;
	/**
	 * Wall-clock time of the previous frame. resetTiming and resumeGame reset it so that time
	 * spent elsewhere is not counted as one frame's delta.
	 */
	private long lastTickTime = -1;

	private int frameIndex = -1;
	/**
	 * Ring of the last 8 clamped frame deltas. frameTimeTotal is kept equal to their sum, so the
	 * average costs one subtraction and one addition per frame.
	 */
	private int[] frameTimes = null;
	private int frameTimeTotal = -1;

	/**
	 * Listener chosen for this frame. Null means input and drawing fall back to the built-in mode
	 * machine when introActive is set.
	 */
	private GameListener currentState = null;

	//game output & UI context:
	protected CommandBar canvas = null;
	protected PlayerState logic = null;
	protected SumeaVibra vibra = null;
	protected SoundPlayer sound = null;
	protected GameCore engine = null;

	//loop:
	private boolean exitRequested = false;
	private boolean started = false;
	private boolean destroyed = false;
	private boolean paused = false;
	private boolean cleanedUp = false;
	private boolean forceRedraw = false;
	/**
	 * True only while repaint() waits in serviceRepaints. paintFrame draws nothing outside that
	 * window, so paints the system requests on its own show only the soft keys.
	 */
	private boolean painting = false;

	//state-mode:
	private boolean introActive = false;

	/**
	 * Read by MessageBox to pick its list and text layout; 0 is the plain one.
	 */
	public int layoutMode = 0;

	//unified state:
	public int mode = -1; /* -1=init, 2=sound question, 3=splash */
	/**
	 * Command received while the mode machine runs; updateFrame reads it in mode 2.
	 */
	private Command pendingCommand = null;

	//sound question:
	private boolean dialogBuilt = false;
	private Command okCommand = null;
	private Command cancelCommand = null;

	private Thread loopThread = null;

	/**
	 * Taken from the canvas in the constructor and read statically by GameCanvas to lay out the
	 * soft-key bar.
	 */
	public static int screenWidth, screenHeight;

	/**
	 * Set by the constructor, so getInstance returns null until a GameMIDlet has been constructed.
	 */
	private static GameMIDlet instance;

	public GameMIDlet() {
		instance = this;

		// Any failure in this block is swallowed, which leaves every field after the failing step
		// null. DisplayState.loadSettings must run before ResourceLoader.init, because init picks
		// its text table from setting 2. The engine is initialised last because it receives the
		// sound player and the canvas.
		try {

			frameTimes = new int[8];
			resetTiming();

			//--- CommandBar ---
			canvas = GameFactory.createCanvas();
			// The CommandBar is cast to Canvas; the factory returns a GameCanvas, which is one.
			screenWidth = ((Canvas)canvas).getWidth();
			screenHeight = ((Canvas)canvas).getHeight();

			//--- PlayerState ---
			logic = GameFactory.createLogic();
			DisplayState.setOption(0, 1);

			//--- SoundPlayer ---
			sound = new SoundPlayer(canvas);

			DisplayState.loadSettings();

			// Initialize ResourceLoader
			ResourceLoader.init();

			// Only one string table available
			int numTextOffsets = ResourceLoader.readAllStrings().length;
			if (numTextOffsets == 1)	{
				DisplayState.setOption(2, 1);
			}

			MessageBox.init(sound.getItems());
			DisplayState.setOption(4, 1);

			//--- GameCore ---
			engine = GameFactory.createEngine();
			engine.init(this, sound, canvas);

		} catch (Throwable t) {}
	}

	/** Returns the running GameMIDlet instance. */
	public static GameMIDlet getInstance() {
		return instance;
	}

	/**
	 * Releases the game and the resource streams; runs only once.
	 */
	private void cleanup() {
		// Both destroyApp and the end of run lead here; the flag turns any repeat call into a
		// no-op.
		if (!cleanedUp) {

			releaseGame();
			ResourceLoader.release();

			cleanedUp = true;
		}
	}

	//--- LIFECYCLE ---
	protected void startApp() {
		try {
			if (started) { // resume from pause
				resumeGame();
			} else { // first start

				introActive = true;
				DisplayState.setOption(1, 1);

				initGame();
				initSession();

				// setGame must come before setVisible, which looks up the Display through this
				// MIDlet. setVisible(true) also makes the canvas ignore the showNotify it
				// triggers, so resumeGame is not called on first start.
				canvas.setGame(this);
				canvas.setVisible(true);

				// A thread is created only when none is recorded.
				if (loopThread == null) {
					loopThread = new Thread(this);
					loopThread.start();
				}

				started = true;
			}
		} catch (Throwable t) {}
	}

	protected void pauseApp() {

		try {
			// Setting paused makes run's loop condition fail at its next check. Nulling loopThread
			// lets resumeGame start a new thread without waiting for the old one.
			paused = true;
			loopThread = null;

			pauseGame();

		} catch (Throwable t) {}
	}

	protected void resumeGame() {
		try {
			// game state not started yet: start it
			if (mode == -1) {
				startGame();
			}

			DisplayState.needsRepaint = true;
			DisplayState.gameRunning = true;

			// Restarting the tick clock keeps the paused interval out of the next frame's delta
			// and out of elapsedTime.
			lastTickTime = System.currentTimeMillis();

			paused = false;

			if (loopThread == null) {
				loopThread = new Thread(this);
				loopThread.start();
			}

			if (mode != -1)
				MessageBox.scroll(0);

		} catch (Throwable t) {}

	}

	protected void destroyApp(boolean unconditional) {
		try {
			// destroyed is set before exitRequested. When the loop sees the exit it also sees
			// destroyed, so saving and cleanup are left to this method.
			destroyed = true;
			exitRequested = true;

			if (loopThread != null) {
				try {
					// Waits for run to return, so saveState and the releases below never overlap a
					// frame in progress.
					loopThread.join();
					loopThread = null;
				} catch (InterruptedException ex) {}
			}

			saveState();
			freeResources();

			//release engine resources:
			engine.release();

			cleanup();

		} catch (Throwable t) {}
	}

	//--- THREADED LOOP ---

	public synchronized void run() {
		try {

			// Runs on loopThread until an exit is requested, directly or through phase 4, the app
			// is paused, or a resume has started another loopThread. Synchronized, so that thread
			// waits for this one's last frame.
			while (!exitRequested && !paused && loopThread == Thread.currentThread()) {

				// The averaged frame time over the last eight frames, not the raw delta.
				int frameDeltaTime = measureFrameTime();

				// --- pick the state to update ---
				GameListener previous = currentState;
				currentState = selectState();

				if (currentState != null) {

					// A state chosen outside tick, such as the menu after the splash, is entered
					// here.
					if (currentState != previous) {
						currentState.onEnter();
						resetTiming();
					}

					currentState.tick();

					// the state may have requested another one meanwhile
					GameListener next = selectState();

					// A state change requested during tick takes effect in this same frame. onEnter
					// is called on the newly selected listener and frame timing is reseeded.
					if (currentState != next) {

						// switch to the new state and restart frame timing
						if (next != null) {
							next.onEnter();
							resetTiming();
						}

						currentState = next;

					} else if (currentState == sound) {

						updateSound();
					}

					//--- SAFETY CHECKS ---
					if (!exitRequested && !paused) {

						//updating:
						currentState.update(frameDeltaTime, elapsedTime);

						//re-draw:
						repaint();
					}

				} else if (introActive) {

					// updateFrame returns false on the frame the splash finishes, which skips that
					// frame's repaint.
					boolean updated = updateFrame(frameDeltaTime, elapsedTime);

					//re-draw:
					if (!exitRequested && !paused && updated) {
						repaint();
					}
				}

				//give other threads priority:
				try {
					Thread.yield();
				} catch (Exception ex) {}
			}

			//final sync after loop ends:
			logic.flush();

			// clean up only on a requested exit that destroyApp did not handle
			if (exitRequested && !destroyed && !paused) {
				// Same order as destroyApp: save, free subclass resources, release the engine,
				// close the resource streams, then tell the platform the MIDlet is done.
				saveState();
				freeResources();
				engine.release();
				cleanup();
				notifyDestroyed();
			}

		} catch (Throwable t) {}
	}

	//--- RENDERING ---

	public void repaint() {
		// serviceRepaints blocks until the pending paint finishes. paintFrame therefore sees
		// painting true, and the frame is drawn before the loop continues.
		painting = true;
		Canvas c = (Canvas)canvas;
		c.repaint();
		c.serviceRepaints();
		painting = false;
	}

	public void repaintForced() {
		// forceRedraw reaches render as its force argument only for the length of this one paint.
		forceRedraw = true;
		repaint();
		forceRedraw = false;
	}

	public void paintFrame(Graphics g) {
		if (!painting)
			return;

		// A selected listener draws itself; otherwise the mode machine draws its dialog or the
		// splash.
		if (currentState != null)
			currentState.render(g, forceRedraw);
		else if (introActive)
			drawPhase(g);
	}

	//--- INPUT ---

	public void onKeyPressed(int keyCode) {
		// map the key code to its game action
		int action = 0;
		// If the game-action lookup fails, action stays 0 and the key is still delivered.
		try {
			action = canvas.getGameAction(keyCode);
		} catch (Exception ex) {}

		if (currentState != null) {
			currentState.onKeyPressed(keyCode, action);
			return;
		}

		if (introActive)
			dispatchKey(keyCode, action);
	}

	/**
	 * Repeats and releases reach only a selected listener; while the mode machine runs they are
	 * dropped.
	 */
	public void onKeyRepeated(int keyCode) {
		if (currentState != null) {
			currentState.onKeyRepeated(keyCode, canvas.getGameAction(keyCode));
			return;
		}
	}

	public void onKeyReleased(int keyCode) {
		if (currentState != null) {
			currentState.onKeyReleased(keyCode, canvas.getGameAction(keyCode));
			return;
		}
	}

	/**
	 * Soft-key commands go to the selected listener, or are stored for updateFrame's mode 2 to act
	 * on.
	 */
	public void commandAction(Command cmd, Displayable d) {
		if (currentState != null) {
			currentState.onCommand(cmd);
			return;
		}

		if (introActive)
			pendingCommand = cmd;
	}

	protected abstract void releaseGame();

	protected abstract void initGame();

	protected abstract void startGame();

	protected abstract void pauseGame();

	protected abstract void freeResources();

	protected abstract void initSession();

	protected abstract void saveState();

	protected abstract void loadSplash();

	protected abstract void freeSplash();

	protected abstract boolean updateSplash(int dt, int elapsed);

	protected abstract void paintSplash(Graphics g);

	protected abstract void updateSound();

	public abstract int[][] getStageTable();

	public abstract String formatText(int stage, int m, int s);

	public abstract void onKeyPressed(int keyCode, int action);

	/**
	 * Keys reach the subclass only in mode 3; in the other modes they are ignored.
	 */
	private void dispatchKey(int keyCode, int action) {
		switch (mode) {
			case 3:
				onKeyPressed(keyCode, action);
				break;
		}
	}

	/**
	 * Steps the mode machine once and returns whether the frame should be repainted.
	 */
	private boolean updateFrame(int dt, int elapsed) {
		boolean updated = true;

		switch (mode) {
			case -1: { //first-run init
				// Loads the splash, then recurses straight into mode 2 so the dialog is set up in
				// the same frame. The recursion goes only one level deep because mode is already
				// 2.
				loadSplash();
				mode = 2;
				updated = updateFrame(dt, elapsed); //chain into the sound question
			} break;

			case 2: { //sound question
				// The first mode-2 frame only builds the dialog; later frames poll pendingCommand.
				if (!dialogBuilt) {
					//create the OK and Cancel commands
					okCommand = new Command(ResourceLoader.getString(9), Command.OK, 1);
					cancelCommand = new Command(ResourceLoader.getString(10), Command.CANCEL, 1);

					//show as soft-keys:
					canvas.setSoftKey(okCommand, null);
					canvas.setSoftKey(cancelCommand, null);

					MessageBox.showDialog(null, -1, 1, 0, 0, screenWidth, screenHeight);
					MessageBox.setText(ResourceLoader.getString(4));

					DisplayState.needsRepaint = true;

					dialogBuilt = true;

				} else {

					//check for input:
					if (pendingCommand != null) {

						if (pendingCommand == okCommand) {
							// Setting 3 lies outside the three persisted settings, so this choice
							// is kept in memory only.
							DisplayState.saveSetting(3, 0);

							if (logic != null)
								logic.setVisible(true);

						} else if (pendingCommand == cancelCommand) {
							DisplayState.saveSetting(3, 1);

							if (logic != null)
								logic.setVisible(false);
						}

						MessageBox.refresh();

						canvas.removeSoftKey(okCommand);
						canvas.removeSoftKey(cancelCommand);
						okCommand = null;
						cancelCommand = null;

						// Either command ends the dialog, and the splash starts from the next frame.
						mode = 3; //splash

						DisplayState.firstRun = false; //clear
					}
				}
			} break;

			case 3: {
				// When the splash ends, it is freed, the machine rewinds to -1 and introActive is
				// cleared. The next selectState then returns the listener for phase 0.
				if (!updateSplash(dt, elapsed)) { //false = splash finished

					freeSplash();

					mode = -1;
					introActive = false;

					updated = false;

					DisplayState.setPhase(0);
				}
			} break;
		}

		return updated;
	}

	private void drawPhase(Graphics g) {
		switch (mode) {

			case 2:
				MessageBox.paint(g);
				break;

			case 3:
				paintSplash(g);
				break;
		}
	}

	//--- FRAME TIMING ---

	protected void resetTiming() {
		// Every slot is seeded with 40 ms so the average starts at 40 instead of being dragged
		// down by empty slots; 8 × 40 = 320 is the matching total.
		elapsedTime = 0;
		lastTickTime = System.currentTimeMillis();

		frameIndex = 0;

		for (int i = 0; i < 8; i++)
			frameTimes[i] = 40; //25 FPS seed

		frameTimeTotal = 320;
	}

	private int measureFrameTime() {
		final long timeNow = System.currentTimeMillis();

		// The raw delta feeds elapsedTime unclamped; only the averaging window uses the 500 ms
		// cap.
		int deltaTime = (int)(timeNow - lastTickTime);
		elapsedTime += deltaTime;
		lastTickTime = timeNow;

		if (deltaTime > 500) //large-step protection
			deltaTime = 500;

		// Example from a fresh reset: a 200 ms frame replaces a 40 seed, giving a total of 320 −
		// 40 + 200 = 480, and 480 >> 3 returns 60.
		frameTimeTotal -= frameTimes[frameIndex];
		frameTimeTotal += deltaTime;
		frameTimes[frameIndex] = deltaTime;

		frameIndex += 1;
		// Masking with 7 wraps the index over the eight slots.
		frameIndex &= 7;

		return (frameTimeTotal >> 3);
	}

	private GameListener selectState() {
		// While the mode machine owns the screen, no listener is selected.
		if (introActive)
			return null;

		// Phase 3 and any unlisted phase, such as the initial 5, keep the current listener. Phase
		// 4 requests an exit, which ends the loop after this frame.
		switch (DisplayState.getPhase()) {
			case 0:
				return sound;
			case 1:
				return this;
			case 2:
				return engine;
			case 3:
				return currentState;
			case 4:
				exitRequested = true;
				return null;
		}

		return currentState;
	}
}
