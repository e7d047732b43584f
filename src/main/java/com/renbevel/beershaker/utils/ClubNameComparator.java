package com.renbevel.beershaker.utils;

import java.util.Comparator;

//Comparator sortujący kluby po nazwie
public class ClubNameComparator implements Comparator<Club> {
/**
 * Sorts alphabetically by name; a null name throws NullPointerException.
 */
public int compare(Club o1, Club o2) {
        // Compare the object labels
        return (o1.name.compareTo(o2.name));
    }
}
