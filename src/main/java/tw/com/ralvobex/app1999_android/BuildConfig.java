package tw.com.ralvobex.app1999_android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
