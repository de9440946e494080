/*
 * Shows the end-user licence page in a WebView and lets the user accept it. onCreateView starts
 * loading the configured EULA address with the device language appended. While a page loads, a
 * spinner is visible and the submit button is hidden, and the WebViewClient swaps the two when
 * loading finishes. A tap on the button calls accept on the host, which onAttach takes from the
 * activity as an EulaListener and onDetach clears.
 */
package com.daltavio.flashzone.ui.register;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.service.TrackerService;

import java.util.Locale;

public class EulaFragment extends RegisterBaseFragment {
	private WebView webView;

    private Button acceptButton;
	
	private ProgressBar progressBar;
	
	private Button continueButton;

    private EulaListener host;

    public EulaFragment() {
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_eula, container, false);

		progressBar = (ProgressBar) rootView.findViewById(R.id.eula_progressbar);
		progressBar.setVisibility(View.VISIBLE);

        // continueButton and acceptButton are looked up by the same id, eula_submit, so both
        // fields name one button. Hiding it here keeps acceptance unavailable until the page has
        // loaded.
        continueButton = (Button) rootView.findViewById(R.id.eula_submit);
        continueButton.setVisibility(View.GONE);

		webView = (WebView) rootView.findViewById(R.id.webView);
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        // With an English default locale, the request goes to the configured address followed by
        // ?lang=en.
        webView.loadUrl(ApiConfig.eulaUrl + "?lang=" + Locale.getDefault().getLanguage());

        acceptButton = (Button) rootView.findViewById(R.id.eula_submit);
        acceptButton.setOnClickListener(acceptListener);

		return rootView;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the activity does not implement EulaListener, so
        // every host must implement it.
        host = (EulaListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on each creation of the fragment, including recreation from saved state.
        TrackerService.trackScreen("Eula");
    }


    @Override
    public void onStart() {
        super.onStart();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getResources().getString(R.string.eula));
        // A single space replaces any earlier subtitle with a blank one.
        activity.getSupportActionBar().setSubtitle(" ");
    }

    View.OnClickListener acceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.accept();
        }
    };

    WebViewClient webViewClient = new WebViewClient() {
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
            // The activity check skips these updates if the page finishes after the fragment has
            // been detached.
            if (EulaFragment.this.getActivity() != null) {
                EulaFragment.this.getActivity().setProgressBarIndeterminateVisibility(false);
                progressBar.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
            }
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
            if (EulaFragment.this.getActivity() != null) {
                EulaFragment.this.getActivity().setProgressBarIndeterminateVisibility(true);
            }
            // These lines run even without an activity, and they hide the button again whenever a
            // new page starts loading, such as a followed link.
            progressBar.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only the spinner is hidden; the button's visibility is left to the start and finish
			// callbacks.
			progressBar.setVisibility(View.GONE);
		}
	};

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the button each time the fragment becomes active again.
        acceptButton.setEnabled(true);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
