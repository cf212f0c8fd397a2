package com.zenvozo;

public final class R {
  private R() {}

  public static final class attr {
    public static int arrowHeight = 2130968638;
    public static int arrowWidth = 2130968640;
    public static int calloutStyle = 2130968737;
    public static int captionTextAppearance = 2130968738;
    public static int closeButton = 2130968810;
    public static int descriptionTextAppearance = 2130968967;
    public static int hiding = 2130969192;
    public static int infoButton = 2130969229;
    public static int isAllowRotation = 2130969233;
    public static int isCheckFullExtent = 2130969234;
    public static int isEnableMoveTouches = 2130969235;
    public static int isEnablePanOff = 2130969236;
    public static int isEnableTouches = 2130969237;
    public static int isEnableZoomGestures = 2130969238;
    public static int isInterpolateTouches = 2130969239;
    public static int isRightToLeft = 2130969245;
    public static int isShowCloseButton = 2130969246;
    public static int isShowInfoButton = 2130969247;
    public static int navigationDrawable = 2130969557;
    public static int scaleRatio = 2130969662;
    public static int strokeColor = 2130969761;
    public static int strokeWidth = 2130969762;
    public static int textGPSSettings = 2130969872;
    public static int textOutsidePosition = 2130969884;
    public static int trackingDrawable = 2130969963;

    private attr() {}
  }

  public static final class color {
    public static int callout_info_background = 2131099719;
    public static int callout_info_stroke = 2131099720;
    public static int callout_info_txt_caption = 2131099721;
    public static int callout_info_txt_description = 2131099722;
    public static int debug_location_symbol_background = 2131099777;
    public static int location_fill_background = 2131099843;
    public static int location_fill_stroke = 2131099844;
    public static int location_symbol_background = 2131099845;
    public static int location_symbol_outline = 2131099846;
    public static int scale_bar_color = 2131100528;
    public static int scale_bar_stroke_color = 2131100529;
    public static int track_first_line_color = 2131100569;
    public static int track_first_marker_color = 2131100570;
    public static int track_second_line_color = 2131100571;
    public static int track_second_marker_color = 2131100572;

    private color() {}
  }

  public static final class dimen {
    public static int callout_info_bg_arrow_h = 2131165278;
    public static int callout_info_bg_arrow_w = 2131165280;
    public static int callout_info_bg_corner_d = 2131165282;
    public static int callout_info_bg_stroke_w = 2131165283;
    public static int callout_info_max_w = 2131165285;
    public static int callout_info_min_w = 2131165287;
    public static int font_size_normal = 2131165414;
    public static int font_size_p4 = 2131165425;
    public static int location_outline_symbol_size = 2131165478;
    public static int location_symbol_length = 2131165479;
    public static int location_symbol_outline_length = 2131165480;
    public static int location_symbol_outline_width = 2131165481;
    public static int location_symbol_size = 2131165482;
    public static int location_symbol_width = 2131165483;
    public static int location_touch_threshold = 2131165484;
    public static int scale_bar_simple_text_size = 2131166219;
    public static int scale_bar_size = 2131166220;
    public static int scale_bar_stroke = 2131166221;
    public static int scale_bar_text_size = 2131166222;
    public static int track_first_line_size = 2131166244;
    public static int track_first_marker_size = 2131166245;
    public static int track_second_line_size = 2131166247;
    public static int track_second_marker_size = 2131166248;
    public static int zoom_in_scale_ratio = 2131166249;
    public static int zoom_out_scale_ratio = 2131166250;

    private dimen() {}
  }

  public static final class drawable {
    public static int btn_close = 2131230853;
    public static int btn_close_pressed = 2131230854;
    public static int btn_info = 2131230855;
    public static int btn_info_pressed = 2131230856;
    public static int img_bg_map = 2131231016;
    public static int selector_btn_close = 2131231196;
    public static int selector_btn_info = 2131231197;

    private drawable() {}
  }

  public static final class id {
    public static int callout_info_btn_close = 2131296517;
    public static int callout_info_btn_info = 2131296518;
    public static int callout_info_lin_content = 2131296519;
    public static int callout_info_txt_caption = 2131296522;
    public static int callout_info_txt_description = 2131296523;

    private id() {}
  }

  public static final class layout {
    public static int callout_debug_info = 2131492920;
    public static int callout_info = 2131492923;

    private layout() {}
  }

  public static final class string {
    public static int msg_attachment_downloading = 2131886651;
    public static int url_ags_image_export = 2131886999;

    private string() {}
  }

  public static final class style {
    public static int image_button = 2131952840;
    public static int image_button_clear_focus = 2131952843;
    public static int text_view = 2131952877;
    public static int text_view_double_line = 2131952879;

    private style() {}
  }

  public static final class styleable {
    /**
     * Attributes that can be used with a CompassButton.
     */
    public static int[] CompassButton = {
      2130969192
    };

    public static int CompassButton_hiding = 0;

    /**
     * Attributes that can be used with a InfoCallout.
     */
    public static int[] InfoCallout = {
      16842964, 16843039, 16843071, 2130968638, 2130968640, 2130968738,
      2130968810, 2130968967, 2130969229, 2130969246, 2130969247, 2130969761,
      2130969762
    };

    public static int InfoCallout_android_background = 0;
    public static int InfoCallout_android_maxWidth = 1;
    public static int InfoCallout_android_minWidth = 2;
    public static int InfoCallout_arrowHeight = 3;
    public static int InfoCallout_arrowWidth = 4;
    public static int InfoCallout_captionTextAppearance = 5;
    public static int InfoCallout_closeButton = 6;
    public static int InfoCallout_descriptionTextAppearance = 7;
    public static int InfoCallout_infoButton = 8;
    public static int InfoCallout_isShowCloseButton = 9;
    public static int InfoCallout_isShowInfoButton = 10;
    public static int InfoCallout_strokeColor = 11;
    public static int InfoCallout_strokeWidth = 12;

    /**
     * Attributes that can be used with a LocationButton.
     */
    public static int[] LocationButton = {
      16843033, 2130969557, 2130969872, 2130969884, 2130969963
    };

    public static int LocationButton_android_src = 0;
    public static int LocationButton_navigationDrawable = 1;
    public static int LocationButton_textGPSSettings = 2;
    public static int LocationButton_textOutsidePosition = 3;
    public static int LocationButton_trackingDrawable = 4;

    /**
     * Attributes that can be used with a MapView.
     */
    public static int[] MapView = {
      2130968737, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237,
      2130969238, 2130969239
    };

    public static int MapView_calloutStyle = 0;
    public static int MapView_isAllowRotation = 1;
    public static int MapView_isCheckFullExtent = 2;
    public static int MapView_isEnableMoveTouches = 3;
    public static int MapView_isEnablePanOff = 4;
    public static int MapView_isEnableTouches = 5;
    public static int MapView_isEnableZoomGestures = 6;
    public static int MapView_isInterpolateTouches = 7;

    /**
     * Attributes that can be used with a ScaleBar.
     */
    public static int[] ScaleBar = {
      2130969245
    };

    public static int ScaleBar_isRightToLeft = 0;

    /**
     * Attributes that can be used with a ZoomButton.
     */
    public static int[] ZoomButton = {
      2130969662
    };

    public static int ZoomButton_scaleRatio = 0;

    private styleable() {}
  }
}
