package com.dorbevia.liuyao;

/**
 * Automatic resource index for application packaging.
 */
public final class R {

  private R() { }

  public static final class color {
    private color() { }
    public static int app_black = 0x7f020002;
    public static int app_cinnabar = 0x7f020003;
    public static int app_cinnabar_glow = 0x7f020004;
    public static int app_cinnabar_hi = 0x7f020005;
    public static int app_coin_shade = 0x7f020006;
    public static int app_coin_text = 0x7f020007;
    public static int app_gold = 0x7f020008;
    public static int app_gold_deep = 0x7f020009;
    public static int app_gold_entry = 0x7f02000a;
    public static int app_gold_glow = 0x7f02000b;
    public static int app_gold_glow_hot = 0x7f02000c;
    public static int app_gold_hairline = 0x7f02000d;
    public static int app_gold_hi = 0x7f02000e;
    public static int app_gold_hot = 0x7f02000f;
    public static int app_gold_lo = 0x7f020010;
    public static int app_gold_pale = 0x7f020011;
    public static int app_gold_soft = 0x7f020012;
    public static int app_ink = 0x7f020013;
    public static int app_ink_2 = 0x7f020014;
    public static int app_ink_3 = 0x7f020015;
    public static int app_ink_glow = 0x7f020016;
    public static int app_ink_hole = 0x7f020017;
    public static int app_ink_orb = 0x7f020018;
    public static int app_ink_panel_hi = 0x7f020019;
    public static int app_ink_panel_lo = 0x7f02001a;
    public static int app_ink_sheet = 0x7f02001b;
    public static int app_ink_tab_bar = 0x7f02001c;
    public static int app_launch_background = 0x7f02001d;
    public static int app_line = 0x7f02001e;
    public static int app_moon = 0x7f02001f;
    public static int app_moon_2 = 0x7f020020;
    public static int app_moon_3 = 0x7f020021;
    public static int app_moon_body = 0x7f020022;
    public static int app_on_gold = 0x7f020023;
    public static int app_silk = 0x7f020024;
    public static int app_silk_frame = 0x7f020025;
    public static int app_silk_gold = 0x7f020026;
    public static int app_silk_hi = 0x7f020027;
    public static int app_silk_ink = 0x7f020028;
    public static int app_silk_ink_2 = 0x7f020029;
    public static int app_silk_line = 0x7f02002a;
    public static int app_silk_lo = 0x7f02002b;
    public static int app_white = 0x7f02002c;
    public static int app_widget_night = 0x7f02002d;
    public static int ic_launcher_background = 0x7f020030;
    public static int widget_border = 0x7f020035;
    public static int widget_button_border = 0x7f020036;
    public static int widget_paper_frame = 0x7f020037;
  }

  public static final class drawable {
    private drawable() { }
    public static int grain = 0x7f040000;
    public static int ic_launcher_foreground = 0x7f040007;
    public static int ic_launcher_monochrome = 0x7f040008;
    public static int widget_bg = 0x7f040016;
    public static int widget_button_gold = 0x7f040017;
    public static int widget_button_line = 0x7f040018;
    public static int widget_paper = 0x7f040019;
    public static int widget_preview_small = 0x7f04001a;
  }

  public static final class font {
    private font() { }
    public static int huiwen_zhengkai_regular = 0x7f050000;
    public static int ma_shan_zheng_regular = 0x7f050001;
    public static int noto_serif_sc_regular = 0x7f050002;
    public static int noto_serif_sc_semibold = 0x7f050003;
    public static int widget_body = 0x7f050004;
    public static int widget_display = 0x7f050005;
    public static int widget_title = 0x7f050006;
    public static int zcool_xiaowei_regular = 0x7f050007;
  }

  public static final class id {
    private id() { }
    public static int widget_date = 0x7f06006d;
    public static int widget_detail = 0x7f06006e;
    public static int widget_due_actions = 0x7f06006f;
    public static int widget_due_hint = 0x7f060070;
    public static int widget_glyph = 0x7f060071;
    public static int widget_hint = 0x7f060072;
    public static int widget_name = 0x7f060073;
    public static int widget_paper = 0x7f060074;
    public static int widget_paper_name = 0x7f060075;
    public static int widget_progress = 0x7f060076;
    public static int widget_root = 0x7f060077;
    public static int widget_title = 0x7f060078;
    public static int widget_unchanged = 0x7f060079;
  }

  public static final class layout {
    private layout() { }
    public static int widget_preview = 0x7f080009;
    public static int widget_small = 0x7f08000a;
    public static int widget_wide = 0x7f08000b;
  }

  public static final class mipmap {
    private mipmap() { }
    public static int ic_launcher = 0x7f090000;
  }

  public static final class string {
    private string() { }
    public static int app_name = 0x7f0a0003;
    public static int widget_description = 0x7f0a0021;
    public static int widget_name = 0x7f0a0022;
  }

  public static final class style {
    private style() { }
    public static int Theme_Liuyao = 0x7f0b0007;
  }

  public static final class xml {
    private xml() { }
    public static int backup_rules = 0x7f0d0000;
    public static int data_extraction_rules = 0x7f0d0001;
    public static int file_paths = 0x7f0d0002;
    public static int letter_widget_info = 0x7f0d0003;
    public static int network_security_config = 0x7f0d0004;
  }
}
