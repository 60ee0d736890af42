// Stand-in for the Google Maps v1 add-on's OverlayItem: only its type is used (the element type of
// a list nothing fills).
package com.google.android.maps;

public class OverlayItem {
}
