/*
 * Checks the state that starting the application leaves behind. It compares the Robolectric
 * application with CourseApplication's static instance and context, checks the native handles of
 * the three managers Global holds, and checks the two folders on disk.
 */
package com.norsanix.wendaolesson;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norsanix.wendaolesson.model.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CourseApplicationTest {

    @Test
    public void startingTheApplicationInitialisesTheKernelManagers() {
        assertSame(RuntimeEnvironment.getApplication(), CourseApplication.sAppInstance);
        assertSame(CourseApplication.sAppInstance, CourseApplication.getContext());

        Global global = Global.getInstance();
        int cache = global.getCacheManager().getRef();
        int temp = global.getTempManager().getRef();
        assertNotEquals(0, cache);
        assertNotEquals(0, temp);
        // The cache and temp managers must be separate native objects: the test requires both
        // handles to be non-zero and different from each other.
        assertNotEquals(cache, temp);
        assertNotEquals(0, global.getQuestionManager().getRef());
        assertTrue(new File(Global.COURSE_CACHE_FOLDER).isDirectory());
        assertTrue(new File(Global.ANSWER_FOLDER).isDirectory());
    }
}
