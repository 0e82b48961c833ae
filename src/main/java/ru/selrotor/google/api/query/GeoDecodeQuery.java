/*
 * Builds a Google Geocoding request from an address or, in reverse, from coordinates.
 */
package ru.selrotor.google.api.query;

public class GeoDecodeQuery extends Query{

    @Override
    public String getUrl() {
        return URL;
    }

    private static final String URL = "https://maps.googleapis.com/maps/api/geocode/json";

    public GeoDecodeQuery(String address) {
        mQueryBuilder.addParameter("address", address);
    }

    public GeoDecodeQuery(Double lat, Double lng){
        // Concatenation yields e.g. "55.7,37.6"; a null coordinate prints as "null".
        mQueryBuilder.addParameter("latlng", lat + "," + lng);
    }
}
