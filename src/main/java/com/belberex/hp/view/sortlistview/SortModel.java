/*
 * Holds one list row: its shown name, the letters it is sorted under, and whether it is checked,
 * which starts as false.
 */
package com.belberex.hp.view.sortlistview;

public class SortModel {
	private String name;//显示的数据
	private String sortLetters;
	private boolean isCheck = false;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public boolean getCheckState() {
		return isCheck;
	}

	public void setCheckState(boolean isCheck) {
		this.isCheck = isCheck;
	}
	
	public String getSortLetters() {
		return sortLetters;
	}
	
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
