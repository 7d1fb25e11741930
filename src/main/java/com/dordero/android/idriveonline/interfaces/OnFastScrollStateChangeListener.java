package com.dordero.android.idriveonline.interfaces;

/**
 * This OnFastScrollStateChangeListener interface is used with scrolling indicator.
 * The onFastScrollStart() and onFastScrollStop() methods which has to be declared and
 * defined in the class that is tried to use this indicator.
 */
public interface OnFastScrollStateChangeListener {

    /**
     * Start and stop arrive as separate calls, and neither carries a scroll position.
     */
    void onFastScrollStart();

    void onFastScrollStop();
}
