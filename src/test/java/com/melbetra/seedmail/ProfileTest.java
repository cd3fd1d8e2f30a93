package com.melbetra.seedmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HttpServer mServer;
    private Account mAccount;
    private long mFinishedId;

    @Before
    public void setUp() throws Exception {
        mServer = ProfileServer.start(0);
        System.setProperty("seedmail.server", "http://127.0.0.1:" + mServer.getAddress().getPort());
        GetInternetData.postProfileToSD(mContext, Constants.getUserInfoUrl2(TestEnv.EMAIL), Arrays.asList(
                new BasicNameValuePair("name", "Ann"), new BasicNameValuePair("company", "Acme"),
                new BasicNameValuePair("department", "Sales"), new BasicNameValuePair("title", "Rep")));
        mAccount = new Account();
        mAccount.mEmailAddress = TestEnv.EMAIL;
        mAccount.mSenderName = "Ann";
        mAccount.save(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        System.clearProperty("seedmail.server");
    }

    /** Opens the page as the drawer header does. */
    private AccountSetupProfile open() {
        Activity drawer = Robolectric.buildActivity(Activity.class).setup().get();
        AccountSetupProfile.actionAccountSetupProfile(drawer, mAccount.mId, TestEnv.EMAIL,
                AccountSetupProfile.FROM_USER_ICON, new AccountSetupProfile.AccountSetupProfileCallback() {
                    public void onFinish(long accountId) {
                        mFinishedId = accountId;
                    }
                });
        return Robolectric.buildActivity(AccountSetupProfile.class, shadowOf(drawer).getNextStartedActivity())
                .setup().get();
    }

    private static EditText field(Activity page, int id) {
        return (EditText) page.findViewById(id);
    }

    @Test
    public void doneStoresTheEditedProfile() throws Exception {
        final AccountSetupProfile page = open();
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
        // The crop screen's result, as onActivityResult receives it.
        ReflectionHelpers.callInstanceMethod(page, "onActivityResult", ClassParameter.from(int.class,
                AccountSetupProfile.CAMERA_RESULT_CUT_OVER), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().putExtra("data",
                        Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888))));
        page.findViewById(R.id.profile_done).performClick();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mFinishedId == mAccount.mId;
            }
        });

        assertTrue(page.isFinishing());
        assertEquals("Ann Lee", Account.restoreAccountWithId(mContext, mAccount.mId).mSenderName);
        UserInfoJsonParser2 held = SeedMailContentProvider.getInstant().getUserInfo2(mContext, TestEnv.EMAIL);
        assertEquals("Ann Lee", held.name);
        assertEquals("Globex", held.company);
        assertEquals("R&D", held.department);
        assertEquals("Lead", held.title);
        assertNotNull(GetInternetData.getFromSD(Constants.getUserIconUrl(TestEnv.EMAIL)));
    }

    @Test
    public void doneWithTheServerDownShowsFailureAndStays() throws Exception {
        mServer.stop(0);
        AccountSetupProfile page = open();
        field(page, R.id.profile_company_et).setText("Globex");
        page.findViewById(R.id.profile_done).performClick();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });

        assertEquals(mContext.getString(R.string.account_setup_porfile_data_update_fails),
                ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertEquals(0, mFinishedId);
    }
}
