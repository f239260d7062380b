/*
 * Static helpers that read facts about the host app from Android: APK size, launcher icon as a
 * Bitmap, label, whether the app is the default home screen, and whether it is debuggable. The
 * icon and label resource ids, the label text and the home-screen answer are cached in static
 * fields after the first successful lookup.
 */
package com.lormetix.adn.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;

public abstract class AppInfo {
  public static int iconRes;
  public static int labelRes;
  public static String appName;
  public static Boolean isHomeApp;

  /**
   * Returns the size in bytes of the installed APK file, or 0 when the context is null or the
   * lookup throws.
   */
  public static long getApkSize(Context context) {
    if (context == null) {
      return 0L;
    }
    try {
      String sourceDir = context
                            .getApplicationContext()
                            .getPackageManager()
                            .getApplicationInfo(context.getPackageName(), 0).sourceDir;
      return new File(sourceDir).length();
    } catch (Exception e) {
    }
    return 0L;
  }

  public static Bitmap getIcon(Context context) {
    Drawable drawable;
    // A cached id is reused. If it no longer resolves to a drawable, the cache is reset to 0 so
    // the next call reads the id from ApplicationInfo again.
    if (iconRes > 0) {
      try {
        drawable = context.getDrawable(iconRes);
        if (drawable == null) {
          iconRes = 0;
          return null;
        }
      } catch (Exception e) {
        return null;
      }
    } else {
      ApplicationInfo applicationInfo = context.getApplicationInfo();
      if (applicationInfo == null) {
        return null;
      }
      if (applicationInfo.icon > 0) {
        iconRes = applicationInfo.icon;
      } else {
        return null;
      }
      try {
        drawable = context.getDrawable(iconRes);
        if (drawable == null) {
          iconRes = 0;
          return null;
        }
      } catch (Exception e) {
        return null;
      }
    }
    Bitmap bitmap = null;
    try {
      if (drawable instanceof BitmapDrawable) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
      } else {
        // Drawables that are not bitmap-backed are drawn onto a new ARGB_8888 bitmap at their
        // intrinsic size. A drawable without an intrinsic size reports -1, createBitmap throws,
        // and null is returned.
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
      }
    } catch (Exception e) {
      return null;
    }
    return bitmap;
  }

  /**
   * The label text is cached once read, so later calls return it without touching resources.
   */
  public static String getAppName(Context context) {
    if (appName != null) {
      return appName;
    }
    if (labelRes > 0) {
      return appName = context.getString(labelRes);
    }
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    if (applicationInfo == null) {
      return null;
    }
    if (applicationInfo.labelRes > 0) {
      labelRes = applicationInfo.labelRes;
    } else {
      return null;
    }

    return appName = context.getString(labelRes);
  }

  public static boolean isLauncherApp(Context context) {
    if (context == null) {
      return false;
    }
    // Only a completed resolve caches the answer. An empty package name or an exception returns
    // false and leaves it uncached, so the next call tries again.
    if (isHomeApp != null){
      return isHomeApp;
    }
    String packageName = context.getApplicationInfo().packageName;
    boolean isLauncherApp = false;
    if (!TextUtils.isEmpty(packageName)) {
      Intent launchIntent = new Intent(Intent.ACTION_MAIN);
      launchIntent.addCategory(Intent.CATEGORY_HOME);
      try {
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(launchIntent, 0);
        if (resolveInfo != null
            && resolveInfo.activityInfo != null) {
          return isHomeApp = packageName.equals(resolveInfo.activityInfo.packageName);
        }
        isHomeApp = false;
      } catch (Throwable ignored) {

      }
    }
    return isLauncherApp;
  }

  public static boolean isDebuggable(Context context) {
    if (context == null) {
      return false;
    }
    return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
  }
}
