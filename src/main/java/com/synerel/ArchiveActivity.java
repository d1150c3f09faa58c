/*
 * Shows four tabbed lists of stored puzzle sets, each tab an ArchiveListFragment created with its
 * own preferences key, and lets the user clear the current tab's whole list or only its selected
 * entries. ArchivePagerAdapter keeps fragments and titles in two parallel lists indexed by tab
 * position, and its instantiateItem swaps restored fragments into that list so getItem and
 * getFragmentByTitle reach the instance on screen. Deletion rewrites the string set stored under
 * the fragment's setId in one preferences file, then calls loadEntries on that fragment. The back
 * key, the home button and the home fab all set leavingToMenu before starting the menu activity;
 * onPause reads that flag to decide whether to pause the player, and onResume clears it and starts
 * playback again.
 */
package com.synerel;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ArchiveActivity extends ThemedActivity {

    private ArchivePagerAdapter tabsAdapter;
    /**
     * Built in onCreate; passed to MusicManager.init and read by the delete dialog for the star
     * symbol in its header.
     */
    SettingsStore settings;
    /**
     * Set just before heading to the main menu so onPause keeps the music playing across the
     * switch. onResume clears it again.
     */
    boolean leavingToMenu=false;

    /**
     * The title is matched exactly against the strings passed to addTab, through titles.indexOf,
     * and the matching fragment's list is reloaded.
     */
    public void refreshFavorites(){
        ArchiveListFragment fragment = tabsAdapter.getFragmentByTitle("Favorites");
        fragment.loadEntries();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the default back handling, which would finish
        // this activity, does not run; the menu is started instead.
        MusicManager.getInstance().playRandomRemove();
        leavingToMenu=true;
        // The target class is looked up by name through GameState rather than referenced directly,
        // and the same lookup is repeated in both home listeners below.
        Class c = GameState.getActivityClass(MainMenuActivity.class.getName());
        Intent intent = new Intent(ArchiveActivity.this, c);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archived_tabbed);
        settings = new SettingsStore(this);
        // Runs in onCreate, which the lifecycle always calls before onResume, so MusicManager is
        // initialised before onResume uses getInstance.
        MusicManager.init(this, settings);
        tabsAdapter = new ArchivePagerAdapter(getSupportFragmentManager());
        // The order of these addTab calls fixes the tab positions 0 to 3, which the delete dialog
        // later uses to find the fragment through getItem.
        tabsAdapter.addTab(ArchiveListFragment
                .newInstance("SABERTOOTH.STAR_BATTLE_INFINITY.HISTORICAL_SBNS_SET"),getResources().getString(R.string.played));
        tabsAdapter.addTab(ArchiveListFragment
                .newInstance("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET"),getResources().getString(R.string.favorites));
        tabsAdapter.addTab(ArchiveListFragment
                .newInstance("SABERTOOTH.STAR_BATTLE_INFINITY.IMPORTED_SBNS_SET"),getResources().getString(R.string.imported));
        tabsAdapter.addTab(ArchiveListFragment
                .newInstance("SABERTOOTH.STAR_BATTLE_INFINITY.CREATED_SBNS_SET"),getResources().getString(R.string.created));
        ViewPager viewPager = findViewById(R.id.container);
        // Every tab is added before the adapter is set, so the pager reads the full count of four
        // on its first pass.
        viewPager.setAdapter(tabsAdapter);
        final TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager has just created one tab per adapter page, so this loop must come
        // after it; each of the four tabs gets a freshly inflated TextView as its custom view.
        for(int i=0;i<tabLayout.getTabCount();i+=1){
            TextView tv = (TextView)View.inflate(this, R.layout.archive_tab_textview, null);
            tabLayout.getTabAt(i).setCustomView(tv);
        }

        final FloatingActionButton fab_DeleteList = findViewById(R.id.fab);
        fab_DeleteList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(ArchiveActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_okcancel);
                dialog.setTitle("");
                // A transparent window lets only the popup layout's own background show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(true);
                Button okayB = dialog.findViewById(R.id.popupOKCANCELokB);
                TextView message = dialog.findViewById(R.id.popupOKCANCELMessageTV);
                TextView titleTV = dialog.findViewById(R.id.popupOKCANCELHeaderTV);
                String star = settings.getStarSymbol();
                titleTV.setText(getResources().getString(R.string.display_header, star, getResources().getString(R.string.confirmation), star));
                // selectedKeys is taken from the fragment at the selected position when the dialog
                // opens, and the OK handler reuses this same list.
                int page = tabLayout.getSelectedTabPosition();
                final ArrayList<String> selectedKeys = ((ArchiveListFragment)tabsAdapter.getItem(page)).selectedKeys;
                // The message chooses between the two outcomes of OK: with keys selected only
                // those keys are removed, and with none selected the whole list is cleared.
                if(selectedKeys.size()>0) {
                    message.setText(getResources().getString(R.string.remove_selected));
                }
                else{ message.setText(getResources().getString(R.string.remove_list)); }
                okayB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final SharedPreferences playedSbns = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", MODE_PRIVATE);

                        SharedPreferences.Editor sbnsEditor = playedSbns.edit();
                        int page = tabLayout.getSelectedTabPosition();
                        ArchiveListFragment selectedFragment = (ArchiveListFragment)tabsAdapter.getItem(page);
                        // With no selection an empty set is stored under the fragment's key, which
                        // clears the whole list.
                        if(selectedKeys.size()==0) {
                            sbnsEditor.putStringSet(selectedFragment.setId, new LinkedHashSet<String>());
                        }else{
                            // A missing key yields the empty default set, so removing keys from it
                            // stores an empty set.
                            Set<String> sbnsSet = playedSbns.getStringSet(selectedFragment.setId, new LinkedHashSet<String>());
                            if(sbnsSet!=null){
                                // The stored set must not be modified in place, or the change is not saved
                                sbnsSet = new LinkedHashSet<String>(sbnsSet);
                                for(String key:selectedKeys){
                                    sbnsSet.remove(key);
                                }
                            }
                            // For example, a stored set of a, b, c with b selected is saved as a,
                            // c, and the iteration order of the remaining entries is kept by the
                            // LinkedHashSet.
                            sbnsEditor.putStringSet(selectedFragment.setId, sbnsSet);
                        }
                        // apply updates the in-memory preferences at once and writes them to disk
                        // in the background, so a read of this file right after, such as a reload,
                        // already sees the new set.
                        sbnsEditor.apply();
                        selectedFragment.loadEntries();
                        dialog.dismiss();
                    }
                });
                // The X and the Cancel button both just close the dialog without touching the
                // stored sets.
                TextView dismiss = dialog.findViewById(R.id.dialogDismissX);
                dismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Button cancelB = dialog.findViewById(R.id.popuoOKCANCELcB);
                cancelB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Both home controls repeat the back-key route: the playRandomRemove call, leavingToMenu
        // set to true, then the menu started as a new task.
        ImageButton homeButton = findViewById(R.id.home_IB);
        homeButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomRemove();
                Class c = GameState.getActivityClass(MainMenuActivity.class.getName());
                Intent intent = new Intent(ArchiveActivity.this, c);
                leavingToMenu=true;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        FloatingActionButton fab_home = findViewById(R.id.home_fab);
        fab_home.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomRemove();
                Class c = GameState.getActivityClass(MainMenuActivity.class.getName());
                Intent intent = new Intent(ArchiveActivity.this,c);
                leavingToMenu=true;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is reported as handled but performs no action; every other item goes
        // to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class ArchivePagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ArchivePagerAdapter(FragmentManager fm) {
            // With this behaviour only the page on screen is moved to the resumed state, while the
            // neighbouring pages the pager keeps are held at started.
            super(fm,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the list filled by addTab, in the same order as the fragments.
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance added through addTab, or the one the pager restored in its
            // place, so callers can read its state by position.
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a configuration change the pager shows the fragments it restored, not the ones
            // added in onCreate, so the shown one takes its place in the list.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        /**
         * The fragment and its title are appended at the same index, which keeps the two lists
         * parallel; tabs are expected to be added before the adapter is given to the pager.
         */
        public void addTab(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        public ArchiveListFragment getFragmentByTitle(String title) {
            // If no tab has this exact title, indexOf returns -1 and the list lookup throws
            // IndexOutOfBoundsException.
            return (ArchiveListFragment)getItem(titles.indexOf(title));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is paused here only when leaving for somewhere other than the menu, so the
        // music plays on into the menu.
        if(MusicManager.getInstance().player!=null && !leavingToMenu) {
            MusicManager.getInstance().player.pause();
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Clearing the flag here means a later pause that is not a trip to the menu pauses the
        // player again.
        leavingToMenu = false;
        MusicManager.getInstance().play(5);
    }
}
