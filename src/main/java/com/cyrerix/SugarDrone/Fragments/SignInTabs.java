/*
 * Builds a two-tab host, sign-in and register, whose tab fragments are managed by this fragment's
 * child fragment manager. Tab content goes into the right pane container in dual-pane layouts and
 * the left pane container otherwise. The register tab uses SignUpWebViewFragment when the device's
 * default host site is "DE" and SignUpFragment in every other case. Activity results received here
 * are passed on to the sign-in child so its Facebook login can finish.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

public class SignInTabs extends CBFragment {
    private FragmentTabHost mTabHost;

    public static SignInTabs newInstance() {
        return new SignInTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defaults to the left pane and switches to the right pane only when getIsDualPane() is
        // true.
        int fragment_id = R.id.left_pane_fragment_container;
        if (getIsDualPane()) {
            fragment_id = R.id.right_pane_fragment_container;
        }

        // Setup the tab host with the correct fragment manager and tab content id
        mTabHost = new FragmentTabHost(getSherlockActivity());
        mTabHost.setup(getSherlockActivity(), getChildFragmentManager(), fragment_id);

        // Setup the tab views.  These views should only be created once.
        final View signInTabView = createTabView(mTabHost.getContext(), getString(R.string.sign_in));
        final View registerTabView = createTabView(mTabHost.getContext(), getString(R.string.register));

        // Setup the tab specs to use the tab view as the content in each tab
        TabHost.TabSpec signInSpec = mTabHost.newTabSpec("signIn").setIndicator(signInTabView).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return signInTabView;
            }
        });
        TabHost.TabSpec registerSpec = mTabHost.newTabSpec("register").setIndicator(registerTabView).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return registerTabView;
            }
        });

        mTabHost.addTab(signInSpec, SignInFragment.class, null);
        // The stored host site must be non-null here, because equals is called on it directly.
        if ( AppPreferences.getDefaultHostSiteForDevice(getSherlockActivity()).equals("DE") ) {
            mTabHost.addTab(registerSpec, SignUpWebViewFragment.class, null);
        } else {
            mTabHost.addTab(registerSpec, SignUpFragment.class, null);
        }

        return mTabHost;
    }

    /**
     * Inflating with no parent yields a standalone view, which is then used as a tab indicator.
     */
    private static View createTabView(final Context context, final String text) {
        View v = LayoutInflater.from(context).inflate(R.layout.tab_host, null);
        TextView tv = (TextView) v.findViewById(R.id.tabsText);
        tv.setText(text);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Must pass activity results back to child
        SignInFragment signInFragment = (SignInFragment) getChildFragmentManager().findFragmentByTag("signIn");

        if (signInFragment != null) {
            signInFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Drops the host reference once its view is destroyed; onCreateView builds a new one next
        // time.
        mTabHost = null;
    }
}
