package com.calnodor.viewer.file.txt.format;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int colorAccent = 2131034164;

        public static int colorPrimary = 2131034165;

        public static int colorPrimaryDark = 2131034166;

        public static int errorRed = 2131034239;

        public static int inputBackground = 2131034269;

        public static int overlay_black_50 = 2131034960;

        public static int primaryBlue = 2131034961;

        public static int primaryDark = 2131034962;

        public static int primaryLight = 2131034963;

        public static int received = 2131034972;

        public static int rtf_color = 2131034975;

        public static int sent = 2131034980;

        public static int status_bar_color = 2131034981;

        public static int textBackground = 2131034988;

        public static int text_color = 2131034989;

        public static int white = 2131034992;
    }

    public static final class drawable {
        private drawable() {}

        public static int african = 2131165307;

        public static int arabic = 2131165308;

        public static int back = 2131165311;

        public static int backsplash = 2131165312;

        public static int bar = 2131165313;

        public static int bg_check_circle = 2131165314;

        public static int bg_feature_icon_blue = 2131165315;

        public static int bg_feature_icon_green = 2131165316;

        public static int bg_feature_icon_purple = 2131165317;

        public static int bg_hero_circle_small = 2131165318;

        public static int bg_permission_features = 2131165319;

        public static int bg_permission_hero = 2131165320;

        public static int bg_privacy_notice = 2131165321;

        public static int bg_secure_badge = 2131165322;

        public static int bgbtn = 2131165323;

        public static int bgexit = 2131165324;

        public static int bglang = 2131165325;

        public static int bgmain = 2131165326;

        public static int bgshare = 2131165327;

        public static int bold = 2131165328;

        public static int box = 2131165329;

        public static int broken_image = 2131165330;

        public static int btnlangoffice = 2131165339;

        public static int bullets = 2131165340;

        public static int center_align = 2131165342;

        public static int chinese = 2131165343;

        public static int circular_button = 2131165344;

        public static int cross = 2131165364;

        public static int css = 2131165365;

        public static int csv = 2131165366;

        public static int cursor_color = 2131165367;

        public static int custom_scrollbar_thumb = 2131165369;

        public static int custom_scrollbar_thumbrtf = 2131165370;

        public static int custom_scrollbar_track = 2131165371;

        public static int custom_text_select_handle = 2131165372;

        public static int decreaseindent = 2131165384;

        public static int doc = 2131165392;

        public static int docx = 2131165393;

        public static int drawer_open_close = 2131165394;

        public static int endalign = 2131165395;

        public static int english = 2131165396;

        public static int font = 2131165398;

        public static int format_color = 2131165399;

        public static int format_color_fill = 2131165400;

        public static int format_size = 2131165401;

        public static int french = 2131165402;

        public static int german = 2131165403;

        public static int hindi = 2131165439;

        public static int html = 2131165440;

        public static int ic_arrow_forward = 2131165442;

        public static int ic_baseline_privacy_tip_24 = 2131165443;

        public static int ic_check = 2131165450;

        public static int ic_dot = 2131165453;

        public static int ic_edit = 2131165454;

        public static int ic_edit_document = 2131165455;

        public static int ic_folder_manage = 2131165456;

        public static int ic_folder_permission = 2131165457;

        public static int ic_launcher_background = 2131165459;

        public static int ic_launcher_foreground = 2131165460;

        public static int ic_listen_document = 2131165461;

        public static int ic_lock_small = 2131165462;

        public static int ic_more_apps = 2131165466;

        public static int ic_next = 2131165472;

        public static int ic_pause_listening = 2131165473;

        public static int ic_pdf_dialog = 2131165474;

        public static int ic_pdf_menu = 2131165475;

        public static int ic_previous = 2131165476;

        public static int ic_save_pdf = 2131165477;

        public static int ic_search_document = 2131165479;

        public static int ic_share_pdf = 2131165480;

        public static int ic_shield = 2131165481;

        public static int ic_star_filled = 2131165482;

        public static int ic_star_outline = 2131165483;

        public static int ic_stop_listening = 2131165484;

        public static int increaseindent = 2131165485;

        public static int italic = 2131165487;

        public static int italy = 2131165488;

        public static int json = 2131165489;

        public static int lang = 2131165490;

        public static int message_received = 2131165512;

        public static int message_sent = 2131165513;

        public static int mic_ic = 2131165514;

        public static int mode_button_bg = 2131165515;

        public static int numberinglist = 2131165649;

        public static int others = 2131165652;

        public static int outline_send_white_24dp = 2131165653;

        public static int persian = 2131165655;

        public static int php = 2131165656;

        public static int place_holder = 2131165657;

        public static int redo = 2131165658;

        public static int rounded_button_bg = 2131165659;

        public static int rounded_corner = 2131165660;

        public static int rounded_dialog_bg = 2131165661;

        public static int rtf = 2131165662;

        public static int russia = 2131165663;

        public static int search = 2131165664;

        public static int search_bar_border = 2131165665;

        public static int searchicon = 2131165666;

        public static int skeleton_shape = 2131165667;

        public static int spanish = 2131165668;

        public static int splash_background = 2131165669;

        public static int splashnew = 2131165670;

        public static int startalign = 2131165671;

        public static int strikethrough = 2131165672;

        public static int subscript = 2131165673;

        public static int superscript = 2131165674;

        public static int table_cell_border = 2131165676;

        public static int table_cell_border_2 = 2131165677;

        public static int table_header_border = 2131165678;

        public static int table_row_number_border = 2131165679;

        public static int turkey = 2131165683;

        public static int txt1 = 2131165684;

        public static int txticon = 2131165685;

        public static int underline = 2131165686;

        public static int undo = 2131165687;

        public static int usa = 2131165688;

        public static int xml = 2131165691;

        public static int zoomin = 2131165692;

        public static int zoomout = 2131165693;
    }

    public static final class id {
        private id() {}

        public static int Docx = 2131296260;

        public static int action_align_center = 2131296309;

        public static int action_align_left = 2131296310;

        public static int action_align_right = 2131296311;

        public static int action_bg_color = 2131296319;

        public static int action_bold = 2131296320;

        public static int action_bullet = 2131296321;

        public static int action_edit = 2131296325;

        public static int action_font_family = 2131296326;

        public static int action_font_size = 2131296327;

        public static int action_indent = 2131296329;

        public static int action_italic = 2131296330;

        public static int action_numbered = 2131296336;

        public static int action_outdent = 2131296337;

        public static int action_redo = 2131296338;

        public static int action_save = 2131296339;

        public static int action_search = 2131296340;

        public static int action_strikethrough = 2131296341;

        public static int action_subscript = 2131296342;

        public static int action_superscript = 2131296343;

        public static int action_text_color = 2131296345;

        public static int action_underline = 2131296346;

        public static int action_undo = 2131296347;

        public static int afrikaans = 2131296358;

        public static int allow = 2131296367;

        public static int appName = 2131296373;

        public static int arabic = 2131296374;

        public static int bannerContainer = 2131296383;

        public static int bottomAppBar = 2131296396;

        public static int btnCancel = 2131296406;

        public static int btnLater = 2131296407;

        public static int btnNext = 2131296408;

        public static int btnPrevious = 2131296409;

        public static int btnRateNow = 2131296410;

        public static int chines = 2131296427;

        public static int closeSearchButton = 2131296435;

        public static int contentScroll = 2131296446;

        public static int css = 2131296453;

        public static int csv = 2131296454;

        public static int custom_toolbar = 2131296458;

        public static int dialogAppIcon = 2131296474;

        public static int dialogMessage = 2131296475;

        public static int dialogTitle = 2131296476;

        public static int drawer = 2131296512;

        public static int drawer_layout = 2131296513;

        public static int editor = 2131296522;

        public static int editor_container = 2131296523;

        public static int english = 2131296528;

        public static int exit = 2131296532;

        public static int fabEdit = 2131296536;

        public static int fileNameInput = 2131296541;

        public static int franch = 2131296558;

        public static int german = 2131296561;

        public static int hindi = 2131296608;

        public static int html = 2131296614;

        public static int imageView = 2131296625;

        public static int imageViewOptions = 2131296626;

        public static int img = 2131296628;

        public static int img1 = 2131296629;

        public static int italy = 2131296643;

        public static int json = 2131296660;

        public static int l = 2131296663;

        public static int language = 2131296665;

        public static int largeTextRecyclerView = 2131296666;

        public static int linear = 2131296675;

        public static int listenActionBar = 2131296678;

        public static int listenButton = 2131296679;

        public static int load = 2131296680;

        public static int logoImage = 2131296683;

        public static int logoLayout = 2131296684;

        public static int moreapps = 2131296722;

        public static int nav_view = 2131296748;

        public static int nestedScrollView = 2131296757;

        public static int option_delete = 2131296790;

        public static int option_rename = 2131296791;

        public static int option_share = 2131296792;

        public static int otherformats = 2131296793;

        public static int pdfActionBar = 2131296807;

        public static int pdfMenuButton = 2131296808;

        public static int php = 2131296811;

        public static int popmenu = 2131296814;

        public static int privacypolicy = 2131296819;

        public static int progressBar = 2131296820;

        public static int recyclerView = 2131296831;

        public static int recyclerViewFiles = 2131296832;

        public static int relativee = 2131296834;

        public static int rootLayout = 2131296843;

        public static int rootPermission = 2131296844;

        public static int rtf = 2131296850;

        public static int russia = 2131296851;

        public static int s1 = 2131296852;

        public static int s2 = 2131296853;

        public static int savePdfButton = 2131296854;

        public static int searchBar = 2131296865;

        public static int searchEditText = 2131296866;

        public static int sharePdfButton = 2131296880;

        public static int shareapp = 2131296881;

        public static int showAdButton = 2131296885;

        public static int skeleton_loader = 2131296890;

        public static int spanish = 2131296903;

        public static int star1 = 2131296919;

        public static int star2 = 2131296920;

        public static int star3 = 2131296921;

        public static int star4 = 2131296922;

        public static int star5 = 2131296923;

        public static int starContainer = 2131296924;

        public static int stopListenButton = 2131296932;

        public static int t = 2131296937;

        public static int tableLayout = 2131296941;

        public static int textView = 2131296962;

        public static int textViewFileDate = 2131296963;

        public static int textViewFileName = 2131296964;

        public static int textViewFileSize = 2131296965;

        public static int textreader = 2131296975;

        public static int timerText = 2131296977;

        public static int toolbar = 2131296984;

        public static int top = 2131296988;

        public static int toper = 2131296990;

        public static int toperall = 2131296991;

        public static int turkey = 2131297006;

        public static int txt = 2131297007;

        public static int viewerContainer = 2131297026;

        public static int webView = 2131297030;

        public static int xml = 2131297042;
    }

    public static final class layout {
        private layout() {}

        public static int activity_all_files = 2131492892;

        public static int activity_doc_viewer = 2131492894;

        public static int activity_file_handler = 2131492895;

        public static int activity_home_screen = 2131492896;

        public static int activity_other_format_screen = 2131492897;

        public static int activity_other_formats = 2131492898;

        public static int activity_permissiion = 2131492899;

        public static int activity_rtf_screen = 2131492900;

        public static int activity_txt_reader = 2131492901;

        public static int all_files_list = 2131492903;

        public static int changelang = 2131492906;

        public static int custom_dialog = 2131492907;

        public static int dialog_filename_input = 2131492932;

        public static int dialog_rate_app = 2131492933;

        public static int draw_head = 2131492935;

        public static int draw_internal = 2131492936;

        public static int drawer_with_navigation = 2131492937;

        public static int item_image = 2131492958;

        public static int item_table = 2131492959;

        public static int item_text = 2131492960;

        public static int splash = 2131493041;

        public static int view_pdf_actions = 2131493043;
    }

    public static final class menu {
        private menu() {}

        public static int activity_drawer__my_drawer = 2131623936;

        public static int editor_menu = 2131623937;

        public static int file_options_menu = 2131623938;

        public static int searchmenu = 2131623941;
    }

    public static final class string {
        private string() {}

        public static int Allow_access_to_manage_all_files_ = 2131820544;

        public static int Change_language = 2131820545;

        public static int Delete = 2131820546;

        public static int Exit = 2131820547;

        public static int Loading_______ = 2131820548;

        public static int Permission_Requried = 2131820549;

        public static int Privacy_Policy = 2131820550;

        public static int Rename = 2131820551;

        public static int Search_files = 2131820552;

        public static int Search_in_files = 2131820553;

        public static int Share = 2131820554;

        public static int To_read_and_edit_documents_on_your_device_please_allow_Text_Viewer_to_access_all_your_files_ = 2131820555;

        public static int access_your_documents = 2131820583;

        public static int allow_access = 2131820584;

        public static int app_name = 2131820586;

        public static int cancel = 2131820601;

        public static int change_language = 2131820602;

        public static int change_permission_later = 2131820603;

        public static int connect_and_try_again = 2131820626;

        public static int continue_button = 2131820627;

        public static int css_viewer = 2131820629;

        public static int csv_viewer = 2131820630;

        public static int discard = 2131820668;

        public static int doc_viewer = 2131820671;

        public static int document_access = 2131820672;

        public static int file_permission_description = 2131820681;

        public static int find_documents = 2131820682;

        public static int find_documents_description = 2131820683;

        public static int html_viewer = 2131820797;

        public static int json_viewer = 2131820800;

        public static int listen_to_document = 2131820801;

        public static int loading_rewarded_ad = 2131820802;

        public static int manage_documents = 2131820819;

        public static int manage_documents_description = 2131820820;

        public static int navigation_drawer_close = 2131820942;

        public static int navigation_drawer_open = 2131820943;

        public static int no_ad_pdf_message = 2131820944;

        public static int no_ad_title = 2131820945;

        public static int no_internet_pdf_message = 2131820946;

        public static int no_internet_title = 2131820947;

        public static int not_now = 2131820948;

        public static int nothing_to_read = 2131820949;

        public static int open_edit_files = 2131820961;

        public static int open_edit_files_description = 2131820962;

        public static int other_formats = 2131820963;

        public static int pause_listening = 2131820969;

        public static int pdf_export_failed = 2131820970;

        public static int pdf_export_title = 2131820971;

        public static int pdf_reward_message = 2131820972;

        public static int pdf_reward_not_completed = 2131820973;

        public static int pdf_saved = 2131820974;

        public static int pdf_too_large = 2131820975;

        public static int permission_can_be_changed = 2131820976;

        public static int permission_main_description = 2131820977;

        public static int permission_required = 2131820978;

        public static int php_viewer = 2131820979;

        public static int privacy_description = 2131820980;

        public static int privacy_message = 2131820981;

        public static int privacy_title = 2131820982;

        public static int resume_listening = 2131820983;

        public static int rtf_viewer = 2131820984;

        public static int save = 2131820992;

        public static int save_as_pdf = 2131820993;

        public static int search = 2131820994;

        public static int secure = 2131820999;

        public static int share_as_pdf = 2131821000;

        public static int speech_not_ready = 2131821003;

        public static int speech_not_supported = 2131821004;

        public static int stop = 2131821006;

        public static int stop_listening = 2131821007;

        public static int storage_access = 2131821008;

        public static int storage_access_description = 2131821009;

        public static int tell_you_friend = 2131821010;

        public static int text_viewer = 2131821011;

        public static int try_again = 2131821012;

        public static int watch_ad = 2131821013;

        public static int xml_viewer = 2131821015;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131886091;

        public static int AppTheme_allfiles = 2131886092;

        public static int AppTheme_rtf = 2131886093;

        public static int AppTheme_txt = 2131886094;

        public static int EditorActionButton = 2131886391;

        public static int SplashTheme = 2131886523;

        public static int TextReaderPopupTheme = 2131886644;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;

        public static int data_extraction_rules = 2132017153;

        public static int provider_paths = 2132017156;
    }
}
