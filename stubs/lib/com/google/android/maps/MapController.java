// Stand-in for the Google Maps v1 add-on's MapController: only its type is used (a field nothing
// assigns).
package com.google.android.maps;

public class MapController {
}
