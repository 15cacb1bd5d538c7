/*
 * Scans a vehicle photo for its plate. The photo button asks the shared CameraPvinHelper for a
 * picture, and the helper answers through onCapture. The saved file is then decoded, shrunk to a
 * JPEG of about 50 KB or less, and posted as a multipart form whose token is an MD5 hash built
 * from a fixed prefix and currentDate. The reply, handled on OkHttp's worker thread, opens
 * AddDetectActivity with the recognised plate number and type code, or with empty strings for
 * manual entry, and this screen then finishes. The camera is released whenever the activity pauses
 * or is destroyed.
 */
package com.qs.movementdetect.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.R;
import com.qs.movementdetect.ui.AddDetectActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VinActivity extends AppCompatActivity implements TakePhotoCallback{

    private PvinSurfaceView surfaceView;
    private ImageButton imgPhoto, imgNext, img_flash;
    /**
     * Eight-digit year-month-day string taken once in onCreate, so an upload after midnight still
     * uses the day the screen opened when forming the token.
     */
    private String currentDate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // 全面屏
        setContentView(layout());
        // API 21 and up lays content under a transparent status bar, API 19 and 20 can only make
        // the bar translucent, and older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        currentDate = dateFormat.format(date);
        initView();
    }

    private void initView() {
        surfaceView = findViewById(R.id.surface_view);
        imgPhoto = findViewById(R.id.img_photo);
        surfaceView.setMaskSize(1000, 300);
        imgNext = findViewById(R.id.img_next);
        img_flash = findViewById(R.id.img_flash);
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices reporting no camera skip capture: after the toast, AddDetectActivity
                // opens with empty plate number and type code, the same manual entry path used by
                // the next button and by failed recognition.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    Utils.showToast("相机资源被占用，请点击手动录入");
                    Intent intent = new Intent(VinActivity.this, AddDetectActivity.class);
                    intent.putExtra("platenumber","");
                    intent.putExtra("platetypecode","");
                    startActivity(intent);
                    finish();
                }else {
                    takePicture();
                }
            }
        });
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VinActivity.this, AddDetectActivity.class);
                intent.putExtra("platenumber","");
                intent.putExtra("platetypecode","");
                startActivity(intent);
                finish();
            }
        });
        img_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchFlashLight returns the new torch state, which picks the on or off icon;
                // devices without a flash only get a toast.
                if (Utils.hasFlash(VinActivity.this)) {
                    boolean flashOn = switchFlashLight();
                    img_flash.setBackgroundResource(flashOn ? R.mipmap.camera_flash_on : R.mipmap.camera_flash_off);
                } else {
                    Utils.showToast("该设备不支持闪光灯");
                }
            }
        });
    }

    /** The layout, whose surface_view opens the camera of the helper that the three calls below use. */
    protected int layout() {
        return R.layout.activity_vin;
    }

    protected void takePicture() {
        CameraPvinHelper.getInstance(this).takePicture(this);
    }

    protected boolean switchFlashLight() {
        return CameraPvinHelper.getInstance(this).switchFlashLight();
    }

    protected void releaseCamera() {
        CameraPvinHelper.getInstance(this).releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause frees the shared camera whenever the screen leaves the foreground;
        // onDestroy releases it again.
        releaseCamera();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    /**
     * data is the path of the saved photo. The shutter button is hidden once capture succeeds, so
     * no second photo starts while the upload runs. A file that cannot be decoded falls back to
     * manual entry, and a failed capture only shows a toast and leaves the button usable.
     */
    @Override
    public void onCapture(boolean success, String data) {
        if (success) {
            imgPhoto.setVisibility(View.GONE);
            File file = new File(data);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    compressImage(bitmap);
                }else {
                    Intent intent = new Intent(VinActivity.this, AddDetectActivity.class);
                    intent.putExtra("platenumber","");
                    intent.putExtra("platetypecode","");
                    startActivity(intent);
                    finish();
                }
            }
        } else {
            Toast.makeText(VinActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
        }
    }

    public void compressImage(Bitmap bitmap) {
        // 将图片压缩到 50KB 以下
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        int maxFileSize = 50; // KB
        int quality = 10;
        // The first pass uses quality 50; if that is still over 50 KB, the loop tries quality 10
        // and then 0, for at most two more passes. Sizes are whole kilobytes by integer division,
        // so 52,000 bytes reads as 50 KB and passes. Example: 120 KB at quality 50 triggers a pass
        // at quality 10; if that gives 40 KB, the loop stops there.
        while (byteArrayOutputStream.toByteArray().length / 1024 > maxFileSize && quality >= 0) {
            byteArrayOutputStream.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            quality -= 10;
        }
        // 将压缩后的图片转换为 Bitmap 对象
        Bitmap compressedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), null, null);
        // The reduced JPEG is decoded back into a Bitmap, and uploadImage encodes it again at
        // quality 50, so the bytes sent are a fresh encoding of the reduced image.
        uploadImage(compressedBitmap);
    }
    private void uploadImage(Bitmap bitmap) {
        // A new client is built for each upload, and the request is sent asynchronously, so this
        // method returns before the reply arrives.
        OkHttpClient client = new OkHttpClient();
        // 将图片转换为字节数组
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        // The form has two parts: the JPEG under the field name file with file name image.jpg, and
        // token, the MD5 hash from Utils of a fixed prefix followed by currentDate.
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        // 创建 RequestBody 对象
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), imageBytes))
                .addFormDataPart("token", Utils.getMD5Hash("TOKEN_SALT_PLACEHOLDER"+currentDate))
                .build();
        // 创建请求
        Request request = new Request.Builder()
                .url("https://api.example/api/platedetect/imgdetect")
                .post(requestBody)
                .build();
        // 异步发送请求
        client.newCall(request).enqueue(new Callback() {
            // A network failure only prints the stack trace and closes this screen without opening
            // AddDetectActivity.
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // 请求失败时的回调方法
                finish();
            }
            // The body can be read only once, so it is kept as a string and parsed twice: Jackson
            // supplies the data node holding the plate fields, and org.json supplies the status.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 请求成功时的回调方法
                String responseBody = response.body().string();
                Log.i("ssssssss", responseBody);
                ObjectMapper mapper = new ObjectMapper();
                // A body that is not JSON, such as an error page, reads as an empty object: no
                // status, so manual entry opens below.
                JsonNode rootNode = mapper.createObjectNode();
                try {
                    rootNode = mapper.readTree(responseBody);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                JsonNode dataNode = rootNode.get("data");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject  = new JSONObject(responseBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Status stays 0 when the body is not JSON or lacks an integer status, so only an
                // explicit status of 1 counts as a recognised plate.
                int status = 0;
                try {
                    status = jsonObject.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Example: a reply with status 1 and data holding platenumber and platetypecode
                // passes both as text extras; any other status opens the same screen with empty
                // extras.
                if (status==1) {
                    Intent intent = new Intent(VinActivity.this, AddDetectActivity.class);
                    intent.putExtra("platenumber",dataNode.get("platenumber").asText());
                    intent.putExtra("platetypecode",dataNode.get("platetypecode").asText());
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(VinActivity.this, AddDetectActivity.class);
                    intent.putExtra("platenumber","");
                    intent.putExtra("platetypecode","");
                    startActivity(intent);
                }
                finish();
            }
        });
    }
}
