package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its method signatures, so
 * on SDK 35 merely loading android.app.WallpaperManager (CameraWrapper probes it before unlocking
 * the camera) fails with NoClassDefFoundError. This empty class lets that shadow load; nothing
 * uses it.
 */
public final class WallpaperDescription {
}
