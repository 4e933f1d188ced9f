/*
 * Robolectric tests for JSASoundBox and JSAStatefulMediaPlayer, run against ShadowMediaPlayer.
 * setUp gives every data source a 300 ms duration and records each shadow player as it is created,
 * so a test can inspect the players the code builds, in creation order. The first test advances
 * the main looper to walk a two-sound queue. The second drives a wrapped player through its
 * allowed states, then fires an error.
 */
package nz.co.meldavia.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.sytelix.android.tas.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JSASoundBoxTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() {
        // MediaInfo(300, 0) means each sound lasts 300 ms and is prepared with no delay, so a 350
        // ms step of the looper is enough to finish exactly one sound.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Shadows are kept in creation order: index 0 is the first player a test builds, index 1
        // the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    @Test
    public void queuePlaysEachSoundInTurnThenReleasesItsPlayer() throws Exception {
        JSASoundBox soundBox = new JSASoundBox();
        soundBox.start(mContext, new int[] { R.raw.alert_all_clear, R.raw.alert_incoming_alert });
        // Only one player is created for the whole queue, so the sound box must reuse it for the
        // second sound.
        assertEquals(1, mPlayers.size());
        ShadowMediaPlayer player = mPlayers.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        Object firstSource = player.getDataSource();

        // After 350 ms the first 300 ms sound has completed, and the same player is playing again
        // with a different data source.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertFalse(firstSource.equals(player.getDataSource()));

        // A further 350 ms ends the second sound, and with the queue empty the player must have
        // been released, which the shadow reports as END.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void statefulPlayerTracksItsStatesAndIgnoresCallsTheStateForbids() throws Exception {
        JSAStatefulMediaPlayer player = new JSAStatefulMediaPlayer();
        final List<JSAStatefulMediaPlayer.State> states = new ArrayList<JSAStatefulMediaPlayer.State>();
        player.setOnStateChangeListener(state -> states.add(state));
        // Without a data source, start and prepare are ignored: the state stays IDLE and no change
        // reaches the listener.
        player.start();
        player.prepare();
        assertEquals(JSAStatefulMediaPlayer.State.IDLE, player.getState());

        player.setDataSource("/sdcard/tone.wav");
        player.prepare();
        player.start();
        player.pause();
        // The start after stop and the reset after release are calls the state forbids, so neither
        // adds to the expected list, which reports each allowed transition once.
        player.stop();
        player.start();
        player.release();
        player.reset();
        assertEquals("[INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, END]", states.toString());
        // The first shadow belongs to the player this wrapper holds, so release must reach the
        // underlying MediaPlayer.
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState());

        JSAStatefulMediaPlayer failing = new JSAStatefulMediaPlayer();
        failing.setDataSource("/sdcard/tone.wav");
        failing.prepare();
        failing.start();
        // The error callback is fired on the second player's shadow; after it the wrapper is in
        // ERROR and the following start does not move it out.
        mPlayers.get(1).invokeErrorListener(1, 0);
        failing.start();
        assertEquals(JSAStatefulMediaPlayer.State.ERROR, failing.getState());
    }
}
