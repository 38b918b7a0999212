/*
 * Checks that AudioCaptureUtility keeps exactly the bytes its reads return. The microphone hands
 * out 3000 bytes in 100-byte reads, then blocks until recording stops. The recorded utterance must
 * then be 44 bytes longer than the 3000 that were read.
 */
package com.pribeno.android.service.audio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureUtilityTest {

    private static final int TAKE = 3000;

    /** Short reads are kept as read, and the take is whole once stopRecording returns. */
    @Test
    public void recordingHoldsExactlyWhatWasRead() throws Exception {
        AtomicInteger given = new AtomicInteger();
        // The microphone gives 100 bytes a read, then waits as a blocking read does until the stop.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Past 3000 bytes, each read spins until stopRecording takes the record out of the
                // recording state, then returns 0 bytes.
                if (given.get() >= TAKE) {
                    while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        Thread.yield();
                    }
                    return 0;
                }
                Arrays.fill(data, offset, offset + 100, (byte) 7);
                given.addAndGet(100);
                return 100;
            }
        });
        // onForcedStop is overridden to do nothing, so a forced stop has no effect in this test.
        AudioCaptureUtility capture = new AudioCaptureUtility(Robolectric.setupActivity(Activity.class)) {
            @Override
            protected void onForcedStop() {
            }
        };
        capture.startRecording();
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s until all 3000 bytes were given out, so stopRecording comes only
        // after the last read.
        while (given.get() < TAKE && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        capture.stopRecording();
        assertEquals(44 + TAKE, capture.getRecordedUtterance().length);
    }
}
