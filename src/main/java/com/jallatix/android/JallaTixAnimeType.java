package com.jallatix.android;

/**
 * <ul>
 * <strong>广告的展示动画效果。</strong>
 * <p>
 * <strong>MobiSage广告特有特性</strong>
 * </p>
 * <li>多种广告展示动画任意切换</li>
 * <p>
 * <strong>广告的展示动画</strong>
 * <p>
 * <li>随机</li> 
 * <li>旋转</li> 
 * <li>上下</li> 
 * <li>左右</li> 
 * <li>翻转</li> 
 * <li>渐变</li></p>
 * </ul>
 */
public final class JallaTixAnimeType {

	/**
	 * <ul>
	 * 广告展示类型：随机。<br>
	 * </ul>
	 */
	public final static int Anime_Random = 1;
	/**
	 * <ul>
	 * 广告展示类型：旋转。<br>
	 * </ul>
	 */
	public final static int Anime_Rotation = 65;
	/**
	 * <ul>
	 * 广告展示类型：上下。<br>
	 * </ul>
	 */
	public final static int Anime_TopToBottom = 66;
	/**
	 * <ul>
	 * 广告展示类型：左右。<br>
	 * </ul>
	 */
	public final static int Anime_LeftToRight = 67;
	/**
	 * <ul>
	 * 广告展示类型：渐变。<br>
	 * </ul>
	 */
	public final static int Anime_Fade = 68;

	/**
	 * <ul>
	 * 广告展示类型：翻转。<br>
	 * </ul>
	 */
	public final static int Anime_Eyes = 69;
}
