/*
 * Shows one news category of a blog inside a WebView and sends every link the reader follows to
 * ArticleActivity instead of navigating in place. newInstance stores the category key under the
 * BLOG argument. onCreateView maps that key to a category page, sets caching and rendering
 * options, and starts the load. When a page finishes, injected JavaScript hides parts of the
 * site's layout, the spinner goes away, and the WebView is made visible about two seconds later.
 */
package com.brinoto.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brinoto.R;
import com.brinoto.activities.ArticleActivity;

public class NewsFragment extends Fragment {

    /**
     * urlToLoad holds the category page chosen from blogType; blogType is also forwarded as TOPIC
     * to every article opened from here.
     */
    private String blogType, urlToLoad;
    private WebView webView;
    private ProgressBar loading;


    /**
     * The key passed in should be ANIME, VIDEOGAMES, SAGAS or COMICS, the only values onCreateView
     * turns into a URL.
     */
    public static NewsFragment newInstance(String blogtype) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putString("BLOG", blogtype);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tab, container, false);

        blogType = getArguments().getString("BLOG");
        webView = rootView.findViewById(R.id.tab_webview);
        loading = rootView.findViewById(R.id.tab_loading);

        // There is no default branch, so any other key leaves urlToLoad without a value from this
        // switch.
        switch (blogType) {
            case "ANIME":
                urlToLoad = "https://www.geekstore.example/home/blogeek/category/noticias/noticias-anime-manga/";
                break;
            case "VIDEOGAMES":
                urlToLoad = "https://www.geekstore.example/home/blogeek/category/noticias/noticias-videojuegos/";
                break;
            case "SAGAS":
                urlToLoad = "https://www.geekstore.example/home/blogeek/category/noticias/sagas/";
                break;
            case "COMICS":
                urlToLoad = "https://www.geekstore.example/home/blogeek/category/noticias/noticias-comic/";
                break;
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getActivity().getCacheDir().getPath());
        // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, and uses the
        // network only when nothing is cached, so a category page can keep showing older items.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Hardware layers are used from KitKat (API 19) up; older versions render in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Each statement hides only the first element carrying that class; if a class is
                // absent, indexing [0] yields undefined and the script stops at that statement,
                // leaving the later elements visible.
                webView.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('td-header-menu-wrap-full')[0].style.display='none';" +
                        "document.getElementsByClassName('td-header-wrap td-header-style-3')[0].style.display='none';" +
                        "document.getElementsByClassName('td-ss-main-sidebar')[0].style.display='none';" +
                        "document.getElementsByClassName('td-pb-span12')[0].style.display='none';" +
                        "document.getElementsByClassName('td-category-siblings')[0].style.display='none';" +
                        "document.getElementsByClassName('td-category-siblings')[0].style.display='none';" +
                        "document.getElementsByClassName('td-crumb-container')[0].style.display='none';" +
                        "document.getElementsByClassName('td_block_template_1 widget widget_text')[0].style.display='none';" +
                        "document.getElementsByClassName('block-title')[0].style.display='none';" +
                        "document.getElementsByClassName('td-sub-footer-container')[0].style.display='none';" +
                        "document.getElementsByClassName('td-container')[0].style.display='none';" +
                        "})()");

                loading.setVisibility(View.GONE);

                // 2000 ms total with an unused 1000 ms tick: onFinish runs about two seconds after
                // the page finishes, so the page is shown only after the script above has had time
                // to hide elements.
                new CountDownTimer(2000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        webView.setVisibility(View.VISIBLE);
                    }
                }.start();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                startActivity(new Intent(getActivity(), ArticleActivity.class)
                        .putExtra("URL", url)
                        .putExtra("TOPIC", blogType));

                return true;
            }
        });

        webView.loadUrl(urlToLoad);
        return rootView;
    }
}
