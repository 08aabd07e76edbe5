package ir.belmevel.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.belmevel.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 100;
    public static final String VERSION_NAME = "1.0.0";
    public static final String START_URL = "https://portal.example/auth/otp?client=android";
    public static final String APP_UA_TOKEN = "BelmeVelAndroid/1.0.0";
}
