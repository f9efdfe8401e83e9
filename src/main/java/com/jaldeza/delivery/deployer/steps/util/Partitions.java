package com.jaldeza.delivery.deployer.steps.util;

import com.google.common.collect.Lists;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/**
 * Consecutive parts of a list, each of the given size except the last one, which holds the rest.
 * The parts are views of the list.
 */
public final class Partitions<T> extends AbstractList<List<T>> {
    private final List<List<T>> partitions;

    private Partitions(List<List<T>> partitions) {
        this.partitions = partitions;
    }

    /**
     * An empty list has no parts, whatever the size; a non-empty one needs a size above 0.
     */
    public static <T> Partitions<T> ofSize(List<T> list, int partitionSize) {
        return new Partitions<>(list.isEmpty() ? Collections.emptyList() : Lists.partition(list, partitionSize));
    }

    @Override
    public List<T> get(int index) {
        return partitions.get(index);
    }

    @Override
    public int size() {
        return partitions.size();
    }
}
