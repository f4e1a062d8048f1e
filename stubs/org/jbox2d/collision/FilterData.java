// Stand-in for JBox2D 2.0's FilterData, which no registry serves. Two shapes touch only
// when each one's category is in the other's mask.
package org.jbox2d.collision;

public class FilterData {
	public int categoryBits = 1;
	public int maskBits = 0xFFFF;
}
