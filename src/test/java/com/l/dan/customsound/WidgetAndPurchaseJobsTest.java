/*
 * Robolectric tests of how the main screen and the home-screen widget follow what the
 * BillingProcessor stub reports as owned. At start-up the stored purchase flags are expected to be
 * rewritten from isPurchased, and the drawer, the ad banner and the widgets then read those flags.
 * The assign-to-widget helper writes the widget_setup preferences, which WidgetProvider reads when
 * a widget is drawn or tapped. The owned set is static and outlives each test, so it is emptied
 * after every test.
 */
package com.l.dan.customsound;

import static com.l.dan.customsound.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndPurchaseJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void ownNothing() {
        // Without this, a product added in one test would still count as owned in the next,
        // because ownedInTests is a static set.
        BillingProcessor.ownedInTests.clear();
    }

    @Test
    public void storedPurchasesFollowWhatBillingSaysIsOwned() {
        // The stored flag claims ads are removed, while billing owns only unlock_widgets, so both
        // stored flags disagree with billing before start-up.
        Prefs.saveBoolean("remove_ads", true, app);
        BillingProcessor.ownedInTests.add("unlock_widgets");

        ActivityMain main = startMain();

        // The default is true, so a false result can only come from a value written at start-up,
        // not from a missing key.
        assertFalse(Prefs.loadBoolean("remove_ads", true, main));
        assertTrue(Prefs.loadBoolean("unlock_widgets", false, main));
        // The drawer keeps the item for the product not owned and drops the one that is owned.
        assertTrue(drawerTitles(main).contains("Remove ads"));
        assertFalse(drawerTitles(main).contains("Unlock widgets"));
        AdView ad = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.calls.contains("loadAd"));
    }

    @Test
    public void buyingAsksBillingAndOnlyAReportedPurchaseUnlocks() {
        openDatabase();
        // Only create() runs and nothing has idled yet, so the stub's posted onBillingInitialized
        // has not run, and the first drawer choice is expected to be refused with the
        // not-available toast.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).create().get();
        chooseInDrawer(main, "Unlock widgets");
        assertEquals(main.getString(R.string.inapp_billing_not_available), ShadowToast.getTextOfLatestToast());

        // ready, but unpaid: nothing changes
        ShadowToast.reset();
        // chooseInDrawer idled once, so billing is now ready; the stub answers this purchase with
        // onBillingError, and the test expects neither a toast nor a stored flag.
        chooseInDrawer(main, "Remove ads");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.loadBoolean("remove_ads", false, main));

        // The handler callback is called directly, as the billing service would report a purchase;
        // details are null because the stub's TransactionDetails holds nothing.
        main.onProductPurchased("remove_ads", null);
        assertTrue(Prefs.loadBoolean("remove_ads", false, main));
        assertFalse(drawerTitles(main).contains("Remove ads"));
        assertEquals(main.getString(R.string.ads_removed_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());

        main.onProductPurchased("unlock_widgets", null);
        assertTrue(Prefs.loadBoolean("unlock_widgets", false, main));
        // With both products bought, the exact list shows that neither purchase item remains.
        assertEquals(Arrays.asList("About", "Settings", "Rate this app", "Share", "More soundboards",
                "Reset colours"), drawerTitles(main));
    }

    @Test
    public void theAdBannerLivesWithTheMainScreenUnlessAdsAreRemoved() {
        openDatabase();
        // setup() runs create, start and resume, so the banner is expected to be loaded and then
        // resumed; stop adds no call of its own.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        AdView ad = controller.get().findViewById(R.id.adView);
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("loadAd", "resume", "pause", "destroy"), ad.calls);

        Prefs.saveBoolean("remove_ads", true, app);
        // Both the stored flag and billing are set, since the stored flag alone would be
        // overwritten at start-up.
        BillingProcessor.ownedInTests.add("remove_ads");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ad = main.findViewById(R.id.adView);
        assertEquals(View.GONE, ad.getVisibility());
        assertFalse(ad.calls.contains("loadAd"));
    }

    @Test
    public void assignToWidgetStoresTheSoundOnlyWhenWidgetsAreUnlocked() throws Exception {
        // Without unlock_widgets owned, choosing Assign to widget is expected to write nothing.
        ActivityMain main = openPlaylist(soundFolder("Bark.mp3"), 0xFF336699).get();
        tapSound(main, "Bark", true);
        latestDialog().findViewById(R.id.rbAssignToWidget).performClick();
        assertFalse(Prefs.loadBoolean("widget_setup", false, main));

        BillingProcessor.ownedInTests.add("unlock_widgets");
        // soundFolder() with no names creates no file and returns the same folder, where Bark.mp3
        // from the first call still lies; a new main screen reads the new ownership.
        main = openPlaylist(soundFolder(), 0xFF336699).get();
        tapSound(main, "Bark", true);
        latestDialog().findViewById(R.id.rbAssignToWidget).performClick();
        assertTrue(Prefs.loadBoolean("widget_setup", false, main));
        assertEquals("Bark", Prefs.loadString("widget_setup_audio", null, main));
        assertEquals(0xFF336699, Prefs.loadInt("widget_setup_colour", 0, main));
        assertEquals(soundFolder().getPath(), Prefs.loadString("widget_dirpath", null, main));
        // The name is stored without its extension ("Bark") and the extension separately, so the
        // file is found as folder + name + extension.
        assertEquals("mp3", Prefs.loadString("widget_ext", null, main));
        assertEquals("The next widget plays 'Bark'", ShadowToast.getTextOfLatestToast());
    }

    private String widgetText(int widgetId) {
        // The shadow widget manager keeps the view it inflated for each widget id, which is what
        // the home screen would show.
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        return ((TextView) view.findViewById(R.id.txtSoundName)).getText().toString();
    }

    private void tapWidget(int widgetId) {
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
                .findViewById(R.id.layoutDivisionInner).performClick();
        // Runs what the click queued on the main looper, so the widget is redrawn before the test
        // reads it.
        idle();
    }

    // The long press on a sound, Assign to widget, with widgets bought.
    private void assignToWidget(String sound) throws Exception {
        BillingProcessor.ownedInTests.add("unlock_widgets");
        // Each call opens a new main screen on a new playlist and rewrites both files; adding the
        // product again changes nothing, because the owned ids are a set.
        ActivityMain main = openPlaylist(soundFolder("Bark.mp3", "Meow.mp3"), 0xFF336699).get();
        tapSound(main, sound, true);
        latestDialog().findViewById(R.id.rbAssignToWidget).performClick();
    }

    @Test
    public void aNewWidgetShowsItsStateAndATapRedrawsIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget_sound);
        // A widget made before anything is owned shows the locked state, and a tap only toasts.
        assertEquals("Widgets not unlocked", widgetText(widget));
        tapWidget(widget);
        assertEquals(app.getString(R.string.widget_toast_unlock_widget), ShadowToast.getTextOfLatestToast());

        BillingProcessor.ownedInTests.add("unlock_widgets");
        // Starting the main screen stores the unlock flag from billing; the widget changes only at
        // its next tap, which redraws it as "Needs a sound".
        startMain();
        tapWidget(widget);
        assertEquals("Needs a sound", widgetText(widget));
        tapWidget(widget);
        assertEquals(app.getString(R.string.widget_toast_assign_sound), ShadowToast.getTextOfLatestToast());

        assignToWidget("Bark");
        tapWidget(widget);
        assertEquals("Bark", widgetText(widget));
        ImageView tile = widgets.getViewFor(widget).findViewById(R.id.layoutDivisionInner);
        // The tile takes the playlist's colour, which is set as a colour filter on its image.
        assertEquals(0xFF336699, ((PorterDuffColorFilter) tile.getColorFilter()).getColor());

        // a widget keeps its sound when another is assigned
        assignToWidget("Meow");
        int second = widgets.createWidget(WidgetProvider.class, R.layout.widget_sound);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget, second}));
        idle();
        // The update broadcast redraws both: the first widget keeps "Bark", which it got before,
        // while the new one takes "Meow", the sound most recently assigned.
        assertEquals("Bark", widgetText(widget));
        assertEquals("Meow", widgetText(second));

        // A play_sound broadcast with no widget id extra is expected to give the invalid-id toast.
        app.sendBroadcast(new Intent(app, WidgetProvider.class).setAction("play_sound"));
        idle();
        assertEquals(app.getString(R.string.invalid_appwidget_id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAnAssignedWidgetPlaysAndStopsItsSound() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the test can inspect the one the widget uses.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        assignToWidget("Bark");
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_sound);
        // Players made while assigning are dropped, so index 0 is the player from the widget's
        // first tap.
        players.clear();

        tapWidget(widget);
        assertTrue(players.get(0).isPlaying());
        tapWidget(widget);
        // The second tap is expected to release the player, which puts it in END rather than just
        // pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // the file goes, then comes back
        File bark = new File(soundFolder(), "Bark.mp3");
        assertTrue(bark.delete());
        tapWidget(widget);
        assertEquals("File not found", widgetText(widget));
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        // Writing the file again also registers its media info again, so the player can open it.
        soundFolder("Bark.mp3");
        tapWidget(widget);
        assertEquals("Bark", widgetText(widget));
        // A tap after the file has returned both restores the name and plays the sound on a new
        // player, index 1.
        assertTrue(players.get(1).isPlaying());
        tapWidget(widget);
        assertFalse(players.get(1).isPlaying());

        // a new widget whose file is gone at its first tap
        assertTrue(bark.delete());
        int fresh = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_sound);
        // The toast is cleared, so the assert below can only pass on a toast from this tap.
        ShadowToast.reset();
        tapWidget(fresh);
        assertEquals("File not found", widgetText(fresh));
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
    }
}
