/*
 * A list of Track whose equals holds only for another TrackArrayList of the same size whose tracks
 * match pairwise in order, by Track.equals.
 */
package com.dratefen.ticabusstreaming.music;

import java.util.ArrayList;

public class TrackArrayList extends ArrayList<Track> {

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof TrackArrayList)) {
            return false;
        }
        if (((TrackArrayList)obj).size() != size()) {
            return false;
        }
        try {
            boolean equals = true;
            // Stops at the first unequal pair; a null element here makes get(i).equals throw, and
            // the catch turns that into false.
            for (int i = 0, l = size(); (i < l) && equals; i++) {
                equals = get(i).equals(((TrackArrayList) obj).get(i));
            }
            return equals;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
