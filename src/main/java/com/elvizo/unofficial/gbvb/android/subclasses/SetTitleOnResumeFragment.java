/*
 * Base fragment that, when resumed while attached, copies its subclass's getTitle() into the
 * activity's title, unless the flag has been switched off.
 */
package com.elvizo.unofficial.gbvb.android.subclasses;

import android.app.Fragment;

/**
 * Sets the activity's title from getTitle() on every resume, unless turned off (as for a details
 * pane beside a list, which keeps the list's title).
 */
public abstract class SetTitleOnResumeFragment extends Fragment {
    private boolean mSetTitleOnResume = true;

    protected abstract CharSequence getTitle();

    /**
     * Takes effect on the next onResume, so set it before the fragment resumes.
     */
    public void setSetTitleOnResume(boolean setTitleOnResume) {
        mSetTitleOnResume = setTitleOnResume;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mSetTitleOnResume && getActivity() != null) {
            getActivity().setTitle(getTitle());
        }
    }
}
