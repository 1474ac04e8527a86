/*
 * Shows an agreement screen, logs its lifecycle and every button press through YGLogManager, and
 * returns the user's choice to the caller. Agreeing records acceptance in Preferences and finishes
 * with RESULT_OK and a true STATUS_AGREEMENT extra. The terms and privacy buttons both go through
 * showPolicy, which opens a single dialog whose WebView loads the policy page while a progress bar
 * shows. The progress bar fades out and the page fades in once loading finishes. onDestroy posts
 * the queued logs and dismisses any dialog still open.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;

public class UserAgreementActivity extends Activity {

  public static final String LOG_TAG_PREFIX = "user_agreement";
  public static final String URL_TOS = "https://prod.gamesvc.example/other/TOS_HTML.htm";
  public static final String URL_PRIVACY_POLICY = "https://prod.gamesvc.example/other/PP_HTML.htm";

  public static final String LAYOUT_ID = "LayoutId";
  public static final String STATUS_AGREEMENT = "AgreementStatus";
  /**
   * Fallback layout for when the launching intent has no LAYOUT_ID extra. init reads this field
   * again, so a value set before onCreate runs takes effect.
   */
  protected int mID_LAYOUT_USER_AGREEMENT_SCREEN = R.layout.nuf_agreement_screen;

  /**
   * Replaced in init by the intent's LAYOUT_ID extra when one is present.
   */
  private int mLayoutId = mID_LAYOUT_USER_AGREEMENT_SCREEN;

  private ImageButton mbtnAgreed = null;
  private ImageButton mbtnTOS = null;
  private ImageButton mbtnPrivacy = null;

  private ProgressBar mpbLoading = null;
  private WebView mwvPolicy = null;

  private Animation manimFadeIn = null;
  private Animation manimFadeOut = null;

  private String murlTOS = null;
  private String murlPrivacy = null;

  private Dialog mdlgPolicy = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, which init calls; requesting a window feature after the
    // content is set throws.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    init();

    YGLogManager ygLogManager = YGLogManager.getInstance();
    ygLogManager.addLog(LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());
  }

  @Override
  protected void onDestroy() {
    YGLogManager ygLogManager = YGLogManager.getInstance();
    ygLogManager.addLog(LOG_TAG_PREFIX + ".end", "", System.currentTimeMillis());
    // Sends the ".end" entry together with the entries queued by earlier clicks.
    ygLogManager.postLogs();

    // Dismissing here keeps an open policy dialog from outliving the activity's window.
    if (mdlgPolicy != null) {
      mdlgPolicy.dismiss();
    }

    super.onDestroy();
  }

  private void init() {
    Activity activity = UserAgreementActivity.this;
    Intent intent = getIntent();
    if (intent != null) {
      // Any replacement layout must contain btn_agree, btn_tos, btn_privacy and btn_close.
      // Otherwise findViewById returns null and the setOnClickListener calls below throw.
      mLayoutId = intent.getIntExtra(LAYOUT_ID, mID_LAYOUT_USER_AGREEMENT_SCREEN);
    }

    setContentView(mLayoutId);

    manimFadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
    manimFadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);

    mbtnAgreed = (ImageButton)findViewById(R.id.btn_agree);
    mbtnAgreed.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        YGLogManager ygLogManager = YGLogManager.getInstance();
        ygLogManager.addLog(LOG_TAG_PREFIX + ".agree.click", "", System.currentTimeMillis());

        YGApplication application = (YGApplication)getApplication();
        Preferences pref = application.getPreferences();
        // The preference write commits before the result is set, so isAgreedOnTOS already returns
        // true when the caller handles the result.
        pref.setAgreedOnTOS(true);

        // The data URI is only a placeholder; callers read the STATUS_AGREEMENT extra.
        Uri uri = Uri.parse("content://dummy");
        Intent resultIntent = new Intent(null, uri);
        resultIntent.putExtra(STATUS_AGREEMENT, true);
        setResult(RESULT_OK, resultIntent);
        finish();
      }
    });

    mbtnTOS = (ImageButton)findViewById(R.id.btn_tos);
    mbtnTOS.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        YGLogManager ygLogManager = YGLogManager.getInstance();
        ygLogManager.addLog(LOG_TAG_PREFIX + ".tos.click", "", System.currentTimeMillis());

        showPolicy(URL_TOS);
      }
    });

    mbtnPrivacy = (ImageButton)findViewById(R.id.btn_privacy);
    mbtnPrivacy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        YGLogManager ygLogManager = YGLogManager.getInstance();
        ygLogManager.addLog(LOG_TAG_PREFIX + ".privacy.click", "", System.currentTimeMillis());

        showPolicy(URL_PRIVACY_POLICY);
      }
    });

    ImageButton btnClose = (ImageButton)findViewById(R.id.btn_close);
    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        YGLogManager ygLogManager = YGLogManager.getInstance();
        ygLogManager.addLog(LOG_TAG_PREFIX + ".exit.click", "", System.currentTimeMillis());

        // No result is set on this path, so the caller receives RESULT_CANCELED with no data.
        finish();
      }
    });
  }

  private void showPolicy(String url) {
    // Only one dialog exists at a time. While mdlgPolicy is non-null, further terms or privacy
    // clicks do nothing, and a null or empty url opens nothing.
    if (mdlgPolicy == null && url != null && url.length() != 0) {
      mdlgPolicy = new Dialog(this, R.style.PopupDialog);
      mdlgPolicy.setContentView(R.layout.nuf_policy_screen);

      ImageButton btnClose = (ImageButton)mdlgPolicy.findViewById(R.id.btn_close);
      btnClose.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mdlgPolicy.dismiss();
          // Clearing the field is what lets the next button press build a new dialog.
          mdlgPolicy = null;
        }
      });

      mpbLoading = (ProgressBar)mdlgPolicy.findViewById(R.id.pb_loading);
      mwvPolicy = (WebView)mdlgPolicy.findViewById(R.id.wv_policy);
      // A transparent background lets the dialog style show through until the page draws.
      mwvPolicy.setBackgroundColor(Color.TRANSPARENT);

      mwvPolicy.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          // Hide loading screen
          hideLoadingScreen();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Links never navigate inside the WebView. Returning true keeps the policy page loaded,
          // mailto links open a mail app with a policy subject added, and all other links open in
          // an external viewer when one is installed.
          if (url.startsWith("mailto:")) {
            String subject = getApplication().getString(R.string.feedback_subject_policy);

            // The subject is appended as a query. For example, "mailto:help" becomes
            // "mailto:help?subject=" followed by the feedback_subject_policy string.
            Uri uri = Uri.parse(url + "?subject=" + subject);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            try {
              startActivity(intent);
            } catch (ActivityNotFoundException e) {
              // no installed app takes the link: the policy page stays.
            }
          }
          else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
              startActivity(intent);
            } catch (ActivityNotFoundException e) {
              // no installed app takes the link: the policy page stays.
            }
          }

          return true;
        }
      });

      // Back cannot dismiss the dialog, so only the close button ends it. That button also resets
      // mdlgPolicy, keeping the field in step with what is on screen.
      mdlgPolicy.setCancelable(false);

      // Show loading screen
      showLoadingScreen();

      // Load url
      mwvPolicy.loadUrl(url);

      // Show popup
      mdlgPolicy.show();
    }
  }

  /**
   * Runs before loadUrl so the bar is visible while the page is fetched.
   */
  private void showLoadingScreen() {
    mpbLoading.setVisibility(View.VISIBLE);
  }

  /**
   * Called from onPageFinished. It acts on the current dialog's views and uses the fade animations
   * loaded in init, so it depends on both having been set first.
   */
  private void hideLoadingScreen() {
    mpbLoading.startAnimation(manimFadeOut);
    mpbLoading.setVisibility(View.GONE);

    mwvPolicy.startAnimation(manimFadeIn);
    mwvPolicy.setVisibility(View.VISIBLE);
  }
}
