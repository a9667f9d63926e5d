package com.previewlibrary;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.previewlibrary.enitity.ThumbViewInfo;

import java.util.ArrayList;

/**
 * Stand-in for the picture preview library's activity: pages through the pictures (shown through
 * ZoomMediaLoader's loader) from the given index, with "n / total" above them. Its views are added
 * into the root of the layout from setContentLayout.
 */
public class GPreviewActivity extends AppCompatActivity {
    private ArrayList<ThumbViewInfo> infos;
    private TextView indicator;

    /** The layout whose root (a ViewGroup) takes the pager; 0 for a plain FrameLayout. */
    public int setContentLayout() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = setContentLayout();
        if (layout == 0) {
            setContentView(new FrameLayout(this));
        } else {
            setContentView(layout);
        }
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        infos = getIntent().getParcelableArrayListExtra(GPreviewBuilder.EXTRA_DATA);
        if (infos == null) {
            infos = new ArrayList<>();
        }
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PicturePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        indicator = new TextView(this);
        indicator.setTextColor(Color.WHITE);
        indicator.setTextSize(16);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = (int) (40 * getResources().getDisplayMetrics().density);
        root.addView(indicator, params);

        int index = getIntent().getIntExtra(GPreviewBuilder.EXTRA_INDEX, 0);
        pager.setCurrentItem(index, false);
        showIndicator(pager.getCurrentItem());
    }

    private void showIndicator(int position) {
        indicator.setText((position + 1) + " / " + infos.size());
    }

    private class PicturePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A plain ImageView with FIT_CENTER, so there is no pinch zoom and no opening
            // animation from the thumbnail bounds, both of which the library's preview offers.
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ZoomMediaLoader.getInstance().getLoader().displayImage(container.getContext(), infos.get(position).getUrl(), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
