package com.brinoto.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.brinoto.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StoreFragmentTest extends FrixTest {
    MainActivity activity;

    /** Opens the store section and returns the WebView of a tab. */
    WebView open(int tab) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.main_nav)).getMenu().performIdentifierAction(R.id.nav_store, 0);
        idle();
        ViewPager pager = activity.findViewById(R.id.main_pager);
        pager.setCurrentItem(tab);
        idle();
        // Each tab's WebView carries the id store.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.store);
    }

    String snackbar() {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void tabsLoadTheirStoreAndShowItWhenFinished() {
        // Tab 1 loads its own store without any page finishing.
        assertEquals("https://www.geekstore.example/home/tiendainternacional/", shadowOf(open(1)).getLastLoadedUrl());
        WebView web = open(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://www.geekstore.example/home/tiendanacional", url);
        // The page stays hidden until it finishes loading.
        assertEquals(View.INVISIBLE, web.getVisibility());
        // The client is called directly because no page really loads here.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, ((View) web.getParent()).findViewById(R.id.store_loading).getVisibility());
        assertNull(snackbar());
    }

    @Test
    public void offlineOrNotConnectedShowsMessageAndLoadsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Two offline cases: no active network at all, and a wifi network marked available but
        // DISCONNECTED.
        NetworkInfo[] cases = {null, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)};
        for (NetworkInfo info : cases) {
            shadowOf(cm).setActiveNetworkInfo(info);
            // A fresh activity each time, so the snackbar read belongs to this case.
            WebView web = open(0);
            assertNull(shadowOf(web).getLastLoadedUrl());
            assertEquals(View.INVISIBLE, web.getVisibility());
            assertEquals("No tienes conexion a internet", snackbar());
        }
    }
}
