package com.melbetra.seedmail.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melbetra.seedmail.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {

    /** Shows a cancelable spinner with the message, closing the one given first. */
    public static ProgressDialog createSimpleProgressDialog4cancel(ProgressDialog dialog, Context context,
            String message, DialogInterface.OnCancelListener onCancel) {
        dismissProgressDialog(dialog);
        return ProgressDialog.show(context, null, message, true, true, onCancel);
    }

    public static void dismissProgressDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** A copy of the bitmap with rounded corners of that radius. */
    public static Bitmap getRoundRectBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** Gives a list inside a scrolling parent the height of all its rows. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /** The time for a mail row: "HH:mm" today, else the date. */
    public static String formatTimestamp(long timestamp) {
        return new SimpleDateFormat(daysAgo(new Date(timestamp)) == 0 ? "HH:mm" : "yyyy-MM-dd")
                .format(new Date(timestamp));
    }

    public static String formatTimestamp(Context context, long timestamp) {
        return getDateDetail(context, new Date(timestamp));
    }

    /**
     * "HH:mm" today, the "yesterday" string yesterday, else the date; the mail list's sections
     * are told apart by these.
     */
    public static String getDateDetail(Context context, Date date) {
        if (daysAgo(date) == 1) {
            return context.getString(R.string.date_yestoday);
        }
        return formatTimestamp(date.getTime());
    }

    /** 0 from today's midnight on, 1 for yesterday, 2 for anything earlier. */
    private static int daysAgo(Date date) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        if (!date.before(midnight.getTime())) {
            return 0;
        }
        midnight.add(Calendar.DAY_OF_YEAR, -1);
        return date.before(midnight.getTime()) ? 2 : 1;
    }
}
