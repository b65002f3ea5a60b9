package com.mideria.stonetv;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int checkbox_tint = 2131099696;
        public static int focus_background = 2131099749;
        public static int focusable_text_color = 2131099750;
        public static int progress_bar_tint = 2131100443;
        public static int purple_200 = 2131100444;
        public static int purple_500 = 2131100445;
        public static int purple_700 = 2131100446;
        public static int teal_200 = 2131100459;
        public static int teal_700 = 2131100460;
        public static int white = 2131100463;

        private color() {
        }
    }

    public static final class dimen {
        public static int grid_spacing = 2131165366;
        public static int largura_item_canal = 2131165377;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int avd_loading = 2131230841;
        public static int banner = 2131230843;
        public static int bg_h = 2131230844;
        public static int bg_v = 2131230845;
        public static int btn_focus_selector = 2131230850;
        public static int button_background = 2131230855;
        public static int button_background_focused = 2131230856;
        public static int button_background_normal = 2131230857;
        public static int button_background_pressed = 2131230858;
        public static int button_selector = 2131230859;
        public static int checkbox_container_focus = 2131230860;
        public static int checkbox_focus_selector = 2131230861;
        public static int edittext_background = 2131230867;
        public static int edittext_focus_selector = 2131230868;
        public static int error_background = 2131230869;
        public static int focus_overlay = 2131230949;
        public static int focus_selector = 2131230950;
        public static int focusable_background = 2131230951;
        public static int ic_launcher_background = 2131230962;
        public static int ic_launcher_foreground = 2131230963;
        public static int ic_loading = 2131230964;
        public static int ic_settings = 2131230973;
        public static int icone = 2131230974;
        public static int item_selector = 2131230975;
        public static int logo_loading = 2131231026;
        public static int logo_v = 2131231027;
        public static int rotate_animator = 2131231101;
        public static int user_bar_background = 2131231105;

        private drawable() {
        }
    }

    public static final class id {
        public static int barraInfo = 2131427427;
        public static int btnEntrar = 2131427445;
        public static int btnLogout = 2131427446;
        public static int btnToggleMenu = 2131427447;
        public static int cardGrade = 2131427453;
        public static int containerGrade = 2131427474;
        public static int contentLayout = 2131427477;
        public static int drawerLayout = 2131427534;
        public static int edtDocumento = 2131427543;
        public static int errorMessage = 2131427551;
        public static int guideline_center_vertical = 2131427662;
        public static int imgLogo = 2131427676;
        public static int imgLogoAtual = 2131427677;
        public static int imgLogoEmpresa = 2131427678;
        public static int loadingSpinner = 2131427736;
        public static int logo = 2131427737;
        public static int logoImageView = 2131427738;
        public static int menuLateral = 2131427780;
        public static int playerView = 2131427871;
        public static int recyclerCanais = 2131427882;
        public static int rootLayout = 2131427889;
        public static int tvWelcome = 2131428012;
        public static int txtAppVersion = 2131428013;
        public static int txtNome = 2131428014;
        public static int txtNomeAtual = 2131428015;
        public static int txtNomeUsuario = 2131428016;
        public static int txtPacoteUsuario = 2131428017;
        public static int txtPoweredBy = 2131428018;
        public static int txtTelasUsuario = 2131428019;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131623964;
        public static int activity_player = 2131623965;
        public static int activity_splash = 2131623966;
        public static int item_canal = 2131623996;
        public static int menu_lateral = 2131624075;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int app_version = 2131886109;
        public static int client_name_placeholder = 2131886128;
        public static int client_package_placeholder = 2131886129;
        public static int company_logo_description = 2131886130;
        public static int domain = 2131886131;
        public static int logout = 2131886231;
        public static int logout_button_description = 2131886232;
        public static int navigation_drawer_close = 2131886333;
        public static int navigation_drawer_open = 2131886334;

        private string() {
        }
    }

    public static final class style {
        public static int CustomProgressBar = 2131951906;
        public static int SettingsButton = 2131951990;
        public static int Theme_EiPlayTv = 2131952230;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;

        private xml() {
        }
    }
}
