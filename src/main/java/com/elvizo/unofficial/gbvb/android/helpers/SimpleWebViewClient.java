/*
 * Keeps a WebView on its first page while handing email and other web links to outside apps.
 * shouldOverrideUrlLoading first tries handleMailTo, which turns a mailto URL into a send-email
 * intent. Only if that returns false does it try handleHttp, which opens any http or https URL
 * other than the first one through a view intent. A true result tells the WebView not to load the
 * URL itself; false lets it load in place.
 */
package com.elvizo.unofficial.gbvb.android.helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elvizo.unofficial.gbvb.android.R;

public class SimpleWebViewClient extends WebViewClient {
	/**
	 * This is the URL left to load inside the WebView, compared ignoring case; if it is null,
	 * every http or https link goes to another app.
	 */
	private String mFirstUrl;
	
	public SimpleWebViewClient(String firstUrl) {
		mFirstUrl = firstUrl;
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        boolean overriden = handleMailTo(view, url);

        // Http links other than the first URL are opened in a different
        // application.
    	overriden = overriden || handleHttp(view, url);

        return overriden;
    }
	
	protected boolean handleMailTo(WebView view, String url) {
	    if (view.getContext() == null || url == null) {
	        return false;
	    }
	    
	    // Strip matching quotes surrounding the URL.
	    final String sanitizedUrl = url.replaceAll("^([\"']?)(.*)\\1$", "$2");
	    
	    try {
	        final MailTo mailTo = MailTo.parse(sanitizedUrl);
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        
	        if (mailTo.getTo() != null) {
	            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
	        }
	        if (mailTo.getBody() != null) {
	            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
	        }
	        if (mailTo.getSubject() != null) {
	            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
	        }
	        if (mailTo.getCc() != null) {
	            intent.putExtra(Intent.EXTRA_CC, new String[] { mailTo.getCc() });
	        }
	        intent.setType("message/rfc822");
	        
	        // The send activity is started only when at least one address, body, subject or CC was
	        // added, yet the URL counts as handled either way.
	        if (intent.getExtras() != null) {
    	        view.getContext().startActivity(intent);
	        }
	        
	        return true;
	    }
	    catch (ParseException e) { }
	    catch (ActivityNotFoundException e) {
	        Toast.makeText(view.getContext(), R.string.no_email_app_error, Toast.LENGTH_LONG).show();
	        return true;
	    }
	    
	    // This is reached when parsing fails, meaning the URL is not a mailto link, so
	    // shouldOverrideUrlLoading moves on to handleHttp.
	    return false;
	}
	
	protected boolean handleHttp(WebView view, String url) {
	    if (view.getContext() == null || url == null ||
            (mFirstUrl != null && mFirstUrl.equalsIgnoreCase(url))) {
	        return false;
	    }
	    
	    boolean overriden = false;

        final Uri uri = Uri.parse(url);

        if (uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase("http") ||
                uri.getScheme().equalsIgnoreCase("https"))) {

            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                overriden = true;
            }
            catch (ActivityNotFoundException e) { }

        }
        
        // This stays false for other schemes or when no app can view the link, and the WebView
        // then loads it itself.
        return overriden;
	}
}
