/*
 * Holds named int constants for strings, which other code reads as plain integer identifiers;
 * there are no methods or state. As compile-time constants, their values are inlined into the
 * classes that reference them, so editing one means rebuilding those classes as well.
 */
package app.res;

public final class StringIds {
    /**
     * Fields down to abc_toolbar_collapse_description rise by one from 2131755062 to 2131755088.
     * Every value here lies above the largest layout value, 2131427453, so no string constant
     * equals a layout constant.
     */
    public static final int abc_action_bar_home_description  = 2131755062;
    public static final int abc_action_bar_up_description  = 2131755063;
    public static final int abc_action_menu_overflow_description = 2131755064;
    public static final int abc_action_mode_done = 2131755065;
    public static final int abc_activity_chooser_view_see_all = 2131755066;
    public static final int abc_activitychooserview_choose_application = 2131755067;
    public static final int abc_capital_off = 2131755068;
    public static final int abc_capital_on = 2131755069;
    public static final int abc_menu_alt_shortcut_label  = 2131755070;
    public static final int abc_menu_ctrl_shortcut_label  = 2131755071;
    public static final int abc_menu_delete_shortcut_label  = 2131755072;
    public static final int abc_menu_enter_shortcut_label  = 2131755073;
    public static final int abc_menu_function_shortcut_label  = 2131755074;
    public static final int abc_menu_meta_shortcut_label  = 2131755075;
    public static final int abc_menu_shift_shortcut_label  = 2131755076;
    public static final int abc_menu_space_shortcut_label  = 2131755077;
    public static final int abc_menu_sym_shortcut_label  = 2131755078;
    public static final int abc_prepend_shortcut_label  = 2131755079;
    public static final int abc_search_hint = 2131755080;
    public static final int abc_searchview_description_clear = 2131755081;
    public static final int abc_searchview_description_query = 2131755082;
    public static final int abc_searchview_description_search  = 2131755083;
    public static final int abc_searchview_description_submit = 2131755084;
    public static final int abc_searchview_description_voice = 2131755085;
    public static final int abc_shareactionprovider_share_with = 2131755086;
    public static final int abc_shareactionprovider_share_with_application = 2131755087;
    public static final int abc_toolbar_collapse_description = 2131755088;
    /**
     * After the run, the values jump to 2131755402 and then 2131755444, keeping the file in
     * ascending order without filling the gap.
     */
    public static final int search_menu_title = 2131755402;
    public static final int status_bar_notification_info_overflow = 2131755444;
}
