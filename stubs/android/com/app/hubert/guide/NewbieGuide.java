/*
 * Stand-in for the NewbieGuide library (com.app.hubert.guide, served only by JitPack, not by Maven Central):
 * a guide overlay over an activity's content. Only the members this app calls.
 */
package com.app.hubert.guide;

import androidx.fragment.app.Fragment;

import com.app.hubert.guide.core.Builder;

public final class NewbieGuide {

    private NewbieGuide() {}

    public static Builder with(Fragment fragment) {
        return new Builder(fragment.requireActivity());
    }
}
