/*
 * Stand-in for the map SDK's POI item (com.amap.api.services.core.PoiItem), which Maven Central
 * does not serve and whose search server can't be reached here: one entry of the small POI list
 * PoiSearch searches (stubs/main/resources/amap_poi.txt).
 */
package com.amap.api.services.core;

public class PoiItem {
    private final String cityName;
    private final String adName;
    private final String title;
    private final String snippet;

    public PoiItem(String cityName, String adName, String title, String snippet) {
        this.cityName = cityName;
        this.adName = adName;
        this.title = title;
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    /** The address. */
    public String getSnippet() {
        return snippet;
    }

    public String getCityName() {
        return cityName;
    }

    /** The district. */
    public String getAdName() {
        return adName;
    }

    @Override
    public String toString() {
        return title;
    }
}
