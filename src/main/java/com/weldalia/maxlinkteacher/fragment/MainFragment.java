/*
 * Hosts the three main tabs (home, class circle, mine) in a NoScrollViewPager with swiping turned
 * off, so pages change only through the bottom buttons or clickBottomBtn. The order of
 * fragmentList fixes the page indexes 0 to 2 that onClick, clickBottomBtn, getFragment and the
 * page listener all rely on. The page listener records the selected page as currentFragment and,
 * on the mine page, reruns that page's JavaScript setup. reloadData fans a refresh out to all
 * three tabs.
 */
package com.weldalia.maxlinkteacher.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldalia.maxlinkteacher.R;
import com.weldalia.maxlinkteacher.common.LogUtil;
import com.weldalia.maxlinkteacher.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面，包含底部导航按钮
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    /**
     * Built from the runtime class, so subclasses log under their own tag.
     */
    protected String TAG = LogUtil.makeAppLogTag(this.getClass());

    protected Context mContext;

    NoScrollViewPager viewPager;
    private RelativeLayout mRLHome;    //底部按钮
    private ImageView mIVHome;
    private RelativeLayout mRLClassCircle;
    private ImageView mIVClassCircle;
    private RelativeLayout mRLMine;
    private ImageView mIVMine;

    private FragmentHome fragmentHome;        //首页
    private FragmentClassCircle fragmentClassCircle;  //班级圈
    private FragmentMine fragmentMine;        //我的

    private List<Fragment> fragmentList;

    private BaseFragment currentFragment;     //当前显示的fragment，由ViewPager选中状态决定

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        mContext = getActivity();

        initView(view);
        return view;
    }

    private void initView(View view) {
        viewPager = view.findViewById(R.id.viewPager);
        mRLHome = view.findViewById(R.id.rl_home);
        mRLClassCircle = view.findViewById(R.id.rl_class_circle);
        mRLMine = view.findViewById(R.id.rl_mine);

        mIVHome = view.findViewById(R.id.iv_home);
        mIVClassCircle = view.findViewById(R.id.iv_class_circle);
        mIVMine = view.findViewById(R.id.iv_mine);

        mRLHome.setOnClickListener(this);
        mRLClassCircle.setOnClickListener(this);
        mRLMine.setOnClickListener(this);

        initViewPager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        //初始化要显示的三个Fragment
        fragmentList = new ArrayList<>();
        // List order defines page indexes: 0 home, 1 class circle, 2 mine.
        fragmentHome = new FragmentHome();
        fragmentList.add(fragmentHome);
        fragmentClassCircle = new FragmentClassCircle();
        fragmentList.add(fragmentClassCircle);
        fragmentMine = new FragmentMine();
        fragmentList.add(fragmentMine);

        // Set up front so getCurrentFragment returns the home tab before any page change is
        // reported.
        currentFragment = fragmentHome;

        //设置ViewPager的内容
        viewPager.setNoScroll(true);
        // A limit of 4 with only three pages keeps every tab alive rather than recreating it when
        // off-screen.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getActivity().getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The adapter always returns the prebuilt instances, so the fragment fields stay
                // valid for reloadData and getFragment.
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d(TAG, "onPageScrolled:" + position);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected:" + position);
                // The cast requires every entry of fragmentList to be a BaseFragment.
                currentFragment = (BaseFragment) fragmentList.get(position);

                // Showing the mine page calls its initMinePage() JavaScript each time.
                if (position==2) {
                    fragmentMine.reloadData();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "onPageScrollStateChanged:" + state);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clears both selected icons first; the class-circle button sets no selected icon, so
        // choosing it leaves home and mine unselected.
        resetIcon();
        switch (v.getId()) {
            case R.id.rl_home:  //首页
                mIVHome.setImageResource(R.mipmap.icon_home_selected);
                // false switches pages without a scroll animation.
                viewPager.setCurrentItem(0, false);
                break;

            case R.id.rl_class_circle:  //班级圈
                viewPager.setCurrentItem(1, false);
                break;

            case R.id.rl_mine:  //我的
                mIVMine.setImageResource(R.mipmap.icon_mine_selected);
                viewPager.setCurrentItem(2, false);
                break;
        }
    }

    /** 重置底部按钮状态 */
    private void resetIcon() {
        mIVHome.setImageResource(R.mipmap.icon_home);
        mIVMine.setImageResource(R.mipmap.icon_mine);
    }

    /** 重新加载数据 */
    public void reloadData() {
        // Home reloads through its HTTP queries; the other two tabs use their inherited reload().
        fragmentHome.loadData();
        fragmentClassCircle.reload();
        fragmentMine.reload();
    }

    /**
     * Returns null for any index outside 0 to 2.
     */
    public Fragment getFragment(int index) {
        switch (index) {
            case 0:
                return fragmentHome;
            case 1:
                return fragmentClassCircle;
            case 2:
                return fragmentMine;
            default:
                return null;
        }
    }

    /** 点击特定位置的底部按钮 */
    public void clickBottomBtn(int index) {
        // Same logic as onClick but driven by index, e.g. from FragmentHome's "tabbar" grid items;
        // an index outside 0 to 2 resets the icons and keeps the page.
        resetIcon();
        switch (index) {
            case 0:  //首页
                mIVHome.setImageResource(R.mipmap.icon_home_selected);
                viewPager.setCurrentItem(0, false);
                break;

            case 1:
                viewPager.setCurrentItem(1, false);
                break;

            case 2:  //我的
                mIVMine.setImageResource(R.mipmap.icon_mine_selected);
                viewPager.setCurrentItem(2, false);
                break;
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
