// Stand-in for JBox2D 2.0's Body, which no registry serves. It hands the simulation on
// to a dyn4j body; positions, velocities and sizes are in world units, y pointing up.
// A body is static until setMassFromShapes gives it mass from shapes of density above 0.
package org.jbox2d.dynamics;

import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.jbox2d.collision.shapes.ShapeDef;
import org.jbox2d.common.Vec2;

public class Body {
	public final org.dyn4j.dynamics.Body body = new org.dyn4j.dynamics.Body();
	boolean hasDensity;

	public void createShape(ShapeDef def) {
		BodyFixture fixture = body.addFixture(def.toConvex());
		if (def.density > 0) {
			fixture.setDensity(def.density);
			hasDensity = true;
		}
		fixture.setFriction(def.friction);
		fixture.setRestitution(def.restitution);
		fixture.setFilter(new CategoryFilter(def.filter.categoryBits, def.filter.maskBits));
	}

	public void setMassFromShapes() {
		body.setMass(hasDensity ? MassType.NORMAL : MassType.INFINITE);
	}

	public float getMass() {
		return (float) body.getMass().getMass();
	}

	public void setXForm(Vec2 position, float angle) {
		body.getTransform().setTranslation(position.x, position.y);
		body.getTransform().setRotation(angle);
	}

	public Vec2 getPosition() {
		Vector2 p = body.getTransform().getTranslation();
		return new Vec2((float) p.x, (float) p.y);
	}

	public float getAngle() {
		return (float) body.getTransform().getRotationAngle();
	}

	public void setLinearVelocity(Vec2 v) {
		body.setLinearVelocity(v.x, v.y);
	}

	public Vec2 getLinearVelocity() {
		Vector2 v = body.getLinearVelocity();
		return new Vec2((float) v.x, (float) v.y);
	}

	public void setAngularVelocity(float w) {
		body.setAngularVelocity(w);
	}

	public void setLinearDamping(float d) {
		body.setLinearDamping(d);
	}

	public void setAngularDamping(float d) {
		body.setAngularDamping(d);
	}

	public void allowSleeping(boolean flag) {
		body.setAtRestDetectionEnabled(flag);
	}
}
