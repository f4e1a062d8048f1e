// Stand-in for the Ess audio library, which no registry serves. There is no sound device
// here: starting and stopping the engine does nothing.
package krister.Ess;

import processing.core.PApplet;

public class Ess {
	public static void start(PApplet parent) {}

	public static void stop() {}
}
