package com.ixvivo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background_main_background = 0x7f05001F;

    public static int black = 0x7f050022;

    public static int blue = 0x7f050023;

    public static int white = 0x7f050062;
  }

  public static final class dimen {
    private dimen() {}

    public static int ui_base_bk_layout_height = 0x7f06007B;
  }

  public static final class drawable {
    private drawable() {}

    public static int cart = 0x7f070058;

    public static int ic_launcher_background = 0x7f070060;

    public static int ic_launcher_foreground = 0x7f070061;

    public static int logo = 0x7f070062;

    public static int mmtitle_bg = 0x7f070063;

    public static int open = 0x7f070070;

    public static int ui_base_weixin_selector_btn_back = 0x7f070074;

    public static int ixvivo_logo = 0x7f070075;
  }

  public static final class font {
    private font() {}

    public static int poppins_regular = 0x7f080000;
  }

  public static final class id {
    private id() {}

    public static int func_5inch_board_btn = 0x7f090098;

    public static int img_mtg_pack_a = 0x7f0900AA;

    public static int img_mtg_pack_b = 0x7f0900AB;

    public static int img_pokemon_pack_a = 0x7f0900AC;

    public static int img_pokemon_pack_b = 0x7f0900AD;

    public static int img_yugioh_pack_a = 0x7f0900AE;

    public static int img_yugioh_pack_b = 0x7f0900AF;

    public static int menu_setttings_titlebar = 0x7f0900C3;

    public static int standjs_bill_escrow_in = 0x7f090110;

    public static int standjs_bill_escrow_out = 0x7f090111;

    public static int standjs_disable_billandcoin = 0x7f090112;

    public static int standjs_enable_billandcoin = 0x7f090113;

    public static int standjs_info = 0x7f090114;

    public static int standjs_refund = 0x7f090115;

    public static int standjs_req_cancel_pay = 0x7f090116;

    public static int standjs_req_pay = 0x7f090117;

    public static int standjs_req_query_status = 0x7f090118;

    public static int title_bar_back = 0x7f090137;

    public static int title_bar_exit = 0x7f090138;

    public static int title_bar_name = 0x7f090139;

    public static int tv_header = 0x7f090141;

    public static int tv_section_mtg = 0x7f090142;

    public static int tv_section_pokemon = 0x7f090143;

    public static int tv_section_yugioh = 0x7f090144;

    public static int txt_machine_info = 0x7f090145;

    public static int txt_status = 0x7f090146;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0C001C;

    public static int background_menu_settings_layout_lift = 0x7f0C001D;

    public static int background_menu_settings_layout_standjs = 0x7f0C001E;

    public static int ui_base_tcn_title_bar = 0x7f0C002A;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0D0000;

    public static int ic_launcher_round = 0x7f0D0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0E001C;

    public static int backgroound_clear_fault = 0x7f0E001D;

    public static int backgroound_query_fault = 0x7f0E001E;

    public static int background_CCH_bb_param_1 = 0x7f0E001F;

    public static int background_CCH_bb_param_2 = 0x7f0E0020;

    public static int background_CCH_bb_param_3 = 0x7f0E0021;

    public static int background_CCH_cx_param_1 = 0x7f0E0022;

    public static int background_CCH_cx_param_10 = 0x7f0E0023;

    public static int background_CCH_cx_param_11 = 0x7f0E0024;

    public static int background_CCH_cx_param_12 = 0x7f0E0025;

    public static int background_CCH_cx_param_13 = 0x7f0E0026;

    public static int background_CCH_cx_param_14 = 0x7f0E0027;

    public static int background_CCH_cx_param_15 = 0x7f0E0028;

    public static int background_CCH_cx_param_16 = 0x7f0E0029;

    public static int background_CCH_cx_param_17 = 0x7f0E002A;

    public static int background_CCH_cx_param_18 = 0x7f0E002B;

    public static int background_CCH_cx_param_19 = 0x7f0E002C;

    public static int background_CCH_cx_param_2 = 0x7f0E002D;

    public static int background_CCH_cx_param_20 = 0x7f0E002E;

    public static int background_CCH_cx_param_21 = 0x7f0E002F;

    public static int background_CCH_cx_param_22 = 0x7f0E0030;

    public static int background_CCH_cx_param_23 = 0x7f0E0031;

    public static int background_CCH_cx_param_24 = 0x7f0E0032;

    public static int background_CCH_cx_param_25 = 0x7f0E0033;

    public static int background_CCH_cx_param_26 = 0x7f0E0034;

    public static int background_CCH_cx_param_27 = 0x7f0E0035;

    public static int background_CCH_cx_param_28 = 0x7f0E0036;

    public static int background_CCH_cx_param_29 = 0x7f0E0037;

    public static int background_CCH_cx_param_3 = 0x7f0E0038;

    public static int background_CCH_cx_param_30 = 0x7f0E0039;

    public static int background_CCH_cx_param_31 = 0x7f0E003A;

    public static int background_CCH_cx_param_32 = 0x7f0E003B;

    public static int background_CCH_cx_param_33 = 0x7f0E003C;

    public static int background_CCH_cx_param_34 = 0x7f0E003D;

    public static int background_CCH_cx_param_35 = 0x7f0E003E;

    public static int background_CCH_cx_param_36 = 0x7f0E003F;

    public static int background_CCH_cx_param_37 = 0x7f0E0040;

    public static int background_CCH_cx_param_38 = 0x7f0E0041;

    public static int background_CCH_cx_param_39 = 0x7f0E0042;

    public static int background_CCH_cx_param_4 = 0x7f0E0043;

    public static int background_CCH_cx_param_40 = 0x7f0E0044;

    public static int background_CCH_cx_param_41 = 0x7f0E0045;

    public static int background_CCH_cx_param_42 = 0x7f0E0046;

    public static int background_CCH_cx_param_43 = 0x7f0E0047;

    public static int background_CCH_cx_param_44 = 0x7f0E0048;

    public static int background_CCH_cx_param_45 = 0x7f0E0049;

    public static int background_CCH_cx_param_46 = 0x7f0E004A;

    public static int background_CCH_cx_param_47 = 0x7f0E004B;

    public static int background_CCH_cx_param_48 = 0x7f0E004C;

    public static int background_CCH_cx_param_49 = 0x7f0E004D;

    public static int background_CCH_cx_param_5 = 0x7f0E004E;

    public static int background_CCH_cx_param_50 = 0x7f0E004F;

    public static int background_CCH_cx_param_51 = 0x7f0E0050;

    public static int background_CCH_cx_param_52 = 0x7f0E0051;

    public static int background_CCH_cx_param_53 = 0x7f0E0052;

    public static int background_CCH_cx_param_54 = 0x7f0E0053;

    public static int background_CCH_cx_param_55 = 0x7f0E0054;

    public static int background_CCH_cx_param_56 = 0x7f0E0055;

    public static int background_CCH_cx_param_57 = 0x7f0E0056;

    public static int background_CCH_cx_param_6 = 0x7f0E0057;

    public static int background_CCH_cx_param_7 = 0x7f0E0058;

    public static int background_CCH_cx_param_8 = 0x7f0E0059;

    public static int background_CCH_cx_param_9 = 0x7f0E005A;

    public static int background_CCH_zx_param_1 = 0x7f0E005B;

    public static int background_CCH_zx_param_10 = 0x7f0E005C;

    public static int background_CCH_zx_param_11 = 0x7f0E005D;

    public static int background_CCH_zx_param_12 = 0x7f0E005E;

    public static int background_CCH_zx_param_13 = 0x7f0E005F;

    public static int background_CCH_zx_param_14 = 0x7f0E0060;

    public static int background_CCH_zx_param_15 = 0x7f0E0061;

    public static int background_CCH_zx_param_16 = 0x7f0E0062;

    public static int background_CCH_zx_param_17 = 0x7f0E0063;

    public static int background_CCH_zx_param_18 = 0x7f0E0064;

    public static int background_CCH_zx_param_19 = 0x7f0E0065;

    public static int background_CCH_zx_param_2 = 0x7f0E0066;

    public static int background_CCH_zx_param_20 = 0x7f0E0067;

    public static int background_CCH_zx_param_21 = 0x7f0E0068;

    public static int background_CCH_zx_param_22 = 0x7f0E0069;

    public static int background_CCH_zx_param_23 = 0x7f0E006A;

    public static int background_CCH_zx_param_24 = 0x7f0E006B;

    public static int background_CCH_zx_param_25 = 0x7f0E006C;

    public static int background_CCH_zx_param_26 = 0x7f0E006D;

    public static int background_CCH_zx_param_27 = 0x7f0E006E;

    public static int background_CCH_zx_param_28 = 0x7f0E006F;

    public static int background_CCH_zx_param_29 = 0x7f0E0070;

    public static int background_CCH_zx_param_3 = 0x7f0E0071;

    public static int background_CCH_zx_param_30 = 0x7f0E0072;

    public static int background_CCH_zx_param_31 = 0x7f0E0073;

    public static int background_CCH_zx_param_32 = 0x7f0E0074;

    public static int background_CCH_zx_param_33 = 0x7f0E0075;

    public static int background_CCH_zx_param_34 = 0x7f0E0076;

    public static int background_CCH_zx_param_35 = 0x7f0E0077;

    public static int background_CCH_zx_param_36 = 0x7f0E0078;

    public static int background_CCH_zx_param_37 = 0x7f0E0079;

    public static int background_CCH_zx_param_38 = 0x7f0E007A;

    public static int background_CCH_zx_param_39 = 0x7f0E007B;

    public static int background_CCH_zx_param_4 = 0x7f0E007C;

    public static int background_CCH_zx_param_40 = 0x7f0E007D;

    public static int background_CCH_zx_param_5 = 0x7f0E007E;

    public static int background_CCH_zx_param_6 = 0x7f0E007F;

    public static int background_CCH_zx_param_7 = 0x7f0E0080;

    public static int background_CCH_zx_param_8 = 0x7f0E0081;

    public static int background_CCH_zx_param_9 = 0x7f0E0082;

    public static int background_aisle_state = 0x7f0E0083;

    public static int background_bill_type_disable_all = 0x7f0E0084;

    public static int background_bill_type_enable_all = 0x7f0E0085;

    public static int background_check_light = 0x7f0E0086;

    public static int background_coffee_data_error = 0x7f0E0087;

    public static int background_coin_type_disable_all = 0x7f0E0088;

    public static int background_coin_type_enable_all = 0x7f0E0089;

    public static int background_drive_check_seriport = 0x7f0E008A;

    public static int background_drive_clean = 0x7f0E008B;

    public static int background_drive_clean_fault = 0x7f0E008C;

    public static int background_drive_coff_set = 0x7f0E008D;

    public static int background_drive_lattice_set = 0x7f0E008E;

    public static int background_drive_lift_set = 0x7f0E008F;

    public static int background_drive_light_set = 0x7f0E0090;

    public static int background_drive_modify_ask = 0x7f0E0091;

    public static int background_drive_query = 0x7f0E0092;

    public static int background_drive_query_fault = 0x7f0E0093;

    public static int background_drive_query_slot = 0x7f0E0094;

    public static int background_drive_set = 0x7f0E0095;

    public static int background_drive_setting = 0x7f0E0096;

    public static int background_drive_slot_testing = 0x7f0E0097;

    public static int background_drive_snake_set = 0x7f0E0098;

    public static int background_drive_spring_set = 0x7f0E0099;

    public static int background_drive_success = 0x7f0E009A;

    public static int background_drive_tips_input_slotno = 0x7f0E009B;

    public static int background_drive_tips_select_cabinetno = 0x7f0E009C;

    public static int background_fmx_temp_devices_high_time = 0x7f0E009D;

    public static int background_fmx_temp_devices_low_time = 0x7f0E009E;

    public static int background_fmx_temp_devices_tips = 0x7f0E009F;

    public static int background_fmx_temp_select = 0x7f0E00A0;

    public static int background_func_coin_open_set = 0x7f0E00A1;

    public static int background_func_coin_prestorage = 0x7f0E00A2;

    public static int background_func_paper_coin_open_tips = 0x7f0E00A3;

    public static int background_func_paper_open_set = 0x7f0E00A4;

    public static int background_lat_close_cabinetno = 0x7f0E00A5;

    public static int background_lat_end_cabinetno = 0x7f0E00A6;

    public static int background_lat_end_column = 0x7f0E00A7;

    public static int background_lat_end_row = 0x7f0E00A8;

    public static int background_lat_input_cabinetno = 0x7f0E00A9;

    public static int background_lat_input_end_column = 0x7f0E00AA;

    public static int background_lat_input_row = 0x7f0E00AB;

    public static int background_lat_input_start_cabinetno = 0x7f0E00AC;

    public static int background_lat_input_start_column = 0x7f0E00AD;

    public static int background_lat_input_start_row = 0x7f0E00AE;

    public static int background_lat_invaild = 0x7f0E00AF;

    public static int background_lat_open_cabinetno = 0x7f0E00B0;

    public static int background_lat_query_addr = 0x7f0E00B1;

    public static int background_lat_query_slot = 0x7f0E00B2;

    public static int background_lat_row = 0x7f0E00B3;

    public static int background_lat_set_scan_light = 0x7f0E00B4;

    public static int background_lat_set_success = 0x7f0E00B5;

    public static int background_lat_set_vaild = 0x7f0E00B6;

    public static int background_lat_start_cabinetno = 0x7f0E00B7;

    public static int background_lat_start_column = 0x7f0E00B8;

    public static int background_lat_start_row = 0x7f0E00B9;

    public static int background_lift_back_home = 0x7f0E00BA;

    public static int background_lift_cargo_door_control = 0x7f0E00BB;

    public static int background_lift_check_light = 0x7f0E00BC;

    public static int background_lift_clapboard_control = 0x7f0E00BD;

    public static int background_lift_close = 0x7f0E00BE;

    public static int background_lift_do_start = 0x7f0E00BF;

    public static int background_lift_down_hefan = 0x7f0E00C0;

    public static int background_lift_heat_30s = 0x7f0E00C1;

    public static int background_lift_micoven_control = 0x7f0E00C2;

    public static int background_lift_open = 0x7f0E00C3;

    public static int background_lift_platform_control = 0x7f0E00C4;

    public static int background_lift_query_params = 0x7f0E00C5;

    public static int background_lift_query_params_3 = 0x7f0E00C6;

    public static int background_lift_restore_factory = 0x7f0E00C7;

    public static int background_lift_restore_factory_value = 0x7f0E00C8;

    public static int background_lift_set_auto_ice = 0x7f0E00C9;

    public static int background_lift_set_id = 0x7f0E00CA;

    public static int background_lift_set_light_steps = 0x7f0E00CB;

    public static int background_lift_set_params = 0x7f0E00CC;

    public static int background_lift_ship_check = 0x7f0E00CD;

    public static int background_lift_stop_micoven = 0x7f0E00CE;

    public static int background_lift_temper_control = 0x7f0E00CF;

    public static int background_lift_tips_select_control_action = 0x7f0E00D0;

    public static int background_lift_tips_select_query_parameters = 0x7f0E00D1;

    public static int background_lift_tips_select_set_parameters = 0x7f0E00D2;

    public static int background_lift_tips_set_value_canont_empty = 0x7f0E00D3;

    public static int background_lift_up = 0x7f0E00D4;

    public static int background_lift_up_hefan = 0x7f0E00D5;

    public static int background_light_set_fail = 0x7f0E00D6;

    public static int background_light_set_success = 0x7f0E00D7;

    public static int background_menu_drop_sensor_whole = 0x7f0E00D8;

    public static int background_menu_enable_bill_escrow = 0x7f0E00D9;

    public static int background_menu_enable_change = 0x7f0E00DA;

    public static int background_menu_func_set = 0x7f0E00DB;

    public static int background_menu_give_change_direct = 0x7f0E00DC;

    public static int background_menu_glass_demist_enable = 0x7f0E00DD;

    public static int background_menu_preparemoney_clean = 0x7f0E00DE;

    public static int background_menu_preparemoney_end = 0x7f0E00DF;

    public static int background_menu_preparemoney_please = 0x7f0E00E0;

    public static int background_menu_set_tool = 0x7f0E00E1;

    public static int background_menu_settings = 0x7f0E00E2;

    public static int background_please_choose = 0x7f0E00E3;

    public static int background_serial_port_setup = 0x7f0E00E4;

    public static int background_spring_buzzer_close = 0x7f0E00E5;

    public static int background_spring_buzzer_open = 0x7f0E00E6;

    public static int background_spring_double_ask = 0x7f0E00E7;

    public static int background_spring_glass_heat_close = 0x7f0E00E8;

    public static int background_spring_glass_heat_open = 0x7f0E00E9;

    public static int background_spring_led_close = 0x7f0E00EA;

    public static int background_spring_led_open = 0x7f0E00EB;

    public static int background_spring_reset = 0x7f0E00EC;

    public static int background_spring_self_check = 0x7f0E00ED;

    public static int background_spring_set_double = 0x7f0E00EE;

    public static int background_spring_set_double_slot = 0x7f0E00EF;

    public static int background_spring_set_heat_cool = 0x7f0E00F0;

    public static int background_spring_set_single = 0x7f0E00F1;

    public static int background_spring_set_single_slot = 0x7f0E00F2;

    public static int background_spring_set_single_slot_all = 0x7f0E00F3;

    public static int background_spring_set_slot_belts = 0x7f0E00F4;

    public static int background_spring_set_slot_belts_all = 0x7f0E00F5;

    public static int background_spring_set_slot_spring = 0x7f0E00F6;

    public static int background_spring_set_slot_spring_all = 0x7f0E00F7;

    public static int background_spring_set_temp = 0x7f0E00F8;

    public static int background_spring_test_mode = 0x7f0E00F9;

    public static int background_tip_select_sure = 0x7f0E00FA;

    public static int background_tip_set_select_cabinet_no = 0x7f0E00FB;

    public static int background_tip_wait_amoment = 0x7f0E00FC;

    public static int board_tip_off_closing = 0x7f0E00FD;

    public static int board_tip_off_fail = 0x7f0E00FE;

    public static int board_tip_off_success = 0x7f0E00FF;

    public static int execute_motion_command = 0x7f0E010C;

    public static int parameter_query_settings = 0x7f0E0113;

    public static int serial_port_motherboard_baud_rate = 0x7f0E0118;

    public static int serial_port_motherboard_serial = 0x7f0E0119;

    public static int serial_port_server_serial = 0x7f0E011A;

    public static int serial_port_server_temp1 = 0x7f0E011B;

    public static int serial_port_server_temp2 = 0x7f0E011C;

    public static int temp_control_01 = 0x7f0E0120;

    public static int temp_control_02 = 0x7f0E0121;

    public static int temp_control_03 = 0x7f0E0122;

    public static int temp_control_04 = 0x7f0E0123;

    public static int temp_control_06 = 0x7f0E0124;

    public static int temp_control_07 = 0x7f0E0125;

    public static int temp_control_08 = 0x7f0E0126;

    public static int temp_control_09 = 0x7f0E0127;

    public static int temp_control_10 = 0x7f0E0128;

    public static int temp_control_11 = 0x7f0E0129;

    public static int temp_control_12 = 0x7f0E012A;

    public static int temp_control_13 = 0x7f0E012B;

    public static int temp_control_14 = 0x7f0E012C;

    public static int temp_control_255 = 0x7f0E012D;

    public static int temp_control_action_01 = 0x7f0E012E;

    public static int temp_control_action_02 = 0x7f0E012F;

    public static int ui_base_aisle_name = 0x7f0E0131;

    public static int ui_base_back = 0x7f0E0132;

    public static int ui_base_backgroound_cancel = 0x7f0E0133;

    public static int ui_base_backgroound_ensure = 0x7f0E0134;

    public static int ui_base_begin = 0x7f0E0135;

    public static int ui_base_end = 0x7f0E0136;

    public static int ui_base_exit = 0x7f0E0137;

    public static int ui_base_menu_save = 0x7f0E0138;

    public static int ui_base_notify_coin_back = 0x7f0E0139;

    public static int ui_base_notify_coinback_fail = 0x7f0E013A;

    public static int ui_base_notify_coinback_success = 0x7f0E013B;

    public static int ui_base_notify_contact_merchant = 0x7f0E013C;

    public static int ui_base_notify_fail_contact = 0x7f0E013D;

    public static int ui_base_notify_invalid_slot = 0x7f0E013E;

    public static int ui_base_notify_load_fail = 0x7f0E013F;

    public static int ui_base_notify_loading = 0x7f0E0140;

    public static int ui_base_notify_not_open = 0x7f0E0141;

    public static int ui_base_notify_receive_goods = 0x7f0E0142;

    public static int ui_base_notify_receive_goods_first = 0x7f0E0143;

    public static int ui_base_notify_select_other = 0x7f0E0144;

    public static int ui_base_notify_shipment_fail = 0x7f0E0145;

    public static int ui_base_notify_shipment_success = 0x7f0E0146;

    public static int ui_base_notify_shipping = 0x7f0E0147;

    public static int ui_base_notify_shipsuc_rec_notify = 0x7f0E0148;

    public static int ui_base_notify_slot = 0x7f0E0149;

    public static int ui_base_notify_slot_code = 0x7f0E014A;

    public static int ui_base_notify_slot_err = 0x7f0E014B;

    public static int ui_base_notify_slot_fault = 0x7f0E014C;

    public static int ui_base_notify_slot_faultSlot = 0x7f0E014D;

    public static int ui_base_notify_sold_out = 0x7f0E014E;

    public static int ui_base_notify_sys_busy = 0x7f0E014F;

    public static int ui_base_saving = 0x7f0E0150;
  }

  public static final class style {
    private style() {}

    public static int Theme_AppCompat_Light_NoActionBar = 0x7f0F010F;

    public static int background_lrmargin = 0x7f0F0165;

    public static int background_lrmarginson = 0x7f0F0166;

    public static int background_lrmarginson1 = 0x7f0F0167;

    public static int background_lrmarginss = 0x7f0F0168;

    public static int lrmargin = 0x7f0F0169;

    public static int lrmarginss = 0x7f0F016A;

    public static int ui_base_menubutton = 0x7f0F016B;

    public static int ui_base_menutop = 0x7f0F016C;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110000;
  }
}
