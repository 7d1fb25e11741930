package com.dordero.android.idriveonline.interfaces;

/**
 * <h1>TargetFragmentInterface</h1>
 * TargetFragmentInterface is used to get the target most fragment when the new fragment transactions are done
 */
public interface TargetFragmentInterface {
    /**
     * To return class name of target fragment
     * @param calledFragment, The returned fragment to be called
     */
    void setFragmentToCall(String calledFragment);
}
