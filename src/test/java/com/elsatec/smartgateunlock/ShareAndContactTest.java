/*
 * Robolectric tests for sharing the regular key, the buy page and the Contact Us screen. Sharing
 * reaches the share chooser only when the key typed into its prompt equals the stored one; a wrong
 * or short key gives a tip instead, and with no connection nothing is asked. The buy row and the
 * website link both open a sheet dialog holding a WebView, so the URL is read from the dialog
 * rather than from a started activity. Contact Us is checked intent by intent, in the order the
 * buttons are clicked, and then closed through its toolbar.
 */
package com.elsatec.smartgateunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6, 7 and 8: sharing the regular key, the buy page and Contact Us. */
public class ShareAndContactTest extends AppTest {

    @Test
    public void theRetypedStoredKeyGoesToTheShareSheet() {
        // The lock holds regular key "1010", the value typed into the prompt below.
        lockInRange(LOCK, -60, 5, "1010");
        MainActivity main = startConnected();
        // Counting dialogs before and after shows that the touch opens exactly one new dialog, the
        // key prompt, instead of sharing at once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        touch(main.findViewById(R.id.idShareSguKey));
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        keyPrompt("1010");
        // Sharing goes through a chooser, so the send intent is nested in it as EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // App name, the platform line separator, then the label and the key. Building the
        // separator with System.getProperty keeps the expected text right on any line-ending
        // convention.
        assertEquals("Smart Gate Unlock" + System.getProperty("line.separator") + "Regular Key: 1010",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anotherOrAShortKeyIsNotSharedAndWithoutALockNothingIsAsked() {
        // No lock is set up yet, so the share touch can only give the not-connected tip.
        MainActivity main = start();
        touch(main.findViewById(R.id.idShareSguKey));
        assertEquals("Not connected with any device", tip());

        lockInRange(LOCK, -60, 5, "1010");
        // This time the connection is made by tapping Unlock. waitUntil then polls, because the
        // status changes to Connected only once the lock answers.
        main.findViewById(R.id.Unlock).performClick();
        idleFor(3000);
        waitUntil(() -> "Connected".equals(text(main, R.id.idSguStatusText)));
        // Clears intents from the connection so the final null check concerns only the two failed
        // shares.
        shadowOf(main).clearNextStartedActivities();
        touch(main.findViewById(R.id.idShareSguKey));
        // A four-digit key that differs gives "Invalid". A two-digit one gives "Wrong", so the
        // length check and the match check report differently.
        keyPrompt("9999");
        assertEquals("Invalid Regular Key", tip());
        touch(main.findViewById(R.id.idShareSguKey));
        keyPrompt("10");
        assertEquals("Wrong Regular Key", tip());
        // Neither failed attempt may have reached the chooser.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /**
     * The WebView shadow records the last loaded URL without any network access.
     */
    private static String webPageOf(Dialog sheet) {
        return shadowOf((WebView) sheet.findViewById(R.id.loadUrl)).getLastLoadedUrl();
    }

    @Test
    public void theBuyRowOpensTheShopPageInASheetAndTheLoadingTipCloses() {
        MainActivity main = start();
        touch(main.findViewById(R.id.idGetDeviceLayout));
        // Two dialogs are shown: the loading tip first, then the sheet, which is why the loading
        // one is taken as the second-to-last below.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("http://shop.example/buy/", webPageOf(sheet));
        assertEquals("Loading ...", tip());
        Dialog loading = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertTrue(loading.isShowing());
        // Three seconds of simulated time are enough for the loading tip to be dismissed.
        idleFor(3000);
        assertFalse(loading.isShowing());
    }

    @Test
    public void contactUsStartsEachWayToReachSupport() {
        MainActivity main = start();
        touch(main.findViewById(R.id.idCallForHelp));
        ContactUs contact = next(main, ContactUs.class);
        // Opening Contact Us starts no other activity alongside it.
        assertNull(shadowOf(main).getNextStartedActivity());

        contact.findViewById(R.id.btn_email_us).performClick();
        // Email also goes through a chooser, so the send intent is read from EXTRA_INTENT; only
        // the first recipient is checked.
        Intent email = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("info@company.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        contact.findViewById(R.id.btn_call_us).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The expected URI is built from the support_number resource with Uri.fromParts, so the
        // number must be encoded the same way.
        assertEquals(Uri.fromParts("tel", app.getString(R.string.support_number), null), dial.getData());

        contact.findViewById(R.id.btn_messege_us).performClick();
        Intent sms = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Only the smsto scheme is checked, not the number after it.
        assertEquals("smsto", sms.getData().getScheme());

        contact.findViewById(R.id.btn_whatsapp_us).performClick();
        Intent whatsapp = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        // The intent is pinned to the WhatsApp package, so only that app can take it.
        assertEquals("com.whatsapp", whatsapp.getPackage());

        contact.findViewById(R.id.idVisitWebsite).performClick();
        // The website opens in the same web sheet as the buy page, not through a started browser
        // activity.
        assertEquals("http://website.example/", webPageOf(ShadowDialog.getLatestDialog()));

        navigationButton(contact).performClick();
        // The toolbar's navigation button must finish the screen.
        assertTrue(contact.isFinishing());
    }

    /**
     * Takes the first ImageButton child of the toolbar as its navigation button. The
     * AssertionError turns a missing button into a test failure rather than a null pointer later.
     */
    private static View navigationButton(Activity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.Toolbar_Top);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }
}
