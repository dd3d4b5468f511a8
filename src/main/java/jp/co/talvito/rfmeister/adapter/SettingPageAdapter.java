/*
 * Supplies the settings screens to a view pager as pages, building all twelve fragments once in
 * the constructor and returning them by position. The order of the adds in initFragmentList fixes
 * the page order. instantiateItem shows a page's fragment and destroyItem only hides it, so the
 * pager never destroys off-screen pages. Each fragment stays attached through the FragmentManager
 * passed in, and only its visibility changes.
 */
package jp.co.talvito.rfmeister.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import jp.co.talvito.rfmeister.SettingArrivalFragment;
import jp.co.talvito.rfmeister.SettingBusinessValidFragment;
import jp.co.talvito.rfmeister.SettingHandyFragment;
import jp.co.talvito.rfmeister.SettingInventoryFragment;
import jp.co.talvito.rfmeister.SettingInventoryFragment2;
import jp.co.talvito.rfmeister.SettingLogManagementFragment;
import jp.co.talvito.rfmeister.SettingReadModeFragment;
import jp.co.talvito.rfmeister.SettingSearchFragment;
import jp.co.talvito.rfmeister.SettingServerFragment;
import jp.co.talvito.rfmeister.SettingShippingFragment;
import jp.co.talvito.rfmeister.SettingTerminalFragment;
import jp.co.talvito.rfmeister.SettingWritingWorkFragment;

public class SettingPageAdapter extends FragmentPagerAdapter {
    /**
     * The adapter keeps the same manager the superclass uses, so the show and hide transactions
     * act on the fragments the pager added.
     */
    private final FragmentManager mFragmentManager;
    /**
     * Holds the fragments in page order: position n is the n-th fragment added in
     * initFragmentList. getItem and getCount both read from this list.
     */
    private final ArrayList<Fragment> mFragmentList;

    public SettingPageAdapter(FragmentManager fm) {
        super(fm);

        mFragmentManager = fm;
        mFragmentList = new ArrayList<>();
        // The list has to be filled before the pager first asks getCount; otherwise the pager
        // would see zero pages.
        initFragmentList();
    }

    /**
     * The order of these adds is the page order. Inserting a fragment here shifts every later
     * position by one.
     */
    private void initFragmentList() {
        Fragment fragment;
        //ターミナル
        fragment = new SettingTerminalFragment();
        mFragmentList.add(fragment);

        //サーバー
        fragment = new SettingServerFragment();
        mFragmentList.add(fragment);

        //ハンディ
        fragment = new SettingHandyFragment();
        mFragmentList.add(fragment);

        //指定棚卸
        fragment = new SettingInventoryFragment();
        mFragmentList.add(fragment);

        //フリー棚卸
        fragment = new SettingInventoryFragment2();
        mFragmentList.add(fragment);

        //入荷
        fragment = new SettingArrivalFragment();
        mFragmentList.add(fragment);

        //配送
        fragment = new SettingShippingFragment();
        mFragmentList.add(fragment);

        //書込作業
        fragment = new SettingWritingWorkFragment();
        mFragmentList.add(fragment);

        //検索
        fragment = new SettingSearchFragment();
        mFragmentList.add(fragment);

        //ログ管理
        fragment = new SettingLogManagementFragment();
        mFragmentList.add(fragment);

        //バーコード読み取りモード
        fragment = new SettingReadModeFragment();
        mFragmentList.add(fragment);

        //設定 ＞ 業務の有効化・無効化
        fragment = new SettingBusinessValidFragment();
        mFragmentList.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance that was built up front rather than a new one. The superclass asks
        // for it only when no fragment is registered yet for that page.
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Fragmentは常に生きているが表示状態だけ切り替わるようにする
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The superclass may hand back a fragment that destroyItem hid earlier, so showing it here
        // makes it visible again.
        mFragmentManager.beginTransaction().show(fragment).commit();
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Fragmentは常に生きているが表示状態だけ切り替わるようにする
        Fragment fragment = mFragmentList.get(position);
        // super.destroyItem is never called, so the fragment is not detached. It is only hidden
        // and keeps its view and state.
        mFragmentManager.beginTransaction().hide(fragment).commit();
    }

}
