package com.torsatro.modinstaller;

public final class R {
    private R() {}

    public static final class color {
        public static final int bb_darkBackgroundColor = 2131034171;
        public static final int colorAccent = 2131034189;
        public static final int colorPrimary = 2131034190;
        public static final int colorPrimaryDark = 2131034191;
        
        // Steam 背景和进度条颜色
        public static final int steam_bg_start = 2131034354;
        public static final int steam_bg_end = 2131034353;
        public static final int steam_progress_bg = 2131034360;
        public static final int steam_progress_fill = 2131034361;
        
        // Steam 按钮颜色
        public static final int steam_btn_normal = 2131034355;
        public static final int steam_btn_pressed = 2131034356;
        public static final int steam_green_start = 2131034359;
        public static final int steam_green_end = 2131034357;
        public static final int steam_green_highlight = 2131034358;
        
        // Steam 文字颜色
        public static final int steam_text_primary = 2131034362;
        public static final int steam_text_secondary = 2131034363;
        public static final int steam_text_status = 2131034364;
        
        private color() {}
    }

    public static final class dimen {
        public static final int app_bar_height = 2131099768;
        public static final int fab_margin = 2131099835;
        public static final int item_width = 2131099849;
        public static final int text_margin = 2131100107;
        private dimen() {}
    }

    public static final class string {
        public static final int action_settings = 2131689526;
        public static final int server_version = 2131689854;
        public static final int local_version = 2131689762;
        public static final int copyright_text = 2131689701;
        public static final int download_tip = 2131689708;
        public static final int download_game_btn = 2131689707;
        public static final int uninstall = 2131689939;
        public static final int update_log_btn = 2131689940;
        public static final int progress = 2131689850;
        public static final int view_community = 2131689942;
        public static final int view_blog = 2131689941;
        public static final int view_mods = 2131689943;
        public static final int downloadInitalize = 2131689705;
        public static final int description = 2131689703;
        public static final int size = 2131689855;
        public static final int DownloadType = 2131689478;
        public static final int pickFile = 2131689848;
        public static final int select_fileTip = 2131689852;
        public static final int invalidFile = 2131689754;
        public static final int folder_not_found = 2131689724;
        public static final int pick_file_instruction = 2131689849;
        public static final int copy_success = 2131689699;
        public static final int copy_failed = 2131689698;
        public static final int select_file_path = 2131689853;
        public static final int confirm_del = 2131689696;
        public static final int header_title = 2131689727;
        public static final int confirm_del_title = 2131689697;

        // Mod Installer 相关字符串资源常量
        public static final int mod_installer_select_file = 2131689788;
        public static final int mod_installer_free_install_succeed = 2131689784;
        public static final int mod_installer_paid_install_succeed = 2131689787;
        public static final int mod_installer_invalid_platform = 2131689786;
        public static final int mod_installer_invalid_format = 2131689785;
        public static final int mod_installer_shortcut = 2131689789;

        // File Manager 相关字符串资源常量
        public static final int file_manager_deleted = 2131689718;
        public static final int file_manager_imported = 2131689721;
        public static final int file_manager_items = 2131689722;

        public static final int LoadingList = 2131689493;
        public static final int title_downloadlink_list = 2131689889;
        public static final int file_manager = 2131689717;
        public static final int file_manager_title = 2131689723;
        public static final int file_manager_empty = 2131689719;
        public static final int file_manager_import = 2131689720;
        public static final int mod_tutorial = 2131689790;
        public static final int joinChatBtn = 2131689756;
        public static final int linkRefresh = 2131689759;
        public static final int Downloaded = 2131689479;
        public static final int NoFile = 2131689494;
        public static final int NoFolder = 2131689495;
        public static final int Installed = 2131689491;
        public static final int DownloadComplete = 2131689477;
        public static final int InstallPaidMod = 2131689490;
        public static final int InstallFailedInvalid = 2131689487;
        public static final int InstallFailedInvalidName = 2131689488;
        public static final int InstallFailedInvalidPlatform = 2131689489;
        public static final int lanuchGame = 2131689758;
        public static final int downloadModBtn = 2131689706;
        public static final int checkVersion = 2131689693;
        public static final int title_downloadlink_detail = 2131689888;
        public static final int downloadFile = 2131689704;
        public static final int author = 2131689687;
        public static final int joinGroup = 2131689757;
        public static final int editTime = 2131689709;
        public static final int create_shortcut = 2131689702;

        // 头部布局相关
        public static final int header_subtitle = 2131689726;
        
        private string() {}
    }

    public static final class drawable {
        public static final int bg_steam_gradient = 2131165431;
        public static final int btn_steam_primary = 2131165440;
        public static final int btn_steam_secondary = 2131165441;
        public static final int progress_steam = 2131165536;
        private drawable() {}
    }

    public static final class xml {
        public static final int file_provider_paths = 2131886084;
        private xml() {}
    }

    public static final class id {
        public static final int main = 2131231431;
        public static final int web_view = 2131231869;
        public static final int modBtn = 2131231459;
        public static final int progressBar = 2131231574;
        public static final int copyRight = 2131231205;
        public static final int statusText = 2131231681;
        public static final int progressText = 2131231575;
        public static final int folderPath = 2131231302;
        public static final int importBtn = 2131231341;
        public static final int fileRecyclerView = 2131231291;
        public static final int emptyText = 2131231272;
        public static final int currentPathText = 2131231210;
        public static final int pickFileBtn = 2131231534;
        public static final int fileManagerBtn = 2131231289;
        public static final int headerLayout = 2131231316;
        public static final int instructionText = 2131231345;
        public static final int pathLabel = 2131231523;
        public static final int shortcutBtn = 2131231647;
        public static final int fileIcon = 2131231287;
        public static final int fileName = 2131231290;
        public static final int fileInfo = 2131231288;
        public static final int deleteBtn = 2131231222;
        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131427357;
        public static final int content_main = 2131427487;
        public static final int activity_web = 2131427358;
        public static final int item_file = 2131427529;
        public static final int activity_file_manager = 2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492866;
        public static final int ic_launcher_foreground = 2131492867;
        public static final int ic_launcher_round = 2131492868;
        private mipmap() {}
    }

    public static final class style {
        public static final int Dialog = 2131755247;
        public static final int ModInstallerTheme = 2131755271;
        public static final int ModInstallerTheme_NoActionBar = 2131755273;
        public static final int ModInstallerTheme_AppBarOverlay = 2131755272;
        public static final int ModInstallerTheme_PopupOverlay = 2131755274;
        private style() {}
    }
}
