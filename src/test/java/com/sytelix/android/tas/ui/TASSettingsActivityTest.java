/*
 * Checks that values saved in the settings screen reach a newly opened task form: a custom label
 * for high impact, the default alert and the default category. The preferences are changed before
 * the form is built, because the form reads them when it is created.
 */
package com.sytelix.android.tas.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.Button;
import android.widget.ListView;

import com.sytelix.android.tas.R;
import com.sytelix.android.tas.eo.model.TASTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TASSettingsActivityTest {

    @SuppressWarnings("deprecation")
    @Test
    public void impactLabelAndNewTaskDefaultsReachTheForm() {
        TASSettingsActivity settings = Robolectric.buildActivity(TASSettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference(TASTask.getImpactPreferenceStringForIndex(TASTask.IMPACT_HIGH_INDEX)))
                .setText("Critical");
        ((ListPreference) settings.findPreference("pref_new_task_alert")).setValue("" + TASTask.ALERT_INDEX_OFF);
        ((ListPreference) settings.findPreference("pref_new_task_category")).setValue("1");

        TASAddEditTaskFragmentActivity form = Robolectric.buildActivity(TASAddEditTaskFragmentActivity.class).setup().get();
        assertEquals("Alert: Off", ((Button) form.findViewById(R.id.alert_button)).getText().toString());
        assertEquals("Category: Personal", ((Button) form.findViewById(R.id.category_button)).getText().toString());
        form.findViewById(R.id.impact_button).performClick();
        ListView impacts = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The impact dialog lists its labels at the impact indices, so renaming high impact leaves
        // low at its default.
        assertEquals("Critical", impacts.getAdapter().getItem(TASTask.IMPACT_HIGH_INDEX).toString());
        assertEquals("Low", impacts.getAdapter().getItem(TASTask.IMPACT_LOW_INDEX).toString());
        // Picking the renamed item puts the custom label on the impact button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TASTask.IMPACT_HIGH_INDEX);
        assertEquals("Impact: Critical", ((Button) form.findViewById(R.id.impact_button)).getText().toString());
    }
}
