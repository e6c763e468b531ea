/*
 * Shows one article category of a blog in a WebView and sends every link the user follows to
 * ArticleActivity. The factory stores a category key in the fragment arguments; onCreateView reads
 * it back, maps it to a category page, configures scripting, caching and the render layer,
 * installs the WebView client, and then starts the load. When a page finishes, injected script
 * hides parts of the page, the progress bar is removed, and a two-second timer then makes the
 * WebView visible.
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
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brinoto.R;
import com.brinoto.activities.ArticleActivity;

public class ArticlesFragment extends Fragment {

    private WebView webView;
    private ProgressBar loading;
    private String urlToLoad, blogType;

    /**
     * The key goes into the arguments Bundle, which Android restores when it re-creates the
     * fragment, so onCreateView can read it back later. Only ANIME, VIDEOGAMES, SAGAS and COMICS
     * select a page in the switch below.
     */
    public static ArticlesFragment newInstance(String blogType) {
        ArticlesFragment fragment = new ArticlesFragment();
        Bundle args = new Bundle();
        args.putString("BLOG", blogType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab, container, false);
        // Hardware acceleration is switched on for the whole host window, not only for this
        // fragment's view.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        blogType = getArguments().getString("BLOG");
        webView = rootView.findViewById(R.id.tab_webview);
        loading = rootView.findViewById(R.id.tab_loading);
        // A key matching no case leaves urlToLoad unassigned, so the final loadUrl call receives
        // null.
        switch (blogType) {
            case "ANIME":
                urlToLoad = "http://www.blog.example/home/blog/category/articulos/articulos-anime-manga/";
                break;
            case "VIDEOGAMES":
                urlToLoad = "http://www.blog.example/home/blog/category/articulos/articulos-videojuegos/";
                break;
            case "SAGAS":
                urlToLoad = "http://www.blog.example/home/blog/category/articulos/articulos-sagas/";
                break;
            case "COMICS":
                urlToLoad = "http://www.blog.example/home/blog/category/articulos/articulos-comic/";
                break;
        }
        // JavaScript must be on, or the hiding script run from onPageFinished has no effect.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getActivity().getCacheDir().getPath());
        // With LOAD_CACHE_ELSE_NETWORK, a cached copy in the activity's cache directory is used
        // whenever one exists, even if it has expired, and the network is used only on a cache
        // miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // KitKat and later render the WebView on a hardware layer; older versions use a software
        // layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs after every finished load. Each statement hides the first element
                // carrying the given class names. If an element is missing, indexing yields
                // undefined, the script throws at that statement, and the later elements stay
                // visible.
                webView.loadUrl(
                        "javascript:(function() { " +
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
                // The spinner is hidden as soon as loading ends, but the page appears only when
                // the timer below finishes.
                loading.setVisibility(View.GONE);
                // Total time is 2000 ms with 1000 ms ticks; the ticks do nothing, so only onFinish
                // matters.
                new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // not in use
                    }

                    @Override
                    public void onFinish() {
                        webView.setVisibility(View.VISIBLE);
                    }
                }.start();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page starts opens ArticleActivity with the target URL and
                // the category key. Returning true stops the WebView itself from leaving the
                // listing page.
                startActivity(new Intent(getActivity(), ArticleActivity.class).putExtra("URL", url).putExtra("TOPIC", blogType));
                return true;
            }
        });
        // The load starts only after the client is installed, so the first page also gets the
        // script and the delayed reveal.
        webView.loadUrl(urlToLoad);
        return rootView;
    }
}
