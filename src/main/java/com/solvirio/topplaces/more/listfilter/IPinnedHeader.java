/*
 * Lets a list adapter report, for each item position, the floating index header's state, and set
 * up that header's view.
 */
package com.solvirio.topplaces.more.listfilter;

import android.view.View;

public interface IPinnedHeader {

	/**
	 * 根据列表项位置确定是否要变换悬浮索引的状态。
	 * @return 悬浮索引的状态
	 */
	int getPinnedHeaderState(int position);

	/**
	 * 配置索引的Header。
	 */
	void configurePinnedHeader(View header, int position);
}
