/*
 * Bounded FIFO for ad objects: enqueue evicts the head once size reaches capacity, so with
 * capacity 3 a fourth enqueue drops the oldest entry, and dequeue returns null when empty.
 */
package jp.co.evrerio.irodori.adhelper;

import java.util.ArrayDeque;

/**
 * 取得した広告を順に表示するためのキュー。上限を超えたら古いものから捨てる
 */
public class GNQueue {

    private final ArrayDeque<Object> queue = new ArrayDeque<>();
    private final int capacity;

    public GNQueue(int capacity) {
        this.capacity = capacity;
    }

    public void enqueue(Object obj) {
        if (queue.size() >= capacity) {
            queue.poll();
        }
        queue.offer(obj);
    }

    public Object dequeue() {
        return queue.poll();
    }

    public int size() {
        return queue.size();
    }
}
