/*
 * Holds a reverse-geocoded address as seven string fields, each starting empty. It can be built
 * from a map decode result, written to and read from JSON with snake-case keys, cloned, compared
 * field by field, cleared and tested for emptiness.
 */
package ru.selrotor.entity;

import com.google.gson.JsonObject;

import ru.selrotor.maps.GeoAttachment;

public class SPGeoInfo extends SPObject {

    public static final String LOG_TAG = SPGeoInfo.class.getSimpleName();

    /**
     * Each field starts as a non-null empty string, so toJson, equals and isEmpty work on a fresh
     * instance.
     */
    public String address = "";
    public String country = "";
    public String administrativeAreaLevel1 = "";
    public String locality = "";
    public String route = "";
    public String streetNumber = "";
    public String postalCode = "";

    public SPGeoInfo() {
    }

    /**
     * Values are copied as given, so a null field in decodeInfo stays null here.
     */
    public SPGeoInfo(final GeoAttachment.DecodeInfo decodeInfo) {
        super();
        this.address = decodeInfo.formattedAddress;
        this.country = decodeInfo.country;
        this.administrativeAreaLevel1 = decodeInfo.area;
        this.locality = decodeInfo.locality;
        this.route = decodeInfo.route;
        this.streetNumber = decodeInfo.street_num;
        this.postalCode = decodeInfo.postal_code;
    }

    @Override
    public JsonObject toJson() {
        final JsonObject obj = new JsonObject();
        obj.addProperty("address", address);
        obj.addProperty("country", country);
        obj.addProperty("administrative_area_level_1", administrativeAreaLevel1);
        obj.addProperty("locality", locality);
        obj.addProperty("route", route);
        obj.addProperty("street_number", streetNumber);
        obj.addProperty("postal_code", postalCode);
        return obj;
    }

    /**
     * Reads the same keys toJson writes. A missing key makes obj.get return null, and the
     * getAsString call then fails.
     */
    public static SPGeoInfo parse(JsonObject obj) {
        final SPGeoInfo geoInfo = new SPGeoInfo();
        geoInfo.address = obj.get("address").getAsString();
        geoInfo.country = obj.get("country").getAsString();
        geoInfo.administrativeAreaLevel1 = obj.get("administrative_area_level_1").getAsString();
        geoInfo.locality = obj.get("locality").getAsString();
        geoInfo.route = obj.get("route").getAsString();
        geoInfo.streetNumber = obj.get("street_number").getAsString();
        geoInfo.postalCode = obj.get("postal_code").getAsString();
        return geoInfo;
    }

    /**
     * An overload that takes SPGeoInfo. It calls equals on each of this instance's fields, so
     * those fields must be non-null.
     */
    public boolean equals(SPGeoInfo info) {
        return this.address.equals(info.address)
                && this.country.equals(info.country)
                && this.administrativeAreaLevel1.equals(info.administrativeAreaLevel1)
                && this.locality.equals(info.locality)
                && this.route.equals(info.route)
                && this.streetNumber.equals(info.streetNumber)
                && this.postalCode.equals(info.postalCode);
    }

    public SPGeoInfo clone() {
        final SPGeoInfo geoInfo = new SPGeoInfo();
        // Strings are immutable, so copying the references gives a copy that can change
        // independently.
        geoInfo.address = this.address;
        geoInfo.country = this.country;
        geoInfo.administrativeAreaLevel1 = this.administrativeAreaLevel1;
        geoInfo.locality = this.locality;
        geoInfo.route = this.route;
        geoInfo.streetNumber = this.streetNumber;
        geoInfo.postalCode = this.postalCode;
        return geoInfo;
    }

    public void clear() {
        address = "";
        country = "";
        administrativeAreaLevel1 = "";
        locality = "";
        route = "";
        streetNumber = "";
        postalCode = "";
    }

    /**
     * Each field is compared with "".equals, so a null field does not count as empty.
     */
    public boolean isEmpty() {
        return "".equals(address)
                && "".equals(country)
                && "".equals(administrativeAreaLevel1)
                && "".equals(locality)
                && "".equals(route)
                && "".equals(streetNumber)
                && "".equals(postalCode);
    }

    public String toString() {
        // Uses the short label admArea for the first-level administrative area.
        return "[" +
                "address = " + address +
                ", country = " + country +
                ", admArea = " + administrativeAreaLevel1 +
                ", locality = " + locality +
                ", route = " + route +
                ", streetNumber = " + streetNumber +
                ", postalCode = " + postalCode +
                "]";
    }

}
