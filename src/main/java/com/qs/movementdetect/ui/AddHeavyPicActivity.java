/*
 * Shows one heavy-vehicle check, lets the driver and the inspector each sign, and saves the
 * signatures with the record. onServiceConnected loads the DetectBasic by the intent's detectId
 * and fills the plate, result and plate-colour fields. Tapping a signature image records which
 * signer is active, and onActivityResult stores the returned file path in that signer's field.
 * saveData rewrites both signature fields as server-relative paths, sends the record, and uploads
 * the new signature files only after the server accepts the update.
 */
package com.qs.movementdetect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qs.baseframe.apis.ApiObserver;
import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.Utils;
import com.qs.baseframe.utils.rxbus.MsgEvent;
import com.qs.baseframe.utils.rxbus.RxBus;
import com.qs.baseframe.widget.PlateEditText;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.utils.UtilCamera;
import com.zalrafen.restfulapi.errors.ApiException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class AddHeavyPicActivity extends BaseFormActivity {

    private DetectBasic detectBasic;
    private int detectId;
    private ImageView iv_sign_driver;
    private ImageView iv_sign_detect;
    protected String fullPhotoDirectory;
    /**
     * Which signer is being edited: 0 none yet, 1 driver, 2 inspector; onActivityResult reads it
     * to route the returned signature path.
     */
    private int prepareSaveSign = 0;
    /**
     * Local path of a newly captured signature; stays null until one is made, and saveData only
     * rewrites and uploads non-empty paths.
     */
    private String sign_driver;//司机签字 文件path
    private String sign_detect;//检测人员签字 文件path
    private TextView tv_result;
    private PlateEditText plate_number;
    private TextView tv_platecolor;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_heavy_pic);
        init();
        setTitle("重型车辆查验确认");

        // Falls back to 0 when the extra is missing, and that id is still sent to readBasic.
        detectId = getIntent().getIntExtra("detectId", 0);
        iv_sign_driver = (ImageView) findViewById(R.id.iv_sign_driver);
        iv_sign_detect = (ImageView) findViewById(R.id.iv_sign_detect);
        tv_result = (TextView) findViewById(R.id.tv_result);
        plate_number = (PlateEditText) findViewById(R.id.plate_number);
        tv_platecolor = (TextView) findViewById(R.id.tv_platecolor);

        iv_sign_driver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before the signature editor opens, because the result callback
                // carries no other hint of which image was tapped.
                prepareSaveSign = 1;
                preEditSignature(false);
            }
        });

        iv_sign_detect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareSaveSign = 2;
                preEditSignature(false);
            }
        });
    }

    @Override
    protected void onServiceConnected() {
        AppApplication.instance().apiDetect()
                .readBasic(detectId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new ApiObserver<DetectBasic>() {
                            @Override
                            public void onSuccess(DetectBasic t) {
                                // Marks the form as loaded, for the shared form base class.
                                inited = true;
                                detectBasic = t;
                                plate_number.setText(detectBasic.getVeh().getPlatenumber());

                                // The check result shows one of two labels: only the value 1 maps
                                // to the first, and any other value maps to the second.
                                if (detectBasic.getHeavy().getAftertreatment_check() == 1) {
                                    tv_result.setText("合格");
                                } else {
                                    tv_result.setText("不合格");
                                }

                                if (detectBasic.getVeh().platecolor == 1) {
                                    tv_platecolor.setText("蓝牌");
                                } else {
                                    tv_platecolor.setText("黄牌");
                                }

                                // A signature already stored on the server is shown from
                                // httpheader plus its relative path, and its image is disabled so
                                // that it cannot be signed again.
                                if (!TextUtils.isEmpty(t.sign_driver)) {
                                    iv_sign_driver.setEnabled(false);
                                    updateSignImage(iv_sign_driver, t.httpheader + t.sign_driver);
                                }
                                if (!TextUtils.isEmpty(t.sign_detect)) {
                                    iv_sign_detect.setEnabled(false);
                                    updateSignImage(iv_sign_detect, t.httpheader + t.sign_detect);
                                }
                            }

                            @Override
                            public boolean onFailure(ApiException exception) {
                                // A -404 error means there is no record to show. The form still
                                // counts as loaded, the fields stay blank (saveData then refuses),
                                // and returning true keeps the default error handling from running.
                                if (exception.error == -404) {
                                    inited = true;
                                    return true;
                                }
                                return super.onFailure(exception);
                            }
                        }.progress(this, getText(R.string.loading))
                );

    }

    @Override
    protected void saveData() {
        // Without a loaded record (not yet read, or -404) there is nothing to save.
        if (detectBasic == null) {
            Utils.showToast("未找到检测记录，无法保存");
            return;
        }
        if (!TextUtils.isEmpty(sign_driver)) {//保存
            // The server path is username/recordId/fileName; for example user "u1", record 42 and
            // local file "/sdcard/x/s1.png" give "u1/42/s1.png" with the "/" separator.
            detectBasic.sign_driver = AppApplication.instance().userInitInfo().username + File.separator + detectBasic.getId() + File.separator + new File(sign_driver).getName();
        }
        if (!TextUtils.isEmpty(sign_detect)) {//保存
            detectBasic.sign_detect = AppApplication.instance().userInitInfo().username + File.separator + detectBasic.getId() + File.separator + new File(sign_detect).getName();
        }

        AppApplication.instance()
                .apiDetect()
                .updateDetect(detectBasic.getId(), detectBasic)
                .map(new Function<DetectRecord, DetectRecord>() {
                    @Override
                    public DetectRecord apply(DetectRecord detectRecord) throws Exception {
                        if (!TextUtils.isEmpty(sign_driver)) {
                            // Uploads from the local file to the remote path set above.
                            UtilCamera.startFtpUpload(sign_driver, detectBasic.sign_driver, new Picture(detectBasic.getId(), ""));
                        }
                        if (!TextUtils.isEmpty(sign_detect)) {
                            UtilCamera.startFtpUpload(sign_detect, detectBasic.sign_detect, new Picture(detectBasic.getId(), ""));
                        }
                        return detectRecord;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new ApiObserver<DetectRecord>() {
                            @Override
                            public void onSuccess(DetectRecord detectRecord) {
                                Utils.showToast("保存成功");
                                // Copies the status the server returned into the local copy before
                                // it is broadcast.
                                detectBasic.setStatus(detectRecord.status);
                                inited = false;
                                // Sends the saved record over RxBus so that other screens can
                                // update their data before this one closes.
                                RxBus.getInstance().post(new MsgEvent<DetectRecord>(103, 103, detectRecord));
                                finish();
                            }

                            @Override
                            public boolean onFailure(ApiException exception) {
                                // On a 400 response, the server's message is shown if present;
                                // otherwise a detail built from the response and the window's
                                // views is shown, and returning true skips the default error
                                // handling.
                                if (exception.response != null && exception.response.code() == 400) {
                                    if (exception.response.message != null) {
                                        Utils.showToast(exception.response.message);
                                    } else {
                                        Utils.showToast(Utils.getInvalidDetail(
                                                getWindow().getDecorView(), exception.response.detail()
                                        ));
                                    }
                                    return true;
                                }
                                return super.onFailure(exception);
                            }
                        }.progress(this, getText(R.string.loading))
                );
    }

    /**
     * Prefers a local copy whose name matches the path's last part inside fullPhotoDirectory, and
     * otherwise loads signPath as given.
     */
    protected void updateSignImage(ImageView view, String signPath) {
        File file = new File(signPath);
        String path = fullPhotoDirectory + file.getName();
        file = new File(path);
        if (file.exists()) {
            loadImageToView(view, path);
        } else {
            loadImageToView(view, signPath);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Replaces a null result with an empty Intent so the directory extra can always be
        // attached before the intent is handed on.
        if (data == null) data = new Intent();
        data.putExtra("fullPhotoDirectory", fullPhotoDirectory);
        if (requestCode == IntentAction.REQUEST_CODE_SIGN) {
            if (resultCode == RESULT_OK) {
                // The returned path goes to whichever signer prepareSaveSign names; if
                // prepareSaveSign is still 0, the path is dropped.
                String signPath = data.getStringExtra("PARAM_SIGN_PATH");
                if (prepareSaveSign == 1) {
                    sign_driver = signPath;
                    updateSignImage(iv_sign_driver, sign_driver);
                } else if (prepareSaveSign == 2) {
                    sign_detect = signPath;
                    updateSignImage(iv_sign_detect, sign_detect);
                }
            }
        } else {
            // Other request codes are left to the base class, which receives the intent carrying
            // fullPhotoDirectory.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
