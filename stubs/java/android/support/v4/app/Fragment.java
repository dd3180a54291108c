/*
 * Stand-in for the support library's android.support.v4.app.Fragment: the framework's
 * android.app.Fragment, which does the work, plus the support-library members this code calls
 * that the framework's Fragment lacks (the require... accessors and the typed onAttachFragment; its activity is a FragmentActivity).
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

/** A framework Fragment with the support library's accessors that fail when not attached. */
public class Fragment extends android.app.Fragment {

    /** The hosting activity; throws IllegalStateException when not attached to one. */
    public final FragmentActivity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return (FragmentActivity) activity;
    }

    /** The context; throws IllegalStateException when not attached to one. */
    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }

    /** The manager this fragment was added to; throws IllegalStateException when not added. */
    public final FragmentManager requireFragmentManager() {
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        }
        return manager;
    }

    /** The manager this fragment was added to; throws IllegalStateException when not added. */
    public final FragmentManager getParentFragmentManager() {
        return requireFragmentManager();
    }

    /** Called when a child fragment of this code's Fragment type is attached to this fragment. */
    public void onAttachFragment(Fragment childFragment) {
    }

    @Override
    public void onAttachFragment(android.app.Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof Fragment) onAttachFragment((Fragment) childFragment);
    }
}
