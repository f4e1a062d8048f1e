// Stand-in for the Ess library's AudioChannel, which no registry serves. It reads no file
// and plays nothing; it only keeps the channel's state, 2 while playing.
package krister.Ess;

public class AudioChannel {
	public static final int STOPPED = 0;
	public static final int PAUSED = 1;
	public static final int PLAYING = 2;

	public int state = STOPPED;

	public AudioChannel(String file) {}

	public void play() {
		state = PLAYING;
	}

	public void play(int loops) {
		play();
	}

	public void pause() {
		if (state == PLAYING) state = PAUSED;
	}

	public void resume() {
		if (state == PAUSED) state = PLAYING;
	}

	public void stop() {
		state = STOPPED;
	}
}
