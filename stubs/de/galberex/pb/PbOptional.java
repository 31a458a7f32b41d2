/*
 * Null marks empty; of rejects null, and get throws when empty.
 */
package de.galberex.pb;

import java.util.NoSuchElementException;

/**
 * Stand-in for the base library's optional value, which can't be had.
 */
public final class PbOptional<T> {

	private static final PbOptional<?> EMPTY = new PbOptional<>(null);

	@SuppressWarnings("unchecked")
	public static <T> PbOptional<T> empty() {
		return (PbOptional<T>) EMPTY;
	}

	public static <T> PbOptional<T> of(T value) {
		PbArguments.checkNotNull(value, "value");
		return new PbOptional<>(value);
	}

	private final T fixValue;

	private PbOptional(T value) {
		this.fixValue = value;
	}

	public boolean isPresent() {
		return fixValue != null;
	}

	public T get() {
		if (fixValue == null) {
			throw new NoSuchElementException();
		}
		return fixValue;
	}
}
