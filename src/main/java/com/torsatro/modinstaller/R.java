package com.torsatro.modinstaller;

public final class R {
    private R() {}

    public static final class color {
        public static final int bb_darkBackgroundColor = 2131034171;
        public static final int colorAccent = 2131034189;
        public static final int colorPrimary = 2131034190;
        public static final int colorPrimaryDark = 2131034191;
        public static final int steam_bg_end = 2131034353;
        public static final int steam_bg_start = 2131034354;
        public static final int steam_btn_normal = 2131034355;
        public static final int steam_btn_pressed = 2131034356;
        public static final int steam_green_end = 2131034357;
        public static final int steam_green_highlight = 2131034358;
        public static final int steam_green_start = 2131034359;
        public static final int steam_progress_bg = 2131034360;
        public static final int steam_progress_fill = 2131034361;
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

    public static final class drawable {
        public static final int bg_steam_gradient = 2131165431;
        public static final int btn_steam_primary = 2131165440;
        public static final int btn_steam_secondary = 2131165441;
        public static final int progress_steam = 2131165536;

        private drawable() {}
    }

    public static final class id {
        public static final int backupBtn;
        public static final int cancelSelectionBtn;
        public static final int copyRight = 2131231207;
        public static final int currentPathText;
        public static final int deleteBtn;
        public static final int deleteSelectedBtn;
        public static final int emptyText;
        public static final int exportSelectedBtn;
        public static final int fileCheck;
        public static final int fileIcon;
        public static final int fileInfo;
        public static final int fileManagerBtn;
        public static final int fileName;
        public static final int fileRecyclerView;
        public static final int folderPath;
        public static final int headerLayout = 2131231321;
        public static final int importBtn;
        public static final int instructionText = 2131231350;
        public static final int main = 2131231436;
        public static final int modBtn;
        public static final int modEmptyText;
        public static final int modIcon;
        public static final int modInfo;
        public static final int modListLabel = 2131231468;
        public static final int modName;
        public static final int modRecyclerView;
        public static final int pathLabel = 2131231890;
        public static final int pickFileBtn;
        public static final int progressBar;
        public static final int progressLabel;
        public static final int progressText = 2131231889;
        public static final int restoreBtn;
        public static final int selectAllBtn;
        public static final int selectionBar;
        public static final int selectionCountText;
        public static final int shortcutBtn;
        public static final int shortcutModsBtn;
        public static final int shortcutReplaysBtn;
        public static final int shortcutRootBtn;
        public static final int shortcutSavesBtn;
        public static final int statusText;
        public static final int uninstallBtn;
        public static final int web_view;

        static {
            backupBtn = 2131231099;
            cancelSelectionBtn = 2131231161;
            currentPathText = 2131231212;
            deleteBtn = 2131231224;
            deleteSelectedBtn = 2131231225;
            emptyText = 2131231275;
            exportSelectedBtn = 2131231287;
            fileCheck = 2131231291;
            fileIcon = 2131231292;
            fileInfo = 2131231293;
            fileManagerBtn = 2131231294;
            fileName = 2131231295;
            fileRecyclerView = 2131231296;
            folderPath = 2131231307;
            importBtn = 2131231346;
            modBtn = 2131231464;
            modEmptyText = 2131231465;
            modIcon = 2131231466;
            modInfo = 2131231467;
            modName = 2131231469;
            modRecyclerView = 2131231470;
            pickFileBtn = 2131231544;
            progressBar = 2131231584;
            progressLabel = 2131231585;
            restoreBtn = 2131231597;
            selectAllBtn = 2131231648;
            selectionBar = 2131231651;
            selectionCountText = 2131231652;
            shortcutBtn = 2131231661;
            shortcutModsBtn = 2131231662;
            shortcutReplaysBtn = 2131231663;
            shortcutRootBtn = 2131231664;
            shortcutSavesBtn = 2131231665;
            statusText = 2131231699;
            uninstallBtn = 2131231861;
            web_view = 2131231888;
        }

        private id() {}
    }

    public static final class layout {
        public static final int activity_file_manager;
        public static final int activity_main;
        public static final int activity_web;
        public static final int content_main = 2131427487;
        public static final int dialog_progress;
        public static final int item_file;
        public static final int item_mod;

        static {
            activity_file_manager = 2131427356;
            activity_main = 2131427357;
            activity_web = 2131427358;
            dialog_progress = 2131427504;
            item_file = 2131427530;
            item_mod = 2131427531;
        }

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher;
        public static final int ic_launcher_foreground = 2131492867;
        public static final int ic_launcher_round = 2131492868;

        static {
            ic_launcher = 2131492866;
        }

        private mipmap() {}
    }

    public static final class string {
        public static final int DownloadComplete = 2131689477;
        public static final int DownloadType = 2131689478;
        public static final int Downloaded = 2131689479;
        public static final int InstallFailedInvalid = 2131689487;
        public static final int InstallFailedInvalidName = 2131689488;
        public static final int InstallFailedInvalidPlatform = 2131689489;
        public static final int InstallPaidMod = 2131689490;
        public static final int Installed = 2131689491;
        public static final int LoadingList = 2131689493;
        public static final int NoFile = 2131689494;
        public static final int NoFolder = 2131689495;
        public static final int action_settings = 2131689526;
        public static final int author = 2131689687;
        public static final int checkVersion = 2131689693;
        public static final int confirm_del;
        public static final int confirm_del_title;
        public static final int copy_failed = 2131689698;
        public static final int copy_success = 2131689699;
        public static final int copyright_text = 2131689701;
        public static final int create_shortcut = 2131689702;
        public static final int description = 2131689703;
        public static final int downloadFile = 2131689704;
        public static final int downloadInitalize = 2131689705;
        public static final int downloadModBtn = 2131689706;
        public static final int download_game_btn = 2131689707;
        public static final int download_tip = 2131689708;
        public static final int editTime = 2131689709;
        public static final int file_manager = 2131689717;
        public static final int file_manager_backing_up;
        public static final int file_manager_backup;
        public static final int file_manager_backup_done;
        public static final int file_manager_backup_mods;
        public static final int file_manager_backup_replays;
        public static final int file_manager_cancelled;
        public static final int file_manager_confirm_del_many;
        public static final int file_manager_delete = 2131689725;
        public static final int file_manager_delete_failed;
        public static final int file_manager_deleted = 2131689727;
        public static final int file_manager_deleted_many;
        public static final int file_manager_deleting;
        public static final int file_manager_empty = 2131689730;
        public static final int file_manager_export = 2131689731;
        public static final int file_manager_export_failed;
        public static final int file_manager_exported;
        public static final int file_manager_exporting;
        public static final int file_manager_import = 2131689735;
        public static final int file_manager_imported = 2131689736;
        public static final int file_manager_imported_many;
        public static final int file_manager_imported_skipped;
        public static final int file_manager_importing;
        public static final int file_manager_items;
        public static final int file_manager_no_folder;
        public static final int file_manager_overwrite;
        public static final int file_manager_overwrite_skip;
        public static final int file_manager_overwrite_title;
        public static final int file_manager_overwrite_yes;
        public static final int file_manager_restart_now;
        public static final int file_manager_restart_required;
        public static final int file_manager_restore;
        public static final int file_manager_restore_failed;
        public static final int file_manager_restore_warning;
        public static final int file_manager_restored;
        public static final int file_manager_restoring;
        public static final int file_manager_select_all = 2131689753;
        public static final int file_manager_selected;
        public static final int file_manager_shortcut_mods = 2131689755;
        public static final int file_manager_shortcut_replays = 2131689756;
        public static final int file_manager_shortcut_root = 2131689757;
        public static final int file_manager_shortcut_saves = 2131689758;
        public static final int file_manager_title = 2131689759;
        public static final int folder_not_found = 2131689760;
        public static final int header_subtitle = 2131689762;
        public static final int header_title = 2131689763;
        public static final int invalidFile = 2131689790;
        public static final int joinChatBtn = 2131689792;
        public static final int joinGroup = 2131689793;
        public static final int lanuchGame = 2131689794;
        public static final int linkRefresh = 2131689795;
        public static final int local_version = 2131689798;
        public static final int mod_installer_author;
        public static final int mod_installer_batch_partial;
        public static final int mod_installer_batch_succeed;
        public static final int mod_installer_confirm_uninstall;
        public static final int mod_installer_free_install_succeed;
        public static final int mod_installer_installed_list = 2131689825;
        public static final int mod_installer_installing;
        public static final int mod_installer_invalid_format;
        public static final int mod_installer_invalid_platform;
        public static final int mod_installer_no_mods = 2131689829;
        public static final int mod_installer_no_shortcut;
        public static final int mod_installer_none_installed;
        public static final int mod_installer_paid_install_succeed;
        public static final int mod_installer_reinstall;
        public static final int mod_installer_select_file;
        public static final int mod_installer_shortcut;
        public static final int mod_installer_state_installed;
        public static final int mod_installer_state_pending;
        public static final int mod_installer_state_workshop;
        public static final int mod_installer_uninstall_failed;
        public static final int mod_installer_uninstalled;
        public static final int mod_tutorial = 2131689841;
        public static final int pickFile = 2131689899;
        public static final int pick_file_instruction = 2131689900;
        public static final int progress = 2131689901;
        public static final int select_fileTip = 2131689903;
        public static final int select_file_path = 2131689904;
        public static final int server_version = 2131689905;
        public static final int size = 2131689906;
        public static final int title_downloadlink_detail = 2131689939;
        public static final int title_downloadlink_list = 2131689940;
        public static final int uninstall;
        public static final int update_log_btn = 2131689991;
        public static final int view_blog = 2131689992;
        public static final int view_community = 2131689993;
        public static final int view_mods = 2131689994;

        static {
            confirm_del = 2131689696;
            confirm_del_title = 2131689697;
            file_manager_backing_up = 2131689718;
            file_manager_backup = 2131689719;
            file_manager_backup_done = 2131689720;
            file_manager_backup_mods = 2131689721;
            file_manager_backup_replays = 2131689722;
            file_manager_cancelled = 2131689723;
            file_manager_confirm_del_many = 2131689724;
            file_manager_delete_failed = 2131689726;
            file_manager_deleted_many = 2131689728;
            file_manager_deleting = 2131689729;
            file_manager_export_failed = 2131689732;
            file_manager_exported = 2131689733;
            file_manager_exporting = 2131689734;
            file_manager_imported_many = 2131689737;
            file_manager_imported_skipped = 2131689738;
            file_manager_importing = 2131689739;
            file_manager_items = 2131689740;
            file_manager_no_folder = 2131689741;
            file_manager_overwrite = 2131689742;
            file_manager_overwrite_skip = 2131689743;
            file_manager_overwrite_title = 2131689744;
            file_manager_overwrite_yes = 2131689745;
            file_manager_restart_now = 2131689746;
            file_manager_restart_required = 2131689747;
            file_manager_restore = 2131689748;
            file_manager_restore_failed = 2131689749;
            file_manager_restore_warning = 2131689750;
            file_manager_restored = 2131689751;
            file_manager_restoring = 2131689752;
            file_manager_selected = 2131689754;
            mod_installer_author = 2131689820;
            mod_installer_batch_partial = 2131689821;
            mod_installer_batch_succeed = 2131689822;
            mod_installer_confirm_uninstall = 2131689823;
            mod_installer_free_install_succeed = 2131689824;
            mod_installer_installing = 2131689826;
            mod_installer_invalid_format = 2131689827;
            mod_installer_invalid_platform = 2131689828;
            mod_installer_no_shortcut = 2131689830;
            mod_installer_none_installed = 2131689831;
            mod_installer_paid_install_succeed = 2131689832;
            mod_installer_reinstall = 2131689833;
            mod_installer_select_file = 2131689834;
            mod_installer_shortcut = 2131689835;
            mod_installer_state_installed = 2131689836;
            mod_installer_state_pending = 2131689837;
            mod_installer_state_workshop = 2131689838;
            mod_installer_uninstall_failed = 2131689839;
            mod_installer_uninstalled = 2131689840;
            uninstall = 2131689990;
        }

        private string() {}
    }

    public static final class style {
        public static final int Dialog = 2131755247;
        public static final int FileManagerAction = 2131755261;
        public static final int FileManagerChip = 2131755262;
        public static final int ModInstallerTheme = 2131755273;
        public static final int ModInstallerTheme_AppBarOverlay = 2131755274;
        public static final int ModInstallerTheme_NoActionBar = 2131755275;
        public static final int ModInstallerTheme_PopupOverlay = 2131755276;

        private style() {}
    }

    public static final class xml {
        public static final int file_provider_paths = 2131886084;

        private xml() {}
    }
}
