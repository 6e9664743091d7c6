package ru.beltenia.app;

public final class R {
  private R() {
  }

  public static final class color {
    public static int md_icon_bg = 2130903044;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_md_notification = 2131034118;
    public static int md_icon = 2131034119;
    public static int md_launcher_background = 2131034120;
    public static int md_launcher_foreground = 2131034121;
    public static int md_short_ads = 2131034122;
    public static int md_short_news = 2131034123;
    public static int md_short_services = 2131034124;
    public static int md_short_settings = 2131034125;
    public static int md_short_update = 2131034126;
    public static int md_symbol = 2131034127;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int md_launcher = 2131296256;

    private mipmap() {
    }
  }

  public static final class string {
    public static int md_short_ads = 2131361800;
    public static int md_short_news = 2131361801;
    public static int md_short_services = 2131361802;
    public static int md_short_update = 2131361803;
    public static int md_short_update_long = 2131361804;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131427328;

    private style() {
    }
  }

  public static final class xml {
    public static int camera_paths = 2131558400;
    public static int md_shortcuts = 2131558401;
    public static int update_paths = 2131558402;

    private xml() {
    }
  }
}
