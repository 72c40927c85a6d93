/*
 * Polls the microphone level through a MediaRecorder that records to /dev/null and passes the
 * level to native code. start configures and prepares the recorder on a background task and waits
 * two seconds. It then starts the recorder unless stop released it meanwhile; both sides lock on
 * the meter for that check. Polling then repeats every 50 ms on the handler's thread until stop
 * clears isRunning.
 */
package com.dalsavel.android;

import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;

public class SoundMeter{

    private static final String TAG = "DalsavelSoundMeter";

    private MediaRecorder mRecorder = null;
    private DalsavelActivity activity;
    private Handler handler;
    private boolean isRunning;

    private static final int delay = 50;

    SoundMeter(DalsavelActivity activity) {
        this.activity = activity;
        // The Handler binds to the constructing thread's looper, so the meter must be built on a
        // looper thread and the polls run there.
        handler = new Handler();
    }

    /**
     * getMaxAmplitude reports the peak since its previous call, so each poll sees only the last
     * interval.
     */
    public double getAmplitude() {
        if (mRecorder != null)
            return mRecorder.getMaxAmplitude();
        else
            return 0;

    }

    public void start() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            final MediaRecorder recorder = mRecorder;

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                    // Writing to /dev/null keeps the level readings while the audio itself is
                    // discarded.
                    recorder.setOutputFile("/dev/null");

                    try {
                        recorder.prepare();

                        Thread.sleep(2000);

                        // A stop() during the wait has released this recorder: it is not started.
                        synchronized (SoundMeter.this) {
                            if (recorder != mRecorder)
                                return null;
                            recorder.start();
                        }

                    } catch (IOException e) {
                        // Without a prepared recorder there is nothing to poll.
                        e.printStackTrace();
                        return null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    updateMic();

                    isRunning = true;
                    return null;
                }
            }.execute();
        } else
            isRunning = true;
    }

    /**
     * stop() throws if the recorder never started; the exception is caught and the recorder is
     * still released and dropped.
     */
    public synchronized void stop() {
        isRunning = false;
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mRecorder.release();
            }

            mRecorder = null;
        }
    }

    public void updateMic() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isRunning) return;
                // The peak is divided by 100 and taken as a natural log: a peak of 1000 gives ln
                // 10, about 2.30, and a peak of 0 gives negative infinity.
                double amp = getAmplitude() / 100;
                double db = Math.log(amp);
                activity.native_update_mic_amplitude((float) db);
                // Reposting from inside the run keeps one chain of polls about 20 times a second;
                // once isRunning is false the chain ends.
                updateMic();
            }
        }, delay);
    }
}
