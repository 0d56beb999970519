/*
 * Contract for indicators that a ViewFlow notifies of page switches and scroll offsets.
 */
package com.velrivik.android.component.viewflow;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	void setViewFlow(ViewFlow view);

	void onScrolled(int h, int v, int oldh, int oldv);

}
