/*
 * Runs on the UI thread every third loop pass and stores native load reading 2 as the CPU view's
 * offset.
 */
package eu.draveto.sounds;

class CpuLoadUpdater implements Runnable {
    final RecordingLoop loop;

    CpuLoadUpdater(RecordingLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        loop.sounds.cpuLoadView.loadOffset = loop.sounds.jniCpuLoad(2);
    }
}
