/*
 * Names twenty-one int identifiers in ascending order from 0x7f090000 to 0x7f090016, where the
 * alphabetical order of the names matches numeric order. Each static final int with a constant
 * initializer is copied into the classes that read it at compile time, so those classes must be
 * recompiled to see a change.
 */
package app.res;

public final class IntegerRes {
	public static final int abc_config_activityDefaultDur = 0x7f090000;
	public static final int abc_config_activityShortDur = 0x7f090001;
	public static final int app_bar_elevation_anim_duration = 0x7f090002;
	public static final int bottom_sheet_slide_duration = 0x7f090003;
	public static final int cancel_button_image_alpha = 0x7f090004;
	/**
	 * 0x7f090005 is skipped, so config_tooltipAnimTime follows cancel_button_image_alpha with a
	 * step of two.
	 */
	public static final int config_tooltipAnimTime = 0x7f090006;
	public static final int design_snackbar_text_max_lines = 0x7f090007;
	public static final int design_tab_indicator_anim_duration_ms = 0x7f090008;
	/**
	 * 0x7f090009 is also unassigned, the second and last gap in this sequence.
	 */
	public static final int hide_password_duration = 0x7f09000a;
	public static final int mtrl_badge_max_character_count = 0x7f09000b;
	public static final int mtrl_btn_anim_delay_ms = 0x7f09000c;
	/**
	 * Despite the _ms suffix, the field's own value is simply the next number in the sequence,
	 * 0x7f09000d, like its neighbours without a time suffix.
	 */
	public static final int mtrl_btn_anim_duration_ms = 0x7f09000d;
	public static final int mtrl_calendar_header_orientation = 0x7f09000e;
	public static final int mtrl_calendar_selection_text_lines = 0x7f09000f;
	public static final int mtrl_calendar_year_selector_span = 0x7f090010;
	public static final int mtrl_card_anim_delay_ms = 0x7f090011;
	public static final int mtrl_card_anim_duration_ms = 0x7f090012;
	public static final int mtrl_chip_anim_duration = 0x7f090013;
	public static final int mtrl_tab_indicator_anim_duration_ms = 0x7f090014;
	public static final int show_password_duration = 0x7f090015;
	public static final int status_bar_notification_info_maxnum = 0x7f090016;

}
