package cn.ixnorex.hhc;

public final class R {
	public static final class array {
		public static final int connectionType = 0x7f06000a;
		public static final int home_grid_texts = 0x7f060000;
		public static final int home_grid_texts_boer = 0x7f060003;
		public static final int home_grid_texts_der = 0x7f060002;
		public static final int home_grid_texts_woya = 0x7f060001;
		public static final int hhcRoleEntries = 0x7f060008;
		public static final int hhcRoleValues = 0x7f060009;
		public static final int menuLanguageEntries = 0x7f060004;
		public static final int menuLanguageValues = 0x7f060005;
		public static final int varInStatusBarEntries = 0x7f060006;
		public static final int varInStatusBarValues = 0x7f060007;
	}
	public static final class attr {
	}
	public static final class color {
		public static final int transparent = 0x7f07001e;
		public static final int cover_bg = 0x7f07000b;
		public static final int cover_bg2 = 0x7f07000c;
		public static final int share_text = 0x7f07001a;
		public static final int share_view = 0x7f07001b;
		public static final int status_text = 0x7f07001d;
		public static final int status_view = 0x7f07001c;
		public static final int result_minor_text = 0x7f070010;
		public static final int result_points = 0x7f070011;
		public static final int result_text = 0x7f070012;
		public static final int result_view = 0x7f070013;
		public static final int sbc_header_text = 0x7f070014;
		public static final int sbc_header_view = 0x7f070015;
		public static final int sbc_list_item = 0x7f070016;
		public static final int sbc_layout_view = 0x7f070017;
		public static final int sbc_page_number_text = 0x7f070018;
		public static final int sbc_snippet_text = 0x7f070019;
		public static final int viewfinder_mask = 0x7f070021;
		public static final int viewfinder_frame = 0x7f07001f;
		public static final int viewfinder_laser = 0x7f070020;
		public static final int possible_result_points = 0x7f07000e;
		public static final int result_image_border = 0x7f07000f;
		public static final int help_view = 0x7f07000d;
		public static final int commo_text_color = 0x7f070001;
		public static final int line = 0x7f070002;
		public static final int status_img_normal = 0x7f070003;
		public static final int menu_item_bg = 0x7f070004;
		public static final int menu_item_menu_block = 0x7f070005;
		public static final int menu_item_var_block = 0x7f070006;
		public static final int menu_item_var_block_ro = 0x7f070007;
		public static final int menu_item_method_block = 0x7f070008;
		public static final int menu_item_bitvar_block = 0x7f070009;
		public static final int remote_assist_link = 0x7f07000a;
		public static final int griditems_bg = 0x7f070000;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f080000;
		public static final int activity_vertical_margin = 0x7f080001;
		public static final int domain_label_font_size = 0x7f080004;
		public static final int domain_tick_label_font_size = 0x7f080007;
		public static final int legend_text_font_size = 0x7f080008;
		public static final int pie_segment_label_font_size = 0x7f080002;
		public static final int range_label_font_size = 0x7f080005;
		public static final int range_tick_label_font_size = 0x7f080006;
		public static final int title_font_size = 0x7f080003;
	}
	public static final class drawable {
		public static final int ic_pressure = 0x7f02001c;
		public static final int cover1 = 0x7f020003;
		public static final int cover2 = 0x7f020004;
		public static final int cover3 = 0x7f020005;
		public static final int xmtr3 = 0x7f020039;
		public static final int ic_action_right_arrow = 0x7f020008;
		public static final int ic_action_send_now = 0x7f020009;
		public static final int ic_launcher = 0x7f020016;
		public static final int phone = 0x7f020037;
		public static final int factory = 0x7f020007;
		public static final int ic_battery25 = 0x7f02000a;
		public static final int ic_battery50 = 0x7f02000b;
		public static final int ic_battery75 = 0x7f02000c;
		public static final int ic_battery90 = 0x7f02000d;
		public static final int ic_bluetooth = 0x7f02000e;
		public static final int ic_cloud = 0x7f02000f;
		public static final int ic_connected = 0x7f020010;
		public static final int ic_connecting = 0x7f020011;
		public static final int ic_disconnected = 0x7f020012;
		public static final int ic_electric = 0x7f020013;
		public static final int ic_error = 0x7f020014;
		public static final int ic_return = 0x7f02001e;
		public static final int ic_usb = 0x7f02001f;
		public static final int custom_progressbar = 0x7f020006;
		public static final int cloud = 0x7f020002;
		public static final int adapter = 0x7f020000;
		public static final int ic_online = 0x7f02001b;
		public static final int ic_offline = 0x7f02001a;
		public static final int ic_var_trend = 0x7f020020;
		public static final int ic_launcher_ao = 0x7f020017;
		public static final int ic_launcher_der = 0x7f020019;
		public static final int ic_launcher_boer = 0x7f020018;
		public static final int img_help = 0x7f020024;
		public static final int img_help_boer = 0x7f020025;
		public static final int img_help_der = 0x7f020026;
		public static final int img_setting = 0x7f02002e;
		public static final int img_setting_boer = 0x7f02002f;
		public static final int img_setting_der = 0x7f020030;
		public static final int bg_gv = 0x7f020001;
		public static final int img_mall = 0x7f02002a;
		public static final int img_remote_boer = 0x7f02002c;
		public static final int img_remote = 0x7f02002b;
		public static final int img_remote_der = 0x7f02002d;
		public static final int img_license = 0x7f020027;
		public static final int img_license_boer = 0x7f020028;
		public static final int img_license_der = 0x7f020029;
		public static final int img_bluetooth = 0x7f020021;
		public static final int img_usb = 0x7f020031;
		public static final int img_wifi_boer = 0x7f020035;
		public static final int img_wifi_der = 0x7f020036;
		public static final int img_wifi = 0x7f020034;
		public static final int img_usb_boer = 0x7f020032;
		public static final int img_usb_der = 0x7f020033;
		public static final int img_bluetooth_boer = 0x7f020022;
		public static final int img_bluetooth_der = 0x7f020023;
		public static final int ic_folder = 0x7f020015;
		public static final int qrcode_scan_line = 0x7f020038;
		public static final int ic_resistor = 0x7f02001d;
	}

	public static final class id {
		public static final int preview_view = 0x7f0c0004;
		public static final int viewfinder_view = 0x7f0c0005;
		public static final int pager = 0x7f0c0006;
		public static final int link1 = 0x7f0c0007;
		public static final int link2 = 0x7f0c0008;
		public static final int link3 = 0x7f0c0009;
		public static final int imageView3 = 0x7f0c0011;
		public static final int linkToAdapter = 0x7f0c000b;
		public static final int progressToAdapter = 0x7f0c0012;
		public static final int textView3 = 0x7f0c000c;
		public static final int imageView4 = 0x7f0c0019;
		
		public static final int imgAdapter = 0x7f0c0013;
		public static final int linkToLocalPhone = 0x7f0c0015;
		public static final int linkToCloud = 0x7f0c0018;
		public static final int progressToLocalPhone = 0x7f0c0014;
		public static final int progressToCloud = 0x7f0c0017;
		public static final int progressToRemotePhone = 0x7f0c001a;
		public static final int ImageView01 = 0x7f0c0016;
		public static final int ImageView5 = 0x7f0c001c;
		public static final int linkToRemotePhone = 0x7f0c001b;
		
		public static final int btn_start = 0x7f0c000d;
		public static final int imageView1 = 0x7f0c000a;
		public static final int textView2 = 0x7f0c0010;
		public static final int aprHistoryPlot = 0x7f0c003f;
		public static final int value = 0x7f0c002f;
		public static final int statusBar = 0x7f0c0024;
		public static final int edit_input_var = 0x7f0c001f;
		public static final int btnStartHotspot = 0x7f0c001e;
		public static final int listView = 0x7f0c0023;
		public static final int dirBar = 0x7f0c0020;
		public static final int iv_item = 0x7f0c000e;
		public static final int tv_item = 0x7f0c000f;
		public static final int imgDir = 0x7f0c0021;
		public static final int textDir = 0x7f0c0022;
		public static final int textState = 0x7f0c001d;
		public static final int gridview = 0x7f0c0035;
		public static final int help = 0x7f0c0030;
		public static final int label = 0x7f0c002e;
		public static final int edit_input_adapter_id = 0x7f0c0031;
		public static final int edit_input_pair_code = 0x7f0c0032;
		public static final int TextView02 = 0x7f0c003c;
		public static final int ad_1 = 0x7f0c0037;
		public static final int ad_2 = 0x7f0c0036;
		public static final int operation_step = 0x7f0c0038;
		public static final int adapter_sn = 0x7f0c003a;
		public static final int get_adapter_sn = 0x7f0c003b;
		public static final int TextView01 = 0x7f0c0039;
		public static final int start_remote_state = 0x7f0c003d;

		public static final int color_id = 0x7f0c002d;
		public static final int start_remote = 0x7f0c003e;
		public static final int adapterList = 0x7f0c0002;
		public static final int btnScanAdapter = 0x7f0c0003;
		public static final int deviceListProgressBar = 0x7f0c0001;
		public static final int titleDeviceList = 0x7f0c0000;
		
		public static final int var_label = 0x7f0c0040;
		public static final int var_value = 0x7f0c0041;

		public static final int report_text_contact = 0x7f0c0033;
		public static final int report_text_content = 0x7f0c0034;

		public static final int text_status_bar = 0x7f0c002c;

		public static final int imgConnection = 0x7f0c0025;
		public static final int imgResistor = 0x7f0c0027;
		public static final int imgElectric = 0x7f0c0028;
		public static final int imgCloud = 0x7f0c0029;
		public static final int imgUsb = 0x7f0c002a;
		public static final int imgBle = 0x7f0c002b;
		
		public static final int action_about_adapter = 0x7f0c0048;
		public static final int action_apply_license = 0x7f0c0043;
		public static final int action_adapter_connect = 0x7f0c0045;
		public static final int action_start_remote = 0x7f0c0046;
		public static final int action_start_hotspot = 0x7f0c0047;
		public static final int action_send_log = 0x7f0c0044;
		public static final int imgBattery = 0x7f0c0026;
		public static final int action_report_send = 0x7f0c0049;

		public static final int imgWelcome = 0x7f0c0042;
	}
	public static final class layout {
		public static final int capture = 0x7f030001;
		public static final int input_box = 0x7f030008;
		public static final int cover_page_1 = 0x7f030003;
		public static final int cover_page_2 = 0x7f030004;
		public static final int cover_page_3 = 0x7f030005;
		public static final int menu_item = 0x7f03000a;
		public static final int grid_item = 0x7f030006;
		public static final int adapter_list_activity = 0x7f030000;
		public static final int var_trend_activity = 0x7f03000f;
		public static final int report_activity = 0x7f03000c;
		public static final int start_remote_activity = 0x7f03000e;
		public static final int main_activity = 0x7f030009;
		public static final int select_activity = 0x7f03000d;
		public static final int hotspot_activity = 0x7f030007;
		public static final int cover_activity = 0x7f030002;
		public static final int welcome_activity = 0x7f030010;
		
		public static final int pair_adapter_box = 0x7f03000b;
	}
	public static final class menu {
		public static final int main_option_menu = 0x7f0b0002;
		public static final int apply_license_option_menu = 0x7f0b0000;
		public static final int log_option_menu = 0x7f0b0001;
		public static final int report_option_menu = 0x7f0b0003;
	}
	public static final class raw {
		public static final int beep = 0x7f050000;
	}
	public static final class string {
		public static final int action_about_adapter = 0x7f09001a;
		public static final int adapter_om_upgrade_success = 0x7f09008e;
		public static final int adapter_om_upgrade_failed = 0x7f09008f;
		public static final int adapter_om_checking_version = 0x7f090090;
		public static final int app_name = 0x7f090000;
		public static final int app_name_der = 0x7f090001;
		public static final int app_name_ao = 0x7f090002;
		public static final int app_name_boer = 0x7f090003;
		public static final int connect_error_wrong_pair_code = 0x7f09000f;
		public static final int connect_state_disconnected = 0x7f090008;
		public static final int connect_state_connecting = 0x7f090009;
		public static final int connect_state_connected = 0x7f09000a;
		public static final int connect_state_closed = 0x7f09000b;
		public static final int connect_error_adapter_offline = 0x7f09000d;
		public static final int connect_error_adapter_occupied = 0x7f09000e;
		public static final int read_only_var = 0x7f090007;
		public static final int press_to_exit = 0x7f090004;
		public static final int initializing = 0x7f090005;
		public static final int initializing_var = 0x7f090006;
		public static final int status_connected = 0x7f09002d;
		public static final int status_disconnected = 0x7f09002e;

		public static final int action_adapter_connect = 0x7f090017;

		public static final int action_start_hotspot = 0x7f090019;
		public static final int action_start_remote = 0x7f09001b;
		public static final int action_settings = 0x7f09001c;
		public static final int title_setting_activity = 0x7f09004c;
		public static final int setting_menu_language = 0x7f09004d;
		public static final int setting_var_in_status_bar = 0x7f09004e;
		public static final int title_about_adapter_activity = 0x7f090085;
		
		public static final int title_log_view_activity = 0x7f090077;
		public static final int log_view_send_log = 0x7f090078;
		
		public static final int hotspot_tip = 0x7f09004b;

		public static final int mall_close = 0x7f090038;
		
		public static final int connect_state_opened = 0x7f09000c;
		public static final int cover_remote_om = 0x7f09001e;
		
		public static final int status_loop_current = 0x7f090035;

		public static final int status_battery = 0x7f09002f;
		
		public static final int action_wifi_disconnect = 0x7f090018;
		public static final int action_help = 0x7f09001d;
		public static final int connect_usb_success = 0x7f090012;
		
		public static final int license_applier_name = 0x7f0900b2;
		public static final int license_applier_email = 0x7f0900b3;
		public static final int license_applier_tel = 0x7f0900b4;
		public static final int action_apply_license = 0x7f0900ad;

		public static final int hotspot_btn_start_hotspot = 0x7f090046;
		
		public static final int about_adapter_model = 0x7f090086;
		public static final int about_adapter_click_to_update = 0x7f09008a;

		public static final int about_adapter_battery = 0x7f09008c;

		public static final int title_log_list_activity = 0x7f090076;
		public static final int title_trend_activity = 0x7f0900ab;

		public static final int about_adapter_sw_version = 0x7f090088;
		public static final int adapter_om_upgrading = 0x7f09008d;

		public static final int start_remote = 0x7f09007f;
		public static final int about_adapter_sn = 0x7f09008b;

		public static final int about_adapter_hw_version = 0x7f090087;
		public static final int about_adapter_new_version = 0x7f090089;
		public static final int action_report_send = 0x7f0900a1;
		public static final int coming_soon = 0x7f0900db;
		public static final int connect_error_abnormal = 0x7f090010;
		public static final int connect_has_connected = 0x7f090013;
		public static final int cover_remote_om_detail = 0x7f09001f;
		public static final int cover_start = 0x7f090022;
		public static final int cover_support_detail = 0x7f090021;
		public static final int cover_support_xmtr = 0x7f090020;
		public static final int device_dialog_button_no_more = 0x7f090040;
		public static final int device_dialog_message_no_deivce = 0x7f09003e;
		public static final int device_dialog_message_no_usb_deivce = 0x7f09003f;
		public static final int device_dialog_title_no_deivce = 0x7f09003d;
		public static final int device_list_btn_scan = 0x7f09003b;
		public static final int device_list_no_device = 0x7f09003a;
		public static final int device_list_select_device = 0x7f090039;
		public static final int device_list_title_scanning = 0x7f09003c;
		public static final int dialog_adapter_not_connected = 0x7f09005d;
		public static final int dialog_button_apply_license = 0x7f09005b;
		public static final int dialog_button_input = 0x7f090058;
		public static final int dialog_message_apply_license = 0x7f09005a;
		public static final int dialog_message_check_license = 0x7f090057;
		public static final int dialog_title_apply_license = 0x7f090059;
		public static final int dialog_title_check_license = 0x7f090056;
		public static final int dialog_title_online_shop = 0x7f09005c;
		public static final int dlg_cancel = 0x7f0900d7;
		public static final int dlg_confirm = 0x7f0900d8;
		public static final int dlg_message = 0x7f0900d6;
		public static final int dlg_title = 0x7f0900d5;
		public static final int help_click_to_check_version = 0x7f090065;
		public static final int help_company_info = 0x7f090066;
		public static final int help_company_info_address = 0x7f09006c;
		public static final int help_company_info_aliexpress = 0x7f09006f;
		public static final int help_company_info_email = 0x7f090069;
		public static final int help_company_info_fax = 0x7f09006b;
		public static final int help_company_info_im_service = 0x7f09006d;
		public static final int help_company_info_legal = 0x7f090070;
		public static final int help_company_info_legal_text = 0x7f090071;
		public static final int help_company_info_name = 0x7f090067;
		public static final int help_company_info_taobao = 0x7f09006e;
		public static final int help_company_info_tel = 0x7f09006a;
		public static final int help_company_info_web = 0x7f090068;
		public static final int help_feedback = 0x7f090074;
		public static final int help_manual_usb = 0x7f090073;
		public static final int help_manual_wifi = 0x7f090072;
		public static final int help_sw_version = 0x7f090064;
		public static final int help_telephone_num = 0x7f090075;
		public static final int hotspot_btn_stop_hotspot = 0x7f090047;
		public static final int hotspot_confirm_stop = 0x7f09004a;
		public static final int hotspot_hotspot_started = 0x7f090048;
		public static final int hotspot_hotspot_stopped = 0x7f090049;
		public static final int license_adapter_sn = 0x7f0900af;
		public static final int license_adapter_sn_tip = 0x7f0900b0;
		public static final int license_apply_item = 0x7f0900b1;
		public static final int license_btn_back = 0x7f0900ae;
		public static final int license_dialog_fill_the_blank = 0x7f0900b5;
		public static final int license_dialog_no_network = 0x7f0900b6;
		public static final int license_dialog_submiting = 0x7f0900b7;
		public static final int license_download_usb = 0x7f09005f;
		public static final int license_download_usb_help = 0x7f090060;
		public static final int license_download_wifi = 0x7f090061;
		public static final int license_download_wifi_help = 0x7f090062;
		public static final int license_email_failed = 0x7f0900ba;
		public static final int license_email_subject = 0x7f0900b8;
		public static final int license_email_success = 0x7f0900b9;
		public static final int license_manager_dialog_checking = 0x7f0900c3;
		public static final int license_manager_dialog_title_download = 0x7f0900bb;
		public static final int license_manager_dialog_updated = 0x7f0900c4;
		public static final int license_manager_download_fail = 0x7f0900cb;
		public static final int license_manager_download_failed = 0x7f0900c5;
		public static final int license_manager_download_success = 0x7f0900ca;
		public static final int license_manager_no_network = 0x7f0900c6;
		public static final int license_manager_state_auth = 0x7f0900bc;
		public static final int license_manager_state_expired = 0x7f0900c1;
		public static final int license_manager_state_hacked = 0x7f0900bf;
		public static final int license_manager_state_not_exsit = 0x7f0900c0;
		public static final int license_manager_state_unauth = 0x7f0900be;
		public static final int license_manager_state_unknown = 0x7f0900c2;
		public static final int license_manager_state_valid = 0x7f0900bd;
		public static final int license_manager_warning_cancel = 0x7f0900c9;
		public static final int license_manager_warning_no_license = 0x7f0900c7;
		public static final int license_manager_warning_ok = 0x7f0900c8;
		public static final int license_notice = 0x7f09005e;
		public static final int main_alert_dd_not_licensed = 0x7f09002c;
		public static final int main_alert_disconnect_remote = 0x7f09002b;
		public static final int main_alert_exit_device_menu = 0x7f09002a;
		public static final int main_alert_no_adapter = 0x7f090029;
		public static final int main_alert_no_network = 0x7f090028;
		public static final int main_dialog_button_connect_now = 0x7f090025;
		public static final int main_dialog_button_download_license = 0x7f090026;
		public static final int main_dialog_message_first_tip = 0x7f090024;
		public static final int main_dialog_title_connect_choice = 0x7f090027;
		public static final int main_dialog_title_first_tip = 0x7f090023;
		public static final int my_widget_send_to_xmtr = 0x7f090097;
		public static final int my_widget_var_error = 0x7f090098;
		public static final int no_network = 0x7f090016;
		public static final int notice_dialog_content_head = 0x7f0900d0;
		public static final int notice_dialog_content_tail = 0x7f0900d1;
		public static final int notice_dialog_title_tip = 0x7f0900cf;
		public static final int open_usb_fail = 0x7f090011;
		public static final int pair_dialog_adapter_code = 0x7f090043;
		public static final int pair_dialog_adapter_sn = 0x7f090042;
		public static final int pair_dialog_tip = 0x7f090044;
		public static final int pair_dialog_title = 0x7f090041;
		public static final int permission_authorize = 0x7f0900da;
		public static final int permission_msg = 0x7f0900d9;
		public static final int report_contact_info = 0x7f0900a3;
		public static final int report_content = 0x7f0900a4;
		public static final int report_email_subject = 0x7f0900a2;
		public static final int report_no_contact_info = 0x7f0900a6;
		public static final int report_no_content = 0x7f0900a7;
		public static final int report_send_failed = 0x7f0900aa;
		public static final int report_send_success = 0x7f0900a9;
		public static final int report_sending = 0x7f0900a8;
		public static final int report_wait_last_send = 0x7f0900a5;
		public static final int setting_check_license = 0x7f090053;
		public static final int setting_download_license = 0x7f090054;
		public static final int setting_hhc_role = 0x7f09004f;
		public static final int setting_license = 0x7f090052;
		public static final int setting_no_network = 0x7f090055;
		public static final int setting_op_log = 0x7f090051;
		public static final int setting_summary_var_in_status_bar = 0x7f090050;
		public static final int start_remote_connected_peer = 0x7f090084;
		public static final int start_remote_connected_server = 0x7f090083;
		public static final int start_remote_connecting = 0x7f090082;
		public static final int start_remote_disconnected = 0x7f090081;
		public static final int start_remote_get_sn = 0x7f09007e;
		public static final int start_remote_hw_version = 0x7f09007a;
		public static final int start_remote_sn = 0x7f09007d;
		public static final int start_remote_state = 0x7f090080;
		public static final int start_remote_step = 0x7f09007c;
		public static final int start_remote_sw_version = 0x7f09007b;
		public static final int state_output_24v = 0x7f090014;
		public static final int state_output_24v_abnormal = 0x7f090015;
		public static final int status_bar_ao = 0x7f09009a;
		public static final int status_bar_channel_broken = 0x7f0900a0;
		public static final int status_bar_channel_connected = 0x7f09009f;
		public static final int status_bar_offline = 0x7f09009d;
		public static final int status_bar_online = 0x7f09009e;
		public static final int status_bar_pv = 0x7f090099;
		public static final int status_bar_scan_finished = 0x7f09009c;
		public static final int status_bar_scanning = 0x7f09009b;
		public static final int status_ble_adapter_connected = 0x7f090037;
		public static final int status_cloud = 0x7f090033;
		public static final int status_cloud_adapter_id = 0x7f090034;
		public static final int status_power_output_alert = 0x7f090032;
		public static final int status_power_state = 0x7f090031;
		public static final int status_resistor_state = 0x7f090030;
		public static final int status_usb_adapter_connected = 0x7f090036;
		public static final int title_apply_license = 0x7f0900ac;
		public static final int title_help_activity = 0x7f090063;
		public static final int title_hostspot_activity = 0x7f090045;
		public static final int title_start_remote_activity = 0x7f090079;
		public static final int usb_probation_cancel = 0x7f0900d4;
		public static final int usb_probation_message = 0x7f0900d2;
		public static final int usb_probation_ok = 0x7f0900d3;
		public static final int version_manager_already_newest = 0x7f090094;
		public static final int version_manager_bg_downloading = 0x7f090096;
		public static final int version_manager_check_failed = 0x7f090095;
		public static final int version_manager_checking = 0x7f090093;
		public static final int version_manager_downloading = 0x7f090092;
		public static final int version_manager_new_version = 0x7f090091;
		public static final int welcome_context = 0x7f0900cd;
		public static final int welcome_illegal_system = 0x7f0900ce;
		public static final int welcome_title = 0x7f0900cc;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f0a0000;
		public static final int AppTheme = 0x7f0a0001;
		public static final int HhcTheme = 0x7f0a0002;
		public static final int HhcActionBar = 0x7f0a0003;
	}
	
	public static final class xml {
		public static final int help_preference = 0x7f040002;
		public static final int device_filter = 0x7f040001;
		public static final int setting_activity = 0x7f040004;
		public static final int about_adapter_activity = 0x7f040000;
		public static final int license_activity = 0x7f040003;
	}
}
