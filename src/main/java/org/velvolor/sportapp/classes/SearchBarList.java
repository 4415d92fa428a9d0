/*
 * Adds a collapsible search action to an options menu and wires up the SearchView and the list
 * button inside its action view. Process has to run first, because it creates btList and
 * searchView, and setButtonText depends on them. Hosts register through the setters. Query text
 * and expand or collapse events are forwarded to their listeners. A SearchBarListListener supplies
 * items and the current selection for a single-choice dialog and receives the chosen index.
 * Collapsing resets the selection to 0 and clears the query.
 */
package org.velvolor.sportapp.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;

import java.util.ArrayList;

import org.velvolor.sportapp.R;

public class SearchBarList {

    private Button btList;
    private SearchView searchView;
    /**
     * The index picked in the dialog, held until OK commits it. It is also reset to 0 on collapse.
     */
    private int tempSelectedItem;

    private MenuItem.OnActionExpandListener mOnActionExpandListener;
    private SearchView.OnQueryTextListener mOnQueryTextListener;
    private View.OnFocusChangeListener mOnQueryTextFocusChangeListener;
    private SearchBarListListener mSearchBarListListener;

    public SearchBarList() {

    }

    /**
     * Does nothing until Process has created the SearchView.
     */
    public void clearFocus(){
        if(searchView==null)
            return;
        searchView.clearFocus();
    }

    private void setSelectedItem(int selectedItem){
        this.tempSelectedItem = selectedItem;
    }

    public void setButtonText(String text){
        btList.setText(text);
    }

    /**
     * The action layout must contain views with ids btCountry and searchView, or the casts and
     * later calls fail.
     */
    public void Process(final Context context, Menu menu) {
        // With collapse-action-view, the search collapses into the menu icon.
        MenuItem search = menu.add(R.string.search).setIcon(R.drawable.ico_search).setActionView(R.layout.menu_result_search).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        btList = (Button) search.getActionView().findViewById(R.id.btCountry);
        searchView = (SearchView) search.getActionView().findViewById(R.id.searchView);
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expansion is allowed unless a host listener returns false.
                return (mOnActionExpandListener == null || mOnActionExpandListener.onMenuItemActionExpand(item)) ? true:false;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // On collapse the listener is told index 0 before the query text is cleared, so
                // the host can drop both the list filter and the text filter.
                setSelectedItem(0);
                tempSelectedItem = 0;
                if(mSearchBarListListener!=null)
                    mSearchBarListListener.onListItemSelected(tempSelectedItem);
                searchView.setQuery(null, true);
                return mOnActionExpandListener == null || mOnActionExpandListener.onMenuItemActionCollapse(item) ? true:false;
            }

        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                    // The list button hides while the search field has focus and comes back when
                    // the field loses focus.
                    btList.setVisibility(hasFocus?View.GONE:View.VISIBLE);
                if(mOnQueryTextFocusChangeListener!=null)
                    mOnQueryTextFocusChangeListener.onFocusChange(v, hasFocus);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit is passed to the host's onQueryTextChange, not onQueryTextSubmit. It
                // counts as handled when there is no host listener.
                return mOnQueryTextListener == null || mOnQueryTextListener.onQueryTextChange(query);
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query is turned into null, so the host gets null for no text. Without a
                // host listener the change is reported as not handled.
                if(newText==null || newText.equals(""))
                    newText = null;
                return mOnQueryTextListener != null && mOnQueryTextListener.onQueryTextChange(newText);
            }
        });
        setSelectedItem(0);
        btList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> arrayList = new ArrayList<>();
                if(mSearchBarListListener!=null)
                    arrayList = mSearchBarListListener.getSearchBarListItems();
                int selectedItem = -1;
                if(mSearchBarListListener!=null)
                    selectedItem = mSearchBarListListener.getSearchBarListSelectedItem();
                // With no listener the dialog opens with no items and no preselection, since -1
                // checks nothing. OK without a tap keeps the preselected item.
                tempSelectedItem = selectedItem;
                // Converts the strings to the CharSequence array that setSingleChoiceItems takes.
                final CharSequence[] items = arrayList.toArray(new CharSequence[arrayList.size()]);
                AlertDialog.Builder alb = new AlertDialog.Builder(context);
                alb.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the tapped row, e.g. the third row gives which = 2 and stores 2;
                        // any negative which is stored as 0.
                        tempSelectedItem = 0;
                        if(which>0)
                            tempSelectedItem = which;
                    }
                });
                alb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK commits tempSelectedItem and reports it. Cancel only closes the
                        // dialog, so the listener is not called.
                        setSelectedItem(tempSelectedItem);
                        if(mSearchBarListListener!=null)
                            mSearchBarListListener.onListItemSelected(tempSelectedItem);
                    }
                });
                alb.setNegativeButton(R.string.cancel, null);
                alb.show();
            }
        });
    }

    public void setOnActionExpandListener(MenuItem.OnActionExpandListener onActionExpandListener) {
        this.mOnActionExpandListener = onActionExpandListener;
    }
    public void setOnQueryTextListener(SearchView.OnQueryTextListener onQueryTextListener) {
        this.mOnQueryTextListener = onQueryTextListener;
    }
    public void setSearchBarListListener(SearchBarListListener searchBarListListener){
        this.mSearchBarListListener = searchBarListListener;
    }
    public void setOnQueryTextFocusChangeListener(View.OnFocusChangeListener onQueryTextFocusChangeListener) {
        this.mOnQueryTextFocusChangeListener = onQueryTextFocusChangeListener;
    }


    /**
     * Supplies the dialog rows and the preselected row (-1 checks none), and receives the
     * committed index; 0 is also sent on collapse.
     */
    public interface SearchBarListListener {
        ArrayList<String> getSearchBarListItems();
        void onListItemSelected(int index);
        int getSearchBarListSelectedItem();
    }


}
