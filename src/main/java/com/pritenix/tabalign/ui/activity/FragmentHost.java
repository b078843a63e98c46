package com.pritenix.tabalign.ui.activity;

import com.pritenix.tabalign.ui.fragment.BaseFragment2;

/**
 * Host of BaseFragment2 pages. Action codes are plain ints whose meaning each host decides.
 */
public interface FragmentHost {
    /**
     * Returns the class names of the fragments added to this host.
     */
    public String[] getFragmentClasses();
	
    /**
     * Callback when a fragment is ready.
     */
    public void onFragmentReady(BaseFragment2 fragment);

    /**
     * Callback for an action triggered by the fragment
     */
    public void onFragmentAction(BaseFragment2 fragment, int action);

    /**
     * Callback for a result delivered by the fragment
     */
    public void onFragmentResult(BaseFragment2 fragment, int action);

}
