/*
 * Runs voice enrolment, verification and reset through their screens while a microphone installed
 * before each test plays synthetic 8 kHz takes. say() hands a take to the shared fields take, pos
 * and heard, and presses record. It waits until hear() has given out the whole take, then presses
 * stop and waits for the screen again. The tests check mic icons, error texts, the stored phrase
 * and the screen's result. That result must carry the same key that createAccount decrypts from
 * the new account's vbEncryptedKey.
 */
package com.pribeno.android.service.activity;

import static com.pribeno.android.VaultSteps.dialog;
import static com.pribeno.android.VaultSteps.readUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioRecord;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkCipher;
import com.pribeno.android.service.R;
import com.pribeno.android.service.data.UserAccountHelper;
import com.pribeno.android.view.NavDrawerItemHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

/**
 * The voice part of a key: enrol, verify and reset against the service stand-in, with the
 * microphone (Robolectric's AudioRecord) fed with takes made here.
 */
public class VoiceKeyActivityTest extends AppTestBase {

    /**
     * PWD and SALT go with every intent, and createAccount also uses them to decrypt the account's
     * key, so the two must match what the app was given.
     */
    private static final String PWD = "sync-password";
    private static final byte[] SALT = {3, 1, 4, 1, 5, 9, 2, 6};
    /**
     * Every take from voice() and noise() has this length. A take cut to 2400 samples (0.3 s) is
     * expected to fail on utterance duration.
     */
    private static final int TAKE = 16000;   // 2 s at 8 kHz

    /**
     * Shared between the test thread, which sets them in say(), and whichever thread reads the
     * AudioRecord and so calls hear(). Volatile makes each write visible across the two.
     */
    private volatile short[] take;
    private volatile int pos;
    private volatile boolean heard;

    @Before
    public void setUpMicrophone() {
        // Every AudioRecord created during a test reads its bytes through hear(). The provider is
        // installed before each test, so every test starts with it in place.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return hear(record, data, offset, size);
            }
        });
    }

    /**
     * The microphone: gives the take, the rest of a buffer as silence, then waits as a blocking
     * read does until the recording stops.
     */
    private int hear(AudioRecord record, byte[] data, int offset, int size) {
        // Once the take is spent, heard tells say() to press stop. The loop then sleeps in 5 ms
        // steps while the record is still recording, for at most 20 s, and returns 0 bytes.
        if (pos >= take.length) {
            heard = true;
            long end = System.currentTimeMillis() + 20000;
            while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && System.currentTimeMillis() < end) {
                sleep();
            }
            return 0;
        }
        // size counts bytes and samples are 16-bit, so at most size/2 samples fit. For example,
        // size 640 with 16000 samples left gives n = 320. With 100 samples left it gives n = 100,
        // followed by 440 zero bytes.
        int n = Math.min(size / 2, take.length - pos);
        // Zeroing the whole range first turns the tail after a short last chunk into silence,
        // while the read still reports size bytes.
        Arrays.fill(data, offset, offset + size, (byte) 0);
        // Writes the samples into the caller's byte range as little-endian 16-bit PCM.
        ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(take, pos, n);
        pos += n;
        return size;
    }

    @Test
    public void fetchEnrolsAVoiceNotYetEnrolled() throws Exception {
        String key = createAccount();
        Activity voiceKey = stage.start(voiceKeyIntent(new Intent(app(), VoiceKeyActivity.class)));

        // Verification says not enrolled: the phrase is chosen first and stored here and there.
        String phrase = pickPhrase();
        // By the time the enrolment screen is up, the chosen phrase must already be in the stored
        // user status and in readUser(), and shown on screen.
        VoiceEnrolActivity enrol = enrolScreen();
        assertEquals(phrase, UserAccountHelper.retrieveUserStatus(app()).getVbPhraseText());
        assertEquals(phrase, readUser().getVbPhraseText());
        assertTrue(AndroidStage.shows(enrol, phrase));
        dialog(stage).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The first good take marks mic 1 processed and leaves mic 2 waiting.
        say(enrol, R.id.buttonEnrolRecord, voice(140, 1));
        assertEquals(R.drawable.mvk_mic_processed, mic(enrol, R.id.enrolMic1));
        assertEquals(R.drawable.mvk_mic, mic(enrol, R.id.enrolMic2));

        // An all-zero take fails on mic 2 with the no-speech reason; the next good take retries
        // mic 2.
        say(enrol, R.id.buttonEnrolRecord, new short[TAKE]);
        assertEquals(R.drawable.mvk_mic_failed, mic(enrol, R.id.enrolMic2));
        assertTrue(AndroidStage.shows(enrol, R.string.mvk_vbreason_no_speech));

        say(enrol, R.id.buttonEnrolRecord, voice(145, 2));
        assertEquals(R.drawable.mvk_mic_processed, mic(enrol, R.id.enrolMic2));

        // A 0.3 s take fails mic 3 on duration, while the two accepted takes keep their processed
        // icons.
        say(enrol, R.id.buttonEnrolRecord, Arrays.copyOf(voice(150, 3), 2400));
        assertEquals(R.drawable.mvk_mic_processed, mic(enrol, R.id.enrolMic1));
        assertEquals(R.drawable.mvk_mic_processed, mic(enrol, R.id.enrolMic2));
        assertEquals(R.drawable.mvk_mic_failed, mic(enrol, R.id.enrolMic3));
        assertTrue(AndroidStage.shows(enrol, R.string.mvk_vbreason_utterance_duration));

        // The third accepted take completes enrolment, and the voice key screen returns the key
        // createAccount decrypted.
        say(enrol, R.id.buttonEnrolRecord, voice(150, 4));
        stage.waitForEnd(20000);
        assertEquals(Activity.RESULT_OK, shadowOf(voiceKey).getResultCode());
        assertEquals(key, shadowOf(voiceKey).getResultIntent().getStringExtra("key.voice.part"));
    }

    @Test
    public void fetchVerifiesTheEnrolledVoice() throws Exception {
        String key = createAccount();
        enrolFirst();
        Activity voiceKey = stage.start(voiceKeyIntent(new Intent(app(), VoiceKeyActivity.class)));

        // White noise under the same envelope must fail with the unlock error before a 147 Hz
        // voice, between the enrolled 140 to 150 Hz, passes.
        VoiceVerifyActivity verify = say(verifyScreen(), R.id.buttonVerifyRecord, noise());
        assertTrue(AndroidStage.shows(verify, R.string.mvk_vberror_unlock));
        assertEquals(R.drawable.mvk_mic_failed, mic(verify, R.id.verifyMicView));

        say(verify, R.id.buttonVerifyRecord, voice(147, 5));
        stage.waitForEnd(20000);
        assertEquals(Activity.RESULT_OK, shadowOf(voiceKey).getResultCode());
        assertEquals(key, shadowOf(voiceKey).getResultIntent().getStringExtra("key.voice.part"));
    }

    @Test
    public void resetVerifiesForgetsTheEnrolmentAndEnrolsAgain() throws Exception {
        createAccount();
        enrolFirst();
        // Accepting the warning leads to a verification and then a new phrase; the enrolment flag
        // is already cleared before any new take is recorded.
        Activity voiceKey = startReset();
        AlertDialog warning = dialog(stage);
        assertEquals(app().getString(R.string.mvk_reset_voice_instructions), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        say(verifyScreen(), R.id.buttonVerifyRecord, voice(147, 5));
        pickPhrase();
        assertFalse(readUser().isVbEnrolled());
        enrolTakes(enrolScreen());
        stage.waitForEnd(20000);
        assertEquals(Activity.RESULT_OK, shadowOf(voiceKey).getResultCode());
        assertTrue(readUser().isVbEnrolled());
    }

    /** Access granted on the sign-in screen during a reset asks for the token again; the reset goes on. */
    @Test
    public void resetGoesOnOnceAccessIsGranted() throws Exception {
        createAccount();
        enrolFirst();
        Activity voiceKey = startReset();
        dialog(stage);
        // Feeds request code 7426 an OK result as the sign-in screen would; the reset continues to
        // the phrase list without the warning being answered.
        shadowOf(voiceKey).callOnActivityResult(7426, Activity.RESULT_OK, new Intent());
        pickPhrase();
        assertFalse(readUser().isVbEnrolled());
    }

    @Test
    public void cancelGivesNoKey() throws Exception {
        // Cancelling enrolment and declining the reset warning must both end the voice key screen
        // with RESULT_CANCELED and no result intent.
        createAccount();
        Activity voiceKey = stage.start(voiceKeyIntent(new Intent(app(), VoiceKeyActivity.class)));
        pickPhrase();
        AndroidStage.click(enrolScreen(), R.string.mvk_button_cancel);
        stage.waitForEnd(20000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(voiceKey).getResultCode());
        assertNull(shadowOf(voiceKey).getResultIntent());

        Activity reset = startReset();
        dialog(stage).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        stage.waitForEnd(20000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reset).getResultCode());
        assertNull(shadowOf(reset).getResultIntent());
    }

    /** Creates the account through the app; returns the printable key inside its vbEncryptedKey. */
    private String createAccount() throws Exception {
        // Uses the CreateUser action with the same email, password and salt, and reads the account
        // JSON from the result. Its vbEncryptedKey is Base64 of data encrypted with PWD and SALT.
        Intent intent = new Intent("com.pribeno.android.service.CreateUser").setPackage(app().getPackageName());
        Activity create = stage.start(voiceKeyIntent(intent));
        stage.waitForEnd(20000);
        UserAccount account = new Gson().fromJson(
                shadowOf(create).getResultIntent().getStringExtra("user.account.json"), UserAccount.class);
        return new String(MvkCipher.passwordDecryptData(
                Base64.decode(account.getVbEncryptedKey(), Base64.DEFAULT), PWD, SALT), "UTF-8");
    }

    private void enrolFirst() {
        stage.start(voiceKeyIntent(new Intent(app(), VoiceKeyActivity.class)));
        pickPhrase();
        enrolTakes(enrolScreen());
        stage.waitForEnd(20000);
    }

    /**
     * Three takes at 140, 145 and 150 Hz with seeds 0 to 2, which in these tests is enough to
     * finish enrolment.
     */
    private void enrolTakes(VoiceEnrolActivity enrol) {
        for (int i = 0; i < 3; i++) {
            say(enrol, R.id.buttonEnrolRecord, voice(140 + 5 * i, i));
        }
    }

    /** Picks the second phrase on offer; returns it. */
    private String pickPhrase() {
        PhraseSelectActivity select = stage.waitFor(PhraseSelectActivity.class,
                a -> a.findViewById(R.id.phraseListView) != null, 20000);
        ListView list = select.findViewById(R.id.phraseListView);
        // Clicks position 1, the second item, and returns the adapter's item there so callers can
        // compare it with the stored phrase.
        list.performItemClick(null, 1, 1);
        return (String) list.getAdapter().getItem(1);
    }

    private VoiceEnrolActivity enrolScreen() {
        return stage.waitFor(VoiceEnrolActivity.class, a -> a.findViewById(R.id.buttonEnrolRecord) != null, 20000);
    }

    private VoiceVerifyActivity verifyScreen() {
        return stage.waitFor(VoiceVerifyActivity.class, a -> a.findViewById(R.id.buttonVerifyRecord) != null, 20000);
    }

    /** Records one take with the record/stop button; returns the screen once the service answered. */
    private <T extends Activity> T say(T activity, int buttonId, short[] samples) {
        // The first click starts recording, and waitUntil blocks until hear() has run past the
        // take's end. The second click stops recording. The last wait returns once the activity is
        // finishing or still has its button.
        take = samples;
        pos = 0;
        heard = false;
        activity.findViewById(buttonId).performClick();
        stage.waitUntil(() -> heard, 20000);
        activity.findViewById(buttonId).performClick();
        stage.waitUntil(() -> activity.isFinishing() || activity.findViewById(buttonId) != null, 20000);
        return activity;
    }

    /** As the drawer's change-voice-key item asks for it; returns the voice key screen. */
    private Activity startReset() {
        // Calls the drawer handler from a bare activity, as the change-voice-key item does, then
        // waits for the voice key screen that it starts.
        NavDrawerItemHandler.DefaultHandler.onChangeVoiceKey(Robolectric.setupActivity(Activity.class), EMAIL, PWD, SALT);
        return stage.waitFor(VoiceKeyActivity.class);
    }

    private static Intent voiceKeyIntent(Intent intent) {
        return intent.putExtra("user.account.email", EMAIL).putExtra("mvk.sync.pwd", PWD)
                .putExtra("mvk.sync.salt", SALT);
    }

    /** The drawable a mic view shows (its image, else its background). */
    private static int mic(Activity activity, int id) {
        // A mic view may carry its icon as its image or as its background. The resource id the
        // drawable was created from lets tests compare it with R.drawable values.
        ImageView view = activity.findViewById(id);
        Drawable drawable = view.getDrawable() != null ? view.getDrawable() : view.getBackground();
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** A voiced take: harmonics of f0 falling off as 1/k under a syllable envelope, a little noise. */
    private static short[] voice(double f0, long seed) {
        // Each harmonic k with k times f0 below 3800 Hz, under the 4 kHz limit of 8 kHz sampling,
        // adds sin/k. For f0 = 140 that gives k up to 27, since 27 × 140 = 3780. The envelope sin²
        // of 2πt has four peaks in the 2 s take, at 0.25, 0.75, 1.25 and 1.75 s.
        Random random = new Random(seed);
        short[] samples = new short[TAKE];
        for (int i = 0; i < TAKE; i++) {
            double t = i / 8000.0;
            double v = 0;
            for (int k = 1; k * f0 < 3800; k++) {
                v += Math.sin(2 * Math.PI * k * f0 * t) / k;
            }
            samples[i] = (short) (4000 * Math.pow(Math.sin(2 * Math.PI * t), 2) * v + 50 * random.nextGaussian());
        }
        return samples;
    }

    /** Not a voice: white noise under the same envelope. */
    private static short[] noise() {
        // Gaussian samples scaled by 3000 under the same four-peak envelope. The fixed seed gives
        // the same take on every run.
        Random random = new Random(7);
        short[] samples = new short[TAKE];
        for (int i = 0; i < TAKE; i++) {
            samples[i] = (short) (3000 * Math.pow(Math.sin(2 * Math.PI * i / 8000.0), 2) * random.nextGaussian());
        }
        return samples;
    }

    private static void sleep() {
        try {
            // Restores the interrupt status for the caller, since catching the exception clears
            // it.
            Thread.sleep(5);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
