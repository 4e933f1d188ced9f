package com.sytelix.android.tas.util;

import com.sytelix.android.tas.R;
import com.sytelix.android.tas.core.TASApplication;

/**
 * Radar range names: id 0 is the hours scale and any other id the days scale.
 */
public class TASRadarUtil {

    public static String getRadarRangeString(int radarRangeId) {
        return TASApplication.getInstance().getString(radarRangeId == 0 ? R.string.hours : R.string.days);
    }
}
