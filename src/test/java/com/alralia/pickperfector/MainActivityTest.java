package com.alralia.pickperfector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startsWithUserName() {
        MainActivity main = startMain();
        assertEquals("Perf v.1.0", main.toolbar.getTitle().toString());
        assertEquals("Иван Петров", main.toolbar.getSubtitle().toString());
        assertEquals(5, main.toolbar.getMenu().size());
    }

    @Test
    public void startWithoutPermissionsFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("permissionNeeded: android.permission.READ_PHONE_STATE", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }
}
