/*
 * Shows one of two store pages in a WebView, chosen by the STORE TYPE argument. onCreateView reads
 * the argument, and onViewCreated loads the NATIONAL or INTERNATIONAL page only while a network
 * connection is active; otherwise it hides the WebView and shows a snackbar that stays on screen.
 * When a page finishes loading, the progress bar is hidden and the WebView shown.
 */
package com.brinoto.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brinoto.R;

public class StoreFragment extends Fragment {

    private ProgressBar loading;
    private String storeType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The argument must be present; a value other than NATIONAL or INTERNATIONAL loads no
        // page.
        storeType = getArguments().getString("STORE TYPE");
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        loading = rootView.findViewById(R.id.store_loading);
        final WebView webView = rootView.findViewById(R.id.store);

        webView.getSettings().setJavaScriptEnabled(true);

        // shouldOverrideUrlLoading is not overridden, so links open inside this WebView, and
        // onPageFinished runs again for each page reached that way.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                loading.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        if (isNetworkAvailable()) {

            if (storeType.equals("NATIONAL"))
                webView.loadUrl("https://www.geekstore.example/home/tiendanacional");

            else if (storeType.equals("INTERNATIONAL")) {
                webView.loadUrl("https://www.geekstore.example/home/tiendainternacional/");
            }
        } else {
            showSnackbar("No tienes conexion a internet");
            webView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo() returns null when there is no default network, which counts as
        // offline here.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void showSnackbar(String message) {

        // LENGTH_INDEFINITE keeps the offline message until it is dismissed or replaced.
        Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE).show();
    }

    private void closeKeyboard(){}
}
