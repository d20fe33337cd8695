/*
 * Forwards each highlight callback from MatchingAdapter to
 * StudyExercisesActivity.forwardAnswerResult, passing the activity captured at construction and
 * the boolean result unchanged.
 */
package app.zenvitec.home;

import app.picker.MatchingAdapter;

import com.torrelia.miaoji.ui.home.zenvitec.view.StudyExercisesActivity;

public final class ExercisesRefreshListener implements MatchingAdapter.OnHighlightListener {

    public final StudyExercisesActivity activity;

    public ExercisesRefreshListener(StudyExercisesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onHighlight(boolean result) {
        StudyExercisesActivity.forwardAnswerResult(activity, result);
    }
}
