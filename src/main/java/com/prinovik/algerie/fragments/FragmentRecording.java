/*
 * Lists the ".mp3" recordings in the app's download folder as a single-column list and lets the
 * user play, delete or rename them. ChargerEnregistrements drives each reload: it refills
 * arrayList_Enregistrements from disk, builds a new AdapterRadio only when asked to, and
 * reattaches the row-click and overflow-menu listeners. Tapping a row copies the whole list into
 * the shared Constant.item_radio queue, sets Constant.position and starts RadioPlayerService with
 * the PLAY action. Delete and rename each confirm through a dialog, change the file on disk,
 * reload the list and notify the adapter. When a delete removes the recording that is playing, it
 * also stops the service and replaces the shared queue with the remaining recordings.
 */
package com.prinovik.algerie.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.prinovik.algerie.R;
import com.prinovik.algerie.activities.MainActivity;
import com.prinovik.algerie.adapters.AdapterRadio;
import com.prinovik.algerie.database.prefs.ThemePref;
import com.prinovik.algerie.models.Radio;
import com.prinovik.algerie.services.RadioPlayerService;
import com.prinovik.algerie.utils.Constant;
import com.prinovik.algerie.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FragmentRecording extends Fragment {

    /**
     * Set in onAttach by casting the context, so the host must be a MainActivity or attaching
     * throws ClassCastException.
     */
    private MainActivity mainActivity;
    /**
     * Reassigned on every onCreateView, so GetInstance returns the fragment whose view was created
     * last, or null before any view exists.
     */
    private static FragmentRecording instance;
    View root_view, lyt_empty;
    ThemePref themePref;
    RecyclerView recyclerView;
    /**
     * Created only when RemplirListeEnregistrements gets SetAdapter true. Later reloads keep this
     * adapter and call notifyDataSetChanged, which works because the adapter was built on the same
     * list object that is cleared and refilled in place.
     */
    public AdapterRadio mAdapterEnregistrements;
    private TextView demander_permissions, nombre_enregistrements_restants_valeur;
    LinearLayout linearLayoutNoEnregistrements;
    /**
     * Never reassigned, only cleared and refilled, so the adapter and the click listeners always
     * read the current contents.
     */
    public ArrayList<Radio> arrayList_Enregistrements = new ArrayList<>();
    private CharSequence charSequence = null;
    TextView titrerenommer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mainActivity = ((MainActivity) context);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        this.root_view = inflater.inflate(R.layout.fragment_recording, null);
        this.lyt_empty = root_view.findViewById(R.id.lyt_empty);
        this.themePref = new ThemePref(getActivity());

        this.linearLayoutNoEnregistrements = root_view.findViewById(R.id.lyt_no_recording);
        this.nombre_enregistrements_restants_valeur = root_view.findViewById(R.id.nombre_enregistrements_restants_valeur);
        this.demander_permissions = root_view.findViewById(R.id.demander_permissions);
        // The permission prompt is hidden unconditionally here.
        demander_permissions.setVisibility(View.GONE);

        this.recyclerView = root_view.findViewById(R.id.recyclerView);
        // A staggered grid with a span count of 1 lays the rows out as a plain vertical list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        // Passes true so that the adapter exists before any listener is attached. Every later
        // reload passes false and reuses that adapter, so this call has to come first.
        ChargerEnregistrements(true);
        setHasOptionsMenu(true);
        return root_view;
    }

    public static FragmentRecording GetInstance() {
        return instance;
    }

    /**
     * Any exception from the superclass resume is swallowed.
     */
    public void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the folder, keeps the newest files up to the cap, and inserts each entry at index 0.
     * With files A (newest), B and C, the list ends up as C, B, A with radio_id 3, 2, 1, so the
     * newest recording is shown last. The empty view is toggled even when reading the folder
     * failed.
     */
    public void RemplirListeEnregistrements(boolean SetAdapter) {
        arrayList_Enregistrements.clear();

        // mkdir creates only the last folder level. A failure leaves the folder missing, and the
        // listing below then yields nothing.
        File dir = new File(Tools.Get_DOWNLOAD_PATH(mainActivity));
        if (!dir.exists()) {
            try {
                dir.mkdir();
            } catch (Exception e) {
            }
        }

        try {
            int nombre_enregistrements_total = 0;

            File root = new File(Tools.Get_DOWNLOAD_PATH(mainActivity));
            // The ".mp3" match ignores case, so "Show.MP3" is kept.
            File[] files = root.listFiles((folder, name) -> name.toLowerCase().endsWith(".mp3"));
            // Sorts newest first: the compare takes second before first, so a later
            // lastModified comes earlier. A null listing from a missing or unreadable folder
            // throws here, and the outer catch leaves the list empty.
            Arrays.sort(files, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));

            try {
                nombre_enregistrements_total = files.length;
            } catch (Exception e) {
            }

            // The cap comes from a string resource. A non-numeric value throws, and the outer
            // catch then leaves the list empty and the counter text unchanged.
            int configMaxRecords = Integer.parseInt(getResources().getString(R.string.recording_max_files));

            // The cap applies to the ".mp3" files only. With a cap of 10 and 12 recordings, only the
            // 10 newest are listed.
            if (nombre_enregistrements_total > configMaxRecords) {
                nombre_enregistrements_total = configMaxRecords;
            }

            if (nombre_enregistrements_total > 0) {
                int i = 0;
                while (i < nombre_enregistrements_total) {
                    String NomEnregistrement = files[i].getAbsoluteFile().getName();
                    if (NomEnregistrement.toLowerCase().contains(".mp3")) {
                        // The name drops the ending ".mp3". Delete and rename later use the file's
                        // own path, radio_url.
                        String RadioName = NomEnregistrement.replaceAll("(?i)\\.mp3$", "");
                        String radioUrl = files[i].getAbsoluteFile().getAbsolutePath();
                        // The category label is the recording_category string followed by the
                        // file's duration in parentheses.
                        String RecordingCategory = getResources().getString(R.string.recording_category) + " (" + Tools.FileMp3Duration(radioUrl) + ")";
                        Radio item = new Radio();
                        // Ids count from 1 in sorted order, so the newest file gets "1".
                        item.radio_id = String.valueOf(i + 1);
                        item.radio_name = RadioName;
                        item.radio_image = "default.png";
                        item.radio_url = radioUrl;
                        item.category_name = RecordingCategory;
                        arrayList_Enregistrements.add(0, item);
                    }
                    i++;
                }
            }

            try {
                // Afficher le nombre d'enregistrements restants
                // The remaining count is cap minus counted entries. The count was clamped above,
                // so this is never negative. With a cap of 10 and 4 files it shows "6/10".
                nombre_enregistrements_restants_valeur.setText((configMaxRecords - nombre_enregistrements_total) + "/" + configMaxRecords);
            } catch (Exception e) {
                // Blanks the counter if building the text fails.
                nombre_enregistrements_restants_valeur.setText("");
            }

        } catch (Exception e) {
        }

        // Only the first load installs an adapter; later reloads rely on the caller to notify the
        // existing one.
        if (SetAdapter) {
            this.mAdapterEnregistrements = new AdapterRadio(mainActivity, recyclerView, arrayList_Enregistrements);
            recyclerView.setAdapter(mAdapterEnregistrements);
        }

        if (arrayList_Enregistrements.size() == 0) {
            lyt_empty.setVisibility(View.VISIBLE);
        } else {
            lyt_empty.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the player on the first entry of the shared queue after a delete, resetting the seek
     * bar and Constant.position to 0, without starting playback. When the queue is empty, it hides
     * the song panel and shows a blank Radio with the "aucun.png" image.
     */
    private void ChargerPremiereRadio() {
        try {
            Radio radio;
            if (Constant.item_radio.size() != 0) {
                mainActivity.InitialiserSeekBar(0L);
                Constant.position = 0;
                radio = Constant.item_radio.get(Constant.position);
            } else {
                mainActivity.AfficherCacherFenetreChanson(false);
                radio = new Radio();
                radio.radio_url = "";
                radio.radio_name = "";
                radio.radio_image = "aucun.png";
                radio.category_name = "";
            }
            mainActivity.changeText(radio);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the STOP action only while the service is running, so no new service is started just
     * to stop it.
     */
    private void StopRadio() {
        try {
            if (mainActivity.isServiceRunning()) {
                Intent intent = new Intent(mainActivity, RadioPlayerService.class);
                intent.setAction("com.prinovik.algerie.action.STOP");
                mainActivity.startService(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * play starts as true and stays true when the current queue lookup throws, for example on an
     * empty queue or an out-of-range position. In that case playback is stopped and the queue is
     * rebuilt just as when a recording is playing.
     */
    private void TraiterSuppressionEnregistrement(int position, Radio radio) {
        boolean play = true;
        try {
            if (Constant.item_radio.get(Constant.position).getRadio_Type(mainActivity).equals("Enregistrement")) {
                play = true;
            } else {
                play = false;
            }
        } catch (Exception e) {
        }

        if (play) {
            StopRadio();
        }

        String radioDownloadPath = radio.radio_url;

        File radioDownloadFile = new File(radioDownloadPath);

        // If the file is already gone, the entry is not removed by position, but the folder is
        // still reloaded below, so the list ends up matching the disk either way.
        if (radioDownloadFile.isFile()) {
            radioDownloadFile.delete();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Asks the media scanner to rescan the deleted path so the media store drops it.
                // Older versions broadcast MEDIA_MOUNTED for the path instead.
                MediaScannerConnection.scanFile(mainActivity, new String[]{radioDownloadPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } else {
                mainActivity.sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse(radioDownloadPath)));
            }
            arrayList_Enregistrements.remove(position);
            Toast.makeText(mainActivity, getResources().getString(R.string.recording_msg_deleted_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mainActivity, getResources().getString(R.string.recording_msg_already_deleted), Toast.LENGTH_SHORT).show();
        }
        // The reload clears and refills the same list object, so notifying the existing adapter is
        // enough to redraw it.
        ChargerEnregistrements(false);
        mAdapterEnregistrements.notifyDataSetChanged();

        // The queue becomes the remaining recordings in display order, and ChargerPremiereRadio
        // then selects its first entry.
        if (play) {
            Constant.item_radio.clear();
            Constant.item_radio.addAll(arrayList_Enregistrements);
        }

        if (play) {
            ChargerPremiereRadio();
        }
    }

    public void ActiverOngletListeRadios() {
        mainActivity.selectHome();
    }


    /**
     * Only the confirm button deletes; the negative button just closes the dialog.
     */
    public void SupprimerEnregistrement(int position, Radio radio) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.supprimer_enregistrement_titre);
        builder.setMessage(R.string.supprimer_enregistrement_message);

        builder.setPositiveButton(R.string.question_confirmer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TraiterSuppressionEnregistrement(position, radio);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.question_non, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Forces the soft keyboard open, because the rename dialog focuses its text field before it is
     * shown.
     */
    private void showKeyboard(Context context) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The field is prefilled with the name minus ".mp3". On a valid name the file is renamed
     * inside the download folder, and the dialog closes whether or not the rename succeeded.
     */
    public void setFileName(Radio item, int position) {
        String oldname = item.radio_name;

        final Dialog dialog = new Dialog(mainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.renommernregistrement);
        final EditText editname = dialog.findViewById(R.id.editname);
        editname.setText(oldname.replace(".mp3", ""));
        Button annulerrename = dialog.findViewById(R.id.annulerrename);
        annulerrename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.hideKeyboard();
                dialog.dismiss();
            }
        });
        Button submitname = dialog.findViewById(R.id.submitname);
        submitname.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // getName keeps only the last path segment before trimming. For example, "  sub/My
                // show " becomes "My show", so the rename cannot leave the recordings folder.
                String editnamestr = new File(editname.getText().toString()).getName().trim();

                // An empty name shows a hint and leaves the dialog open for another try.
                if (editnamestr.equalsIgnoreCase("")) {
                    Toast.makeText(mainActivity, getResources().getString(R.string.recording_msg_ivite_name), Toast.LENGTH_SHORT).show();

                } else {
                    File recordingsDir = new File(Tools.Get_DOWNLOAD_PATH(mainActivity));

                    File recordingFile = new File(item.radio_url);
                    File renamedFile = new File(recordingsDir, editnamestr + ".mp3");
                    // Entering the current name renames nothing and simply closes the dialog.
                    if (!recordingFile.equals(renamedFile)) {
                        // A name clash or a failed rename only shows a toast. The dialog still
                        // closes through the lines after this block.
                        if (renamedFile.exists()) {
                            Toast.makeText(mainActivity, getResources().getString(R.string.recording_msg_exist_samename), Toast.LENGTH_SHORT).show();

                        } else {
                            if (!recordingFile.renameTo(renamedFile)) {
                                Toast.makeText(mainActivity, getResources().getString(R.string.recording_msg_impossible_rename), Toast.LENGTH_SHORT).show();

                            } else {
                                // Builds the new path by string concatenation with "/" rather than
                                // from renamedFile.
                                String radioDownloadPathnwname = Tools.Get_DOWNLOAD_PATH(mainActivity) + "/" + editnamestr + ".mp3";

                                ChargerEnregistrements(false);
                                mAdapterEnregistrements.notifyDataSetChanged();
                                try {
                                    // Applies only when the renamed item equals the queued entry
                                    // at Constant.position. It updates that item's name and path,
                                    // sets the same path on the reloaded list entry at that index,
                                    // and refreshes the player text.
                                    if (item.equals(Constant.item_radio.get(Constant.position))) {
                                        item.radio_name = editnamestr;
                                        arrayList_Enregistrements.get(Constant.position).radio_url = radioDownloadPathnwname;
                                        item.radio_url = radioDownloadPathnwname;
                                        mainActivity.changeText(item);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    mainActivity.hideKeyboard();
                    dialog.dismiss();
                }
            }
        });

        titrerenommer = dialog.findViewById(R.id.titrerenommer);
        // Theme 1 gets the dark palette and any other value gets the light one. Note that
        // onCreateOptionsMenu instead tests for 0.
        if (themePref.getCurrentTheme() == 1) {
            submitname.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorDarkPrimary));
            annulerrename.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorDarkPrimary));
            titrerenommer.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else {
            submitname.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            annulerrename.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            titrerenommer.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey));
        }

        editname.requestFocus();
        showKeyboard(getActivity());
        dialog.show();
    }
    
    /**
     * Installs the per-row overflow popup with delete and rename entries. The menu handler returns
     * false in every case, after dismissing the popup itself.
     */
    public void CreerListners() {
        mAdapterEnregistrements.setOnItemOverflowClickListener((view, radio, position) -> {

            PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.getMenuInflater().inflate(R.menu.menurecording, popup.getMenu());

            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.delete:
                        SupprimerEnregistrement(position, radio);
                        popup.dismiss();
                        break;
                    case R.id.rename:
                        setFileName(radio, position);
                        popup.dismiss();
                        break;
                }
                return false;
            });
            Tools.insertMenuItemIcons(getActivity(), popup.getMenu());
            popup.show();
        });
    }

    /**
     * Reloads the list, then reattaches both listeners. Any exception is swallowed, including the
     * one raised when mAdapterEnregistrements is still null.
     */
    private void ChargerEnregistrements(boolean SetAdapter) {
        try {
            RemplirListeEnregistrements(SetAdapter);
            // Copies the current list into the shared queue, so the player's next and previous
            // steps move through the recordings in displayed order.
            mAdapterEnregistrements.setOnItemClickListener((v, obj, position) -> {
                Constant.item_radio.clear();
                Constant.item_radio.addAll(arrayList_Enregistrements);
                Constant.position = position;
                Intent intent = new Intent(getActivity(), RadioPlayerService.class);
                // The service instance is initialised with the tapped recording before the PLAY
                // intent is sent.
                RadioPlayerService.createInstance().initializeRadio(getActivity(), Constant.item_radio.get(position));
                intent.setAction("com.prinovik.algerie.action.PLAY");
                getActivity().startService(intent);
            });
            CreerListners();
        } catch (Exception e) {
        }
    }

    /**
     * Theme 0 inflates the light menu and every other value inflates the dark one.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (themePref.getCurrentTheme() == 0) {
            inflater.inflate(R.menu.menu_recording_light, menu);
        } else {
            inflater.inflate(R.menu.menu_recording_dark, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * The refresh item reloads the folder into the existing adapter. The method returns false for
     * every item, including the handled one.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_context_majenregistrements) {
            ChargerEnregistrements(false);
            mAdapterEnregistrements.notifyDataSetChanged();
            Toast.makeText(getActivity(), getString(R.string.recording_enregitrements_mis_a_jour), Toast.LENGTH_SHORT).show();
        }

        return false;
    }

}
