package com.dortador.fastfive;

public final class R {
    public static final class array {
        public static final int colorNames=0x7f050000;
        public static final int colorValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int gray=0x7f060000;
        public static final int transparent=0x7f060001;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int transparent=0x7f020001;
    }
    public static final class id {
        public static final int holder=0x7f080000;
        public static final int holder_bg=0x7f080001;
        public static final int holder_shortcut1=0x7f080002;
        public static final int holder_shortcut2=0x7f080004;
        public static final int holder_shortcut3=0x7f080006;
        public static final int holder_shortcut4=0x7f080008;
        public static final int holder_shortcut5=0x7f08000a;
        public static final int holder_stripe1=0x7f080003;
        public static final int holder_stripe2=0x7f080005;
        public static final int holder_stripe3=0x7f080007;
        public static final int holder_stripe4=0x7f080009;
    }
    public static final class layout {
        public static final int holder=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f070001;
        public static final int hello=0x7f070000;
        public static final int settings_title=0x7f070002;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
