/*
 * Test subclass of the attach manager: before delegating a result it makes sure a screen name and
 * view timer exist, and it lets tests set the photo path list directly.
 */
package ru.selrotor.testadditions;

import android.content.Intent;

import java.util.ArrayList;

import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.note.view.SPAttachManager;

public class FakeSPAttachManager extends SPAttachManager {
    private static final String TAG = FakeSPAttachManager.class.getSimpleName();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /**
         * Если не задано, нужно задать общий таймер на внешние галереи
         */
        if (currentScreenName == null || timeMap == null) {
            currentScreenName = "External gallery";
            timeMap = SPEventLogger.startTimer("View", currentScreenName, null);
        }

        // Runs after the fallback so the parent's result handling always sees a non-null screen
        // name and timer.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setPhotoPath(ArrayList<String> path) {
        // Stores the caller's list reference, so later changes the caller makes to that list are
        // seen here.
        photoPaths = path;
    }
}
