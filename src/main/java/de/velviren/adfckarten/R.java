package de.velviren.adfckarten;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int tintColor = 2131034199;
    }

    public static final class drawable {
        private drawable() {}

        public static int add = 2131165263;
        public static int add_small = 2131165264;
        public static int app_icon = 2131165265;
        public static int arrow_down = 2131165266;
        public static int arrow_lr = 2131165267;
        public static int arrow_up = 2131165268;
        public static int bullet = 2131165280;
        public static int button_bg_green = 2131165281;
        public static int button_bg_orange = 2131165282;
        public static int button_bg_red = 2131165283;
        public static int cancel = 2131165284;
        public static int checkmark = 2131165286;
        public static int checkmark_small = 2131165287;
        public static int close = 2131165288;
        public static int conditions = 2131165289;
        public static int current_location = 2131165290;
        public static int current_location_active = 2131165291;
        public static int download = 2131165292;
        public static int goto_ = 2131165294;
        public static int help = 2131165295;
        public static int ic_cloud = 2131165304;
        public static int ic_compass = 2131165305;
        public static int ic_compass_active = 2131165306;
        public static int imprint = 2131165311;
        public static int info = 2131165312;
        public static int layers = 2131165313;
        public static int legend = 2131165314;
        public static int mail = 2131165315;
        public static int mapbox_info = 2131165316;
        public static int mapbox_logo = 2131165317;
        public static int marker = 2131165318;
        public static int marker_a = 2131165319;
        public static int marker_b = 2131165320;
        public static int marker_current_location = 2131165321;
        public static int marker_drop = 2131165324;
        public static int marker_location_search = 2131165325;
        public static int markers = 2131165326;
        public static int navigate = 2131165329;
        public static int no_map_installed_landscape = 2131165332;
        public static int no_map_installed_portrait = 2131165333;
        public static int notification_icon = 2131165341;
        public static int pause = 2131165352;
        public static int plan_route = 2131165354;
        public static int privacy = 2131165356;
        public static int record = 2131165357;
        public static int select2 = 2131165361;
        public static int share = 2131165362;
        public static int shop = 2131165365;
        public static int sorting = 2131165366;
        public static int star = 2131165367;
        public static int star_filled = 2131165368;
        public static int stop = 2131165369;
        public static int stopwatch = 2131165370;
        public static int tacho = 2131165371;
        public static int track_start_end = 2131165375;
        public static int tracks = 2131165376;
        public static int trash = 2131165377;
        public static int user = 2131165379;
    }

    public static final class layout {
        private layout() {}

        public static int adfc_karten_marker_info_window = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int _new = 2131558400;
        public static int action_failed = 2131558430;
        public static int action_not_possible_at_this_time = 2131558432;
        public static int add_route_point = 2131558433;
        public static int add_track = 2131558434;
        public static int all_regions = 2131558435;
        public static int alphabetically = 2131558436;
        public static int altdiff = 2131558437;
        public static int app_name = 2131558439;
        public static int app_name_prod = 2131558440;
        public static int app_name_test = 2131558441;
        public static int available_region_updates = 2131558442;
        public static int average_speed = 2131558443;
        public static int average_speed_short = 2131558444;
        public static int away_ = 2131558445;
        public static int background_location_necessary_message = 2131558446;
        public static int base_map_available_install = 2131558448;
        public static int bikeway = 2131558450;
        public static int by_distance = 2131558452;
        public static int calculating = 2131558463;
        public static int check_storage_volumes = 2131558471;
        public static int choose_now = 2131558472;
        public static int cleaning_up = 2131558473;
        public static int code_track_package_installed_successfully_message = 2131558474;
        public static int computing_route = 2131558476;
        public static int confirm_import_track = 2131558478;
        public static int copying = 2131558479;
        public static int create_new_marker = 2131558480;
        public static int create_tours = 2131558481;
        public static int create_track = 2131558482;
        public static int current_location = 2131558483;
        public static int current_selection = 2131558484;
        public static int delete = 2131558486;
        public static int delete_image = 2131558487;
        public static int deleting = 2131558488;
        public static int description = 2131558489;
        public static int disable_osm_map = 2131558490;
        public static int discard_changes = 2131558491;
        public static int distance = 2131558492;
        public static int distance_not_available = 2131558493;
        public static int distance_short = 2131558494;
        public static int do_not_show_again = 2131558495;
        public static int done = 2131558496;
        public static int download = 2131558497;
        public static int download_track_package = 2131558498;
        public static int downloading = 2131558499;
        public static int duration = 2131558500;
        public static int duration_short = 2131558501;
        public static int elevation_profile = 2131558502;
        public static int end_point_set = 2131558503;
        public static int enter_download_code = 2131558504;
        public static int enter_further_code = 2131558505;
        public static int error_while_loading = 2131558507;
        public static int error_while_loading_shop = 2131558508;
        public static int exporting = 2131558509;
        public static int extend_now = 2131558510;
        public static int external_storage_not_available = 2131558511;
        public static int feedback_and_support = 2131558512;
        public static int flatrate = 2131558515;
        public static int flatrate_cancellable = 2131558516;
        public static int flatrate_package_subtitle = 2131558517;
        public static int flatrate_package_title = 2131558518;
        public static int flatrate_please_choose = 2131558519;
        public static int free_flatrate = 2131558531;
        public static int free_space = 2131558532;
        public static int function_not_available_on_device = 2131558533;
        public static int further_available_regions = 2131558534;
        public static int gps_location_unknown = 2131558535;
        public static int grace_flatrate_description = 2131558536;
        public static int help = 2131558537;
        public static int ignore = 2131558539;
        public static int import_track = 2131558540;
        public static int imported_planned_recorded_tours = 2131558541;
        public static int importing = 2131558542;
        public static int imprint = 2131558543;
        public static int improve_this_map = 2131558544;
        public static int info = 2131558545;
        public static int install = 2131558546;
        public static int installed = 2131558547;
        public static int installing_ = 2131558548;
        public static int insufficient_space = 2131558549;
        public static int invalid_code_entered = 2131558550;
        public static int invalid_track = 2131558551;
        public static int keep_screen_on = 2131558552;
        public static int later = 2131558553;
        public static int layer_osm = 2131558554;
        public static int layer_region_boundaries = 2131558555;
        public static int layer_regional_maps = 2131558556;
        public static int legend = 2131558557;
        public static int loading = 2131558558;
        public static int location_name = 2131558559;
        public static int map_layers = 2131558560;
        public static int marker = 2131558566;
        public static int markers = 2131558567;
        public static int message_confirm_delete_data = 2131558568;
        public static int month = 2131558569;
        public static int monthly_payment = 2131558570;
        public static int move_map_data = 2131558571;
        public static int move_map_data_info = 2131558572;
        public static int move_map_data_info_short = 2131558573;
        public static int moving_map_data = 2131558574;
        public static int moving_map_data_not_possible = 2131558575;
        public static int my_markers = 2131558577;
        public static int my_regions = 2131558578;
        public static int my_tours = 2131558579;
        public static int my_tracks = 2131558580;
        public static int name = 2131558581;
        public static int new_marker = 2131558582;
        public static int new_regions = 2131558583;
        public static int new_regions_description = 2131558584;
        public static int no_external_storage_available = 2131558585;
        public static int no_map_installed_view_base = 2131558586;
        public static int no_map_installed_view_code_track_packages = 2131558587;
        public static int no_map_installed_view_enter_code = 2131558588;
        public static int no_map_installed_view_free_label = 2131558589;
        public static int no_map_installed_view_premium = 2131558590;
        public static int no_map_installed_view_title = 2131558591;
        public static int no_map_installed_view_to_online_map = 2131558592;
        public static int no_map_installed_view_to_shop = 2131558593;
        public static int no_maps_installed_view_free_maps_loading = 2131558594;
        public static int no_maps_installed_view_restore_purchases_label = 2131558595;
        public static int no_region_selected = 2131558596;
        public static int no_tracks_message = 2131558597;
        public static int none_selected = 2131558598;
        public static int notes = 2131558599;
        public static int of = 2131558600;
        public static int osm_map_first_appearance_warning = 2131558602;
        public static int overview = 2131558603;
        public static int payment_cancelled = 2131558604;
        public static int planned_route = 2131558605;
        public static int planned_route_from = 2131558606;
        public static int planning_hint = 2131558607;
        public static int please_enter_download_code = 2131558608;
        public static int preparing = 2131558609;
        public static int privacy = 2131558610;
        public static int privacy_policy_url = 2131558611;
        public static int profile = 2131558612;
        public static int provinces = 2131558613;
        public static int purchase_printed_map = 2131558615;
        public static int purchase_subscription_download_message = 2131558616;
        public static int rate_app = 2131558617;
        public static int really_delete_image = 2131558618;
        public static int really_delete_package = 2131558619;
        public static int really_delete_track = 2131558620;
        public static int really_delete_user_location = 2131558621;
        public static int really_discard_changes = 2131558622;
        public static int really_download = 2131558623;
        public static int really_finish_recording = 2131558624;
        public static int really_move_map_data_to_ = 2131558625;
        public static int really_replace_existing_image = 2131558626;
        public static int recorded_track = 2131558627;
        public static int recorded_track_on = 2131558628;
        public static int redeem_code = 2131558629;
        public static int region_updates_are_available = 2131558630;
        public static int regions_here = 2131558631;
        public static int remove_point = 2131558632;
        public static int required_space = 2131558633;
        public static int restore_purchases = 2131558634;
        public static int route_from_here = 2131558636;
        public static int route_planning = 2131558637;
        public static int route_planning_in_purchased_regions_only = 2131558638;
        public static int route_planning_in_regions_only = 2131558639;
        public static int route_to_here = 2131558640;
        public static int route_warning_needs_carrying = 2131558641;
        public static int route_warning_needs_pushing = 2131558642;
        public static int save = 2131558644;
        public static int save_changes = 2131558645;
        public static int saving = 2131558646;
        public static int search_locations = 2131558647;
        public static int select = 2131558649;
        public static int select_location = 2131558650;
        public static int select_region = 2131558651;
        public static int selected_location = 2131558652;
        public static int send = 2131558653;
        public static int server_not_reachable = 2131558654;
        public static int set_markers = 2131558655;
        public static int share_elevation_profile = 2131558660;
        public static int share_track = 2131558661;
        public static int shop = 2131558662;
        public static int shop_description = 2131558663;
        public static int shop_flatrate_active_text = 2131558664;
        public static int shop_flatrate_available = 2131558665;
        public static int shop_flatrate_details = 2131558666;
        public static int shop_manage_subscription = 2131558667;
        public static int shop_regions = 2131558668;
        public static int shop_title = 2131558669;
        public static int show_settings = 2131558670;
        public static int show_shop = 2131558671;
        public static int show_tour = 2131558672;
        public static int show_tours = 2131558673;
        public static int signposted_tracks = 2131558674;
        public static int single_regions = 2131558675;
        public static int single_regions_description = 2131558676;
        public static int single_regions_description_flatrate = 2131558677;
        public static int single_regions_flatrate = 2131558678;
        public static int sorting = 2131558680;
        public static int start = 2131558681;
        public static int start_point_set = 2131558682;
        public static int storage_volumes = 2131558685;
        public static int subscription_terms_of_use = 2131558686;
        public static int suggested_tracks = 2131558687;
        public static int terms_of_use = 2131558688;
        public static int thanks_a_lot = 2131558689;
        public static int the_tours = 2131558690;
        public static int this_package_willbe_available_soon = 2131558691;
        public static int to_single_regions = 2131558692;
        public static int tour_suggestion = 2131558694;
        public static int tour_suggestions = 2131558695;
        public static int tours_from_books_and_maps = 2131558696;
        public static int track = 2131558697;
        public static int track_details = 2131558698;
        public static int track_package = 2131558699;
        public static int track_packages = 2131558700;
        public static int track_recording_not_started = 2131558701;
        public static int track_recording_paused = 2131558702;
        public static int track_recording_running = 2131558703;
        public static int track_successfully_imported = 2131558704;
        public static int tracks = 2131558705;
        public static int unpacking = 2131558708;
        public static int untitled = 2131558709;
        public static int update = 2131558710;
        public static int update_all = 2131558711;
        public static int waiting = 2131558712;
        public static int warning_powersaving = 2131558713;
        public static int week = 2131558714;
        public static int weekly_payment = 2131558715;
        public static int welcome_message = 2131558716;
        public static int what_content_can_be_downloaded = 2131558717;
        public static int where_find_code = 2131558718;
        public static int why_free_flatrate = 2131558719;
        public static int year = 2131558720;
        public static int yearly_payment = 2131558721;
        public static int your_flatrate = 2131558722;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
    }

    public static final class xml {
        private xml() {}

        public static int provider_paths = 2131755008;
    }
}
