/*
 * Decodes image files into bitmaps sized for an ImageView, and reads GIF files into Movie objects.
 * decodePath first reads only the image bounds, asks computeTargetSize for a target from the
 * view's measured size, its layout params or the screen, turns that into a sample size with
 * calcInSampleSize, decodes, and rescales with scaleBitmap only when a wrap_content side made the
 * target smaller than the source. decodeMovie checks the six-byte header with isGif before it
 * reads the whole file into memory. openResource wraps an existing file that FileValidator accepts
 * in an ImageResource.
 */
package com.lormetix.adn.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormetix.adn.util.ScreenSize;
import com.lormetix.adn.resource.ImageResource;
import com.lormetix.adn.validation.FileValidator;
import com.lormetix.adn.core.AppContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public abstract class BitmapLoader {
    public static Bitmap decodeFile(File source, ImageView target) {
        return decodeFile(source, target, false);
    }

    public static Bitmap decodeFile(File source, ImageView target, boolean fit) {
        return decodePath(source.getAbsolutePath(), target);
    }

    public static Bitmap decodePath(String pathName, ImageView target) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, and the
        // same opts object is reused for the real decode, so inJustDecodeBounds has to be switched
        // back to false before the second decodeFile or no bitmap comes back.
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(pathName, opts);
        TargetSize tgtSz = computeTargetSize(target, opts.outWidth, opts.outHeight);
        opts.inSampleSize = calcSampleSize(opts, tgtSz.getWidth(), tgtSz.getHeight());
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        if (tgtSz.needsScale) {
            bitmap = scaleBitmap(bitmap, tgtSz.getWidth(), tgtSz.getHeight());
        }
        return bitmap;
    }

    public static int calcSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
        return calcInSampleSize(opts.outWidth, opts.outHeight, reqWidth, reqHeight);
    }

    /**
     * Returns 1 when the source already fits on both sides, otherwise the larger of the two
     * rounded ratios. For example, 4000x3000 into 1080x1920 gives ratioW 3.70 rounded to 4 and
     * ratioH 1.56 rounded to 2, so the sample size is 4 and the decoder yields about 1000x750.
     */
    public static int calcInSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        if (srcWidth <= reqWidth && srcHeight <= reqHeight) {
            return 1;
        }
        float ratioW = srcWidth * 1F / reqWidth;
        float ratioH = srcHeight * 1F / reqHeight;
        return Math.max(Math.round(ratioW), Math.round(ratioH));
    }

    /**
     * Width and height come first from the measured view, then from positive layout params, then
     * from the screen. When exactly one side is wrap_content and the other is known, the wrap side
     * follows the source aspect ratio. For example, a fixed width of 540 with wrap_content height
     * and a 1080x720 source gives height round(540*720/1080) = 360, with needsScale true because
     * 1080 > 540.
     */
    public static TargetSize computeTargetSize(ImageView target, int srcWidth, int srcHeight) {
        TargetSize result = new TargetSize();
        int width = 0;
        int height = 0;
        if (target != null) {
            width = target.getWidth();
            height = target.getHeight();
            ViewGroup.LayoutParams params = target.getLayoutParams();
            if (params != null) {
                if (width <= 0) {
                    // MATCH_PARENT and WRAP_CONTENT are negative constants, so only explicit pixel
                    // sizes pass this check.
                    width = params.width > 0 ? params.width : 0;
                }
                if (height <= 0) {
                    height = params.height > 0 ? params.height : 0;
                }
                if (srcWidth > 0 && srcHeight > 0) {
                    if (width > 0 && params.width != ViewGroup.LayoutParams.WRAP_CONTENT
                            && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        int newHeight = Math.round(width * srcHeight * 1F / srcWidth);
                        result.needsScale = srcWidth > width;
                        height = newHeight;
                    } else if (height > 0 && params.height != ViewGroup.LayoutParams.WRAP_CONTENT
                            && params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        width = Math.round(height * srcWidth * 1F / srcHeight);
                        result.needsScale = srcHeight > height;
                    }
                }
            }
        }
        // Any side that is still zero falls back to the screen dimension, so a null target always
        // yields the full screen size.
        Context context = AppContextHolder.getInstance().getContext();
        width = width > 0 ? width : ScreenSize.width(context);
        height = height > 0 ? height : ScreenSize.height(context);
        result.width = width;
        result.height = height;
        return result;
    }

    /**
     * Returns the source unchanged on null, a zero target side or an equal size. Otherwise each
     * axis is scaled by its own ratio with filtering, which stretches the image when the two
     * ratios differ.
     */
    public static Bitmap scaleBitmap(Bitmap source, int destWidth, int destHeight) {
        if (source == null || destWidth == 0 || destHeight == 0) {
            return source;
        }
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        if (srcWidth == destWidth && destHeight == srcHeight) {
            return source;
        }
        float ratioW = destWidth * 1.0f / srcWidth;
        float ratioH = destHeight * 1.0f / srcHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(ratioW, ratioH);
        return Bitmap.createBitmap(source, 0, 0, srcWidth, srcHeight, matrix, true);
    }

    /**
     * Returns null for a non-GIF file, for any read or decode failure (the Throwable is
     * swallowed), and for a decoded movie whose width or height is zero.
     */
    public static Movie decodeMovie(File source) {
        if (isGif(source)) {
            FileInputStream reader = null;
            ByteArrayOutputStream bos = null;
            Movie gif = null;
            try {
                reader = new FileInputStream(source);
                bos = new ByteArrayOutputStream(1024);
                byte[] buffer = new byte[1024];
                int value;
                // The loop ends when read returns -1 at end of file, and also on a zero-length
                // read.
                while ((value = reader.read(buffer)) > 0) {
                    bos.write(buffer, 0, value);
                }
                bos.flush();
                byte[] data = bos.toByteArray();
                gif = Movie.decodeByteArray(data, 0, data.length);
            } catch (Throwable t) {
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (Exception ignored) {
                }
            }
            if (gif != null) {
                int width = gif.width();
                int height = gif.height();
                if (width == 0 || height == 0) {
                    return null;
                }
            }
            return gif;
        }
        return null;
    }

    /**
     * Rejects a null, missing or shorter-than-six-byte file before opening it, and treats any I/O
     * exception as not a GIF.
     */
    public static boolean isGif(File file) {
        if (null == file) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }
        if (file.length() < 6) {
            return false;
        }
        boolean gif = false;
        FileInputStream reader = null;
        try {
            reader = new FileInputStream(file);
            byte[] header = new byte[6];
            if (reader.read(header) < 6) {
                return false;
            }
            // "GIF87a" or "GIF89a" signature
            if (header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8') {
                byte secondByte = header[4];
                // 55 and 57 are the ASCII codes for '7' and '9', which match the two signatures
                // named above.
                if ((secondByte == 55 || secondByte == 57) && header[5] == 'a') {
                    gif = true;
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
            }
        }
        return gif;
    }

    /**
     * Returns null when the file is null, missing or rejected by FileValidator.
     */
    public static ImageResource openResource(File source, String cacheKey) {
        ImageResource result = null;
        if (source != null && source.exists()) {
            if (FileValidator.isValid(source)) {
                result = ImageResource.create(source, cacheKey);
            }
        }
        return result;
    }

    /**
     * Mutable holder filled by computeTargetSize. needsScale stays false unless one of the two
     * wrap_content branches sets it.
     */
    public static class TargetSize {
        public int width;
        public int height;
        public boolean needsScale;

        public final int getHeight() {
            return this.height;
        }

        public final int getWidth() {
            return this.width;
        }
    }
}
