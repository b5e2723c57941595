/*
 * Callback through which ObservableScrollView reports its new and previous scroll position.
 */
package com.brirovan.magnifying.glass;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
