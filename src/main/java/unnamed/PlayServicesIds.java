/*
 * Groups hard-coded integer ids for string resources in a nested class so code can refer to them
 * by constant name.
 */
package unnamed;

/**
 * String resource ids.
 */
public final class PlayServicesIds {
    public static final class StringIds{
        public static final int common_google_play_services_unknown_issue =2131755055;
        public static final int s1 =2131755088;
        public static final int s2 =2131755089;
        public static final int s3 =2131755090;
        public static final int s4 =2131755091;
        public static final int s5 =2131755092;
        public static final int s6 =2131755093;
    }
}
