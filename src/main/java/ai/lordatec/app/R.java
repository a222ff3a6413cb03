package ai.lordatec.app;

/** Resource ids. */
public final class R {
  private R() {
  }

  public static final class string {
    public static int app_name = 2131623964;
    public static int custom_url_scheme = 2131623990;
    public static int title_activity_main = 2131624052;
    public static int package_name = 2131624031;
    public static int gcm_defaultSenderId = 2131624019;
    public static int google_storage_bucket = 2131624023;
    public static int project_id = 2131624032;
    public static int google_api_key = 2131624020;
    public static int google_crash_reporting_api_key = 2131624022;
    public static int google_app_id = 2131624021;
    public static int recorder_channel_name = 2131624043;
    public static int recorder_channel_description = 2131624042;
    public static int recorder_recording = 2131624046;
    public static int recorder_starting = 2131624047;
    public static int recorder_paused = 2131624045;
    public static int recorder_uploading = 2131624049;
    public static int recorder_stop = 2131624048;
    public static int recorder_interrupted = 2131624044;
    public static int push_channel_status_name = 2131624037;
    public static int push_channel_status_description = 2131624036;
    public static int push_channel_announcements_name = 2131624035;
    public static int push_channel_announcements_description = 2131624034;
    public static int push_series_ready = 2131624041;
    public static int push_naming = 2131624039;
    public static int push_ready = 2131624040;
    public static int push_brand = 2131624033;
    public static int push_failed = 2131624038;
    private string() {
    }
  }

  public static final class color {
    public static int colorPrimary = 2131034159;
    public static int colorPrimaryDark = 2131034160;
    public static int colorAccent = 2131034158;
    public static int brand_violet = 2131034146;
    public static int brand_violet_press = 2131034147;
    public static int brand_navy = 2131034145;
    public static int ic_launcher_background = 2131034182;
    public static int splash_background = 2131034213;
    public static int notification_accent = 2131034195;
    private color() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
    private mipmap() {
    }
  }

  public static final class xml {
    public static int config = 2131820544;
    public static int file_paths = 2131820545;
    private xml() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165300;
    public static int ic_launcher_monochrome = 2131165301;
    public static int ic_stat_lordatec = 2131165302;
    public static int ic_stat_recording = 2131165303;
    public static int splash_icon = 2131165394;
    private drawable() {
    }
  }

  public static final class style {
    public static int AppTheme_NoActionBarLaunch = 2131689479;
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    private style() {
    }
  }
}
