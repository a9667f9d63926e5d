/*
 * Shows the mljy_circle_list.html asset page through BaseFragment.
 */
package com.weldalia.maxlinkteacher.fragment;

public class FragmentClassCircle extends BaseFragment {

    public FragmentClassCircle() {
        url = "file:///android_asset/web/page/classCircle/mljy_circle_list.html";
    }
}
