// Stand-in for JBox2D 2.0's PolygonDef, which no registry serves: here only a box around
// the body's origin, in world units.
package org.jbox2d.collision.shapes;

import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;

public class PolygonDef extends ShapeDef {
	float halfWidth;
	float halfHeight;

	public void setAsBox(float halfWidth, float halfHeight) {
		this.halfWidth = halfWidth;
		this.halfHeight = halfHeight;
	}

	public Convex toConvex() {
		return Geometry.createRectangle(halfWidth * 2, halfHeight * 2);
	}
}
