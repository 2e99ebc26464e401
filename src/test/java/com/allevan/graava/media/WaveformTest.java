/*
 * Tests that WaveformFragment turns a WAV file into frames and gains and fills its WaveformView.
 * open attaches a LoadedWaveformFragment to a bare activity, sets the zoom and then the music
 * path, and waits until the listener reports success or failure. The two flag arrays record those
 * callbacks, and JUnit's new instance per test starts them false. ShadowMediaPlayer is told the
 * file lasts 4000 ms, matching the 4 s of samples.
 */
package com.allevan.graava.media;

import static com.allevan.graava.login.LoginTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.allevan.graava.R;
import com.allevan.graava.views.components.waveform.WaveformFragment;
import com.allevan.graava.views.components.waveform.soundfile.CheapSoundFile;
import com.allevan.graava.views.components.waveform.view.WaveformView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The music waveform of the wheel screen: a WAV file read through MusicLoaderTask into frames and their loudness. */
@RunWith(RobolectricTestRunner.class)
public class WaveformTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Shows the test the sound file the fragment loaded. */
    public static class LoadedWaveformFragment extends WaveformFragment {
        /**
         * Returns the inherited mSoundFile, so the test can check frame counts and gains after
         * loading.
         */
        CheapSoundFile soundFile() {
            return mSoundFile;
        }
    }

    /**
     * One-element arrays let the anonymous listener set them.
     */
    private final boolean[] initialized = {false};
    private final boolean[] failed = {false};

    @Test
    public void wavFileGivesOneGainPerFrameAndFillsTheView() throws Exception {
        // 4 s at 8192 Hz: 32 frames of 1024 samples; 2 s of silence, then 2 s of a square tone of amplitude 10000
        short[] samples = new short[4 * 8192];
        // The second half alternates between 8 samples at +10000 and 8 at -10000. Frames 16 to 31
        // are all tone, and the test expects gain 100 for them and 0 for the silent frames 0 to
        // 15.
        for (int i = 2 * 8192; i < samples.length; i++) {
            samples[i] = (short) ((i / 8) % 2 == 0 ? 10000 : -10000);
        }
        LoadedWaveformFragment fragment = open(writeWav(samples, 16));

        assertTrue(initialized[0]);
        CheapSoundFile sound = fragment.soundFile();
        assertEquals(8192, sound.getSampleRate());
        assertEquals(1024, sound.getSamplesPerFrame());
        assertEquals(32, sound.getNumFrames());
        for (int frame = 0; frame < 32; frame++) {
            assertEquals("frame " + frame, frame < 16 ? 0 : 100, sound.getFrameGains()[frame]);
        }
        // 2 s shown of 4 s of music: the waveform is twice the view's width
        WaveformView view = (WaveformView) fragment.getView().findViewById(R.id.waveform);
        assertTrue(view.isInitialized());
        assertTrue(view.getMeasuredWidth() > 0);
        // At zoom 2.0 the 4 s waveform spans twice the view's width.
        assertEquals(2 * view.getMeasuredWidth(), view.maxPos());
    }

    @Test
    public void wavFileThatIsNotSixteenBitPcmIsALoadError() throws Exception {
        // The header says 8 bits per sample while the data is 16-bit, and the test expects the
        // error callback instead of initialization.
        open(writeWav(new short[8192], 8));

        assertTrue(failed[0]);
        assertFalse(initialized[0]);
    }

    private LoadedWaveformFragment open(File wav) throws Exception {
        // Registers a media entry for this path: 4000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LoadedWaveformFragment fragment = new LoadedWaveformFragment();
        fragment.setListener(new WaveformFragment.MusicSelection() {
            @Override
            public void onErrorLoadingMusic() {
                failed[0] = true;
            }

            @Override
            public void onMusicIntervalChange(long start, long end) {
            }

            @Override
            public void onWaveformInitialized() {
                initialized[0] = true;
            }
        });
        // commitNow attaches the fragment and creates its view at once, before the zoom and music
        // calls.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The zoom is set before the music is loaded, and the width checks in the first test
        // depend on it.
        fragment.waveformZoomTo(2.0);
        fragment.setMusicItem(wav.getAbsolutePath());
        // Returns once either callback has fired, so a load error ends the wait too.
        waitUntil(() -> initialized[0] || failed[0]);
        return fragment;
    }

    private File writeWav(short[] samples, int bitsPerSample) throws Exception {
        return MediaTestSupport.writeWav(folder.newFile("music" + bitsPerSample + ".wav"), samples, bitsPerSample);
    }
}
