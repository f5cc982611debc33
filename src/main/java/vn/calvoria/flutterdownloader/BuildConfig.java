package vn.calvoria.flutterdownloader;

public final class BuildConfig {
}
