/*
 * Reflection closes any DatabaseHandler held in its two private static fields and sets both to
 * null, so no state survives from the previous test.
 */
package com.aa3.easybillsreminder;

import java.lang.reflect.Field;

import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHandler;

/**
 * Shared by the tests: Robolectric gives each test a new application and database folder, while
 * DatabaseHandler keeps its first instance in a static field. Call resetDatabase() in @Before.
 */
public class TestSupport {
    public static void resetDatabase() throws Exception {
        for (String name : new String[]{"_handler", "_context"}) {
            // Throws NoSuchFieldException if either field is renamed in DatabaseHandler, failing
            // every test in its setup.
            Field field = DatabaseHandler.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof DatabaseHandler) {
                ((DatabaseHandler) value).close();
            }
            field.set(null, null);
        }
    }
}
