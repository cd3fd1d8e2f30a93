package com.melbetra.seedmail.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/** Avatars for addresses: the icon the profile page saved for the address, else a letter avatar. */
public class ImageLoader {
    private static final int SIZE = 96;
    private static ImageLoader sInstance;
    private final Context mContext;

    private ImageLoader(Context context) {
        mContext = context;
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageLoader(context.getApplicationContext());
        }
        return sInstance;
    }

    public void DisplayImageSeed(String name, String email, ImageView view, boolean round) {
        // Read directly: MySharedPreferences' current file is shared with other threads.
        String path = mContext.getSharedPreferences("SeedMailConfig", Context.MODE_PRIVATE)
                .getString("UserIconPath_" + email, "");
        Bitmap icon = BitmapFactory.decodeFile(path);
        view.setImageBitmap(icon != null ? icon : letterAvatar(name != null && name.length() > 0 ? name : email));
    }

    /** The text's first letter on a circle whose colour follows the text. */
    private static Bitmap letterAvatar(String text) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[] {(text.hashCode() & 0xffff) % 360, 0.5f, 0.8f}));
        canvas.drawCircle(SIZE / 2, SIZE / 2, SIZE / 2, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(SIZE / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text.substring(0, 1).toUpperCase(), SIZE / 2, SIZE / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        return bitmap;
    }
}
