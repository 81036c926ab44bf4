/*
 * A list fragment that hands its adapter field to the list view once the activity is created and
 * super has set the view up.
 */
package org.geometerplus.android.fbreader.library;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

public class LocalBooksFragment extends ListFragment {

    protected LocalBooksAdapter adapter;

    public LocalBooksFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setAdapter(adapter);
    }

    
}
