/*
 * Shows a web resources page in a WebView, keeps link navigation inside it, and shows a spinner
 * dialog while pages load. onCreateView inflates the layout, adds a back-key listener that passes
 * history navigation to a Handler, and calls ViewResourcesPage, which installs both WebView
 * clients before loading the start page. Progress callbacks drive showProgressDialog and
 * hideProgressDialog, which share the progress field and both go through runOnUiThread, so they
 * take effect in call order.
 */
package com.selsadex.mentemobile.presentationlayer;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsadex.mentemobile.R;

public class Fragment_Resources extends Fragment {

    WebView resourcesWebView;
    private ProgressDialog progress;
    View myView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.activity_resources,container,false);

        resourcesWebView = (WebView)myView.findViewById(R.id.wvResources);
        resourcesWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean backKeyHandled = false;

                // Only the key release is handled, so one press gives one step back; when the
                // WebView has no history the listener returns false and the activity handles back
                // as usual.
                if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && resourcesWebView.canGoBack()) {
                    handler.sendEmptyMessage(1);
                    backKeyHandled = true;
                }

                return backKeyHandled;
            }
        });

        ViewResourcesPage();

        return myView;
    }

    /**
     * Message code 1 is the only one acted on; canGoBack is checked again because the history may
     * change between sending and handling the message.
     */
    private Handler handler=new Handler(){//used to perform back button operation
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if(resourcesWebView.canGoBack()){
                        resourcesWebView.goBack();
                    }
                    break;

            }
        }
    };

    private class ResourcesWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // PDF links are wrapped into an embedded online viewer URL with the link
            // percent-encoded as its url parameter, so the document renders as a page; returning
            // true tells the WebView this client has started the load itself.
            if (url.endsWith(".pdf")) {
                view.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));
            } else {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The WebView is made visible only once a page has finished loading.
            resourcesWebView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }
    }

    /*
    Display the URL with a hidden menu bar in the webpage.
     */
    private void ViewResourcesPage() {
        resourcesWebView.setWebViewClient(new ResourcesWebViewClient());
        resourcesWebView.getSettings().setJavaScriptEnabled(true);
        resourcesWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                // Any positive progress asks for the spinner and 100 clears it; at 100 both calls
                // run, the show step finds the dialog already showing and does nothing, then the
                // hide step dismisses it.
                if (progress > 0) {
                    showProgressDialog("");
                }

                if (progress >= 100) {
                    hideProgressDialog();
                }
            }
        });
        resourcesWebView.loadUrl("https://www.vendor-portal.example/user-dashboard/resources/?HideMenu=true");
    }

    /**
     * method to show progress dialog
     * @param msg : String message
     */
    public void showProgressDialog(final String msg){
        if (getActivity() == null) { // the fragment has been left while the page loads
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // A new dialog is built only when none is showing, so repeated progress updates
                // reuse one spinner; it is not cancelable, so it stays up until loading ends.
                if (progress == null || !progress.isShowing()) {
                    progress = new ProgressDialog(getActivity(), R.style.SpinnerTheme);
                    progress.setCancelable(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.show();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view it belongs to when the fragment
        // is left mid-load.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * method to hide progress dialog
     */
    public void hideProgressDialog(){
        if (getActivity() == null) { // the fragment has been left while the page loads
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The catch also absorbs the case where no dialog was ever created, since
                    // progress starts as null.
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Throwable th) {
                }
            }
        });
    }
}
