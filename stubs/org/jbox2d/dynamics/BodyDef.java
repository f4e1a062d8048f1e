// Stand-in for JBox2D 2.0's BodyDef, which no registry serves: where a new body starts.
package org.jbox2d.dynamics;

import org.jbox2d.common.Vec2;

public class BodyDef {
	public Vec2 position = new Vec2();
}
