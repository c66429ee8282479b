/*
 * Robolectric tests that drive the home screen of MainActivity against CameraStandIn and
 * ErpStandIn and check that device and group changes reach the server, the local database
 * (DBManager) and the shared FList singleton together. Each test declares cameras and server
 * records first, then builds MainActivity, whose startup loads devices and connects to them in the
 * background. Because that work is asynchronous, assertions are gated by Waits polling on FList
 * state or on toasts. setUp and tearDown reset the singletons and the session preferences so that
 * tests do not see each other's devices or connections.
 */
package com.welteren.gcd10000.fragment;

import static com.welteren.gcd10000.Waits.clickUntilStarted;
import static com.welteren.gcd10000.Waits.clickUntilToast;
import static com.welteren.gcd10000.Waits.text;
import static com.welteren.gcd10000.Waits.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.Waits;
import com.welteren.gcd10000.activity.DeviceAddActivity;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.activity.GroupAddActivity;
import com.welteren.gcd10000.activity.MainActivity;
import com.welteren.gcd10000.adapter.DeviceAdapter;
import com.welteren.gcd10000.adapter.DeviceColumnAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.module.scan.CaptureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.CameraStandIn;
import standin.ErpStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The account whose e-mail and server-issued user id are written into the default preferences
     * before every test, so MainActivity loads this account's devices.
     */
    private static final String ACCOUNT = "home@example.org";
    /**
     * Declared to CameraStandIn in most tests with the same user and password the server record
     * holds, so it connects and reaches the online state.
     */
    private static final String ONLINE = "AZWYZP00000000201";
    /**
     * Never declared to CameraStandIn until the last test does so, so its connection attempt ends
     * in the offline state.
     */
    private static final String OFFLINE = "AZWYZP00000000202";
    /**
     * On the server its password is "bad" while the camera is declared with "good", so it comes
     * online with a password mismatch.
     */
    private static final String WRONG_PWD = "AZWYZP00000000203";
    /**
     * The app's default SharedPreferences, kept so tests can read values the UI writes back, such
     * as isCutHome.
     */
    private SharedPreferences session;
    private String userId;

    @Before
    public void setUp() throws Exception {
        ErpStandIn.start();
        ErpStandIn.reset();
        // FList is a process-wide singleton, so devices left by an earlier test must be dropped
        // before MainActivity reads it.
        FList.getInstance().clear();
        session = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        userId = ErpStandIn.addAccount(ACCOUNT, "pw");
        session.edit().putString("account", ACCOUNT).putString("USER_ID", userId).commit();
    }

    @After
    public void tearDown() throws Exception {
        // One test stops ErpStandIn, so it is started again before the connections to all three
        // ids are closed and the declared cameras are cleared.
        ErpStandIn.start();
        DevicesManage.getInstance().disconnectDevice(ONLINE, OFFLINE, WRONG_PWD);
        CameraStandIn.clear();
    }

    private MainActivity main() {
        // setup() runs create, start and resume, which is what starts the device load and the
        // connection attempts the tests wait on.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Polls until FList holds did with the given online state; a missing entry counts as not yet,
     * because the list fills asynchronously.
     */
    private void untilState(final String did, final int state) throws Exception {
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                DeviceVO vo = FList.getInstance().getDeviceVOById(did);
                return vo != null && vo.getIsOnline() == state;
            }
        });
    }

    /** The row of the device in the home list, as its adapter makes it. */
    private View row(MainActivity main, String did) {
        // The adapter is read at call time because the home list can switch between DeviceAdapter
        // and DeviceColumnAdapter.
        ListView list = (ListView) main.findViewById(R.id.lv_device_info);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (did.equals(((DeviceVO) adapter.getItem(i)).getDid())) {
                // Passing null as the convert view makes the adapter inflate a fresh row, so the
                // result reflects current device data rather than a recycled view.
                return adapter.getView(i, null, list);
            }
        }
        // Fails the test rather than returning null when the device is not in the adapter.
        throw new AssertionError("no row for " + did);
    }

    private static String rowState(View row) {
        // The label the row shows for the device state, compared against the online and offline
        // strings.
        return ((TextView) row.findViewById(R.id.tv_offline_text)).getText().toString();
    }

    private static void confirm() {
        // Presses the positive button of the most recently shown dialog, so it must follow the
        // click that opens a confirmation.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deviceListComesFromTheServerOrTheDatabaseAndShowsEachDevicesState() throws Exception {
        CameraStandIn.declare(ONLINE, "admin", "good");
        CameraStandIn.declare(WRONG_PWD, "admin", "good");
        ErpStandIn.addDevice(ACCOUNT, ONLINE, "admin", "good", "Door");
        ErpStandIn.addDevice(ACCOUNT, OFFLINE, "admin", "good", "Garden");
        ErpStandIn.addDevice(ACCOUNT, WRONG_PWD, "admin", "bad", "Hall");
        MainActivity main = main();
        // All three ids must settle before the rows are read; WRONG_PWD still reaches the online
        // state despite its bad password.
        untilState(ONLINE, Constants.DeviceState.ONLINE);
        untilState(OFFLINE, Constants.DeviceState.OFFLINE);
        untilState(WRONG_PWD, Constants.DeviceState.ONLINE);
        assertEquals(text(R.string.online), rowState(row(main, ONLINE)));
        assertEquals(text(R.string.offline), rowState(row(main, OFFLINE)));
        // Even an offline device's row must carry a real bitmap in its image view, not an empty
        // drawable.
        assertNotNull(((BitmapDrawable) ((ImageView) row(main, OFFLINE).findViewById(R.id.iv_device_img)).getDrawable()).getBitmap());
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                // isValidPwd becomes true for WRONG_PWD, whose server password differs from the
                // camera's, and stays false for ONLINE, as the next assertion checks.
                return FList.getInstance().getDeviceVOById(WRONG_PWD).isValidPwd();
            }
        });
        assertFalse(FList.getInstance().getDeviceVOById(ONLINE).isValidPwd());
        // Loading from the server also stores all three devices in the database under this user
        // id, which the offline refresh below relies on.
        assertEquals(3, DBManager.findDevices(main, new DeviceVO(userId, null)).size());

        assertTrue(((ListView) main.findViewById(R.id.lv_device_info)).getAdapter() instanceof DeviceAdapter);
        // Toggling the layout swaps the adapter and records the choice as isCutHome = 1 in the
        // preferences.
        main.findViewById(R.id.right_cut_operate).performClick();
        assertTrue(((ListView) main.findViewById(R.id.lv_device_info)).getAdapter() instanceof DeviceColumnAdapter);
        assertEquals(1, session.getInt("isCutHome", 0));

        // With the server stopped and FList emptied, a refresh can only refill the list from the
        // database, so reaching 3 entries proves that fallback.
        ErpStandIn.stop();
        FList.getInstance().clear();
        main.findViewById(R.id.left_operate).performClick();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return FList.getInstance().size() == 3;
            }
        });
        // Clicking refresh again right after one is refused with the too-fast toast;
        // clickUntilToast keeps clicking until that text appears.
        clickUntilToast(main, R.id.left_operate, text(R.string.operator_too_fast));
    }

    @Test
    public void addDeviceChecksTheIdAndAddsItOnTheServerInTheDatabaseAndTheList() throws Exception {
        // A device already registered to another account, so adding the same id later is refused
        // as existing.
        ErpStandIn.addDevice("someone@example.org", "AZWYZP00000000209", "admin", "x", "Theirs");
        CameraStandIn.declare(ONLINE, "admin", "good");
        MainActivity main = main();
        main.findViewById(R.id.right_operate).performClick();
        // The right button opens a popup menu whose first item starts DeviceAddActivity.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        Intent addIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceAddActivity.class.getName(), addIntent.getComponent().getClassName());
        Activity add = Robolectric.buildActivity(DeviceAddActivity.class, addIntent).setup().get();
        // The submit checks run in this order: empty id, id format, id length, empty name, empty
        // username, then the server check for an id already in use; each input below fixes only
        // the previous failure.
        clickUntilToast(add, R.id.btn_submit, text(R.string.device_id_valid));
        type(add, R.id.et_device_id, "BADID0000000000001");
        clickUntilToast(add, R.id.btn_submit, text(R.string.device_id_format));
        type(add, R.id.et_device_id, "AZWYZP0001");
        clickUntilToast(add, R.id.btn_submit, text(R.string.device_id_length));
        type(add, R.id.et_device_id, "AZWYZP00000000209");
        clickUntilToast(add, R.id.btn_submit, text(R.string.device_name_valid));
        type(add, R.id.et_device_name, "Theirs too");
        type(add, R.id.et_device_username, "");
        clickUntilToast(add, R.id.btn_submit, text(R.string.device_username_valid));
        type(add, R.id.et_device_username, "admin");
        // The expected text is the device_exists message formatted with an empty argument.
        clickUntilToast(add, R.id.btn_submit, add.getString(R.string.device_exists, ""));

        // Switching to ONLINE, which is free and whose camera accepts admin/good, lets the whole
        // chain pass.
        type(add, R.id.et_device_id, ONLINE);
        type(add, R.id.et_device_password, "good");
        clickUntilToast(add, R.id.btn_submit, text(R.string.add_device_success));
        assertTrue(add.isFinishing());
        // A successful add registers the device on the server under this account, stores it
        // locally with the typed name and makes it appear online in the home list.
        assertEquals(ONLINE, ErpStandIn.devicesOf(ACCOUNT).get(0).getString("did"));
        assertEquals("Theirs too", DBManager.findDevices(add, new DeviceVO(userId, null)).get(0).getName());
        untilState(ONLINE, Constants.DeviceState.ONLINE);
        assertEquals(text(R.string.online), rowState(row(main, ONLINE)));
    }

    @Test
    public void qrScanFillsTheIdFromACameraPreviewFrame() throws Exception {
        Activity add = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
        // Tapping the QR icon starts CaptureActivity; the returned Intent is reused later to
        // deliver the scan result back.
        Intent capture = clickUntilStarted(add, R.id.iv_qr_code, CaptureActivity.class);
        // CaptureActivity needs the camera permission granted before it is built, or it would not
        // open its camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.welteren.dingdingkan.Manifest.permission.CAMERA);
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
        // The activity's private camera field is read by reflection so the test can feed a preview
        // frame straight into its callback.
        java.lang.reflect.Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn as a square of the preview's height, so it fits inside the frame's
        // shorter side.
        BitMatrix qr = new QRCodeWriter().encode(ONLINE, BarcodeFormat.QR_CODE, size.height, size.height);
        // The buffer has the size of a 4:2:0 YUV frame, a full luminance plane followed by half as
        // many chroma bytes; for a 640×480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luminance plane is written: dark QR modules become 0, light modules and
                // the columns to the right of the square become 255; the chroma bytes stay 0.
                frame[y * size.width + x] = x < qr.getWidth() && y < qr.getHeight() && qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Delivering the frame makes CaptureActivity decode it, finish and set RESULT_SCANNED.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scan.isFinishing());
        assertEquals(CaptureActivity.RESULT_SCANNED, shadowOf(scan).getResultCode());
        // The scan result is handed back to DeviceAddActivity by hand, which must then put the
        // decoded id into the id field.
        shadowOf(add).receiveResult(capture, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals(ONLINE, ((TextView) add.findViewById(R.id.et_device_id)).getText().toString());
    }

    @Test
    public void modifyAndDeleteADeviceOnTheServerInTheDatabaseAndTheList() throws Exception {
        CameraStandIn.declare(ONLINE, "admin", "good");
        DeviceVO local = new DeviceVO(userId, ONLINE);
        local.setUsername("admin");
        local.setPassword("good");
        // The device is stored only in the local database, not on the server, before MainActivity
        // starts.
        DBManager.addDevice(RuntimeEnvironment.getApplication(), local);
        MainActivity main = main();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until FList's entry for the locally stored device has an id, before the
                // row is used.
                return FList.getInstance().getDeviceVOById(ONLINE).getId() != null;
            }
        });
        View row = row(main, ONLINE);
        row.findViewById(R.id.iv_device_modify).performClick();
        Intent modifyIntent = shadowOf(main).getNextStartedActivity();
        // The modify button opens DeviceAddActivity in edit mode for this device, identified by
        // the DID extra.
        assertEquals(ONLINE, modifyIntent.getStringExtra("DID"));
        Activity modify = Robolectric.buildActivity(DeviceAddActivity.class, modifyIntent).setup().get();
        type(modify, R.id.et_device_name, "Front door");
        type(modify, R.id.et_device_password, "newer");
        clickUntilToast(modify, R.id.btn_submit, text(R.string.modify_device_success));
        // A successful edit changes the alias and password on the server, the name in FList and
        // the password in the database.
        JSONObject onServer = ErpStandIn.devicesOf(ACCOUNT).get(0);
        assertEquals("Front door", onServer.getString("alias"));
        assertEquals("newer", onServer.getString("pwd"));
        assertEquals("Front door", FList.getInstance().getDeviceVOById(ONLINE).getName());
        assertEquals("newer", DBManager.findDevices(modify, new DeviceVO(userId, null)).get(0).getPassword());

        row(main, ONLINE).findViewById(R.id.iv_device_delete).performClick();
        // Deleting asks for confirmation; after it the device must be gone from FList, the server
        // and the database.
        confirm();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return FList.getInstance().size() == 0;
            }
        });
        assertTrue(ErpStandIn.devicesOf(ACCOUNT).isEmpty());
        assertTrue(DBManager.findDevices(main, new DeviceVO(userId, null)).isEmpty());
    }

    @Test
    public void groupsAreListedAddedOpenedAndDeleted() throws Exception {
        CameraStandIn.declare(ONLINE, "admin", "good");
        ErpStandIn.addDevice(ACCOUNT, ONLINE, "admin", "good", "Door");
        final MainActivity main = main();
        untilState(ONLINE, Constants.DeviceState.ONLINE);
        // Switching to the group page with no groups shows the explanation view.
        main.findViewById(R.id.tv_page_group).performClick();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.tv_explain).getVisibility() == View.VISIBLE;
            }
        });
        // On the group page the right button starts GroupAddActivity instead of opening the device
        // menu.
        Intent addGroup = clickUntilStarted(main, R.id.right_operate, GroupAddActivity.class);
        Activity add = Robolectric.buildActivity(GroupAddActivity.class, addGroup).setup().get();
        // Saving needs a name first and then at least one chosen device; clicking the first device
        // row in the add screen selects it.
        clickUntilToast(add, R.id.btn_save, text(R.string.group_name_isnull));
        type(add, R.id.et_group_name, "Front");
        clickUntilToast(add, R.id.btn_save, text(R.string.device_channel_isnull));
        ListView devices = (ListView) add.findViewById(R.id.lv_device_info);
        devices.performItemClick(null, 0, 0);
        clickUntilToast(add, R.id.btn_save, text(R.string.add_group_success));

        // Clicking the group tab again reloads the group list, which now must hold exactly the new
        // group.
        main.findViewById(R.id.tv_page_group).performClick();
        final ListView list = (ListView) main.findViewById(R.id.lv_device_info);
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        View group = list.getAdapter().getView(0, null, list);
        assertEquals("Front", ((TextView) group.findViewById(R.id.tv_name)).getText().toString());
        group.performClick();
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceMoreActivity.class.getName(), more.getComponent().getClassName());
        // Clicking the group opens DeviceMoreActivity with the GroupVO passed as a serializable
        // extra that includes the chosen device.
        assertEquals(ONLINE, ((com.welteren.gcd10000.entity.GroupVO) more.getSerializableExtra("group")).getDevices().get(0).getDid());

        group.findViewById(R.id.iv_device_delete).performClick();
        confirm();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 0;
            }
        });
        // Once the last group is deleted, the arrow view becomes visible again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_arrow).getVisibility());
    }

    @Test
    public void rowActionsWaitForAnOnlineDeviceWithItsPasswordAndRoom() throws Exception {
        // maxClients = 0 makes the ONLINE camera refuse to take another client, which FList
        // reports through isTooMany.
        CameraStandIn.declare(ONLINE, "admin", "good").maxClients = 0;
        CameraStandIn.declare(WRONG_PWD, "admin", "good");
        ErpStandIn.addDevice(ACCOUNT, ONLINE, "admin", "good", "Door");
        ErpStandIn.addDevice(ACCOUNT, OFFLINE, "admin", "good", "Garden");
        ErpStandIn.addDevice(ACCOUNT, WRONG_PWD, "admin", "bad", "Hall");
        final MainActivity main = main();
        untilState(OFFLINE, Constants.DeviceState.OFFLINE);
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return FList.getInstance().getDeviceVOById(ONLINE).isTooMany()
                        && FList.getInstance().getDeviceVOById(WRONG_PWD).isValidPwd();
            }
        });
        // Each check shows its own toast and starts no activity: offline, too many clients,
        // password mismatch, and for ONLINING a wait message.
        clickSet(main, OFFLINE, text(R.string.device_offline));
        clickSet(main, ONLINE, text(R.string.too_many_client));
        clickSet(main, WRONG_PWD, text(R.string.pwd_error));
        // The state is forced by hand because no connection would stay in ONLINING long enough to
        // click.
        FList.getInstance().setState(WRONG_PWD, Constants.DeviceState.ONLINING);
        clickSet(main, WRONG_PWD, text(R.string.loading_wait));
        // None of the refused clicks above may have started DeviceSetActivity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        CameraStandIn.declare(OFFLINE, "admin", "good");
        // After the camera is declared, updateOnlineState makes the app retry the offline device,
        // which must then come online and open the settings screen.
        FList.getInstance().updateOnlineState();
        untilState(OFFLINE, Constants.DeviceState.ONLINE);
        row(main, OFFLINE).findViewById(R.id.iv_device_set).performClick();
        assertEquals(DeviceSetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private void clickSet(MainActivity main, String did, String toast) {
        // The toast record is cleared first, so a toast from an earlier click cannot satisfy the
        // assertion.
        ShadowToast.reset();
        row(main, did).findViewById(R.id.iv_device_set).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
