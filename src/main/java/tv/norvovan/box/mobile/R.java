package tv.norvovan.box.mobile;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2131099764;
  }
  public static final class drawable {
    private drawable() {}
    public static int assets_app_logo = 2131230805;
    public static int ic_desktop_player_off = 2131230917;
    public static int ic_desktop_player_on = 2131230918;
    public static int ic_launcher_foreground = 2131230922;
    public static int ic_lock_open_outline = 2131230923;
    public static int ic_lock_outline = 2131230924;
    public static int ic_lyric_off = 2131230925;
    public static int ic_lyric_on = 2131230926;
    public static int launch_screen = 2131230934;
    public static int rn_edit_text_material = 2131231041;
    public static int rounded_corner = 2131231042;
    public static int src_resources_images_defaultuser = 2131231043;
    public static int src_resources_images_notificationxhdpi = 2131231044;
    public static int src_theme_themes_images_china_ink = 2131231045;
    public static int src_theme_themes_images_jqbg = 2131231046;
    public static int src_theme_themes_images_landingmoon2 = 2131231047;
    public static int src_theme_themes_images_myzcbg = 2131231048;
    public static int src_theme_themes_images_xnkl = 2131231049;
    public static int widget_album_bg = 2131231055;
    public static int widget_background = 2131231056;
    public static int widget_ic_next = 2131231057;
    public static int widget_ic_pause = 2131231058;
    public static int widget_ic_play = 2131231059;
    public static int widget_ic_prev = 2131231060;
  }
  public static final class id {
    private id() {}
    public static int widget_album_art = 2131362323;
    public static int widget_btn_next = 2131362324;
    public static int widget_btn_play = 2131362325;
    public static int widget_btn_prev = 2131362326;
    public static int widget_controls = 2131362327;
    public static int widget_info = 2131362328;
    public static int widget_root = 2131362329;
    public static int widget_song_artist = 2131362330;
    public static int widget_song_title = 2131362331;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 2131427349;
    public static int react_native_inspector_proxy_port = 2131427350;
  }
  public static final class layout {
    private layout() {}
    public static int widget_music_4x1 = 2131558532;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int applogo = 2131623936;
    public static int ic_launcher = 2131623937;
    public static int ic_launcher_round = 2131623938;
  }
  public static final class raw {
    private raw() {}
    public static int src_resources_medias_silence02s = 2131755008;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131820573;
    public static int widget_description = 2131820778;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131886090;
  }
  public static final class xml {
    private xml() {}
    public static int backup_rules = 2132017152;
    public static int data_extraction_rules = 2132017153;
    public static int file_paths = 2132017154;
    public static int network_security_config = 2132017156;
    public static int widget_music_info = 2132017164;
  }
}
