/*
 * Holds one note tied to a whole second of the recording, plus its text, and converts notes and
 * lists of notes to and from compact JSON with Gson. SERIALIZER writes each note as a two-element
 * array, for example [75,"intro"], and DESIRIALIZER reads such an array back. Single notes, lists
 * and toString all use that format. Notes are equal when both fields match, and they sort by
 * second, then by text.
 */
package ru.selrotor.audio.annotations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Annotation implements Comparable<Annotation> {
 
    public int second;
    public String info;

    public Annotation(int second, String info) {
        this.second = second;
        this.info = info;
    }

    public String getPrintableTime() {
        // Splits the seconds into hours, minutes and seconds. For example, 3725 gives 1 hour with
        // 125 left, then 2 minutes with 5 left, printed 01:02:05; under an hour, 75 prints 01:15.
        int s = second;
        int hours = (int) TimeUnit.SECONDS.toHours(s);
        s -= TimeUnit.HOURS.toSeconds(hours);
        int minutes = (int) TimeUnit.SECONDS.toMinutes(s);
        s -= TimeUnit.MINUTES.toSeconds(minutes);
        // The fixed locale keeps ASCII digits whatever the device language.
        return hours > 0 ? String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, s) : String.format(Locale.ENGLISH, "%02d:%02d", minutes, s);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Annotation) {
            Annotation annotation = (Annotation) o;
            // Compares the text null-safely. The activity's list removal and its save-replace step
            // rely on this field-by-field equality.
            result = this.second == annotation.second && (info == null ? annotation.info == null : info.equals(annotation.info));
        }
        return result;
    }

    @Override
    protected Object clone() {
        return new Annotation(second, info);
    }

    @Override
    public String toString() {
        return new GsonBuilder().registerTypeAdapter(getClass(), new SERIALIZER()).create().toJson(this);
    }

    @Override
    public int compareTo(Annotation annotation) {
        // Reduces the difference in seconds to its sign; for example, 10 against 3 gives 7/7 = 1.
        // Equal seconds fall back to comparing the text lexicographically.
        int result = second - annotation.second;
        if (result != 0) {
            result /= Math.abs(result);
        } else {
            result = info.compareTo(annotation.info);
            if (result != 0) {
                result = result;
            } else {
                result = 0;
            }
        }
        return result;
    }

    public String serialize() {
        Gson gson = new GsonBuilder().registerTypeAdapter(getClass(), new SERIALIZER()).create();
        return gson.toJson(this);
    }

    public static Annotation deserialize(String in) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Annotation.class, new DESIRIALIZER()).create();
        return gson.fromJson(in, Annotation.class);
    }

    /**
     * A list becomes a JSON array of these pairs, for example [[3,"a"],[75,"b"]].
     */
    public static String serializeList(List<Annotation> annotations) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Annotation.class, new SERIALIZER()).create();
        return gson.toJson(annotations);
    }

    public static List<Annotation> deserializeList(String in) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Annotation.class, new DESIRIALIZER()).create();
        // The TypeToken carries the generic element type, so Gson applies the registered reader to
        // each element.
        Type listType = new TypeToken<List<Annotation>>() {}.getType();
        return gson.fromJson(in, listType);
    }

    public static class DESIRIALIZER implements JsonDeserializer<Annotation> {
        @Override
        public Annotation deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException {
            // Expects the array form the serializer writes: index 0 holds the second and index 1
            // the text.
            JsonArray arr = json.getAsJsonArray();
            int second = arr.get(0).getAsInt();
            String info = arr.get(1).getAsString();
            Annotation annotation = new Annotation(second, info);
            return annotation;
        }
    }

    public static class SERIALIZER implements JsonSerializer<Annotation> {
        @Override
        public JsonElement serialize(final Annotation src, final Type type, final JsonSerializationContext context) {
            JsonArray arr = new JsonArray();
            arr.add(new JsonPrimitive(src.second));
            arr.add(new JsonPrimitive(src.info));
            return arr;
        }
    }

}
