/*
 * Orders clubs by ascending probability through Double.compare, which also gives NaN a fixed
 * place.
 */
package com.renbevel.beershaker.utils;

import java.util.Comparator;

public class ClubProbabilityComparator implements Comparator<Club> {
public int compare(Club o1, Club o2) {
        // Compare the object labels
        return (Double.compare(o1.probability, o2.probability));
    }
}
