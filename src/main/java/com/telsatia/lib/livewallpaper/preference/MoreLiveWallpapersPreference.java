/*
 * Dialog preference that shows a list of other live wallpapers fetched from a web service.
 * Building the dialog view logs the opening, shows a progress group and submits a request for the
 * app lists named "more_games"; the response handler picks the category named "live_wallpaper" and
 * fills the list with its app profiles. Each row loads its icon asynchronously and its description
 * through a background task that fetches, cleans and caches the text by app id. Tapping a row runs
 * the profile's action and logs a click; the context is cast to Activity for both actions and icon
 * fetching, so it must be one.
 */
package com.telsatia.lib.livewallpaper.preference;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.lib.adapter.ContactArrayAdapter;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.AppProfile;
import com.telsatia.lib.model.CrossSellCategory;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.zombieslivewallpaper.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MoreLiveWallpapersPreference extends DialogPreference implements
        WSRequest.IWSRequestCallback {

    /**
     * Only the category with exactly this name is shown; the rest of the response is ignored.
     */
    private static final String MORE_LIVE_WALLPAPERS_CATEGORY_NAME = "live_wallpaper";

    private Context mContext;
    private ListView mAppIconListView;
    private WSRequest mCategoryRequest;
    private ArrayList<AppProfile> mAppProfiles;
    private LinearLayout mProgress;
    /**
     * Cleaned descriptions keyed by app id, filled by FetchDescriptionTask and read when rows are
     * bound, so later binds show the text without fetching again.
     */
    private HashMap<String, String> mAppDescriptionsCache;

    public MoreLiveWallpapersPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // An empty label leaves the dialog with no visible negative button.
        setNegativeButtonText("");
        mContext = context;
        mAppIconListView = null;
        mProgress = null;
        mCategoryRequest = null;
        // Starts empty so the adapter gets a list even when no matching category arrives.
        mAppProfiles = new ArrayList<AppProfile>();
        mAppDescriptionsCache = new HashMap<String, String>();
    }

    @Override
    protected View onCreateDialogView() {

        YGLogManager.getInstance().addLog(
            "zombieslivewallpaper.morelivewallpapers",
            "", System.currentTimeMillis());
        
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.more_live_wallpapers, null);

        mAppIconListView = (ListView) view.findViewById(R.id.gv_app_icons);
        mAppIconListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                // The item comes from the adapter, so it is one of the profiles of the chosen
                // category.
                AppProfile selectedAppProfile = (AppProfile) mAppIconListView.getAdapter().getItem(position);
                ActionObject actionObject = selectedAppProfile.getActionObject();
                YGApplication app = (YGApplication) mContext.getApplicationContext();
                app.doAction((Activity)mContext, actionObject);
                 
                YGLogManager.getInstance().addLog(
                "zombieslivewallpaper.getit.click." + selectedAppProfile.getName(),
                "", System.currentTimeMillis());
            }
        });

        mProgress = (LinearLayout) view.findViewById(R.id.grp_progress);
        
        showLoading();
        // This preference is the callback; receivedResponse matches the reply by identity against
        // this field.
        mCategoryRequest = ((YGApplication) mContext.getApplicationContext())
                .getRequestFactory()
                .createRequestGetAppListsByAppListsName(
                        this,
                        "more_games");
        mCategoryRequest.submit();
        
        return view;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
    }
    
    /**
     * Cancelling and clearing the field means a reply arriving later no longer equals
     * mCategoryRequest and is ignored.
     */
    @Override
    public void onActivityDestroy() {
        if (this.mCategoryRequest != null) {
            mCategoryRequest.cancel();
            mCategoryRequest = null;
        }
    }

    @Override
    public void receivedError(WSRequest request) {
    }

    @Override
    public void receivedResponse(WSRequest request) {

        if (request == mCategoryRequest) {
            JSONArray jarray = (JSONArray) request.getResult();
            onCategoriesReceived(jarray);
            // Cleared before hiding the progress so a repeated callback for the same request is
            // not handled twice.
            mCategoryRequest = null;
            
            hideLoading();
        }
            
    }

    private void showLoading(){
        mProgress.setVisibility(View.VISIBLE);
    }
    
    private void hideLoading(){
        // INVISIBLE keeps the progress group's space in the layout.
        mProgress.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Every category in the array is parsed; if several carry the matching name, the last one
     * wins. A null array builds no adapter at all.
     */
    private void onCategoriesReceived(JSONArray jarray) {
        if (jarray != null) {
            int len = jarray.length();
            for (int i = 0; i < len; ++i) {
                try {
                    CrossSellCategory category = new CrossSellCategory(mContext,
                            jarray.getJSONObject(i));
                    if (category.getName().equals(MORE_LIVE_WALLPAPERS_CATEGORY_NAME)) {
                        mAppProfiles = category.getAppProfileArray();
                    }
                }
                catch (JSONException e) {
                    // malformed categories are skipped
                }
            }
            // Built even when no category matched, in which case it shows whatever mAppProfiles
            // held before, initially the empty list.
            ContactArrayAdapter itemAdapter = new ContactArrayAdapter(mContext,
                    mAppProfiles,
                    R.layout.more_live_wallpapers_gv_item);
            itemAdapter.setViewBinder(new ContactArrayAdapter.ViewBinder(){
                @Override
                public boolean setViewValue(View view, Object data) {
                    final AppProfile appProfile = (AppProfile) data;
                    AsyncImageView ivMainImage = (AsyncImageView) view.findViewById(R.id.iv_main_image);
                    // The placeholder shows until the fetched icon replaces it.
                    ivMainImage
                            .setImageResource(R.drawable.icon_loading);
                    ivMainImage.fetch(appProfile.getAppIconUrl(), (YGApplication) ((Activity)mContext).getApplication());

                    TextView tvTitle = (TextView) view
                            .findViewById(R.id.tv_title);
                    tvTitle.setText(appProfile.getTitle());

                    TextView tvDescription = (TextView) view
                            .findViewById(R.id.tv_description);

                    // The lock guards the same map that onPostExecute writes.
                    synchronized (mAppDescriptionsCache) {
                        if (mAppDescriptionsCache.containsKey(appProfile
                                .getAppId())) {
                            tvDescription.setText(mAppDescriptionsCache
                                    .get(appProfile.getAppId()));
                        }
                        else {
                            // Cleared so a reused row does not show another app's text while the
                            // fetch runs; until a result is cached, each bind of the same app
                            // starts another fetch.
                            tvDescription.setText("");
                            FetchDescriptionTask fetchDescriptionTask = new FetchDescriptionTask(
                                    tvDescription, appProfile.getAppId());
                            fetchDescriptionTask.execute(appProfile
                                    .getDescriptionTextUrl());
                        }

                    }

                    return true;
                }});
            mAppIconListView.setAdapter(itemAdapter);
        }

    }

    private class FetchDescriptionTask extends
            AsyncTask<String, Void, String> {
        private TextView mTextView;
        private String mAppId;

        public FetchDescriptionTask(TextView pTextView, String pAppId) {
            mTextView = pTextView;
            mAppId = pAppId;
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is used: the description URL.
            String descriptionUrl = params[0];
            String description = "";
            String strLine;
            try {
                URL url = new URL(descriptionUrl);
                URLConnection urlConnection = url.openConnection();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()))) {
                    while ((strLine = in.readLine()) != null) {
                        // Lines are joined with no separator, since readLine drops the line
                        // breaks.
                        description += strLine;
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                // Any failure, including a malformed URL, yields an empty description, which is
                // then cached like a real one.
                description = "";
            }
            
            return description;
        }

        @Override
        protected void onPostExecute(String pDescription) {
            // Strip markup and entities, then cut to at most 100 chars ending at the last sentence end
            String formattedDescription = pDescription.replaceAll("<(.*?)\\>", " ");
            formattedDescription = formattedDescription.replaceAll("<(.*?)\\\n", " ");
            formattedDescription = formattedDescription.replaceFirst("(.*?)\\>", " ");
            formattedDescription = formattedDescription.replaceAll("&nbsp;", " ");
            // Both entities become a space, so "&amp;" does not turn into '&'.
            formattedDescription = formattedDescription.replaceAll("&amp;", " ");
            if (formattedDescription.length() > 100){
                formattedDescription = formattedDescription.substring(0, 100); 
            }
              
            // A period is preferred over "!" and "?" wherever it sits: "<p>Fight zombies. Now
            // free!</p>" becomes " Fight zombies. Now free!  ", is under 100 chars, and is cut
            // after the period to " Fight zombies.". Without any terminator the text stays at up
            // to 100 chars, possibly cut mid-word.
            int lastIndex = formattedDescription.lastIndexOf(".");
            if (lastIndex == -1){
                lastIndex = formattedDescription.lastIndexOf("!");
            }
            if (lastIndex == -1){
                lastIndex = formattedDescription.lastIndexOf("?");
            }
            if (lastIndex != -1){
                formattedDescription = formattedDescription.substring(0, lastIndex + 1);            
            }
            mTextView.setText(formattedDescription);
            synchronized (mAppDescriptionsCache) {
                // The cleaned text is cached, so the next bind of this app id skips both the fetch
                // and the cleaning.
                mAppDescriptionsCache.put(mAppId, formattedDescription);
            }
        }
    }


}
