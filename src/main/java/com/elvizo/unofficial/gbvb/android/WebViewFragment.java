package com.elvizo.unofficial.gbvb.android;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * A simple {@link android.app.Fragment} subclass that displays a web page.
 * Use the {@link com.elvizo.unofficial.gbvb.android.WebViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class WebViewFragment extends Fragment
{
	// the fragment initialization parameters
	private static final String ARG_URL = "url";

	private String mUrl;
	private Bundle mWebViewState = null;


	/**
	 * Sends mailto links to a mail app, http(s) links to an outside app, and giantbombvideobuddy
	 * links back into the app. Only the first URL given to the fragment loads inside the WebView.
	 */
	private class SimpleWebViewClient extends WebViewClient
	{
		private String mFirstUrl;

		public SimpleWebViewClient(String firstUrl)
		{
			mFirstUrl = firstUrl;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			if ((url.indexOf("file://") == 0) || (url.contains("appmaker.example")))
				applyBodyStyleToWebView(view);

			showWebViewDelayed(view);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true stops the WebView from loading the URL itself. The handlers run in
			// this order and stop at the first one that returns true.
			return (handleMailTo(view, url) || handleHttp(view, url) || handleElviZoVideoBuddy(view, url));
		}

		protected boolean handleMailTo(WebView view, String url)
		{
			if ((view.getContext() == null) || (url == null))
				return false;

			// strip quotes from the front and rear, if any
			url = url.replaceAll("^([\"\']?)(.*)\\1$", "$2");

			try
			{
				final MailTo mt = MailTo.parse(url);

				Intent i = new Intent(Intent.ACTION_SEND);
				if (mt.getTo() != null)
					i.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo()});

				if (mt.getBody() != null)
					i.putExtra(Intent.EXTRA_TEXT, mt.getBody());

				if (mt.getSubject() != null)
					i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());

				if (mt.getCc() != null)
					i.putExtra(Intent.EXTRA_CC, new String[] {mt.getCc()});

				i.setType("message/rfc822");

				// With no to, body, subject or cc there are no extras, so nothing is launched, but
				// the link still counts as handled.
				if (i.getExtras() != null)
					view.getContext().startActivity(i);

				// i have a feeling i should let this fail on invalid emailAddress
				return true;
			}
			catch (ParseException e)
			{
				// no biggie, just not a mailto
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(view.getContext(), R.string.no_email_app_error, Toast.LENGTH_LONG).show();

				return true;
			}

			return false;
		}

		protected boolean handleHttp(WebView view, String url)
		{
			if ((view.getContext() == null) || (url == null))
				return false;

			// The initial URL must load in the WebView, so it is never handed off. The comparison
			// ignores case.
			if ((mFirstUrl != null) && (mFirstUrl.equalsIgnoreCase(url)))
				return false;

			Uri u = Uri.parse(url);
			if ((u.getScheme() != null) && ((u.getScheme().equalsIgnoreCase("http")) || (u.getScheme().equalsIgnoreCase("https"))))
			{
				// If no app can view the link, this returns false and the WebView loads the link
				// itself.
				try
				{
					Intent launch = new Intent(Intent.ACTION_VIEW, u);

					view.getContext().startActivity(launch);

					return true;
				}
				catch (ActivityNotFoundException e)
				{
					// this is bad, like really bad
				}
			}

			return false;
		}

		protected boolean handleElviZoVideoBuddy(WebView view, String url)
		{
			if ((view.getContext() == null) || (url == null))
				return false;

			if ((mFirstUrl != null) && (mFirstUrl.equalsIgnoreCase(url)))
				return false;

			Uri u = Uri.parse(url);
			if ((u.getScheme() != null) && (u.getScheme().equalsIgnoreCase("giantbombvideobuddy")))
			{
				try
				{
					Intent in = new Intent(Intent.ACTION_VIEW, u);
					// FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
					// FLAG_ACTIVITY_NEW_TASK.
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					view.getContext().startActivity(in);

					return true;
				}
				catch (ActivityNotFoundException e)
				{
					// this is bad, like really bad
				}
			}

			return false;
		}
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param url The initial Url of the webpage to display
	 *
	 * @return A new instance of fragment WebViewFragment.
	 */
	public static WebViewFragment newInstance(String url)
	{
		WebViewFragment fragment = new WebViewFragment();

		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		fragment.setArguments(args);

		return fragment;
	}

	public WebViewFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			mUrl = getArguments().getString(ARG_URL);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// getView() must not be null here. The state is kept in a field, not in the saved-instance
		// Bundle, so it survives only while this fragment instance lives.
		WebView w = (WebView)getView().findViewById(R.id.webView);
		if (w != null)
		{
			mWebViewState = new Bundle();
			w.saveState(mWebViewState);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);

		WebView webView = (WebView)rootView.findViewById(R.id.webView);
		if (webView != null)
		{
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			// not ideal, but this really should just be read-only content
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			webView.setWebViewClient(new SimpleWebViewClient(mUrl));

			// A restored view does not go through loadUrl, so it is made visible directly.
			if (mWebViewState != null)
			{
				webView.restoreState(mWebViewState);

				showWebViewDelayed(webView);
			}
			else
				webView.loadUrl(mUrl);

			// hide initially, in order to prevent flicker
			webView.setVisibility(View.INVISIBLE);
		}

		return rootView;
	}

	private void showWebViewDelayed(View v)
	{
		if (v != null)
		{
			// Reveals the view after 250 ms. The WebView is looked up again when the delay ends,
			// so nothing happens if the fragment's view is gone by then.
			v.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					View v = getView();
					if (v != null)
						v = v.findViewById(R.id.webView);

					if (v != null)
						v.setVisibility(View.VISIBLE);
				}
			}, 250);
		}
	}

	private static void applyBodyStyleToWebView(WebView webView)
	{
		Context context = webView.getContext();

		// get the chosen theme from the preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The pref_dark_theme_key preference defaults to false, which gives black text on white.
		Boolean darkTheme = prefs.getBoolean(context.getString(R.string.pref_dark_theme_key), false);

		String backColorHex = "#FFFFFF";
		String foreColorHex = "#000000";
		if (darkTheme)
		{
			backColorHex = "#262626";
			foreColorHex = "#FFFFFF";
		}

		// this will be appended to the inline javascript to run the function that will fix the color
		String functionName = "myFunction";

		// create the javascript inline, wherein we find the body and set the background color on it with no content-defined override of this style
		String myJS = "var script = document.createElement('script');";
		myJS += "script.type = 'text/javascript';";
		myJS += "script.text = \"function " + functionName + "() { ";
		myJS += "script.id = 'myFunctionNode';";
		myJS += "document.getElementsByTagName('body')[0].style.color='" + foreColorHex + "';";
		myJS += "document.getElementsByTagName('body')[0].style.background='" + backColorHex + "';";
		myJS += "document.getElementsByTagName('html')[0].style.background='" + backColorHex + "';";
		myJS += "document.getElementById('myFunctionNode').parentNode.removeChild(document.getElementById('myFunctionNode'));";
		myJS += "}\";";
		myJS += "document.getElementsByTagName('head')[0].appendChild(script);";

		webView.loadUrl("javascript:" + myJS + functionName + "();" );
	}
}
