/*
 * Hosts the themes screen. onCreate reads the theme summary asset once; each resume rebuilds
 * ThemeInfo entries from those lines, joining each with its solved count from a preferences cache.
 * Two ThemeListFragment tabs filter that shared list into unfinished and completed themes. Every
 * route to the main menu sets navigatingAway so onPause does not pause the music that onResume
 * starts with play(5). MusicManager.init runs before any getInstance, because the singleton reads
 * settings when it is first built.
 */
package com.synerel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ThemesActivity extends ThemedActivity {
	
	/**
	 * Shared with both fragments, which read it through their host; loadThemes clears and refills
	 * it.
	 */
	ArrayList<ThemeListFragment.ThemeInfo> themes = new ArrayList<ThemeListFragment.ThemeInfo>();
	ArrayList<String> summaryLines = new ArrayList<String>(); // themes_summary.txt
	boolean showDaydreams = false;
	
	SettingsStore settings;
	boolean navigatingAway = false;
	
	private ViewPager viewPager;
	private ThemePagerAdapter pagerAdapter;
	
	/**
	 * Each summary line is split on '|' into key, title, puzzle count, board code, difficulty and
	 * size, and two further columns are read after those. A limit of -1 keeps trailing empty
	 * columns so the indexes hold. A line with fewer than eight columns throws.
	 */
	public void loadThemes() {
		themes.clear();

		SharedPreferences themeCache = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.THEMES_CACHE", Context.MODE_PRIVATE);
		for (String line : summaryLines) {
			String[] columns = line.split("\\|", -1);
			String key = columns[0];
			// A non-numeric count column throws here, outside any catch, and ends the load.
			int totalCount = Integer.valueOf(columns[2]);
			try {
				// This theme's count grows with time: it gains one line of the extra asset for
				// each whole day elapsed since the fixed day number, capped at the asset's line
				// count. With 10 lines, 3 elapsed days add 3, 40 days add 10, and zero or negative
				// days add none.
				if (key.equals("endless_sea_9x9")) {
					int daysSinceFirstEndlessSea = 18470; // 18470 days since January 1 1970 and the first endless
					
 					String infile = "themes/" + "endless_sea_9x9_endless" + ".txt";
					ArrayList<String> endlessLines = new ArrayList<String>();
					BufferedReader br = null;
					try {
						br = new BufferedReader(new InputStreamReader(getAssets().open(infile)));
						String nextLine;
						while ((nextLine = br.readLine()) != null) {
							endlessLines.add(nextLine);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {/*empty catch*/}
						}
					}
					int size = endlessLines.size();
					// Epoch milliseconds are divided down to whole days since the Unix epoch in
					// UTC, so the count steps up at UTC midnight.
					int days = (int)(new Date().getTime() / 1000 / 60 / 60 / 24) - daysSinceFirstEndlessSea;
					ArrayList<String> themeStringsLimit = new ArrayList<String>();
					for (int i = 0; i < days; i++) {
						if (i < endlessLines.size()) {
							themeStringsLimit.add(endlessLines.get(i));
						}
					}
					endlessLines = themeStringsLimit;
					totalCount += endlessLines.size();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			int solvedCount;
			// Cache values are two '|'-separated fields, the second being the solved count. A
			// missing key is seeded with "o|0" and the theme counts as unsolved.
			if (!themeCache.contains(key)) {
				SharedPreferences.Editor editor = themeCache.edit();
				editor.putString(key, "o|0");
				editor.apply();
				solvedCount = 0;
			} else {
				String[] lineData = themeCache.getString(key, "o|0").split("\\|", -1);
				solvedCount = Integer.valueOf(lineData[1]);
			}
			
			ThemeListFragment.ThemeInfo ti = new ThemeListFragment.ThemeInfo();
			ti.fileKey = key;
			ti.title = columns[1];
			ti.totalCount = totalCount;
			ti.solvedCount = solvedCount;
			ti.boardCode = columns[3];
			String sizeText = getResources().getString(R.string.various);
			// A numeric size such as 9 becomes "9x9"; anything else keeps the localised "various"
			// label.
			try {
				int val = Integer.valueOf(columns[5]);
				sizeText = val + "x" + val;
			} catch (Exception e) {/*empty catch*/}
			ti.sizeLabel = sizeText;
			ti.difficulty = columns[4];
			// Known difficulties are matched case-insensitively and replaced by localised strings;
			// any other value is shown as written.
			switch(ti.difficulty.toLowerCase()) {
				case "various":
					ti.difficulty = getResources().getString(R.string.various);
					break;
				case "easy":
					ti.difficulty = getResources().getString(R.string.easy);
					break;
				case "medium":
					ti.difficulty = getResources().getString(R.string.medium);
					break;
				case "hard":
					ti.difficulty = getResources().getString(R.string.hard);
					break;
				case "ludicrous":
					ti.difficulty = getResources().getString(R.string.ludicrous);
					break;
			}
			String dateAdded = columns[6];
			String stateAbbr = columns[7];

			boolean starsAreHearts = settings.isStarsAreHearts();
			// The preview is rendered again on every resume, drawn with stars or hearts according
			// to the current setting.
			ti.preview = PuzzleRenderer.renderPuzzle(ti.boardCode, starsAreHearts);
			
			ti.summary = line;
			themes.add(ti);
		}
	}
	
	/**
	 * Pages appear in the order they are added. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only
	 * the visible tab's fragment reach resumed, so the other tab refilters when it becomes
	 * current.
	 */
	public static class ThemePagerAdapter extends FragmentPagerAdapter {
		
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();
		
		public ThemePagerAdapter(FragmentManager fm) {
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
		
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		public void addPage(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}
		
	}
	
	/**
	 * Back does not call super; it goes to the main menu, whose class GameState looks up by name.
	 */
	@Override
	public void onBackPressed() {
		// return to main menu
		MusicManager.getInstance().playRandomRemove();
		navigatingAway = true;
		
		Class activityClass = GameState.getActivityClass(MainMenuActivity.class.getName());
		Intent intent = new Intent(this, activityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_themes_tabbed);
		
		settings = new SettingsStore(this);
		MusicManager.init(this, settings);
		settings.getPasscodes();
		
		// With this flag true, every line is kept; lines containing "daydreams" are dropped only
		// when it is false.
		showDaydreams = true ;
		BufferedReader br = null;
		try {
			// A read failure leaves summaryLines partly filled or empty, so the tabs show fewer
			// themes or none.
			br = new BufferedReader(new InputStreamReader(getAssets().open("themes/themes_summary.txt")));
			String nextLine;
			while ((nextLine = br.readLine()) != null) {
				if (!nextLine.contains("daydreams") || showDaydreams) {
					summaryLines.add(nextLine);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {/*empty catch*/}
			}
		}
		
		pagerAdapter = new ThemePagerAdapter(getSupportFragmentManager());
		// Tab 0 lists unfinished themes and tab 1 completed ones.
		pagerAdapter.addPage(ThemeListFragment.newInstance("INCOMPLETE_LIST"), getResources().getString(R.string.unfinished));
		pagerAdapter.addPage(ThemeListFragment.newInstance("COMPLETED_LIST"), getResources().getString(R.string.completed));
		
		// find the ViewPager
		viewPager = findViewById(R.id.container);
		
		// setup pageradapter
		viewPager.setAdapter(pagerAdapter);
		
		// connect pager to tabbar
		TabLayout tabs = findViewById(R.id.tabs);
		tabs.setupWithViewPager(viewPager);
		
		// setupWithViewPager has to run first so the tabs exist to receive their custom text
		// views.
		for(int i = 0; i < tabs.getTabCount(); i++) {
		    TextView textView = (TextView) View.inflate(this, R.layout.archive_tab_textview, null);
		    tabs.getTabAt(i).setCustomView(textView);
		}
		
		ImageButton home_IB;
		home_IB = findViewById(R.id.home_IB);
		home_IB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicManager.getInstance().playRandomRemove();
				
				Class activityClass = GameState.getActivityClass(MainMenuActivity.class.getName());
				Intent intent = new Intent(ThemesActivity.this, activityClass);
				navigatingAway = true;
				
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		// The floating button takes the same route to the main menu as the home button.
		FloatingActionButton home_fab;
		home_fab = findViewById(R.id.home_fab);
		home_fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicManager.getInstance().playRandomRemove();
				
				Class activityClass = GameState.getActivityClass(MainMenuActivity.class.getName());
				Intent intent = new Intent(ThemesActivity.this, activityClass);
				navigatingAway = true;
				
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses only when leaving without an internal handoff, the same rule as the other menu
		// screens.
		if (MusicManager.getInstance().player != null && !navigatingAway) {
			MusicManager.getInstance().player.pause();
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		navigatingAway = false;
		// The music is resumed before loadThemes runs, so track 5 starts without waiting for the
		// previews to render.
		MusicManager.getInstance().play(5);
		loadThemes();
	}
}
