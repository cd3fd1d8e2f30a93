/*
 * The main screen. onCreate picks the account to show, sends the user to Welcome when there is
 * none, builds the one-pane or two-pane controller and shares viewContext with the drawer
 * fragment, which calls back through onMailboxChanged and onSelectContacts. Each callback swaps
 * the content frame's fragment and closes the drawer, and drawer open and close events are
 * forwarded to a content fragment that implements OnDrawerStateChangeListener.
 */
package com.melbetra.seedmail;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.emailcommon.provider.Account;
import com.melbetra.seedmail.fragment.DrawerFragment;
import com.melbetra.seedmail.fragment.MailContactsFragment2;
import com.melbetra.seedmail.fragment.MailListFragmentTest;
import com.melbetra.seedmail.provider.SDAccount;
import com.zenlefen.email.MessageListContext;
import com.zenlefen.email.Preferences;
import com.zenlefen.email.activity.UIControllerBase;
import com.zenlefen.email.activity.UIControllerOnePane;
import com.zenlefen.email.activity.UIControllerTwoPane;
import com.zenlefen.email.activity.UiUtilities;
import com.zenlefen.email.activity.Welcome;
import com.zenlefen.email.activity.setup.AccountSetupBasics2;

/**
 * The main screen: DrawerFragment (accounts and mailboxes) in the drawer, and the picked mailbox's
 * list or the contacts in the content frame.
 */
public class MailActivity extends Activity implements DrawerFragment.OnDrawerItemSelectListener {
    /**
     * Intent extra that carries the account id from createOpenAccountIntent to onCreate.
     */
    private static final String EXTRA_ACCOUNT_ID = "accountId";
    public DrawerLayout mDrawerContainer;
    public ActionBar mActionBar;
    /** Shared with DrawerFragment, which changes it as the user picks accounts and mailboxes. */
    public MessageListContext viewContext;
    public UIControllerBase mUIController;

    /** Told by MailActivity when the drawer opens or closes over it. */
    public interface OnDrawerStateChangeListener {
        void onDrawerLayoutOpened();

        void onDrawerLayoutClosed();
    }

    /**
     * A caller can use the combined view's id here as well as a real account's.
     */
    public static Intent createOpenAccountIntent(Context context, long accountId) {
        return new Intent(context, MailActivity.class).putExtra(EXTRA_ACCOUNT_ID, accountId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long defaultId = Account.getDefaultAccountId(this);
        // -1 means no account rows exist at all.
        if (defaultId == -1) {
            startActivity(new Intent(this, Welcome.class));
            // finish and return stop the rest of onCreate, so no layout or controller is built for
            // an empty account list.
            finish();
            return;
        }
        // Without the extra, the last used account from Preferences is taken.
        long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID,
                Preferences.getPreferences(this).getLastUsedAccountId());
        // The combined view's id belongs to no row, so it skips the lookup; an id whose account is
        // gone falls back to the default, e.g. a deleted account 4 becomes default account 2.
        if (accountId != Account.ACCOUNT_ID_COMBINED_VIEW && Account.restoreAccountWithId(this, accountId) == null) {
            accountId = defaultId;
        }
        // The list context starts with the chosen account and a mailbox id of -1.
        viewContext = new MessageListContext(accountId, -1);
        // The chosen id goes into a static field of SDAccount and into Preferences, so later code
        // and the next launch start from the same account.
        SDAccount.mCurrentAccountId = accountId;
        Preferences.getPreferences(this).setLastUsedAccountId(accountId);
        // The controller type is chosen once per creation, from UiUtilities.useTwoPane.
        mUIController = UiUtilities.useTwoPane(this) ? new UIControllerTwoPane(this) : new UIControllerOnePane(this);
        mUIController.setListContext(viewContext);
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // inflates DrawerFragment, which reads viewContext and mActionBar
        setContentView(R.layout.mail_activity);
        ((DrawerFragment) getFragmentManager().findFragmentById(R.id.drawer_fragment))
                .setOnMailboxChangedListener(this);
        // Kept in a field because onOptionsItemSelected and showContent open and close the drawer
        // through it.
        mDrawerContainer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Only a content fragment that implements OnDrawerStateChangeListener hears of drawer
        // changes; any other fragment is skipped.
        mDrawerContainer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                Fragment content = getFragmentManager().findFragmentById(R.id.content_frame);
                if (content instanceof OnDrawerStateChangeListener) {
                    ((OnDrawerStateChangeListener) content).onDrawerLayoutOpened();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                Fragment content = getFragmentManager().findFragmentById(R.id.content_frame);
                if (content instanceof OnDrawerStateChangeListener) {
                    ((OnDrawerStateChangeListener) content).onDrawerLayoutClosed();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mail_activity, menu);
        return true;
    }

    /** Search and contacts are handled by the fragments. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the drawer, as set up by setDisplayHomeAsUpEnabled in
                // onCreate.
                mDrawerContainer.openDrawer(Gravity.START);
                return true;
            case R.id.action_add_account:
                startActivity(new Intent(this, AccountSetupBasics2.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMailboxChanged(MessageListContext listContext) {
        // A new MessageListContext copies only the account and mailbox ids, so the list fragment
        // does not hold the object that the drawer keeps changing.
        showContent(MailListFragmentTest.newInstance(new MessageListContext(listContext.mAccountId, listContext.getMailboxId())));
    }

    @Override
    public void onSelectContacts(MessageListContext listContext) {
        MailContactsFragment2 contacts = (MailContactsFragment2) MailContactsFragment2.newInstance();
        contacts.setViewContext(listContext);
        showContent(contacts);
    }

    /**
     * replace drops whatever fragment the content frame held, then the drawer closes so the new
     * content shows.
     */
    private void showContent(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        mDrawerContainer.closeDrawers();
    }
}
