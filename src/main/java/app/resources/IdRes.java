/*
 * Maps names to fixed int ids, grouped by name prefix and listed in the same rising order as the
 * names. Every value in the class begins with 0x7f0a, and no two fields share a value. Most fields
 * are constant variables with literal initializers, so the compiler copies their values into the
 * code that reads them. The last group is declared without values and gets them in a static block.
 * Reading one of those fields therefore goes through the class at run time and, on first use, runs
 * its initializer.
 */
package app.resources;

/**
 * Holds only static fields, so any instance created through the default constructor carries no
 * state of its own. All lookups are written as IdRes.name.
 */
public final class IdRes {
    /**
     * Fields of this form are compile-time constants. A class compiled against them keeps the
     * literal it copied, so changing a value here does not affect such a class until it is
     * recompiled. These fields can also serve as switch case labels and annotation values.
     */
    public static final int action0 = 0x7f0a003d;
    public static final int action_bar = 0x7f0a003e;
    public static final int action_bar_activity_content = 0x7f0a003f;
    public static final int action_bar_container = 0x7f0a0040;
    public static final int action_bar_root = 0x7f0a0041;
    public static final int action_bar_spinner = 0x7f0a0042;
    public static final int action_bar_subtitle = 0x7f0a0043;
    public static final int action_bar_title = 0x7f0a0044;
    public static final int action_container = 0x7f0a0045;
    public static final int action_context_bar = 0x7f0a0046;
    public static final int action_divider = 0x7f0a0047;
    public static final int action_image = 0x7f0a0048;
    public static final int action_menu_divider = 0x7f0a0049;
    public static final int action_menu_presenter = 0x7f0a004a;
    public static final int action_mode_bar = 0x7f0a004b;
    public static final int action_mode_bar_stub = 0x7f0a004c;
    public static final int action_mode_close_button = 0x7f0a004d;
    public static final int action_text = 0x7f0a004e;
    public static final int actions = 0x7f0a004f;
    public static final int activity_chooser_view_content = 0x7f0a0050;
    /**
     * The values from 0x7f0a0051 to 0x7f0a0054 are skipped between the previous field and this
     * one, and no field in this class holds any of them. Gaps like this recur down the list, so
     * the position of a name cannot be used to work out its value.
     */
    public static final int add = 0x7f0a0055;
    public static final int alertTitle = 0x7f0a0056;
    public static final int always = 0x7f0a0058;
    public static final int async = 0x7f0a005e;
    public static final int auto = 0x7f0a007c;
    public static final int baseline = 0x7f0a007d;
    public static final int beginning = 0x7f0a007e;
    public static final int blocking = 0x7f0a007f;
    public static final int bottom = 0x7f0a0080;
    public static final int btnDisconnect = 0x7f0a0087;
    public static final int buttonPanel = 0x7f0a0089;
    public static final int cancel_action = 0x7f0a0097;
    public static final int center = 0x7f0a009a;
    public static final int checkbox = 0x7f0a009f;
    public static final int checked = 0x7f0a00a0;
    public static final int chronometer = 0x7f0a00a6;
    public static final int collapseActionView = 0x7f0a00ab;
    public static final int column = 0x7f0a00ac;
    public static final int column_reverse = 0x7f0a00ad;
    public static final int container = 0x7f0a00bd;
    public static final int content = 0x7f0a00be;
    public static final int contentPanel = 0x7f0a00bf;
    public static final int coordinator = 0x7f0a00c1;
    public static final int custom = 0x7f0a00ee;
    public static final int customPanel = 0x7f0a00ef;
    public static final int decor_content_parent = 0x7f0a00f2;
    public static final int default_activity_button = 0x7f0a00f3;
    public static final int design_bottom_sheet = 0x7f0a00f4;
    public static final int design_menu_item_action_area = 0x7f0a00f5;
    public static final int design_menu_item_action_area_stub = 0x7f0a00f6;
    public static final int design_menu_item_text = 0x7f0a00f7;
    public static final int design_navigation_view = 0x7f0a00f8;
    public static final int dialog_button = 0x7f0a0106;
    public static final int disableHome = 0x7f0a0107;
    public static final int edit_query = 0x7f0a010a;
    public static final int end = 0x7f0a010b;
    public static final int end_padder = 0x7f0a010c;
    public static final int expand_activities_button = 0x7f0a0115;
    public static final int expanded_menu = 0x7f0a0116;
    public static final int fill = 0x7f0a0119;
    public static final int filled = 0x7f0a011c;
    public static final int fixed = 0x7f0a011f;
    public static final int flex_end = 0x7f0a0120;
    public static final int flex_start = 0x7f0a0121;
    public static final int forever = 0x7f0a0123;
    public static final int ghost_view = 0x7f0a0128;
    public static final int got_it_button = 0x7f0a012b;
    public static final int group_divider = 0x7f0a012c;
    public static final int home = 0x7f0a012f;
    public static final int homeAsUp = 0x7f0a0130;
    public static final int icon = 0x7f0a0132;
    public static final int icon_group = 0x7f0a0133;
    public static final int ifRoom = 0x7f0a0134;
    public static final int image = 0x7f0a0135;
    public static final int imageViewFail = 0x7f0a0136;
    public static final int imageViewSuccess = 0x7f0a0137;
    public static final int info = 0x7f0a013a;
    public static final int insert_connected_title = 0x7f0a013b;
    public static final int insert_testmode_container = 0x7f0a013c;
    public static final int insert_visual_container = 0x7f0a013d;
    public static final int insert_visual_scrollview_container = 0x7f0a013e;
    public static final int insrt_view_pager = 0x7f0a013f;
    public static final int insrt_view_pager_container = 0x7f0a0140;
    public static final int insrt_view_pager_indicator = 0x7f0a0141;
    public static final int italic = 0x7f0a0148;
    public static final int item_touch_helper_previous_elevation = 0x7f0a0149;
    public static final int labeled = 0x7f0a0176;
    public static final int largeLabel = 0x7f0a0177;
    public static final int left = 0x7f0a0178;
    public static final int line1 = 0x7f0a017a;
    public static final int line3 = 0x7f0a017b;
    public static final int listMode = 0x7f0a017c;
    public static final int list_item = 0x7f0a017d;
    public static final int listen_mode_status = 0x7f0a017f;
    public static final int masked = 0x7f0a0190;
    public static final int mb_input_edittext = 0x7f0a0191;
    public static final int mb_input_header = 0x7f0a0192;
    public static final int mb_input_helper_or_error = 0x7f0a0193;
    public static final int media_actions = 0x7f0a01b2;
    public static final int media_controller_compat_view_tag = 0x7f0a01b3;
    public static final int message = 0x7f0a01b5;
    public static final int middle = 0x7f0a01b6;
    public static final int mini = 0x7f0a01b7;
    public static final int mtrl_child_content_container = 0x7f0a01cc;
    public static final int mtrl_internal_children_alpha_tag = 0x7f0a01cd;
    public static final int multiply = 0x7f0a01d8;
    public static final int navigation_header_container = 0x7f0a01dd;
    public static final int never = 0x7f0a01de;
    public static final int none = 0x7f0a01e3;
    public static final int normal = 0x7f0a01e4;
    public static final int notification_background = 0x7f0a01e5;
    public static final int notification_main_column = 0x7f0a01e6;
    public static final int notification_main_column_container = 0x7f0a01e7;
    public static final int nowrap = 0x7f0a01e8;
    /**
     * The same name appears in StringRes with a different value: IdRes.off is 0x7f0a01e9 and
     * StringRes.off is 0x7f1101a8. Both are plain ints, so the compiler accepts either one
     * wherever an int is expected; only the class qualifier decides which value is used.
     */
    public static final int off = 0x7f0a01e9;
    public static final int on = 0x7f0a01ea;
    public static final int onboarding_message = 0x7f0a01eb;
    public static final int onboarding_speech_bubble = 0x7f0a01ec;
    public static final int outline = 0x7f0a01ee;
    public static final int pairingViewFail = 0x7f0a01ef;
    public static final int pairing_mode_status = 0x7f0a01f0;
    public static final int parallax = 0x7f0a01f1;
    public static final int parentPanel = 0x7f0a01f2;
    public static final int parent_matrix = 0x7f0a01f3;
    public static final int pin = 0x7f0a0205;
    public static final int pnd_containerId = 0x7f0a0206;
    public static final int pnd_tapOnDialogLayout = 0x7f0a0207;
    public static final int pnd_tapOnDialogProgressBar = 0x7f0a0208;
    public static final int progress_bar = 0x7f0a020c;
    public static final int progress_circular = 0x7f0a020d;
    public static final int progress_horizontal = 0x7f0a020e;
    public static final int radio = 0x7f0a0230;
    public static final int right = 0x7f0a0234;
    public static final int right_icon = 0x7f0a0235;
    public static final int right_side = 0x7f0a0236;
    public static final int row = 0x7f0a0239;
    public static final int row_reverse = 0x7f0a023b;
    public static final int save_non_transition_alpha = 0x7f0a023c;
    public static final int screen = 0x7f0a023f;
    public static final int scrollIndicatorDown = 0x7f0a0241;
    public static final int scrollIndicatorUp = 0x7f0a0242;
    public static final int scrollView = 0x7f0a0243;
    public static final int scrollable = 0x7f0a0244;
    public static final int search_badge = 0x7f0a0246;
    public static final int search_bar = 0x7f0a0247;
    public static final int search_button = 0x7f0a0248;
    public static final int search_close_btn = 0x7f0a0249;
    public static final int search_edit_frame = 0x7f0a024a;
    public static final int search_go_btn = 0x7f0a024b;
    public static final int search_mag_icon = 0x7f0a024c;
    public static final int search_plate = 0x7f0a024d;
    public static final int search_src_text = 0x7f0a024e;
    public static final int search_voice_btn = 0x7f0a024f;
    public static final int select_dialog_listview = 0x7f0a025a;
    public static final int selected = 0x7f0a025b;
    public static final int shortcut = 0x7f0a025f;
    public static final int showCustom = 0x7f0a0260;
    public static final int showHome = 0x7f0a0261;
    public static final int showTitle = 0x7f0a0262;
    public static final int smallLabel = 0x7f0a026d;
    public static final int snackbar_action = 0x7f0a026e;
    public static final int snackbar_text = 0x7f0a026f;
    public static final int space_around = 0x7f0a0277;
    public static final int space_between = 0x7f0a0278;
    public static final int spacer = 0x7f0a0279;
    public static final int split_action_bar = 0x7f0a027c;
    public static final int src_atop = 0x7f0a027d;
    public static final int src_in = 0x7f0a027e;
    public static final int src_over = 0x7f0a027f;
    public static final int start = 0x7f0a0280;
    public static final int status_bar_latest_event_content = 0x7f0a0282;
    public static final int stretch = 0x7f0a0283;
    public static final int submenuarrow = 0x7f0a0284;
    public static final int submit_area = 0x7f0a0285;
    public static final int tabMode = 0x7f0a0295;
    public static final int tag_accessibility_actions = 0x7f0a0298;
    public static final int tag_accessibility_clickable_spans = 0x7f0a0299;
    public static final int tag_accessibility_heading = 0x7f0a029a;
    public static final int tag_accessibility_pane_title = 0x7f0a029b;
    public static final int tag_screen_reader_focusable = 0x7f0a029c;
    public static final int tag_transition_group = 0x7f0a029d;
    public static final int tag_unhandled_key_event_manager = 0x7f0a029e;
    public static final int tag_unhandled_key_listeners = 0x7f0a029f;
    public static final int text = 0x7f0a02ab;
    public static final int text2 = 0x7f0a02ac;
    public static final int textSpacerNoButtons = 0x7f0a02ae;
    public static final int textSpacerNoTitle = 0x7f0a02af;
    public static final int textinput_counter = 0x7f0a02b3;
    public static final int textinput_error = 0x7f0a02b4;
    public static final int textinput_helper_text = 0x7f0a02b5;
    public static final int timeout_dialog_message = 0x7f0a02bc;
    public static final int timeout_dialog_root = 0x7f0a02bd;
    /**
     * StringRes also has a field named timeout_dialog_sign_out, but there it is assigned in a
     * static block to 0x7f11021b. Here it is a constant, 0x7f0a02be, so the two fields behave
     * differently even though they share a name.
     */
    public static final int timeout_dialog_sign_out = 0x7f0a02be;
    public static final int timeout_dialog_stay_signed_in = 0x7f0a02bf;
    public static final int title = 0x7f0a02c0;
    public static final int titleDividerNoCustom = 0x7f0a02c1;
    public static final int title_template = 0x7f0a02c2;
    public static final int top = 0x7f0a02c4;
    public static final int topPanel = 0x7f0a02c5;
    public static final int touch_outside = 0x7f0a02c6;
    public static final int transition_current_scene = 0x7f0a02f4;
    public static final int transition_layout_save = 0x7f0a02f5;
    public static final int transition_position = 0x7f0a02f6;
    public static final int transition_scene_layoutid_cache = 0x7f0a02f7;
    public static final int transition_transform = 0x7f0a02f8;
    public static final int unchecked = 0x7f0a02f9;
    public static final int uniform = 0x7f0a02fa;
    public static final int unlabeled = 0x7f0a02fb;
    public static final int up = 0x7f0a02fc;
    public static final int useLogo = 0x7f0a02fd;
    public static final int video_error = 0x7f0a0301;
    public static final int view_offset_helper = 0x7f0a0308;
    public static final int visible = 0x7f0a0309;
    public static final int withText = 0x7f0a030d;
    public static final int wrap = 0x7f0a030f;
    public static final int wrap_content = 0x7f0a0310;
    /**
     * Largest value in the class. From action0 at 0x7f0a003d down to this line, each field is
     * larger than the one above it.
     */
    public static final int wrap_reverse = 0x7f0a0311;

    /**
     * Smaller than every field above: this group runs from 0x7f0a000a to 0x7f0a002a, while action0
     * starts at 0x7f0a003d. Its 33 fields fill that range with no gaps, since 0x2a - 0x0a + 1 =
     * 33.
     */
    public static final int accessibility_action_clickable_span = 0x7f0a000a;
    public static final int accessibility_custom_action_0 = 0x7f0a000b;
    public static final int accessibility_custom_action_1 = 0x7f0a000c;
    /**
     * Values follow the names as text, not as numbers. After _0 = 0x7f0a000b and _1 = 0x7f0a000c
     * comes _10 = 0x7f0a000d, and _2 is 0x7f0a0017, after _19. The id for suffix n is therefore
     * not 0x7f0a000b + n.
     */
    public static final int accessibility_custom_action_10 = 0x7f0a000d;
    public static final int accessibility_custom_action_11 = 0x7f0a000e;
    public static final int accessibility_custom_action_12 = 0x7f0a000f;
    public static final int accessibility_custom_action_13 = 0x7f0a0010;
    public static final int accessibility_custom_action_14 = 0x7f0a0011;
    public static final int accessibility_custom_action_15 = 0x7f0a0012;
    public static final int accessibility_custom_action_16 = 0x7f0a0013;
    public static final int accessibility_custom_action_17 = 0x7f0a0014;
    public static final int accessibility_custom_action_18 = 0x7f0a0015;
    public static final int accessibility_custom_action_19 = 0x7f0a0016;
    public static final int accessibility_custom_action_2 = 0x7f0a0017;
    public static final int accessibility_custom_action_20 = 0x7f0a0018;
    public static final int accessibility_custom_action_21 = 0x7f0a0019;
    public static final int accessibility_custom_action_22 = 0x7f0a001a;
    public static final int accessibility_custom_action_23 = 0x7f0a001b;
    public static final int accessibility_custom_action_24 = 0x7f0a001c;
    public static final int accessibility_custom_action_25 = 0x7f0a001d;
    public static final int accessibility_custom_action_26 = 0x7f0a001e;
    public static final int accessibility_custom_action_27 = 0x7f0a001f;
    public static final int accessibility_custom_action_28 = 0x7f0a0020;
    public static final int accessibility_custom_action_29 = 0x7f0a0021;
    public static final int accessibility_custom_action_3 = 0x7f0a0022;
    public static final int accessibility_custom_action_30 = 0x7f0a0023;
    public static final int accessibility_custom_action_31 = 0x7f0a0024;
    public static final int accessibility_custom_action_4 = 0x7f0a0025;
    public static final int accessibility_custom_action_5 = 0x7f0a0026;
    public static final int accessibility_custom_action_6 = 0x7f0a0027;
    public static final int accessibility_custom_action_7 = 0x7f0a0028;
    public static final int accessibility_custom_action_8 = 0x7f0a0029;
    /**
     * Ends the group at 0x7f0a002a. Suffixes 0 through 31 each appear once and are listed in text
     * order, so _9 sorts after _8 and comes last.
     */
    public static final int accessibility_custom_action_9 = 0x7f0a002a;

    /**
     * Blank finals: each one must be assigned exactly once in the static block below, and the
     * compiler rejects the class if one is missed or assigned twice. Because they are not constant
     * variables, these fields cannot be used as switch case labels or annotation values.
     */
    public static final int ffwd;
    public static final int fullscreen;
    public static final int mediacontroller_progress;
    public static final int next;
    public static final int pause;
    public static final int prev;
    public static final int rew;
    public static final int shutter;
    public static final int subtitles;
    public static final int surface_view;
    public static final int time;
    public static final int time_current;
    public static final int video_frame;
    public static final int video_thumbnail;

    // Assigned at class initialization, so these ids are not compile-time constants.
    static {
        // Each value here fits into a gap in the constant list above. For example, 0x7f0a0118
        // falls between expanded_menu at 0x7f0a0116 and fill at 0x7f0a0119. Any new value must
        // likewise avoid every value already used in this class.
        ffwd = 0x7f0a0118;
        fullscreen = 0x7f0a0127;
        mediacontroller_progress = 0x7f0a01b4;
        next = 0x7f0a01e0;
        pause = 0x7f0a0202;
        prev = 0x7f0a0209;
        rew = 0x7f0a0233;
        shutter = 0x7f0a0263;
        subtitles = 0x7f0a0286;
        surface_view = 0x7f0a0287;
        // With time_current just below, this uses 0x7f0a02ba and 0x7f0a02bb. Those sit directly
        // before the constant timeout_dialog_message at 0x7f0a02bc.
        time = 0x7f0a02ba;
        time_current = 0x7f0a02bb;
        video_frame = 0x7f0a0302;
        // Final assignment of the block. The first read of any field in this group initializes
        // IdRes and runs all fourteen assignments together. Reading a constant field from the list
        // above does not initialize the class.
        video_thumbnail = 0x7f0a0304;
    }
}
