/*
 * Drives the app's live, four-channel, group, album and playback screens under Robolectric against
 * CameraStandIn cameras, and checks what reaches the screen, the disk and the camera. Each test
 * first brings cameras online through online(), which declares the camera, records the device in
 * FList and the database, and waits for its state broadcast. tearDown then disconnects every
 * recorded did and clears the cameras. Frames are observed by reading a monitor's m_lastBmp
 * through reflection and polling with Waits.until. Gestures are fed as synthetic MotionEvents
 * through touch(), and the commands the app sent are checked in the camera's received and ptzMoves
 * lists under the camera's lock.
 */
package com.welteren.gcd10000.activity;

import static com.welteren.gcd10000.Waits.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.Waits;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.device.custom.Monitor3D;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.entity.RecordVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.HeaderView;
import com.welteren.gcd10000.widget.device.MonitorView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * The FOUR and FISHEYE ids are opened in the four-channel and fisheye monitors below. online()
     * names a device from the characters after index 14, so ONE becomes "Cam 501".
     */
    private static final String ONE = "AZWYZP00000000501";
    private static final String FOUR = "AZWYZN00000000502";
    private static final String FISHEYE = "AZWYZQ00000000503";
    private static final String OTHER = "AZWYZP00000000504";
    private static final String WATCHED = "AZWYZP00000000505";
    /**
     * Written as USER_ID in setUp and used as the owner of every DeviceVO and as the folder under
     * SCREENSHOT_DIR where covers are expected, so all three must agree.
     */
    private String userId = "77";
    /**
     * Every did brought online in the current test; tearDown disconnects exactly these. JUnit
     * makes a new instance per test, so the list starts empty each time.
     */
    private final List<String> dids = new ArrayList<String>();

    @Before
    public void setUp() {
        // commit() writes synchronously, so the user id and account are readable before any
        // activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_ID", userId).putString("account", "live@example.org").commit();
        // Removes devices put in by an earlier test, so lists and lookups see only this test's
        // devices.
        FList.getInstance().clear();
    }

    @After
    public void tearDown() {
        // The app's connections are ended before CameraStandIn.clear() drops the cameras they talk
        // to.
        DevicesManage.getInstance().disconnectDevice(dids.toArray(new String[0]));
        CameraStandIn.clear();
    }

    /** A camera the app has connected to, and its device in FList and the local database. */
    private CameraStandIn online(final String did) throws Exception {
        // The same admin/pw pair goes to the camera, to the DeviceVO and to the intents built by
        // live().
        CameraStandIn camera = CameraStandIn.declare(did, "admin", "pw");
        dids.add(did);
        DeviceVO vo = new DeviceVO(userId, did);
        vo.setName("Cam " + did.substring(14));
        vo.setUsername("admin");
        vo.setPassword("pw");
        // Registered in both FList and the database; the album and playback tests show that a
        // database entry alone is enough for a device to be listed.
        FList.getInstance().put(vo);
        DBManager.addDevice(RuntimeEnvironment.getApplication(), vo);
        // Pairs checkStatus with the GET_DEVICES_STATE broadcast for this did, so online() returns
        // only after the app has reported the device's state.
        Waits.broadcast(Constants.Action.GET_DEVICES_STATE, did, new Runnable() {
            public void run() {
                DevicesManage.getInstance().checkStatus(did);
            }
        });
        return camera;
    }

    /**
     * Intent for the single-device live screen: the DID extra picks the device, and the
     * credentials match the camera's.
     */
    private static Intent live(String did) {
        return new Intent(RuntimeEnvironment.getApplication(), DeviceInfoActivity.class).putExtra("DID", did)
                .putExtra("username", "admin").putExtra("password", "pw");
    }

    /**
     * getDeclaredField looks only at the runtime class and not its superclasses, so both Monitor
     * and Monitor3D must declare m_lastBmp themselves. untilFrame treats null as no frame yet.
     */
    static Bitmap lastFrame(Object monitor) throws Exception {
        java.lang.reflect.Field field = monitor.getClass().getDeclaredField("m_lastBmp");
        field.setAccessible(true);
        return (Bitmap) field.get(monitor);
    }

    /**
     * Polls until the monitor's last bitmap is set.
     */
    private static void untilFrame(final Object monitor) throws Exception {
        Waits.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return lastFrame(monitor) != null;
            }
        });
    }

    /**
     * Builds one MotionEvent whose pointers come from xy in pairs: touch(v, ACTION_MOVE, 260, 180,
     * 380, 180) puts pointer 0 at (260,180) and pointer 1 at (380,180). An odd trailing value is
     * dropped by the integer division.
     */
    private static void touch(View view, int action, float... xy) {
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids run from 0 to n-1, so a later event's pointers line up with the earlier
            // ones by id.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both now; meta state, buttons, device, edge flags, source
        // and flags are zero, and both precisions are 1.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void liveViewDrawsFramesTakesSnapshotsPlaysSoundMovesAndZoomsAndKeepsTheCover() throws Exception {
        final CameraStandIn camera = online(WATCHED);
        ActivityController<DeviceInfoActivity> controller = Robolectric.buildActivity(DeviceInfoActivity.class, live(WATCHED)).setup();
        final DeviceInfoActivity activity = controller.get();
        Monitor monitor = (Monitor) activity.findViewById(R.id.monitor_view);
        // A frame must arrive first, and then the progress indicator must be hidden, so the size
        // checks below read a real frame.
        untilFrame(monitor);
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.prg_monitor).getVisibility() == View.GONE;
            }
        });
        // The drawn frame keeps the camera's full size.
        assertEquals(CameraStandIn.WIDTH, lastFrame(monitor).getWidth());
        assertEquals(CameraStandIn.HEIGHT, lastFrame(monitor).getHeight());

        // The snapshot button must toast capture_success and leave exactly one .jpg in the
        // device's Image folder.
        activity.findViewById(R.id.iv_cut_photo).performClick();
        assertEquals(text(R.string.capture_success), ShadowToast.getTextOfLatestToast());
        String album = Utils.getImageOrVideoPath(activity, "Image", WATCHED);
        assertEquals(1, Utils.getImageOrVideoPath(album, 1, ".jpg").size());

        // Two clicks on iv_monitor; the wait needs both 102 and 103 at the camera and isPTZCap set
        // on the monitor, so the drags below are made only once PTZ capability is known.
        activity.findViewById(R.id.iv_monitor).performClick();
        activity.findViewById(R.id.iv_monitor).performClick();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                // received and ptzMoves are filled off the test thread, so they are read under the
                // camera's lock.
                synchronized (camera) {
                    return camera.received.contains(102) && camera.received.contains(103) && monitorPtz(activity);
                }
            }
        });
        // A 60 px drag to the right and then a 60 px drag down, both from (100,100); the camera
        // must log them in order as [right, down].
        touch(monitor, MotionEvent.ACTION_DOWN, 100, 100);
        touch(monitor, MotionEvent.ACTION_MOVE, 160, 100);
        touch(monitor, MotionEvent.ACTION_UP, 160, 100);
        touch(monitor, MotionEvent.ACTION_DOWN, 100, 100);
        touch(monitor, MotionEvent.ACTION_MOVE, 100, 160);
        touch(monitor, MotionEvent.ACTION_UP, 100, 160);
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (camera) {
                    return camera.ptzMoves.size() == 2;
                }
            }
        });
        assertEquals("[right, down]", camera.ptzMoves.toString());

        // Sizes the surface to 640x360 so the pinch below happens inside it.
        monitor.surfaceChanged(monitor.getHolder(), 0, 640, 360);
        // Pinch out: the second finger goes down 40 px right of the first, then the fingers spread
        // to 120 px apart (260..380) and to 240 px apart (200..440). This must put the monitor
        // into its enlarged state.
        touch(monitor, MotionEvent.ACTION_DOWN, 300, 180);
        touch(monitor, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 180, 340, 180);
        touch(monitor, MotionEvent.ACTION_MOVE, 260, 180, 380, 180);
        touch(monitor, MotionEvent.ACTION_MOVE, 200, 180, 440, 180);
        assertTrue(monitor.isEnlarge());

        // Tearing the activity down must save the cover at SCREENSHOT_DIR/77/<did>.jpg and send
        // code 101 to the camera.
        controller.pause().stop().destroy();
        File cover = new File(Constants.SCREENSHOT_DIR + userId + "/" + WATCHED + ".jpg");
        assertTrue(cover.exists());
        synchronized (camera) {
            assertTrue(camera.received.contains(101));
        }

        // The cover is read back by a header row and by the device settings screen, and both must
        // show it at the camera's full width and height.
        HeaderView row = new HeaderView(RuntimeEnvironment.getApplication(), null);
        row.updateImage(WATCHED, "0");
        assertEquals(CameraStandIn.WIDTH, ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
        Activity set = Robolectric.buildActivity(DeviceSetActivity.class, new Intent().putExtra("DID", WATCHED)).setup().get();
        ImageView image = (ImageView) set.findViewById(R.id.iv_device_image);
        assertEquals(CameraStandIn.HEIGHT, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }

    /**
     * Reads isPTZCap off the live monitor for the wait above.
     */
    private static boolean monitorPtz(DeviceInfoActivity activity) {
        return ((Monitor) activity.findViewById(R.id.monitor_view)).isPTZCap;
    }

    @Test
    public void fisheyeDevicesShowInTheFisheyeMonitor() throws Exception {
        // A FISHEYE device must be drawn by the 3D monitor alone; the plain monitor view is absent
        // from the layout.
        CameraStandIn camera = online(FISHEYE);
        ActivityController<DeviceInfoActivity> controller = Robolectric.buildActivity(DeviceInfoActivity.class, live(FISHEYE)).setup();
        DeviceInfoActivity activity = controller.get();
        final Monitor3D monitor = (Monitor3D) activity.findViewById(R.id.monitor_3d_view);
        assertEquals(null, activity.findViewById(R.id.monitor_view));
        untilFrame(monitor);
        assertEquals(CameraStandIn.WIDTH, lastFrame(monitor).getWidth());
        controller.pause().stop().destroy();
        // As with the plain monitor, leaving the screen saves a cover.
        assertTrue(new File(Constants.SCREENSHOT_DIR + userId + "/" + FISHEYE + ".jpg").exists());

        // After the camera switches to 160-pixel-high frames, a new screen must show frames of
        // that height rather than the size from the first visit.
        camera.height = 160;
        controller = Robolectric.buildActivity(DeviceInfoActivity.class, live(FISHEYE)).setup();
        final Monitor3D shown = (Monitor3D) controller.get().findViewById(R.id.monitor_3d_view);
        Waits.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return lastFrame(shown) != null && lastFrame(shown).getHeight() == 160;
            }
        });
        controller.pause().stop().destroy();
    }

    @Test
    public void fourChannelViewGivesEachCellItsChannelAndSwitchesBetweenOneAndFour() throws Exception {
        // The four-channel screen gets the device's credentials in the same way as live().
        online(FOUR);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceMoreActivity.class).putExtra("DID", FOUR)
                .putExtra("username", "admin").putExtra("password", "pw");
        ActivityController<DeviceMoreActivity> controller = Robolectric.buildActivity(DeviceMoreActivity.class, intent).setup();
        DeviceMoreActivity activity = controller.get();
        // Used here only to look up each cell's views by id and index.
        MonitorView cells = new MonitorView(activity);
        Monitor[] monitors = new Monitor[4];
        for (int i = 0; i < 4; i++) {
            monitors[i] = (Monitor) cells.findView(MonitorView.MONITOR_ID, i);
            // Cell i must carry channel i and get a frame of its own.
            assertEquals(i, monitors[i].getMchannel());
            untilFrame(monitors[i]);
        }
        // Pixel (1,1) must differ between cells 0 and 3 and between cells 1 and 2, so the cells
        // are not showing one shared picture.
        assertNotEquals(lastFrame(monitors[0]).getPixel(1, 1), lastFrame(monitors[3]).getPixel(1, 1));
        assertNotEquals(lastFrame(monitors[1]).getPixel(1, 1), lastFrame(monitors[2]).getPixel(1, 1));

        // The first tap selects cell 2: it gets a background, while cell 0 keeps a ColorDrawable.
        touch(monitors[2], MotionEvent.ACTION_DOWN, 10, 10);
        touch(monitors[2], MotionEvent.ACTION_UP, 10, 10);
        assertNotNull(cells.findView(MonitorView.MONITOR_RL_ID, 2).getBackground());
        assertTrue(cells.findView(MonitorView.MONITOR_RL_ID, 0).getBackground() instanceof android.graphics.drawable.ColorDrawable);
        // Tapping the selected cell again shows it alone and hides cell 0; a third tap returns to
        // four cells.
        touch(monitors[2], MotionEvent.ACTION_DOWN, 10, 10);
        touch(monitors[2], MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.GONE, monitors[0].getVisibility());
        assertEquals(View.VISIBLE, monitors[2].getVisibility());
        touch(monitors[2], MotionEvent.ACTION_DOWN, 10, 10);
        touch(monitors[2], MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, monitors[0].getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void groupViewShowsEachDeviceOfTheGroupInACell() throws Exception {
        // Both group members are brought online; the group lists them on channel 0 with the same
        // credentials.
        online(ONE);
        online(OTHER);
        GroupVO group = new GroupVO();
        group.setName("Yard");
        List<GroupDeviceVO> members = new ArrayList<GroupDeviceVO>();
        for (String did : new String[] {ONE, OTHER}) {
            GroupDeviceVO member = new GroupDeviceVO();
            member.setDid(did);
            member.setChannel("0");
            member.setAlias(did);
            member.setUsername("admin");
            member.setPwd("pw");
            members.add(member);
        }
        group.setDevices(members);
        // Passing a group instead of a DID puts each member into a cell, in list order.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceMoreActivity.class).putExtra("group", group);
        ActivityController<DeviceMoreActivity> controller = Robolectric.buildActivity(DeviceMoreActivity.class, intent).setup();
        MonitorView cells = new MonitorView(controller.get());
        assertEquals(ONE, ((Monitor) cells.findView(MonitorView.MONITOR_ID, 0)).DID);
        assertEquals(OTHER, ((Monitor) cells.findView(MonitorView.MONITOR_ID, 1)).DID);
        untilFrame(cells.findView(MonitorView.MONITOR_ID, 0));
        untilFrame(cells.findView(MonitorView.MONITOR_ID, 1));
        // The group has two members, so the third cell has no device and its DID stays null.
        assertEquals(null, ((Monitor) cells.findView(MonitorView.MONITOR_ID, 2)).DID);
        controller.pause().stop().destroy();
    }

    /**
     * Writes an 8x8 JPEG filled with one color at quality 90, as a snapshot file for the album.
     */
    private static void snapshot(String path, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void albumListsDevicesAndTheirSnapshotsShowsStepsSelectsAndDeletes() throws Exception {
        // The device is only in the database and never connected, and that is enough for the album
        // list.
        DeviceVO vo = new DeviceVO(userId, ONE);
        vo.setName("Gate");
        DBManager.addDevice(RuntimeEnvironment.getApplication(), vo);
        String folder = Utils.getImageOrVideoPath(RuntimeEnvironment.getApplication(), "Image", ONE);
        // Earlier files are removed so the counts below are exact.
        for (String old : Utils.getImageOrVideoPath(folder, 1, ".jpg")) {
            new File(old).delete();
        }
        for (int i = 0; i < 4; i++) {
            // The colors differ in green: 0xFF000000 | (i*60 << 8) gives 0xFF000000, 0xFF003C00,
            // 0xFF007800 and 0xFF00B400. Modification times 1,000,000 ms apart give the files a
            // fixed order.
            snapshot(folder + "shot" + i + ".jpg", 0xFF000000 | (i * 60 << 8));
            new File(folder + "shot" + i + ".jpg").setLastModified(1000000L * (i + 1));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_tab_album).performClick();
        // Runs the pending main-looper work so the album tab's device list is filled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = (ListView) main.findViewById(R.id.lv_album_device);
        assertEquals(1, devices.getAdapter().getCount());
        // Choosing the device must start a screen for its DID; that intent is then used to build
        // AlbumActivity.
        devices.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ONE, intent.getStringExtra("DID"));

        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.gv_list_grid);
        assertEquals(4, grid.getAdapter().getCount());
        // Opens the viewer dialog on item 1. After the dialog's next arrow, its delete must remove
        // shot1.jpg from disk and shrink the grid to three.
        grid.performItemClick(null, 1, 1);
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        shown.findViewById(R.id.iv_right_play).performClick();
        shown.findViewById(R.id.iv_delete_one).performClick();
        assertFalse(new File(folder + "shot1.jpg").exists());
        assertEquals(3, grid.getAdapter().getCount());
        // Tapping the image closes the viewer.
        shown.findViewById(R.id.dialog_img).performClick();
        assertFalse(shown.isShowing());

        // The first toolbar delete comes before selection mode. A long press on item 0 then shows
        // rl_screen_alldelete, and a delete with nothing ticked must toast un_selected_img.
        album.findViewById(R.id.iv_delete_one).performClick();
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals(View.VISIBLE, album.findViewById(R.id.rl_screen_alldelete).getVisibility());
        album.findViewById(R.id.iv_delete_one).performClick();
        assertEquals(text(R.string.un_selected_img), ShadowToast.getTextOfLatestToast());
        // Select all, delete, and confirm with the dialog's positive button; once the looper has
        // run, the grid and the folder must both be empty.
        album.findViewById(R.id.btn_selectall).performClick();
        album.findViewById(R.id.iv_delete_one).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(0, Utils.getImageOrVideoPath(folder, 1, ".jpg").size());
    }

    @Test
    public void playbackListsTheDaysRecordingsAndPlaysOneUntilLeft() throws Exception {
        final CameraStandIn camera = online(ONE);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so day runs from 0 to 6 and indexes the schedule
        // array of setting 206 on channel 0.
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        JSONArray schedule = camera.setting(206, 0).getJSONArray("schedule");
        // The day has 48 half-hour slots. Slots 20 and 21 are set to '3', which gives one
        // recording of type 3 starting at 20 x 30 min = 10:00.
        StringBuilder slots = new StringBuilder("000000000000000000000000000000000000000000000000");
        slots.setCharAt(20, '3');
        slots.setCharAt(21, '3');
        // getJSONArray hands back the array held in the setting, so editing it here changes what
        // the camera reports.
        schedule.getJSONObject(Integer.parseInt(day)).put("time", slots.toString());
        // A second device that is only in the database and never connected; it is item 1 in the
        // list and must show no recordings.
        DeviceVO silent = new DeviceVO(userId, OTHER);
        silent.setName("Silent");
        DBManager.addDevice(RuntimeEnvironment.getApplication(), silent);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.ll_tab_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = (ListView) main.findViewById(R.id.lv_playback_device);
        // Picking ONE must list exactly one record, whose type and start time come from the
        // schedule.
        devices.performItemClick(null, 0, 0);
        final ListView records = (ListView) main.findViewById(R.id.lv_video_recode);
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return records.getAdapter().getCount() == 1;
            }
        });
        RecordVO record = (RecordVO) records.getAdapter().getItem(0);
        assertEquals("3", record.getType());
        assertTrue(record.getStartTime().endsWith("10:00:00"));
        // Playing the record must show a frame in the main screen's monitor and send 402 to the
        // camera.
        records.performItemClick(null, 0, 0);
        untilFrame(main.findViewById(R.id.monitor_view));
        synchronized (camera) {
            assertTrue(camera.received.contains(402));
        }
        // Leaving for the home tab must send 406 to the camera.
        main.findViewById(R.id.ll_tab_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (camera) {
                    return camera.received.contains(406);
                }
            }
        });
        main.findViewById(R.id.ll_tab_video).performClick();
        // Selecting the unconnected device must show zero records straight away, without any wait.
        devices.performItemClick(null, 1, 1);
        assertEquals(0, records.getAdapter().getCount());
        controller.pause().stop().destroy();
    }
}
