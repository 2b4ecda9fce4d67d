/*
 * Runs ImageIdentifier against objects of the stubs/project repository on one screen image of
 * AND13-0001. It works through two controllers that hold the Android and iOS 16.4 devices. State
 * is static and set up once: DeviceManager is reset, both devices are locked, and the project and
 * screen are loaded before any test. Both clients are released after all tests.
 */
package com.torlelin.image;

import static org.junit.jupiter.api.Assertions.*;

import com.torlelin.device.DeviceManager;
import com.torlelin.image.agent.Controller;
import com.torlelin.imagestudio.model.ProjectModel;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Identification of the sample project's objects (stubs/project) on the stand-in phones. */
class ImageIdentifierTest {
    /**
     * The whole 360 by 640 screen, used where no narrower region is wanted.
     */
    private static final Rectangle SCREEN = new Rectangle(0, 0, 360, 640);
    private static final Controller android = new Controller("identify-android");
    private static final Controller ios = new Controller("identify-ios");
    private static ProjectModel project;
    private static BufferedImage screen;

    @BeforeAll
    static void lockPhones() {
        DeviceManager.getInstance().reset();
        assertEquals(true, android.lockDevice("@serialnumber='AND13-0001'").get("status"));
        assertEquals(true, ios.lockDevice("@serialnumber='IOS16-0002'").get("status"));
        project = new ProjectModel(new File("stubs/project"));
        // The Android screen is taken once and reused for every identify call, including those
        // made through the iOS controller.
        screen = DeviceManager.getInstance().getDevice("AND13-0001").getPhone().screen();
    }

    @AfterAll
    static void release() {
        android.releaseClient();
        ios.releaseClient();
    }

    private static IdentifyResult identify(Controller controller, String name, Rectangle region, boolean async) {
        // assertTimeout runs the call on this thread and fails it afterwards if it took over five
        // seconds. Only controller, name, region and async vary; every other argument is the same
        // for all cases.
        return assertTimeout(Duration.ofSeconds(5), () -> new ImageIdentifier().identify(project.getRepository(), controller,
                "demo", name, screen, region, 0, false, 20000, async, false, "WEB", false, null, project, "WEB", null));
    }

    @Test
    void imageIsFoundInsideTheRegionOnly() {
        for (boolean async : new boolean[] {false, true}) {
            // Worked bounds: the badge spans y 260 to 316, inside the first region's y 230 to 330.
            // It pokes out of the second region, which ends at y 300, so there it is not matched
            // and an error is set.
            assertEquals(new Rectangle(277, 260, 56, 56), identify(android, "badge", new Rectangle(200, 230, 160, 100), async).getMatch().bounds);
            IdentifyResult outside = identify(android, "badge", new Rectangle(0, 0, 360, 300), async);
            assertNull(outside.getMatch());
            assertNotNull(outside.error);
        }
    }

    @Test
    void nativeObjectIsFoundOnBothPlatformsWithItsVariable() {
        Rectangle ok = new Rectangle(20, 165, 150, 50);
        assertEquals(ok, identify(android, "ok", SCREEN, false).getMatch().bounds);
        assertEquals(ok, identify(android, "ok", SCREEN, true).getMatch().bounds);
        // The iOS controller finds the same bounds, although the screen image came from the
        // Android phone.
        assertEquals(ok, identify(ios, "ok", SCREEN, false).getMatch().bounds);
    }

    @Test
    void hybridAndWebViewObjectsAreFoundInTheWebView() {
        assertEquals(new Rectangle(10, 290, 100, 26), identify(android, "send", SCREEN, true).getMatch().bounds);
        assertEquals(new Rectangle(260, 258, 90, 26), identify(android, "more", SCREEN, false).getMatch().bounds);
    }

    @Test
    void objectNotInTheRepositoryIsRefused() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> identify(android, "nothing", SCREEN, false));
        assertTrue(e.getMessage().startsWith("No complex object was found"), e.getMessage());
    }
}
