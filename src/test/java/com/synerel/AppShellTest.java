/*
 * Runs the app under Robolectric and checks three flows started through AppStart.launch. A plain
 * start lands on the main menu unless saved preferences name the editor along with a stored code.
 * The settings dialog's check boxes are stored as soon as they change, and the import dialog
 * rejects text that is no puzzle but unlocks a theme passcode for one name.
 */
package com.synerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /** The dialog a main menu button opens. */
    static Dialog open(Activity menu, int button) {
        menu.findViewById(button).performClick();
        // Returns the latest dialog Robolectric saw shown, so it relies on the click having shown
        // one.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherOpensTheMenuOrTheSavedEditor() {
        assertTrue(AppStart.launch(null) instanceof MainMenuActivity);

        // Preferences written before the second launch make the start resume the editor screen,
        // and the saved code must come back as the ARG_SBN extra of its intent.
        RuntimeEnvironment.getApplication().getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.STAR_BATTLE_STATE", Context.MODE_PRIVATE)
                .edit().putString("ACTIVITY_NAME", "CreateStarBattleActivity")
                .putString("CREATE_STATE_SBN", PuzzleCodesTest.CODE).commit();
        Activity shown = AppStart.launch(null);
        assertTrue(shown instanceof CreateStarBattleActivity);
        assertEquals(PuzzleCodesTest.CODE, shown.getIntent().getStringExtra("ARG_SBN"));
    }

    @Test
    public void generalSettingsAreStored() {
        Activity menu = AppStart.launch(null);
        Dialog settings = open(menu, R.id.main_menu_settings_b);
        ((CheckBox) settings.findViewById(R.id.checkBoxSwipeControls)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.checkBoxShowThickIsland)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.checkBoxBlackAndWhiteMode)).setChecked(true);

        // A fresh SettingsStore reads what the check boxes wrote, so a box that changed only the
        // dialog would fail here.
        SettingsStore stored = new SettingsStore(menu);
        assertTrue(stored.isSwipeControls());
        assertTrue(stored.isPlayThickIslandBorders());
        assertTrue(stored.isPlayBlackAndWhiteMode());
        // Show island numbers was left unchecked and must stay false, so each box is stored on its
        // own.
        assertFalse(stored.isPlayShowIslandNumbers());
    }

    @Test
    public void importBoxUnlocksThemeForTheCreatorNameOnly() {
        Activity menu = AppStart.launch(null);
        Dialog dialog = open(menu, R.id.main_menu_import_b);
        ((EditText) dialog.findViewById(R.id.main_menu_load_sbn_et)).setText("no puzzle here");
        dialog.findViewById(R.id.importPlayGameB).performClick();
        // Text that is no puzzle gives the failure toast and leaves the dialog open for the next
        // try.
        assertEquals(menu.getString(R.string.toast_import_failed), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.main_menu_load_sbn_et)).setText("Moonbeams");
        // The same dialog is reused for the second text, which must add DAYDREAMS to the stored
        // passcodes.
        dialog.findViewById(R.id.importPlayGameB).performClick();
        assertTrue(new SettingsStore(menu).getPasscodes().contains("DAYDREAMS"));
    }
}
