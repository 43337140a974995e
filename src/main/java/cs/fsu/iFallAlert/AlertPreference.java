/*
 * Shows a settings screen whose entries are inflated from the preferences XML resource.
 */
package cs.fsu.iFallAlert;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class AlertPreference extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
