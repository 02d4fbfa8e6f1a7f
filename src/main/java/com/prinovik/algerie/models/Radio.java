package com.prinovik.algerie.models;

import android.content.Context;

import com.prinovik.algerie.utils.Tools;

public class Radio {

    public String radio_id;
    public String radio_name;
    public String radio_image;
    public String radio_url;
    public String category_name;

    // A file of the recordings folder is a recording; anything else is a radio stream.
    public String getRadio_Type(Context context) {
        if (radio_url.startsWith(Tools.Get_DOWNLOAD_PATH(context) + "/")) {
            return "Enregistrement";
        }
        return "Radio";
    }
}
