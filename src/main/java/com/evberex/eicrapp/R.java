package com.evberex.eicrapp;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060035;

    public static int colorPrimaryDark = 0x7f060036;

    public static int iconBackground = 0x7f060085;

    public static int notification_icon_color = 0x7f060316;

    public static int splashscreen_background = 0x7f060326;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_branding_certioicon = 0x7f080078;

    public static int ic_launcher_background = 0x7f080105;

    public static int node_modules_exporouter_assets_arrow_down = 0x7f08014f;

    public static int node_modules_exporouter_assets_error = 0x7f080150;

    public static int node_modules_exporouter_assets_file = 0x7f080151;

    public static int node_modules_exporouter_assets_forward = 0x7f080152;

    public static int node_modules_exporouter_assets_pkg = 0x7f080153;

    public static int node_modules_exporouter_assets_sitemap = 0x7f080154;

    public static int node_modules_exporouter_assets_unmatched = 0x7f080155;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080156;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080157;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080158;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080159;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08015a;

    public static int rn_edit_text_material = 0x7f080170;

    public static int splashscreen_logo = 0x7f080175;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0045;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_foreground = 0x7f100001;

    public static int ic_launcher_round = 0x7f100002;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f120003;

    public static int node_modules_expogooglefonts_ibmplexmono_100thin_ibmplexmono_100thin = 0x7f120004;

    public static int node_modules_expogooglefonts_ibmplexmono_100thin_italic_ibmplexmono_100thin_italic = 0x7f120005;

    public static int node_modules_expogooglefonts_ibmplexmono_200extralight_ibmplexmono_200extralight = 0x7f120006;

    public static int node_modules_expogooglefonts_ibmplexmono_200extralight_italic_ibmplexmono_200extralight_italic = 0x7f120007;

    public static int node_modules_expogooglefonts_ibmplexmono_300light_ibmplexmono_300light = 0x7f120008;

    public static int node_modules_expogooglefonts_ibmplexmono_300light_italic_ibmplexmono_300light_italic = 0x7f120009;

    public static int node_modules_expogooglefonts_ibmplexmono_400regular_ibmplexmono_400regular = 0x7f12000a;

    public static int node_modules_expogooglefonts_ibmplexmono_400regular_italic_ibmplexmono_400regular_italic = 0x7f12000b;

    public static int node_modules_expogooglefonts_ibmplexmono_500medium_ibmplexmono_500medium = 0x7f12000c;

    public static int node_modules_expogooglefonts_ibmplexmono_500medium_italic_ibmplexmono_500medium_italic = 0x7f12000d;

    public static int node_modules_expogooglefonts_ibmplexmono_600semibold_ibmplexmono_600semibold = 0x7f12000e;

    public static int node_modules_expogooglefonts_ibmplexmono_600semibold_italic_ibmplexmono_600semibold_italic = 0x7f12000f;

    public static int node_modules_expogooglefonts_ibmplexmono_700bold_ibmplexmono_700bold = 0x7f120010;

    public static int node_modules_expogooglefonts_ibmplexmono_700bold_italic_ibmplexmono_700bold_italic = 0x7f120011;

    public static int node_modules_expogooglefonts_ibmplexsans_100thin_ibmplexsans_100thin = 0x7f120012;

    public static int node_modules_expogooglefonts_ibmplexsans_100thin_italic_ibmplexsans_100thin_italic = 0x7f120013;

    public static int node_modules_expogooglefonts_ibmplexsans_200extralight_ibmplexsans_200extralight = 0x7f120014;

    public static int node_modules_expogooglefonts_ibmplexsans_200extralight_italic_ibmplexsans_200extralight_italic = 0x7f120015;

    public static int node_modules_expogooglefonts_ibmplexsans_300light_ibmplexsans_300light = 0x7f120016;

    public static int node_modules_expogooglefonts_ibmplexsans_300light_italic_ibmplexsans_300light_italic = 0x7f120017;

    public static int node_modules_expogooglefonts_ibmplexsans_400regular_ibmplexsans_400regular = 0x7f120018;

    public static int node_modules_expogooglefonts_ibmplexsans_400regular_italic_ibmplexsans_400regular_italic = 0x7f120019;

    public static int node_modules_expogooglefonts_ibmplexsans_500medium_ibmplexsans_500medium = 0x7f12001a;

    public static int node_modules_expogooglefonts_ibmplexsans_500medium_italic_ibmplexsans_500medium_italic = 0x7f12001b;

    public static int node_modules_expogooglefonts_ibmplexsans_600semibold_ibmplexsans_600semibold = 0x7f12001c;

    public static int node_modules_expogooglefonts_ibmplexsans_600semibold_italic_ibmplexsans_600semibold_italic = 0x7f12001d;

    public static int node_modules_expogooglefonts_ibmplexsans_700bold_ibmplexsans_700bold = 0x7f12001e;

    public static int node_modules_expogooglefonts_ibmplexsans_700bold_italic_ibmplexsans_700bold_italic = 0x7f12001f;

    public static int node_modules_expogooglefonts_spacegrotesk_300light_spacegrotesk_300light = 0x7f120020;

    public static int node_modules_expogooglefonts_spacegrotesk_400regular_spacegrotesk_400regular = 0x7f120021;

    public static int node_modules_expogooglefonts_spacegrotesk_500medium_spacegrotesk_500medium = 0x7f120022;

    public static int node_modules_expogooglefonts_spacegrotesk_600semibold_spacegrotesk_600semibold = 0x7f120023;

    public static int node_modules_expogooglefonts_spacegrotesk_700bold_spacegrotesk_700bold = 0x7f120024;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001d;

    public static int expo_runtime_version = 0x7f1300a5;

    public static int expo_splash_screen_resize_mode = 0x7f1300a6;

    public static int expo_splash_screen_status_bar_translucent = 0x7f1300a7;

    public static int react_native_dev_server_ip = 0x7f130133;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;

    public static int Theme_App_SplashScreen = 0x7f140241;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f160007;
  }
}
