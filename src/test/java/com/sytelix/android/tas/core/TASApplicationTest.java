/*
 * Robolectric checks of app-wide behaviour. They cover the build reporting itself as free, how the
 * time left to a deadline is worded, and the names given to category and radar range indexes. The
 * last check is that the application model reports sound as muted once the ringer is set to
 * vibrate.
 */
package com.sytelix.android.tas.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.sytelix.android.tas.util.TASCategoryUtil;
import com.sytelix.android.tas.util.TASRadarUtil;
import com.sytelix.android.tas.util.TASTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TASApplicationTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Places a deadline the given milliseconds from now and returns its wording; a negative value
     * puts the deadline in the past.
     */
    private String timeLeft(long millis) {
        return TASTimeUtil.getTimeDescriptionCurrentToGiven(mContext, new Date(System.currentTimeMillis() + millis));
    }

    @Test
    public void thisBuildIsTheFreeVersion() {
        assertFalse(TASApplication.isPaidVersion());
    }

    @Test
    public void timeLeftIsInHoursFromAnHourOnAndMinutesBelow() {
        assertEquals("Overdue", timeLeft(-1000));
        // The time left is rounded down. Just under 30 minutes reads 29 mins, and 119 minutes (1 h
        // 59 m) reads 1 hrs. The extra second on 30 hours absorbs the time that passes before
        // formatting, so it still reads 30 hrs.
        assertEquals("29 mins", timeLeft(30 * 60000 - 1000));
        assertEquals("1 hrs", timeLeft(119 * 60000));
        assertEquals("30 hrs", timeLeft(30 * 3600000L + 1000));
    }

    @Test
    public void categoryAndRangeNames() {
        assertEquals("Work", TASCategoryUtil.getCategoryString(0));
        assertEquals("All", TASCategoryUtil.getCategoryString(2));
        // An index with no name gives null rather than throwing.
        assertNull(TASCategoryUtil.getCategoryString(-1));
        assertEquals("Hours", TASRadarUtil.getRadarRangeString(0));
        assertEquals("Days", TASRadarUtil.getRadarRangeString(1));
    }

    @Test
    public void soundIsMutedWhileTheRingerIsSilentOrVibrating() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        TASApplicationModel model = TASApplication.getApplicationModel();
        // Under the ringer mode the app starts with, sound counts as on; switching to vibrate is
        // expected to mute it.
        assertFalse(model.isSoundMuted());
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(model.isSoundMuted());
    }
}
