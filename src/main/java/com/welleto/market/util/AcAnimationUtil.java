/*
 * Process-wide holder, reached through a lazily created singleton, for a search flag and a pair of
 * in and out animation ids. The ids sit in static fields, so every caller shares one pair.
 */
package com.welleto.market.util;

public class AcAnimationUtil {
	public static int ANIM_IN;
	public static int ANIM_OUT;
	private boolean isSearchAc;
	
	private static AcAnimationUtil _instance;
	
	public static AcAnimationUtil getInstance() {
		if(_instance == null) {
			_instance = new AcAnimationUtil();
		}
		return _instance;
	}
	
	public void setIsSearchAc(boolean isSearchAc){
		this.isSearchAc = isSearchAc;
	}
	public boolean isSearchAc(){
		return isSearchAc;
	}
	
	public void setAcAnimation(int AcIn,int AcOut){
		this.ANIM_IN = AcIn;
		this.ANIM_OUT = AcOut;
	}
	
	public int getAcInAnimation(){
		return ANIM_IN;
	}
	
	public int getAcOutAnimation(){	
		return ANIM_OUT;
	}
}
