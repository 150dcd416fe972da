package com.sonyericsson.androidapp.everchwallpaper;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int deer = 0x7f020000;
        public static final int duckling = 0x7f020001;
        public static final int fish = 0x7f020002;
        public static final int flowers = 0x7f020003;
        public static final int fog = 0x7f020004;
        public static final int fog_middle = 0x7f020005;
        public static final int fog_water = 0x7f020006;
        public static final int footsteps = 0x7f020007;
        public static final int frog = 0x7f020008;
        public static final int glow = 0x7f020009;
        public static final int godray = 0x7f02000a;
        public static final int grass = 0x7f02000b;
        public static final int grounds = 0x7f02000c;
        public static final int icon = 0x7f02000d;
        public static final int innerglow = 0x7f02000e;
        public static final int leaves = 0x7f02000f;
        public static final int lizard = 0x7f020010;
        public static final int monster = 0x7f020011;
        public static final int owl = 0x7f020012;
        public static final int rain = 0x7f020013;
        public static final int rainbow = 0x7f020014;
        public static final int redridinghood = 0x7f020015;
        public static final int shrooms = 0x7f020016;
        public static final int sky = 0x7f020017;
        public static final int snail = 0x7f020018;
        public static final int spider = 0x7f020019;
        public static final int trees = 0x7f02001a;
        public static final int turtle = 0x7f02001b;
        public static final int water = 0x7f02001c;
        public static final int waterlilies = 0x7f02001d;
        public static final int waterpuddles = 0x7f02001e;
        public static final int woodpecker = 0x7f02001f;
    }

    public static final class layout {
        public static final int settings = 0x7f030000;
    }

    public static final class color {
        public static final int deer = 0x7f080000;

        public static final int duckling = 0x7f080001;

        public static final int fish = 0x7f080002;

        public static final int flowers = 0x7f080003;

        public static final int fog = 0x7f080004;

        public static final int footsteps = 0x7f080005;

        public static final int frog = 0x7f080006;

        public static final int glow = 0x7f080007;

        public static final int grass = 0x7f080008;

        public static final int ground01 = 0x7f080009;

        public static final int ground02 = 0x7f08000a;

        public static final int ground03 = 0x7f08000b;

        public static final int leaves01 = 0x7f08000c;

        public static final int leaves02 = 0x7f08000d;

        public static final int leaves03 = 0x7f08000e;

        public static final int leaves04 = 0x7f08000f;

        public static final int lizard = 0x7f080010;

        public static final int monster = 0x7f080011;

        public static final int owl = 0x7f080012;

        public static final int rainbow = 0x7f080013;

        public static final int redridinghood = 0x7f080014;

        public static final int shrooms = 0x7f080015;

        public static final int sky = 0x7f080016;

        public static final int snail = 0x7f080017;

        public static final int solid_color = 0x7f080018;

        public static final int spider = 0x7f080019;

        public static final int tree01 = 0x7f08001a;

        public static final int tree02 = 0x7f08001b;

        public static final int tree03 = 0x7f08001c;

        public static final int tree04 = 0x7f08001d;

        public static final int tree05 = 0x7f08001e;

        public static final int turtle = 0x7f08001f;

        public static final int water = 0x7f080020;

        public static final int waterlilies = 0x7f080021;

        public static final int waterpuddles = 0x7f080022;

        public static final int woodpecker = 0x7f080023;
    }

    public static final class dimen {
        public static final int scene_height = 0x7f050000;
    }

    public static final class xml {
        public static final int settings = 0x7f040000;
        public static final int wallpaper = 0x7f040001;
    }

    public static final class array {
        public static final int fog = 0x7f060012;
        public static final int glow = 0x7f060011;
        public static final int grass = 0x7f060010;
        public static final int ground_01 = 0x7f060000;
        public static final int ground_02 = 0x7f060001;
        public static final int ground_03 = 0x7f060002;
        public static final int leaves_01 = 0x7f06000b;
        public static final int leaves_02 = 0x7f06000c;
        public static final int leaves_03 = 0x7f06000d;
        public static final int leaves_04 = 0x7f06000e;
        public static final int shadow_01 = 0x7f060004;
        public static final int shadow_02 = 0x7f060006;
        public static final int shadow_03 = 0x7f060008;
        public static final int tree_01 = 0x7f060003;
        public static final int tree_02 = 0x7f060005;
        public static final int tree_03 = 0x7f060007;
        public static final int tree_04 = 0x7f060009;
        public static final int tree_05 = 0x7f06000a;
        public static final int water = 0x7f06000f;
        public static final int weather_list = 0x7f060013;
        public static final int weather_probability = 0x7f060014;
    }

    public static final class string {

        public static final int license = 0x7f070000;

        public static final int object_deer = 0x7f070001;

        public static final int object_duckling = 0x7f070002;

        public static final int object_fish = 0x7f070003;

        public static final int object_rainbow = 0x7f070004;

        public static final int object_flowers = 0x7f070005;

        public static final int object_lizard = 0x7f070006;

        public static final int object_snail = 0x7f070007;

        public static final int object_owl = 0x7f070008;

        public static final int object_waterlilies = 0x7f070009;

        public static final int object_monster = 0x7f07000a;

        public static final int object_frog = 0x7f07000b;

        public static final int object_turtle = 0x7f07000c;

        public static final int object_redridinghood = 0x7f07000d;

        public static final int object_footsteps = 0x7f07000e;

        public static final int object_mushrooms = 0x7f07000f;

        public static final int object_woodpecker = 0x7f070010;

        public static final int object_spider = 0x7f070011;

        public static final int prefs_current_weather = 0x7f070012;
        public static final int prefs_toggle_time = 0x7f070013;
        public static final int value_weather_random = 0x7f070014;
        public static final int value_weather_sunny = 0x7f070015;
        public static final int value_weather_cloudy = 0x7f070016;
        public static final int value_weather_foggy = 0x7f070017;
        public static final int value_weather_rainy = 0x7f070018;
        public static final int value_weather_snowy = 0x7f070019;
        public static final int EVERCHLWP_APP_NAME = 0x7f07001b;
        public static final int EVERCHLWP_APP_VERSION_HEADER = 0x7f07001d;
        public static final int EVERCHLWP_APP_OSS_HEADER = 0x7f07001c;
        public static final int EVERCHLWP_ABOUT_TITLE = 0x7f07001a;
        public static final int EVERCHLWP_DESCRIPTION = 0x7f07001e;
        public static final int EVERCHLWP_SETTINGS_TITLE = 0x7f07001f;
        public static final int EVERCHLWP_WEATHER_DATA = 0x7f070020;
        public static final int EVERCHLWP_WEATHER_SUMMARY_ON = 0x7f070022;
        public static final int EVERCHLWP_WEATHER_SUMMARY_OFF = 0x7f070021;
    }

}
