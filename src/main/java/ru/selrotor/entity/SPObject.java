package ru.selrotor.entity;

import com.google.gson.JsonObject;

/**
 * Any json convertable object
 */
public abstract class SPObject {

    /**
     * Each subclass supplies its own JSON form, which list serialization relies on.
     */
    public abstract JsonObject toJson();

}
