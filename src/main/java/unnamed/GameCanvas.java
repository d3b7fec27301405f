/*
 * Runs the game on its own thread. Each tick reads keys, advances the current scene and any fade
 * or loading transition, then repaints and sleeps so a frame takes about 100 ms, or 300 ms while
 * the screen shake runs. changeScreen, updateFade, handleScreenTransition, updateScreen, paint and
 * handleInput all share the screen bytes (screenState, screenCode, prevScreenState, loadState,
 * initPending). A change of scene first fades to black, then frees the old scene and builds the
 * new one in one heavy step per frame, then fades back in. The rest of the class provides menu,
 * help and text drawing helpers, sprite transform arithmetic, word wrapping, loaders for nested
 * tables and palette-patched PNGs in resources, and saving to two record stores.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameConstants {
	SaveState saveState;
	Font smallFont = Font.getFont(0, 0, 8);
	/**
	 * The run loop continues while this is true, and paint draws scenes only while it is true;
	 * stop() clears it, and run() then calls exitApp.
	 */
	boolean running;
	/** 游戏模式 **/
	byte mode;
	/** 当前场景 **/
	static byte screenState;
	/** Previous screen state, for returning after transitions */
	static byte prevScreenState;
	/** Requested/target screen being transitioned to */
	static byte screenCode;

	/** 暂停前的场景，关闭暂停后返回 */
	static byte savedScreen;

	short topMargin = 30;

	short screenHeight = 320;

	/** MIDlet */
	QSHMIDlet midlet;

	/** 游戏配置 */
	GameConfig world;
	/** 游戏战斗 */
	BattleScene battle;
	/** 菜单 */
	MenuScene menu;
	SplashScene title;

	MusicPlayer musicPlayer;

	/** Cumulative frame counter, used for blinking UI effects. */
	static int frameCounter;
	/** 记录 */
	RmsStore store0;
	RmsStore store1;

	DirectGraphics directGraphics;
	Graphics graphics;

	Thread gameThread;

	/** 屏幕闪烁中 */
	boolean shaking;

	/**
	 * Extra milliseconds added to the 100 ms frame budget; run() sets it to 200 while shaking, so
	 * those frames last at least 300 ms.
	 */
	short frameDelay;
	/** 闪烁计时 */
	byte shakeTimer;

	/**
	 * frameStart is taken at the top of each tick and frameTime is the work time measured against
	 * it, used to size the sleep.
	 */
	long frameStart;
	long frameTime;

	/**
	 * Copied from menu.choice in the first game-loading step, because the menu is released in that
	 * same step.
	 */
	byte menuChoice;
	/**
	 * True from changeScreen until the last loading step of the target scene;
	 * handleScreenTransition does nothing while it is false.
	 */
	boolean initPending;

	/**
	 * Half-width of one fade column: with fadeScale 2 each of the 10 fadeLevels columns spans 24
	 * px, and 10 × 24 = 240, the screen width.
	 */
	final byte cellSize = 12; // 格子大小

	final byte fadeScale = 2;

	/** 当前加载状态 */
	byte loadState;
	/** 过场动画索引 **/
	byte fadeIndex; // 屏幕遮黑用

	/** 过场动画 */
	byte[] fadeLevels = new byte[10]; // 屏幕遮黑用

	byte cursorPos;

	/**
	 * Per-frame loading step counter for handleScreenTransition; drawLoadingBar also uses it as
	 * progress, at 6 px per step up to 10 steps.
	 */
	byte stepCount;
	String[] messageLines;
	/**
	 * 屏幕初始画面
	 */
	Image loadingImage;
	/**
	 * 屏幕初始布局
	 */
	short[][] loadingBarRects = new short[][] { { 0, 0, 0, 56, 25 }, // 进度条
			{ 0, 0, 25, 56, 10 } // 进度条
	};
	/**
	 * Set by hideNotify; run() applies it only when loadState is 3, so a pause never interrupts a
	 * fade or a loading sequence.
	 */
	boolean pendingPause;
	/**
	 * 变换组合表
	 */
	final byte[][] transformTable = new byte[][] { { 0, 1, 2, 3, 4, 5, 6, 7 },
			{ 1, 0, 3, 2, 5, 4, 7, 6 },
			{ 2, 3, 0, 1, 6, 7, 4, 5 },
			{ 3, 2, 1, 0, 7, 6, 5, 4 },
			{ 4, 6, 5, 7, 0, 2, 1, 3 },
			{ 5, 7, 4, 6, 1, 3, 0, 2 },
			{ 6, 4, 7, 5, 2, 0, 3, 1 },
			{ 7, 5, 6, 4, 3, 1, 2, 0 }
	};

	/**
	 * Shared output of computeRect, overwritten on every call; a caller must read or copy the
	 * values before calling again.
	 */
	int[] rectBuffer = new int[4];
	/**
	 * Shared output of computePoint, overwritten on every call in the same way as rectBuffer.
	 */
	int[] pointBuffer = new int[2];
	/**
	 * 伤害显示内容
	 */
	short damageShown;
	/**
	 * 伤害显示计时器
	 */
	byte damageTimer;
	/**
	 * Id of the last MIDI requested through loadMusic, starting at 0; the volume and resume code
	 * reload it by this id.
	 */
	int loadedMusic;
	/**
	 * 菜单图片
	 */
	Image menuBackground;
	/**
	 * 菜单指针图片
	 */
	Image arrowImage;
	/**
	 * 菜单精灵图片
	 */
	Image[] sprites;
	/**
	 * 菜单精灵各个部位数值
	 */
	short[][] spriteTable = new short[][] { // 种类、x ,y, 图片宽，图片高
			{ 0, 0, 1, 26, 33 },
			{ 0, 27, 1, 22, 6 },
			{ 0, 27, 9, 22, 19 },
			{ 0, 39, 29, 10, 38 },
			{ 0, 0, 83, 50, 43 },
			{ 0, 51, 1, 38, 20 },
			{ 0, 51, 24, 38, 20 },
			{ 0, 51, 47, 38, 20 },
			{ 0, 51, 70, 38, 20 },
			{ 0, 52, 93, 10, 12 },
			{ 0, 64, 93, 13, 12 },
			{ 0, 60, 112, 34, 34 },
			{ 0, 88, 106, 4, 5 },
			{ 0, 84, 106, 4, 5 },
			{ 0, 80, 106, 4, 5 },
			{ 0, 76, 106, 4, 5 },
			{ 0, 72, 106, 4, 5 },
			{ 0, 68, 106, 4, 5 },
			{ 0, 64, 106, 4, 5 },
			{ 0, 60, 106, 4, 5 },
			{ 0, 56, 106, 4, 5 },
			{ 0, 52, 106, 4, 5 },
			{ 0, 4, 147, 67, 22 },
			{ 0, 2, 171, 42, 22 },
			{ 0, 45, 172, 44, 21 },
			{ 0, 38, 68, 12, 13 },
			{ 0, 0, 35, 33, 22 },
			{ 0, 0, 58, 36, 22 },
			{ 0, 1, 127, 38, 20 },
			{ 0, 1, 194, 38, 20 },
			{ 0, 39, 193, 20, 21 },
			{ 0, 60, 193, 20, 21 },

	};

	/**
	 * 菜单组件属性表，包括精灵序号、变换、x坐标、y坐标
	 */
	final short[][] menuItemTable = new short[][] {
			{ 4, 0, 1, -13 },
			{ 4, 0, 51, -13 },
			{ 4, 0, 101, -13 },
			{ 4, 0, 151, -13 },
			{ 0, 0, 0, 0 },
			{ 1, 0, 26, 0 },
			{ 1, 0, 48, 0 },
			{ 4, 1, 0, 290 },
			{ 4, 1, 50, 290 },
			{ 4, 1, 200, 290 },
			{ 4, 1, 100, 290 },
			{ 4, 1, 150, 290 },
			{ 1, 0, 70, 0 },
			{ 1, 0, 92, 0 },
			{ 1, 0, 114, 0 },
			{ 1, 0, 136, 0 },
			{ 1, 1, 26, 314 },
			{ 3, 2, 230, 33 },
			{ 3, 0, 0, 33 },
			{ 3, 0, 0, 71 },
			{ 3, 0, 0, 109 },
			{ 3, 0, 0, 147 },
			{ 3, 0, 0, 261 },
			{ 0, 1, 0, 287 },
			{ 1, 1, 48, 314 },
			{ 1, 1, 70, 314 },
			{ 1, 1, 92, 314 },
			{ 1, 1, 114, 314 },
			{ 1, 1, 136, 314 },
			{ 3, 2, 230, 71 },
			{ 4, 0, 201, -13 },
			{ 3, 2, 230, 109 },
			{ 1, 0, 202, 0 },
			{ 3, 2, 230, 146 },
			{ 1, 1, 201, 314 },
			{ 3, 2, 230, 259 },
			{ 0, 2, 214, 0 },
			{ 0, 3, 214, 287 },
			{ 1, 0, 158, 0 },
			{ 1, 0, 180, 0 },
			{ 1, 1, 158, 314 },
			{ 1, 1, 179, 314 },
			{ 3, 2, 230, 184 },
			{ 3, 2, 230, 222 },
			{ 3, 0, 0, 185 },
			{ 3, 0, 0, 223 },
	};

	/**
	 * Pages of text for the help or service view, each an array of already wrapped lines;
	 * clearHelpText drops them.
	 */
	String[][] pages;
	byte pageIndex;
	/**
	 * Index of the first visible line; the input handler keeps it within 0 … page length −
	 * linesPerPage.
	 */
	byte scrollOffset;
	/**
	 * Visible line count, set to min(10, lines on the current page) every time a page is selected.
	 */
	byte linesPerPage;
	boolean hardMode;

	/**
	 * Order matters: images and the fade are ready before the first frame, the saved state is
	 * restored, and the splash scene exists before the thread starts, so the first tick has a
	 * title to draw.
	 */
	public GameCanvas(QSHMIDlet midlet) {
		/** 开启游戏全屏模式 */
		setFullScreenMode(true);

		this.midlet = midlet;
		/* ---- sound ---- */
		musicPlayer = new MusicPlayer();

		loadLoadingImage();
		loadMenuImages();
		resetFade();

		saveState = new SaveState(this);

		store0 = new RmsStore("qsh0");
		store1 = new RmsStore("qsh1");

		// When store1 already has records, record 1 is read back; otherwise the current defaults
		// are written, so later calls to loadGameState find a record.
		if (store1.count() != 0)
			loadGameState();
		else
			saveGameState();

		// Case 0 builds the splash scene and switches to it at once, without a fade.
		changeScreen((byte) 0);

		// From here on, run() on the new thread does all updating and repainting.
		startThread();
	}

	public void run() {
		try {
			// One frame per pass: input, update, deferred pause, counter, paint, sleep.
			while (running) {
				// 获取当前系统时间
				frameStart = System.currentTimeMillis();

				handleInput();
				updateScreen();

				// The screen being left is stored in savedScreen so resumeFromPause can return to
				// it; the music player is closed while paused.
				if (pendingPause && loadState == 3) {
					pendingPause = false;
					savedScreen = screenState;
					screenState = 3;
					// 暂停并关闭声音
					musicPlayer.closePlayer();
				}

				// Wraps to 0 once it passes 10000, so it never overflows and the frameCounter % 2
				// blinking continues without end.
				frameCounter++;
				frameCounter = frameCounter > 10000 ? 0 : frameCounter;

				// serviceRepaints blocks until paint has run, so each frame draws exactly the
				// state this tick produced.
				repaint();
				serviceRepaints();

				// 调用线程休眠一段时间
				frameDelay = 0;
				if (shaking) {
					frameDelay = 200;
				}

				// Sleeps for the rest of the budget. Example: a 30 ms tick sleeps 70 ms, or 270 ms
				// while shaking; a tick longer than the budget does not sleep.
				frameTime = System.currentTimeMillis() - frameStart;
				if (frameTime < 100 + frameDelay) {
					Thread.sleep(100 + frameDelay - frameTime);
				}
			}
		} catch (Exception e) {
			// Any exception in a tick ends the loop, so the app then exits the same way as after
			// stop().
			e.printStackTrace();
		}
		exitApp();
	}

	void startThread() {
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}

	void changeScreen(byte screen) {
		initPending = true;
		// Records the current screen so the cases below, and handleScreenTransition later, can
		// tell whether the change comes from the game screen (2).
		prevScreenState = screenState;
		screenCode = screen;
		switch (screenCode) {
		case 0:
			title = new SplashScene(this);
			screenState = screenCode;
			break;

		case 1:
			// Leaving the game starts the black-out, and the menu is rebuilt after it. Coming from
			// any other screen skips the fade entirely.
			if (prevScreenState == 2) {
				enterMenu();
				break;
			}
			// Sets the loading state directly and runs the transition at once; the else branch
			// there builds the menu and sets loadState back to 3 within this call.
			loadState = 2;
			stepCount = 10;
			handleScreenTransition();
			break;

		case 2:
			// The game screen always starts with the black-out; the four loading steps follow once
			// updateFade reports full black.
			enterMenu();
			break;

		case 4:
			// The sound prompt needs no loading, so it is shown at once.
			screenState = screenCode;
			break;

		default:
			break;
		}
	}

	/**
	 * 开始遮黑过场，并清空、禁止按键
	 */
	void enterMenu() {
		// Starts the black-out (loadState 0) and disables keys. They come back either at the end
		// of the reveal in updateFade or directly when the menu is rebuilt after the game.
		resetFade();
		loadState = 0;
		// 清空按键
		KeyState.clearKeys(); KeyState.resetAll();
		// 禁止按键
		KeyState.enabled = false;
	}

	/**
	 * 开始揭开过场
	 */
	void enterGame() {
		// Starts the reveal (loadState 1); updateFade switches to 3 and re-enables keys once the
		// reveal is done.
		resetFade();
		loadState = 1;
	}

	/**
	 * 读取下一个场景的资源，进行释放，逐帧加载
	 */
	private void handleScreenTransition() {
		// Acts only after changeScreen has requested a scene and the black-out has reached
		// loadState 2; it does one step per frame and calls gcAndYield after each.
		if (initPending && loadState == 2) {
			// 场景切换流程
			screenState = screenCode;
			switch (screenCode) {
			case 1:
				// Returning from the game takes two frames: updateFade reset stepCount to 0, so
				// the first ++ gives 1 and frees world and battle, the jump to 10 makes the next
				// ++ give 11, and that step builds the menu.
				if (prevScreenState == 2) {
					// 清理游戏场景
					switch (++stepCount) {
					case 1:
						world = null;
						battle = null;
						stepCount = 10;
						break;
					// The menu appears without a reveal: loadState goes straight to 3 and keys are
					// re-enabled here.
					case 11:
						menu = new MenuScene(this);
						// 解除初始化待定状态
						initPending = false;
						// 加载音乐文件
						loadMusic(6);
						loadState = 3;
						// 允许按键
						KeyState.enabled = true;
						break;
					default:
						break;
					}
					gcAndYield();
				} else {
					// 清理封面资源
					title = null;
					// Coming from the splash or the sound prompt, the title is dropped and the
					// menu built in one call.
					menu = new MenuScene(this);
					loadMusic(6);
					loadState = 3;
					initPending = false;
					gcAndYield();
				}
				break;
			case 2:
				// Entering the game takes four frames at stepCount 1, 4, 7 and 11; each case jumps
				// the counter so the next ++ hits the next case. The bar then shows 18, 36 and 60
				// px.
				switch (++stepCount) {
				case 1:
					// The choice must be copied before the menu is released on the next line.
					menuChoice = menu.choice;
					menu = null;
					stepCount = 3;
					break;
				case 4:
					battle = new BattleScene(this);
					stepCount = 6;
					break;
				// Needs the BattleScene built in the previous step.
				case 7:
					battle.createPlayer();
					stepCount = 10;
					break;
				case 11:
					world = new GameConfig(this);
					// world is built last, so the per-frame world updates in updateScreen start
					// only once the battle and the player exist.
					enterGame();
					// 加载音乐文件
					loadMusic(5);
					// playLoop follows loadMusic so the newly loaded file is the one that loops.
					musicPlayer.playLoop();
					initPending = false;
					break;
				default:
					break;
				}
				gcAndYield();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 跟随帧 update 游戏逻辑 场景切换流程
	 */
	private void updateScreen() {
		// Advance fade transitions and resolve load state
		if (loadState < 2) {
			// During black-out (0) nothing else updates; the return also skips the frame on which
			// updateFade moves to 2, so loading starts next frame. During the reveal (1) the scene
			// keeps running underneath.
			updateFade();
			if (loadState != 1)
				return;
		}

		// A no-op unless a scene change is in its loading phase.
		handleScreenTransition();

		// Runs every tick whenever a world exists, regardless of screen or mode.
		if (world != null) {
			world.updateViewPhase();
		}

		switch (screenState) {
		case 0:
			title.tick();
			break;
		case 2:
			updateGame();
			break;
		default:
			break;
		}
	}

	/**
	 * 重置遮黑过场数据
	 */
	private void resetFade() {
		// 3 means no transition. Level 12 means open for the black-out, where the covered width is
		// (12 − level)·2 = 0, and closed for the reveal, where it is level·2 = 24. One reset
		// therefore serves both directions.
		loadState = 3;
		fadeIndex = 0;
		for (int i = 0; i < fadeLevels.length; i++) {
			fadeLevels[i] = 12;
		}
	}

	void loadMessage() {
		// A tip is only chosen while a world exists and its curMode is 1; otherwise the previous
		// messageLines stay as they are.
		if (world != null && world.curMode == 1) {
			// The tip is wrapped to 200 px. wrapText returns null for an empty string, and
			// drawMessage then draws nothing.
			messageLines = wrapText(tipTexts[world.randomIndex(tipTexts.length)], 200);
		}
	}

	void drawMessage() {
		if (messageLines == null)
			return;
		graphics.setColor(0xffffff);
		for (int i = 0; i < messageLines.length; i++) {
			// Lines are 22 px apart from y 50; anchor 20 is Graphics.TOP | Graphics.LEFT.
			graphics.drawString(messageLines[i], 20, 50 + i * 22, 20);
		}
	}

	void loadLoadingImage() {
		loadingImage = loadImage("/UI/loading.thumb");
	}

	/**
	 * 更新过场画面
	 */
	private void updateFade() {
		// fadeIndex counts 1 … 9 and wraps to 0 on the tenth tick, which ends the current phase.
		fadeIndex++;
		fadeIndex = fadeIndex > fadeLevels.length - 1 ? 0 : fadeIndex;
		switch (loadState) {
		case 0:
			// After ten ticks the loading phase starts even if some columns are not yet fully
			// closed, because loadState 2 fills the whole screen black anyway.
			if (fadeIndex == 0) {
				// 遮黑完成，开始逐帧加载
				loadState = 2;
				stepCount = 0;
				loadMessage();
			}
			// Each tick lowers columns 0 … fadeIndex−1 by 2, down to 0, so column i moves 9 − i
			// times. Column 0 reaches 0 after six ticks and column 9 never moves, giving a
			// left-to-right wipe.
			for (int i = 0; i < fadeIndex; i++) {
				fadeLevels[i] -= 2;
				fadeLevels[i] = fadeLevels[i] < 0 ? 0 : fadeLevels[i];
			}
			break;
		case 1:
			// At the end of the reveal, the tip text is cleared and input is re-enabled.
			if (fadeIndex == 0) {
				// 揭开完成，恢复按键
				messageLines = null;
				loadState = 3;
				KeyState.enabled = true;
			}
			// Same staggered decrement as the black-out. Column 9 keeps its full 24 px cover until
			// loadState becomes 3 and drawFade stops drawing.
			for (int i = 0; i < fadeIndex; i++) {
				fadeLevels[i] -= 2;
				fadeLevels[i] = fadeLevels[i] < 0 ? 0 : fadeLevels[i];
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 过场动画绘制
	 */
	private void drawFade() {
		// Each column band is centred on x = i·24 + 12. During black-out the band starts at i·24 +
		// level; for example, level 8 covers offsets 8 … 16 and grows outward as the level falls.
		graphics.setColor(0x000000);
		switch (loadState) {
		case 0:
			for (int i = 0; i < fadeLevels.length; i++) {
				// Column i occupies 24 px (cellSize × fadeScale) starting at x = i·24. During
				// black-out the covered width is (12 − level)·2, which grows from 0 to 24 as the
				// level falls.
				graphics.fillRect(0 + i * cellSize * fadeScale + cellSize - (cellSize - fadeLevels[i]), 0,
						(cellSize - fadeLevels[i]) * fadeScale, 320);
			}
			break;
		case 1:
			// During the reveal the band starts at i·24 + 12 − level and is level·2 wide; for
			// example, level 8 covers offsets 4 … 20 and shrinks toward the centre.
			for (int i = 0; i < fadeLevels.length; i++) {
				graphics.fillRect(0 + i * cellSize * fadeScale + (cellSize - fadeLevels[i]), 0,
						fadeLevels[i] * fadeScale, 320);
			}
			break;
		case 2:
			// While loading, the scene is fully hidden and only the progress bar and tip are
			// shown.
			graphics.fillRect(0, 0, 240, 320);
			drawLoadingBar();
			break;
		default:
			break;
		}
	}

	/**
	 * 进度条
	 */
	private void drawLoadingBar() {
		// The tip text is drawn first so the bar sits on top of it.
		drawMessage();
		int centerX = 240 / 2;
		// 缓冲条背景
		drawRegion(loadingImage, loadingBarRects[0][1], loadingBarRects[0][2], loadingBarRects[0][3], loadingBarRects[0][4],
				0, centerX, 240, 24);
		// Two copies of the same region meet at x 120: one is TOP|RIGHT and untransformed, the
		// other is TOP|LEFT with Sprite transform 2 (mirror), so the frame is symmetric.
		drawRegion(loadingImage, loadingBarRects[0][1], loadingBarRects[0][2], loadingBarRects[0][3], loadingBarRects[0][4],
				2, centerX, 240, 20);
		short barX = (short) (centerX - 28);
		// The clip reveals 6 px per step from x 90, capped at 60 px. Example: stepCount 3 shows 90
		// … 108, and stepCount 10 uncovers the whole 56 px bar drawn from x 92.
		graphics.setClip(barX - 2, 120 * 2 + 8, 6 * (stepCount > 10 ? 10 : stepCount), 10);
		// 进度条
		drawRegion(loadingImage, loadingBarRects[1][1], loadingBarRects[1][2], loadingBarRects[1][3], loadingBarRects[1][4],
				2, barX, 120 * 2 + 8, 20);
		// The full clip is restored so that later drawing this frame is not cut to the bar.
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * 主绘制 游戏模式 绘制
	 */
	protected void paint(Graphics g) {

		// graphics and directGraphics are refreshed on every paint; the drawing helpers use them,
		// so they must only be called from within paint.
		if (g == null)
			return;

		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		// Font 0, 0, 8 is the system face, plain style, small size.
		graphics.setFont(Font.getFont(0, 0, 8));
		g.setColor(0x000000);
		// Each frame starts from a black full screen with the clip reset.
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);

		if (running) {
			switch (screenState) {
			case 0:
				title.drawLogo();
				break; // 封面画面
			case 1:
				if (menu != null)
					menu.paint();
				break; // 主界面
			case 2:
				drawGame();
				break; // 游戏内容
			case 3:
				drawPause();
				break; // 暂停
			case 4:
				drawSoundPrompt();
				break; // 询问是否开启音乐
			default:
				break;
			}
			// 加载过程图
			if (loadState < 3) {
				// Drawn last, so the fade or loading overlay covers the scene.
				drawFade();
			}
		}
	}

	/**
	 * 绘制游戏
	 */
	void drawGame() {
		// Skipped while loading, because world or battle may be only partly built during those
		// steps.
		if (loadState != 2) {
			switch (mode) {
			case 0:
				this.world.renderTown();
				break;
			case 1:
				// With backgroundMode 1 a grey fill replaces the plain black clear from paint.
				if (GameConfig.backgroundMode == 1) {
					graphics.setColor(0xA0A0A0);
					graphics.fillRect(0, 0, 240, 320);
				}
				// The world and battle are drawn in world coordinates shifted by the view; the
				// translate back below puts the HUD in screen coordinates.
				graphics.translate(-GameConfig.viewX, -GameConfig.viewY);
				if (shaking) {
					// While shaking, the flash replaces the world drawing for that frame.
					drawShake();
				} else {
					this.world.drawCommands();
				}
				// The battle's own update-and-draw call runs here inside paint, while the
				// translation is in effect.
				battle.updateAll();
				graphics.translate(GameConfig.viewX, GameConfig.viewY);
				// 绘制伤害显示
				updateDamage();
				this.world.drawEventProgress();
				this.world.drawTimer();
				this.world.updateTicker();
				drawHud();
				break;
			case 2:
				this.world.renderMenuScreen();
				break;
			case 3:
				this.world.drawMap();
				this.world.drawTimer();
				break;
			default:
				break;
			}
			// Dialogs and hints are drawn over every mode.
			if (this.world != null) {
				if (GameConfig.dialogOpen) {
					this.world.drawDialog();
				}
				this.world.drawHint();
			}
		}
	}

	/**
	 * 游戏帧逻辑
	 */
	private void updateGame() {
		// Nothing runs until the final loading step has created the world.
		if (world == null) {
			return;
		}
		// Shake offsets are cleared each tick, so whatever sets them must do so again every frame.
		world.shakeX = 0;
		world.shakeY = 0;
		switch (mode) {
		case 0:
			world.tickDialog();
			world.updateTown();
			break;
		case 1:
			// The battle only steps when the game is not paused and not loading. The tutorial
			// script also waits for any fade to finish (loadState 3).
			if (!GameConfig.paused && loadState != 2) {
				if (battle.scriptRunning && loadState == 3) {
					battle.tutorialStep();
				}
				battle.stepBattle();
			}
			world.tickDialog();
			world.tickCountdown();
			world.tickReturnCountdown();
			world.markComplete();
			break;
		case 2:
			world.tickDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * 处理按键
	 */
	private void handleInput() {
		// While disabled, the key state is reset every tick, so presses made during a transition
		// are lost rather than acted on later.
		if (KeyState.enabled)
			KeyState.saveKeyState();
		else
			KeyState.resetAll();
		if (world != null) {
			// An open dialog takes the key first: it advances a line, and the keys are cleared so
			// the same press does nothing else this tick.
			if (screenState != 3 && GameConfig.dialogOpen && KeyState.wasPressed(458784)) {
				KeyState.clearKeys(); KeyState.resetAll();
				world.nextDialogLine();
				return;
			}
			// In any mode but 0, when the world refuses input, the keys are consumed and an error
			// dialog is shown.
			if (screenState != 3 && mode != 0 && !world.isInputAllowed()) {
				KeyState.clearKeys(); KeyState.resetAll();
				world.showDialog("操作错误！", 10, 100, 30, 120);
				return;
			}
		}
		switch (screenState) {
		case 1:
			// Menu keys are read only once no fade or loading is running.
			if (loadState == 3)
				menu.handleInput();
			break; // 主界面
		case 2:
			// Game keys are ignored during transitions and while a dialog is open.
			if (loadState == 3 && !GameConfig.dialogOpen) {
				switch (mode) {
				case 0:
					world.handleTownInput();
					break;
				case 1:
					// One key switches the world to mode 2 through setMode, another opens map mode
					// 3; otherwise the player gets the keys unless a tutorial script is running.
					if (KeyState.wasPressed(65536)) {
						world.setMode((byte) 2, (byte) 14);
					} else if (KeyState.wasPressed(1)) {
						mode = 3;
						world.initMap();
					} else {
						if (!battle.scriptRunning) {
							battle.player.handleInput();
						}
					}
					break;
				case 2:
					world.handleKeys();
					break;
				case 3:
					world.handleMapInput();
					break;
				default:
					break;
				}
			}
			break;
		case 3:
			// The pause screen only waits for its resume key.
			resumeFromPause();
			break; // 暂停
		case 4:
			handleSoundChoice();
			break; // 询问是否开启音乐
		default:
			break;
		}
	}

	protected void keyPressed(int keyCode) {
		// Key events arrive on the system event thread and are recorded in KeyState; the game
		// thread samples them in handleInput.
		KeyState.onKeyDown(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KeyState.onKeyUp(keyCode);
	}

	/**
	 * 应用被隐藏时清空按键并请求暂停
	 */
	protected void hideNotify() {
		KeyState.clearKeys(); KeyState.resetAll();
		// No pause is requested when already paused or when saveState.sendResult is 2.
		if (screenState != 3 && saveState.sendResult != 2) {
			pendingPause = true;
		}
	}

	public void drawImageAt(Image image, int x, int y, int anchor, int transform) {
		// Transform 0 uses plain Graphics; any other code goes through DirectGraphics with
		// toTransform's mapping.
		if (transform == 0) {
			graphics.drawImage(image, x, y, anchor);
		} else {
			directGraphics.drawImage(image, x, y, anchor, toTransform(transform));
		}
	}

	public static int toTransform(int code) {
		// Maps codes 1, 2, 3, 5 and 6 to the DirectGraphics flip and rotate constants; codes 4 and
		// 7 return the literal values shown, and anything else means no transform.
		switch (code) {
		case 0:
			return 0;
		case 1:
			return DirectGraphics.FLIP_VERTICAL;
		case 2:
			return DirectGraphics.FLIP_HORIZONTAL;
		case 3:
			return DirectGraphics.ROTATE_180;
		case 4:
			return 8462;
		case 5:
			return DirectGraphics.ROTATE_270;
		case 6:
			return DirectGraphics.ROTATE_90;
		case 7:
			return 8282;
		default:
			return 0;
		}
	}

	void drawRegion(Image image, int x, int y, int w, int h, int transform, int cx, int cy, int anchor) {
		graphics.drawRegion(image, x, y, w, h, transform, cx, cy, anchor);
	}

	/**
	 * 带阴影的文字
	 *
	 * @param string 信息
	 * @param x      座标
	 * @param y      座标
	 * @param anchor 锚点
	 */
	void drawText(String string, int x, int y, int anchor) {
		// Shadow first, one pixel lower in 0xD2914E, then the black text over it.
		graphics.setColor(0xD2914E);
		graphics.drawString(string, x, y + 1, anchor);
		graphics.setColor(0);
		graphics.drawString(string, x, y, anchor);
	}

	/**
	 * 带阴影的文字 颜色版
	 * 
	 * @param string 信息
	 * @param x      坐标
	 * @param y      坐标
	 * @param anchor 锚点
	 * @param color  颜色
	 */
	void drawTextColor(String string, int x, int y, int anchor, int color) {
		// Same shadow as drawText, with the caller's colour for the text itself.
		graphics.setColor(0xD2914E);
		graphics.drawString(string, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(string, x, y, anchor);
	}

	/**
	 * 描边
	 * 
	 * @param string         信息
	 * @param x              座标
	 * @param y              座标
	 * @param anchor         锚点
	 * @param color          颜色
	 * @param borderingColor 描边颜色
	 */
	void drawTextOutlined(String string, int x, int y, int anchor, int color, int borderingColor) {
		// The border colour is drawn at the four one-pixel offsets, then the text colour in the
		// middle.
		graphics.setColor(borderingColor);
		graphics.drawString(string, x - 1, y, anchor);
		graphics.drawString(string, x + 1, y, anchor);
		graphics.drawString(string, x, y - 1, anchor);
		graphics.drawString(string, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(string, x, y, anchor);
	}

	/**
	 * 将字符串一行一行显示出来，行间距为22
	 * 
	 * @param strs        字符串行
	 * @param x           座标
	 * @param y           座标
	 * @param anchor      锚点
	 * @param startIndex  开始行数
	 * @param lineCount 显示行数
	 */
	void drawLines(String[] strs, int x, int y, int anchor, int startIndex, int lineCount) {
		// Stops at strs.length counted from 0, not from startIndex. Callers must keep startIndex +
		// lineCount ≤ strs.length, as the help scroll clamps do.
		for (int i = 0; i < lineCount; i++) {
			if (i >= strs.length) {
				break;
			}
			// Line i is drawn 22 px below line i − 1, in black with the shadow from drawTextColor.
			drawTextColor(strs[startIndex + i], x, y + i * 22, anchor, 0);
		}
	}

	Image loadImage(String filename) {
		try {
			// Returns null on failure after printing the path; callers then hold a null image.
			return Image.createImage(filename);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(filename);
			return null;
		}
	}

	/**
	 * 查表得到两个变换组合后的变换
	 */
	public byte combineTransforms(byte[] transforms) {
		// transforms[0] picks the row and transforms[1] the column; for example {1, 2} gives 3,
		// and {2, 2} gives 0.
		return transformTable[transforms[0]][transforms[1]];
	}

	/**
	 * 按变换计算矩形
	 * 
	 * @return int[] 数据 x,y,width,height
	 */
	public int[] computeRect(int transform, int originX, int originY, int width, int height) {
		// Starts from the untransformed rectangle; only codes 4 … 7 change it.
		rectBuffer[0] = originX;
		rectBuffer[1] = originY;
		rectBuffer[2] = width;
		rectBuffer[3] = height;
		// Codes 4 … 7 swap width and height. 5 and 7 shift x left by the height, and 6 and 7 shift
		// y up by the width. Example: code 5 at (100, 50) with 20×10 gives (90, 50, 10, 20).
		switch (transform) {
		case 4:
			rectBuffer[2] = height;
			rectBuffer[3] = width;
			break;
		case 5:
			rectBuffer[0] = originX - height;
			rectBuffer[2] = height;
			rectBuffer[3] = width;
			break;
		case 6:
			rectBuffer[1] = originY - width;
			rectBuffer[2] = height;
			rectBuffer[3] = width;
			break;
		case 7:
			rectBuffer[0] = originX - height;
			rectBuffer[1] = originY - width;
			rectBuffer[2] = height;
			rectBuffer[3] = width;
			break;
		default:
			break;
		}

		return rectBuffer;
	}

	/**
	 * 按变换计算坐标
	 * 
	 * @return int[] 数据 x,y
	 */
	public int[] computePoint(int transform, int originX, int originY, int dstWidth, int dstHeight, int borderingColor,
			int borderingSize) {
		// The result may be negative; for example, code 2 at (10, 5) with dstWidth 30 gives (−40,
		// 5).
		pointBuffer[0] = originX;
		pointBuffer[1] = originY;
		// Codes 4 … 7 swap the roles of x and y, and each half of borderingSize is taken off or
		// added to the position.
		switch (transform) {
		case 1:
			pointBuffer[0] = 0 + originX;
			pointBuffer[1] = 0 - originY - dstHeight - borderingSize;
			break;
		case 2:
			pointBuffer[0] = 0 - originX - dstWidth;
			pointBuffer[1] = originY;
			break;
		case 3:
			pointBuffer[0] = 0 - originX - dstWidth;
			pointBuffer[1] = 0 - originY - dstHeight - borderingSize;
			break;
		case 4:
			pointBuffer[0] = 0 + originY + borderingSize / 2;
			pointBuffer[1] = 0 + originX - borderingSize / 2;
			break;
		case 5:
			pointBuffer[0] = 0 - originY - dstHeight - borderingSize / 2;
			pointBuffer[1] = 0 + originX - borderingSize / 2;
			break;
		case 6:
			pointBuffer[0] = 0 + originY + borderingSize / 2;
			pointBuffer[1] = 0 - originX - dstWidth - borderingSize / 2;
			break;
		case 7:
			pointBuffer[0] = 0 - originY - dstHeight - borderingSize / 2;
			pointBuffer[1] = 0 - originX - dstWidth - borderingSize / 2;
			break;
		default:
			break;
		}
		return pointBuffer;
	}

	Object[] growArray(Object[] array, int increaseNum) {
		// The new slots past the old length are null; the contents are copied by reference.
		Object[] grown = new Object[array.length + increaseNum];
		for (int i = 0; i < array.length; i++) {
			grown[i] = array[i];
		}
		return grown;
	}

	/**
	 * 按宽度换行，英文单词不拆开，'|' 强制换行
	 * 
	 * @param text  内容
	 * @param width 显示内容的宽度
	 * @return 返回存放字符串的数据
	 */
	public String[] wrapText(String text, int width) {
		// startIndex starts the current line, endIndex is the last character already placed on it,
		// and midIndex runs ahead over a pending word. currentWidth is the placed width and
		// wordWidth the width of the pending word.
		String[] lines = null;
		int index = 0;
		int startIndex = 0;
		int endIndex = -1;
		int midIndex = endIndex;
		int currentWidth = 0;
		int wordWidth = 0;
		// Empty text never enters the loop, so the result is null rather than an empty array.
		while (startIndex < text.length()) {
			// With no pending word, the scan moves one character forward; at the end of the text,
			// the remaining characters form the last line.
			if (endIndex == midIndex) {
				endIndex++;
				index = endIndex;
				midIndex = endIndex;
				if (endIndex > text.length() - 1) {
					lines = appendString(lines, text.substring(startIndex));
					break;
				}
			} else {
				// Inside a word, the scan continues at midIndex.
				index = midIndex;
			}
			// 判断a~z和A~Z
			if ((text.charAt(index) >= 'A' && text.charAt(index) <= 'Z')
					|| (text.charAt(index) >= 'a' && text.charAt(index) <= 'z')) {
				// Only ASCII A–Z and a–z form words that stay together; digits, punctuation and
				// CJK characters are measured one at a time and may break anywhere.
				midIndex++;
				// 记录单词的宽度
				wordWidth += Font.getFont(0, 0, 8).charWidth(text.charAt(index));
				// 单词到达文本末尾
				if (midIndex > text.length() - 1) {
					// A word that ends the text moves to a line of its own if it does not fit.
					// Example: if "ab cd" is too wide, the result is "ab " and "cd".
					if (currentWidth + wordWidth > width) {
						lines = appendString(lines, text.substring(startIndex, endIndex));
						lines = appendString(lines, text.substring(endIndex));
					} else {
						lines = appendString(lines, text.substring(startIndex));
					}
					break;
				}
			} else {
				// 检查换行
				// A pending word is committed first, so the bar breaks after it.
				if (text.charAt(index) == '|' && midIndex == endIndex) {
					// The bar itself is left out: the line ends just before it, and the next line
					// starts just after it.
					lines = appendString(lines, text.substring(startIndex, endIndex));
					endIndex++;
					startIndex = endIndex;
					currentWidth = 0;
					endIndex--;
					midIndex = endIndex;
					continue;
				} else if (midIndex > endIndex) {
					// 单词结束，计入单词宽度并退回一个字符
					currentWidth += wordWidth;
					// The whole word's width is counted and midIndex steps back onto its last
					// letter, so the non-letter that ended it is measured on the next pass.
					midIndex--;
				} else {
					// Single non-letter characters are added at their own width.
					currentWidth += Font.getFont(0, 0, 8).charWidth(text.charAt(index));
				}
				// On overflow, the line ends before the character or word just measured, and the
				// scan restarts at it on a fresh line. The space before a moved word therefore
				// stays at the end of the previous line.
				if (currentWidth > width) {
					// 直接换行的情况
					lines = appendString(lines, text.substring(startIndex, endIndex));
					startIndex = endIndex;
					currentWidth = 0;
					wordWidth = 0;
					endIndex--;
					midIndex = endIndex;
					continue;
				} else {
					endIndex = midIndex;
					wordWidth = 0;
				}
			}
		}
		return lines;
	}

	/**
	 * 添加指定的字符串
	 * 
	 * @param source 原数据
	 * @param append 指定字符串
	 * @return 返回新数组
	 */
	private String[] appendString(String[] source, String append) {
		// Every call allocates a new array one element longer; a null source yields a one-element
		// array.
		if (source == null) {
			String[] res = new String[1];
			res[0] = append;
			return res;
		}
		String[] res = new String[source.length + 1];
		System.arraycopy(source, 0, res, 0, source.length);
		res[res.length - 1] = append;
		return res;
	}

	public short[][][][] readShort4D(String filename) {
		short[][][][] table = null;
		try {
			// The filename must be an absolute path from the jar root. Every count and value is a
			// big-endian short. On any exception the partly built array is returned, or null if the
			// outer count was never read.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
			// Example stream: 0001 0001 0001 0002 000A 000B gives {{{{10, 11}}}}; every level is
			// its own count followed by that many entries.
			table = new short[dis.readShort()][][][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new short[dis.readShort()][][];
				for (int j = 0; j < table[i].length; j++) {
					table[i][j] = new short[dis.readShort()][];
					for (int k = 0; k < table[i][j].length; k++) {
						table[i][j][k] = new short[dis.readShort()];
						for (int l = 0; l < table[i][j][k].length; l++) {
							table[i][j][k][l] = dis.readShort();
						}
					}
				}
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("readShortData4 error " + filename);
		}
		return table;
	}

	short[][] readShort2D(String filename, short offset) {
		short[][] table;
		table = null;
		try {
			InputStream is = getClass().getResourceAsStream(filename);
			DataInputStream dis = new DataInputStream(is);
			// The first offset bytes are skipped; after that comes a row count, then each row's
			// length and values, all as big-endian shorts.
			dis.skip(offset);
			table = new short[dis.readShort()][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new short[dis.readShort()];
				for (int j = 0; j < table[i].length; j++) {
					table[i][j] = dis.readShort();
				}
			}
			dis.close();
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println("read 2维 intdata error filename = " + filename);
		}
		// On failure, the rows read so far are returned, or null if even the row count was not
		// read.
		return table;
	}

	/**
	 * 读取short3维数组
	 * 
	 * @param filename {@literal String}
	 * @return short[][][]
	 */
	public short[][][] readShort3D(String filename, int offset) {
		short[][][] table = null;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
			// Same layout as readShort4D with one level fewer, starting after offset skipped
			// bytes.
			dis.skip(offset);
			table = new short[dis.readShort()][][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new short[dis.readShort()][];
				for (int j = 0; j < table[i].length; j++) {
					table[i][j] = new short[dis.readShort()];
					for (int k = 0; k < table[i][j].length; k++) {
						table[i][j][k] = dis.readShort();
					}
				}
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("readShortData4_3 error " + filename);
		}
		return table;
	}

	public byte[][][][] readByte4D(String filename, int offset, int count) {
		// The caller gives the outer count. Every inner count is one signed byte, so each length
		// must lie in 0 … 127.
		byte[][][][] table = new byte[count][][][];
		byte[][][] group = null;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
			dis.skip(offset);
			for (int i = 0; i < table.length; i++) {
				group = new byte[dis.readByte()][][];
				for (int j = 0; j < group.length; j++) {
					group[j] = new byte[dis.readByte()][];
					for (int k = 0; k < group[j].length; k++) {
						group[j][k] = new byte[dis.readByte()];
						for (int l = 0; l < group[j][k].length; l++) {
							group[j][k][l] = dis.readByte();
						}
					}
				}
				// A group is stored only once it is complete; after an exception, the remaining
				// slots stay null.
				table[i] = group;
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("readByteData4_3 error filename =" + filename);
		}
		return table;
	}

	public String[][][] readStringData(String filename, int offset, int count) {
		// The caller gives the outer count; the row and column counts are single bytes, and each
		// string is a short byte length followed by those bytes.
		String[][][] table = new String[count][][];
		String[][] rows = null;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
			dis.skip(offset);
			for (int i = 0; i < count; i++) {
				rows = new String[dis.readByte()][];
				for (int j = 0; j < rows.length; j++) {
					rows[j] = new String[dis.readByte()];
					for (int k = 0; k < rows[j].length; k++) {
						byte[] bytes = new byte[dis.readShort()];
						for (int l = 0; l < bytes.length; l++) {
							bytes[l] = dis.readByte();
						}
						// The bytes are decoded with the platform default character encoding.
						rows[j][k] = new String(bytes).toString();
					}
				}
				table[i] = rows;
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("readStringData4_3 error " + filename);
		}
		return table;
	}

	/*
	 * 读取PNG数据，从偏移94起替换为颜色数据后生成图片
	 */
	public Image loadImageWithPalette(String pngFile, String colorFile, int pngStreamLen) {
		// Reads exactly pngStreamLen bytes, then overwrites the bytes from offset 94 onward with
		// the palette data. 94 plus the palette length must not exceed pngStreamLen, and both
		// reads must succeed, since nothing here catches a failure.
		byte[] pngBytes = readPngBytes(pngFile, pngStreamLen);
		byte[] paletteBytes = readColorData(colorFile);
		for (int i = 0; i < paletteBytes.length; i++) {
			pngBytes[i + 94] = paletteBytes[i];
		}
		return Image.createImage(pngBytes, 0, pngBytes.length);
	}

	/**
	 * The first 4 bytes are a big-endian total length that includes those 4 bytes, so size - 4
	 * bytes follow. Example: 00 00 00 10 means 12 payload bytes.
	 */
	private byte[] readColorData(String filename) {
		byte[] bytes = null;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
			bytes = new byte[4];
			for (int i = 0; i < 4; i++) {
				bytes[i] = dis.readByte();
			}
			int size = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8)
					| (bytes[3] & 0xFF);
			// The header counts itself, so 4 is subtracted; for example, a header of 16 leaves 12
			// bytes to read.
			bytes = new byte[size - 4];
			dis.readFully(bytes);
			dis.close();
			return bytes;
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println("getColorData err!");
		}
		// Any failure prints a message and returns null.
		return null;
	}

	public byte[] readPngBytes(String filename, int pngDataSize) {
		byte[] bytes = null;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
			// readFully needs the resource to hold at least pngDataSize bytes; if it is shorter,
			// the exception is caught and null is returned.
			bytes = new byte[pngDataSize];
			dis.readFully(bytes);
			dis.close();
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("getPngStream err!");
		}
		return null;
	}

	/*
	 * 屏幕闪烁
	 * 
	 * startShake(), drawShake()
	 */
	public void startShake() {
		// Restarts the ten-frame flash even if one is already running.
		shaking = true;
		shakeTimer = 0;
	}

	private void drawShake() {
		// One step per paint; the flash ends after the tenth frame, which at the 300 ms shake
		// frame time is about three seconds.
		shakeTimer++;
		if (shakeTimer == 10) {
			shaking = false;
		}
		// Odd steps are red and even steps white, alternating every frame.
		if (shakeTimer % 2 == 1) {
			graphics.setColor(0xff0000);
		} else {
			graphics.setColor(255, 255, 255);
		}
		// Filled at the view origin because drawGame has translated by minus the view, so the
		// flash covers exactly the screen.
		graphics.fillRect(GameConfig.viewX, GameConfig.viewY, 240, 320);
	}

	/**
	 * 伤害显示
	 * 
	 * addDamage(), updateDamage()
	 */
	public void addDamage(byte damage) {
		// Hits add up into one number, capped at 9999, and each new hit restarts the 15-frame
		// display. Example: addDamage(5) twice shows 10.
		damageShown += damage;
		damageShown = damageShown > 9999 ? 9999 : damageShown;
		damageTimer = 15;
	}

	public void updateDamage() {
		// The total is drawn only while it is above 1; the timer counts down once per paint, and
		// the total is cleared when it reaches 0.
		if (damageShown > 1) {
			battle.drawNumber(damageShown, damageTimer);
			damageTimer--;
			if (damageTimer == 0) {
				damageShown = 0;
			}
		}
	}

	/**
	 * 音乐加载
	 */
	void loadMusic(int musicId) {
		// 音乐文件不同，或相同但尚未加载时才加载
		if (musicId != loadedMusic || (musicId == loadedMusic && musicPlayer.resourcePath == null)) {
			// The player is reloaded when the id differs or the player holds no resource path, so
			// the same id can be loaded again after closePlayer.
			loadedMusic = musicId;
			// Example: id 6 loads "/data/6.mid".
			musicPlayer.loadMidi("/data/" + musicId + ".mid");
		}

	}

	/**
	 * 菜单资源合集初始化
	 */
	public void loadMenuImages() {
		// Both images must be loaded before any menu drawing: drawSprite cuts every sprite out of
		// menuBackground.
		menuBackground = loadImage("/UI/jiemian.thumb");
		arrowImage = loadImage("/UI/jiantou.thumb");
	}

	/**
	 * 绘制菜单背景
	 * 
	 * @param backgroundColor 背景颜色
	 */
	public void drawMenuBackground(int backgroundColor) {
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, 240, 320);
		// 绘制精灵
		for (int i = 0; i < menuItemTable.length; i++) {
			// Each menuItemTable row is {sprite, transform, x, y}, passed to drawSprite in its
			// (index, x, y, anchor, transform) order. Rows with y −13 or 314 hang partly off the
			// screen edge.
			drawSprite(menuItemTable[i][0], menuItemTable[i][2], menuItemTable[i][3], Graphics.TOP | Graphics.LEFT,
					menuItemTable[i][1]);
		}
		// 左侧外框
		graphics.setColor(0xD2914E);
		// The outer frames are 5 px wide. The inner ones, drawn later, are 3 px wide from the same
		// x, leaving a 2 px strip of outer colour on the inner side.
		graphics.fillRect(10, 30, 5, 260);
		// 右侧外框
		graphics.setColor(0xFFEFBC);
		graphics.fillRect(225, 30, 5, 260);
		// 底边框
		graphics.fillRect(19, 291, 202, 1);

		// 左侧内框
		graphics.setColor(0xE9B566);
		graphics.fillRect(10, 30, 3, 260);
		// 右侧内框
		graphics.fillRect(225, 30, 3, 260);
	}

	/**
	 * 列表选择
	 * 
	 * @param strs 每项的一行字符串
	 */
	public void drawMenuList(String[] strs) {
		drawMenuBackground(0xFEDFC1);
		// All lines are drawn from y 120 on with a BOTTOM|HCENTER anchor, 22 px apart.
		drawLines(strs, 120, 120, Graphics.BOTTOM | Graphics.HCENTER, 0, strs.length);
		drawBackButton(5);
		drawOkButton(6);
	}

	/**
	 * 设置声音
	 */
	public void drawSoundMenu() {
		drawMenuBackground(0xFEDFC1);
		drawText("游戏设置", 120, 100, Graphics.TOP | Graphics.HCENTER);
		drawText("音量", 80, 150, Graphics.TOP | Graphics.RIGHT);
		// 四格音量条
		for (int i = 0; i < 4; i++) {
			// Volume runs from 0 to 4 across four cells, and cell i is lit when i < volume; for
			// example, volume 2 lights the cells at x 110 and 125.
			if (i > musicPlayer.volume - 1) {
				graphics.setColor(0x595959);
			} else {
				graphics.setColor(0xA36103);
			}
			graphics.fillRect(110 + i * 15, 151, 10, 20);
		}
		// 左箭头
		drawSprite(9, 120 - frameCounter % 2 - 25, 155, Graphics.TOP | Graphics.LEFT, 2);
		// 右箭头
		drawSprite(9, 180 + frameCounter % 2, 155, Graphics.TOP | Graphics.RIGHT, 0);
		// The left and right arrows move one pixel on alternate frames through frameCounter % 2.
		drawOkButton(6);
	}

	/**
	 * 绘制精灵图片
	 * 
	 * @param index     精灵序号
	 * @param x         坐标
	 * @param y         坐标
	 * @param anchor    锚点
	 * @param transform 变换
	 */
	void drawSprite(int index, int x, int y, int anchor, int transform) {
		// A spriteTable row gives the source x, y, width and height in columns 1 … 4; the region
		// is drawn with the Sprite transform code passed in.
		drawRegion(menuBackground, spriteTable[index][1], spriteTable[index][2], spriteTable[index][3],
				spriteTable[index][4], transform, x, y, anchor);
	}

	/**
	 * 处理音量设置按键
	 */
	public void handleSettingsInput() {
		// 左
		if (KeyState.wasPressed(16400)) {
			// Volume stays within 0 … 4. After a change, the tune is reloaded if needed, then the
			// volume applied, then playback restarted.
			if (musicPlayer.volume > 0) {
				musicPlayer.volume--;
			}
			loadMusic(loadedMusic);
			musicPlayer.applyVolume();
			musicPlayer.playLoop();
			// 右
		} else if (KeyState.wasPressed(32832)) {
			if (musicPlayer.volume < 4) {
				musicPlayer.volume++;
			}
			loadMusic(loadedMusic);
			musicPlayer.applyVolume();
			musicPlayer.playLoop();
		}
	}

	/**
	 * 帮助文本，'|' 处强制换行
	 */
	void loadHelpText() {
		// Each string is one help page, and '|' marks forced line breaks for wrapText.
		String[] helpTexts = new String[] {
				"\u6545\u4e8b\u4ecb\u7ecd\uff1a|\u8fd9\u662f\u4e00\u4e2a\u5c11\u5e74\u7684\u6210\u957f\u6545\u4e8b\u3002\u4e3b\u89d2\u65e0\u53cc\u4ece\u5c0f\u4fbf\u5bf9\u6881\u5c71\u597d\u6c49\u884c\u4fa0\u4ed7\u4e49\u3001\u81ea\u7531\u81ea\u5728\u7684\u884c\u4e3a\u611f\u5230\u666f\u4ef0\u3002\u4e8e\u662f\uff0c\u4ed6\u4ee5\u6210\u4e3a\u6881\u5c71\u597d\u6c49\u4e3a\u76ee\u6807\u800c\u52aa\u529b\uff0c\u6162\u6162\u7684\u4ed6\u5c06\u4ece\u4e00\u4e2a\u83dc\u9e1f\u6210\u957f\u4e3a\u4e00\u4e2a\u9876\u5929\u7acb\u5730\u7684\u5927\u82f1\u96c4\u3002\u800c\u6700\u540e\u4ed6\u5f97\u7684\u662f\u2026\u2026\u8fd9\u5176\u4e2d\u7684\u9178\u751c\u82e6\u8fa3\u8bf7\u5404\u4f4d\u73a9\u5bb6\u4eb2\u81ea\u4f53\u9a8c\u3002",
				"\u5730\u70b9\u529f\u80fd\uff1a|\u81ea\u5bb6\uff1a\u53ef\u4ee5\u67e5\u770b\u4efb\u52a1\u5386\u53f2\u3001\u88c5\u5907\u6b66\u5668\u4ee5\u53ca\u5c06\u8eab\u4e0a\u591a\u4f59\u9053\u5177\u8fdb\u884c\u5b58\u653e\u3002|\u9152\u9986\uff1a\u53ef\u4ee5\u63a5\u53d7\u4efb\u52a1\u548c\u5b8c\u6210\u4efb\u52a1\u9886\u53d6\u5956\u52b1\u3002|\u94c1\u5320\u94fa\uff1a\u5982\u679c\u4f60\u6709\u8db3\u591f\u7684\u6750\u6599\uff0c\u5c31\u53bb\u953b\u9020\u66f4\u597d\u7684\u6b66\u5668\u5427\u3002|\u6742\u8d27\u94fa\uff1a\u53ef\u4ee5\u4e70\u5356\u5404\u79cd\u9053\u5177\u548c\u6750\u6599\u3002|\u8d4c\u574a\uff1a\u53ef\u4ee5\u8fdb\u884c\u8d4c\u535a\u6e38\u620f\uff0c\u5207\u83ab\u4e0a\u763e\u3002",
				"\u5c5e\u6027\u4ecb\u7ecd\uff1a|\u751f\u547d\uff1a\u4e3b\u89d2\u627f\u53d7\u653b\u51fb\u7684\u6b21\u6570\uff0c\u751f\u547d\u5230\uff10\u5219\u4efb\u52a1\u5931\u8d25\u3002|\u5185\u529b\uff1a\u4e3b\u89d2\u53ef\u4ee5\u4f7f\u7528\u5fc5\u6740\u6280\u7684\u6b21\u6570\u3002|\u653b\u51fb\uff1a\u4e3b\u89d2\u5bf9\u654c\u4eba\u7684\u653b\u51fb\u529b\u3002|\u9632\u5fa1\uff1a\u4e3b\u89d2\u627f\u53d7\u654c\u4eba\u653b\u51fb\u6240\u62b5\u6d88\u7684\u4f24\u5bb3\u3002|\u654f\u6377\uff1a\u51b3\u5b9a\u4e3b\u89d2\u653b\u51fb\u7684\u7206\u51fb\u51e0\u7387\u3002",
				"\u72b6\u6001\u4ecb\u7ecd\uff1a|\u4e2d\u6bd2\uff1a\uff11\uff10\u79d2\u5185\u751f\u547d\u6162\u6162\u51cf\u5c11\uff12\uff10\uff05\u3002|\u7729\u6655\uff1a\uff13\u79d2\u5185\u4e3b\u89d2\u65e0\u6cd5\u884c\u52a8\u3002|\u51cf\u901f\uff1a\uff11\uff10\u79d2\u5185\u4e3b\u89d2\u79fb\u52a8\u901f\u5ea6\u51cf\u6162\u3002|\u614c\u4e71\uff1a\uff11\uff10\u79d2\u5185\u4e3b\u89d2\u64cd\u4f5c\u4e0e\u5b9e\u9645\u79fb\u52a8\u76f8\u53cd\u3002|\u5c01\u6280\uff1a\uff11\uff10\u79d2\u5185\u4e3b\u89d2\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd\u3002|\u70ed\u8840\uff1a\u4e00\u5b9a\u65f6\u95f4\u5185\u653b\u51fb\u5927\u5e45\u5ea6\u63d0\u5347\u3002|\u7075\u654f\uff1a\u4e00\u5b9a\u65f6\u95f4\u5185\u654f\u6377\u5927\u5e45\u5ea6\u63d0\u5347\u3002",
				"\u6218\u6597\u64cd\u4f5c\uff1a|\uff12\uff14\uff16\uff18\u952e\uff1a\u4e3b\u89d2\u79fb\u52a8\u3002|\uff15\u952e\uff1a\u666e\u901a\u653b\u51fb|\uff11\u3001\uff13\u952e\uff1a\u53d1\u52a8\u5fc5\u6740\u6280\uff08\u9700\u63d0\u524d\u88c5\u5907\uff09\u3002|\uff17\u952e\uff1a\u5feb\u6377\u4f7f\u7528\u56de\u590d\u4f53\u529b\u9053\u5177\uff08\u9700\u63d0\u524d\u88c5\u5907\uff09\u3002|\uff19\u952e\uff1a\u5feb\u6377\u4f7f\u7528\u56de\u590d\u5185\u529b\u9053\u5177\uff08\u9700\u63d0\u524d\u88c5\u5907\uff09\u3002|\u5de6\u8f6f\u952e\uff1a\u8fdb\u5165\u7cfb\u7edf\u83dc\u5355\u3002|\u53f3\u8f6f\u952e\uff1a\u8fdb\u5165\u4eba\u7269\u5c5e\u6027\u9762\u677f\u3002|\u5feb\u6377\u952e\u88c5\u5907\uff1a|\u4eba\u7269\u5c5e\u6027\u9762\u677f\u4e2d\u9009\u62e9\u6280\u80fd\uff0c\u7136\u540e\u53ef\u4ee5\u5bf9\u6280\u80fd\u8fdb\u884c\u88c5\u5907\u3002|\u4eba\u7269\u5c5e\u6027\u9762\u677f\u4e2d\u9009\u62e9\u9053\u5177\uff0c\u53ef\u4ee5\u5bf9\u9053\u5177\u8fdb\u884c\u64cd\u4f5c\u3002|\u9009\u62e9\u88c5\u5907\u9053\u5177\uff0c\u5c31\u53ef\u4ee5\u9009\u62e9\u9053\u5177\u88c5\u5907\u5230\u5bf9\u5e94\u7684\u5feb\u6377\u952e\u4e0a\u3002|\u9009\u62e9\u67e5\u770b\u9053\u5177\uff0c\u5c31\u53ef\u4ee5\u4f7f\u7528\u9053\u5177\u5408\u6210\u9053\u5177\u548c\u4e22\u5f03\u9053\u5177\u3002|\u9009\u62e9\u5408\u6210\u9053\u5177\uff0c\u518d\u53e6\u9009\u4e00\u6837\u9053\u5177\u53ef\u4ee5\u8fdb\u884c\u5408\u6210\uff0c\u5408\u6210\u7ed3\u679c\u8bf7\u8d2d\u4e70\u5408\u6210\u4e66\u505a\u53c2\u8003\u3002" };
		pages = new String[helpTexts.length][];
		for (int i = 0; i < helpTexts.length; i++) {
			// Each page is wrapped to 200 px, the same width as the tips.
			pages[i] = wrapText(helpTexts[i], 200);
		}
		pageIndex = 0;
		scrollOffset = 0;
		linesPerPage = 10;
		// linesPerPage = min(10, line count), which keeps scrollOffset + linesPerPage within the
		// page.
		linesPerPage = linesPerPage > pages[pageIndex].length ? (byte) pages[pageIndex].length : linesPerPage;
	}

	/**
	 * 帮助绘层
	 */
	public void drawHelpPage() {
		// 背景
		drawMenuBackground(0xFEDFC1);
		drawLines(pages[pageIndex], 20, 45, Graphics.TOP | Graphics.LEFT, scrollOffset, linesPerPage);
		// Shows the 1-based page number over the total, for example "1/5".
		drawText(pageIndex + 1 + "/" + pages.length, 120, 290, Graphics.BOTTOM | Graphics.HCENTER);
		// 左箭头
		drawSprite(9, 80 - frameCounter % 2, 280, Graphics.VCENTER | Graphics.LEFT, 2);
		// 右箭头
		drawSprite(9, 160 + frameCounter % 2, 280, Graphics.VCENTER | Graphics.RIGHT, 0);
		// 上箭头
		if (scrollOffset != 0) {
			// Up arrow only when scrolled down; down arrow only while more lines lie below the
			// window.
			drawSprite(9, 120, 15 - frameCounter % 2, Graphics.TOP | Graphics.HCENTER, 6);
		}
		// 下箭头
		if (scrollOffset != pages[pageIndex].length - linesPerPage) {
			drawSprite(9, 120, 305 + frameCounter % 2, Graphics.BOTTOM | Graphics.HCENTER, 5);
		}
		drawOkButton(6);
	}

	/**
	 * 帮助菜单翻页与滚动
	 */
	public void handleHelpInput() {
		// 上
		if (KeyState.wasPressed(4100)) {
			// Up and down move the window one line within 0 … length − linesPerPage; left and
			// right change page and reset the window.
			scrollOffset--;
			scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;
			// 下
		} else if (KeyState.wasPressed(8448)) {
			scrollOffset++;
			scrollOffset = scrollOffset > pages[pageIndex].length - linesPerPage
					? (byte) (pages[pageIndex].length - linesPerPage)
					: scrollOffset;
			// 左
		} else if (KeyState.wasPressed(16400)) {
			pageIndex--;
			// Paging wraps around: left from page 0 goes to the last page, and right from the last
			// page goes to page 0.
			pageIndex = pageIndex < 0 ? (byte) (pages.length - 1) : pageIndex;
			scrollOffset = 0;
			linesPerPage = 10;
			linesPerPage = linesPerPage > pages[pageIndex].length ? (byte) pages[pageIndex].length : linesPerPage;
			// 右
		} else if (KeyState.wasPressed(32832)) {
			pageIndex++;
			pageIndex = pageIndex > pages.length - 1 ? (byte) 0 : pageIndex;
			scrollOffset = 0;
			linesPerPage = 10;
			linesPerPage = linesPerPage > pages[pageIndex].length ? (byte) pages[pageIndex].length : linesPerPage;
		}
	}

	public void clearHelpText() {
		// Releases the help or service text; drawHelpPage and drawServicePage must not be called
		// after this until the pages are set again.
		pages = null;
	}

	/**
	 * 左下角按钮
	 */
	public void drawBackButton(int index) {
		// The two button sprites sit at the bottom corners at y 293: back on the left with
		// TOP|LEFT at x 36, OK on the right with TOP|RIGHT at x 204.
		drawSprite(index, 36, 293, Graphics.TOP | Graphics.LEFT, 0);
	}

	/**
	 * 右下角按钮
	 */
	public void drawOkButton(int index) {
		drawSprite(index, 204, 293, Graphics.TOP | Graphics.RIGHT, 0);
	}

	/**
	 * 关闭游戏
	 */
	public void stop() {
		// The loop notices this at its next check, and exitApp then runs on the game thread.
		running = false;
	}

	/**
	 * Closes the music player before asking the MIDlet to destroy itself.
	 */
	private void exitApp() {
		// 关闭音效
		musicPlayer.closePlayer();
		// 退出游戏
		midlet.destroyApp(true);
	}

	/**
	 * 存档，新增或更新记录
	 * 
	 * @param num  记录编号
	 * @param data 数据数组
	 */
	public void saveRecord(int num, byte[] data) {
		// Appends a record when num is above the current record count, and otherwise overwrites
		// record num.
		if (num > store0.count()) {
			store0.addRecord(data);
		} else {
			store0.setRecord(num, data);
		}
	}

	public byte[] loadRecord(int num) {
		return store0.readRecord(num);
	}

	/**
	 * 绘制暂停场景
	 */
	void drawPause() {
		// 背景
		drawMenuBackground(0xFEDFC1);
		// Title and OK sprite over the menu background; resumeFromPause handles the key.
		drawText("游戏暂停", 120, 120, Graphics.TOP | Graphics.HCENTER);
		drawOkButton(6);
	}

	/**
	 * 检测是否需要返回
	 */
	void resumeFromPause() {
		if (KeyState.wasPressed(131072)) {
			// Returns to the screen saved when the pause was applied in run().
			screenState = savedScreen;
			// run() closed the player on pause, so the tune is reloaded before the volume is
			// applied and playback restarts.
			loadMusic(loadedMusic);
			musicPlayer.applyVolume();
			// 播放音乐
			musicPlayer.playLoop();
		}
	}

	/**
	 * 回收内存并让出线程
	 */
	void gcAndYield() {
		// Called after each loading step so freed scene objects can be collected before the next
		// allocation.
		System.gc();
		Thread.yield();
	}

	/**
	 * 是否打开声音 绘制
	 */
	void drawSoundPrompt() {
		graphics.setColor(0xffffff);
		// drawTextOutlined sets its own colours, so the question and both answers use the same
		// text and border colours.
		drawTextOutlined("是否开启音乐？", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0xFFF9E0, 0xD06700);
		drawTextOutlined("是", 10, 310, Graphics.BOTTOM | Graphics.LEFT, 0xFFF9E0, 0xD06700);
		drawTextOutlined("否", 230, 310, Graphics.BOTTOM | Graphics.RIGHT, 0xFFF9E0, 0xD06700);
	}

	/**
	 * 确认是否开启音乐
	 */
	void handleSoundChoice() {
		// One key sets volume 2 and the other sets volume 0. Both go to screen 1; since the
		// previous screen is 4, the menu is built at once without a fade.
		if (KeyState.wasPressed(65536)) {
			musicPlayer.volume = 2;
			changeScreen((byte) 1);
		} else if (KeyState.wasPressed(131072)) {
			musicPlayer.volume = 0;
			changeScreen((byte) 1);
		}
	}

	/**
	 * 从资源读取带长度头的图片数据并生成图片
	 * 
	 * @param filename
	 * @return
	 */
	Image loadImageFromResource(String filename) {
		// readResourceBytes must succeed: a null array would fail at the length read here.
		byte[] res = readResourceBytes(filename);
		return Image.createImage(res, 0, res.length);
	}

	/**
	 * 读取资源数据，前4字节为长度
	 * 
	 * @param filename
	 * @return
	 */
	private byte[] readResourceBytes(String filename) {
		byte[] res = null;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
			// Unlike readColorData, this header is little-endian and does not count itself; for
			// example, bytes 10 00 00 00 mean 16 data bytes follow.
			byte[] lengthBytes = new byte[4];
			for (int i = 0; i < 4; i++) {
				lengthBytes[i] = dis.readByte();
			}
			// 高位在后面故翻转
			int len = ((lengthBytes[3] & 0xFF) << 24) | ((lengthBytes[2] & 0xFF) << 16) | ((lengthBytes[1] & 0xFF) << 8)
					| (lengthBytes[0] & 0xFF);
			res = new byte[len];
			dis.readFully(res);
			dis.close();
		} catch (Exception e) {
			// The exception is only reported, and null is returned.
			System.out.println("getStream err!");
		}
		return res;
	}

	public Image loadImageWithPaletteDefault(String pngFile, String colorFile) {
		// Same palette patch from offset 94 as loadImageWithPalette, but the PNG length comes from
		// the resource's own length header.
		byte[] pngBytes = readResourceBytes(pngFile);
		byte[] paletteBytes = readColorData(colorFile);
		for (int i = 0; i < paletteBytes.length; i++) {
			pngBytes[i + 94] = paletteBytes[i];
		}
		return Image.createImage(pngBytes, 0, pngBytes.length);
	}

	void setupServicePage() {
		String[] lines = new String[] { " 客服电话：", " 4000000000", " 010-00000000" };
		// Reuses the help view's page and scroll fields with one fixed page of three lines.
		pages = new String[1][];
		pages[0] = lines;
		pageIndex = 0;
		scrollOffset = 0;
		linesPerPage = 10;
		// With three lines, linesPerPage becomes 3, so the scroll range is 0 and neither arrow is
		// shown.
		linesPerPage = linesPerPage > pages[pageIndex].length ? (byte) pages[pageIndex].length : linesPerPage;
	}

	public void drawServicePage() {
		// 背景
		drawMenuBackground(0xFEDFC1);
		// Same layout as drawHelpPage, without the page counter and the side arrows.
		drawLines(pages[pageIndex], 20, 45, Graphics.TOP | Graphics.LEFT, scrollOffset, linesPerPage);
		if (scrollOffset != 0) {
			drawSprite(9, 120, 15 - frameCounter % 2, Graphics.TOP | Graphics.HCENTER, 6);
		}
		if (scrollOffset != pages[pageIndex].length - linesPerPage) {
			drawSprite(9, 120, 305 + frameCounter % 2, Graphics.BOTTOM | Graphics.HCENTER, 5);
		}

		drawOkButton(6);
	}

	/**
	 * Record 1 of store0 must exist; the game counts as cleared when its first byte is 1.
	 */
	boolean isGameCleared() {
		// 获取现有记录
		return loadRecord(1)[0] == 1;
	}

	void drawDifficultyMenu(byte difficulty) {
		// 背景
		drawMenuBackground(0xFEDFC1);
		// The header bar at y 200 sits just above the two difficulty rows that start at y 225.
		drawHeaderBar(200);
		String[] modeTexts = new String[] { "普通难度", "超强难度" };
		// The description of the highlighted difficulty is wrapped to 190 px and drawn from y 40.
		String[] modeDesc = wrapText(getDifficultyText(difficulty), 190);
		// The two marker sprites flank the chosen row at 225 + 22·difficulty, matching drawLines'
		// 22 px spacing; for example, difficulty 1 puts them at y 247.
		drawSprite(26, 120, 225 + difficulty * 22, Graphics.TOP | Graphics.RIGHT, 0);
		drawSprite(27, 120, 225 + difficulty * 22, Graphics.TOP | Graphics.LEFT, 0);
		// 难度
		drawLines(modeTexts, 120, 225, Graphics.TOP | Graphics.HCENTER, 0, modeTexts.length);
		// 难度文字
		drawLines(modeDesc, 120, 40, Graphics.TOP | Graphics.HCENTER, 0, modeDesc.length);
		drawBackButton(5);
		drawOkButton(6);
	}

	String getDifficultyText(byte difficulty) {
		String[] texts = new String[] { "普通难度的敌人对您来说已经是小菜一碟了。赶快进入此难度继续和敌人爽快的战斗吧！",
				"超强难度敌人更加厉害，也有更大几率掉落稀有材料。赶快进入此难度用更高的技巧和敌人战斗吧！" };
		// difficulty must be 0 or 1, the indices of the two texts.
		return texts[difficulty];
	}

	void drawHeaderBar(int y) {
		graphics.setColor(0xD2914E);
		// Layering gives a 12 px mid-tone bar over a 14 px dark one, leaving a 2 px dark lower
		// edge, and a 1 px light line at y + 1.
		graphics.fillRect(13, y, 214, 14);
		graphics.setColor(0xE9B566);
		graphics.fillRect(13, y, 214, 12);
		graphics.setColor(0xFFEFBC);
		graphics.fillRect(13, y + 1, 214, 1);
	}

	void saveGameState() {
		// Record layout: the saveState.sentCounts bytes, then maxSends, then sentFlags as the last two bytes.
		// loadGameState reads it back in this same order.
		byte[] largeBuff = new byte[saveState.sentCounts.length + 2];
		for (int i = 0; i < saveState.sentCounts.length; i++) {
			largeBuff[i] = saveState.sentCounts[i];
		}
		// The last two bytes are written after the counts, so the record is always
		// sentCounts.length + 2 bytes long.
		largeBuff[largeBuff.length - 2] = saveState.maxSends;
		largeBuff[largeBuff.length - 1] = saveState.sentFlags;
		// 获取现有记录的数量
		if (store1.count() == 0) {
			// The first save adds the record; every later save overwrites record 1, the record
			// that loadGameState reads.
			store1.addRecord(largeBuff);
		} else {
			store1.setRecord(1, largeBuff);
		}
	}

	void loadGameState() {
		// Reads back in the saveGameState order, and expects record 1 to be at least
		// sentCounts.length + 2 bytes long.
		byte[] largeBuff = store1.readRecord(1);
		for (int i = 0; i < saveState.sentCounts.length; i++) {
			saveState.sentCounts[i] = largeBuff[i];
		}
		saveState.maxSends = largeBuff[largeBuff.length - 2];
		saveState.sentFlags = largeBuff[largeBuff.length - 1];
	}

	public void openUrl(String url) {
		try {
			// Whatever platformRequest returns, the app then exits; if it throws, the exception is
			// ignored and the app keeps running.
			if (midlet.platformRequest(url))
				exitApp();
			else
				exitApp();
		} catch (Exception e) {
		}
	}

	/** 在屏幕底部两角绘制图标 */
	void drawHud() {
		// Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, so the two icons sit in the
		// bottom corners of the 240×320 screen.
		graphics.drawImage(world.systemIcon, 0, 320, 36);
		graphics.drawImage(world.bagIcon, 240, 320, 40);
	}
}
