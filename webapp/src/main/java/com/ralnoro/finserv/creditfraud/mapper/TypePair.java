package com.ralnoro.finserv.creditfraud.mapper;

/**
 * Key of the DataMapper's mapper table: a source type and a destination type, compared by value.
 */
class TypePair<A, B> {

	private final A first;
	private final B second;

	TypePair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof TypePair)) return false;
		TypePair<?, ?> other = (TypePair<?, ?>) obj;
		return (first == null ? other.first == null : first.equals(other.first))
				&& (second == null ? other.second == null : second.equals(other.second));
	}

	@Override
	public int hashCode() {
		return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
	}
}
