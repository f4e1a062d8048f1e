// Stand-in for JBox2D 2.0's CircleDef, which no registry serves: a circle around the
// body's origin, in world units.
package org.jbox2d.collision.shapes;

import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;

public class CircleDef extends ShapeDef {
	public float radius;

	public Convex toConvex() {
		return Geometry.createCircle(radius);
	}
}
