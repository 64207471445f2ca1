package com.alleno.display;

public final class R {
  private R() {}
  public static final class color {
    public static int papao_accent = 0x7f010000;
    public static int papao_background = 0x7f010001;
    private color() {}
  }
  public static final class drawable {
    public static int ic_display = 0x7f020000;
    public static int tv_banner = 0x7f020001;
    private drawable() {}
  }
  public static final class string {
    public static int app_name = 0x7f030000;
    private string() {}
  }
  public static final class style {
    public static int AppTheme = 0x7f040000;
    private style() {}
  }
}
