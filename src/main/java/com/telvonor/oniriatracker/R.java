package com.telvonor.oniriatracker;

public final class R {
    private R() {}

    public static final class color {
        public static int fondo_oscuro = 0x7f050034;
        public static int ic_launcher_background = 0x7f050039;
        public static int medianoche = 0x7f050046;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_launcher_monochrome = 0x7f070062;
        public static int ic_stat_oniria = 0x7f070063;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class raw {
        public static int tono_amanecer = 0x7f0d0000;
        public static int tono_campanilla = 0x7f0d0001;
        public static int tono_cuenco = 0x7f0d0002;
        public static int tono_gotas = 0x7f0d0003;
        public static int tono_pulso = 0x7f0d0004;
        public static int usr_alarma1 = 0x7f0d0005;
        public static int usr_alarma2 = 0x7f0d0006;
        public static int usr_alarma3 = 0x7f0d0007;
        public static int usr_alarma4 = 0x7f0d0008;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0024;
        public static int package_name = 0x7f0e0026;
        public static int title_activity_main = 0x7f0e0029;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int config = 0x7f110001;
        public static int data_extraction_rules = 0x7f110002;
        public static int file_paths = 0x7f110003;
        private xml() {}
    }
}
