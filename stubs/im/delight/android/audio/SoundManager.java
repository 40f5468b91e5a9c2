// Stand-in for im.delight.android.audio's SoundManager (stubs/: no registry here serves that library), a small replacement over SoundPool.
package im.delight.android.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

public class SoundManager {
	private final Context context;
	private final int maxStreams;
	private final Map<Integer, Integer> soundIds = new HashMap<>();
	private SoundPool pool;

	public SoundManager(Context context, int maxStreams) {
		this.context = context;
		this.maxStreams = maxStreams;
	}

	public synchronized void start() {
		if (pool == null) {
			pool = new SoundPool.Builder()
					.setMaxStreams(maxStreams)
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_GAME)
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.build())
					.build();
		}
	}

	/** Loads a raw resource into the pool; does nothing before start() or after cancel(). */
	public synchronized void load(int rawResId) {
		if (pool != null) {
			soundIds.put(rawResId, pool.load(context, rawResId, 1));
		}
	}

	/** Plays a loaded resource at the volume on both sides, looping repeat times (-1 forever); an unknown one is ignored. */
	public synchronized void play(int rawResId, float volume, int repeat) {
		Integer soundId = soundIds.get(rawResId);
		if (pool != null && soundId != null) {
			pool.play(soundId, volume, volume, 1, repeat, 1f);
		}
	}

	/** Releases the pool and forgets the loaded sounds. */
	public synchronized void cancel() {
		if (pool != null) {
			pool.release();
			pool = null;
		}
		soundIds.clear();
	}
}
