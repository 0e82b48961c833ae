/*
 * Builds a Google Places photo request from a photo reference with optional size limits; toString
 * joins the endpoint with the builder's parameter text.
 */
package ru.selrotor.google.api.query;

public class PhotoQuery extends Query{


    public PhotoQuery(String ref) {
        mQueryBuilder.addParameter("photoreference", ref);
    }

    @Override
    public String getUrl() {
        return "https://maps.googleapis.com/maps/api/place/photo";
    }

    @Override
    public String toString() {
        return getUrl() + mQueryBuilder.toString();
    }

    public void setMaxHeight(int h){
        // Clamps to 1600, e.g. 2000 sends 1600; lower values pass unchanged.
        if(h>1600){
            h = 1600;
        }

        mQueryBuilder.addParameter("maxheight", Integer.toString(h));
    }

    public void setMaxWidth(int w){
        if(w>1600){
            w = 1600;
        }

        mQueryBuilder.addParameter("maxwidth", Integer.toString(w));
    }

}
