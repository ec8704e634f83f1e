package com.ralnevio.documentreader.api;

import com.ralnevio.common.http.RequestResponseData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Pairs each synchronous core request, by its hash, with the latch its sender waits on and the
 * slot its answer is written to. An unknown hash (a request already timed out and removed) gets a
 * spent latch and a detached slot, so a late answer is dropped.
 */
class SyncManager {
    private static final SyncManager instance = new SyncManager();

    private final Map<String, CountDownLatch> latches = new ConcurrentHashMap<>();
    private final Map<String, RequestResponseData> responses = new ConcurrentHashMap<>();

    static SyncManager getInstance() {
        return instance;
    }

    void addResponseCountDownLatch(CountDownLatch latch, String hash) {
        latches.put(hash, latch);
        responses.put(hash, new RequestResponseData());
    }

    CountDownLatch getCountDownLatch(String hash) {
        CountDownLatch latch = latches.get(hash);
        return latch != null ? latch : new CountDownLatch(0);
    }

    RequestResponseData getResponseData(String hash) {
        RequestResponseData data = responses.get(hash);
        return data != null ? data : new RequestResponseData();
    }

    void removeResponseData(String hash) {
        responses.remove(hash);
    }

    void removeResponseCountDownLatch(String hash) {
        latches.remove(hash);
    }

    void clearData() {
        latches.clear();
        responses.clear();
    }
}
