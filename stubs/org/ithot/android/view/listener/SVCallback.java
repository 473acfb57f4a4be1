// Stand-in for the SeekView library's callback (org.ithot.android.view), which no registry here serves.
package org.ithot.android.view.listener;

public interface SVCallback {
    void step(int progress);
}
