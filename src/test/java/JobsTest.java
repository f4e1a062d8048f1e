import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PImage;
import processing.event.MouseEvent;

/** One short test for each job of the sketch, numbered as in shared/jobs.md. */
class JobsTest {
	static final char CODED = (char) 0xFFFF;

	@TempDir
	Path dir;

	// Job 1: setup builds the world, audio, images, camera and menu, and loads level 0.
	@Test
	void startBuildsEverythingAndLoadsLevelZero() throws Exception {
		TestSketch s = TestSketch.start(dir);
		assertNotNull(s.box2d);
		assertEquals(3, s.musics.length);
		assertNotNull(s.vignette_img);
		assertTrue(s.mainMenu.active);
		assertEquals(0, s.currentLevel);
		assertEquals(2000, s.goal.x);
		assertEquals(400, s.player.x, 1);
	}

	// Job 2: hovering shows the pressed button, a click starts play, the black cover fades.
	@Test
	void mainMenuHoverClickAndCover() throws Exception {
		TestSketch s = TestSketch.start(dir);
		s.mouse(MouseEvent.MOVE, 100, 100, 0);
		s.frames(1);
		assertEquals(0xff3a9d4a, s.get(650, 440));
		s.mouse(MouseEvent.MOVE, 650, 440, 0);
		s.frames(1);
		assertEquals(0xff1f6b2c, s.get(650, 440));
		s.mouse(MouseEvent.PRESS, 650, 440, s.LEFT);
		s.frames(1);
		assertFalse(s.mainMenu.active);

		s.mainMenu.active = true;
		s.mainMenu.blackoutTransparency = 400;
		s.frames(10);
		assertEquals(380, s.mainMenu.blackoutTransparency);
	}

	// Job 3: LEFT/RIGHT walk on the floor, never past terminal speed; friction stops the player.
	@Test
	void walkLeftAndRight() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		float x0 = s.player.x;
		s.press(CODED, s.RIGHT);
		for (int i = 0; i < 40; i++) {
			s.frames(1);
			assertTrue(s.player.body.getLinearVelocity().x <= s.player.maxXVel + 0.01f);
		}
		assertTrue(s.player.x > x0 + 100);
		assertTrue(s.player.isOnGround);
		assertEquals(650, s.player.y, 2);
		s.release(CODED, s.RIGHT);
		s.frames(40);
		assertEquals(0, s.player.body.getLinearVelocity().x, 0.05);
		float x1 = s.player.x;
		s.press(CODED, s.LEFT);
		s.frames(20);
		assertTrue(s.player.x < x1 - 20);
		assertEquals(-1, s.player.direction);
	}

	// Job 4: UP from the ground jumps, and the player comes back down on the floor.
	@Test
	void jumpFromTheGround() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.tap(CODED, s.UP);
		s.frames(10);
		assertTrue(s.player.y < 650 - 40);
		assertFalse(s.player.isOnGround);
		s.frames(40);
		assertTrue(s.player.isOnGround);
		assertEquals(650, s.player.y, 2);
	}

	// Job 5: the player jumps up through a platform and lands on it; Cubby lands on one too.
	@Test
	void oneWayPlatforms() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.platform.add(s.new Platform(s.player.x, 680, 200));
		s.tap(CODED, s.UP);
		s.frames(50);
		assertTrue(s.player.isOnGround);
		assertEquals(680 - 6 - 60, s.player.y, 2);

		s.platform.add(s.new Platform(900, 600, 200));
		s.place(s.cubby, 900, 400);
		s.frames(40);
		assertEquals(600 - 6 - 35, s.cubby.y, 1);
	}

	// Job 6: DOWN by Cubby pauses the music, plays the hug, zooms in and holds the player;
	// afterwards Cubby follows the player again.
	@Test
	void hugCubby() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.tap(CODED, s.DOWN);
		s.frames(1);
		assertNotEquals(2, s.musics[1].state);
		assertEquals(2, s.hug_sfx.state);
		assertEquals(-200, s.camera.zTarget);
		assertSame(s.cubbyPlayerHug_img, s.player.currentImage);
		s.press(CODED, s.RIGHT);
		s.frames(100);
		assertEquals(400, s.player.x, 2);
		s.frames(61);
		assertEquals(2, s.musics[1].state);
		assertEquals(0, s.camera.zTarget);
		assertEquals(s.height / 2, s.camera.yTarget);
		assertNotSame(s.cubbyPlayerHug_img, s.player.currentImage);
		float cubbyX = s.cubby.x;
		s.frames(100);
		assertEquals(Cubby1_2_5.Cubby.FOLLOW_PLAYER, s.cubby.state);
		assertTrue(s.player.x > 600);
		assertTrue(s.cubby.x > cubbyX + 100);
	}

	// Job 7: SPACE throws the orange; Cubby fetches it and brings it back to the player.
	@Test
	void throwTheOrangeAndCubbyFetchesIt() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.tap(' ', ' ');
		assertEquals(Cubby1_2_5.Orange.FREE, s.orangeState());
		assertEquals(Cubby1_2_5.Cubby.FETCHING_OUT, s.cubby.state);
		int frames = 0;
		while (s.cubby.state != Cubby1_2_5.Cubby.FETCHING_IN && frames++ < 600) s.frames(1);
		assertEquals(Cubby1_2_5.Orange.WITH_CUBBY, s.orangeState());
		while (s.cubby.state != Cubby1_2_5.Cubby.FOLLOW_PLAYER && frames++ < 1200) s.frames(1);
		assertEquals(Cubby1_2_5.Orange.WITH_PLAYER, s.orangeState());
	}

	// Job 8: on level 1 Cubby keeps away, jumps ahead to 3800, and follows once the orange is taken.
	@Test
	void levelOneOrangeChase() throws Exception {
		TestSketch s = TestSketch.play(dir, 1);
		assertEquals(Cubby1_2_5.Cubby.AVOIDING_PLAYER, s.cubby.state);
		assertEquals(2800, s.orange.x, 1);
		s.place(s.player, s.cubby.x - 100, 650);
		s.frames(1);
		assertTrue(s.cubby.isRunningAwayFromPlayer);
		s.place(s.player, 1750, 650);
		s.frames(2);
		assertEquals(3800, s.cubby.x, 1);
		s.place(s.player, s.orange.x, s.orange.y);
		s.frames(40);
		assertTrue(s.didPlayerPickUpOrangeThisLevel);
		assertEquals(Cubby1_2_5.Cubby.FOLLOW_PLAYER, s.cubby.state);
	}

	// Job 9: the level 4 cut scene, from the mother's entry to her leaving past the player.
	@Test
	void levelFourEnding() throws Exception {
		TestSketch s = TestSketch.play(dir, 4);
		assertTrue(s.isCutScene);
		assertEquals(3000, s.cubbyMom.x, 1);
		int[] states = {6, 7, 8, 9, 10, 11};
		int frames = 0;
		boolean shook = false;
		for (int st : states) {
			while (s.cubby.state != st && frames++ < 5000) {
				s.frames(1);
				shook |= s.camera.framesLeftToCameraShake > 0;
			}
			assertEquals(st, s.cubby.state);
		}
		assertTrue(shook);
		assertEquals(Cubby1_2_5.CubbyMom.LEAVING, s.cubbyMom.state);
		while (s.isCutScene && frames++ < 5000) s.frames(1);
		assertFalse(s.isCutScene);
		assertTrue(s.cubbyMom.x < s.player.x);
	}

	// Job 10: on level 5 the cut scene walks the player toward the orange, then the menu returns.
	@Test
	void levelFiveEnding() throws Exception {
		TestSketch s = TestSketch.play(dir, 5);
		assertEquals(2000, s.orange.x, 1);
		s.place(s.player, 1400, 650);
		s.frames(1);
		assertTrue(s.isCutScene);
		int frames = 0;
		while (!s.mainMenu.active && frames++ < 1000) s.frames(1);
		assertTrue(s.mainMenu.active);
		assertTrue(s.player.x >= 2000 - 490);
		assertEquals(400, s.mainMenu.blackoutTransparency, 2);
		assertNotEquals(2, s.musics[0].state);
		s.mouse(MouseEvent.PRESS, 650, 440, s.LEFT);
		s.frames(1);
		s.mouse(MouseEvent.RELEASE, 650, 440, s.LEFT);
		s.frames(300);
		assertFalse(s.mainMenu.active);
		assertEquals(0, s.currentLevel);
	}

	// Job 11: walking past the goal fades out and loads the next level, which plays its music.
	@Test
	void levelsInTurn() throws Exception {
		TestSketch s = TestSketch.play(dir, 3);
		s.place(s.player, 2450, 650);
		s.frames(130);
		assertEquals(4, s.currentLevel);
		assertEquals(2, s.musics[2].state);
		assertNotEquals(2, s.musics[1].state);
		assertTrue(s.coverFadeTransparency > 200);
	}

	// Job 12: a level file's rows become the level's props.
	@Test
	void levelFileIsLoaded() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		Files.writeString(dir.resolve("data/levelData/3.xml"), "<XML>\n"
			+ "<boundary_0>900.0,740.0,3800.0,60.0,0.0</boundary_0><crate_0>600.0,500.0,64.0,64.0,false,5.0</crate_0>"
			+ "<platform_0>700.0,600.0,110.0</platform_0><start>300.0,650.0</start><goal>2000.0,650.0</goal></XML>\n");
		s.tap('3', '3');
		assertEquals(1, s.boundary.size());
		assertEquals(1, s.crate.size());
		assertEquals(1, s.platform.size());
		assertEquals(2000, s.goal.x);
		assertEquals(300, s.player.x, 1);
	}

	// Job 13: 0-5 load a level, ENTER reloads it, ALT+LEFT/RIGHT step through levels in edit mode.
	@Test
	void levelKeys() throws Exception {
		TestSketch s = TestSketch.play(dir, 3);
		assertEquals(3, s.currentLevel);
		s.place(s.player, 1000, 650);
		s.tap('\n', s.ENTER);
		assertEquals(400, s.player.x, 1);
		s.tap('E', 'E');
		s.press(CODED, 18);
		s.tap(CODED, s.LEFT);
		assertEquals(2, s.currentLevel);
		s.tap(CODED, s.RIGHT);
		s.tap(CODED, s.RIGHT);
		assertEquals(4, s.currentLevel);
		s.release(CODED, 18);
		s.tap('E', 'E');
		s.tap('2', '2');
		s.press(CODED, s.RIGHT);
		s.frames(20);
		assertTrue(s.player.x > 450);
	}

	// Job 14: P or ESC toggles pause, ESC does not quit, and P does not pause in edit mode.
	@Test
	void pause() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.tap('p', 'P');
		s.press(CODED, s.RIGHT);
		s.frames(20);
		assertEquals(400, s.player.x, 1);
		s.tap('p', 'P');
		s.tap((char) 27, 27);
		assertTrue(s.isPaused);
		assertFalse(s.exited);
		s.tap((char) 27, 27);
		s.frames(20);
		assertTrue(s.player.x > 450);
		s.tap((char) 9, 9);
		s.tap('p', 'P');
		assertFalse(s.isPaused);
	}

	// Job 15: the camera follows the player, zooms with z/a/q, scrolls on a right drag, c toggles following.
	@Test
	void camera() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.place(s.player, 1400, 650);
		s.frames(60);
		assertTrue(s.camera.x > 800);
		s.press('a', 'A');
		s.frames(1);
		assertEquals(800, s.camera.zTarget);
		s.release('a', 'A');
		s.mouse(MouseEvent.PRESS, 500, 300, s.RIGHT);
		s.mouse(MouseEvent.DRAG, 800, 300, s.RIGHT);
		float cx = s.camera.x;
		s.frames(5);
		assertFalse(s.camera.followPlayer);
		assertTrue(s.camera.x > cx + 20);
		s.mouse(MouseEvent.RELEASE, 800, 300, s.RIGHT);
		s.tap('c', 'C');
		assertTrue(s.camera.followPlayer);
		s.tap((char) 9, 9);
		s.tap('c', 'C');
		assertFalse(s.camera.followPlayer);
	}

	// Job 16: the editor adds, selects, drags, resizes, rotates and removes props.
	@Test
	void levelEditor() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.tap((char) 9, 9);
		assertTrue(s.editMode);
		s.tap('C', 'C');
		s.frames(1);
		Cubby1_2_5.Crate c = (Cubby1_2_5.Crate) s.crate.get(0);
		int sx = (int) (c.x - (s.camera.x - s.width / 2)), sy = (int) (c.y - (s.camera.y - s.height / 2));
		s.mouse(MouseEvent.PRESS, sx, sy, s.LEFT);
		s.frames(1);
		assertSame(c, s.propSelected);
		s.mouse(MouseEvent.DRAG, sx + 100, sy, s.LEFT);
		s.frames(2);
		s.mouse(MouseEvent.RELEASE, sx + 100, sy, s.LEFT);
		s.frames(1);
		assertEquals(sx + 100 + (s.camera.x - s.width / 2), c.x, 3);
		s.tap(']', ']');
		s.tap('=', '=');
		assertEquals(84, c.w);
		assertEquals(84, c.h);
		s.press((char) 127, 127);
		assertEquals(0, s.crate.size());
		assertNull(s.propSelected);
		s.tap('G', 'G');
		s.tap('T', 'T');
		assertEquals(2, s.boundary.size());
		assertEquals(1, s.platform.size());
		s.propSelected = (Cubby1_2_5.Prop) s.boundary.get(0);
		s.tap('o', 'O');
		s.tap('.', '.');
		assertSame(s.propSelected, s.boundary.get(1));
		s.frames(1);
		assertEquals(0.005f, s.propSelected.body.getAngle(), 1e-4);
	}

	// Job 17: ` or Ctrl+S saves the level, and loading puts a dragged crate and start back.
	@Test
	void saveAndReload() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.tap((char) 9, 9);
		s.tap('C', 'C');
		s.frames(1);
		Cubby1_2_5.Crate c = (Cubby1_2_5.Crate) s.crate.get(0);
		s.place(s.player, 800, 650);
		s.start.x = 700;
		s.tap('`', 192);
		String saved = Files.readString(dir.resolve("data/levelData/2.xml"));
		assertTrue(saved.contains("<crate_0>" + c.x + "," + c.y + ",64.0,64.0,false,5.0</crate_0>"));
		s.start.x = 650;
		s.press(CODED, 17);
		s.tap((char) 19, 83);
		s.tap('\n', s.ENTER);
		s.frames(1);
		assertEquals(c.x, ((Cubby1_2_5.Crate) s.crate.get(0)).x, 0.01);
		assertEquals(650, s.player.x, 1);
		s.tap((char) 27, 27);
		s.tap('C', 'C');
		s.tap('`', 192);
		saved = Files.readString(dir.resolve("data/levelData/2.xml"));
		assertTrue(saved.contains("<crate_1>" + s.camera.x + "," + (float) (s.height / 2) + ",64.0"));
	}

	// Job 18: a middle click puts the player at the cursor.
	@Test
	void middleClickPlacesThePlayer() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.mouse(MouseEvent.PRESS, 800, 300, s.CENTER);
		float x = 800 + s.camera.x - s.width / 2, y = 300 + s.camera.y - s.height / 2;
		s.frames(1);
		assertEquals(x, s.box2d.getBodyPixelCoord(s.player.body).x * s.WS, 1);
		assertEquals(y, s.box2d.getBodyPixelCoord(s.player.body).y * s.WS, 1);
	}

	// Job 19: background layers and foreground images from the level file, and the vignette.
	@Test
	void levelArt() throws Exception {
		Files.createDirectories(dir.resolve("data/images/backgrounds"));
		Files.createDirectories(dir.resolve("data/images/foreground"));
		TestSketch s = TestSketch.play(dir, 2);
		PImage red = s.createImage(50, 50, s.RGB);
		red.loadPixels();
		java.util.Arrays.fill(red.pixels, 0xffff0000);
		red.updatePixels();
		red.save(dir.resolve("data/images/foreground/f.png").toString());
		red.save(dir.resolve("data/images/backgrounds/b.png").toString());
		Files.writeString(dir.resolve("data/levelData/3.xml"), "<XML>\n"
			+ "<background_0>b.png,1.0,0.0,3.0,0.0</background_0><boundary_0>900.0,740.0,3800.0,60.0,0.0</boundary_0>"
			+ "<foreground_0>100.0,100.0,40.0,40.0,f.png,0.5,0.0,0.0,0.0,255.0,255.0</foreground_0>"
			+ "<start>400.0,650.0</start><goal>2400.0,650.0</goal></XML>\n");
		s.tap('3', '3');
		assertEquals(1, s.backgrounds.size());
		assertEquals(1, s.foreground.size());
		s.frames(100);
		Cubby1_2_5.BackgroundLayer bg = (Cubby1_2_5.BackgroundLayer) s.backgrounds.get(0);
		assertTrue(bg._xPos >= 0 && bg._xPos < 50);
		int fx = (int) (100 + s.camera.x * 0.5f);
		int c = s.get(fx, 100);
		assertTrue(s.red(c) > 250 && s.green(c) < 5, Integer.toHexString(c));
	}
}
