import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.jbox2d.common.Vec2;

import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * The sketch as its own setup() joins it, with JAVA2D in place of P3D so that no OpenGL is
 * needed, driven frame by frame on the test's thread. sketchPath is a copy of data/, so a
 * save never touches the shipped levels.
 */
public class TestSketch extends Cubby1_2_5 {
	boolean exited;
	int hugEnds;

	public void size(int w, int h, String renderer) {
		super.size(w, h, JAVA2D);
	}

	protected void exitActual() {
		exited = true;
	}

	public void onHugEnd() {
		hugEnds++;
		super.onHugEnd();
	}

	static TestSketch start(Path dir) throws Exception {
		Path data = Paths.get("data");
		try (Stream<Path> files = Files.walk(data)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = dir.resolve("data").resolve(data.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		TestSketch s = new TestSketch();
		s.sketchPath = dir.toString();
		s.g = s.makeGraphics(1024, 740, JAVA2D, null, true);
		s.width = 1024;
		s.height = 740;
		s.looping = true;
		s.handleDraw();
		return s;
	}

	/** Starts the sketch, clicks the menu's start button and loads the given level. */
	static TestSketch play(Path dir, int level) throws Exception {
		TestSketch s = start(dir);
		s.mouse(MouseEvent.PRESS, 650, 440, LEFT);
		s.frames(1);
		s.mouse(MouseEvent.RELEASE, 650, 440, LEFT);
		if (level != 0) s.tap((char) ('0' + level), '0' + level);
		s.frames(2);
		return s;
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) handleDraw();
	}

	void key(int action, char k, int code) {
		handleKeyEvent(new KeyEvent(null, millis(), action, 0, k, code));
	}

	void press(char k, int code) {
		key(KeyEvent.PRESS, k, code);
	}

	void release(char k, int code) {
		key(KeyEvent.RELEASE, k, code);
	}

	void tap(char k, int code) {
		press(k, code);
		release(k, code);
	}

	void mouse(int action, int x, int y, int button) {
		handleMouseEvent(new MouseEvent(null, millis(), action, 0, x, y, button, 1));
	}

	/** Orange.state is private to the sketch; the tests read it by reflection. */
	int orangeState() throws Exception {
		java.lang.reflect.Field f = Orange.class.getDeclaredField("state");
		f.setAccessible(true);
		return f.getInt(orange);
	}

	/** Puts a body at a pixel position, as the sketch itself does with setXForm. */
	void place(Cubby1_2_5.PhysicsObject o, float x, float y) {
		o.body.setXForm(box2d.coordPixelsToWorld(new Vec2(x / WS, y / WS)), 0);
		o.body.setLinearVelocity(new Vec2(0, 0));
		o.x = x;
		o.y = y;
	}
}
