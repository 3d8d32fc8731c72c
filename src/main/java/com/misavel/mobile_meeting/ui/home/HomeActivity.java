/*
 * Hosts four tab pages in a ViewPager under a RadioGroup tab bar and keeps the two in step:
 * checking a tab moves the pager, and a swipe that settles checks the matching tab. Tab index,
 * page index and fragment list order must agree: 0 join room, 1 recent rooms, 2 address book, 3
 * mine. From onCreate to onDestroy it also watches the online status, and on a kick-out it logs
 * out and returns to LoginActivity.
 */
package com.misavel.mobile_meeting.ui.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseActivity;
import com.misavel.mobile_meeting.nim.action.LoginAction;
import com.misavel.mobile_meeting.ui.fragment.AddrBookFragment;
import com.misavel.mobile_meeting.ui.fragment.JoinRoomFragment;
import com.misavel.mobile_meeting.ui.fragment.MineFragment;
import com.misavel.mobile_meeting.ui.fragment.RecentRoomFragment;
import com.misavel.mobile_meeting.ui.login.LoginActivity;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.ToastUtil;
import com.misavel.mobile_meeting.view.MyDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * MisaVel_Meeting_Android
 * 按钮导航条和界面
 */

public class HomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {

    private List<Fragment> fragmentList; //页面列表
    private ViewPager viewPager;
    /**
     * Indexed like fragmentList and filled in bindViews, so its length of four must match the
     * number of pages.
     */
    private RadioButton[] tabs;
    /**
     * Time in milliseconds of the last back press that only showed the hint; starting at 0 makes
     * the first press always just warn.
     */
    private long lastBackPressTime = 0;

    public HomeActivity() {
        tabs = new RadioButton[4];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        KLog.i("now time = " + new Date());
        // bindViews must run before initFragments, which uses viewPager. The first tab is checked
        // only after the adapter is set, so its onCheckedChanged moves a pager that already has
        // pages to page 0.
        bindViews();
        initFragments();
        tabs[0].setChecked(true);
        //注册在线状态监听器
        observeOnlineStatus(statusObserver, true);
    }

    @Override
    public void onBackPressed() {
        // Example: with lastBackPressTime at 10000, a press at 11500 gives 1500, which is not over
        // 2000, so the activity closes. A press at 12001 gives 2001, so it only shows the hint
        // again and restarts the two-second window.
        long now = System.currentTimeMillis();
        //两次按键间隔超过2秒时只提示
        if (now - lastBackPressTime > 2000) {
            ToastUtil.getInstance().showShort(HomeActivity.this, "再按一次退出程序");
            lastBackPressTime = now;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KLog.i("HomeActivity onDestroy");
        // Passing false with the same statusObserver instance pairs this call with the
        // registration in onCreate.
        observeOnlineStatus(statusObserver, false);
    }

    private void bindViews() {
        RadioGroup tabBar = findViewById(R.id.rg_tab_bar);
        tabBar.setOnCheckedChangeListener(this);
        tabs[0] = findViewById(R.id.rb_join_room);
        tabs[1] = findViewById(R.id.rb_recent_room);
        tabs[2] = findViewById(R.id.rb_address_book);
        tabs[3] = findViewById(R.id.rb_mine);
        viewPager = findViewById(R.id.home_view_page);
    }

    private void initFragments() {
        fragmentList = new ArrayList<>();
        JoinRoomFragment joinRoomFragment = new JoinRoomFragment();    //加入房间，开始组会
        RecentRoomFragment recentRoomFragment = new RecentRoomFragment();//最近组会的房间记录
        AddrBookFragment addrBookFragment = new AddrBookFragment();    //通讯录
        MineFragment mineFragment = new MineFragment();    //个人信息
        //添加到集合中
        fragmentList.add(joinRoomFragment);
        fragmentList.add(recentRoomFragment);
        fragmentList.add(addrBookFragment);
        fragmentList.add(mineFragment);

        //设置缓存的页面数量
        viewPager.setOffscreenPageLimit(4);
        //ViewPager设置页面改变监听器
        viewPager.addOnPageChangeListener(HomeActivity.this);
        //ViewPager设置适配器
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Hands out the instances created above; the adapter asks only when it holds no
                // fragment for that position.
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //空函数
    }

    @Override
    public void onPageSelected(int position) {
        //空函数
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The tab bar is updated only on SETTLING, when getCurrentItem already holds the page the
        // swipe is heading to; while dragging, the current item has not changed yet.
        if (state == ViewPager.SCROLL_STATE_SETTLING) {
            tabs[viewPager.getCurrentItem()].setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps each tab id to its page index, matching the order of tabs and fragmentList; an
        // unlisted id leaves the pager where it is.
        switch (checkedId) {
            case R.id.rb_address_book:
                viewPager.setCurrentItem(2);
                break;
            case R.id.rb_join_room:
                viewPager.setCurrentItem(0);
                break;
            case R.id.rb_mine:
                viewPager.setCurrentItem(3);
                break;
            case R.id.rb_recent_room:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    public void updateList() {
        KLog.i("updateList");
        // The pager's own page: after a recreate it is the restored fragment, not fragmentList's.
        ((AddrBookFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).refreshTeamList();
    }

    /**
     * As a field initializer it exists before onCreate registers it.
     */
    private Observer<StatusCode> statusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            KLog.i(statusCode == null ? "code = null" : "statusCode = " + statusCode);

            // Only a kick-out status acts; every other status, including null, is just logged.
            if (statusCode == StatusCode.KICKOUT) {//被踢
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick
                            (DialogInterface dialogInterface, int id) {
                        KLog.i("Logout");
                        LoginAction.getInstance().logout();
                        startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                        finish();
                    }
                };

                // Both buttons share one listener, so either choice logs out, opens LoginActivity
                // and finishes this activity.
                new MyDialog.Builder(HomeActivity.this).
                        setMessage("您的账号在其他地方登录\n当前手机已退出登录").
                        setPositiveButton(onClickListener).
                        setNegativeButton(onClickListener).
                        create().show();
            }
        }
    };

}
