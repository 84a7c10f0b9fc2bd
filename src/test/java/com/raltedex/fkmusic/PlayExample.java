/*
 * Manual runner that plays a WAV file given by a system property and prints events, the duration
 * and a position report every 250 ms until end of file or a load error. It idles the main looper
 * in its loop so that callbacks run and can stop the loop.
 */
package com.raltedex.fkmusic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the WAV file given by -Dwav=PATH: mvn -B test -Dtest=PlayExample -Dwav=PATH */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
    private boolean ended;

    @Test
    public void play() throws InterruptedException {
        FkPlayer player = new FkPlayer();
        player.init(RuntimeEnvironment.getApplication());
        player.setPlayCallback(event -> {
            System.out.println("event " + event);
            // The compound OR keeps ended true once either final event has arrived.
            ended |= event == IPlayEventCallback.PlayerEvent_EOF || event == IPlayEventCallback.PlayerEvent_LoadError;
        });
        System.out.println("play " + player.play(System.getProperty("wav")) + ", duration " + player.getDuration() + " ms");
        while (!ended) {
            Thread.sleep(250);
            // Without idling, the callback would never run and the loop would not end.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("position " + player.getCurrentPosition() + " ms, playing " + player.isPlaying());
        }
        player.uninit();
    }
}
