/*
 * Callback that VerificationCodeView calls when the entered code fills every box.
 */
package com.solnorix.etc.widget.verify;

public interface VerificationCompleteListener {

	void onComplete();
}
