/*
 * Drives the Setting screen through Robolectric: it types a profile into four fields, picks
 * spinner positions and presses commit, checking the toast, then builds fresh activities to see
 * the saved values come back on Setting and MayorMailSend. Spinner selections arrive as posted
 * messages, so the main looper is idled after each one. Other tests check that a district refills
 * the village spinner and that the privacy button opens Privacy with its bundled page.
 */
package tw.com.ralvobex.settings;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SpinnerAdapter;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.mail.MayorMailSend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void aProfileSavedChangedAndSavedAgainIsWhatTheScreensShow() {
        Setting screen = Robolectric.buildActivity(Setting.class).setup().get();
        type(screen, "王小明", "0912345678", "ming@example.com", "中山路1號");
        screen.areaselector.setSelection(2);
        // Runs the posted area selection, which refills the zone spinner, before a zone is chosen.
        ShadowLooper.idleMainLooper();
        screen.zoneselector.setSelection(3);
        ShadowLooper.idleMainLooper();
        // The first commit inserts, so the insert toast is expected; the second commit below gets
        // the update toast.
        screen.findViewById(R.id.commit).performClick();
        assertEquals(screen.getString(R.string.setting_insert_success), ShadowToast.getTextOfLatestToast());
        type(screen, "王大明", "0987654321", "daming@example.com", "中正路2號");
        screen.findViewById(R.id.commit).performClick();
        assertEquals(screen.getString(R.string.setting_update_success), ShadowToast.getTextOfLatestToast());

        // A fresh activity loads the stored profile; idling settles its posted spinner selections
        // before their positions are checked.
        Setting again = Robolectric.buildActivity(Setting.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTyped(again, "王大明", "0987654321", "daming@example.com", "中正路2號");
        assertEquals(2, again.areaselector.getSelectedItemPosition());
        assertEquals(3, again.zoneselector.getSelectedItemPosition());
        assertTyped(Robolectric.buildActivity(MayorMailSend.class).setup().get(), "王大明", "0987654321", "daming@example.com", "中正路2號");
    }

    @Test
    public void choosingADistrictFillsItsVillages() {
        Setting screen = Robolectric.buildActivity(Setting.class).setup().get();
        // Position 4 is expected to fill the zones from R.array.array_5 and reset the zone
        // selection to 0.
        screen.areaselector.setSelection(4);
        ShadowLooper.idleMainLooper();
        String[] villages = screen.getResources().getStringArray(R.array.array_5);
        SpinnerAdapter zones = screen.zoneselector.getAdapter();
        assertEquals(villages.length, zones.getCount());
        assertEquals(villages[1], zones.getItem(1).toString());
        assertEquals(0, screen.zoneselector.getSelectedItemPosition());
    }

    @Test
    public void thePrivacyButtonShowsThePrivacyPage() throws Exception {
        Setting screen = Robolectric.buildActivity(Setting.class).setup().get();
        screen.findViewById(R.id.privacyButton).performClick();
        // Built from the intent the button started, so Privacy sees what Setting put in it.
        Activity privacy = Robolectric.buildActivity(Privacy.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        WebView page = privacy.findViewById(R.id.privacy_webview);
        assertEquals("file:///android_asset/Privacy.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream asset = privacy.getAssets().open("Privacy.html")) {
            // The \A delimiter makes Scanner return the whole asset as one token.
            assertTrue(new Scanner(asset, "UTF-8").useDelimiter("\\A").next().contains(privacy.getString(R.string.private_title)));
        }
    }

    /**
     * The order matches the arguments of type and assertTyped, which each need at least four
     * strings.
     */
    private static final int[] FIELDS = { R.id.ename, R.id.etel, R.id.email, R.id.eaddress };

    private static void type(Activity screen, String... texts) {
        for (int i = 0; i < FIELDS.length; i++) ((EditText) screen.findViewById(FIELDS[i])).setText(texts[i]);
    }

    private static void assertTyped(Activity screen, String... texts) {
        for (int i = 0; i < FIELDS.length; i++) assertEquals(texts[i], ((EditText) screen.findViewById(FIELDS[i])).getText().toString());
    }
}
