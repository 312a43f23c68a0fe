/*
 * Records microphone audio to a temp file as AAC in an MPEG-4 container and, while recording,
 * polls the recorder's peak amplitude onto an Rx stream. startRecording creates the file,
 * configures and starts the MediaRecorder, then schedules an AmplitudePoller on a one-thread
 * scheduler. stopRecording cancels polling and returns the file's Uri; on failure it deletes the
 * file and returns null. release frees the MediaRecorder and shuts the scheduler down. The poller,
 * stopRecording and release all lock this instance, so the recorder field does not change while
 * the poller reads it.
 */
package com.prividor.android.voice;

import android.media.MediaRecorder;
import android.net.Uri;

import app.core.AppLogger;

import com.prividor.android.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

class AudioRecorder
{
    public static final String TAG = "d";

    private MediaRecorder                   recorder;
    private File                            outputFile;
    private Emitter<Integer>                amplitudeEmitter;
    private Future<?>                       pollTask;
    private ScheduledExecutorService        scheduler;

    public AudioRecorder()
    {
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    private Future<?> schedulePolling()
    {
        // release calls shutdownNow and a shut-down executor can't be restarted, so a recording
        // after release gets a fresh one-thread pool.
        if (this.scheduler.isShutdown()) this.scheduler = Executors.newScheduledThreadPool(1);
        // No initial delay, then one reading every 100 ms, about ten samples a second.
        return this.scheduler.scheduleAtFixedRate(new AmplitudePoller(), 0L, 100L, TimeUnit.MILLISECONDS);
    }

    synchronized Uri stopRecording()
    {
        // cancel(false) does not interrupt a poll in progress. The monitor held here keeps a poll
        // from running at the same moment anyway.
        if (pollTask != null) pollTask.cancel(false);
        try
        {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when it is stopped right after start. The catch removes the partial file and
            // resets the recorder so it can be configured again.
            recorder.stop();
        }
        catch (Exception e)
        {
            if (this.outputFile != null)
            {
                this.outputFile.delete();
                this.outputFile = null;
            }
            if (this.recorder != null) this.recorder.reset();
            return null;
        }

        if (outputFile == null) return null;
        return Uri.fromFile(outputFile);
    }

    public synchronized void release()
    {
        if (this.recorder != null)
        {
            this.recorder.release();
            this.recorder = null;
        }
        this.scheduler.shutdownNow();
    }

    boolean startRecording()
    {
        try
        {
            this.outputFile = VoiceAudioFiles.createTempAudioFile();
        }
        catch (IOException e)
        {
            AppLogger.logResourceError(TAG, R.string.audioRecording_error_setting_up_recording, e);
            return false;
        }

        // The recorder is reused across recordings and only recreated after release has nulled it.
        if (this.recorder == null) this.recorder = new MediaRecorder();

        // MediaRecorder needs the source, then the output format, then the file and encoder
        // settings, all before prepare; another order throws IllegalStateException.
        this.recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.recorder.setOutputFile(outputFile.getPath());
        this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 128 kbps AAC at 44.1 kHz.
        this.recorder.setAudioEncodingBitRate(128000);
        this.recorder.setAudioSamplingRate(44100);

        try
        {
            this.recorder.prepare();
        }
        catch (IOException e)
        {
            AppLogger.logResourceError(TAG, R.string.audioRecording_error_setting_up_recording, e);
            // reset returns the recorder to its idle state so the next startRecording can
            // configure it from scratch.
            this.recorder.reset();
            this.outputFile.delete();
            this.outputFile = null;
            return false;
        }

        this.recorder.start();

        pollTask = schedulePolling();

        return true;
    }

    Observable<Integer> amplitudes()
    {
        return Observable.create(new Action1<Emitter<Integer>>()
        {
            @Override
            public void call(Emitter<Integer> integerEmitter)
            {
                // Each subscription replaces the stored emitter; the poller pushes readings only
                // to the latest one.
                amplitudeEmitter = integerEmitter;
            }
        }, Emitter.BackpressureMode.LATEST);
    }

    private class AmplitudePoller implements Runnable
    {
        @Override
        public void run()
        {
            synchronized (AudioRecorder.this)
            {
                // After release the recorder is null, so the poll cancels its own task instead of
                // reading.
                if (recorder == null)
                {
                    pollTask.cancel(true);
                    return;
                }

                if (amplitudeEmitter != null) amplitudeEmitter.onNext(recorder.getMaxAmplitude());
            }
        }
    }
}
