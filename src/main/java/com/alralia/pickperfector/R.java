package com.alralia.pickperfector;

// R файлът съдържа идентификатори за всички ресурси в проекта, като например изображения, лейаути и стрингове.
// Целта на R файла е да предоставя начин за достъп до тези ресурси в кода на приложението по време на изпълнение.
public final class R {
    private R() {
    }

    public static final class color {
        // Всеки ресурс, като например цвят, има уникален целочислен идентификатор, който го идентифицира по време на изпълнение.
        public static int AlraliaSubTitle = 2131034112;
        public static int AlraliaTitle = 2131034113;
        public static int black = 2131034147;
        public static int red = 2131034874;
        public static int white = 2131034889;
        public static int zxing_viewfinder_laser = 2131034898;  // ZXing камера лазер цвят
        private color() {
        }
    }

    public static final class drawable {
        public static int border_drawable = 2131165305;
        public static int ic_barcode = 2131165320;
        public static int ic_barcode1 = 2131165321;
            public static int ic_barcode2 = 2131165322;
                public static int ic_barcode3 = 2131165323;
            public static int ic_barcode7 = 2131165324;
        public static int ic_calendar = 2131165325;
        public static int ic_close = 2131165334;
        public static int ic_close16 = 2131165335;
        public static int ic_delete = 2131165336;
        public static int ic_launcher_background = 2131165338;
        public static int ic_launcher_foreground = 2131165339;
        public static int ic_refresh = 2131165347;
        private drawable() {
        }
    }

    public static final class id {
        public static int btn_Date = 2131230821;
        public static int btn_Finish = 2131230822;
        public static int btn_Ok = 2131230823;
            public static int btn_Remove = 2131230824;
        public static int btn_Special = 2131230825;
            public static int btn_StatusKacheno = 2131230826;
            public static int btn_StatusSvalen = 2131230827;
        public static int cb_PickAll = 2131230833;
        public static int constraintlayout = 2131230855;
            public static int et_QuantityBox = 2131230912;
            public static int et_QuantityBroj = 2131230913;
        public static int iv_Add = 2131230964;
            public static int iv_SetAddress = 2131230965;
        public static int labelTextView = 2131230968;
        public static int linearLayout = 2131230977;
        public static int loader = 2131230980;
        public static int loading_msg = 2131230981;
        public static int lv_Art = 2131230982;
        public static int materialToolbar = 2131230988;
            public static int menu_Barcode = 2131231010;
            public static int menu_Pallet = 2131231011;
            public static int menu_Refresh = 2131231012;
            public static int menu_Skld = 2131231013;
                public static int menu_Status = 2131231014;
        public static int pullToRefresh = 2131231104;
        public static int relativeLayout = 2131231108;
            public static int tv_CarmenName = 2131231227;
            public static int tv_Date = 2131231228;
            public static int tv_Html = 2131231229;
            public static int tv_Note = 2131231230;
            public static int tv_PalletPlace = 2131231231;
            public static int tv_Text = 2131231232;
        public static int valueEditText = 2131231238;
        public static int view = 2131231241;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
            public static int art_list_row = 2131427357;  // Articles list row
                public static int art_pallet_list_row = 2131427358;  // Articles at pallet list row
            public static int boxing_row = 2131427359;  // Boxing list row
                public static int dialog_art_picking = 2131427376;  // Picking dialog
                    public static int dialog_boxing = 2131427377;  // Boxing dialog
                        public static int dialog_palet = 2131427378;  // Pallet dialog
        public static int wait = 2131427442;
            private layout() {
            }
    }

    public static final class menu {
        public static int main = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_PickPerfector = 2131886200;
        public static int Theme_PickPerfector = 2131886709;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
