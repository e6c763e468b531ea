package com.brinoto.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.brinoto.activities.ArticleActivity;
import com.brinoto.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BlogTabsTest extends FrixTest {

    /** Opens a topic section's tab and checks its page, the reveal and a tapped link. */
    private void check(int section, int tab, Class<?> type, String topic, String page) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((NavigationView) activity.findViewById(R.id.main_nav)).getMenu().performIdentifierAction(section, 0);
        idle();
        ViewPager pager = activity.findViewById(R.id.main_pager);
        // The tab's fragment is created and starts loading only once the pager has moved and the
        // looper idles.
        pager.setCurrentItem(tab);
        idle();
        Fragment screen = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        assertEquals(type, screen.getClass());
        WebView web = screen.getView().findViewById(R.id.tab_webview);
        View loading = screen.getView().findViewById(R.id.tab_loading);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // No page is really loaded, so the finish callback is called by hand; it hides the loading
        // view at once.
        client.onPageFinished(web, page);
        assertEquals(View.GONE, loading.getVisibility());
        // The page stays hidden at 1000 ms and is visible by 2100 ms after finishing, so the
        // reveal is delayed within that window.
        idleFor(1000);
        assertTrue(web.getVisibility() != View.VISIBLE);
        idleFor(1100);
        assertEquals(View.VISIBLE, web.getVisibility());
        String link = page + "un-post/";
        // Returning true means the WebView does not follow the link. ArticleActivity opens it
        // instead, with the link as URL and the section's key as TOPIC.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getStringExtra("URL"));
        assertEquals(topic, started.getStringExtra("TOPIC"));
    }

    @Test
    public void newsOfComics() {
        check(R.id.nav_comics, 0, NewsFragment.class, "COMICS",
                "https://www.geekstore.example/home/blogeek/category/noticias/noticias-comic/");
    }

    @Test
    public void articlesOfVideogames() {
        check(R.id.nav_videogames, 1, ArticlesFragment.class, "VIDEOGAMES",
                "http://www.blog.example/home/blog/category/articulos/articulos-videojuegos/");
    }

    @Test
    public void videosOfSagas() {
        check(R.id.nav_sagas, 2, VideosFragment.class, "SAGAS",
                "http://www.blog-site.example/home/blogeek/category/videos/videos-sagas/");
    }
}
