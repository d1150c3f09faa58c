/*
 * Base activity that applies the light, dark or system-following style chosen in settings, and
 * recreates itself on resume if that choice has changed.
 */
package com.synerel;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ThemedActivity extends AppCompatActivity {
	
	SettingsStore settings;
	int themeId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		settings = new SettingsStore(this);
		themeId = settings.getThemeRadioId();

		// setTheme has to run before super.onCreate so the style reaches the views created
		// afterwards; an unknown id keeps the manifest theme.
		switch (themeId) {
			case R.id.radio_apptheme_system:
				switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
					case Configuration.UI_MODE_NIGHT_YES:
						setTheme(R.style.noAnimDarkTheme);
						break;
					case Configuration.UI_MODE_NIGHT_NO:
						setTheme(R.style.noAnimTheme);
						break;
				}
				break;
			case R.id.radio_apptheme_light:
				setTheme(R.style.noAnimTheme);
				break;
			case R.id.radio_apptheme_dark:
				setTheme(R.style.noAnimDarkTheme);
				break;
			default:
				break;
		}
		
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setNavigationBarColor(getResources().getColor(R.color.button_bg_dark));
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		int curThemeId = settings.getThemeRadioId();
		// A different id from the one read in onCreate triggers recreate, and onCreate then
		// applies the new style.
		if (curThemeId != themeId && themeId != -1) {
			themeId = curThemeId;
			this.onPause();
			recreate();
		}
	}
}
