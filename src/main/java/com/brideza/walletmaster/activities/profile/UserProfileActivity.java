/*
 * Builds and runs the consumer profile screen. onCreate creates a Facebook CallbackManager and
 * fills the list sections once, while onResume reloads name, email and phone from the stored
 * profile each time the screen comes back to the front. Each section is a column of rows made by
 * inflateListRow; a row's click listener passes an OnItemClick value to processClick, and the
 * switch row's listener calls updateProfile. Linking and unlinking Facebook share state through
 * the access token held by the preferences service, and updateSocialNetworksSection rebuilds the
 * social rows from that token. Linking only completes if onActivityResult forwards the login
 * result to the callback manager.
 */
package com.brideza.walletmaster.activities.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.web.GenericWebViewActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.ConsumerProfile;
import com.brideza.walletmaster.service.HaloMobileLib;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.ImageService;
import com.brideza.walletmaster.service.ProfileService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.SystemUtil;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.util.Arrays;

/**
 * Profile screen of the authenticated consumer: profile details, purchase history, payment methods,
 * social networks, feedback, terms of use and version.
 */
public class UserProfileActivity extends Activity {
    /**
     * Built from the runtime class name and used as the tag for every log call in this activity.
     */
    private final String TAG = this.getClass().getName();

    //Request codes for onActivityResult
    static final int CHANGE_PASSWORD = 1, EDIT_PROFILE = 2;
    /**
     * Set in setUpScreenContents before any row is inflated, because inflateListRow and
     * setUpProfileDetails read these fields; a row built earlier would get a null typeface.
     */
    Typeface typeface_normal, typeface_semi_bold;
    /**
     * One instance serves both the login callback registration in linkFacebook and the forwarding
     * in onActivityResult, so the SDK can match the login result to the registered callback.
     */
    private CallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Runs before setContentView, since a theme set on an Activity only affects views inflated
        // after it.
        UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);
        setContentView(R.layout.profile_user_activity);

        // Created before any row exists, so a Link to Facebook click can never reach linkFacebook
        // with a null manager.
        callbackManager = CallbackManager.Factory.create();

        // The static sections are filled only here; apart from the social section, rows are
        // appended without clearing, so calling this again would duplicate them.
        setUpScreenContents();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();
        // Profile details are reloaded here rather than in onCreate so that changes made in
        // EditProfileActivity appear when the user returns.
        setUpProfileDetails();
        ((WalletMasterApplication)getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_profile));
    }

    private void setUpProfileDetails() {
        Log.v(TAG, "setUpProfileDetails()");
        // The profile is read fresh from the preferences service on each call; the code below
        // assumes it is not null.
        ConsumerProfile profile = HaloServices.getInstance().getPreferencesService().getProfile();

        TextView profile_name = (TextView) findViewById(R.id.profile_name);
        profile_name.setTypeface(typeface_normal);
        profile_name.setText(profile.getFullname());

        TextView profile_email = (TextView) findViewById(R.id.profile_email);
        profile_email.setTypeface(typeface_normal);
        profile_email.setText(profile.getEmailAddress());

        TextView profile_phone = (TextView) findViewById(R.id.profile_phone);
        // A missing phone number hides the view with GONE, so no blank line is left. An empty
        // string still counts as present and shows an empty line.
        if (profile.getPhoneNumber() != null) {
            profile_phone.setTypeface(typeface_normal);
            profile_phone.setText(profile.getPhoneNumber());
            profile_phone.setVisibility(View.VISIBLE);
        } else {
            profile_phone.setVisibility(View.GONE);
        }
    }

    /**
     * Update all the screen contents
     */
    private void setUpScreenContents() {
        Log.v(TAG, "setUpScreenContents()");
        typeface_normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
        typeface_semi_bold = Fonts.getTypeface(Fonts.Weight.SEMI_BOLD, false);

        TextView nav_title = (TextView) findViewById(R.id.textView_nav_title);
        nav_title.setTypeface(typeface_normal);

        Button btn_log_out = (Button) findViewById(R.id.btn_log_out);
        btn_log_out.setTypeface(typeface_normal);

        // Apply the theme to the title bar and logout button
        UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
        UiService.applyTextThemeToTextView(nav_title);
        UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
        UiService.applyTextThemeToTextView(btn_log_out);

        Button btn_edit_profile = (Button) findViewById(R.id.btn_edit_profile);
        btn_edit_profile.setTypeface(typeface_normal);

        Button btn_change_password = (Button) findViewById(R.id.btn_change_password);
        btn_change_password.setTypeface(typeface_normal);


        // setup Purchase History section
        LinearLayout section_purchase_history = (LinearLayout) findViewById(R.id.section_purchase_history);
        // Each section is one header row (no click, no action) followed by content rows. Only the
        // final content row is flagged isLastRow so it gets the closing background. For example,
        // in Terms of Use the Terms row uses the middle style and only Privacy Policy gets the
        // last-row style.
        section_purchase_history.addView(inflateListRow(getText(R.string.label_purchase_history),true,false,false,false,null));
        section_purchase_history.addView(inflateListRow(getText(R.string.label_view_history),false,true,true,false,OnItemClick.VIEW_HISTORY));

        // setup Payment Methods section
        LinearLayout section_payment_methods = (LinearLayout) findViewById(R.id.section_payment_methods);
        section_payment_methods.addView(inflateListRow(getText(R.string.label_payment_methods),true,false,false,false,null));
        section_payment_methods.addView(inflateListRow(getText(R.string.label_edit_cards),false,true,true,false,OnItemClick.EDIT_CARDS));

        // setup Social Networks section
        updateSocialNetworksSection();

        // setup Feedback section
        LinearLayout section_feedback = (LinearLayout) findViewById(R.id.section_feedback);
        section_feedback.addView(inflateListRow(getText(R.string.label_feedback),true,false,false,false,null));
        section_feedback.addView(inflateListRow(getText(R.string.label_send_feedback),false,true,true,false,OnItemClick.SEND_FEEDBACK));

        // setup Terms Of Use section
        LinearLayout section_terms_of_use = (LinearLayout) findViewById(R.id.section_terms_of_use);
        section_terms_of_use.addView(inflateListRow(getText(R.string.label_termsOfUse),true,false,false,false,null));
        section_terms_of_use.addView(inflateListRow(getText(R.string.label_termsConditions),false,false,true,false,OnItemClick.TERMS));
        section_terms_of_use.addView(inflateListRow(getText(R.string.label_privacyPolicy),false,true,true,false,OnItemClick.POLICY));

        // setup Version section
        LinearLayout section_version = (LinearLayout) findViewById(R.id.section_version);
        section_version.addView(inflateListRow(getText(R.string.label_version),true,false,false,false,null));
        // The version row is not clickable and has a null action, so inflateListRow hides its
        // chevron and attaches no listener.
        section_version.addView(inflateListRow(HaloMobileLib.getLib().getApplicationVersion(),false,true,false,false,null));
    }

    private void updateSocialNetworksSection() {
        Log.v(TAG, "updateSocialNetworksSection(...)");
        LinearLayout section_social_networks = (LinearLayout) findViewById(R.id.section_social_networks);
        // Clearing first lets this method be called again after linking or unlinking without
        // stacking duplicate rows.
        section_social_networks.removeAllViews();
        section_social_networks.addView(inflateListRow(getText(R.string.label_social_networks),true,false,false,false,null));

        // Whether a token is stored decides the middle row. With a token the row offers unlinking;
        // with null it offers linking.
        if (HaloServices.getInstance().getPreferencesService().getFbAccessToken() != null) {
            section_social_networks.addView(inflateListRow(getText(R.string.label_facebook_unlink),false,false,true,false,OnItemClick.UNLINK_FACEBOOK));
        } else {
            section_social_networks.addView(inflateListRow(getText(R.string.label_link_to_facebook),false,false,true,false,OnItemClick.LINK_FACEBOOK));
        }

        // The only switch row; it is also the section's last row, so it carries the closing
        // background.
        section_social_networks.addView(inflateListRow(getText(R.string.label_auto_share_on_facebook),false,true,false,true,OnItemClick.AUTO_SHARE_TO_FB));
    }

    /**
     * Inflate a list row to add it to the list.
     * @param text the text shown in the list row
     * @param isHeader true will draw the overlay for a header title
     * @param isLastRow draw an overlay for last item
     * @param clickable react to click events
     * @param isSwitchRow this list item contains a switch instead of a pointing to an internal menu
     * @param onItemClick when user interacts with the list row, this action would be launched
     * @return the created view
     */
    private View inflateListRow(CharSequence text,boolean isHeader,boolean isLastRow,boolean clickable,boolean isSwitchRow,final OnItemClick onItemClick){
        View view = null;

        // Both layouts must contain views with the ids row and text, because the lookups below run
        // for either choice.
        if (isSwitchRow) {
            view = getLayoutInflater().inflate(R.layout.list_row_switch, null);
        } else {
            view = getLayoutInflater().inflate(R.layout.list_row, null);
        }

        final LinearLayout row = ((LinearLayout) view.findViewById(R.id.row));
        final TextView txt_view = (TextView)view.findViewById(R.id.text);

        txt_view.setText(text);

        // Backgrounds are chosen in this order: header, last row, middle row. Middle rows also get
        // a 1dp bottom margin, so a thin gap separates them from the next row.
        if (isHeader) {
            row.setBackgroundResource(R.drawable.bk_list_title_row);
            txt_view.setTypeface(typeface_semi_bold);
        } else {
            if (isLastRow) {
                row.setBackgroundResource(R.drawable.bk_list_last_row);
            } else {
                LinearLayout.LayoutParams p =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                p.setMargins(0, 0, 0, ImageService.dpToPx(1.0F, this));
                row.setLayoutParams(p);
                row.setBackgroundResource(R.drawable.bk_list_middle_row);
            }
            txt_view.setTypeface(typeface_normal);
        }

        if (isSwitchRow) { // sets up a SWITCH because it is used to enable/disable some features
            final Switch switch_toggle = (Switch)view.findViewById(R.id.switch_toggle);
            // Only the auto-share switch takes its initial state from the profile; any other
            // switch row keeps the state set in the layout.
            if (onItemClick == OnItemClick.AUTO_SHARE_TO_FB)
                switch_toggle.setChecked(HaloServices.getInstance().getPreferencesService().getProfile().isFbAllowAutoShare());

            switch_toggle.setSwitchTypeface(typeface_normal);

            // The listener is attached after setChecked, so setting the initial state does not
            // send a profile update.
            switch_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.v(TAG, "onCheckedChanged");
                    if (onItemClick == OnItemClick.AUTO_SHARE_TO_FB)
                        updateProfile(isChecked, switch_toggle, false);
                }
            });

        } else { // plain row that reacts to clicks
            // A non-clickable row also loses its chevron, so the arrow is shown only on rows that
            // respond to taps.
            row.setClickable(clickable);

            if (!clickable) {
                view.findViewById(R.id.chevron).setVisibility(View.GONE);
            }

            // The listener is attached only when there is an action, so header and version rows
            // ignore taps.
            if (onItemClick != null) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        processClick(onItemClick);
                    }
                });
            }
        }
        return view;
    }

    /**
     * Updates profile to set or unset autoshare to Facebook
     * @param switch_toggle The switch toggle to be check/unchecked accordingly
     */
    public void updateProfile(final boolean auto, final Switch switch_toggle, final boolean refreshView){
        // Sets the flag on the profile taken from preferences and sends it through the profile
        // service. The progress dialog shown here is dismissed first in the callback, on success
        // and on failure alike.
        Log.v(TAG, "updateProfile()");
        ConsumerProfile consumerProfile = HaloServices.getInstance().getPreferencesService().getProfile();
        consumerProfile.setFbAllowAutoShare(auto);
        DialogUtils.showLoadingProgressDialog(this,getString(R.string.label_submitting_changes));
        HaloServices.getInstance().getProfileService().updateProfile(this, consumerProfile,new ProfileService.PartialProfileServiceDelegate() {
            @Override
            public void updatedProfile(ConsumerProfile profile, DataError error) {
                DialogUtils.dismissProgressDialog();
                // Success requires both a returned profile and no error. The switch is then set
                // from the server's value, and the returned profile replaces the stored one.
                if (profile!=null && error == null){
                    Log.d(TAG, "Profile updated: " + profile);
                    // switch_toggle is null when called from unlinkFacebook, which instead passes
                    // refreshView true so the whole social section is rebuilt.
                    if (switch_toggle != null)
                        switch_toggle.setChecked(profile.isFbAllowAutoShare());
                    HaloServices.getInstance().getPreferencesService().setProfile(profile);

                    CharSequence text = getString(R.string.label_update_profile_success);
                    Toast.makeText(UserProfileActivity.this, text, Toast.LENGTH_SHORT).show();
                    if (refreshView)
                        updateSocialNetworksSection();

                } else {
                    ((WalletMasterApplication)getApplication()).checkUserIsAuthenticated(UserProfileActivity.this);

                    Log.e(TAG, "Couldn't update profile: " + error.toString());
                    DialogUtils.showAlert(UserProfileActivity.this,
                            getString(R.string.label_updating_profile_failure_title),
                            getString(R.string.label_creating_profile_failure_body),
                            getString(R.string.alert_ok));
                }
            }
        });
    }

    private void processClick(OnItemClick onItemClick) {
        Log.v(TAG, "processClick()");
        Log.d(TAG, "onClick:" + onItemClick);

        // Enum values with no case here fall to the empty default and do nothing. The auto-share
        // switch is handled by its own change listener, not by this method.
        switch (onItemClick) {
            case TERMS:
                // The URL is the library's base URL with /profiles/terms appended. The web view
                // type constant tells GenericWebViewActivity which page it is showing.
                showWebView(HaloMobileLib.getLib().getBaseUrl() + "/profiles/terms",SystemUtil.WEB_VIEW_TC);
                break;
            case POLICY:
                showWebView(HaloMobileLib.getLib().getBaseUrl() + "/profiles/policy",SystemUtil.WEB_VIEW_POLICY);
                break;
            case VIEW_HISTORY:
                showPurchaseHistory();
                break;
            case EDIT_CARDS:
                showPaymentMethods();
                break;
            case SEND_FEEDBACK:
                sendFeedback();
                break;
            case UNLINK_FACEBOOK:
                showUnlinkFbAccountDialog();
                break;
            case LINK_FACEBOOK:
                linkFacebook();
                break;
            default:
        }
    }

    /**
     * Opens an e-mail to the support team indicating it is a feedback related message
     */
    private void sendFeedback() {
        Log.v(TAG, "sendFeedback()");
        // Keeps "n/a" if the package lookup fails, so the mail can still be written without the
        // version.
        String appVersion = "n/a";
        try {
            appVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appName = "n/a";
        try {
            appName = (String) this.getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.loadLabel(this.getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String platform = getString(R.string.label_android);
        String osVersion = Build.VERSION.RELEASE;
        String device = Build.MANUFACTURER + " " + Build.MODEL;
        // Assumes a stored profile with a non-null profile id, since toString is called directly.
        String profileId = HaloServices.getInstance().getPreferencesService().getProfile().getProfileId().toString();

        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto links. If none is
        // installed, startActivity throws ActivityNotFoundException, which the catch below turns
        // into a toast.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", getString(R.string.feedback_email_recipient), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject) + " - " + appName);
        // The body is body1, a newline, a single line shaped like "name - version | platform -
        // osVersion | maker model | profileId", another newline, then body2 and two newlines.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_email_body1) + "\n"
                + appName + " - " + appVersion + " | " + platform + " - " + osVersion + " | " + device + " | " + profileId + "\n"
                + getString(R.string.feedback_email_body2) + "\n\n");
        try{
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.toast_no_email), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a dialog asking user to confirm unlinking
     */
    private void showUnlinkFbAccountDialog() {
        Log.v(TAG, "showUnlinkFbAccountDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.label_unlinking_account));
        builder.setMessage(getString(R.string.label_unlink_fb_ccount_confirm));
        // Only the positive button starts the unlink; the negative button's empty listener just
        // lets the dialog close.
        builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //user confirmed unlinking
                unlinkFacebook();
            }
        });
        builder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //user cancelled unlinking
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Unlinks consumer Facebook account (removes current FB permissions from the app)
     */
    private void unlinkFacebook() {
        Log.v(TAG, "unlinkFacebook()");
        // Shown before the asynchronous request and dismissed in its callback.
        DialogUtils.showLoadingProgressDialog(this, getString(R.string.contacting_facebook));
        // A DELETE on me/permissions, sent with the stored token, revokes the permissions this app
        // holds on the user's account.
        new GraphRequest(HaloServices.getInstance().getPreferencesService().getFbAccessToken(),
                "me/permissions",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG, "GraphRequest onCompleted: " + response.getRawResponse());
                        DialogUtils.dismissProgressDialog();
                        if (response.getError() != null) {
                            Log.e(TAG, response.getError().toString());
                        } else {
                            Log.d(TAG, "Permissions was removed");
                            Toast.makeText(UserProfileActivity.this,getString(R.string.label_completed),Toast.LENGTH_SHORT).show();
                        }
                        // Runs whether or not the Graph call returned an error, so the app treats
                        // the account as unlinked either way. It clears the SDK and stored tokens,
                        // then turns auto-share off on the server; refreshView true makes
                        // updateProfile rebuild the social rows once the update succeeds.
                        AccessToken.setCurrentAccessToken(null);
                        HaloServices.getInstance().getPreferencesService().setFbAccessToken(null);
                        updateProfile(Boolean.FALSE, null, true);
                    }
                }
        ).executeAsync();
    }

    /**
     * Handles linking of consumer to his/her Facebook account
     */
    private void linkFacebook() {
        Log.v(TAG, "linkFacebook()");
        // The callback is registered before login starts, so the result delivered through
        // onActivityResult has somewhere to go.
        initializeFacebookRegisterCallback(callbackManager);
        LoginManager loginManager = LoginManager.getInstance();
        // WEB_ONLY makes the SDK use its web login flow instead of any installed Facebook app.
        loginManager.setLoginBehavior(LoginBehavior.WEB_ONLY);
        // Asks for the publish_actions permission; the result comes back through onActivityResult
        // to the callback registered above.
        loginManager.logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
    }

    /**
     * Initializes callbacks for Facebook registration
     * @param cManager The current callback manager
     */
    private void initializeFacebookRegisterCallback(CallbackManager cManager) {
        LoginManager.getInstance().registerCallback(cManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // User logged in
                        Log.d(TAG, "LoginManager onSuccess");
                        // The token is stored in both the SDK and the preferences service. The
                        // preferences copy is what updateSocialNetworksSection checks, so the
                        // rebuild switches the row to Unlink.
                        AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                        HaloServices.getInstance().getPreferencesService().setFbAccessToken(loginResult.getAccessToken());
                        Toast.makeText(UserProfileActivity.this, getString(R.string.label_facebook_account_linked),Toast.LENGTH_LONG).show();
                        updateSocialNetworksSection();
                    }

                    @Override
                    public void onCancel() {
                        // User cancelled the login process
                        Log.d(TAG, "LoginManager onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Login process failed
                        Log.e(TAG, "LoginManager onError: " + exception.getMessage());
                        Toast.makeText(UserProfileActivity.this, getString(R.string.facebook_link_failed),Toast.LENGTH_LONG).show();
                        // On error both tokens are cleared so no partial link remains. onCancel,
                        // by contrast, leaves the token state as it was.
                        AccessToken.setCurrentAccessToken(null);
                        HaloServices.getInstance().getPreferencesService().setFbAccessToken(null);
                    }
                }
        );

    }

    private void showPaymentMethods() {
        Log.v(TAG, "showPaymentMethods()");
        Intent intent = new Intent(this, PaymentMethodsActivity.class);
        startActivity(intent);
    }

    public void showWebView(String url, int webViewType){
        Log.v(TAG,"showWebView()");
        Intent intent = new Intent(this, GenericWebViewActivity.class);
        // The URL and page type are passed as extras under the keys url and webViewType.
        intent.putExtra("url", url);
        intent.putExtra("webViewType", webViewType);
        startActivity(intent);
        // Called right after startActivity so the new screen fades in instead of using the default
        // transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Shows the Purchase History screen
     */
    public void showPurchaseHistory() {
        Log.v(TAG, "showPurchaseHistory()");
        Intent intent = new Intent(this, PurchaseHistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Takes care of closing the session by deleting logged consumer information and returns to previous screen
     * @param v the clicked view
     */
    public void logOutClick(View v) {
        Log.v(TAG, "logOutClick()");
        // Logs out first, then sets the result returned to the caller (the value of EDIT_PROFILE,
        // 2), reports the event, and finishes, which returns the user to the previous screen.
        HaloServices.getInstance().getAuthenticationService().logConsumerOut();
        setResult(EDIT_PROFILE);
        ((WalletMasterApplication)getApplication()).reportEventToGoogleAnalytics(
                getString(R.string.ga_event_category_profile),
                getString(R.string.ga_event_action_sign_out),
                null);
        finish();
    }

    public void editProfileClick(View v) {
        Log.v(TAG, "editProfileClick()");
        Intent intent = new Intent(this, EditProfileActivity.class);
        // onActivityResult does not branch on this request code; the edited profile is shown
        // because onResume reloads it.
        startActivityForResult(intent, EDIT_PROFILE);
    }

    public void changePasswordClick(View v) {
        Log.v(TAG, "changePasswordClick()");
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivityForResult(intent, CHANGE_PASSWORD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(...)");
        // Every result, including those from the edit-profile and change-password screens, is
        // passed to the callback manager, which completes the Facebook login flow started in
        // linkFacebook.
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the result to the Facebook login flow
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Identifies the action attached to a row; processClick and the switch listener compare
     * against these values to decide what a tap or toggle does.
     */
    private enum OnItemClick {
        TERMS,
        POLICY,
        EDIT_PROFILE,
        CHANGE_PASSWORD,
        VIEW_HISTORY,
        EDIT_CARDS,
        SEND_FEEDBACK,
        AUTO_SHARE_TO_FB,
        LINK_FACEBOOK,
        UNLINK_FACEBOOK
    }

}
