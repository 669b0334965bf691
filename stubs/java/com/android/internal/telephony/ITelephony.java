// Stand-in for the hidden platform telephony interface, for compiling only: android-all 15 has ITelephony
// without endCall(). javac takes this source over the jar's class; under Robolectric the sandbox loads
// android-all's ITelephony first, so this one is never used at run time.
package com.android.internal.telephony;

public interface ITelephony {

	boolean endCall();
}
