package com.jallatix.android;

/**
 * <ul>
 * <strong>广告响应的监听接口</strong>
 * </ul>
 */
interface JallaTixAdProductPlacementListener {

	/**
	 * <ul>
	 * 此方法在广告展示时调用。
	 * </ul>
	 */
	public void onJallaTixProductPlacementShow(JallaTixAdProductPlacement ad);

	/**
	 * <ul>
	 * 此方法在广告请求失败时调用。
	 * </ul>
	 */
	public void onJallaTixProductPlacementError(JallaTixAdProductPlacement ad);

	/**
	 * <ul>
	 * 此方法在广告点击时调用。
	 * </ul>
	 */
	public void onJallaTixProductPlacementClick(JallaTixAdProductPlacement ad);

	/**
	 * <ul>
	 * 此方法在广告关闭时调用。
	 * </ul>
	 */
	public void onJallaTixProductPlacementClose(JallaTixAdProductPlacement ad);

	/**
	 * <ul>
	 * 此方法在隐藏时调用。
	 * </ul>
	 */
	public void onJallaTixProductPlacementHide(JallaTixAdProductPlacement ad);

    /**
	 * <ul>
     * 此方法在弹出网页窗口时调用。
     * </ul>
     */
    public void onJallaTixProductPlacementPopupWindow(JallaTixAdProductPlacement ad);

    /**
     * <ul>
     * 此方法在隐藏网页窗口时调用。
     * </ul>
     */
    public void onJallaTixProductPlacementHideWindow(JallaTixAdProductPlacement ad);
}
