/*
 * Lists the picture items of one detection, takes a photo for the selected item, and passes the
 * updated item list back to the calling screen. The caller supplies the item and picture lists and
 * the flags through intent extras. takePic starts the camera on a file with a random name, and
 * onActivityResult only stores the result in preToAddPicData. onServiceConnected then consumes
 * that pending data: it creates or updates the Picture on the server, renders and uploads the
 * file, and attaches the picture to its row. Every change refreshes the result intent, which
 * carries picDescList.
 */
package com.qs.movementdetect.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qs.baseframe.apis.ApiObserver;
import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.AppService;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.model.PictureDesc;
import com.qs.movementdetect.utils.UtilCamera;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class AddPictureActivity extends BaseFormActivity {

    /**
     * The rows shown by the adapter; in editable mode loadData appends a row with
     * NEW_PICTURE_DESC_CODE, and pictures for new items are inserted before the last entry.
     */
    private ArrayList<PictureDesc> pictureDescList = new ArrayList<PictureDesc>();
    private boolean edit;//是否可编辑
    private int detectid;
    private DetectRecord mRecord;
    private ArrayList<Picture> pictureList = new ArrayList<Picture>();
    public boolean editable;

    private boolean more = true;
    private int offset = 0;

    private CameraListAdapter adapter;
    private String mPhotoPath;
    private PictureDesc row;
    private String mPicDesc;
    private String httpheader;
    private EditText et_desc;
    private Button btn_take_photo;
    private ListView lv;
    private View footView;
    /**
     * Camera result waiting for onServiceConnected to save it; it is cleared once the save has
     * been subscribed, so it is sent only once.
     */
    private Intent preToAddPicData;
    /**
     * Marks the row for adding a picture with a free-text description instead of a fixed item.
     */
    public static final int NEW_PICTURE_DESC_CODE = -999;
    private ImageView iv_picture;
    private ImageView iv_sample;
    private String fullPhotoDirectory;
    private LinearLayout email_login_form;
    private String mRepairType;
    private int position = 0;
    private int status_code;//返回代码状态
    private int repairType;//送修登车
    private int processstatus;
    private int simple_detecttype;
    private boolean isPad;
    /**
     * Set after the first loadData, so later loads keep the selected row instead of going back to
     * row 0.
     */
    private boolean init = false;

    public static final int CAMERA_RESULT = 101;

    public static final int REQUEST_VIEW_PIC = 102;
    private int vehicleType;
    private String pinyin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_picture);

        lv = ((ListView) findViewById(R.id.lv));

        et_desc = (EditText) findViewById(R.id.desc);
        btn_take_photo = (Button) findViewById(R.id.btn_search);
        isPad = Utils.isPad(this);
        init();
        iv_picture = (ImageView) findViewById(R.id.iv_picture);
        iv_sample = (ImageView) findViewById(R.id.iv_sample);
        email_login_form = (LinearLayout) findViewById(R.id.email_login_form);

        detectid = getIntent().getIntExtra("detectid", 0);
        editable = getIntent().getBooleanExtra("editable", false);
        vehicleType = getIntent().getIntExtra("vehicleType", 1);
        fullPhotoDirectory = getIntent().getStringExtra("fullPhotoDirectory");
        status_code = getIntent().getIntExtra("status", 0);

        processstatus = getIntent().getIntExtra("processstatus", status_code);
        //from送修登车 = 2
        repairType = getIntent().getIntExtra("repairType", 0);
        httpheader = getIntent().getStringExtra("httpheader");

        simple_detecttype = getIntent().getIntExtra("simple_detecttype", 0);

        // For simple_detecttype 4 and 14 the record lookup is skipped; otherwise a nonzero id
        // missing from AppService.detectrecordList closes the screen before the adapter is built.
        if (simple_detecttype != 4 && simple_detecttype != 14) {
            if (detectid != 0) {
                mRecord = AppService.detectrecordList.getById(detectid);
                if (mRecord == null) {
                    Utils.showToast("检测数据获取失败，请重试");
                    onBackPressed();
                    return;
                }
            }
        }

        pictureDescList = (ArrayList<PictureDesc>) getIntent().getSerializableExtra("pictureDescList");
        pictureList = (ArrayList<Picture>) getIntent().getSerializableExtra("pictureList");

        // Replaces any directory passed in the intent with a folder per detection; for example
        // detectid 7 gives tmpPic + "7/".
        fullPhotoDirectory = AppApplication.tmpPic + detectid + File.separator;
        if (repairType != 2) {//from送修登车
            processstatus = status_code;
        }
        btn_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePic();
            }
        });
        if (!editable) btn_take_photo.setVisibility(View.GONE);
        else btn_take_photo.setVisibility(View.VISIBLE);

        adapter = new CameraListAdapter(this, pictureDescList, status_code, detectid, editable);

        lv.setAdapter(adapter);
    }

    //拍照
    void takePic() {
        if (row == null) {
            Utils.showToast("请选择拍照项目");
            return;
        }
        // Each check stops the photo when it fails, in this order: row chosen, storage permission,
        // camera permission, then a non-empty description if the description box is shown.
        if (!Utils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, "应用需要存储卡读写权限，以存储作业照片", 1))
            return;

        if (!Utils.requestPermission(this, Manifest.permission.CAMERA, "应用需要相机权限，以拍摄作业照片", 2))
            return;

        if (et_desc.getVisibility() == View.VISIBLE && et_desc.getText().length() < 1) {
            Utils.showToast("请输入照片描述");
            et_desc.requestFocus();
            return;
        }
        // A random UUID gives each photo its own file name, so retakes never overwrite an earlier
        // file.
        mPhotoPath = fullPhotoDirectory + UUID.randomUUID().toString() + ".jpg";
        Intent intent = UtilCamera.getIntent(this, mPhotoPath);
        if (intent == null)
            return;
        else {
            startActivityForResult(intent, CAMERA_RESULT);
        }
    }

    //照片描述
    public void rowSelected(int position) {
        // A read-only phone screen ignores selection entirely; a pad still selects, so it can show
        // the image.
        if (!editable && !isPad)
            return;

        // Also catches -1, which indexOf returns when row is no longer in the list.
        if (position >= pictureDescList.size() || position < 0) {
            return;
        }
        row = pictureDescList.get(position);
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();

        String imgpath = null;

        if (editable && row.getDesccode() == NEW_PICTURE_DESC_CODE) {
            et_desc.setVisibility(View.VISIBLE);
            email_login_form.setVisibility(View.VISIBLE);
            iv_picture.setVisibility(View.GONE);
            iv_sample.setVisibility(View.GONE);
            // When the selected row is the last entry the box starts empty, and otherwise it
            // starts with that row's description.
            et_desc.setText(position == pictureDescList.size() - 1 ? "" : row.getDescription());

            et_desc.requestFocus();
            showKeyboard(et_desc);
        } else {
            hideKeyboard(et_desc);
            email_login_form.setVisibility(View.GONE);
            et_desc.setVisibility(View.GONE);
            iv_picture.setVisibility(View.VISIBLE);
            // Items with a positive code other than 100 show the sample view and take the first
            // picture in AppService.picMap for that code; other rows use the row's own sample
            // path.
            if (row.getDesccode() > 0 && row.getDesccode() != 100) {
                iv_sample.setVisibility(View.VISIBLE);
                ArrayList<Picture> pictures = AppService.picMap.get(row.getDesccode());
                if (pictures != null && pictures.size() > 0) {
                    imgpath = pictures.get(0).getPictureurl();
                } else {
                    iv_picture.setImageResource(R.mipmap.no);
                }
            } else {
                iv_sample.setVisibility(View.GONE);
                iv_picture.setImageResource(R.mipmap.no);
                imgpath = row.getSample();
            }

            // The image is loaded only on a pad: a local copy with the same file name is used
            // first, for example "u/7/a.jpg" looks for fullPhotoDirectory + "a.jpg", and otherwise
            // imgUrl is prefixed.
            if (isPad && !Utils.validIsNull(imgpath)) {
                String localFileName = fullPhotoDirectory + (new File(imgpath)).getName();
                File localimgFile = new File(localFileName);
                if (localimgFile.exists()) {
                    imgpath = localFileName;
                    loadImageToView(iv_picture, imgpath);
                } else {
                    //显示原始图
                    imgpath = AppApplication.imgUrl + imgpath;
                    loadImageToView(iv_picture, imgpath);
                }
            }
        }
    }

    @Override
    public void saveData() {
        // Hands the current rows back to the caller and closes.
        Intent intent = new Intent();
        intent.putExtra("picDescList", pictureDescList);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == CAMERA_RESULT && resultCode == RESULT_OK) {//拍照
            if (row == null)
                return;
            Intent picData = new Intent();
            // The sentinel code is stored as -1, and a row without a picture sends pictureid 0, so
            // that onServiceConnected creates a picture instead of updating one.
            picData.putExtra("desc_code", row.getDesccode() != NEW_PICTURE_DESC_CODE ?
                    row.getDesccode() : -1);
            picData.putExtra("pictureid", row.picture == null ? 0 : row.picture.getPictureid());
            picData.putExtra("photo_path", mPhotoPath);
            picData.putExtra("description", row.getDesccode() == NEW_PICTURE_DESC_CODE ?
                    et_desc.getText().toString() : row.getDescription());
            picData.putExtra("status", row.getStatus());
            // Only stored here; the server call happens in onServiceConnected.
            preToAddPicData = picData;
        } else if (requestCode == REQUEST_VIEW_PIC && resultCode == RESULT_OK) {//照片浏览
            // The viewer returns the whole edited list, which replaces this one and the pending
            // result.
            pictureDescList = (ArrayList<PictureDesc>) intent.getSerializableExtra("picDescList");
            adapter.updateData(pictureDescList);
            setResult();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onServiceConnected() {
        if (preToAddPicData != null) {
            int desc_code = preToAddPicData.getIntExtra("desc_code", -1);
            int pictureid = preToAddPicData.getIntExtra("pictureid", 0);
            final String photo_path = preToAddPicData.getStringExtra("photo_path");
            final String description = preToAddPicData.getStringExtra("description");
            int status = preToAddPicData.getIntExtra("status", 0);

            final Picture picture = new Picture();
            final File f = new File(photo_path);

            picture.setDid(detectid);
            picture.setPictureid(pictureid);
            picture.setPicturetypecode(status);
            // Server path username/detectid/fileName, built like the signature paths in the
            // heavy-vehicle screen.
            picture.setPictureurl(AppApplication.instance().userInitInfo().username +
                    File.separator + detectid + File.separator + f.getName());
            picture.setDesccode(desc_code);
            picture.setDescription(description);

            // With no detection id the picture is only attached in memory and returned to the
            // caller, with no server call or upload.
            if (detectid == 0) {
                row.picture = picture;
                rowSelected(pictureDescList.indexOf(row));
                adapter.notifyDataSetChanged();
                setResult();
                return;
            }

            (picture.getPictureid() < 1
                    ? AppApplication.instance().apiDetect().pictureCreate(detectid, picture)
                    : AppApplication.instance().apiDetect().pictureUpdate(detectid, picture.getPictureid(), picture))
                    .map(new Function<Picture, Picture>() {
                        @Override
                        public Picture apply(Picture picture) throws Exception {
                            // After the server replies, the photo is processed with the
                            // description and the local file is uploaded to the returned URL,
                            // before the main-thread callback.
                            if (picture != null) {
                                UtilCamera.createPhoto(AddPictureActivity.this, description, photo_path, picture);
                                UtilCamera.startFtpUpload(f.getAbsolutePath(), picture.getPictureurl(),picture);
                            }
                            return picture;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new ApiObserver<Picture>() {
                                @Override
                                public void onSuccess(Picture t) {
                                    if (t == null) return;

                                    // A picture taken from the sentinel row gets its own new row,
                                    // inserted just before the last entry, and that new row
                                    // becomes the current row.
                                    if (row.getDesccode() == NEW_PICTURE_DESC_CODE) {
                                        PictureDesc pic = new PictureDesc();
                                        pic.setStatus(t.getPicturetypecode());
                                        pic.setDesccode(t.getDesccode());
                                        pic.setDescription(t.getDescription());
                                        pictureDescList.add(pictureDescList.size() - 1, pic);
                                        row = pic;
                                    }
                                    row.picture = t;
                                    rowSelected(pictureDescList.indexOf(row));
                                    adapter.notifyDataSetChanged();
                                    setResult();
                                }
                            }.progress(this, getText(R.string.save_progress_title))
                    );
            preToAddPicData = null;
        } else if (!init || !isPad) {
            row = null;
            loadData();
        }
    }

    private void loadData() {
        // With no connection, the screen shows a toast and closes instead of loading.
        if (AppApplication.instance().isConnected()) {
            // Adds the sentinel row once, only while the last entry is not already one.
            if (editable &&
                    (pictureDescList.size() < 1 || pictureDescList.get(pictureDescList.size() - 1).getDesccode() != NEW_PICTURE_DESC_CODE)) {
                PictureDesc desc = new PictureDesc();
                desc.setStatus(status_code);
                desc.setDesccode(NEW_PICTURE_DESC_CODE);
                desc.setDescription("拍摄其它图片");
                pictureDescList.add(desc);
            }
            Collections.sort(pictureDescList);//排序
            adapter.updateData(pictureDescList);
            // The first load selects row 0; later loads restore the adapter's selected position.
            if (!init) {
                rowSelected(0);
                init = true;
            } else {
                rowSelected(adapter.getSelectedPosition());
            }
        } else {
            Utils.showToast("用户未登录");
            onBackPressed();
        }
    }

    /**
     * Refreshes the pending result without finishing, so the caller gets the latest rows however
     * the screen is closed.
     */
    private void setResult() {
        Intent data = new Intent();
        data.putExtra("picDescList", pictureDescList);
        setResult(RESULT_OK, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu stays empty.
        return true;
    }
}
