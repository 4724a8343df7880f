package com.ralderel.cafedroid;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class layout {
    	public static int about_generic=0x7f030000;
    	public static int about_gpl3=0x7f030001;
    	public static int admob_listactivity_listview=0x7f030002;
    	public static int gauge_progress_view=0x7f030004;
    	public static int gauge_progress_view_med=0x7f030005;
    	public static int gauge_progress_view_thin=0x7f030006;
    	public static int market_apps=0x7f03000c;
    	public static int market_apps_view=0x7f03000d;
    	public static int seekbar_view=0x7f03000e;
    	public static int seekbar_view_add_sub=0x7f03000f;
    	public static int web_altert_dialog=0x7f030012;
    	public static int web_layout_black=0x7f030013;
    	public static int web_layout_blue=0x7f030014;
    }
    public static final class id {
    	public static int AboutAppDescription=0x7f0c001d;
    	public static int AboutAppLabel=0x7f0c001a;
    	public static int AboutAppVersionName=0x7f0c001b;
    	public static int AboutCopyRight=0x7f0c001c;
    	public static int AboutWebUrl1=0x7f0c001e;
    	public static int AboutWebUrl2=0x7f0c001f;
    	public static int AboutWebUrl3=0x7f0c0020;
    	public static int aboutLayout=0x7f0c0019;
    	public static int about_locale=0x7f0c0021;
    	public static int admob_listactivity_linearlayout=0x7f0c0024;
    	public static int bAboutAccept=0x7f0c0022;
    	public static int bAboutFeedback=0x7f0c0023;
    	public static int gauge_progress=0x7f0c0030;
    	public static int gauge_progress_bar=0x7f0c0031;
    	public static int gauge_progress_text=0x7f0c0032;
    	public static int image_id=0x7f0c0042;
    	public static int mainLayout=0x7f0c0033;
    	public static int name_id=0x7f0c0043;
    	public static int seekbar_view=0x7f0c0045;
    	public static int seekbar_view_add=0x7f0c0049;
    	public static int seekbar_view_bar=0x7f0c0046;
    	public static int seekbar_view_sub=0x7f0c0048;
    	public static int seekbar_view_text=0x7f0c0047;
    	public static int text_id=0x7f0c0044;
    	public static int title=0x7f0c0041;
    	public static int web_alert_dialog_content=0x7f0c0066;
    	public static int web_alert_dialog_scrollview=0x7f0c0064;
    	public static int web_alert_dialog_subtitle=0x7f0c0065;
    	public static int web_back=0x7f0c0069;
    	public static int web_buttons_layout=0x7f0c0068;
    	public static int web_forward=0x7f0c006a;
    	public static int web_home=0x7f0c006b;
    	public static int web_search_edit=0x7f0c006c;
    	public static int web_search_go=0x7f0c006d;
    	public static int web_view=0x7f0c0067;
    }
    public static final class string {
    	public static int about_feedback=0x7f0600d0;
    	public static int about_feedback_title=0x7f0600d1;
    	public static int battery_health_cold=0x7f0600ca;
    	public static int battery_health_dead=0x7f0600c4;
    	public static int battery_health_good=0x7f0600c5;
    	public static int battery_health_over_voltage=0x7f0600c7;
    	public static int battery_health_overheat=0x7f0600c6;
    	public static int battery_health_unknown=0x7f0600c8;
    	public static int battery_health_unspecified_failure=0x7f0600c9;
    	public static int battery_plugged_ac=0x7f0600c1;
    	public static int battery_plugged_battery=0x7f0600c0;
    	public static int battery_plugged_plugged=0x7f0600c3;
    	public static int battery_plugged_usb=0x7f0600c2;
    	public static int battery_status_charging=0x7f0600cb;
    	public static int battery_status_discharging=0x7f0600cc;
    	public static int battery_status_full=0x7f0600cd;
    	public static int battery_status_not_charging=0x7f0600ce;
    	public static int battery_status_unknown=0x7f0600cf;
    	public static int changelog_thanks=0x7f0600d3;
    	public static int changelog_title=0x7f0600d2;
    	public static int gplv3_brief=0x7f0600d6;
    	public static int screen_dpi=0x7f0600d5;
    	public static int screen_size=0x7f0600d4;
    }
    
}
