/*
 * One tab of the themes screen. It copies the host ThemesActivity's theme list, keeps either the
 * fully solved or the unsolved themes, and opens StarBattleSelectActivity for a tapped row.
 * newInstance stores the list type under SETIDKEY, onCreate reads it back into listKey, and
 * onResume refilters and refreshes the adapter. The host must be ThemesActivity, since the
 * fragment casts getActivity() to read themes and set navigatingAway.
 */
package com.synerel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Locale;

public class ThemeListFragment extends Fragment {
	
	ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();
	ThemeListAdapter adapter;
	SettingsStore settings;
	public String listKey = ""; // a flag used to determine whether list contains solved (by assumption) themes or unsolved themes
	boolean starsAreHearts = false;
	/**
	 * Label shown after the completion counts; onCreate swaps it for the heart mark when the heart
	 * setting is on.
	 */
	String numberLabel = MainActivity.starMark;
	
	
	/**
	 * Only "COMPLETED_LIST" or "INCOMPLETE_LIST" make filterThemes keep anything; any other value
	 * yields an empty tab.
	 */
	public static ThemeListFragment newInstance(String listType) {
    	ThemeListFragment fragment = new ThemeListFragment();
    	Bundle args = new Bundle(2);
    	args.putString("SETIDKEY", listType);
    	fragment.setArguments(args);
    	return fragment;
    }
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_list_star_battle,
			container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ListView listView = view.findViewById(R.id.listView2);
		adapter = new ThemeListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Position i indexes the filtered themes list the adapter draws from, so it matches
			// the tapped row. The host is flagged as navigating so its onPause keeps the music
			// playing.
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Intent intent = new Intent(getActivity(), StarBattleSelectActivity.class);
				
				intent.putExtra("FILE_KEY", themes.get(i).fileKey);
				intent.putExtra("SUMMARY_DATA", themes.get(i).summary);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((ThemesActivity)getActivity()).navigatingAway = true;
				startActivity(intent);
			}});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Depends on the arguments set in newInstance.
		listKey = getArguments().getString("SETIDKEY");
		
		settings = new SettingsStore(getActivity());
		starsAreHearts = settings.isStarsAreHearts();
		if (starsAreHearts) {
			numberLabel = MainActivity.heartMark;
		}
	}
	
	public void filterThemes() {
		themes.clear();
		// Rebuilds the list from scratch on each call. A theme with 12 of 12 solved goes to the
		// completed tab and one with 11 of 12 to the incomplete tab, so each theme appears in
		// exactly one of the two.
		for (ThemeInfo theme : ((ThemesActivity)getActivity()).themes) {
			// based on tab list, keep either the completed or the incomplete themes
			boolean pass = false;
			switch(listKey) {
				case "COMPLETED_LIST":
					if (theme.solvedCount == theme.totalCount) {
						pass = true;
					}
					break;
				case "INCOMPLETE_LIST":
					if (theme.solvedCount != theme.totalCount) {
						pass = true;
					}
					break;
			}
			if (pass) {
				themes.add(theme);
			}
		}
	}
	
	/**
	 * Reads the fragment's themes list directly; the click listener also indexes that list itself
	 * rather than calling getItem.
	 */
	class ThemeListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return themes.size();
		}
		
		@Override
		public Object getItem(int i) {
			return null;
		}
		
		@Override
		public long getItemId(int i) {
			return 0;
		}
		
		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			// Rows are recycled: a view is inflated only when none is given, and every field is
			// set below, so nothing left over from another theme shows.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.theme_list_view, null);
			}
			ThemeInfo theme = themes.get(i);
			
			ImageView theme_list_preview_iv = convertView.findViewById(R.id.theme_list_preview_iv);
			TextView theme_list_title_tv = convertView.findViewById(R.id.theme_list_title_tv);
			TextView theme_list_diff_tv = convertView.findViewById(R.id.theme_list_diff_tv);
			TextView theme_list_size_tv = convertView.findViewById(R.id.theme_list_size_tv);
			TextView theme_list_completion_tv = convertView.findViewById(R.id.theme_list_completion_tv);
			
			theme_list_preview_iv.setImageBitmap(theme.preview);
			theme_list_title_tv.setText(theme.title);
			theme_list_diff_tv.setText(getResources().getString(R.string.difficulty_col, theme.difficulty));
			theme_list_size_tv.setText(getResources().getString(R.string.size_col, theme.sizeLabel));
			// Counts are zero-padded to two digits with English digits. For example, 7 of 30
			// becomes "07" and "30", then goes into the display string with the star or heart
			// label.
			String solvedStr = String.format(Locale.ENGLISH, "%02d", theme.solvedCount);
			String totalStr = String.format(Locale.ENGLISH, "%02d", theme.totalCount);
			theme_list_completion_tv.setText(getResources().getString(R.string.display_theme_num_of_num, solvedStr, totalStr, numberLabel));
			
			return convertView;
		}
	}
	
	/**
	 * Plain holder filled by ThemesActivity.loadThemes; summary keeps the whole source line, which
	 * is passed on to the select screen.
	 */
	public static class ThemeInfo {
		String fileKey;
		String title;
		String boardCode;
		int totalCount;
		int solvedCount;
		String difficulty;
		String sizeLabel;
		String summary;
		Bitmap preview;

		ThemeInfo() {}
	}
	
	/**
	 * Refiltering on each resume lets the tab show updated solved counts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		filterThemes();
		adapter.notifyDataSetChanged();
	}
	
	
}
