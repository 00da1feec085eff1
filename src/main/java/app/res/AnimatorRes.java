/*
 * Gives names to nineteen int identifiers that together cover every value from 0x7f020000 to
 * 0x7f020012 exactly once. As static final ints with constant initializers, they are copied by the
 * Java compiler into each class that reads them, so a changed value reaches those classes only
 * after they are recompiled.
 */
package app.res;

public final class AnimatorRes {
	/**
	 * Declaration order differs from value order: these four hold 0x7f020003 to 0x7f020006, while
	 * the design_ fields below take the lower 0x7f020000 to 0x7f020002.
	 */
	public static final int linear_indeterminate_line1_head_interpolator = 0x7f020003;
	public static final int linear_indeterminate_line1_tail_interpolator = 0x7f020004;
	public static final int linear_indeterminate_line2_head_interpolator = 0x7f020005;
	public static final int linear_indeterminate_line2_tail_interpolator = 0x7f020006;
	public static final int design_appbar_state_list_animator = 0x7f020000;
	public static final int design_fab_hide_motion_spec = 0x7f020001;
	public static final int design_fab_show_motion_spec = 0x7f020002;
	/**
	 * From here the mtrl_ fields rise by one per field without gaps up to 0x7f020012, the highest
	 * value in the class.
	 */
	public static final int mtrl_btn_state_list_anim = 0x7f020007;
	public static final int mtrl_btn_unelevated_state_list_anim = 0x7f020008;
	public static final int mtrl_card_state_list_anim = 0x7f020009;
	public static final int mtrl_chip_state_list_anim = 0x7f02000a;
	public static final int mtrl_extended_fab_change_size_motion_spec = 0x7f02000b;
	public static final int mtrl_extended_fab_hide_motion_spec = 0x7f02000c;
	public static final int mtrl_extended_fab_show_motion_spec = 0x7f02000d;
	public static final int mtrl_extended_fab_state_list_animator = 0x7f02000e;
	public static final int mtrl_fab_hide_motion_spec = 0x7f02000f;
	public static final int mtrl_fab_show_motion_spec = 0x7f020010;
	public static final int mtrl_fab_transformation_sheet_collapse_spec = 0x7f020011;
	public static final int mtrl_fab_transformation_sheet_expand_spec = 0x7f020012;

}
