/*
 * Routes dialog row clicks to StudyDetailActivity.forwardDetailClick with the captured activity,
 * while close clicks fall to the interface's empty default.
 */
package app.zenvitec.home;

import app.common.base.BaseDialog;

import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi;
import com.torrelia.miaoji.ui.home.zenvitec.view.StudyDetailActivity;

public final class StudyDetailListener implements CollectToAlbum.AlbumActionListener {

    public final StudyDetailActivity activity;

    public StudyDetailListener(StudyDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(BaseDialog dialog, int position, Object item) {
        // The interface is implemented raw, so the item arrives as Object and has to be cast here.
        StudyDetailActivity.forwardDetailClick(activity, dialog, position, (GalbeNiaApi.SentenceBankBean) item);
    }
}
