/*
 * Shows a filterable, paged list of detection records with a navigation drawer, and starts new
 * detections or settings screens. onCreate wires the views and listeners. onServiceConnected fills
 * the type and status spinners from DictViewModel. showList sends the shared Condition to the
 * detect API and merges each page into AppService.detectrecordList. Both the list adapter and
 * RxBus events work on that same shared list, so each change only needs notifyDataSetChanged. The
 * condition, hasMore, mbusy and the inherited inited flag together decide when a query runs and
 * whether it replaces or extends the list.
 */
package com.qs.movementdetect.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.BaseService;
import com.qs.baseframe.apis.ApiObserver;
import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.Utils;
import com.qs.baseframe.utils.rxbus.MsgEvent;
import com.qs.baseframe.utils.rxbus.RxBus;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.AppService;
import com.qs.movementdetect.R;
import com.qs.movementdetect.camera.PlateActivity;
import com.qs.movementdetect.camera.VinActivity;
import com.qs.movementdetect.model.Condition;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.DetectRecordList;
import com.qs.movementdetect.model.DicFilterDetectStatus;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.model.UserInitInfo;
import com.qs.movementdetect.viewmodel.DictViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on the inherited toolbar, inited, init, registReceiver and onServiceConnected members of
 * BaseFormActivity.
 */
public class MainActivity extends BaseFormActivity {

    /**
     * Only passed to requestPermissions on pre-Android 11 devices; the grant result is not read in
     * this class.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 1000;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Blocks the scroll-triggered page load while true; onRequestEnd puts it back to false.
     */
    protected boolean mbusy = false;
    private ListView list;
    private CPMainAdapter adapter;
    private ImageView btn_search;
    private EditText et_plateNumber;
    private Spinner spSimpleDetectType;
    private Spinner spStatus;
    private ArrayAdapter<DicSimpleDetectType> adapterSimpleDetectType;
    private ArrayAdapter<DicFilterDetectStatus> adapterFilterDetectSatus;

    private DictViewModel mDictViewModel;

    Disposable subscribe;
    /**
     * Holds a 1-based index of the first visible row, so row 0 on screen stores 1.
     */
    int mfirstVisibleItem;

    /**
     * With touchTime, drives the press-back-twice exit: a press at 10000 ms stores touchTime, and
     * a second press at 11500 ms gives 1500 < 2000, so the activity finishes.
     */
    long waitTime = 2000;
    long touchTime = 0;
    /**
     * offset in this object is the paging cursor: 0 means start over, the current list size means
     * append the next page.
     */
    private Condition condition = new Condition();
    private View footerView = null;
    /**
     * Set from page.next after each query; gates the load-more check in the scroll listener.
     */
    private boolean hasMore = false;
    /**
     * Both dictionary lists back ArrayAdapters, so they are filled in place and must not be
     * reassigned.
     */
    private final List<DicSimpleDetectType> dicSimpleDetectType = new ArrayList<>();
    private final List<DicFilterDetectStatus> dicFilterDetectStatuses = new ArrayList<>();
    private DrawerLayout drawer;
    private TextView tvName, tvInfo,tvAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        // Inherited setup call; it must run before initDrawerview, which passes the toolbar to the
        // drawer toggle.
        init(true);

        initRxBus();
        // Replaces the field's initial instance; the listeners read the field when they fire, so
        // they all use this one.
        condition = new Condition();
        spSimpleDetectType = findViewById(R.id.sp_simple_detect_type);
        spStatus = findViewById(R.id.sp_status);
        et_plateNumber = findViewById(R.id.plate_number);
        mSwipeLayout = findViewById(R.id.swipeLayout);
        mSwipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189));
        list = findViewById(R.id.listview);
        btn_search = findViewById(R.id.btn_search);
        drawer = findViewById(R.id.drawer_layout);

        // Needs drawer already found, since the toggle and the close calls use it.
        initDrawerview();
        //储存权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //判断是否有访问所有文件权限，如果没有则跳转去打开
            if (!Environment.isExternalStorageManager()) {
                // On Android 11 and later, opens the all-files access settings page for this
                // package when that access is missing; the activity keeps running and does not
                // wait for the user's choice.
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 to 10, asks for write storage permission at runtime instead.
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_STORAGE_PERMISSION);
        }

        mDictViewModel = new ViewModelProvider(this).get(DictViewModel.class);
        // The adapter wraps the list held in AppService.detectrecordList, so any code that changes
        // that list only has to call notifyDataSetChanged.
        adapter = new CPMainAdapter(this, AppService.detectrecordList.getDerectrecordlist());
        list.setAdapter(adapter);

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts at offset 0; showList then clears the list because the first
                // page has an empty previous link.
                condition.offset = 0;
                showList();
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (hasMore) {
                    // Loads more only when more pages exist, the last row is visible, scrolling
                    // has stopped and no request is busy.
                    if (view.getLastVisiblePosition() == view.getCount() - 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !mbusy) {
                        try {
                            // Uses the number of loaded records as the next offset; with 20
                            // records loaded, the next request asks from offset 20.
                            condition.offset = AppService.detectrecordList.getDerectrecordlist().size();
                            showList();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mfirstVisibleItem = firstVisibleItem + 1;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the editor for the tapped record, passing its id and list position.
                DetectRecord detectRecord = (DetectRecord) adapter.getItem(position);
                Intent intent = new Intent(MainActivity.this, AddDetectActivity.class);
                intent.putExtra("detectid", detectRecord.id);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                condition.offset = 0;
                showList();
            }
        });

        spSimpleDetectType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                DicSimpleDetectType itemSelected = (DicSimpleDetectType) spSimpleDetectType.getSelectedItem();
                // A code below -100 makes the spinner refetch the type dictionary instead of
                // filtering the list.
                if (itemSelected.getCode() < -100) {
                    mDictViewModel.fetchSimpleDetectType();
                    return;
                }
                // Queries only when the type really changes, so the spinner firing again with the
                // same item does not reload the list.
                if (condition.simple_detecttype != itemSelected.getCode()) {
                    condition.simple_detecttype = itemSelected.getCode();
                    condition.offset = 0;
                    showList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Starts bound to an empty list; onServiceConnected fills it later.
        adapterSimpleDetectType = new ArrayAdapter<>(this,
                R.layout.spinner_dropdown_item_left, dicSimpleDetectType);
        spSimpleDetectType.setAdapter(adapterSimpleDetectType);

        //检测状态
        adapterFilterDetectSatus = new ArrayAdapter<>(this,
                R.layout.spinner_dropdown_item_left, dicFilterDetectStatuses);
        spStatus.setAdapter(adapterFilterDetectSatus);

        spStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                DicFilterDetectStatus itemSelected = (DicFilterDetectStatus) spStatus.getSelectedItem();
                if (itemSelected.getCode() < -100) {
                    mDictViewModel.fetchFilterDetectStatus();
                    return;
                }
                // Before the first successful load (inited false), any status selection queries
                // even if the code is unchanged; this covers the initial selection and selections
                // after logout.
                if (!inited || condition.status != itemSelected.getCode()) {
                    condition.status = itemSelected.getCode();
                    condition.offset = 0;
                    showList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Inherited helper that listens for the relogin broadcast action.
        registReceiver(IntentAction.BROAD_ACT_RELOGIN);

        //监听用户信息变化
        AppApplication.instance().observUserInfo().observe(this, new Observer<UserInitInfo>() {
            @Override
            public void onChanged(UserInitInfo userInitInfo) {
                updateDrawerInfo();
            }
        });
    }

    private void initDrawerview() {
        // Overrides onDrawerOpened so the header is refreshed on every open, not only when the
        // user info changes.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                updateDrawerInfo();
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Closes the drawer without animation, then sends the item through
                // onOptionsItemSelected so drawer and menu items share one switch and one login
                // check.
                drawer.closeDrawer(GravityCompat.START, false);
                return MainActivity.this.onOptionsItemSelected(item);
            }
        });

        // Header text views are taken from the first header view of the navigation view.
        View headerView = navigationView.getHeaderView(0);
        tvName = headerView.findViewById(R.id.tv_name);
        tvInfo = headerView.findViewById(R.id.tv_info);
        tvAccount = headerView.findViewById(R.id.tv_account);
    }

    private void updateDrawerInfo() {
        // With no user, only the title is reset; the header texts keep their last values.
        if (AppApplication.instance().userInitInfo() == null) {
            setTitle(R.string.app_name);
        } else {
            setTitle(AppApplication.instance().userInitInfo().company.shortname);
            tvName.setText(AppApplication.instance().userInitInfo().surname);
            tvInfo.setText(AppApplication.instance().userInitInfo().company.companyname);
            tvAccount.setText(AppApplication.instance().getUsername());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Blocks every menu and drawer item, logout included, while no user info is loaded.
        if (AppApplication.instance().userInitInfo() == null) {
            Utils.showToast("用户未登录");
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_add:
                // A new detection needs a current location from AppService first.
                if (AppService.sLocation == null) {
                    Utils.showToast("等待定位...");
                } else {
                    // Compares the current location with the configured point, passing longitude
                    // with gpsy and latitude with gpsx; if the distance exceeds
                    // AppApplication.GPS_OFFSET_MAX, the user is sent to settings instead.
                    if (Utils.shortDistance(AppService.sLocation.getLongitude(), AppService.sLocation.getLatitude(),
                            AppApplication.instance().userInitInfo().gpsy,
                            AppApplication.instance().userInitInfo().gpsx) > AppApplication.GPS_OFFSET_MAX) {
                        Utils.showToast("位置发生偏移，请重新配置检测地点");
                        startActivity(new Intent(this, ActivitySettings.class));
                    } else {
                        Intent intent;
                        // Above API 28 the plate camera screen opens; on API 28 and below the VIN
                        // camera screen opens.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                            intent = new Intent(MainActivity.this, PlateActivity.class);
                        else
                            intent = new Intent(MainActivity.this, VinActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.nav_password:
                Intent intent = new Intent(this, ChangePasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_setting:
                startActivity(new Intent(this, ActivitySettings.class));
                break;

            case R.id.nav_calibration:
                startActivity(new Intent(this, ActivityExhaustOpaqueCalibrate.class));
                break;

            case R.id.nav_clearzero:
                startActivity(new Intent(this, ActivityExhauseOpaqueClearZero.class));
                break;

            case R.id.nav_statistic:
                startActivity(new Intent(this, UIStatistic.class));
                break;

            case R.id.nav_logout:
                logout(true);
                break;

            default:
                // Unknown items, such as the toolbar toggle, fall back to the base handling.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void logout(boolean quitApp) {
        // Clearing inited makes the next status selection query again after login.
        inited = false;
        AppApplication.instance().updateUserInfo(null);
        stopService(BaseService.SERVICE_INTENT);
        //登出清除密码
        BaseApplication.instance().setPassword("");
        Intent intent = new Intent(IntentAction.ACT_PAGE_INIT);
        // The login screen receives relogin = !quitApp, so a logout without quitting is flagged as
        // a relogin.
        intent.putExtra("relogin", !quitApp);
        startActivityForResult(intent, IntentAction.REQUEST_CODE_LOGIN);
        // Goes through onBackPressed, so an open drawer is only closed, and otherwise the
        // double-press exit logic applies.
        if (quitApp) {
            onBackPressed();
        }
        setTitle(R.string.app_name);
    }

    @Override
    protected void onServiceConnected() {
        // Runs when the base class reports the service connection; a disconnected session forces a
        // logout without quitting.
        if (AppApplication.instance().isConnected()) {
            // Sends the user to settings and skips the dictionary loads while no simple detect
            // type is configured.
            if (AppApplication.instance().getConfig("PREF_SIMPLE_DETECT_TYPE", DicSimpleDetectType.class) == null) {
                Utils.showToast("请先配置抽检类型");
                startActivity(new Intent(this, ActivitySettings.class));
                return;
            }
            // Each dictionary is fetched only while its list is empty, so later reconnects do not
            // reload it.
            if (dicSimpleDetectType.isEmpty()) {
                mDictViewModel.fetchSimpleDetectType().observe(this, new Observer<List<DicSimpleDetectType>>() {
                    @Override
                    public void onChanged(List<DicSimpleDetectType> simpleDetectTypeList) {
                        if (simpleDetectTypeList != null && simpleDetectTypeList.size() >= 1) {
                            dicSimpleDetectType.clear();
                            // Adds a "全部" entry with code -1 in front of the list when the first
                            // fetched code is positive.
                            if (simpleDetectTypeList.get(0).getCode() > 0) {
                                dicSimpleDetectType.add(0, new DicSimpleDetectType(-1, "全部"));
                            }
                            dicSimpleDetectType.addAll(simpleDetectTypeList);
                            adapterSimpleDetectType.notifyDataSetChanged();
                        }
                    }
                });
            }
            //检测状态
            if (dicFilterDetectStatuses.isEmpty()) {
                mDictViewModel.fetchFilterDetectStatus().observe(this, new Observer<List<DicFilterDetectStatus>>() {
                    @Override
                    public void onChanged(List<DicFilterDetectStatus> data) {
                        if (data != null && data.size() >= 1) {
                            dicFilterDetectStatuses.clear();
                            dicFilterDetectStatuses.addAll(data);
                            // Gives the list adapter the status dictionary as well, for showing
                            // record statuses.
                            adapter.setDetectStautus(dicFilterDetectStatuses);

                            adapterFilterDetectSatus.notifyDataSetChanged();
                            // Finds the entry equal to a status built with code 200, relying on
                            // DicFilterDetectStatus.equals; index 0 is already the default
                            // selection, so only a later index is selected.
                            int index = dicFilterDetectStatuses.indexOf(new DicFilterDetectStatus(200, ""));
                            if (index > 0) {
                                spStatus.setSelection(index);
                            }
                        }
                    }
                });
            }
        } else {
            Utils.showToast("用户未登录");
            logout(false);
        }
    }

    //注册任务响应，处理数据更新
    private void initRxBus() {
        // Subscription kept in subscribe so onDestroy can dispose it; events are handled on the
        // main thread.
        subscribe = RxBus.getInstance().register(MsgEvent.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<MsgEvent>() {
                    @Override
                    public void accept(MsgEvent msgEvent) throws Exception {
                        // Only events with request 101 carry a DetectRecord; type 101 puts it at
                        // the top of the list, and any other type updates the matching record in
                        // place.
                        if (msgEvent.getRequest() == 101) {
                            DetectRecord detectRecord = (DetectRecord) msgEvent.getData();
                            if (msgEvent.getType() == 101)
                                AppService.detectrecordList.addfirst(detectRecord);
                            else
                                AppService.detectrecordList.update(detectRecord);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    //发送查询请求
    private void showList() {
        // The plate filter is read from the text field on every query, so typed text applies even
        // without pressing search.
        condition.platenumber = et_plateNumber.getText().toString();
        AppApplication.instance().apiDetect().getDetectRecords(condition.map())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<DetectRecordList>() {
                    @Override
                    public void onSuccess(DetectRecordList page) {
                        // Marks that a query has succeeded, which turns on the unchanged-code
                        // check in the status listener.
                        inited = true;
                        hasMore = !TextUtils.isEmpty(page.next);
                        if (!hasMore) {
                            list.removeFooterView(footerView);
                        }
                        // An empty previous link means this is the first page, so the old records
                        // are cleared before the new ones are added.
                        if (TextUtils.isEmpty(page.previous)) {
                            AppService.detectrecordList.clear();
                        }
                        AppService.detectrecordList.addAll(page.results);

                        adapter.notifyDataSetChanged();
                        mSwipeLayout.setRefreshing(false);
                    }

                    @Override
                    public void onRequestEnd() {
                        super.onRequestEnd();
                        // Also clears the busy flag so the scroll listener can load more again.
                        mSwipeLayout.setRefreshing(false);
                        mbusy = false;
                    }
                }.progress(this, getText(R.string.loading)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen queries again with the condition as it stands, including its
        // current offset and filters.
        showList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops RxBus delivery to this destroyed activity.
        if (subscribe != null) subscribe.dispose();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it count toward the
        // exit.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - touchTime) >= waitTime) {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                touchTime = currentTime;
            } else {
                finish();
            }
        }
    }
}
