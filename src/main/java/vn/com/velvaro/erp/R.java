package vn.com.velvaro.erp;

public final class R {
    private R(){}

    public static final class drawable {
        public static int ic_chat = 2130968597;
        public static int ic_launcher = 2130968598;
        public static int ic_notification = 2130968599;
        public static int ic_warehouse = 2130968600;

        private drawable(){}
    }

    public static final class style {
        public static int AppTheme = 2131361792;
        public static int AppThemeBase = 2131361793;

        private style(){}
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;

        private xml(){}
    }
}
