package com.valronia;

public final class R {
    private R() {}

    public static final class animator {
        private animator() {}

        public static int loader_rotate = 2130837515;

        public static int loader_trim = 2130837516;
    }

    public static final class color {
        private color() {}

        public static int bg = 2131099681;

        public static int bg_card = 2131099682;

        public static int bg_elevated = 2131099683;

        public static int bottom_nav_color = 2131099685;

        public static int danger = 2131099700;

        public static int glass_edge = 2131099755;

        public static int glass_edge_soft = 2131099756;

        public static int glass_sheen = 2131099757;

        public static int glass_sheen_strong = 2131099758;

        public static int glass_stroke = 2131099759;

        public static int glass_surface = 2131099760;

        public static int glass_surface_soft = 2131099761;

        public static int glass_surface_strong = 2131099762;

        public static int gold = 2131099763;

        public static int gold_dim = 2131099764;

        public static int gold_glow = 2131099765;

        public static int nav_glass = 2131100608;

        public static int overlay_heavy = 2131100612;

        public static int overlay_medium = 2131100613;

        public static int overlay_soft = 2131100614;

        public static int shimmer_bone = 2131100629;

        public static int shimmer_bone_bright = 2131100630;

        public static int shimmer_gold = 2131100631;

        public static int success = 2131100632;

        public static int text_muted = 2131100639;

        public static int text_primary = 2131100640;
    }

    public static final class drawable {
        private drawable() {}

        public static int anim_gold_loader = 2131230840;

        public static int animebg = 2131230841;

        public static int bg_chapter_num = 2131230844;

        public static int bg_chevron_circle = 2131230845;

        public static int bg_count_badge = 2131230846;

        public static int bg_dialog = 2131230847;

        public static int bg_gold_pill = 2131230848;

        public static int bg_history_badge = 2131230849;

        public static int bg_mirror_nav = 2131230850;

        public static int bg_splash_glow = 2131230851;

        public static int card_bg_sports = 2131230860;

        public static int chip_bg = 2131230861;

        public static int homebg = 2131230946;

        public static int homebg2 = 2131230947;

        public static int ic_anime = 2131230948;

        public static int ic_download = 2131230958;

        public static int ic_home = 2131230961;

        public static int ic_launcher_background = 2131230963;

        public static int ic_launcher_foreground = 2131230964;

        public static int ic_loader_ring = 2131230965;

        public static int ic_more = 2131230969;

        public static int ic_movies = 2131230970;

        public static int ic_notification_bell = 2131230976;

        public static int ic_tv = 2131230978;

        public static int kdramabg = 2131230979;

        public static int mangabg = 2131231015;

        public static int moviesbg = 2131231061;

        public static int pill_active = 2131231114;

        public static int pill_inactive = 2131231115;

        public static int radiobg = 2131231116;

        public static int search_bg = 2131231117;

        public static int shimmer_circle = 2131231118;

        public static int source_card_bg = 2131231119;

        public static int splash_background = 2131231120;

        public static int splash_underline = 2131231121;

        public static int sportsbg = 2131231122;

        public static int tvshowsbg = 2131231126;
    }

    public static final class id {
        private id() {}

        public static int action_anime_to_mediaInfo = 2131361845;

        public static int action_home_to_anime = 2131361856;

        public static int action_home_to_kdrama = 2131361857;

        public static int action_home_to_liveSports = 2131361858;

        public static int action_home_to_manga = 2131361859;

        public static int action_home_to_mediaInfo = 2131361860;

        public static int action_home_to_radio = 2131361861;

        public static int action_home_to_theLab = 2131361862;

        public static int action_kdrama_to_mediaInfo = 2131361864;

        public static int action_liveSports_to_sportsMatch = 2131361865;

        public static int action_mangaInfo_to_mangaReader = 2131361866;

        public static int action_manga_to_mangaInfo = 2131361867;

        public static int action_mediaInfo_self = 2131361868;

        public static int action_mediaInfo_to_download = 2131361869;

        public static int action_mediaInfo_to_sourcePicker = 2131361870;

        public static int action_movies_to_mediaInfo = 2131361876;

        public static int action_radio_to_radioInfo = 2131361877;

        public static int action_sourcePicker_to_player = 2131361878;

        public static int action_tv_to_mediaInfo = 2131361880;

        public static int animeFragment = 2131361897;

        public static int awayBadge = 2131361911;

        public static int back_button = 2131361913;

        public static int bottom_nav = 2131361923;

        public static int btnRivestream = 2131361928;

        public static int btnVidlove = 2131361929;

        public static int btnVidsrc = 2131361930;

        public static int chapter_number = 2131361945;

        public static int chapter_pages = 2131361946;

        public static int chapter_subtitle = 2131361947;

        public static int chapter_title = 2131361948;

        public static int chapters_container = 2131361949;

        public static int chips = 2131361952;

        public static int count_badge = 2131361974;

        public static int downloadFragment = 2131362002;

        public static int empty = 2131362022;

        public static int error_layout = 2131362029;

        public static int error_text = 2131362030;

        public static int hd = 2131362114;

        public static int homeBadge = 2131362123;

        public static int homeFragment = 2131362124;

        public static int ip_progress = 2131362142;

        public static int ip_section = 2131362143;

        public static int ip_text = 2131362144;

        public static int isp_text = 2131362146;

        public static int kdramaFragment = 2131362152;

        public static int kenya_text = 2131362153;

        public static int list = 2131362162;

        public static int liveSportsFragment = 2131362165;

        public static int load_more_bar = 2131362166;

        public static int loading_container = 2131362167;

        public static int location_text = 2131362169;

        public static int mangaFragment = 2131362172;

        public static int mangaInfoFragment = 2131362173;

        public static int mangaReaderFragment = 2131362174;

        public static int manga_desc = 2131362175;

        public static int manga_description = 2131362176;

        public static int manga_list = 2131362177;

        public static int manga_title = 2131362178;

        public static int manga_title_header = 2131362179;

        public static int mediaInfoFragment = 2131362205;

        public static int meta = 2131362210;

        public static int moviesFragment = 2131362220;

        public static int name = 2131362248;

        public static int nav_counter = 2131362250;

        public static int nav_graph = 2131362251;

        public static int nav_host_fragment = 2131362252;

        public static int next_button = 2131362267;

        public static int next_label = 2131362268;

        public static int notes_text = 2131362274;

        public static int notes_title = 2131362275;

        public static int pages_container = 2131362306;

        public static int playerFragment = 2131362318;

        public static int poster = 2131362323;

        public static int prev_button = 2131362325;

        public static int progress = 2131362326;

        public static int progress_bar = 2131362327;

        public static int progress_fill = 2131362329;

        public static int radioFragment = 2131362333;

        public static int radioInfoFragment = 2131362334;

        public static int rating = 2131362335;

        public static int reminderBell = 2131362338;

        public static int retry_button = 2131362344;

        public static int scroll_view = 2131362362;

        public static int search = 2131362364;

        public static int sourcePickerFragment = 2131362394;

        public static int sportsMatchFragment = 2131362401;

        public static int status = 2131362417;

        public static int streams = 2131362420;

        public static int sub = 2131362422;

        public static int theLabFragment = 2131362467;

        public static int title = 2131362469;

        public static int tor_text = 2131362477;

        public static int tvFragment = 2131362490;

        public static int update_button = 2131362495;

        public static int update_changes = 2131362496;

        public static int update_later_btn = 2131362497;

        public static int update_now_btn = 2131362498;

        public static int update_version = 2131362499;

        public static int version_progress = 2131362501;

        public static int version_text = 2131362502;

        public static int vt_pending = 2131362516;

        public static int year = 2131362528;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;

        public static int dialog_update = 2131558445;

        public static int fragment_live_sports = 2131558456;

        public static int fragment_manga = 2131558457;

        public static int fragment_manga_info = 2131558458;

        public static int fragment_manga_reader = 2131558459;

        public static int fragment_radio = 2131558460;

        public static int fragment_radio_info = 2131558461;

        public static int fragment_source_picker = 2131558462;

        public static int fragment_sports_match = 2131558463;

        public static int fragment_the_lab = 2131558464;

        public static int item_chapter_row = 2131558467;

        public static int item_manga_card = 2131558468;

        public static int item_match = 2131558469;

        public static int item_poster_card = 2131558470;

        public static int item_sport_chip = 2131558471;

        public static int item_stream = 2131558472;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 2131689472;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;

        public static int ic_launcher_background = 2131755009;

        public static int ic_launcher_foreground = 2131755010;

        public static int ic_launcher_monochrome = 2131755011;

        public static int ic_launcher_round = 2131755012;
    }

    public static final class navigation {
        private navigation() {}

        public static int nav_graph = 2131820544;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131951646;

        public static int catalog_anime_movies = 2131951668;

        public static int catalog_anime_series = 2131951669;

        public static int catalog_results = 2131951670;

        public static int catalog_search_hint = 2131951671;

        public static int dl_available_options = 2131951681;

        public static int dl_available_s1 = 2131951682;

        public static int dl_badge_tv = 2131951683;

        public static int dl_batch_intro = 2131951684;

        public static int dl_batch_quality = 2131951685;

        public static int dl_best_available = 2131951686;

        public static int dl_cancel = 2131951687;

        public static int dl_check_conn = 2131951688;

        public static int dl_checking_s1 = 2131951689;

        public static int dl_checking_s1_season = 2131951690;

        public static int dl_complete = 2131951691;

        public static int dl_confirm_delete_download_body = 2131951692;

        public static int dl_confirm_delete_download_title = 2131951693;

        public static int dl_confirm_delete_file_body = 2131951694;

        public static int dl_confirm_delete_file_title = 2131951695;

        public static int dl_confirm_delete_local_body = 2131951696;

        public static int dl_confirm_delete_local_title = 2131951697;

        public static int dl_confirm_delete_video_body = 2131951698;

        public static int dl_confirm_files = 2131951699;

        public static int dl_debug = 2131951700;

        public static int dl_delete = 2131951701;

        public static int dl_delete_btn = 2131951702;

        public static int dl_delete_failed = 2131951703;

        public static int dl_deselect_all = 2131951704;

        public static int dl_direct_download = 2131951705;

        public static int dl_download_all_season = 2131951706;

        public static int dl_download_selected = 2131951707;

        public static int dl_downloaded_section = 2131951708;

        public static int dl_downloading_files = 2131951709;

        public static int dl_downloading_pct = 2131951710;

        public static int dl_downloads_paused = 2131951711;

        public static int dl_episode_dash = 2131951712;

        public static int dl_episode_option = 2131951713;

        public static int dl_episode_sxeo = 2131951714;

        public static int dl_episode_sxeo_n = 2131951715;

        public static int dl_fetching = 2131951716;

        public static int dl_file_not_found = 2131951717;

        public static int dl_file_options = 2131951718;

        public static int dl_file_stats = 2131951719;

        public static int dl_files_count = 2131951720;

        public static int dl_help_body = 2131951721;

        public static int dl_help_button = 2131951722;

        public static int dl_help_title = 2131951723;

        public static int dl_history_all = 2131951724;

        public static int dl_history_less = 2131951725;

        public static int dl_history_title = 2131951726;

        public static int dl_kicker = 2131951727;

        public static int dl_local_loading = 2131951728;

        public static int dl_menu_delete = 2131951729;

        public static int dl_menu_pause = 2131951730;

        public static int dl_menu_play = 2131951731;

        public static int dl_menu_resume = 2131951732;

        public static int dl_menu_view_files = 2131951733;

        public static int dl_migration_body = 2131951734;

        public static int dl_migration_confirm_body = 2131951735;

        public static int dl_migration_confirm_title = 2131951736;

        public static int dl_migration_copy = 2131951737;

        public static int dl_migration_delete = 2131951738;

        public static int dl_migration_done_copy = 2131951739;

        public static int dl_migration_done_delete = 2131951740;

        public static int dl_migration_failed = 2131951741;

        public static int dl_migration_later = 2131951742;

        public static int dl_migration_running_copy = 2131951743;

        public static int dl_migration_running_delete = 2131951744;

        public static int dl_migration_title = 2131951745;

        public static int dl_no_downloads = 2131951746;

        public static int dl_no_episodes = 2131951747;

        public static int dl_no_episodes_selected = 2131951748;

        public static int dl_no_local = 2131951749;

        public static int dl_no_sources = 2131951750;

        public static int dl_on_device = 2131951751;

        public static int dl_or_individual = 2131951752;

        public static int dl_or_individual_eps = 2131951753;

        public static int dl_pack_play_count_many = 2131951754;

        public static int dl_pack_play_count_one = 2131951755;

        public static int dl_pause = 2131951756;

        public static int dl_paused_pct = 2131951757;

        public static int dl_play = 2131951758;

        public static int dl_play_missing = 2131951759;

        public static int dl_quality_title = 2131951760;

        public static int dl_queued_batch = 2131951761;

        public static int dl_queued_one = 2131951762;

        public static int dl_queued_s1 = 2131951763;

        public static int dl_queued_season = 2131951764;

        public static int dl_queued_selected = 2131951765;

        public static int dl_remove = 2131951766;

        public static int dl_remove_btn = 2131951767;

        public static int dl_resume = 2131951768;

        public static int dl_retry = 2131951769;

        public static int dl_retry_dl = 2131951770;

        public static int dl_s1_down = 2131951771;

        public static int dl_s1_empty = 2131951772;

        public static int dl_s1_episodes_found = 2131951773;

        public static int dl_s1_generic = 2131951774;

        public static int dl_s1_header = 2131951775;

        public static int dl_s1_needs_identity = 2131951776;

        public static int dl_s1_no_season_eps = 2131951777;

        public static int dl_s1_not_on = 2131951778;

        public static int dl_s1_unreachable = 2131951779;

        public static int dl_select_all = 2131951780;

        public static int dl_select_all_caps = 2131951781;

        public static int dl_select_episodes = 2131951782;

        public static int dl_select_files = 2131951783;

        public static int dl_selecting = 2131951784;

        public static int dl_selector_quality = 2131951785;

        public static int dl_selector_title = 2131951786;

        public static int dl_server1_desc = 2131951787;

        public static int dl_server1_name = 2131951788;

        public static int dl_server1_tag = 2131951789;

        public static int dl_server2_desc = 2131951790;

        public static int dl_server2_name = 2131951791;

        public static int dl_server2_tag = 2131951792;

        public static int dl_speed_peers = 2131951793;

        public static int dl_standalone_title = 2131951794;

        public static int dl_state_downloading = 2131951795;

        public static int dl_state_finishing = 2131951796;

        public static int dl_state_paused = 2131951797;

        public static int dl_state_waiting = 2131951798;

        public static int dl_stats_line = 2131951799;

        public static int dl_storage_line = 2131951800;

        public static int dl_tab_downloads = 2131951801;

        public static int dl_tab_local = 2131951802;

        public static int dl_try_server2 = 2131951803;

        public static int dl_tutorial_close = 2131951804;

        public static int dl_tutorial_help_body = 2131951805;

        public static int dl_tutorial_help_title = 2131951806;

        public static int dl_tutorial_movies_body = 2131951807;

        public static int dl_tutorial_movies_title = 2131951808;

        public static int dl_tutorial_title = 2131951809;

        public static int dl_tutorial_tv_body = 2131951810;

        public static int dl_tutorial_tv_title = 2131951811;

        public static int dl_tutorial_whatsapp = 2131951812;

        public static int dl_unselect_all = 2131951813;

        public static int dl_via = 2131951814;

        public static int dl_vv_complete = 2131951815;

        public static int dl_vv_downloading = 2131951816;

        public static int dl_vv_failed = 2131951817;

        public static int dl_vv_live_title = 2131951818;

        public static int dl_vv_meta = 2131951819;

        public static int dl_vv_partial_title = 2131951820;

        public static int dl_vv_paused = 2131951821;

        public static int dl_vv_paused_plain = 2131951822;

        public static int dl_vv_play_partial = 2131951823;

        public static int dl_vv_queued = 2131951824;

        public static int dl_vv_resuming = 2131951825;

        public static int dl_vv_speed_suffix = 2131951826;

        public static int dl_vv_stats_known = 2131951827;

        public static int dl_vv_stats_sizeonly = 2131951828;

        public static int dl_vv_stream_live = 2131951829;

        public static int dl_watched_pct = 2131951830;

        public static int dl_whatsapp_failed = 2131951831;

        public static int home_chip_anime = 2131951893;

        public static int home_chip_kdrama = 2131951894;

        public static int home_chip_live_sports = 2131951895;

        public static int home_chip_manga = 2131951896;

        public static int home_chip_radio = 2131951897;

        public static int home_chip_the_lab = 2131951898;

        public static int home_hero_type = 2131951899;

        public static int home_kicker_now_streaming = 2131951900;

        public static int home_load_failed = 2131951901;

        public static int home_more_info = 2131951902;

        public static int home_notice_body = 2131951903;

        public static int home_notice_close = 2131951904;

        public static int home_notice_fab = 2131951905;

        public static int home_notice_title = 2131951906;

        public static int home_notice_whatsapp = 2131951907;

        public static int home_play_now = 2131951908;

        public static int home_retry = 2131951909;

        public static int home_section_anime = 2131951910;

        public static int home_section_kdrama = 2131951911;

        public static int home_section_trending = 2131951912;

        public static int home_section_tv = 2131951913;

        public static int home_see_all = 2131951914;

        public static int home_settings_desc = 2131951915;

        public static int home_settings_option_many = 2131951916;

        public static int home_settings_option_one = 2131951917;

        public static int home_settings_save = 2131951918;

        public static int home_settings_saved_many = 2131951919;

        public static int home_settings_saved_one = 2131951920;

        public static int home_settings_title = 2131951921;

        public static int home_status_watching = 2131951922;

        public static int home_telegram = 2131951923;

        public static int home_unavailable = 2131951924;

        public static int home_watching_now = 2131951925;

        public static int home_whatsapp = 2131951926;

        public static int kdrama_notice_body = 2131951931;

        public static int kdrama_notice_ok = 2131951932;

        public static int kdrama_notice_title = 2131951933;

        public static int media_back = 2131952046;

        public static int media_cast = 2131952047;

        public static int media_download_season = 2131952048;

        public static int media_episode_download = 2131952049;

        public static int media_episode_n = 2131952050;

        public static int media_episode_runtime = 2131952051;

        public static int media_episode_tip = 2131952052;

        public static int media_episode_titled = 2131952053;

        public static int media_episodes_count = 2131952054;

        public static int media_failed = 2131952055;

        public static int media_loading = 2131952056;

        public static int media_no_sources = 2131952057;

        public static int media_season_download = 2131952058;

        public static int media_season_n = 2131952059;

        public static int media_seasons = 2131952060;

        public static int media_seasons_count = 2131952061;

        public static int media_select_episode = 2131952062;

        public static int media_select_season = 2131952063;

        public static int media_sheet_download = 2131952064;

        public static int media_sheet_stream = 2131952065;

        public static int media_similar = 2131952066;

        public static int media_slow = 2131952067;

        public static int media_stream = 2131952068;

        public static int media_stream_selected = 2131952069;

        public static int media_trailer = 2131952070;

        public static int media_watch_download = 2131952071;

        public static int slogan = 2131952164;

        public static int splash_movies = 2131952166;

        public static int splash_nothing = 2131952167;

        public static int splash_tip_header = 2131952168;
    }

    public static final class style {
        private style() {}

        public static int BottomNavLabel = 2132017451;

        public static int Theme_Valronia = 2132018042;

        public static int Theme_Valronia_Splash = 2132018043;

        public static int ThumbRound = 2132018205;

        public static int ThumbRoundSmall = 2132018206;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132148224;

        public static int data_extraction_rules = 2132148225;

        public static int file_paths = 2132148226;
    }
}
