/*
 * WebView for the library's local web content. Construction enables JavaScript and plugins,
 * exposes a YGJSLibrary object to page scripts, and hands every link navigation to another app,
 * turning mailto links into a pre-filled feedback email. loadUrl rewrites bundled-asset paths to
 * the host activity's local HTTP service and scheme-less paths to the app's data directory before
 * loading. The remaining public methods give callers access to application state, the request
 * factory, player registration and logging. The context must be a YGLocalWebActivity that also
 * implements ContentsStatusListener, and its application a YGApplication.
 */
package com.telsatia.lib.widget;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGLocalWebActivity;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("SetJavaScriptEnabled")
public class YGWebView extends WebView {

	/**
	 * Name under which page scripts reach the YGJSLibrary object.
	 */
	protected final static String YG_JS_LIB = "YGJsLib";
	protected final static String LOCAL_HTTP_SERVICE_HOST = "http://127.0.0.1";
	protected final static String YG_BUNDLED_ASSETS_PATH = "bundled_assets";
	
	private Context 		mContext;
	private YGJSLibrary		mjsHandler = null;
	
	public YGWebView(Context context) {
		super(context);
		mContext = context;
		this.initView();
	}

	public YGWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.initView();
	}

	public YGWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		this.initView();
	}
	
	private void initView() {
		this.clearCache(true);
		// Zero is a fully transparent color, so the page draws over whatever lies behind the view.
		this.setBackgroundColor(0);
		this.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.getSettings().setJavaScriptEnabled(true);
        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// The context must implement ContentsStatusListener, or this cast throws.
		mjsHandler = new YGJSLibrary(this, (ContentsStatusListener)mContext);
		this.addJavascriptInterface(mjsHandler, YG_JS_LIB);
		this.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link goes to an external activity, and returning true tells the WebView
				// not to load it itself.
				if (url.startsWith("mailto:")) {
					YGApplication app = (YGApplication)mContext.getApplicationContext();
					Player me = app.getPlayer();
					
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					String templateSubject = app.getString(R.string.feedback_subject);
					// The subject template takes the player's nickname; the body template takes
					// app name, version, manufacturer, model and SDK level, in that order.
					String subject = String.format(templateSubject, me.getNickname());
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					
					String templateBody = app.getString(R.string.feedback_body_app_info);
					String strBody = String.format(templateBody, app.getAppName(), app.getAppVersion(), Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK);
					intent.putExtra(Intent.EXTRA_TEXT, strBody);
					
					mContext.startActivity(intent);
				}
				else {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					mContext.startActivity(intent);
				}
				return true;
			}
		});
	}
	
	@Override
	public void loadUrl (String url) {
		String urlToGo = url;
		
		// The context must be a YGLocalWebActivity, since it supplies the local HTTP port.
		YGLocalWebActivity hostActivity = (YGLocalWebActivity)mContext;
		YGApplication app = (YGApplication)hostActivity.getApplicationContext();
		Uri uri = Uri.parse(url);
		
		// bundled assets are served by the local HTTP service
		if (url.startsWith(YG_BUNDLED_ASSETS_PATH)) {
			int port = hostActivity.getHttpServicePort();
			// Example: "bundled_assets/index.html" with port 8080 becomes the loopback host
			// followed by ":8080/index.html", the prefix replaced by host and port. This check
			// runs before the scheme check, so such paths never reach the data-directory branch.
			urlToGo = LOCAL_HTTP_SERVICE_HOST + ":" + port + url.substring(YG_BUNDLED_ASSETS_PATH.length());
		}
		else if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme == null) {
				// relative path: resolve inside this application's data directory
				urlToGo = "file://" + app.getApplicationInfo().dataDir + "/" + url;
			}
		}
		// URLs that carry a scheme load unchanged.
		super.loadUrl(urlToGo);
	}

    public void onPauseView() {
    	callHiddenWebViewMethod("onPause");
    }
    public void onResumeView() {
    	callHiddenWebViewMethod("onResume");
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on this view; any lookup
     * or call failure is swallowed, so onPauseView and onResumeView do nothing where the method
     * cannot be reached.
     */
    private void callHiddenWebViewMethod(String name){
       try{
             Method method = WebView.class.getMethod(name);
             method.invoke(this);
       }catch(SecurityException e){
             // no such method, or we don't have access
       }catch(NoSuchMethodException e){
             // no such method, or we don't have access
       }catch(IllegalArgumentException e){
             // wrong number of arguments passed in
       }catch(InvocationTargetException e){
             // calling a method that threw an exception
       }catch(IllegalAccessException e){
             // no such method, or we don't have access
       }
    }
    
    public Application getApplication() {
    	YGApplication app = (YGApplication)mContext.getApplicationContext();
    	return app;
    }
    
    public WSRequestFactory getWSRequestFactory() {
    	YGApplication app = (YGApplication)mContext.getApplicationContext();
    	return app == null ? null : app.getRequestFactory();
    }

    public boolean isRegisteredPlayer() {
    	YGApplication app = (YGApplication)mContext.getApplicationContext();
    	// Registration is read as a number, and any positive value counts as registered.
    	return app == null ? false : (app.isRegisteredPlayer() > 0);
    }
    
    public void setAppState(String tag, String value) {
    	YGApplication app = (YGApplication)mContext.getApplicationContext();
    	app.setAppState(tag, value);
    }
    
    public String getAppState(String tag) {
    	YGApplication app = (YGApplication)mContext.getApplicationContext();
    	return app.getAppState(tag);
    }
    
    public void addLog(String logEntry, String logDetail) {
    	// Stamps each entry with the current wall-clock time in milliseconds.
    	YGLogManager.getInstance().addLog(logEntry, logDetail, System.currentTimeMillis());
    }
}
