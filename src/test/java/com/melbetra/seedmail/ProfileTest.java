/*
 * Drives the profile page in Robolectric against a local HTTP profile server. setUp starts the
 * server on a free port, points the seedmail.server property at it, stores an initial profile for
 * TestEnv.EMAIL and saves an account. tearDown waits for queued mail work, then stops the server
 * and clears the property. One test edits every field and the avatar, presses done, and checks the
 * drawer header, the account row, the provider's stored profile and the cached icon. The other
 * stops the server first and expects a failure toast with the page left open.
 */
package com.melbetra.seedmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.melbetra.seedmail.provider.SeedMailContentProvider;
import com.melbetra.seedmail.utils.Constants;
import com.melbetra.seedmail.utils.GetInternetData;
import com.melbetra.seedmail.utils.UserInfoJsonParser2;
import com.sun.net.httpserver.HttpServer;
import com.zenlefen.email.activity.setup.AccountSetupProfile;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Robolectric's application context, used for the account and provider calls below.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HttpServer mServer;
    private Account mAccount;
    /**
     * Set only by the onFinish callback that open() registers, so it stays 0 until the page
     * reports a finish; the failure test relies on that.
     */
    private long mFinishedId;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port, and the port actually bound is read back on the next
        // line.
        mServer = ProfileServer.start(0);
        System.setProperty("seedmail.server", "http://127.0.0.1:" + mServer.getAddress().getPort());
        // Seeds the profile the page should load: name Ann, company Acme, department Sales and
        // title Rep. The first test waits for and asserts these values before editing them.
        GetInternetData.postProfileToSD(mContext, Constants.getUserInfoUrl2(TestEnv.EMAIL), Arrays.asList(
                new BasicNameValuePair("name", "Ann"), new BasicNameValuePair("company", "Acme"),
                new BasicNameValuePair("department", "Sales"), new BasicNameValuePair("title", "Rep")));
        mAccount = new Account();
        mAccount.mEmailAddress = TestEnv.EMAIL;
        mAccount.mSenderName = "Ann";
        mAccount.mImapHost = "127.0.0.1";
        mAccount.mImapPort = 1; // no server
        // Saving assigns mId, which both tests pass to the profile page and the first test uses to
        // reread the account.
        mAccount.save(mContext);
    }

    @After
    public void tearDown() throws Exception {
        // Drains the worker while the server is still up, and only then stops the server.
        TestEnv.drain();
        mServer.stop(0);
        System.clearProperty("seedmail.server");
    }

    /** Opens the page as the drawer header does. */
    private AccountSetupProfile open() {
        Activity drawer = Robolectric.buildActivity(Activity.class).setup().get();
        // Passes FROM_USER_ICON and a callback, so a finished save would show up in mFinishedId.
        AccountSetupProfile.actionAccountSetupProfile(drawer, mAccount.mId, TestEnv.EMAIL,
                AccountSetupProfile.FROM_USER_ICON, new AccountSetupProfile.AccountSetupProfileCallback() {
                    public void onFinish(long accountId) {
                        mFinishedId = accountId;
                    }
                });
        // Builds the page from the intent the drawer activity tried to start, so it gets the same
        // extras a real launch would.
        return Robolectric.buildActivity(AccountSetupProfile.class, shadowOf(drawer).getNextStartedActivity())
                .setup().get();
    }

    private static EditText field(Activity page, int id) {
        return (EditText) page.findViewById(id);
    }

    @Test
    public void doneStoresTheEditedProfileAndTheDrawerHeaderShowsIt() throws Exception {
        MailActivity main = Robolectric.buildActivity(MailActivity.class,
                MailActivity.createOpenAccountIntent(mContext, mAccount.mId)).setup().get();
        // Tapping the header's people_info view is what starts the profile page; the next line
        // takes that intent from the main activity.
        main.findViewById(R.id.people_info).performClick();
        final AccountSetupProfile page = Robolectric.buildActivity(AccountSetupProfile.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The fields are filled after the page loads the seeded profile, so the test idles the
        // main looper until company reads Acme before checking the rest.
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Acme".equals(field(page, R.id.profile_company_et).getText().toString());
            }
        });
        assertEquals("Ann", field(page, R.id.profile_name_et).getText().toString());
        assertEquals("Sales", field(page, R.id.profile_department_et).getText().toString());
        assertEquals("Rep", field(page, R.id.profile_title_et).getText().toString());

        field(page, R.id.profile_name_et).setText("Ann Lee");
        field(page, R.id.profile_company_et).setText("Globex");
        field(page, R.id.profile_department_et).setText("R&D");
        field(page, R.id.profile_title_et).setText("Lead");
        Bundle state = new Bundle();
        page.onSaveInstanceState(state); // a rotation keeps the typed fields
        // The saved bundle must carry the view hierarchy state, which is where the typed EditText
        // contents are kept.
        assertTrue(state.containsKey("android:viewHierarchyState"));
        // A new avatar: a PNG from the gallery, then the crop screen's bitmap.
        page.findViewById(R.id.profile_avatar_icon).performClick();
        // The avatar dialog's neutral button is taken as the gallery choice; idling the main
        // looper lets its click handling start the picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Answers the picker with a PNG file URI. The page then starts the crop screen, which is
        // answered next with a 250 by 250 bitmap in the data extra.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/avatar.png")));
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888)));
        page.findViewById(R.id.profile_done).performClick();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });

        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.people_info_displayname)).getText().toString());
        ImageView icon = (ImageView) main.findViewById(R.id.people_info_icon);
        // The header shows the 250 pixel cropped avatar scaled to 120 pixels wide.
        assertEquals(120, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // Done writes the new name into the account's sender name as well as into the provider's
        // profile record checked below.
        assertEquals("Ann Lee", Account.restoreAccountWithId(mContext, mAccount.mId).mSenderName);
        UserInfoJsonParser2 held = SeedMailContentProvider.getInstance().getUserInfo2(mContext, TestEnv.EMAIL);
        assertEquals("Ann Lee", held.name);
        assertEquals("Globex", held.company);
        assertEquals("R&D", held.department);
        assertEquals("Lead", held.title);
        // The uploaded avatar is cached under the icon URL built from the user's email.
        assertNotNull(GetInternetData.getFromSD(Constants.getUserIconUrl(TestEnv.EMAIL)));

        Account bob = new Account();
        bob.mEmailAddress = "bob@localhost";
        bob.save(mContext);
        // Uses the overload without a callback. A second account with another address must open
        // with an empty avatar, so Ann's cached icon must not carry over.
        AccountSetupProfile.actionAccountSetupProfile(main, bob.mId, bob.mEmailAddress, AccountSetupProfile.FROM_USER_ICON);
        AccountSetupProfile second = Robolectric.buildActivity(AccountSetupProfile.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertNull(((ImageView) second.findViewById(R.id.profile_avatar_icon)).getDrawable()); // not Ann's
    }

    @Test
    public void doneWithTheServerDownShowsFailureAndStays() throws Exception {
        // Stopping the server before opening the page makes the done request fail.
        mServer.stop(0);
        AccountSetupProfile page = open();
        field(page, R.id.profile_company_et).setText("Globex");
        page.findViewById(R.id.profile_done).performClick();
        // Waits for any toast, then checks that it is the update-failure message.
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });

        assertEquals(mContext.getString(R.string.account_setup_porfile_data_update_fails),
                ShadowToast.getTextOfLatestToast());
        // On failure the page neither finishes nor calls onFinish, which leaves mFinishedId at 0.
        assertFalse(page.isFinishing());
        assertEquals(0, mFinishedId);
    }
}
