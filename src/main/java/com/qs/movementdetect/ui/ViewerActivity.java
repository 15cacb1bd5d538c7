/*
 * Pager over the photos of one record. onCreate keeps only the items of picDescList that have a
 * picture URL, pages through that subset and titles each page with its description. deletePicture
 * removes a photo on the server, clears it from its item and from the pager, and closes the screen
 * when no photos are left. photoPath prefers a local copy of a photo over the server one.
 */
package com.qs.movementdetect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qs.baseframe.apis.ApiObserver;
import com.qs.baseframe.ui.BaseActivity;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.model.PictureDesc;
import com.qs.movementdetect.widget.PhotoViewPager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

/**
 * 照片浏览：逐张查看已拍照片，可编辑时可删除，返回更新后的picDescList
 */
public class ViewerActivity extends BaseActivity {

    /**
     * The record id, used for the server delete and as the folder name of the local copies.
     */
    private int rrid;
    private ArrayList<PictureDesc> picDescList;
    /**
     * Holds the same objects as picDescList, so clearing picture here also clears it in
     * picDescList. Pager positions are positions in this list, not in picDescList.
     */
    private final ArrayList<PictureDesc> photos = new ArrayList<>();
    private PhotoViewPager viewPager;
    private PagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        init();

        rrid = getIntent().getIntExtra("rrid", 0);
        picDescList = (ArrayList<PictureDesc>) getIntent().getSerializableExtra("picDescList");
        for (PictureDesc desc : picDescList) {
            if (desc.picture != null && desc.picture.getPictureurl() != null && !desc.picture.getPictureurl().isEmpty())
                photos.add(desc);
        }

        viewPager = findViewById(R.id.vp_photo);
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView iv = new ImageView(ViewerActivity.this);
                loadImageToView(iv, photoPath(photos.get(position).picture));
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // POSITION_NONE makes notifyDataSetChanged rebuild every page, so a deleted
                // photo's page goes away instead of staying at its old position.
                return POSITION_NONE;
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });
        // The index extra is a position in the filtered photos list.
        viewPager.setCurrentItem(getIntent().getIntExtra("index", 0));
        updateTitle();

        View btnDelete = findViewById(R.id.btn_delete);
        btnDelete.setVisibility(getIntent().getBooleanExtra("editable", false) ? View.VISIBLE : View.GONE);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePicture(viewPager.getCurrentItem());
            }
        });
        // The result is set up front, so leaving by the back button also returns RESULT_OK with
        // picDescList.
        setResult(RESULT_OK, new Intent().putExtra("picDescList", picDescList));
    }

    private void updateTitle() {
        // Guards the empty list, where the current item 0 has no photo.
        if (viewPager.getCurrentItem() < photos.size())
            setTitle(photos.get(viewPager.getCurrentItem()).getDescription());
    }

    /**
     * 本地有同名照片时显示本地文件，否则显示服务器上的照片
     */
    private String photoPath(Picture picture) {
        String url = picture.getPictureurl();
        // For example, rrid 5 and the URL "pics/a.jpg" look for tmpPic + "5/a.jpg". A URL
        // containing "http" is used as it is, and anything else is prefixed with imgUrl.
        File local = new File(AppApplication.tmpPic + rrid + File.separator + new File(url).getName());
        if (local.exists()) return local.getPath();
        return url.contains("http") ? url : AppApplication.imgUrl + url;
    }

    private void deletePicture(final int position) {
        if (position >= photos.size()) return;
        final PictureDesc desc = photos.get(position);
        // The delete's completion becomes a Single of desc, so the observer gets the deleted item
        // back on success.
        AppApplication.instance().apiDetect().deletePicture(rrid, desc.picture.getPictureid())
                .toSingleDefault(desc).toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<PictureDesc>() {
                    @Override
                    public void onSuccess(PictureDesc deleted) {
                        deleted.picture = null;
                        // The captured position is removed before notifying, which keeps the pager
                        // and the list in step. The last deletion finishes the screen with the
                        // result set in onCreate.
                        photos.remove(position);
                        adapter.notifyDataSetChanged();
                        if (photos.isEmpty()) finish();
                        else updateTitle();
                    }
                }.progress(this, getText(R.string.loading)));
    }
}
