/*
 * Shows one category page of a blog in a WebView, chosen by the "BLOG" argument that newInstance
 * stores and onCreateView reads. After each page load it injects a script that hides a fixed set
 * of page elements by class name, removes the progress bar and makes the WebView visible two
 * seconds later. Link navigation inside the WebView is not followed there; it opens
 * ArticleActivity with the URL and the blog type instead.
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

public class VideosFragment extends Fragment {

    private String blogType;
    private WebView webView;
    private String urlToLoad;
    private ProgressBar loading;

    /**
     * The argument must be one of ANIME, VIDEOGAMES, SAGAS or COMICS for onCreateView to pick a
     * page URL.
     */
    public static VideosFragment newInstance(String blog) {
        VideosFragment fragment = new VideosFragment();
        Bundle args = new Bundle();
        args.putString("BLOG",blog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab,container,false);
        // Requires the fragment to be built by newInstance, since the arguments bundle and its
        // "BLOG" key come from there; a null value would make the string switch below throw.
        blogType = getArguments().getString("BLOG");
        webView = rootView.findViewById(R.id.tab_webview);
        loading = rootView.findViewById(R.id.tab_loading);

        switch (blogType) {
            case "ANIME":
                urlToLoad = "http://www.blog-site.example/home/blogeek/category/videos/vdeos-anime-manga/";
                break;
            case "VIDEOGAMES":
                urlToLoad = "http://www.blog-site.example/home/blogeek/category/videos/videos-videojuegos/";
                break;
            case "SAGAS":
                urlToLoad = "http://www.blog-site.example/home/blogeek/category/videos/videos-sagas/";
                break;
            case "COMICS":
                urlToLoad = "http://www.blog-site.example/home/blogeek/category/videos/videos-comics/";
                break;
            default:
                break;
        }

        // JavaScript is needed for the element-hiding script run in onPageFinished.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getActivity().getCacheDir().getPath());
        // Serves a cached copy whenever one exists, even a stale one, and goes to the network only
        // otherwise; the cache lives in the app's cache directory.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Uses a hardware layer from API 19 (KITKAT) up and a software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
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
                // The WebView is made visible only when the 2000 ms timer finishes; the ticks
                // every 1000 ms do nothing.
                new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        webView.setVisibility(View.VISIBLE);
                    }
                }.start();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                startActivity(new Intent(getActivity(), ArticleActivity.class)
                        .putExtra("URL",url)
                        .putExtra("TOPIC", blogType));
                return true;
            }
        });
        // Starts the first load; a direct loadUrl call does not pass through
        // shouldOverrideUrlLoading, so the category page itself stays in this WebView.
        webView.loadUrl(urlToLoad);
        return rootView;
    }
}
