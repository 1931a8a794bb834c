package com.evtato.monsterTrouble;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class raw {
        public static final int hog=0x7f030000;
    }
    public static final class string {
        public static final int check_connection=0x7f040001;
        public static final int downloading=0x7f040006;
        public static final int gl2jni_activity=0x7f040000;
        public static final int needto1=0x7f040002;
        public static final int needto2=0x7f040003;
        public static final int no=0x7f040008;
        public static final int nomem1=0x7f040004;
        public static final int nomem2=0x7f040005;
        public static final int yes=0x7f040007;
    }
}
