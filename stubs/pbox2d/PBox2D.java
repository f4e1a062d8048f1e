// Stand-in for the PBox2D library, which no registry serves. It keeps a dyn4j world and
// converts between the sketch's pixels and world units: 10 pixels to one unit, the origin
// at the sketch's centre, world y pointing up. step() advances one frame of 1/60 s.
package pbox2d;

import org.dyn4j.world.World;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;

import processing.core.PApplet;

public class PBox2D {
	static final float PIXELS_PER_UNIT = 10;

	PApplet parent;
	World<org.dyn4j.dynamics.Body> world;

	public PBox2D(PApplet parent) {
		this.parent = parent;
	}

	public void createWorld() {
		world = new World<org.dyn4j.dynamics.Body>();
	}

	public void setGravity(float x, float y) {
		world.setGravity(x, y);
	}

	public void step() {
		world.step(1, 1 / 60.0);
	}

	public Body createBody(BodyDef def) {
		Body b = new Body();
		b.body.setMass(org.dyn4j.geometry.MassType.INFINITE);
		b.body.getTransform().setTranslation(def.position.x, def.position.y);
		world.addBody(b.body);
		return b;
	}

	public void destroyBody(Body b) {
		world.removeBody(b.body);
	}

	public float scalarPixelsToWorld(float v) {
		return v / PIXELS_PER_UNIT;
	}

	public Vec2 coordPixelsToWorld(Vec2 p) {
		return new Vec2((p.x - parent.width / 2f) / PIXELS_PER_UNIT, (parent.height / 2f - p.y) / PIXELS_PER_UNIT);
	}

	public Vec2 getBodyPixelCoord(Body b) {
		Vec2 w = b.getPosition();
		return new Vec2(w.x * PIXELS_PER_UNIT + parent.width / 2f, parent.height / 2f - w.y * PIXELS_PER_UNIT);
	}
}
