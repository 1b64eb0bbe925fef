package android.support.v7.d;

public final class b {
    public static final int compat_button_inset_horizontal_material = 2131099731;
    public static final int compat_button_inset_vertical_material = 2131099732;
    public static final int compat_button_padding_horizontal_material = 2131099733;
    public static final int compat_button_padding_vertical_material = 2131099734;
    public static final int compat_control_corner_material = 2131099735;
    public static final int fastscroll_default_thickness;
    public static final int fastscroll_margin;
    public static final int fastscroll_minimum_range;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099798;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131099799;
    public static final int item_touch_helper_swipe_escape_velocity = 2131099800;
    public static final int notification_action_icon_size = 2131099809;
    public static final int notification_action_text_size = 2131099810;
    public static final int notification_big_circle_margin = 2131099811;
    public static final int notification_content_margin_start = 2131099812;
    public static final int notification_large_icon_height = 2131099813;
    public static final int notification_large_icon_width = 2131099814;
    public static final int notification_main_column_padding_top = 2131099815;
    public static final int notification_media_narrow_margin = 2131099816;
    public static final int notification_right_icon_size = 2131099817;
    public static final int notification_right_side_padding_top = 2131099818;
    public static final int notification_small_icon_background_padding = 2131099819;
    public static final int notification_small_icon_size_as_large = 2131099820;
    public static final int notification_subtext_size = 2131099821;
    public static final int notification_top_pad = 2131099822;
    public static final int notification_top_pad_large_text = 2131099823;

    static {
        fastscroll_default_thickness = 2131099780;
        fastscroll_margin = 2131099781;
        fastscroll_minimum_range = 2131099782;
    }
}
