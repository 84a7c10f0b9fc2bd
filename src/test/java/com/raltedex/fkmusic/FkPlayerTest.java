/*
 * Robolectric tests that drive one FkPlayer per test through loading, pausing, stopping, end of
 * file, load errors, volume, pitch and EQ, and uninit. Every test starts from an initialised
 * player whose play callback appends event codes to events, and ends with uninit. The WAV helpers
 * build test files in temp storage. Asynchronous results are observed by polling with await, which
 * also idles the main looper so that posted callbacks run.
 */
package com.raltedex.fkmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FkPlayerTest {
    private final FkPlayer player = new FkPlayer();
    /**
     * Event codes in the order the callback delivered them; tests check them only after await has
     * let the main looper run.
     */
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void setUp() {
        player.init(RuntimeEnvironment.getApplication());
        player.setPlayCallback(events::add);
    }

    @After
    public void tearDown() {
        player.uninit();
    }

    /** A stereo 16-bit WAV at 44100 Hz of a 441 Hz sine at amplitude 16000. */
    private static String wav(int ms) throws IOException {
        // Frames per ms is 44.1, so for example 1000 ms gives 44100 frames; each frame is two
        // 16-bit channels, hence 4 bytes.
        int frames = 441 * ms / 10;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field, which is 36 header bytes plus the
        // sample data.
        b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            // One period spans 100 samples, which gives 441 Hz at 44100 Hz.
            short s = (short) (16000 * Math.sin(2 * Math.PI * i / 100));
            b.putShort(s).putShort(s);
        }
        return write(b.array());
    }

    private static String write(byte[] bytes) throws IOException {
        Path path = Files.createTempFile("fkmusic", ".wav");
        path.toFile().deleteOnExit();
        return Files.write(path, bytes).toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for at most 3 s, failing the test once the deadline passes.
        for (long end = System.currentTimeMillis() + 3000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            // Runs callbacks posted to the main looper; without this, events would stay empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for fresh buffers, then reads the whole last one: {peak, zero crossings}. */
    private int[] rendered() throws InterruptedException {
        int from = player.getCurrentPosition();
        // More than 40 ms of progress ensures the buffer reflects any setting changed just before.
        await(() -> player.getCurrentPosition() > from + 40);
        byte[] buffer = player.getStereoBuffer(player.getCurrBufferSize() * 2);
        int[] found = {0, 0};
        // Peak and sign changes are taken over the raw bytes, so the values are only compared
        // against each other across calls.
        for (int i = 1; i < buffer.length; i++) {
            found[0] = Math.max(found[0], Math.abs(buffer[i]));
            if (buffer[i] < 0 != buffer[i - 1] < 0) found[1]++;
        }
        return found;
    }

    @Test
    public void initFallsBackToDefaultOutput() {
        assertEquals(44100, player.getCurrSamplerate());
        assertEquals(512, player.getCurrBufferSize());
    }

    @Test
    public void playLoadsOnlyExistingFiles() throws Exception {
        // An empty path and a missing file must both be rejected before any playback starts.
        assertFalse(player.play(""));
        assertFalse(player.play("/no/such.wav"));
        assertTrue(player.play(wav(1000)));
        assertTrue(player.isPlaying());
        assertEquals(1000, player.getDuration());
        await(() -> !events.isEmpty());
        assertEquals(IPlayEventCallback.PlayerEvent_LoadSuccess, (int) events.get(0));
    }

    @Test
    public void pauseHoldsAndStopRewinds() throws Exception {
        player.play(wav(2000));
        await(() -> player.getCurrentPosition() > 50);
        player.playPause(false);
        assertFalse(player.isPlaying());
        int held = player.getCurrentPosition();
        Thread.sleep(50);
        // A paused position must not advance.
        assertEquals(held, player.getCurrentPosition());
        player.stop();
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void endOfFileAndBadFilesReachTheCallback() throws Exception {
        player.play(wav(50));
        await(() -> events.contains(IPlayEventCallback.PlayerEvent_EOF));
        assertFalse(player.isPlaying());
        // After end of file the position is expected back at zero.
        assertEquals(0, player.getCurrentPosition());
        events.clear();
        player.play(write("not a wav file".getBytes()));
        await(() -> events.contains(IPlayEventCallback.PlayerEvent_LoadError));
    }

    @Test
    public void volumePitchAndEqReachTheSound() throws Exception {
        player.play(wav(3000));
        int[] flat = rendered();
        player.setVolume(0.5f);
        // Half volume should halve the peak, with a tolerance of 2.
        assertEquals(flat[0] / 2.0, rendered()[0], 2);
        player.setVolume(1);
        player.setBandEQModel(FkPlayer.EQ_T_DEEP);
        assertTrue(rendered()[0] < flat[0] * 0.8);
        // An unknown model number is expected to sound the same as flat.
        player.setBandEQModel(99);
        assertEquals(flat[0], rendered()[0], 1);
        player.setPitchShift(12);
        // Twelve semitones is one octave, which doubles the frequency and so the number of sign
        // changes.
        assertEquals(flat[1] * 2, rendered()[1], 3);
    }

    @Test
    public void uninitSilencesTheListenerAndMayRepeat() throws Exception {
        player.play(wav(50));
        player.uninit();
        // Time and looper idling give any pending callback the chance to arrive; none may arrive.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        // Repeated uninit, and uninit on a player that was never initialised, must not throw.
        player.uninit();
        new FkPlayer().uninit();
    }
}
