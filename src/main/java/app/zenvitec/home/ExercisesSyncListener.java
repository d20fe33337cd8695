/*
 * Forwards each highlight callback from MatchingAdapter to
 * StudyExercisesActivity.forwardMatchResult, passing the activity captured at construction and the
 * boolean result unchanged.
 */
package app.zenvitec.home;

import app.picker.MatchingAdapter;

import com.torrelia.miaoji.ui.home.zenvitec.view.StudyExercisesActivity;

public final class ExercisesSyncListener implements MatchingAdapter.OnHighlightListener {

    public final StudyExercisesActivity activity;

    public ExercisesSyncListener(StudyExercisesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onHighlight(boolean result) {
        StudyExercisesActivity.forwardMatchResult(activity, result);
    }
}
