/*
 * Holds the tag strings for the event and note edit fragments.
 */
package ru.selrotor.testadditions;

public abstract class FragmentTags {
    public static final String EVENT_EDIT = "EditEvent";
    public static final String NOTE_EDIT = "NoteEdit";
}
