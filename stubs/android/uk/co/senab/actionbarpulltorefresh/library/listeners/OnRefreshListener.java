/*
 * Stand-in for the ActionBar-PullToRefresh library, which no package registry serves:
 * only the members this app calls. Told when a pull on a PullToRefreshLayout starts a refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
