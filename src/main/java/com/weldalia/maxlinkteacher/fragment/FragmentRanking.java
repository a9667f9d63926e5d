/*
 * Ranking tab whose only setup points the inherited url at a bundled asset page.
 */
package com.weldalia.maxlinkteacher.fragment;

/**
 * 排名
 */
public class FragmentRanking extends BaseFragment {

    public FragmentRanking() {
        url = "file:///android_asset/web/page/ranking/mljy_rank_list.html";
    }
}
