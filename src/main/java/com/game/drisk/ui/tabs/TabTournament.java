package com.game.drisk.ui.tabs;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.game.drisk.R;
import com.game.drisk.account.Encrypt;
import com.game.drisk.app.OnlineListActivity;

import org.apache.http.util.EncodingUtils;

/*
 * This is the tournament tab of the app
 */
public class TabTournament extends TabContent {
	/**
	 * Built once in the constructor and re-added by each fillView, so the same web view and its
	 * history persist across tab switches.
	 */
	private final OnlineListActivity mActivity;
	private FrameLayout mContentFrame;

	public TabTournament(OnlineListActivity tabActivity) {
		super();
		
		mActivity = tabActivity;
				
		mContentFrame = new FrameLayout(mActivity);
		
		LayoutInflater inflater = (LayoutInflater)tabActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.tab_tournament, mContentFrame);
		
		WebView webView = getWebView();
		
		// The refresh button reloads through a javascript: URL, so that button relies on this
		// setting.
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Disable opening new windows
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		
		// Keep navigation inside this web view and refresh the back button after each page
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every finished page, so the back button tracks the web view's
				// history.
				updateBackButton();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps every navigation inside this web
				// view instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
			
		});
		
		// Nothing has loaded yet, so there is no history to go back to.
		mContentFrame.findViewById(R.id.backButton).setEnabled(false);
		//Setup the progress bar for the tab's web view
		((ProgressBar) mContentFrame.findViewById(R.id.progressBar)).setMax(100);
	}

	@Override
	public void fillView(FrameLayout frame) {
		mActivity.findViewById(R.id.deleteButton).setVisibility(View.GONE); // Don't display the delete button
		mActivity.findViewById(R.id.listButton).setVisibility(View.GONE); // Don't display the list games button
		
		// Clearing first lets a later fillView on the same frame add the content frame again.
		frame.removeAllViews();
		frame.addView(mContentFrame);

		WebView webView = getWebView();
		
		final String url = "https://tournaments.example/drisk/tournaments/";
		
		// Post the account details so the page can identify the player
		String postData = "driskID=" + mActivity.getAccount().getID()
				+ "&username=" + Uri.encode(mActivity.getAccount().getUsername())
				+ "&auth=" + Uri.encode(getAuth());
		
		// Every call to fillView posts again, so showing the tab reloads the page with the account
		// fields.
		webView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
		
		webView.setWebChromeClient(new LoadingWebChromeClient());
	}

	/**
	 * Encrypts the username followed by the ID. If encryption throws, the trace is printed and an
	 * empty string is sent as auth.
	 */
	private String getAuth() {
		String plainAuth = mActivity.getAccount().getUsername() + mActivity.getAccount().getID();
		
		String auth = "";
		
		try {
			auth = Encrypt.encrypt(plainAuth);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return auth;
	}
	
	/*
	 * Changes the transfer percentage in the progress bar
	 */
	public void setLoadingProgress(int progress) {
		ProgressBar bar = (ProgressBar) mContentFrame.findViewById(R.id.progressBar);
		bar.setProgress(progress);
		// Hide the progress bar when loading finishes
		bar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
	}
	

	private WebView getWebView() {
		return (WebView)mContentFrame.findViewById(R.id.tournamentView);
	}
	
	private void updateBackButton() {
		mContentFrame.findViewById(R.id.backButton).setEnabled(getWebView().canGoBack());
	}
	
	/*
	 * We don't have a list of games so this doesn't do anything
	 */
	@Override
	public void launchSelect(View v) {
	}
	
	/*
	 * We don't do anything that needs this.
	 */
	@Override
	public void doneLoading() {
	}
	
	@Override
	public void launchButton(View v) {
		if(v.getId() == R.id.backButton) {
			getWebView().goBack();
			// Refreshes the button right away as well as when the previous page finishes loading.
			updateBackButton();
		}
	}
	
	@Override
	public void launchRefresh(View v) {		
		getWebView().loadUrl("javascript:window.location.reload(true)");
	}
	
	private class LoadingWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			setLoadingProgress(progress);
			super.onProgressChanged(view, progress);
		}
	}
}
