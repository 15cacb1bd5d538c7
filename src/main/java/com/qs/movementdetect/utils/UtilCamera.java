/*
 * Helpers around record photos: opening the in-app camera, stamping a taken photo in place with
 * the time and a description, and queuing a file for upload. createPhoto overwrites the photo
 * file, so for the upload to carry the stamp it has to run before the file is queued.
 */
package com.qs.movementdetect.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.qs.baseframe.BaseService;
import com.qs.baseframe.model.UploadInfo;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.model.Picture;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Taking, marking and uploading the photos of a record.
 */
public class UtilCamera {

    /**
     * The in-app camera, writing its photo to photoPath; null if it can't be opened.
     */
    public static Intent getIntent(Activity activity, String photoPath) {
        return Utils.openCamara(activity, photoPath);
    }

    /**
     * Stamps the description and the time on the bottom left of the photo and writes it back to
     * photoPath as JPEG. A file that is no image is left as it is.
     */
    public static void createPhoto(Activity activity, String description, String photoPath, Picture picture) throws IOException {
        Bitmap source = BitmapFactory.decodeFile(photoPath);
        if (source == null)
            return;
        // Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy is drawn on and the decoded
        // bitmap is freed at once.
        Bitmap photo = source.copy(Bitmap.Config.ARGB_8888, true);
        source.recycle();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        // Text size scales with the photo's width but never drops below 12 px. A 3000 px wide
        // photo gives 100, and a 300 px wide one gives 12 instead of 10.
        paint.setTextSize(Math.max(12, photo.getWidth() / 30f));
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        Canvas canvas = new Canvas(photo);
        float x = paint.getTextSize() / 2;
        // The time sits half a text size above the bottom edge and half a text size in from the
        // left. The description, when present, goes one 1.2× line above it.
        float y = photo.getHeight() - paint.getTextSize() / 2;
        canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()), x, y, paint);
        if (!TextUtils.isEmpty(description))
            canvas.drawText(description, x, y - paint.getTextSize() * 1.2f, paint);
        try (FileOutputStream out = new FileOutputStream(photoPath)) {
            // The photo is written over the source file as JPEG at quality 90, whatever its format
            // was before.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        photo.recycle();
    }

    /**
     * Copies the file to the upload directory and queues it on BaseService's upload task, which
     * stores it under remoteKey.
     */
    public static void startFtpUpload(String localPath, String remoteKey, Picture picture) {
        BaseService.adduploadtask(UploadInfo.initFile(localPath, remoteKey));
    }
}
