/*
 * Drops any click that comes within 600 ms of the previous one; sLastTime is static, so the window
 * spans all instances and suppressed clicks reset it too.
 */
package com.norsanix.wendaolesson.views;

import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {
	private static long sLastTime;

	@Override
	public void onClick(View v) {
		// 不支持连续点击
		if (!isDoubleClick()) {
			onSingleClick(v);
		}
	}

	/**
	 * 监视双击事件
	 * 
	 * @return
	 */
	private boolean isDoubleClick() {
		boolean doubleClick = false;
		if (System.currentTimeMillis() - sLastTime < 600) {
			doubleClick = true;
		}
		// 设置这次单击为上次单击
		sLastTime = System.currentTimeMillis();
		// 返回true，表示此次与上次点击构成双击
		return doubleClick;
	}

	/**
	 * 单击事件
	 * 
	 * @param v
	 */
	public abstract void onSingleClick(View v);

}
