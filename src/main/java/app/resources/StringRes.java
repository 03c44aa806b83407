/*
 * Maps names to int ids in the same way as IdRes, but here every value begins with 0x7f11 instead
 * of 0x7f0a. Within each group the values rise in the order the names are listed, and no two
 * fields share a value. The constant group is copied into callers at compile time. The second
 * group, assigned in the static block, is read from the class at run time, and its values fill
 * gaps left by the first group. Several names also appear in IdRes, and only the class qualifier
 * tells them apart.
 */
package app.resources;

/**
 * Has no instance state; every member is a static int.
 */
public final class StringRes {
    /**
     * Constant variables start here, at 0x7f110000, and the first run of names climbs with no gaps
     * through 0x7f11001a. Callers keep the copied literal until they are recompiled.
     */
    public static final int abc_action_bar_home_description = 0x7f110000;
    public static final int abc_action_bar_up_description = 0x7f110001;
    public static final int abc_action_menu_overflow_description = 0x7f110002;
    public static final int abc_action_mode_done = 0x7f110003;
    public static final int abc_activity_chooser_view_see_all = 0x7f110004;
    public static final int abc_activitychooserview_choose_application = 0x7f110005;
    public static final int abc_capital_off = 0x7f110006;
    public static final int abc_capital_on = 0x7f110007;
    public static final int abc_menu_alt_shortcut_label = 0x7f110008;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;
    public static final int abc_menu_delete_shortcut_label = 0x7f11000a;
    public static final int abc_menu_enter_shortcut_label = 0x7f11000b;
    public static final int abc_menu_function_shortcut_label = 0x7f11000c;
    public static final int abc_menu_meta_shortcut_label = 0x7f11000d;
    public static final int abc_menu_shift_shortcut_label = 0x7f11000e;
    public static final int abc_menu_space_shortcut_label = 0x7f11000f;
    public static final int abc_menu_sym_shortcut_label = 0x7f110010;
    public static final int abc_prepend_shortcut_label = 0x7f110011;
    public static final int abc_search_hint = 0x7f110012;
    public static final int abc_searchview_description_clear = 0x7f110013;
    public static final int abc_searchview_description_query = 0x7f110014;
    public static final int abc_searchview_description_search = 0x7f110015;
    public static final int abc_searchview_description_submit = 0x7f110016;
    public static final int abc_searchview_description_voice = 0x7f110017;
    public static final int abc_shareactionprovider_share_with = 0x7f110018;
    public static final int abc_shareactionprovider_share_with_application = 0x7f110019;
    public static final int abc_toolbar_collapse_description = 0x7f11001a;
    /**
     * Jumps from 0x7f11001a to 0x7f110024, and no field uses the values in between. The next
     * value, 0x7f110025, is missing from this list because app_name takes it in the static block.
     */
    public static final int ada_got_it_button = 0x7f110024;
    public static final int app_updated_message = 0x7f110026;
    public static final int app_updated_title = 0x7f110027;
    public static final int appbar_scrolling_view_behavior = 0x7f110028;
    public static final int audio = 0x7f110034;
    public static final int auth_password_cannot_be_commonly_used = 0x7f110046;
    public static final int auth_password_cannot_contain_consecutive = 0x7f110047;
    public static final int auth_password_cannot_contain_previous = 0x7f110048;
    public static final int auth_password_does_not_meet_two = 0x7f11004b;
    public static final int auth_password_exclude_commonly_used = 0x7f11004c;
    public static final int auth_password_exclude_consecutive = 0x7f11004d;
    public static final int auth_password_exclude_previous = 0x7f11004e;
    public static final int auth_password_include_8_chars = 0x7f11004f;
    public static final int auth_password_include_lowercase = 0x7f110050;
    public static final int auth_password_include_number = 0x7f110051;
    public static final int auth_password_include_special = 0x7f110052;
    public static final int auth_password_include_uppercase = 0x7f110053;
    public static final int auth_password_missing_8_chars = 0x7f110054;
    public static final int auth_password_missing_lowercase = 0x7f110055;
    public static final int auth_password_missing_number = 0x7f110056;
    public static final int auth_password_missing_special = 0x7f110057;
    public static final int auth_password_missing_uppercase = 0x7f110058;
    public static final int auth_password_must_exclude = 0x7f110059;
    public static final int auth_password_must_include = 0x7f11005a;
    public static final int bottom_sheet_behavior = 0x7f110061;
    public static final int character_counter_content_description = 0x7f110066;
    public static final int character_counter_pattern = 0x7f110068;
    public static final int description_player_ffwd = 0x7f1100a8;
    public static final int description_player_fullscreen = 0x7f1100a9;
    public static final int description_player_next = 0x7f1100aa;
    public static final int description_player_pause = 0x7f1100ab;
    public static final int description_player_prev = 0x7f1100ac;
    public static final int description_player_rew = 0x7f1100ad;
    /**
     * Follows the run-time group from 0x7f1100b0 to 0x7f1100b7 directly. One series of names is
     * therefore split across both groups.
     */
    public static final int device_auth_biometric_touch_fingerprint_scanner = 0x7f1100b8;
    public static final int device_auth_cancel = 0x7f1100b9;
    public static final int device_auth_failure = 0x7f1100ba;
    public static final int device_auth_or = 0x7f1100bb;
    public static final int device_auth_sign_in_with = 0x7f1100bc;
    public static final int dialog_error_title = 0x7f1100be;
    public static final int dialog_unknown_error = 0x7f1100bf;
    public static final int enable_background_audio = 0x7f1100c0;
    public static final int error_network_lost_body = 0x7f1100cd;
    public static final int error_network_lost_title = 0x7f1100ce;
    public static final int fab_transformation_scrim_behavior = 0x7f1100e5;
    public static final int fab_transformation_sheet_behavior = 0x7f1100e6;
    public static final int hide_bottom_view_on_scroll_behavior = 0x7f1100f1;
    public static final int logging = 0x7f110140;
    public static final int logging_normal = 0x7f110141;
    public static final int logging_verbose = 0x7f110142;
    public static final int mtrl_chip_close_icon_content_description = 0x7f11017d;
    /**
     * IdRes.off has a different value, 0x7f0a01e9, and either one compiles wherever an int is
     * expected.
     */
    public static final int off = 0x7f1101a8;
    public static final int onboarding_default_message = 0x7f1101a9;
    public static final int onboarding_got_it = 0x7f1101aa;
    public static final int password_toggle_content_description = 0x7f1101ae;
    public static final int path_password_eye = 0x7f1101af;
    public static final int path_password_eye_mask_strike_through = 0x7f1101b0;
    public static final int path_password_eye_mask_visible = 0x7f1101b1;
    public static final int path_password_strike_through = 0x7f1101b2;
    public static final int pnd_accessibility = 0x7f1101bf;
    public static final int pnd_app_id_testing = 0x7f1101c0;
    public static final int pnd_app_url = 0x7f1101c1;
    public static final int pnd_button_disconnect = 0x7f1101c2;
    public static final int pnd_capture_button_accessibility_description = 0x7f1101c3;
    public static final int pnd_capture_mode_accessibility_description = 0x7f1101c4;
    public static final int pnd_close_button_accessibility_description = 0x7f1101c5;
    public static final int pnd_connected = 0x7f1101c6;
    public static final int pnd_data_hash = 0x7f1101c7;
    public static final int pnd_data_url = 0x7f1101c8;
    public static final int pnd_debug_log = 0x7f1101c9;
    public static final int pnd_device_hash = 0x7f1101ca;
    public static final int pnd_device_url = 0x7f1101cb;
    public static final int pnd_disconnected_permanently = 0x7f1101cc;
    public static final int pnd_err_already_init = 0x7f1101cd;
    public static final int pnd_image_accessibility_description = 0x7f1101ce;
    public static final int pnd_jsonpath_log = 0x7f1101cf;
    public static final int pnd_pager_accessibility_description = 0x7f1101d0;
    public static final int pnd_paired_connected_button_accessibility_description = 0x7f1101d1;
    public static final int pnd_paired_disconnected_button_accessibility_description = 0x7f1101d2;
    public static final int pnd_pairing_buttton_name_tag = 0x7f1101d3;
    public static final int pnd_pairing_error_occurred = 0x7f1101d4;
    public static final int pnd_radio_button_accessibility_description = 0x7f1101d5;
    public static final int pnd_rating_bar_access_desc = 0x7f1101d6;
    public static final int pnd_sdk_version = 0x7f1101d7;
    public static final int pnd_sending_image = 0x7f1101d8;
    public static final int pnd_something_went_wrong = 0x7f1101d9;
    public static final int pnd_test_mode_accessibility_description = 0x7f1101da;
    public static final int pnd_test_mode_connected_button_accessibility_description = 0x7f1101db;
    public static final int pnd_test_mode_disconnected_button_accessibility_description = 0x7f1101dc;
    public static final int pnd_visual_accessibility = 0x7f1101dd;
    public static final int pnd_visual_image_accessibility_description = 0x7f1101de;
    public static final int pnd_your_screenshot_was = 0x7f1101df;
    /**
     * Comes straight after rating_sure at 0x7f110209, which is assigned in the static block.
     */
    public static final int retry = 0x7f11020a;
    public static final int search_menu_title = 0x7f11020b;
    public static final int status_bar_notification_info_overflow = 0x7f11020f;
    /**
     * IdRes.text is 0x7f0a02ab and this one is 0x7f110216. Choosing the wrong class still compiles
     * and silently yields the other value.
     */
    public static final int text = 0x7f110216;
    public static final int version_store_prefix = 0x7f11021f;
    public static final int version_update_later_button = 0x7f110220;
    public static final int version_update_now_button = 0x7f110221;
    public static final int version_update_recommended_text = 0x7f110222;
    public static final int version_update_recommended_title = 0x7f110223;
    public static final int version_update_required_text = 0x7f110224;
    public static final int version_update_required_title = 0x7f110225;
    public static final int video = 0x7f110226;
    /**
     * Largest value in the class. Nothing in either group uses a value above 0x7f110227.
     */
    public static final int video_unknown_error = 0x7f110227;

    /**
     * Forty-one blank finals, matched one for one by the assignments below. A field added here
     * without an assignment, or with two, fails to compile. None of these fields can be used as a
     * switch case label.
     */
    public static final int app_name;
    public static final int device_auth_alert_enable_ok;
    public static final int device_auth_alert_enable_prompt;
    public static final int device_auth_alert_recommend_device_authentication;
    public static final int device_auth_alert_recommend_device_authentication_goto_settings;
    public static final int device_auth_alert_recommend_device_authentication_never_again;
    public static final int device_auth_alert_recommend_device_authentication_not_now;
    public static final int device_auth_authenticate;
    public static final int device_auth_authenticate_enter_credentials;
    public static final int device_auth_try_pin;
    public static final int error_drm_not_supported;
    public static final int error_drm_unknown;
    public static final int error_drm_unsupported_scheme;
    public static final int error_instantiating_decoder;
    public static final int error_network_client;
    public static final int error_network_connection;
    public static final int error_network_exception;
    public static final int error_network_ok;
    public static final int error_network_server;
    public static final int error_network_title;
    public static final int error_network_unknown;
    public static final int error_no_decoder;
    public static final int error_no_secure_decoder;
    public static final int error_querying_decoders;
    public static final int rating_are_you_enjoying;
    public static final int rating_email_request;
    public static final int rating_feedback;
    public static final int rating_i_am;
    public static final int rating_no_thanks;
    public static final int rating_not_really;
    public static final int rating_ok;
    public static final int rating_rating_request;
    public static final int rating_sure;
    public static final int storage_permission_denied;
    public static final int timeout_dialog_body_a;
    public static final int timeout_dialog_body_b;
    public static final int timeout_dialog_body_b_singular;
    public static final int timeout_dialog_body_c;
    public static final int timeout_dialog_sign_out;
    public static final int timeout_dialog_stay_signed_in;
    public static final int timeout_dialog_title;

    // Assigned at class initialization, so these ids are not compile-time constants.
    static {
        // Takes 0x7f110025, which lies between ada_got_it_button at 0x7f110024 and
        // app_updated_message at 0x7f110026. The first read of any field in this group runs the
        // whole block.
        app_name = 0x7f110025;
        device_auth_alert_enable_ok = 0x7f1100b0;
        device_auth_alert_enable_prompt = 0x7f1100b1;
        device_auth_alert_recommend_device_authentication = 0x7f1100b2;
        device_auth_alert_recommend_device_authentication_goto_settings = 0x7f1100b3;
        device_auth_alert_recommend_device_authentication_never_again = 0x7f1100b4;
        device_auth_alert_recommend_device_authentication_not_now = 0x7f1100b5;
        device_auth_authenticate = 0x7f1100b6;
        device_auth_authenticate_enter_credentials = 0x7f1100b7;
        // Takes 0x7f1100bd, directly after the constant device_auth_sign_in_with at 0x7f1100bc and
        // before dialog_error_title at 0x7f1100be.
        device_auth_try_pin = 0x7f1100bd;
        error_drm_not_supported = 0x7f1100c2;
        error_drm_unknown = 0x7f1100c3;
        error_drm_unsupported_scheme = 0x7f1100c4;
        error_instantiating_decoder = 0x7f1100c8;
        error_network_client = 0x7f1100ca;
        error_network_connection = 0x7f1100cb;
        error_network_exception = 0x7f1100cc;
        // Takes 0x7f1100d0, while the constant error_network_lost_title is 0x7f1100ce. The value
        // 0x7f1100cf belongs to no field in this class.
        error_network_ok = 0x7f1100d0;
        error_network_server = 0x7f1100d1;
        error_network_title = 0x7f1100d2;
        error_network_unknown = 0x7f1100d3;
        error_no_decoder = 0x7f1100d5;
        error_no_secure_decoder = 0x7f1100d7;
        error_querying_decoders = 0x7f1100db;
        rating_are_you_enjoying = 0x7f110201;
        rating_email_request = 0x7f110202;
        rating_feedback = 0x7f110203;
        rating_i_am = 0x7f110204;
        rating_no_thanks = 0x7f110205;
        rating_not_really = 0x7f110206;
        rating_ok = 0x7f110207;
        rating_rating_request = 0x7f110208;
        rating_sure = 0x7f110209;
        // Takes 0x7f110210, between the constants status_bar_notification_info_overflow at
        // 0x7f11020f and text at 0x7f110216.
        storage_permission_denied = 0x7f110210;
        timeout_dialog_body_a = 0x7f110217;
        timeout_dialog_body_b = 0x7f110218;
        timeout_dialog_body_b_singular = 0x7f110219;
        timeout_dialog_body_c = 0x7f11021a;
        // IdRes declares a field with this name as the constant 0x7f0a02be. Here it is a run-time
        // value, 0x7f11021b.
        timeout_dialog_sign_out = 0x7f11021b;
        timeout_dialog_stay_signed_in = 0x7f11021c;
        // Completes the run from 0x7f110217 to 0x7f11021d, which sits between text at 0x7f110216
        // and version_store_prefix at 0x7f11021f. The value 0x7f11021e is used by no field.
        timeout_dialog_title = 0x7f11021d;
    }
}
