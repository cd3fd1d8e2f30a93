package com.melbetra.seedmail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.emailcommon.provider.Account;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zenlefen.email.RefreshManager;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Shared test setup: a GreenMail server on loopback, an account on it, and waiting for the app. */
public class TestEnv {
    public static final String EMAIL = "user@localhost";
    public static final String PASSWORD = "secret";

    public static GreenMail startGreenMail() {
        // android-mail's mailcap comes first on the class path; GreenMail needs its own handlers.
        MailcapCommandMap commands = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        for (String handler : new String[] {"text_plain:text/plain", "text_html:text/html",
                "multipart_mixed:multipart/*", "message_rfc822:message/rfc822"}) {
            String[] parts = handler.split(":");
            commands.addMailcap(parts[1] + ";; x-java-content-handler=org.eclipse.angus.mail.handlers." + parts[0]);
        }
        GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        greenMail.setUser(EMAIL, EMAIL, PASSWORD);
        return greenMail;
    }

    /** Saves an IMAP account on the server as the default account. */
    public static Account createAccount(Context context, GreenMail greenMail) {
        Account account = new Account();
        account.mEmailAddress = EMAIL;
        account.mDisplayName = EMAIL;
        account.mSenderName = "User";
        account.mPassword = PASSWORD;
        account.mImapHost = "localhost";
        account.mImapPort = greenMail.getImap().getPort();
        account.mSmtpHost = "localhost";
        account.mSmtpPort = greenMail.getSmtp().getPort();
        account.mIsDefault = 1;
        account.save(context);
        return account;
    }

    /** Puts a text mail in the user's INBOX on the server. */
    public static void deliver(GreenMail greenMail, String from, String subject, String text, long sent)
            throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(EMAIL));
        message.setSubject(subject);
        message.setText(text);
        message.setSentDate(new Date(sent));
        greenMail.getUserManager().getUser(EMAIL).deliver(message);
    }

    /** Waits for the app's mail server work to end, so that none of it runs into the next test. */
    public static void drain() throws Exception {
        FutureTask<Object> done = new FutureTask<Object>(new Runnable() {
            public void run() {
            }
        }, null);
        RefreshManager.WORKER.execute(done);
        done.get(20, TimeUnit.SECONDS);
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }
}
