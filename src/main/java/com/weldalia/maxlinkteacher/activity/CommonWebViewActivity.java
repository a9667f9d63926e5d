/*
 * Hosts one CommonWebFragment full-screen. The "url" and "type" extras of the starting Intent are
 * passed on as fragment arguments. The activity stays registered with ActivityStack from onCreate
 * until onDestroy.
 */
package com.weldalia.maxlinkteacher.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.weldalia.maxlinkteacher.R;
import com.weldalia.maxlinkteacher.common.ActivityStack;
import com.weldalia.maxlinkteacher.common.StatusBarUtil;
import com.weldalia.maxlinkteacher.fragment.CommonWebFragment;

/**
 * 单独显示一个网页的界面，参数url和type同CommonWebFragment
 */
public class CommonWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);

        // 加入Activity管理栈
        ActivityStack.getInstance().pushActivity(this);

        // 状态栏透明
        new StatusBarUtil(this).setStatusBarFullTransparent();

        // On recreation the FragmentManager restores the earlier fragment, so adding one only when
        // there is no saved state keeps exactly one fragment in the container.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putString("url", getIntent().getStringExtra("url"));
            bundle.putString("type", getIntent().getStringExtra("type"));
            CommonWebFragment commonWebFragment = new CommonWebFragment();
            commonWebFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, commonWebFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the shared stack so currentActivity and popAllActivity no
        // longer see it.
        ActivityStack.getInstance().popActivity(this);
        super.onDestroy();
    }
}
