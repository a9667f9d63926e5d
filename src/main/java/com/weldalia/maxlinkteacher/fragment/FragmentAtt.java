/*
 * Shows the att_class.html page from the app's web assets through BaseFragment.
 */
package com.weldalia.maxlinkteacher.fragment;

public class FragmentAtt extends BaseFragment {

    public FragmentAtt() {
        url = "file:///android_asset/web/page/att/att_class.html";
    }
}
