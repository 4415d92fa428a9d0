/*
 * Fragment base that records whether onAppear has run yet; isFirstAppear stays true until the
 * first call.
 */
package org.velvolor.sportapp.classes;

import android.support.v4.app.Fragment;

public abstract class MyFragment extends Fragment {

    private boolean firstAppear = true;

    public void onAppear(){
        if(firstAppear){
            firstAppear = false;
        }
    }

    protected boolean isFirstAppear() {
        return firstAppear;
    }
}
