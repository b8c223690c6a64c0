package com.ralnoro.finance.fraud.analysis.index.stream;

/**
 * A named part of the indexed population with its document count. Windows sort shortest name
 * first, then by name.
 */
public class Window implements Comparable<Window> {

	private final String name;
	private int size;

	public Window(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getNameLength() {
		return (name == null) ? 0 : name.length();
	}

	public int size() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public int compareTo(Window o) {
		int ret = Integer.compare(getNameLength(), o.getNameLength());
		if (ret == 0 && name != null && o.name != null) {
			ret = name.compareTo(o.name);
		}
		return ret;
	}
}
