/*
 * Stand-in for the map SDK's suggested city (com.amap.api.services.core.SuggestionCity), which
 * Maven Central does not serve: the stand-in search never suggests cities, so PoiResult's list of
 * these is always empty.
 */
package com.amap.api.services.core;

public class SuggestionCity {
}
