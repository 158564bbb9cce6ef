/*
 * Maps a count of new samples to an FFT thread count and keeps the last answer; benchmarkFft
 * shifts it into bits 12 and up of the jniFFT flags.
 */
package eu.draveto.sounds;

/**
 * Picks the FFT thread count for each loop: Prefs.maxThreads when set, otherwise one thread per
 * 16384 new samples. The answer is always between 1 and the core count.
 */
class LatencyTuner {
	int threadsInUse = 1;

	int threadCount(int samples) {
		int threads = Prefs.maxThreads > 0 ? Prefs.maxThreads : samples / 16384;
		threadsInUse = Math.max(1, Math.min(threads, Sounds.getCoreCount()));
		return threadsInUse;
	}

	int getThreadsInUse() {
		return threadsInUse;
	}
}
