/*
 * Builds the home tab: on creation it reads the user id and role from shared preferences, wires up
 * the views, and calls loadData, which fires three independent HTTP requests whose callbacks fill
 * the banner, the vertical notice marquee and the grid of action buttons. Pull-to-refresh and
 * MainFragment.reloadData both re-run loadData. Each banner picture is also loaded as a bitmap,
 * blurred and kept by position in bannerBackBitmapMap, so the banner's page listener can swap a
 * blurred copy into the background image. Taps on the kindergarten row, a notice or a grid item
 * build a page path carrying userId, kindergartenId and role and push a CommonWebFragment through
 * MainActivity; grid items of type "tabbar" switch the bottom tab instead.
 */
package com.weldalia.maxlinkteacher.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.weldalia.maxlinkteacher.R;
import com.weldalia.maxlinkteacher.activity.MainActivity;
import com.weldalia.maxlinkteacher.common.HomeBannerImageLoader;
import com.weldalia.maxlinkteacher.common.ImageFilter;
import com.weldalia.maxlinkteacher.common.LogUtil;
import com.weldalia.maxlinkteacher.common.SpUtil;
import com.weldalia.maxlinkteacher.common.StringUtils;
import com.weldalia.maxlinkteacher.common.http.CallBackUtil;
import com.weldalia.maxlinkteacher.common.http.OkhttpUtil;
import com.weldalia.maxlinkteacher.widget.VerticalMarqueeView;
import com.scwang.smartrefresh.header.BezierCircleHeader;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class FragmentHome extends BaseFragment {
    private static final String TAG = LogUtil.makeAppLogTag(FragmentHome.class);

    private RefreshLayout mRefreshLayout;

    private LinearLayout mLLKindergarten;
    private TextView mTVKindergarten;
    private ImageView mIVBackground;
    private Banner mBanner;
    private VerticalMarqueeView mNoticeView;
    /**
     * Rebuilt on every successful notice response: one inflated row per notice, tagged with the
     * notice id that the marquee click handler reads back.
     */
    private List<View> noticeViews = new ArrayList<>();
    private GridView gridView;
    /**
     * One map per grid action with keys icon (full URL), name and href; it backs the
     * SimpleAdapter, so list index equals grid position in the click handler.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    private SimpleAdapter adapter;
    /**
     * Banner position to blurred bitmap, filled asynchronously by getBitmap; a page can be shown
     * before its entry exists, and a reload overwrites entries by position.
     */
    private Map<Integer, Bitmap> bannerBackBitmapMap;

    private Context mContext;
    /**
     * Banner picture URLs handed to the Banner in startBanner; cleared and refilled on each
     * successful banner response.
     */
    List<String> images = new ArrayList<>();

    /**
     * Read once in onCreateView and reused by the requests and click handlers.
     */
    String userId = null;
    String role = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        mContext = getActivity();
        // Read before initView because initView hides the kindergarten row based on role.
        userId = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"),
                "userid");
        role = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"),
                "USERINFO_ROLE");

        bannerBackBitmapMap = new HashMap<>(16);

        initView(view);
        loadData();

        // The cast requires the layout's background image to be a BitmapDrawable; its bitmap is
        // passed once through ImageFilter.blurBitmap with 20f and the result replaces the image
        // until a banner page supplies its own blurred bitmap.
        BitmapDrawable bd = (BitmapDrawable) mIVBackground.getDrawable();
        Bitmap bitmap = bd.getBitmap();
        Bitmap blurBitmap = ImageFilter.blurBitmap(mContext, bitmap, 20f);
        mIVBackground.setImageBitmap(blurBitmap);

        return view;
    }

    /** 加载数据 */
    public void loadData() {
        // Can be called repeatedly; names longer than five characters are cut, e.g. "Sunflower
        // Garden" becomes "Sunfl...", while a five-character name is shown unchanged and an empty
        // name leaves the previous text.
        String kindergartenName = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"),
                "USERINFO_KINDERGARTEN_NAME");
        if (!StringUtils.isEmpty(kindergartenName)) {
            String tmp = kindergartenName;
            if (kindergartenName.length() > 5) {
                tmp = kindergartenName.substring(0, 5) + "...";
            }
            mTVKindergarten.setText(tmp);
        }

        // The three requests run without any ordering; the banner and notice callbacks each end
        // the refresh indicator, so whichever answers first decides the reported outcome.
        queryBanner();
        queryNotice();
        queryActions();
    }

    private void initView(View view) {
        mLLKindergarten = view.findViewById(R.id.ll_kindergarten);
        mLLKindergarten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonWebFragment commonWebFragment = new CommonWebFragment();

                Bundle bundle = new Bundle();

                // Read on every click, so the link uses the currently stored kindergarten id.
                String kindergartenId = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"),
                        "USERINFO_KINDERGARTENID");
                String role = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"),
                        "USERINFO_ROLE");
                // Relative page path; the "local" type is passed to CommonWebFragment together
                // with the path.
                String linkUrl = "page/home/mljy_city.html?userId=" + userId + "&kindergartenId=" + kindergartenId + "&role=" + role;
                bundle.putString("url", linkUrl);
                bundle.putString("type", "local");
                commonWebFragment.setArguments(bundle);

                ((MainActivity)mContext).addCommonFragment(commonWebFragment);
            }
        });
        mTVKindergarten = view.findViewById(R.id.tv_kindergarten);

        // 只有角色为3时才显示所在城市
        if (StringUtils.isEmpty(role) || !"3".equals(role)) {
            mLLKindergarten.setVisibility(View.GONE);
        }

        mIVBackground = view.findViewById(R.id.iv_background);
        mBanner = view.findViewById(R.id.banner);
        mNoticeView = view.findViewById(R.id.vmv_notice);
        mNoticeView.setOnItemClickListener(new VerticalMarqueeView.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The tag was set to the notice id when the row was inflated in queryNotice.
                String id = view.getTag().toString();
                CommonWebFragment commonWebFragment = new CommonWebFragment();

                Bundle bundle = new Bundle();

                String kindergartenId = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"),
                        "USERINFO_KINDERGARTENID");
                String role = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"),
                        "USERINFO_ROLE");
                String linkUrl = "page/home/notice/mljy_notice_detail.html?userId=" + userId + "&kindergartenId=" + kindergartenId + "&role=" + role + "&id=" + id;
                bundle.putString("url", linkUrl);
                bundle.putString("type", "local");
                commonWebFragment.setArguments(bundle);

                ((MainActivity)mContext).addCommonFragment(commonWebFragment);
            }
        });
        gridView = view.findViewById(R.id.gv_btns);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match dataList because the adapter is built directly on this list.
                Map<String, Object> item = dataList.get(position);

                if (!item.containsKey("href")) {
                    return;
                }

                String href = (String) item.get("href");
                if (StringUtils.isEmpty(href)) {
                    return;
                }

                // href is read as "type,path", only the first two comma-separated fields are used;
                // e.g. "tabbar,2" calls clickBottomBtn(2), while "local,page/a.html" opens
                // "page/a.html?userId=..&kindergartenId=..&role=.." with type "local".
                String[] tmpArr = href.split(",");
                String targetType = tmpArr[0];
                String targetPath = tmpArr[1];

                // The path is parsed as a tab index for MainFragment.clickBottomBtn, which
                // switches pages for 0 to 2 and only resets the icons otherwise.
                if ("tabbar".equals(targetType)) {
                    ((MainActivity)mContext).getMainFragment().clickBottomBtn(Integer.parseInt(targetPath));
                } else {
                    String kindergartenId = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"),
                            "USERINFO_KINDERGARTENID");
                    String linkUrl = targetPath + "?userId=" + userId + "&kindergartenId=" + kindergartenId + "&role=" + role;

                    CommonWebFragment commonWebFragment = new CommonWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", linkUrl);
                    bundle.putString("type", targetType);

                    commonWebFragment.setArguments(bundle);
                    ((MainActivity)mContext).addCommonFragment(commonWebFragment);
                }
            }
        });

        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        // Only pull-down refresh is offered; there is no paging of further items.
        mRefreshLayout.setEnableLoadMore(false);
        mRefreshLayout.setRefreshHeader(new BezierCircleHeader(mContext));
        mRefreshLayout.setPrimaryColorsId(R.color.themeColor);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                // The indicator started here is closed by finishRefresh in the banner and notice
                // callbacks.
                loadData();
            }
        });
        mRefreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int extendHeight) {
                super.onHeaderMoving(header, isDragging, percent, offset, headerHeight, extendHeight);
            }
        });
    }

    /** 初始化轮播图 */
    private void startBanner() {
        // Called after every successful banner response, so loader, listeners and images are set
        // again each time; start must stay last.
        mBanner.setImageLoader(new HomeBannerImageLoader());

        mBanner.isAutoPlay(true);
        // Six seconds between automatic page changes.
        mBanner.setDelayTime(6000);

        mBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
            }
        });
        mBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Looks up the position the Banner reports; if that page's blurred bitmap has not
                // arrived yet, the background is left as it was.
                Bitmap bitmap = bannerBackBitmapMap.get(position);
                if (bitmap==null) {
                    return;
                }

                mIVBackground.setImageBitmap(bitmap);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mBanner.setImages(images);
        //banner设置方法全部调用完毕时最后调用
        mBanner.start();
    }

    /** 查询轮播图数据 */
    private void queryBanner() {
        String url = "http://www.school-portal.example/app/queryPics.action";

        Map<String, String> requestParams = new HashMap<>(2);
        requestParams.put("type", "2");
        requestParams.put("from", "1");

        OkhttpUtil.okHttpGet(url, requestParams, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Network failure closes the refresh indicator as failed.
                mRefreshLayout.finishRefresh(false);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String resCode = obj.getString("resCode");

                    // Only resCode "1" is treated as success; any other value closes the refresh
                    // as failed without touching the banner.
                    if ("1".equals(resCode)) {
                        mRefreshLayout.finishRefresh(true);

                        JSONArray rows = obj.getJSONArray("rows");

                        images.clear();
                        for (int i=0; i< rows.length(); i++) {
                            // Backslashes in the returned path become forward slashes, e.g.
                            // "upload\pic.jpg" becomes "upload/pic.jpg", before the server root is
                            // prefixed.
                            String src = rows.getString(i).replaceAll("\\\\", "/");
                            String url = "http://www.school-portal.example/" + src;
                            images.add(url);

                            // Passing the loop index keeps each blurred bitmap aligned with banner
                            // page i.
                            getBitmap(i, url);
                        }
                        startBanner();
                    } else {
                        mRefreshLayout.finishRefresh(false);
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key lands here and ends the refresh as failed.
                    e.printStackTrace();
                    mRefreshLayout.finishRefresh(false);
                }
            }
        });
    }

    /** 查询公告数据 */
    private void queryNotice() {
        String kindergartenId = SpUtil.getString(SpUtil.getSharePerference(mContext, "maxlink_teahcer_userinfo"),
                "USERINFO_KINDERGARTENID");
        String url = "http://www.school-portal.example/app/notice/showlist.action";

        Map<String, String> requestParams = new HashMap<>(2);
        // Asks for the first page of notices with five rows per page, filtered by user and
        // kindergarten.
        requestParams.put("userId", userId);
        requestParams.put("kindergartenId", kindergartenId);
        requestParams.put("appType", "teacher");
        requestParams.put("page", "1");
        requestParams.put("rows", "5");

        OkhttpUtil.okHttpPost(url, requestParams, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                mRefreshLayout.finishRefresh(false);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String resCode = obj.getString("resCode");

                    if ("1".equals(resCode)) {
                        mRefreshLayout.finishRefresh(true);

                        JSONArray rows = obj.getJSONArray("rows");
                        noticeViews.clear();
                        for (int i=0; i< rows.length(); i++) {
                            JSONObject object = rows.getJSONObject(i);
                            String id = object.getString("id");
                            String title = object.getString("title");
                            String introduction = object.getString("introduction");

                            // Inflated without a parent; the marquee receives the finished rows
                            // through setViews.
                            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.view_home_notice, null);
                            TextView tv1 = linearLayout.findViewById(R.id.tv1);
                            TextView tv2 = linearLayout.findViewById(R.id.tv2);
                            tv1.setText(title);
                            tv2.setText(introduction);
                            linearLayout.setTag(id);

                            noticeViews.add(linearLayout);
                        }

                        // Each successful response replaces the marquee's rows with the new list.
                        mNoticeView.setViews(noticeViews);
                    } else {
                        mRefreshLayout.finishRefresh(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mRefreshLayout.finishRefresh(false);
                }
            }
        });
    }

    /**
     * Loads the grid actions; unlike the other two queries it never closes the refresh indicator,
     * and a failure leaves the grid unchanged.
     */
    private void queryActions() {
        String url = "http://www.school-portal.example/app/teacher/queryAppHomeActions.action";

        Map<String, String> requestParams = new HashMap<>(2);
        requestParams.put("userId", userId);

        OkhttpUtil.okHttpPost(url, requestParams, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String resCode = obj.getString("resCode");

                    if ("1".equals(resCode)) {
                        JSONArray data = obj.getJSONArray("data");
                        dataList.clear();
                        for (int i=0; i< data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            String icon = object.getString("icon");
                            String name = object.getString("name");
                            String href = object.getString("href");

                            // The icon path is stored as a full URL so the view binder can pass it
                            // straight to Glide.
                            Map<String, Object> tmp = new HashMap<>(2);
                            tmp.put("icon", "http://www.school-portal.example/" + icon);
                            tmp.put("name", name);
                            tmp.put("href", href);
                            dataList.add(tmp);
                        }

                        // Maps icon to the image view and name to the text view of each grid cell;
                        // href stays in the map for the click handler only.
                        String[] from = {"icon", "name"};
                        adapter = new SimpleAdapter(mContext, dataList, R.layout.view_home_grade, from,
                                new int[]{R.id.iv_icon, R.id.tv_text});

                        // Image views are filled by Glide with a placeholder and cross-fade;
                        // returning false for other views lets SimpleAdapter set the text itself.
                        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                            @Override
                            public boolean setViewValue(View view, Object data, String textRepresentation) {
                                if (view instanceof ImageView) {
                                    ImageView image = (ImageView) view;
                                    String url = (String) data;
                                    Glide.with(mContext)
                                            .load(url)
                                            .placeholder(R.mipmap.home_icon_default)
                                            .crossFade()
                                            .into(image);
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });

                        // A new adapter is built on every successful response and set on the grid.
                        gridView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the banner picture as a bitmap, blurs it with 20f and stores it under its banner
     * position; the callback can arrive after the banner has already started.
     */
    private void getBitmap(final Integer position, String bannerUrl) {
        Glide.with(mContext)
                .load(bannerUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Bitmap blurBitmap = ImageFilter.blurBitmap(mContext, resource, 20f);
                        bannerBackBitmapMap.put(position, blurBitmap);
                    }
                });
    }

    @Override
    public void onStart() {
        // Auto-play runs only between onStart and onStop, so the banner does not keep cycling
        // while the fragment is stopped.
        super.onStart();
        //开始轮播
        mBanner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        //结束轮播
        mBanner.stopAutoPlay();
    }
}
