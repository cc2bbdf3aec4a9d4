/*
 * Robolectric tests drive ActivityMain and ActivityAbout through the drawer, the back button,
 * store and library links and the rate prompt, and check which activity or URI each action starts.
 * Each started intent is read back from the application shadow's queue by nextStarted, which turns
 * it into a short class name or a data string so assertions compare plain text. Billing ownership
 * lives in a static set shared by all tests, so ownNothing empties it after each one.
 * installBrowser registers a fake https handler, so links that need a resolving activity can open
 * once it is called.
 */
package com.l.dan.customsound;

import static com.l.dan.customsound.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.anjlab.android.iab.v3.BillingProcessor;

import hotchemi.android.rate.AppRate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * The store URI that the Rate entry, the exit dialog's neutral button and the rate prompt's
     * positive button are all expected to start.
     */
    private static final String STORE_PAGE = "market://details?id=com.l.dan.customsound";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void ownNothing() {
        // ownedInTests is static and outlives a single test, so a purchase added in one test, such
        // as unlock_widgets, would otherwise hide drawer rows in the tests that follow.
        BillingProcessor.ownedInTests.clear();
    }

    /**
     * Explicit intents give their component's short class name, such as ".ActivityAbout"; implicit
     * ones give their data URI. When nothing was started, getNextStartedActivity returns null and
     * this throws NullPointerException, so each call also fails the test if no activity was
     * started.
     */
    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    // an app that opens web pages
    private void installBrowser() {
        // ACTION_VIEW with CATEGORY_DEFAULT on the https scheme is the shape that startActivity's
        // implicit web-link intents match; without the default category the filter would never
        // resolve them.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        // The activity has to be known to the package manager before an intent filter can be
        // attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp-land")
    public void wideScreensShowBothPagesSideBySide() {
        // On this wide landscape screen the pager adapter gives each page half the width, so both
        // fragments are created and laid out together.
        ActivityMain main = startMain();
        ViewPager pager = main.findViewById(R.id.container);

        assertEquals(0.5f, pager.getAdapter().getPageWidth(0), 0f);
        assertEquals(0.5f, pager.getAdapter().getPageWidth(1), 0f);
        // The sound fragment already exists at index 1 without any swipe, because both pages are
        // on screen at once.
        assertTrue(main.getSupportFragmentManager().getFragments().get(1) instanceof SoundFragment);

        // both pages show, so back asks to exit
        main.showSecondPage();
        // With both pages visible, back does not step back to page 0; it opens the exit dialog and
        // the pager stays on page 1.
        main.onBackPressed();
        assertTrue(latestDialog().isShowing());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theMenuButtonOpensTheDrawerAndEntriesActByTheirId() {
        // Owning unlock_widgets removes that row from the drawer, so every entry below it sits one
        // position higher than in AppStartTest's list.
        BillingProcessor.ownedInTests.add("unlock_widgets");
        ActivityMain main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.layoutDrawer);

        // The drawer slides open with an animation, so settle lets it finish before its open state
        // is read.
        main.findViewById(R.id.btnMenu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        chooseInDrawer(main, "About");
        settle(drawer);
        // Choosing an entry closes the drawer as well as running the entry's action.
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(".ActivityAbout", nextStarted());

        // Unlock widgets is gone, so the rows below it moved up
        chooseInDrawer(main, "Settings");
        assertEquals(".ActivitySettings", nextStarted());
        chooseInDrawer(main, "Rate this app");
        // With Robolectric's activity checking off, which is the default, market URIs start
        // without any app that resolves them, so the store form of each link is seen.
        assertEquals(STORE_PAGE, nextStarted());
        chooseInDrawer(main, "More soundboards");
        assertEquals("market://dev?id=YOUR_DEVELOPER_ID", nextStarted());

        // Share sends plain text with the store web address, so any app that accepts ACTION_SEND
        // text can take it.
        chooseInDrawer(main, "Share");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Check out Custom Sound at https://play.google.com/store/apps/details?id=com.l.dan.customsound",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storeLinksFallBackToTheWebPage() {
        ActivityMain main = startMain();
        // With checkActivities on, startActivity throws ActivityNotFoundException for intents
        // nothing resolves, as on a device; the app must then choose another route.
        shadowOf(app).checkActivities(true);

        chooseInDrawer(main, "Rate this app");
        // Neither a store app nor a browser is installed, so the app shows the can't-find-app
        // toast instead of crashing.
        assertEquals(app.getString(R.string.openWebPage_cant_find_app), ShadowToast.getTextOfLatestToast());

        installBrowser();
        chooseInDrawer(main, "Rate this app");
        // Once a browser handles https, the same entries open the store listing as a web page.
        assertEquals("https://play.google.com/store/apps/details?id=com.l.dan.customsound", nextStarted());
        chooseInDrawer(main, "More soundboards");
        assertEquals("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID", nextStarted());
    }

    @Test
    public void aboutOpensEachLibraryPage() {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        ListView libraries = about.getListView();
        // The about screen lists eight library rows.
        assertEquals(8, libraries.getCount());

        // The row at position 1 is clicked with no browser installed, so the same toast as for
        // store links is expected.
        libraries.performItemClick(null, 1, 1);
        assertEquals(app.getString(R.string.openWebPage_cant_find_app), ShadowToast.getTextOfLatestToast());

        installBrowser();
        libraries.performItemClick(null, 1, 1);
        assertEquals("https://github.com/hotchemi/Android-Rate/", nextStarted());
    }

    @Test
    public void theRatePromptComesAfterFiveLaunchesOverFiveDays() throws Exception {
        // a new process: the library's singleton starts empty
        Field singleton = AppRate.class.getDeclaredField("singleton");
        // The field is static, so set takes null as its target object; clearing it makes AppRate
        // build its state afresh in this test.
        singleton.setAccessible(true);
        singleton.set(null, null);

        ActivityMain first = startMain();
        assertNull(latestDialog());
        // Backdates the install date that the library keeps in its own preferences file to six
        // days ago, past the five days the test name asks for, without waiting.
        first.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6))
                .commit();
        // Launches two to four; together with the first they make four, which is not yet enough
        // for the prompt.
        for (int launch = 2; launch <= 4; launch++) {
            startMain();
        }
        assertNull(latestDialog());

        startMain();
        // The fifth launch shows the prompt; its positive button is pressed.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        // Earlier launches also queued started activities, so the queue is drained until the store
        // intent appears; if it never comes, getNextStartedActivity returns null and the loop
        // fails with NullPointerException.
        while (!STORE_PAGE.equals(store.getDataString())) {
            store = shadowOf(app).getNextStartedActivity();
        }
    }

    @Test
    public void backClosesTheDrawerReturnsToPlaylistsThenAsksToExit() {
        ActivityMain main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.layoutDrawer);
        ViewPager pager = main.findViewById(R.id.container);

        main.showSecondPage();
        main.findViewById(R.id.btnMenu).performClick();
        settle(drawer);
        // With the drawer open over page 1, the first back only closes the drawer and leaves the
        // page as it was.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(1, pager.getCurrentItem());

        // The second back returns from the sounds page to the playlists page.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());

        main.onBackPressed();
        // The third back opens the exit dialog; its negative button keeps the activity running.
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        tapDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button opens the store page and still does not finish the activity.
        assertEquals(STORE_PAGE, nextStarted());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // Only the positive button finishes the activity.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
