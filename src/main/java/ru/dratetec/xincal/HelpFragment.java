/*
 * Shows the help page as one TextView built in code, not inflated from a layout, with 24 pixels of
 * padding on every side and the help_text string resource as its text.
 */
package ru.dratetec.xincal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * AboutActivity's help page (FragmentId 0).
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView page = new TextView(getActivity());
        page.setPadding(24, 24, 24, 24);
        page.setText(R.string.help_text);
        return page;
    }
}
