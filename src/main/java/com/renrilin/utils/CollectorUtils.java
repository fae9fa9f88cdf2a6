/*
 * Provides a stream collector that yields at most one element as an Optional and throws a
 * caller-built exception as soon as a second element appears.
 */
package com.renrilin.utils;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collector;

public interface CollectorUtils {


    /**
     * Empty stream gives Optional.empty(); [a] gives Optional.of(a); [a, b] throws
     * whenMultiple.apply(a, b). A null element leaves the slot empty, so a following element is
     * accepted. UNORDERED lets parallel streams merge partial results in any order.
     */
    static <T> Collector<T, ?, Optional<T>> toSingleton(BiFunction<T, T, ? extends RuntimeException> whenMultiple) {
        return Collector.of(
                Mutable::new,
                (Mutable<T> acc, T element) -> {
                    if (acc.value == null) {
                        acc.value = element;
                    } else {
                        throw whenMultiple.apply(acc.value, element);
                    }
                },
                (Mutable<T> left, Mutable<T> right) -> {
                    // In parallel streams, two partial results that each hold a value count as
                    // multiple elements, while an empty side defers to the other.
                    if (left.value == null) {
                        return right;
                    }
                    if (right.value == null) {
                        return left;
                    }
                    throw whenMultiple.apply(left.value, right.value);
                },
                acc -> Optional.ofNullable(acc.value),
                Collector.Characteristics.UNORDERED);
    }

    /**
     * Accumulation container for toSingleton; a null value means nothing has been collected yet.
     */
    final class Mutable<T> {
        public T value;

        public Mutable() {
        }

        public Mutable(T value) {
            this.value = value;
        }
    }
}
