// Stand-in for JBox2D 2.0's ShapeDef, which no registry serves: what every shape shares.
// Body.createShape turns it into a dyn4j fixture.
package org.jbox2d.collision.shapes;

import org.dyn4j.geometry.Convex;
import org.jbox2d.collision.FilterData;

public abstract class ShapeDef {
	public float density;
	public float friction = 0.2f;
	public float restitution;
	public FilterData filter = new FilterData();

	public abstract Convex toConvex();
}
