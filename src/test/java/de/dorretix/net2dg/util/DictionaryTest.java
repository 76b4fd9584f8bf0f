/*
 * Checks that the shared Dictionary.dfTime formats correctly when eight threads use it at once.
 * Each thread compares 20000 of its results against a SimpleDateFormat with the same pattern that
 * it alone owns.
 */
package de.dorretix.net2dg.util;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class DictionaryTest {

    @Test
    void timestampsFormattedByManyThreadsAtOnceAreEachRight() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<String>> wrong = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            // Threads start 100,000,000,000 ms apart, so they format different dates at the same
            // time.
            long start = t * 100_000_000_000L;
            wrong.add(threads.submit(() -> {
                SimpleDateFormat own = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                for (int i = 0; i < 20000; i++) {
                    // Each step adds one hour and 7 ms, so every field of the date changes as i
                    // grows.
                    Date date = new Date(start + i * 3_600_007L);
                    String formatted = Dictionary.dfTime.format(date);
                    if (!formatted.equals(own.format(date))) {
                        // Returns the first mismatch, while null means all 20000 dates matched.
                        return formatted + " for " + own.format(date);
                    }
                }
                return null;
            }));
        }
        for (Future<String> thread : wrong) {
            // get waits for the thread and rethrows anything it threw.
            assertNull(thread.get());
        }
        threads.shutdown();
    }
}
