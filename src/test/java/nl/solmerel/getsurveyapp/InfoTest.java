/*
 * Checks the Info screen's version text, its profile link and its rate dialog. The link opens as a
 * web address until the Twitter package is installed, and then as a twitter: uri. The dialog's
 * positive button opens the app's store page.
 */
package nl.solmerel.getsurveyapp;

import static nl.solmerel.getsurveyapp.SharedSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void showsTheVersionTheProfileLinkAndTheRateDialog() {
        Info info = Robolectric.buildActivity(Info.class).setup().get();
        assertEquals("Version 1.0", text(info, R.id.version_no));

        // With no Twitter package installed, the click opens the web profile address.
        info.findViewById(R.id.twitter_handle).performClick();
        assertEquals("https://twitter.com/example_account", shadowOf(info).getNextStartedActivity().getDataString());
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Installing the package in the shadow PackageManager changes what the next click opens to
        // the app's own uri scheme.
        shadowOf(info.getPackageManager()).installPackage(twitter);
        info.findViewById(R.id.twitter_handle).performClick();
        assertEquals("twitter://user?screen_name=example_account", shadowOf(info).getNextStartedActivity().getDataString());

        assertEquals("Rate Survey App", text(info, R.id.rate_app));
        info.findViewById(R.id.rate_app).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Called after the dialog's button click and before reading the next started activity.
        idle();
        // The store uri carries the app's package name as its id.
        assertEquals("market://details?id=nl.solmerel.getsurveyapp", shadowOf(info).getNextStartedActivity().getDataString());
    }
}
