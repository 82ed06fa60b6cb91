package com.velsatra.velsatra;

public final class R {
  private R() {}

  public static final class id {
    public static int webview1 = 2131231235;       // referenced by MainActivity via findViewById(R.id.webview1)
    public static int swipe_container1 = 2131231165;  // referenced by MainActivity via findViewById(R.id.swipe_container1)

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165331;
    public static int ic_launcher_foreground = 2131165332;

    private drawable() {}
  }

  public static final class color {
    public static int white = 2131035057;
    public static int black = 2131034145;

    private color() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131886081;
    public static int backup_rules = 2131886080;

    private xml() {}
  }

  public static final class style {
    public static int Base_Theme_Ultrazoncom = 2131755127;
    public static int Theme_Ultrazoncom = 2131755705;

    private style() {}
  }
}
