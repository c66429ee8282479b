/*
 * Robolectric tests for the device settings screens: DeviceSetActivity and the
 * DeviceSetFragActivity pages for time, password, network, mirror, IR-cut, record schedule, e-mail
 * and SD card. setUp registers one device with ErpStandIn, declares its CameraStandIn, puts the
 * device in FList and the database, and waits for the state broadcast, so each page starts with a
 * live connection. Each test builds a page, waits for values read from the camera to reach the
 * widgets, submits changes and then checks the camera's stored settings, and sometimes FList, the
 * database and the server. Values are compared through camera.setting(code, channel) and
 * camera.received, which record what the app sent.
 */
package com.welteren.gcd10000.fragment.device;

import static com.welteren.gcd10000.Waits.clickUntilStarted;
import static com.welteren.gcd10000.Waits.clickUntilToast;
import static com.welteren.gcd10000.Waits.text;
import static com.welteren.gcd10000.Waits.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.Waits;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.activity.DeviceSetFragActivity;
import com.welteren.gcd10000.activity.RecordAddActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.RecordVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.WheelView;

import org.json.JSONArray;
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

import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.CameraStandIn;
import standin.ErpStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String DID = "AZWYZP00000000401";
    private static final String ACCOUNT = "set@example.org";
    /**
     * The declared camera for DID, used to seed what the pages read and to inspect what they
     * write.
     */
    private CameraStandIn camera;
    /**
     * The DeviceVO that is also put into FList and the database; it is later used as the query to
     * find the stored password.
     */
    private DeviceVO device;

    @Before
    public void setUp() throws Exception {
        ErpStandIn.start();
        ErpStandIn.reset();
        String userId = ErpStandIn.addAccount(ACCOUNT, "pw");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account", ACCOUNT).putString("USER_ID", userId).commit();
        camera = CameraStandIn.declare(DID, "admin", "secret");
        FList.getInstance().clear();
        device = new DeviceVO(userId, DID);
        // The id returned by ErpStandIn for the server record is kept on the device, so local and
        // server copies refer to the same record.
        device.setId(ErpStandIn.addDevice(ACCOUNT, DID, "admin", "secret", "Porch"));
        device.setName("Porch");
        device.setUsername("admin");
        device.setPassword("secret");
        FList.getInstance().put(device);
        DBManager.addDevice(RuntimeEnvironment.getApplication(), device);
        // The connection state is requested and the matching broadcast for DID awaited, so every
        // test begins after the device has answered.
        Waits.broadcast("com.welteren.gcd10000.GET_DEVICES_STATE", DID, new Runnable() {
            public void run() {
                DevicesManage.getInstance().checkStatus(DID);
            }
        });
    }

    @After
    public void tearDown() {
        // Closes the connection opened in setUp; the declared cameras are then dropped so the next
        // test declares its own.
        DevicesManage.getInstance().disconnectDevice(DID);
        CameraStandIn.clear();
    }

    private DeviceSetFragActivity page(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSetFragActivity.class);
        intent.putExtra("DID", DID);
        // The type extra is the view id of the settings-centre row the page stands for, as the
        // first test confirms for the time row.
        intent.putExtra("type", type);
        return Robolectric.buildActivity(DeviceSetFragActivity.class, intent).setup().get();
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        Waits.until(condition);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void untilToast(final String toast) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Toasts come from background replies, so the latest toast's text is polled rather
                // than checked once.
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void settingsCentreShowsTheDeviceHidesTheSdCardWithoutOneAndResetsToFactory() throws Exception {
        // A camera reporting no SD card makes the centre hide the SD-card row, while the mirror
        // row stays visible.
        camera.caps.put("sd", "no");
        camera.setting(210, 0).put("mode", "center");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSetActivity.class).putExtra("DID", DID);
        final DeviceSetActivity set = Robolectric.buildActivity(DeviceSetActivity.class, intent).setup().get();
        assertEquals(set.getString(R.string.device_id_info, DID), ((TextView) set.findViewById(R.id.tv_device_id)).getText().toString());
        assertEquals(set.getString(R.string.device_name_info, "Porch"), ((TextView) set.findViewById(R.id.tv_device_name)).getText().toString());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return set.findViewById(R.id.ll_set_sdcard).getVisibility() == View.GONE;
            }
        });
        assertEquals(View.VISIBLE, set.findViewById(R.id.ll_set_mirror).getVisibility());
        set.findViewById(R.id.ll_set_resume_factory).performClick();
        confirm();
        // Resetting to factory after confirmation must put the mirror mode back to "disable", as
        // the later check of setting(210, 0) shows.
        untilToast(text(R.string.resume_factory_success));
        assertEquals("disable", camera.setting(210, 0).getString("mode"));
        Intent page = clickUntilStarted(set, R.id.ll_set_time, DeviceSetFragActivity.class);
        assertEquals(R.id.ll_set_time, page.getIntExtra("type", 0));
    }

    @Test
    public void timeIsShownAndSetWithDaysFollowingMonthAndLeapYear() throws Exception {
        final DeviceSetFragActivity page = page(R.id.ll_set_time);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) page.findViewById(R.id.tv_date_time)).getText().length() > 0;
            }
        });
        assertEquals("GMT+00:00", ((TextView) page.findViewById(R.id.tv_time_zone)).getText().toString());
        WheelView year = (WheelView) page.findViewById(R.id.date_year);
        WheelView month = (WheelView) page.findViewById(R.id.date_month);
        WheelView day = (WheelView) page.findViewById(R.id.date_day);
        // The year wheel index is the year minus 2000, so 24 selects 2024; month index 1 is
        // February and day index 30 is the 31st.
        year.setCurrentItem(2024 - 2000);
        month.setCurrentItem(1);
        day.setCurrentItem(30);
        // scroll(0, 0) makes the day wheel refit to the month: in leap-year February index 30 is
        // cut to 28 (the 29th), and in 2023 to 27 (the 28th).
        month.scroll(0, 0);
        assertEquals(28, day.getCurrentItem());
        // Going back to January first gives the day wheel 31 days again, so day index 30 is a real
        // choice before the 2023 case.
        month.setCurrentItem(0);
        month.scroll(0, 0);
        year.setCurrentItem(2023 - 2000);
        month.setCurrentItem(1);
        day.setCurrentItem(30);
        month.scroll(0, 0);
        assertEquals(27, day.getCurrentItem());
        ((WheelView) page.findViewById(R.id.date_zone)).setCurrentItem(11 + 8);
        ((WheelView) page.findViewById(R.id.date_hour)).setCurrentItem(9);
        ((WheelView) page.findViewById(R.id.date_minute)).setCurrentItem(30);
        // The zone index 11 + 8 = 19 must yield a raw offset of 8 hours, as the device time read
        // back below asserts, along with 2023-02-28 09:30.
        page.findViewById(R.id.btn_timeset_submit).performClick();
        untilToast(text(R.string.time_set_success));
        assertTrue(page.isFinishing());
        // The time is read back from the camera through its broadcast, whose "time" extra is a
        // Calendar.
        Calendar now = (Calendar) Waits.broadcast("com.welteren.gcd10000.RET_GET_DEVICETIME", DID, new Runnable() {
            public void run() {
                DevicesManage.getInstance().getDeviceSysTime(DID);
            }
        }).getSerializableExtra("time");
        assertEquals(8 * 3600 * 1000, now.getTimeZone().getRawOffset());
        assertEquals(2023, now.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, now.get(Calendar.MONTH));
        assertEquals(28, now.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, now.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, now.get(Calendar.MINUTE));

        // Setting a +05:30 time directly must make a freshly opened time page show that zone
        // label.
        DevicesManage.getInstance().setDeviceSysTime(DID, Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT+05:30")));
        final DeviceSetFragActivity india = page(R.id.ll_set_time);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "GMT+05:30".equals(((TextView) india.findViewById(R.id.tv_time_zone)).getText().toString());
            }
        });
    }

    @Test
    public void devicePasswordIsCheckedChangedAndKeptEverywhere() throws Exception {
        DeviceSetFragActivity page = page(R.id.ll_set_security);
        // The order of checks is: empty new password, confirmation mismatch, wrong old password,
        // then success once the old one matches "secret".
        clickUntilToast(page, R.id.btn_security_submit, text(R.string.new_is_null));
        type(page, R.id.et_old_pwd, "wrong");
        type(page, R.id.et_new_pwd, "fresh");
        type(page, R.id.et_confirm_pwd, "other");
        clickUntilToast(page, R.id.btn_security_submit, text(R.string.pwd_inconsistence));
        type(page, R.id.et_confirm_pwd, "fresh");
        clickUntilToast(page, R.id.btn_security_submit, text(R.string.old_pwd_error));
        type(page, R.id.et_old_pwd, "secret");
        clickUntilToast(page, R.id.btn_security_submit, text(R.string.modify_device_pwd_success));
        // The new password must reach the camera, FList and the database at once; the server copy
        // is updated asynchronously, hence the wait that follows.
        assertEquals("fresh", camera.password);
        assertEquals("fresh", FList.getInstance().getDeviceVOById(DID).getPassword());
        assertEquals("fresh", DBManager.findDevices(page, device).get(0).getPassword());
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "fresh".equals(ErpStandIn.devicesOf(ACCOUNT).get(0).getString("pwd"));
            }
        });
        // Authenticating with the new password must now succeed, proving the camera took it.
        assertEquals("ok", Waits.broadcast("com.welteren.gcd10000.RET_AUTH", DID, new Runnable() {
            public void run() {
                DevicesManage.getInstance().verification(DID, "admin", "fresh");
            }
        }).getStringExtra("result"));
    }

    @Test
    public void networkFormIsFilledCheckedSetAndApModeCloses() throws Exception {
        final DeviceSetFragActivity page = page(R.id.ll_set_network);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The form is filled from the camera's network settings once the IP field shows
                // the camera's address.
                return camera.ip().equals(((TextView) page.findViewById(R.id.et_ip)).getText().toString());
            }
        });
        assertTrue(((CheckBox) page.findViewById(R.id.cb_type_wire)).isChecked());
        assertTrue(((CheckBox) page.findViewById(R.id.cb_dhcp_manual)).isChecked());
        ((CheckBox) page.findViewById(R.id.cb_type_wire)).setChecked(false);
        // The submit checks run in this order: network type, address mode, IP format, an IP the
        // page refuses, then success with 192.168.1.77.
        clickUntilToast(page, R.id.btn_network_submit, text(R.string.network_type_valid));
        ((CheckBox) page.findViewById(R.id.cb_type_wire)).setChecked(true);
        ((CheckBox) page.findViewById(R.id.cb_dhcp_manual)).setChecked(false);
        clickUntilToast(page, R.id.btn_network_submit, text(R.string.network_dhcp_valid));
        ((CheckBox) page.findViewById(R.id.cb_dhcp_manual)).setChecked(true);
        // An octet of 300 is beyond 255, so the address fails the format check.
        type(page, R.id.et_ip, "192.168.1.300");
        clickUntilToast(page, R.id.btn_network_submit, text(R.string.network_ip_format));
        type(page, R.id.et_ip, "10.0.0.7");
        clickUntilToast(page, R.id.btn_network_submit, text(R.string.network_ip_error));
        type(page, R.id.et_ip, "192.168.1.77");
        clickUntilToast(page, R.id.btn_network_submit, text(R.string.network_param_success));
        // Only the first netcard is changed: its IP is set and dhcp becomes "false", while the
        // second card stays of type wireless.
        JSONArray cards = camera.setting(703, -1).getJSONArray("netcard");
        assertEquals("192.168.1.77", cards.getJSONObject(0).getString("ip"));
        assertEquals("false", cards.getJSONObject(0).getString("dhcp"));
        assertEquals("wireless", cards.getJSONObject(1).getString("type"));

        // Entering soft-AP mode needs confirmation and closes the page on success.
        page.findViewById(R.id.btn_enter_soft_ap).performClick();
        confirm();
        untilToast(text(R.string.enter_soft_ap_success));
        assertTrue(page.isFinishing());

        CameraStandIn.clear();
        DevicesManage.getInstance().disconnectDevice(DID);
        // With no camera and no connection the page reads nothing; the test passes if submitting a
        // full form in that state does not throw.
        DeviceSetFragActivity unread = page(R.id.ll_set_network);
        ((CheckBox) unread.findViewById(R.id.cb_type_wire)).setChecked(true);
        ((CheckBox) unread.findViewById(R.id.cb_dhcp_manual)).setChecked(true);
        int[] fields = {R.id.et_ip, R.id.et_subnet_mask, R.id.et_gw, R.id.et_dns1, R.id.et_dns2};
        String[] values = {"192.168.1.77", "255.255.255.0", "192.168.1.1", "192.168.1.1", "8.8.8.8"};
        for (int i = 0; i < fields.length; i++) {
            type(unread, fields[i], values[i]);
        }
        unread.findViewById(R.id.btn_network_submit).performClick();
    }

    @Test
    public void mirrorShowsTheModeAndSetsEachOfTheFour() throws Exception {
        // The camera starts in up-down mode, which the page must show as the selected button.
        camera.setting(210, 0).put("mode", "up-down");
        final DeviceSetFragActivity page = page(R.id.ll_set_mirror);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.btn_up_down).isSelected();
            }
        });
        int[] buttons = {R.id.btn_left_right, R.id.btn_center};
        String[] modes = {"left-right", "center"};
        // Each click must select its own button, deselect up-down and store the matching mode
        // string on the camera.
        for (int i = 0; i < buttons.length; i++) {
            final int button = buttons[i];
            page.findViewById(button).performClick();
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return page.findViewById(button).isSelected();
                }
            });
            assertEquals(modes[i], camera.setting(210, 0).getString("mode"));
            assertFalse(page.findViewById(R.id.btn_up_down).isSelected());
        }
        // The disable control hides the operation buttons and stores mode "disable".
        page.findViewById(R.id.iv_disable).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.ll_operate).getVisibility() == View.GONE;
            }
        });
        assertEquals("disable", camera.setting(210, 0).getString("mode"));
        // Clicking disable again turns mirroring back on, so up-down can be chosen; its toast text
        // is checked literally.
        page.findViewById(R.id.iv_disable).performClick();
        page.findViewById(R.id.btn_up_down).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "up-down".equals(camera.setting(210, 0).getString("mode"));
            }
        });
        untilToast("Set to Up-down mirror");
    }

    @Test
    public void irCutShowsChannelModeAndTimesAndSetsThem() throws Exception {
        // In "time" mode the page shows the time range and fills the wheels from start_hour and
        // start_min.
        camera.setting(208, 0).put("mode", "time").put("start_hour", "19").put("start_min", "30");
        final DeviceSetFragActivity page = page(R.id.ll_set_ircut);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The "time" mode is shown at spinner position 3.
                return ((Spinner) page.findViewById(R.id.sn_ircut_mode)).getSelectedItemPosition() == 3;
            }
        });
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_ircut_time).getVisibility());
        assertEquals(19, ((WheelView) page.findViewById(R.id.start_hour)).getCurrentItem());
        assertEquals(30, ((WheelView) page.findViewById(R.id.start_minute)).getCurrentItem());
        ((WheelView) page.findViewById(R.id.end_hour)).setCurrentItem(7);
        ((WheelView) page.findViewById(R.id.end_hour)).scroll(0, 0);
        clickUntilToast(page, R.id.btn_ircutset_submit, text(R.string.ircut_set_success));
        assertTrue(page.isFinishing());
        // Submitting closes the page and leaves no progress dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        JSONObject stored = camera.setting(208, 0);
        assertEquals("time", stored.getString("mode"));
        assertEquals("19", stored.getString("start_hour"));
        assertEquals("7", stored.getString("stop_hour"));
    }

    @Test
    public void irCutRefusesAnUnsupportedModeAndTellsWhenNoAnswerComes() throws Exception {
        // An "unsupport" mode makes the page show a toast on opening, and a later submit must send
        // no 209 request.
        camera.setting(208, 0).put("mode", "unsupport");
        DeviceSetFragActivity page = page(R.id.ll_set_ircut);
        untilToast("Device does not support IR-cut");
        ShadowToast.reset();
        page.findViewById(R.id.btn_ircutset_submit).performClick();
        // Running the main looper's queued work first ensures the submit has been handled before
        // camera.received is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.received.contains(209));

        CameraStandIn.clear();
        DevicesManage.getInstance().disconnectDevice(DID);
        page(R.id.ll_set_ircut);
        // With no camera answering, the failure toast is expected only after a real delay, so the
        // thread sleeps 5.5 s before polling for it.
        Thread.sleep(5500);
        untilToast(text(R.string.ircut_get_failed));
    }

    @Test
    public void recordScheduleIsListedAddedAndDeleted() throws Exception {
        // The schedule string has 48 half-hour slots for a day; slots 16 to 19 mark 08:00 to 10:00
        // (16 × 30 min = 8 h, 20 × 30 min = 10 h).
        StringBuilder monday = new StringBuilder("000000000000000000000000000000000000000000000000");
        for (int slot = 16; slot < 20; slot++) {
            monday.setCharAt(slot, '1');
        }
        JSONArray schedule = camera.setting(206, 0).getJSONArray("schedule");
        // Setting the same slots on days 1 and 3 must produce a single list row whose week holds
        // both days.
        schedule.getJSONObject(1).put("time", monday.toString());
        schedule.getJSONObject(3).put("time", monday.toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSetFragActivity.class);
        intent.putExtra("DID", DID);
        intent.putExtra("type", R.id.ll_set_video);
        // The controller is kept so the page can be paused and resumed later, which reloads the
        // list.
        org.robolectric.android.controller.ActivityController<DeviceSetFragActivity> controller =
                Robolectric.buildActivity(DeviceSetFragActivity.class, intent).setup();
        final DeviceSetFragActivity page = controller.get();
        final ListView list = (ListView) page.findViewById(R.id.lv_record_list);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        RecordVO row = (RecordVO) list.getAdapter().getItem(0);
        assertEquals("1", row.getType());
        assertEquals("08:00", row.getStartTime());
        assertEquals("10:00", row.getEndTime());
        assertTrue(row.getWeek().contains("1") && row.getWeek().contains("3"));

        Intent addIntent = clickUntilStarted(page, R.id.btn_record_submit, RecordAddActivity.class);
        Activity add = Robolectric.buildActivity(RecordAddActivity.class, addIntent).setup().get();
        // Saving needs a record type (btn_record_move sets one), then a weekday, then an end after
        // the start: index 38 before 40 is refused and 44 is accepted.
        clickUntilToast(add, R.id.btn_save, text(R.string.record_type_null));
        add.findViewById(R.id.btn_record_move).performClick();
        clickUntilToast(add, R.id.btn_save, text(R.string.record_week_null));
        add.findViewById(R.id.ll_saturday).performClick();
        ((Spinner) add.findViewById(R.id.sn_start_time)).setSelection(40);
        ((Spinner) add.findViewById(R.id.sn_end_time)).setSelection(38);
        clickUntilToast(add, R.id.btn_save, text(R.string.record_start_end));
        ((Spinner) add.findViewById(R.id.sn_end_time)).setSelection(44);
        clickUntilToast(add, R.id.btn_save, text(R.string.record_set_success));
        assertTrue(add.isFinishing());

        // Resuming the page reloads the schedule from the camera, which now holds two rows.
        controller.pause().resume();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // A long click on the first row asks to delete it; afterwards only the new record of type
        // "3" remains.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirm();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("3", ((RecordVO) list.getAdapter().getItem(0)).getType());
    }

    @Test
    public void emailSettingsAreReadAndSet() throws Exception {
        // The existing host is seeded on the camera so the page's loading of it can be observed.
        camera.setting(212, -1).getJSONObject("email").put("host", "smtp.old.org");
        final DeviceSetFragActivity page = page(R.id.ll_set_email);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "smtp.old.org".equals(((TextView) page.findViewById(R.id.et_host)).getText().toString());
            }
        });
        type(page, R.id.et_host, "smtp.example.org");
        type(page, R.id.et_sender_addr, "cam@example.org");
        // A password with a non-ASCII letter and a symbol must reach the camera unchanged.
        type(page, R.id.et_sender_psw, "Fj\u00e4ll#9");
        // At least one receiver address is required before the settings are sent.
        clickUntilToast(page, R.id.btn_email_submit, text(R.string.email_receiver_least));
        type(page, R.id.et_receiver1, "me@example.org");
        clickUntilToast(page, R.id.btn_email_submit, text(R.string.email_modify_success));
        JSONObject email = camera.setting(212, -1).getJSONObject("email");
        assertEquals("smtp.example.org", email.getString("host"));
        assertEquals("me@example.org", email.getString("receiver1"));
        assertEquals("Fj\u00e4ll#9", email.getString("sender_psw"));
    }

    @Test
    public void sdCardShowsItsStateAndFormatsWithProgress() throws Exception {
        final DeviceSetFragActivity page = page(R.id.ll_set_sdcard);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The page is ready once the total size, read from the camera, is shown.
                return ((TextView) page.findViewById(R.id.tv_sdcard_total)).getText().toString().startsWith("7580");
            }
        });
        assertEquals(text(R.string.sdcard_status_rw), ((TextView) page.findViewById(R.id.tv_sdcard_status)).getText().toString());
        page.findViewById(R.id.btn_sdcard_submit).performClick();
        confirm();
        // Formatting reports progress through delayed main-looper work, so the loop advances the
        // looper one second at a time, for at most 8 rounds, until the success toast shows.
        for (int i = 0; i < 8 && !text(R.string.sdcard_format_success).equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        untilToast(text(R.string.sdcard_format_success));
        // The page must have sent request 602 exactly four times while formatting.
        assertEquals(4, java.util.Collections.frequency(camera.received, 602));
    }
}
