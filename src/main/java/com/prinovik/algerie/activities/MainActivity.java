/*
 * Shows the radios listed in string resources and a recordings fragment in one container, switched
 * by two tabs. Tapping a radio copies the whole list into Constant.item_radio with the tapped
 * index, hands the radio and this activity to RadioPlayerService through initializeRadio, then
 * starts the service with a PLAY intent. The service calls changeText and
 * AfficherCacherFenetreChanson back to fill and show the player panel, and isServiceRunning reads
 * the flag the service keeps.
 */
package com.prinovik.algerie.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinovik.algerie.R;
import com.prinovik.algerie.adapters.AdapterRadio;
import com.prinovik.algerie.database.prefs.ThemePref;
import com.prinovik.algerie.fragments.FragmentRecording;
import com.prinovik.algerie.models.Radio;
import com.prinovik.algerie.services.RadioPlayerService;
import com.prinovik.algerie.utils.Constant;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private View player_panel;
    private TextView player_title, player_subtitle;
    private SeekBar seekbar;
    private final ArrayList<Radio> radios = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it;
        // ThemePref gives 1 for the dark theme.
        if (new ThemePref(this).getCurrentTheme() == 1) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.recyclerView = findViewById(R.id.recyclerView);
        this.player_panel = findViewById(R.id.player_panel);
        this.player_title = findViewById(R.id.player_title);
        this.player_subtitle = findViewById(R.id.player_subtitle);
        this.seekbar = findViewById(R.id.seekbar);

        // names and urls are read as parallel arrays, entry i of each making one Radio, so urls
        // needs at least as many entries as names.
        String[] names = getResources().getStringArray(R.array.radio_names);
        String[] urls = getResources().getStringArray(R.array.radio_urls);
        for (int i = 0; i < names.length; i++) {
            Radio radio = new Radio();
            radio.radio_name = names[i];
            radio.radio_url = urls[i];
            radio.category_name = getString(R.string.radio_category);
            radios.add(radio);
        }
        AdapterRadio adapterRadio = new AdapterRadio(this, recyclerView, radios);
        adapterRadio.setOnItemClickListener((view, radio, position) -> {
            // The whole list is copied, not just the tapped radio, so Constant.position indexes
            // into it: tapping the second row gives position 1, and item_radio.get(1) is that
            // radio.
            Constant.item_radio.clear();
            Constant.item_radio.addAll(radios);
            Constant.position = position;
            // initializeRadio writes static fields, so the radio reaches the instance Android
            // creates for startService; it must run before the PLAY intent is sent.
            RadioPlayerService.createInstance().initializeRadio(this, radio);
            startService(new Intent(this, RadioPlayerService.class).setAction("com.prinovik.algerie.action.PLAY"));
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapterRadio);

        // The fragment is only added on first creation; after recreation the fragment manager
        // restores the one already in the container. commitNow makes it findable at once by
        // showHome below.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new FragmentRecording()).commitNow();
        }
        findViewById(R.id.tab_radios).setOnClickListener(v -> selectHome());
        findViewById(R.id.tab_enregistrements).setOnClickListener(v -> showHome(false));
        showHome(true);
    }

    public void selectHome() {
        showHome(true);
    }

    // Shows the home radio list or the recordings; a hidden fragment adds nothing to the action bar.
    private void showHome(boolean home) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        (home ? transaction.hide(fragment) : transaction.show(fragment)).commitNow();
        // The list and the container are always shown opposite each other, and the tab of the
        // screen on view is disabled so tapping it again does nothing.
        recyclerView.setVisibility(home ? View.VISIBLE : View.GONE);
        findViewById(R.id.container).setVisibility(home ? View.GONE : View.VISIBLE);
        findViewById(R.id.tab_radios).setEnabled(!home);
        findViewById(R.id.tab_enregistrements).setEnabled(home);
    }

    public void changeText(Radio radio) {
        player_title.setText(radio.radio_name);
        player_subtitle.setText(radio.category_name);
    }

    public void AfficherCacherFenetreChanson(boolean afficher) {
        player_panel.setVisibility(afficher ? View.VISIBLE : View.GONE);
    }

    /**
     * The position is cast to int, so a value past the int range is truncated.
     */
    public void InitialiserSeekBar(long position) {
        seekbar.setProgress((int) position);
    }

    public boolean isServiceRunning() {
        return RadioPlayerService.running;
    }

    public void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
