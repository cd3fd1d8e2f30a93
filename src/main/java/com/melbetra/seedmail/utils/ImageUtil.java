package com.melbetra.seedmail.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Images kept under external storage. */
public class ImageUtil {

    /**
     * The image at dirOrPath when that is a file (a path saveImage2SD returned), else the image
     * fileName in the directory dirOrPath of external storage; null when there is none.
     */
    public static Bitmap readSDImage(String dirOrPath, String fileName) {
        File file = new File(dirOrPath);
        if (!file.isFile()) {
            file = new File(new File(Environment.getExternalStorageDirectory(), dirOrPath), fileName);
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    public static Bitmap zoomImage2(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Saves the bitmap as PNG in the directory dir of external storage; the file's path, or "" on failure. */
    public static String saveImage2SD(String dir, String fileName, Bitmap bitmap) {
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        folder.mkdirs();
        File file = new File(folder, fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            return "";
        }
        return file.getAbsolutePath();
    }
}
