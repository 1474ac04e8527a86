/*
 * Shows a full-screen catalog of other apps, grouped into category tabs that come from a web
 * service list cached as JSON. init wires the views, then either submits the category request or,
 * when a fresh cached copy exists, replays that copy through the handler; either path ends in
 * onCategoriesReceived, which fills mCategories and the tab bar. Picking a tab rebuilds the icon
 * grid, whose binder calls fetchImage to start image requests. receivedResponse and receivedError
 * tell category replies from image replies by comparing against mCategoryRequest. Picking an app
 * loads its banner and fetches its HTML description on a FetchDescriptionTask, with each
 * description kept per URL in mTextCache.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.adapter.ContactArrayAdapter.ViewBinder;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.AppProfile;
import com.telsatia.lib.model.CrossSellCategory;
import com.telsatia.lib.utils.BitmapCacheUtil;
import com.telsatia.lib.utils.BitmapCacheUtil.ImageFetchCallback;
import com.telsatia.lib.utils.JSONCacheUtil;
import com.telsatia.lib.utils.JSONCacheUtil.JSONCacheObject;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.MoreGamesCloseButton;
import com.telsatia.lib.widget.MoreGamesGridViewItem;
import com.telsatia.lib.widget.MoreGamesTabBar;
import com.telsatia.lib.widget.SingleCheckGridView;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.widget.YGGallery;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.request.WSRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class YGMoreGamesActivity extends Activity implements WSRequest.IWSRequestCallback {
	/**
	 * Dialog ids for showDialog and onCreateDialog; showConnectionErrorDialog picks one from a
	 * request's status code.
	 */
	private static final int DLG_SRVR_ERROR = 0;
	private static final int DLG_NTWK_ERROR = 1;
	
	/**
	 * Every log key written here starts with this, e.g. "moregames.v2.close.click".
	 */
	private static final String LOG_TAG_PREFIX = "moregames.v2";
	
	private MoreGamesCloseButton mCloseButton = null;
	private ImageView mNomLogoBtn = null;
	private ActionObject mActionObject = null;
	private MoreGamesTabBar mTabBar = null;
	private String mSelectedCategoryId = null;
	
	private SingleCheckGridView mAppIconGridView = null;
	private String mSelectedAppName = null;
	
	private AsyncImageView mivAppTitle = null;	
	private ImageButton mbtnGotoMarket = null;
	private TextView mtvAppDescription = null;
	private LinearLayout mProgress = null;
	private LinearLayout mProgressDesc = null;

	private WSRequest mCategoryRequest = null;
	private FetchDescriptionTask mDescriptionTask = null;
	
	private JSONCacheUtil mJSONCacheUtil = null;
	/**
	 * Description HTML keyed by description URL. It is written only in onPostExecute, so only on
	 * the UI thread.
	 */
	private HashMap<String, String> mTextCache = new HashMap<String, String>();
	private BitmapCacheUtil mBitmapCache = null;
	
	ArrayList<CrossSellCategory> mCategories = new ArrayList<CrossSellCategory>();
	/**
	 * Image requests still in flight, keyed by image URL. An entry lives from submit until its
	 * reply, so repeated grid binds of the same icon do not start duplicate requests.
	 */
	private HashMap<String, ImageRequest> mRequestObjects = new HashMap<String, ImageRequest>();
	private Handler mHandler = new Handler();
	
	/**
	 * Set in onDestroy; image replies check it and skip touching mRequestObjects and the grid once
	 * the activity is going away.
	 */
	private boolean mIsFinishing = false;
	/**
	 * Set only when the category request fails and no cached copy exists; the error dialogs finish
	 * the activity on dismiss only while this is true.
	 */
	private boolean flagFinish = false;
	
	/**
	 * Pairs an in-flight image request with the callback to run when its reply arrives.
	 */
	private class ImageRequest {
		public WSRequest mRequest;
		public ImageFetchCallback mCallback;

		public ImageRequest(WSRequest request, ImageFetchCallback callback) {
			mRequest = request;
			mCallback = callback;
		}
	}
	
	/**
	 * Stores the fetched bytes in the bitmap cache under the request URL and ignores errors; the
	 * grid shows the image on its next bind, when fetchImage finds it in the cache.
	 */
	private class CacheOnlyCallback implements ImageFetchCallback {
		private String mUrl = null;

		public CacheOnlyCallback(String url) {
			mUrl = url;			
		}

		public void onImageFetchSuccess(Object result) {
			byte[] bmData = (byte[]) result;
			mBitmapCache.setCacheImage(mUrl, bmData);			
		}

		public void onImageFetchError(Object result) {
			return;
		}
	
	}
	
	/**
	 * Returns the cached icon, or null so the binder shows a placeholder. Trace for URL X: the
	 * first bind finds X neither pending nor cached, submits a request, records X and returns
	 * null; a bind before the reply sees X pending and returns null without a new request; after
	 * the reply the bytes are cached and X is removed, so the next bind returns the bitmap.
	 */
	private Drawable fetchImage(String url) {
		BitmapDrawable result = null;
		
		if(!mRequestObjects.containsKey(url)) {
			Bitmap bmap = mBitmapCache.getCacheImage(url);
			if(bmap != null) {
				result = new BitmapDrawable (bmap);
			} else {
				WSRequest request = ((YGApplication) getApplication()).getRequestFactory().createRequestGetImage(YGMoreGamesActivity.this, url);
				// When the factory gives no request nothing is recorded, so a later bind tries
				// again.
				if(request != null) {
					ImageFetchCallback callback = new CacheOnlyCallback(url);
					
					request.submit();
	
					mRequestObjects.put(url, new ImageRequest(request, callback));
				}				
			}
		}
		
		return result;
	}

	@Override
	public void onDestroy() {
		mIsFinishing = true;
		// The cached list posted by init must not arrive after mCategories is released.
		mHandler.removeCallbacksAndMessages(null);
		
		// Cancelling keeps the pending category reply from reaching a destroyed activity.
		if(mCategoryRequest != null) {
			mCategoryRequest.cancel();
			mCategoryRequest = null;
		}
		
		if(mDescriptionTask != null) {
			mDescriptionTask.cancel(true);
			mDescriptionTask = null;
		}
		
		// cancel makes AsyncTask call onCancelled instead of onPostExecute, so a cancelled task
		// never writes to mTextCache after it is set to null here.
		mTextCache.clear();
		mTextCache = null;
		
		mCategories.clear();
		mCategories = null;
		
		mBitmapCache.clearCache();
		mBitmapCache = null;
				
		super.onDestroy();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.more_games);

		// Created before init, because init reads the cached category list at once.
		mJSONCacheUtil = new JSONCacheUtil(this);
		
		init();
	}
	
	private void showLoading() {
		mProgress.setVisibility(View.VISIBLE);
	}
	
	private void hideLoading() {
		mProgress.setVisibility(View.INVISIBLE);
	}

	private void init()
	{	    
		mtvAppDescription = (TextView) findViewById(R.id.tv_description);
		mProgressDesc = (LinearLayout) findViewById(R.id.grp_progress_desc);
	    mProgress = (LinearLayout) findViewById(R.id.grp_progress);

		mBitmapCache = new BitmapCacheUtil(this);
		
	    mNomLogoBtn = (ImageView) findViewById(R.id.iv_nom_logo);
	    mNomLogoBtn.setColorFilter(getResources().getColor(R.color.mgames_nom_btn));
	    

	    mivAppTitle = (AsyncImageView) findViewById(R.id.iv_main_image);
	    mivAppTitle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					gotoMarket();
				}
		});

	    mbtnGotoMarket = (ImageButton) findViewById(R.id.btn_getit);
	    mbtnGotoMarket.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				// Logs e.g. "moregames.v2.getit.click.<lowercased app name>", using the name
				// stored by the last updateAppDescription.
				YGLogManager.getInstance().addLog(String.format("%s.getit.click.%s",
				                                                new Object[] {YGMoreGamesActivity.LOG_TAG_PREFIX,
				                                                              mSelectedAppName}), "", System.currentTimeMillis());
				gotoMarket();
			}
		});

		mCloseButton = (MoreGamesCloseButton) findViewById(R.id.btn_close);
		mCloseButton.activate(this);
		mCloseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				YGLogManager.getInstance().addLog(String.format("%s.close.click", new Object[] {YGMoreGamesActivity.LOG_TAG_PREFIX}), "", System.currentTimeMillis());
				YGMoreGamesActivity.this.finish();
			}
		});

		mAppIconGridView = (SingleCheckGridView) findViewById(R.id.gv_app_icons);
		mAppIconGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// Runs before the log call so the logged name is the clicked app's, not the
    			// previous one.
    			updateAppDescription(position);
    			
    			YGLogManager.getInstance().addLog(String.format("%s.app.click.%s.%s",
    			                                                new Object[] {YGMoreGamesActivity.LOG_TAG_PREFIX,
    																			  mSelectedAppName,
    																			  mSelectedCategoryId}), "", System.currentTimeMillis());
    		}
		});

		mTabBar = (MoreGamesTabBar) findViewById(R.id.grp_tabs);
		mTabBar.setOnItemSelectedListener (new YGGallery.OnItemSelectedListener () {

			public void onItemSelected(AdapterView<?> parent, View v, int position, long id, int origin) {
				// position indexes mCategories, because the tabs are built from that same list by
				// updateTabBar.
				if (v != null) {					
					YGLogManager.getInstance().addLog(String.format("%s.categorytab.click.%s",
					                                                new Object[] {YGMoreGamesActivity.LOG_TAG_PREFIX,
																					  mCategories.get(position).getTypeId()}), "", System.currentTimeMillis());
					v.setSelected(true);
					updateTabContent(position);
				}
			}
		});

		// Hidden again when a tab's content is built or an image reply arrives.
		showLoading();

		mCategoryRequest = ((YGApplication) getApplication()).getRequestFactory().createRequestGetAppListsByAppListsName(YGMoreGamesActivity.this, "more_games");

		// The cache is keyed by the request URI string, the same key that receivedResponse stores
		// under.
		JSONCacheObject obj = mJSONCacheUtil.fetchJSON(mCategoryRequest.getURI().toString());

		// With no fresh copy, the request goes out and the tab bar shows the current list, empty
		// at first; the reply replaces it. An expired copy stays in the cache as the fallback used
		// by receivedError.
		if (obj == null) {
			mCategoryRequest.submit();
			updateTabBar();
		} else if (obj.isExpired()) {
			mCategoryRequest.submit();
			updateTabBar();
		} else {
			// Handler will allow UI to update
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// Reads the cache again inside the delayed run and skips the update if the
					// entry is gone.
					JSONCacheObject obj = mJSONCacheUtil.fetchJSON(mCategoryRequest.getURI().toString());

					if (obj != null) {
						onCategoriesReceived((JSONArray) obj.getData());
					}
				}
			}, 100L);
		}
	}
	
	private void updateTabBar() {
		mTabBar.setTabs(mCategories);
	}
	
	/**
	 * Sets the selected category, binds its apps to the grid and selects the first app. The binder
	 * runs for every cell the grid draws, so icons not yet cached show a loading image until a
	 * refresh rebinds them.
	 */
	private void updateTabContent(int position) {
		showLoading();
		
		CrossSellCategory cat = mCategories.get(position);
		mSelectedCategoryId = cat.getTypeId();
		ArrayList<AppProfile> appList = cat.getAppProfileArray();
		
		ContactArrayAdapter cad = new ContactArrayAdapter(this, appList, R.layout.more_games_gv_item);
		cad.setViewBinder(new ViewBinder() {
			
			public boolean setViewValue(View view, Object data) {
				AppProfile pro = (AppProfile) data;
				
				Drawable d = fetchImage (pro.getAppIconUrl());
				if(d == null) {d = getResources().getDrawable(R.drawable.mg_icon_loading);}
				
				MoreGamesGridViewItem gvii = (MoreGamesGridViewItem) view;
				AsyncImageView i = (AsyncImageView) gvii.findViewById(R.id.iv_image);
				i.setScaleType(ScaleType.FIT_CENTER);
				i.setImageDrawable(d);
				
				TextView t = (TextView) gvii.findViewById(R.id.tv_caption);
				t.setText(pro.getTitle ());
				
				return true;
			}
			
		});
		
		mAppIconGridView.setAdapter(cad);
		// The first app is shown by default; updateAppDescription copes with an empty list or
		// missing adapter through its catch.
		updateAppDescription(0);
		hideLoading();
	}
	
	/**
	 * Any exception from the adapter lookup, a null adapter for instance, clears the banner and
	 * the text and sets mActionObject to null, so the market buttons do nothing.
	 */
	private void updateAppDescription (int position) {
		AppProfile pro;
		try {
			pro = (AppProfile) mAppIconGridView.getAdapter().getItem(position);
			mActionObject = pro.getActionObject(); 
		} catch (Exception e) {
			mivAppTitle.setImageDrawable(null);
			mtvAppDescription.setText("");
			mActionObject = null;
			return;
		}
		
		String url = pro.getMarketplaceImageUrl();
		mivAppTitle.setImageResource(R.drawable.mg_gallery_item_loading);
		mivAppTitle.fetch(url, (YGApplication) getApplication());

		mSelectedAppName = pro.getName();
		// The name is lowercased only for use in log keys, and is empty when the profile has none.
		if(mSelectedAppName == null) {
			mSelectedAppName = "";
		} else {
			mSelectedAppName = mSelectedAppName.toLowerCase();
		}

		String descUrl = pro.getDescriptionTextUrl();
		
		String description = mTextCache.get (descUrl);
		// On a cache miss any earlier task is cancelled, so only the latest selection's fetch can
		// fill the text view.
		if (description == null) {
			if(mDescriptionTask != null) {
				mDescriptionTask.cancel(true);
			}
			mDescriptionTask = new FetchDescriptionTask();
			mDescriptionTask.execute(descUrl);
		} else {
			// A task still reading another app's text would overwrite this one's.
			if(mDescriptionTask != null) {
				mDescriptionTask.cancel(true);
				hideDescriptionSpinner();
			}
			mtvAppDescription.setText(Html.fromHtml(description));
		}
	}
		
	private void gotoMarket() {
		// With no action object, from an empty or failed selection, the click does nothing.
		if(mActionObject != null) {
			YGApplication app = (YGApplication) getApplication();
			app.doAction(this, mActionObject);
		}
	}
	
	/**
	 * Replaces the whole list. A null array leaves the current tabs unchanged. An entry that
	 * throws JSONException is skipped; e.g. three entries with a bad second one give two tabs.
	 */
	private void onCategoriesReceived(JSONArray jarray) {
		if (jarray != null) {
			mCategories.clear();

			int len = jarray.length();
			for(int i = 0; i < len; i ++) {
				try {
					mCategories.add(new CrossSellCategory (this, jarray.getJSONObject(i)));
				} catch (JSONException e) {
					continue;
				}
			}

			updateTabBar();
		}

		return;		
	}
	
	/**
	 * Category and image replies share this callback and are told apart by object identity with
	 * mCategoryRequest.
	 */
	public void receivedResponse(WSRequest request) {
		if(request == mCategoryRequest) {
			JSONArray jarray = (JSONArray) request.getResult();
			// Caching comes before parsing so a later failed refresh can fall back to this copy.
			mJSONCacheUtil.cacheJSON(request.getURI().toString(), jarray);
			
			onCategoriesReceived(jarray);
			
			// Cleared so onDestroy does not cancel a finished request and later replies are
			// treated as image replies.
			mCategoryRequest = null;
		} else {
			URI uri = request.getURI();
			if(uri != null) {
				String url = uri.toString();
				if(!mIsFinishing) {
					// Removing the entry lets the next bind of this URL read the now-cached bitmap
					// instead of returning null.
					ImageRequest iRequest = mRequestObjects.remove(url);
					ImageFetchCallback callback = iRequest.mCallback;
	
					Object result = request.getResult();
	
					if(callback != null) {
						callback.onImageFetchSuccess(result);
					}
					
					iRequest.mRequest = null; 

					onImageReceived();
					hideLoading();
				}
			}
		}
	}
	
	/**
	 * The grid is refreshed only once the pending map is empty, giving one rebind per batch; e.g.
	 * with six icons requested, five replies do nothing and the sixth triggers
	 * notifyDataSetChanged.
	 */
	private void onImageReceived() {
		if(mRequestObjects.size() < 1) {
			((BaseAdapter) mAppIconGridView.getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * A failed category request falls back to any cached copy, even an expired one; only when none
	 * exists is flagFinish set, so dismissing the dialog closes the screen.
	 */
	public void receivedError(WSRequest request) {
		if(request == mCategoryRequest) {
			JSONCacheObject obj = mJSONCacheUtil.fetchJSON(request.getURI().toString());
			
			if(obj != null) {
				onCategoriesReceived((JSONArray) obj.getData());
			} else {
				flagFinish = true;
			}			
		} else {
			URI uri = request.getURI();
			if(uri == null) {
				return;
			}
			
			String url = uri.toString();
			// Image errors after onDestroy return here, before the dialog code below.
			if(mIsFinishing) {
				return;
			}
				
			ImageRequest iRequest = mRequestObjects.remove(url);
			ImageFetchCallback callback = iRequest.mCallback;

			Object result = request.getResult();

			if(callback != null) {
				callback.onImageFetchError(result);
			}
			
			iRequest.mRequest = null; 

			hideLoading();
		}
		
		// Every category error, and every image error that passes the checks above, shows an error
		// dialog.
		int errorCode = request.getResultStatusCode();
		showConnectionErrorDialog(errorCode);
	}
	
	@Override
	public Dialog onCreateDialog(int dialogId) {
		YGErrorDialog dialog = null;
		switch(dialogId)
		{
			case DLG_SRVR_ERROR:
				dialog = new YGErrorDialog(YGMoreGamesActivity.this);	        
				dialog.setCancelable(false);
				dialog.setMessageImage(R.drawable.error_msg_server);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface dialog) {
		            	if(flagFinish){
		            		finish();
		            	}
		            }
		        });
								
				break;	    	
		    case DLG_NTWK_ERROR:
		    	dialog = new YGErrorDialog(YGMoreGamesActivity.this);	        
		    	dialog.setCancelable(false);
				dialog.setMessageImage(R.drawable.error_msg_connection);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface dialog) {
		            	if(flagFinish){
		            		finish();
		            	}
		            }	        
		        });
		    	break;
	    	default:break;
	    }
		return dialog;		
	}
	
	private void showConnectionErrorDialog(int errorCode) {
		// The connection itself failed
	    if(errorCode == WSRequest.STATUS_CONNECTION_ERROR) {
	    	showDialog(DLG_NTWK_ERROR);
	    } else {
	    	showDialog(DLG_SRVR_ERROR);
	    }
	}
	
	/**
	 * Downloads one description as text off the UI thread and stores it in mTextCache keyed by its
	 * URL.
	 */
	class FetchDescriptionTask extends AsyncTask<String, Void, String> {
		
		private String mUrl = null;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the download and clears the previous app's text so it
			// is not shown under the new selection.
			showDescriptionSpinner ();
			if (mtvAppDescription != null) {
				mtvAppDescription.setText("");
			}
		}
		
		/**
		 * Only the first URL is read. Lines are joined without separators, which HTML rendering
		 * tolerates. The result is cached on the UI thread, only when reading succeeds and the task
		 * was not cancelled.
		 */
		@Override
		protected String doInBackground(String... urls) {
			int count = urls.length;
			String text = null;
			if(count > 0) {
				String stringUrl = urls[0];
				// Kept so onPostExecute can cache the text under the URL it came from.
				mUrl = stringUrl;
				
				try {
					URL url = new URL(stringUrl);
					URLConnection conn = url.openConnection();
					try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
						String buffer;
						text = "";
						while ((buffer = in.readLine()) != null) {
							text += buffer;
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					text = null;
				} catch (IOException e) {
					e.printStackTrace();
					text = null;
				}
			}
			
			return text;
		}

		@Override
		protected void onPostExecute(String description) {
			if (description != null) {
				mTextCache.put (mUrl, description);
			}
			if (description != null && mtvAppDescription != null) {
				mtvAppDescription.setText(Html.fromHtml(description));
			}
			// The spinner is hidden even when the download failed and nothing was shown.
			hideDescriptionSpinner ();
		}
	}
	
	private void showDescriptionSpinner() {
		mProgressDesc.setVisibility(View.VISIBLE);
	}
	
	private void hideDescriptionSpinner() {
		mProgressDesc.setVisibility(View.INVISIBLE);
	}
}
