/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps): a marker added to the map.
 * getHue() is for tests (the default marker is red).
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final float hue;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.hue = options.getIcon() != null ? options.getIcon().hue : BitmapDescriptorFactory.HUE_RED;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getHue() {
        return hue;
    }
}
