package com.prinovik.algerie.utils;

import com.prinovik.algerie.models.Radio;

import java.util.ArrayList;

public class Constant {

    // The playlist that the player works on, and the index of the radio that plays.
    public static ArrayList<Radio> item_radio = new ArrayList<>();
    public static int position = 0;
}
