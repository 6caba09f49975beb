/*
 * Unit-tests small helpers of com.velnemex.util under Robolectric. SerialOperationsHelper takes a
 * name, a count of operations and a completion; dispatch runs work off the calling thread and each
 * rejoin marks one operation done, the completion running once after count rejoins, at once for a
 * count of zero, and not again for later rejoins. Other tests check that MapSort orders a map by
 * value from highest down, that Dict.isNull holds for a nil value or a missing key, and that the
 * auto-state buttons build without an image.
 */
package com.velnemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void serialOperationsCompleteOnceAfterEveryRejoin() throws Exception {
        final AtomicInteger completions = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(1);
        final List<Integer> gathered = new ArrayList<>();
        final Thread caller = Thread.currentThread();
        final SerialOperationsHelper helper = new SerialOperationsHelper("test", 20, () -> {
            completions.incrementAndGet();
            done.countDown();
        });
        // Twenty operations each rejoin once from their dispatched work, matching the count of 20
        // given to the helper.
        for (int i = 0; i < 20; i++) {
            final int value = i;
            helper.dispatch(() -> {
                // Dispatched work must not run on the test's own thread.
                assertNotEquals(caller, Thread.currentThread());
                helper.rejoin(() -> gathered.add(value));
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // A rejoin after completion must neither run its action nor complete again; the sleep
        // gives it time to do either, so both checks below mean something.
        helper.rejoin(() -> gathered.add(-1));
        Thread.sleep(100);
        assertEquals(1, completions.get());
        assertEquals(20, gathered.size());
        assertTrue(!gathered.contains(-1));
    }

    @Test
    public void serialOperationsOfZeroCompleteAtOnceAndNest() throws Exception {
        final AtomicInteger completions = new AtomicInteger();
        // With zero operations the completion runs inside the constructor, before any dispatch.
        new SerialOperationsHelper("empty", 0, completions::incrementAndGet);
        assertEquals(1, completions.get());

        final CountDownLatch outerDone = new CountDownLatch(1);
        final SerialOperationsHelper outer = new SerialOperationsHelper("outer", 2, outerDone::countDown);
        for (int i = 0; i < 2; i++) {
            outer.dispatch(() -> {
                // Each outer operation makes its own helper of three, whose completion is what
                // rejoins the outer one, so outer completes only after both inner helpers have
                // finished.
                final SerialOperationsHelper inner = new SerialOperationsHelper("inner", 3, () -> outer.rejoin(null));
                for (int j = 0; j < 3; j++) {
                    inner.dispatch(() -> inner.rejoin(null));
                }
            });
        }
        assertTrue(outerDone.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void mapSortOrdersHighestFirst() {
        Map<String, Double> audiences = new HashMap<>();
        audiences.put("b", 3.9);
        audiences.put("a", 5.2);
        audiences.put("d", 1.0);
        audiences.put("c", 4.4);
        Map<String, Double> sorted = new MapSort().sortByComparator(audiences);
        // Values 5.2, 4.4, 3.9 and 1.0 give keys a, c, b, d, and the returned map keeps that order
        // in its keySet.
        assertEquals(Arrays.asList("a", "c", "b", "d"), new ArrayList<>(sorted.keySet()));
        assertEquals(Double.valueOf(5.2), sorted.get("a"));
    }

    @Test
    public void dictIsNullForNilOrAbsentKeys() {
        Dict dict = new Dict(org.msgpack.type.ValueFactory.createMapValue(new org.msgpack.type.Value[] {
                org.msgpack.type.ValueFactory.createRawValue("nil"), org.msgpack.type.ValueFactory.createNilValue(),
                org.msgpack.type.ValueFactory.createRawValue("one"), org.msgpack.type.ValueFactory.createIntegerValue(1) }));
        // A key mapped to a msgpack nil counts as null, as does a key absent from the map; a key
        // with a value does not.
        assertTrue(dict.isNull("nil"));
        assertTrue(dict.isNull("absent"));
        assertFalse(dict.isNull("one"));
    }

    @Test
    public void autoStateButtonsWithoutImageKeepTheirDefaults() {
        android.util.AttributeSet attrs = org.robolectric.Robolectric.buildAttributeSet().build();
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        new com.velnemex.util.ui.AutoStateButton(context, attrs);
        // Built from an empty attribute set, the image button has no drawable.
        assertNull(new com.velnemex.util.ui.AutoStateImageButton(context, attrs).getDrawable());
    }
}
