/*
 * Holds one item's database id, name, checked flag and display order, with order left at 0 until
 * setOrder is called; the natural ordering compares names only.
 */
package com.solrevan.android.item;

/**
 * An item of the catalogue or the wanted list. Items sort by name.
 * 
 */
public class ListItem implements Comparable<ListItem> {

	private int id;
	private String name;
	private boolean checked;
	private int order;

	public ListItem(int id, String name, boolean checked) {
		this.id = id;
		this.name = name;
		this.checked = checked;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * String.compareTo is case-sensitive, so "apple" sorts after "Milk"; a null name throws
	 * NullPointerException.
	 */
	public int compareTo(ListItem another) {
		return name.compareTo(another.name);
	}

	@Override
	public String toString() {
		return id + ": " + name;
	}
}
