/*
 * Robolectric tests that drive MainActivity and FragmentRecording through clicks: switching tabs,
 * listing recordings from the app's recordings folder with their durations, playing through
 * RadioPlayerService, and deleting, renaming and reloading recordings. Helpers write files with
 * set modification times and MP3 bytes, open a row's overflow menu and pick an item, and answer
 * the latest dialog. The fragment is reached through FragmentRecording.GetInstance, and playback
 * state is read from the static fields of Constant and RadioPlayerService.
 */
package com.prinovik.algerie.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.prinovik.algerie.R;
import com.prinovik.algerie.activities.MainActivity;
import com.prinovik.algerie.services.RadioPlayerService;
import com.prinovik.algerie.utils.Constant;
import com.prinovik.algerie.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FragmentRecordingTest {

    private final Context app = RuntimeEnvironment.getApplication();

    // A file of the recordings folder, older as age grows; by default 10 bytes with no frame header.
    private File recording(String name, int age, byte... bytes) throws Exception {
        // The path is built from Tools.Get_DOWNLOAD_PATH, so the fragment lists the file and
        // Radio.getRadio_Type counts it as a recording.
        File file = new File(Tools.Get_DOWNLOAD_PATH(app), name);
        file.getParentFile().mkdirs();
        // Ten zero bytes hold no "ID3" and no frame sync, so FileMp3Duration scans to the end and
        // gives "00:00".
        Files.write(file.toPath(), bytes.length > 0 ? bytes : new byte[10]);
        // Age 0 is the newest; each unit of age moves the time back one second.
        file.setLastModified(2_000_000_000_000L - age * 1000L);
        return file;
    }

    // length bytes: an ID3v2 tag of tag bytes full of false MPEG 2 8 kbit/s headers, then a frame header.
    private static byte[] mp3(int tag, int header, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        if (tag > 0) {
            // The last size byte carries the low seven syncsafe bits, so tag must stay below 128;
            // FileMp3Duration then resumes at byte 10 + tag.
            buffer.put(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) tag});
            while (buffer.position() < 10 + tag) buffer.putInt(0xFFF31000);
        }
        return buffer.putInt(header).array();
    }

    private static MainActivity launch(boolean recordings) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (recordings) activity.findViewById(R.id.tab_enregistrements).performClick();
        return activity;
    }

    private static View item(int position) {
        // Idles the main looper so pending list updates and layout run; a position that isn't laid
        // out gives no holder.
        ShadowLooper.idleMainLooper();
        return FragmentRecording.GetInstance().recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static PopupMenu popup(int position, int menuItem) {
        item(position).findViewById(R.id.overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is picked through the listener the fragment set on the popup; the popup is
        // returned so its titles can be checked.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
        return popup;
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Dialog rename(int position, String name) {
        popup(position, R.id.rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editname)).setText(name);
        dialog.findViewById(R.id.submitname).performClick();
        return dialog;
    }

    private static List<String> names() {
        return FragmentRecording.GetInstance().arrayList_Enregistrements.stream().map(r -> r.radio_name).collect(Collectors.toList());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String title(MainActivity activity) {
        return text(activity.findViewById(R.id.player_panel), R.id.player_title);
    }

    @Test
    public void startShowsRadiosThenRecordingsAndComesBack() {
        MainActivity activity = launch(false);
        View radios = activity.findViewById(R.id.recyclerView);
        assertEquals("Chaîne 1", text(radios, R.id.radio_name));
        assertEquals(View.GONE, activity.findViewById(R.id.player_panel).getVisibility());

        activity.findViewById(R.id.tab_enregistrements).performClick();
        FragmentRecording fragment = FragmentRecording.GetInstance();
        assertTrue(fragment.isVisible());
        assertEquals(View.GONE, radios.getVisibility());

        // The fragment's own way back to the radio list must hide the fragment and show the list.
        fragment.ActiverOngletListeRadios();
        assertFalse(fragment.isVisible());
        assertEquals(View.VISIBLE, radios.getVisibility());
    }

    @Test
    public void listShowsNewestEntriesUpToTheCapOldestFirstWithDurations() throws Exception {
        // Tag skipping matters here: reading from byte 0 would hit a false 8 kbit/s header at byte
        // 10 and give (8110 - 13 + 3) * 8 / 8000 = 8 s. At byte 110, the MPEG 1 header found at
        // position 113 gives (8110 - 113 + 3) * 8 / 32000 = 2 s.
        recording("r11.mp3", 0, mp3(100, 0xFFFB1000, 110 + 8000)); // MPEG 1, 32 kbit/s: 2 s after the tag
        // With no tag, the header at byte 0 ends at position 3, so (65000 - 3 + 3) * 8 / 8000 = 65
        // s, shown as 01:05.
        recording("r10.mp3", 1, mp3(0, 0xFFF31000, 65000)); // MPEG 2, 8 kbit/s
        for (int i = 9; i >= 0; i--) {
            // r9 down to r0 get ages 2 to 11, so r0 is the oldest and r5 is not an MP3.
            recording("r" + i + (i == 5 ? ".txt" : ".mp3"), 11 - i);
        }
        launch(true);
        FragmentRecording fragment = FragmentRecording.GetInstance();

        // Eleven MP3 files exist: the oldest, r0, is left out, the .txt is skipped, extensions are
        // dropped and the rest run oldest first.
        assertEquals(Arrays.asList("r1", "r2", "r3", "r4", "r6", "r7", "r8", "r9", "r10", "r11"), names());
        assertEquals("Enregistrement (00:00)", text(item(0), R.id.category_name));
        assertEquals("Enregistrement (01:05)", fragment.arrayList_Enregistrements.get(8).category_name);
        assertEquals("Enregistrement (00:02)", fragment.arrayList_Enregistrements.get(9).category_name);
        // Ten shown against a cap of ten leaves 0.
        assertEquals("0/10", text(fragment.root_view, R.id.nombre_enregistrements_restants_valeur));
    }

    @Test
    public void tapPlaysThroughTheServiceUntilStop() throws Exception {
        MainActivity activity = launch(false);
        ((ViewGroup) activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        assertEquals("Chaîne 1", Constant.item_radio.get(Constant.position).radio_name);

        recording("a.mp3", 1);
        recording("b.mp3", 0);
        activity = launch(true);
        item(1).performClick();
        // The shadow only records startService, so the service is built below from that same
        // intent.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals("com.prinovik.algerie.action.PLAY", intent.getAction());
        assertEquals("b", Constant.item_radio.get(Constant.position).radio_name);

        String path = Constant.item_radio.get(1).radio_url;
        // Registers the file with ShadowMediaPlayer as 1000 ms long with no preparation delay, so
        // prepareAsync can finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<RadioPlayerService> service = Robolectric.buildService(RadioPlayerService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals("b", title(activity));

        service.get().onStartCommand(new Intent("com.prinovik.algerie.action.STOP"), 0, 2);
        // STOP releases the player, which puts it in the END state, and the service stops itself.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void deleteAsksThenDeletesAndStopsAPlayingRecording() throws Exception {
        File a = recording("a.mp3", 1);
        File b = recording("b.mp3", 0);
        recording("c.mp3", 2);
        MainActivity activity = launch(false);
        ((ViewGroup) activity.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        activity.findViewById(R.id.tab_enregistrements).performClick();
        // Files are listed c, a, b by age, so row 0 is c.
        popup(0, R.id.delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Constant.position); // the radio plays on
        item(0).performClick();
        // create() alone runs onCreate, so running turns true as if the tapped recording were
        // playing.
        ServiceController<RadioPlayerService> service = Robolectric.buildService(RadioPlayerService.class).create();
        // Cleared so that the next started service read below is the one the deletion sends.
        shadowOf(activity).clearStartedServices();

        Spanned label = (Spanned) popup(1, R.id.delete).getMenu().findItem(R.id.delete).getTitle();
        // Tools.insertMenuItemIcons puts the item's icon in front of its title as a single
        // ImageSpan.
        assertEquals(1, label.getSpans(0, label.length(), ImageSpan.class).length);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(b.exists());

        popup(1, R.id.delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(b.exists());
        assertEquals("Enregistrement supprimé", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("a"), names());
        // With the service running, deleting b sends a STOP, while the panel still shows a.
        assertEquals("com.prinovik.algerie.action.STOP", shadowOf(activity).getNextStartedService().getAction());
        assertEquals("a", title(activity));

        popup(0, R.id.delete);
        // The file goes away between the question and the answer, so confirming finds it already
        // deleted and the panel is hidden.
        a.delete();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enregistrement déjà supprimé", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.player_panel).getVisibility());
        // Destroying the service resets the static running flag for later tests.
        service.destroy();
    }

    @Test
    public void renameRefusesBlankAndTakenNamesThenRenames() throws Exception {
        File a = recording("a.mp3", 1);
        File b = recording("b.mp3", 0);
        MainActivity activity = launch(true);
        item(1).performClick();

        // A name of spaces only is refused and the dialog stays open.
        assertTrue(rename(1, "  ").isShowing());
        assertEquals("Veuillez saisir un nom", ShadowToast.getTextOfLatestToast());

        rename(1, "a");
        // Renaming b to a name already taken leaves both files in place.
        assertEquals("Un enregistrement porte déjà ce nom", ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists() && b.exists());

        rename(1, "nouveau");
        assertFalse(b.exists());
        assertEquals(Arrays.asList("a", "nouveau"), names());
        assertEquals("nouveau", title(activity));
    }

    @Test
    public void refreshMenuReloadsFromDisk() throws Exception {
        MainActivity activity = launch(true);
        View empty = FragmentRecording.GetInstance().lyt_empty;
        assertEquals(View.VISIBLE, empty.getVisibility());
        recording("a.mp3", 0);
        assertTrue(names().isEmpty());

        // The options-menu reload reads the folder again and hides the empty view.
        shadowOf(activity).clickMenuItem(R.id.menu_context_majenregistrements);
        assertEquals(Arrays.asList("a"), names());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Enregistrements mis à jour", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void darkThemeColoursTheRenameDialog() throws Exception {
        // Writes the same preferences and key that ThemePref reads, so MainActivity starts with
        // the dark theme.
        app.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putInt("theme", 1).commit();
        recording("a.mp3", 0);
        launch(true);
        TextView submit = rename(0, "").findViewById(R.id.submitname);
        assertEquals(ContextCompat.getColor(app, R.color.colorDarkPrimary), submit.getCurrentTextColor());
    }
}
