/*
 * Keeps three process-wide flags and translates resource ids passed to GetResource into the
 * project's own layouts, view ids, drawables and share title. The translation is a chain of
 * equality tests on int values, checked from top to bottom. The first key that matches decides the
 * result, and an id that matches no key comes back as it was given. A caller that passes a project
 * id directly therefore gets that same id back.
 */
package alnoria.common.code;

import en.ur.alnoria.R;

/**
 * Flags read across the app, and the map from the resource ids that the code names to the
 * resources that this project writes for each use.
 */
public class Const {
    /**
     * Static fields last only as long as the process. AppTestBase sets all three back to these
     * values before each test, and JobsTest expects a resume after a remove-ads purchase to leave
     * this false and PAID_FOR_AD true.
     */
    public static boolean SHOW_AD = true;
    public static boolean PAID_FOR_AD = false;
    public static boolean JUST_DB = false;

    /**
     * Returns the project's resource for an id the code names; any other id is returned unchanged.
     */
    public static int GetResource(int id) {
        // layouts
        if (id == R.attr.actionBarSplitStyle) return R.layout.activity_main;
        if (id == R.attr.actionBarTabTextStyle) return R.layout.dict_page;
        if (id == R.attr.actionBarSize) return R.layout.list_page;
        if (id == R.attr.actionBarStyle) return R.layout.list_row;
        if (id == R.attr.actionBarDivider) return R.layout.detail_page;
        // dictionary page
        if (id == R.dimen.abc_action_bar_stacked_tab_max_width) return R.id.dict_pager;
        if (id == R.dimen.abc_action_bar_subtitle_bottom_margin_material) return R.id.list_fragment;
        if (id == R.dimen.abc_action_bar_subtitle_top_margin_material) return R.id.detail_fragment;
        // list
        if (id == R.dimen.abc_config_prefDialogWidth) return R.id.list_view;
        if (id == R.dimen.abc_action_button_min_height_material) return R.id.search_bar;
        if (id == R.dimen.abc_action_button_min_width_material) return R.id.search_text;
        if (id == R.dimen.abc_action_button_min_width_overflow_material) return R.id.mic_button;
        // This key is a view id, not a dimension like its neighbours; only its int value takes
        // part in the comparison.
        if (id == R.id.accessibility_custom_action_19) return R.id.clear_button;
        if (id == R.dimen.abc_alert_dialog_button_bar_height) return R.id.edit_bar;
        if (id == R.dimen.abc_cascading_menus_min_smallest_width) return R.id.cancel_edit_button;
        if (id == R.dimen.abc_button_padding_vertical_material) return R.id.edit_button;
        if (id == R.dimen.abc_button_inset_horizontal_material) return R.id.delete_all_button;
        // list row
        if (id == R.dimen.abc_dialog_fixed_height_major) return R.id.row_word;
        if (id == R.dimen.abc_dialog_fixed_height_minor) return R.id.row_phonetic;
        if (id == R.dimen.abc_control_padding_material) return R.id.row_icon;
        if (id == R.dimen.abc_dialog_corner_radius_material) return R.id.row_delete;
        // detail
        if (id == R.dimen.abc_action_bar_overflow_padding_end_material) return R.id.detail_web;
        if (id == R.dimen.abc_dialog_list_padding_bottom_no_buttons) return R.id.ad_container;
        if (id == R.id.accessibility_custom_action_14) return R.id.close_ad_button;
        if (id == R.dimen.abc_action_bar_overflow_padding_start_material) return R.id.sound_en_button;
        if (id == R.dimen.abc_action_bar_stacked_max_height) return R.id.sound_ur_button;
        if (id == R.dimen.abc_action_bar_default_height_material) return R.id.back_button;
        if (id == R.dimen.abc_action_bar_default_padding_start_material) return R.id.favorite_button;
        if (id == R.dimen.abc_action_bar_icon_vertical_padding_material) return R.id.share_button;
        // images
        if (id == R.animator.m3_extended_fab_state_list_animator) return R.drawable.fav_on;
        if (id == R.animator.mtrl_btn_state_list_anim) return R.drawable.fav_off;
        if (id == R.animator.mtrl_extended_fab_change_size_expand_motion_spec) return R.drawable.dict_en;
        if (id == R.animator.mtrl_extended_fab_hide_motion_spec) return R.drawable.dict_ur;
        if (id == R.animator.mtrl_btn_unelevated_state_list_anim) return R.drawable.history;
        // strings
        if (id == androidx.work.R.bool.enable_system_job_service_default) return R.string.share_title;
        // No key matched, so the id passes through; R.layout.list_page, for example, comes back
        // unchanged.
        return id;
    }
}
