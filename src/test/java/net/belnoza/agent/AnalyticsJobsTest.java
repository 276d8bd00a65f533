/*
 * Checks ServiceApp's Analytics calls against the com.tdv.analytics Analytics object, which each
 * test takes out of ServiceApp's private field by reflection and fills with cameras, persons in
 * view and a preview frame. The calls need an order: load the library, create the analytics, give
 * the parameters and the device's id and key, then start. Before each of these steps, the later
 * calls answer false or null. What ServiceApp passes on is read back from the same object, such as
 * the AnalyticsConfig handed to Start and the media started and stopped.
 */
package net.belnoza.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tdv.analytics.Analytics;
import com.tdv.analytics.AnalyticsConfig;
import com.tdv.analytics.CameraInfo;
import com.tdv.analytics.PersonInfo;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 to 15: ServiceApp drives the analytics library as the Qt side calls it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    private ServiceApp service;

    @Before
    public void setUp() {
        // Only onCreate runs and no start command is sent, so every test begins with a new service
        // that has loaded nothing.
        service = Robolectric.buildService(ServiceApp.class).create().get();
    }

    private boolean load() {
        return service.AnalyticsLoadLibrary("/data/analytics.dex", "/data/lib", "/data/tmp", "/data/work", "/data/faces");
    }

    /** Loads and creates the analytics, and gives the library's object: the device it plays. */
    private Analytics loadAndCreate() throws Exception {
        assertTrue(load());
        assertTrue(service.AnalyticsCreate("/data/lib", "/data/work", "/data/faces"));
        // getDeclaredField throws NoSuchFieldException if ServiceApp's field is renamed, which
        // fails every test that calls this helper.
        Field analytics = ServiceApp.class.getDeclaredField("analytics");
        analytics.setAccessible(true);
        return (Analytics) analytics.get(service);
    }

    private void params(int cameraId) {
        // The arguments in order, as the asserts on the config map them, are: use_client, host,
        // port, reconnect interval, camera id, height 480 before width 640, orientation 90,
        // allow_send_extra, min and max face size, and worker config.
        service.AnalyticsParams(true, "localhost", 8080, 5, cameraId, 480, 640, 90, true, 0.1f, 0.9f, "worker.xml");
    }

    @Test
    public void libraryLoadsAndUnloads() {
        assertFalse(service.AnalyticsLibraryIsLoaded());
        assertTrue(load());
        assertTrue(service.AnalyticsLibraryIsLoaded());
        service.AnalyticsUnloadLibrary();
        assertFalse(service.AnalyticsLibraryIsLoaded());
    }

    @Test
    public void sessionPassesConfigToStartAndReadsStateBack() throws Exception {
        Analytics analytics = loadAndCreate();
        assertTrue(service.AnalyticsIsCreated());
        // Only camera 3 is listed, so with params(4) Start throws for a missing camera and
        // AnalyticsStart answers false instead of passing the exception on; with params(3) it then
        // succeeds.
        analytics.cameras.add(new CameraInfo(3, CameraInfo.Type.JAVA));
        params(4);
        assertFalse(service.AnalyticsStart());
        params(3);
        service.AnalyticsDeviceParams(77L, "device-key");
        assertFalse(service.IsAnalyticsStarted());

        assertTrue(service.AnalyticsStart());
        AnalyticsConfig config = analytics.config;
        assertTrue(config.use_client);
        assertEquals("localhost", config.server_host);
        assertEquals(8080, config.server_port);
        assertEquals(5, config.reconnect_interval);
        assertEquals(3, config.camera_id);
        assertEquals(480, config.camera_height);
        assertEquals(640, config.camera_width);
        assertEquals(90, config.camera_orientation);
        assertTrue(config.allow_send_extra);
        assertEquals(0.1f, config.min_face_size, 0f);
        assertEquals(0.9f, config.max_face_size, 0f);
        assertEquals("worker.xml", config.video_worker_config);
        assertEquals(77, config.device_id);
        assertEquals("device-key", config.device_key);
        assertTrue(service.IsAnalyticsStarted());
        // Once Start has opened the camera, IsAnalyticsStarting reads false while
        // IsAnalyticsStarted reads true.
        assertFalse(service.IsAnalyticsStarting());

        assertTrue(service.AnalyticsStop());
        assertFalse(service.IsAnalyticsStarted());
        service.AnalyticsDelete();
        assertFalse(service.AnalyticsIsCreated());
    }

    @Test
    public void camerasTellJavaTypeAndPreviewFollowsTheOpenedCamera() throws Exception {
        Analytics analytics = loadAndCreate();
        analytics.cameras.add(new CameraInfo(0, CameraInfo.Type.JAVA));
        analytics.cameras.add(new CameraInfo(1, CameraInfo.Type.NATIVE));
        // The entries come back as plain Objects and go back unchanged into AnalyticsIsJavaCamera,
        // which tells JAVA from NATIVE in list order: entry 0 was added as JAVA, entry 1 as
        // NATIVE.
        List<Object> cameras = service.AnalyticsGetAvailabeCameras();
        assertEquals(2, cameras.size());
        assertTrue(service.AnalyticsIsJavaCamera(cameras.get(0)));
        assertFalse(service.AnalyticsIsJavaCamera(cameras.get(1)));

        params(1);
        service.AnalyticsStart();
        assertTrue(service.AnalyticsGetCameraOpened());
        // The camera is open but no frame is set yet, so GetImage gives null and the preview
        // answers false; once a 640 by 480 byte frame is set, it answers true.
        assertFalse(service.AnalyticsGetPreview(0L, 640, 480));
        analytics.frame = new byte[640 * 480];
        assertTrue(service.AnalyticsGetPreview(0L, 640, 480));
    }

    private static PersonInfo person(int id, PersonInfo.Age age, PersonInfo.Gender gender, boolean attentive) {
        PersonInfo person = new PersonInfo();
        person.id = id;
        // The duration follows the id: person 1 gets 10 and person 2 gets 20, as the packed array
        // expects.
        person.duration = id * 10;
        person.age = age;
        person.gender = gender;
        person.emotion = PersonInfo.Emotion.HAPPY;
        person.attentive = attentive;
        person.faceSize = 0.25f;
        person.facePosX = 0.5f;
        person.facePosY = 0.75f;
        return person;
    }

    @Test
    public void personsArePackedNineIntsEach() throws Exception {
        Analytics analytics = loadAndCreate();
        analytics.personsInView.add(person(1, PersonInfo.Age.ADULT, PersonInfo.Gender.FEMALE, true));
        analytics.personsInView.add(person(2, PersonInfo.Age.CHILD, PersonInfo.Gender.MALE, false));
        // Before Start the library gives no persons, and ServiceApp answers null rather than an
        // empty array.
        assertNull(service.AnalyticsGetPersons());

        analytics.cameras.add(new CameraInfo(0, CameraInfo.Type.JAVA));
        params(0);
        service.AnalyticsStart();
        // Each person packs to nine ints: id, duration, age ordinal minus one, gender ordinal
        // minus one, emotion ordinal, attentive as 1 or 0, then the raw float bits of face size, x
        // and y. For person 1, ADULT (3) gives 2, FEMALE (2) gives 1 and HAPPY gives 1. For person
        // 2, CHILD and MALE (1) both give 0.
        int size = Float.floatToIntBits(0.25f), x = Float.floatToIntBits(0.5f), y = Float.floatToIntBits(0.75f);
        assertArrayEquals(new int[] {1, 10, 2, 1, 1, 1, size, x, y, 2, 20, 0, 0, 1, 0, size, x, y},
                service.AnalyticsGetPersons());
    }

    @Test
    public void mediaIsPassedOn() throws Exception {
        Analytics analytics = loadAndCreate();
        assertTrue(service.AnalyticsStartMedia("clip-1", 15));
        // The clip id and duration reach StartMedia as given, and StopMedia removes the same id.
        assertEquals(Integer.valueOf(15), analytics.playingMedia.get("clip-1"));
        assertTrue(service.AnalyticsStopMedia("clip-1"));
        assertFalse(analytics.playingMedia.containsKey("clip-1"));
    }

    @Test
    public void callsBeforeLoadOrCreateFail() {
        assertFalse(service.AnalyticsCreate("/data/lib", "/data/work", "/data/faces"));
        assertFalse(service.AnalyticsStart());
        assertNull(service.AnalyticsGetAvailabeCameras());

        assertTrue(load());
        params(0);
        // The library is loaded but the analytics were never created, so every call that needs the
        // analytics object answers false or null, even with parameters already given.
        assertFalse(service.AnalyticsIsCreated());
        assertFalse(service.AnalyticsStart());
        assertFalse(service.IsAnalyticsStarting());
        assertFalse(service.IsAnalyticsStarted());
        assertFalse(service.AnalyticsGetCameraOpened());
        assertFalse(service.AnalyticsGetPreview(0L, 640, 480));
        assertNull(service.AnalyticsGetPersons());
        assertNull(service.AnalyticsGetAvailabeCameras());
        assertFalse(service.AnalyticsStartMedia("clip-1", 15));
        assertFalse(service.AnalyticsStopMedia("clip-1"));
        // AnalyticsStop is the one call here that answers true with nothing created.
        assertTrue(service.AnalyticsStop());
    }
}
