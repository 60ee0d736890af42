// Stand-in for Google Maps v2's SupportMapFragment: the fragment a layout declares with
// <fragment android:name="com.google.android.gms.maps.SupportMapFragment"/>. Its GoogleMap exists
// from the fragment's construction, so getMap() works as soon as the layout is set; the fragment's
// view is a ScrollView around the vertical LinearLayout in which the map shows its markers.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /**
     * Never null here; Maps v2 gives null until the fragment's view exists.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        map.setMarkerList(list);
        return scroll;
    }

    @Override
    public void onDestroyView() {
        map.setMarkerList(null);
        super.onDestroyView();
    }
}
