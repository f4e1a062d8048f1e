import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
	static final char CODED = (char) 0xFFFF;

	@TempDir
	Path dir;

	void assertEmptyLevel(TestSketch s, int level) {
		assertEquals(level, s.currentLevel);
		assertEquals(800, s.goal.x);
		assertEquals(1, s.boundary.size());
		assertEquals(2048, ((Cubby1_2_5.Boundary) s.boundary.get(0)).w);
		assertEquals(400, s.player.x, 1);
	}

	// Job 12: a missing file, a short row and a level without a start each give the empty level.
	@Test
	void badLevelFilesGiveTheEmptyLevel() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.loadLevel(9);
		assertEmptyLevel(s, 9);
		Files.writeString(dir.resolve("data/levelData/7.xml"),
			"<XML>\n<boundary_0>900.0,740.0</boundary_0><start>400.0,650.0</start><goal>2000.0,650.0</goal></XML>\n");
		s.loadLevel(7);
		assertEmptyLevel(s, 7);
		Files.writeString(dir.resolve("data/levelData/8.xml"),
			"<XML>\n<boundary_0>900.0,740.0,3800.0,60.0,0.0</boundary_0><goal>2000.0,650.0</goal></XML>\n");
		s.loadLevel(8);
		assertEmptyLevel(s, 8);
	}

	// Job 11: each level plays its own track (0 on levels 0, 1 and 5, 1 on 2-3, 2 on 4) and only that one.
	@Test
	void eachLevelPlaysOnlyItsTrack() throws Exception {
		TestSketch s = TestSketch.play(dir, 0);
		int[] tracks = {0, 0, 1, 1, 2, 0};
		for (int level : new int[] {2, 4, 5, 3, 1, 0}) {
			s.tap((char) ('0' + level), '0' + level);
			for (int t = 0; t < 3; t++) assertEquals(t == tracks[level], s.musics[t].state == 2, "level " + level);
		}
	}

	// Job 5: standing on a platform latches it; walking off its end clears the latch and the player falls.
	@Test
	void walkingOffAPlatformFalls() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		Cubby1_2_5.Platform p = s.new Platform(400, 680, 200);
		s.platform.add(p);
		s.place(s.player, 400, 560);
		s.frames(20);
		assertTrue(p.belowPlayer);
		assertEquals(614, s.player.y, 1);
		s.press(CODED, s.RIGHT);
		s.frames(60);
		assertFalse(p.belowPlayer);
		assertEquals(650, s.player.y, 2);
	}

	float riseAfter(TestSketch s, int framesBeforeUp, int framesAfter) {
		s.frames(framesBeforeUp);
		s.tap(CODED, s.UP);
		float maxVy = -100;
		for (int i = 0; i < framesAfter; i++) {
			s.frames(1);
			maxVy = Math.max(maxVy, s.player.body.getLinearVelocity().y);
		}
		return maxVy;
	}

	// Job 4: UP works for 6 frames after leaving the ground, and a press up to 14 frames before landing fires on landing.
	@Test
	void coyoteFramesAndJumpBuffer() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.place(s.player, 400, 300);
		s.frames(3);
		s.tap(CODED, s.UP);
		assertEquals(s.player.jumpForce, s.player.body.getLinearVelocity().y, 0.01);
		s.frames(80);
		s.place(s.player, 400, 300);
		s.frames(8);
		s.tap(CODED, s.UP);
		assertTrue(s.player.body.getLinearVelocity().y < 0);

		s.frames(80);
		s.place(s.player, 400, 560);
		assertTrue(riseAfter(s, 12, 20) > 5);
		s.frames(80);
		s.place(s.player, 400, 300);
		assertTrue(riseAfter(s, 10, 60) <= 0);
	}

	// Job 6: the hug counter calls onHugEnd once and then rests at -1.
	@Test
	void hugEndsOnce() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.tap(CODED, s.DOWN);
		s.frames(300);
		assertEquals(1, s.hugEnds);
		assertEquals(-1, s.player.framesUntilHugComplete);
		assertEquals(-1, s.player.framesUntilControllable);
	}

	// Job 11: the fade out reaches 255 and loads the next level; on level 0 it takes 255 frames.
	@Test
	void fadeOutLoadsTheNextLevelAt255() throws Exception {
		TestSketch s = TestSketch.play(dir, 0);
		s.place(s.player, 2050, 650);
		s.frames(254);
		assertEquals(0, s.currentLevel);
		assertTrue(s.isLevelTransitioningOut);
		s.frames(1);
		assertEquals(1, s.currentLevel);
		assertFalse(s.isLevelTransitioningOut);
	}

	// Job 7: Cubby leaps with the orange's throw velocity on the 10th frame after the throw.
	@Test
	void cubbyLeapsOnTheTenthFrame() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.tap(' ', ' ');
		assertEquals(8, s.cubby.orangeJumpVel.x, 0.01);
		assertEquals(11, s.cubby.orangeJumpVel.y, 0.01);
		s.frames(9);
		assertNotEquals(11, s.cubby.body.getLinearVelocity().y, 0.5);
		s.frames(1);
		assertEquals(8, s.cubby.body.getLinearVelocity().x, 0.01);
		assertEquals(11, s.cubby.body.getLinearVelocity().y, 0.01);
	}

	// Job 7: the player can catch a thrown orange only once it has flown 30 frames.
	@Test
	void playerCatchesTheOrangeAfter30Frames() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.tap(' ', ' ');
		s.cubby.framesUntilJumpAfterOrange = 1000;
		while (s.orangeState() == Cubby1_2_5.Orange.FREE && s.orange.framesSinceThrown < 100) {
			s.place(s.player, s.orange.x, s.orange.y);
			s.frames(1);
		}
		assertEquals(Cubby1_2_5.Orange.WITH_PLAYER, s.orangeState());
		assertEquals(31, s.orange.framesSinceThrown);
		assertEquals(Cubby1_2_5.Cubby.FOLLOW_PLAYER, s.cubby.state);
	}

	// Job 15: the camera holds still while its target stays within the dead zone, then eases toward its edge.
	@Test
	void cameraDeadZone() throws Exception {
		TestSketch s = TestSketch.play(dir, 2);
		s.camera.followCubby = false;
		s.frames(100);
		float x0 = s.camera.x;
		s.place(s.player, s.player.x + 50, 650);
		s.frames(30);
		assertEquals(x0, s.camera.x, 0.01);
		s.place(s.player, s.player.x + 150, 650);
		s.frames(200);
		assertEquals(s.player.x - s.camera.centerSpace, s.camera.x, 1);
	}

	// Job 9: the mother waits only once near Cubby, and shakes and stomps once per landing.
	@Test
	void motherStopsNearCubbyAndStompsOnLandings() throws Exception {
		TestSketch s = TestSketch.play(dir, 4);
		int shakes = 0, frames = 0;
		while (s.cubbyMom.state == Cubby1_2_5.CubbyMom.ENTERING && frames++ < 2000) {
			s.frames(1);
			if (s.camera.framesLeftToCameraShake == 4) shakes++;
		}
		assertEquals(Cubby1_2_5.CubbyMom.WAITING, s.cubbyMom.state);
		assertTrue(Math.abs(s.cubby.x - s.cubbyMom.x) <= 700);
		assertTrue(shakes > 2);
		assertEquals(2, s.cubbyMom.stomp_sfx.state);
		s.frames(10);
		for (int i = 0; i < 50; i++) {
			s.frames(1);
			assertTrue(s.camera.framesLeftToCameraShake < 0);
		}
	}
}
