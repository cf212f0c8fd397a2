/*
 * Shows an About screen for the app: it finds its views, fills in the version line, and wires taps
 * on its texts and logos to web pages or an email chooser, using links held by the shared
 * CMAboutApp object. onFindViews caches the views and calls setup on that shared object,
 * onPostFindViews writes the version text, and onSetListeners reads the shared object to attach
 * handlers. The handlers depend on that data, so setup has to run before onSetListeners. Every web
 * link goes through openWebsite, which shows an error dialog when no intent can be built.
 */
package com.zenvozo.cm_about_app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvozo.ade.core.Result;
import com.zenvozo.ade.core.util.AndroidUtils;
import com.zenvozo.ade.ui.dialog.InfoDialog;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.CMBasic;

@Layout(layoutName = "act_about", toolbarName = "tool_bar")
public class AboutActivity extends BasicActivity<CMBasic.Application<?, ?>> {
    private TextView version;
    private TextView buyCarrymap;
    private TextView contactDevelopers;
    private TextView privacyPolicy;
    private ImageView carrymapLogo;
    private ImageView developerLogo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden whenever this window gains focus, even if a view would
        // ask for it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();
        version = (TextView) findViewById(R.id.act_about_summary);
        buyCarrymap = (TextView) findViewById(R.id.act_about_buy_carrymap);
        contactDevelopers = (TextView) findViewById(R.id.act_about_contact_developer);
        privacyPolicy = (TextView) findViewById(R.id.act_about_privacy_policy);
        carrymapLogo = (ImageView) findViewById(R.id.act_about_carrymap_logo);
        developerLogo = (ImageView) findViewById(R.id.act_about_developer_logo);

        // Prepares the shared about data with this activity, because the click handlers set up
        // later read their links from it.
        CMAboutApp.shared.setup(this);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The format string takes two values, the version name and then the version code as
        // decimal text; for example, name "2.1" and code 45 fill it with "2.1" and "45".
        version.setText(String.format(getString(R.string.settings_about_version_title), getCastApplication().getVersionName(),
                Long.toString(getCastApplication().getVersionCode())));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base handler still runs, but its result is ignored: only the Up button is handled
        // here, and it closes the screen, while any other item reports false.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        final CMAboutApp data = CMAboutApp.shared;
        buyCarrymap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buying is optional, so the tap does nothing when the shared data has no buy
                // entry.
                CMAboutApp.CarryMapBuilderBuy buyUrl = data.getBuilderBuy();
                if (null != buyUrl)
                    openWebsite(buyUrl.getUrl());
            }
        });
        carrymapLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String logoUrl = data.getLogo().getUrl();
                // An empty logo link means the logo has no destination, so the tap is ignored.
                if (!logoUrl.isEmpty())
                    openWebsite(logoUrl);
            }
        });
        final CMAboutApp.ContactDevelopers contactDevelopersData = data.getContactDevelopers();
        // Without contact data the text gets no listener at all, so taps on it do nothing.
        if (null != contactDevelopersData)
            contactDevelopers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appName = getCastApplication().brandData.getAppName();
                    // The body is filled from the string resource with the device model, Android
                    // release, app name, version name and a description text, in that order; the
                    // subject joins the app name and version with a space, for example "App 2.1".
                    String message = getString(R.string.settings_bug_report_msg, Build.MODEL, Build.VERSION.RELEASE, appName, getCastApplication().getVersionName(), getString(R.string.settings_bug_report_msg_description));
                    Result<Intent> resEmail = AndroidUtils.sendEmail(new String[]{contactDevelopersData.getEmail()}, String.format("%s %s", appName, getCastApplication().getVersionName()), message, null);
                    // When sendEmail reports an error nothing is shown; otherwise the user picks a
                    // mail client from a chooser.
                    if (!resEmail.isError()) {
                        Intent intent = resEmail.getData();
                        startActivity(Intent.createChooser(intent, getString(R.string.msg_choose_email_client)));
                    }
                }
            });

        final CMAboutApp.PrivacyPolicy privacyPolicyData = data.getPrivacyPolicy();
        if (null != privacyPolicyData)
            privacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebsite(privacyPolicyData.getUrl());
                }
            });

        final CMAboutApp.DeveloperLogo developerLogoData = data.getDeveloperLogo();
        if (null != developerLogoData) {
            developerLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWebsite(developerLogoData.getUrl());
                }
            });
        }
    }

    /**
     * Shared by every web link on this screen: when AndroidUtils.openWebsite returns an error, its
     * message is shown in an info dialog instead of starting an activity.
     */
    private void openWebsite(String url) {
        Result<Intent> res = AndroidUtils.openWebsite(url);
        if (res.isError()) {
            InfoDialog dialog = new InfoDialog(this);
            dialog.show(res.getMessage());
        } else
            startActivity(res.getData());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume, not only when the screen is created.
        setTitle(getString(R.string.settings_about_application_title));
    }
}
