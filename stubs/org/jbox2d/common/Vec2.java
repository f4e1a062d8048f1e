// Stand-in for JBox2D 2.0's Vec2, which no registry serves: a plain 2D vector.
// Only the members that the sketch calls.
package org.jbox2d.common;

public class Vec2 {
	public float x;
	public float y;

	public Vec2() {}

	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vec2 set(Vec2 v) {
		x = v.x;
		y = v.y;
		return this;
	}
}
