package com.cyritor.sstptv;

/**
 * The portal's series, listed and played as the films are.
 */
public class TvSeriesActivity extends MoviesActivity {

    @Override
    protected String listType() {
        // Only the list type differs from MoviesActivity; everything else is inherited.
        return "series";
    }
}
