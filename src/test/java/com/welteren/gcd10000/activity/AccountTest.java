/*
 * Exercises the account screens against ErpStandIn: sign-in, registration with a phone code, the
 * main screen's tabs and its my page, account info, and password change. setUp starts and resets
 * ErpStandIn before every test. It keeps the default shared preferences, where the app stores the
 * session under USER_ID and account.
 */
package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.Waits;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.fragment.AlbumFragment;

import static com.welteren.gcd10000.Waits.clickUntilStarted;
import static com.welteren.gcd10000.Waits.clickUntilToast;
import static com.welteren.gcd10000.Waits.text;
import static com.welteren.gcd10000.Waits.type;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.ErpStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private SharedPreferences session;

    @Before
    public void setUp() throws Exception {
        ErpStandIn.start();
        ErpStandIn.reset();
        session = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signInChecksFieldsAndPasswordThenOpensTheMainScreen() throws Exception {
        String userId = ErpStandIn.addAccount("alice@example.org", "pw1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each click is expected to stop at the first bad input, in order: empty user, empty
        // password, then wrong password.
        clickUntilToast(login, R.id.btn_login, text(R.string.user_null));
        type(login, R.id.et_login, "alice@example.org");
        clickUntilToast(login, R.id.btn_login, text(R.string.pwd_null));
        type(login, R.id.et_password, "wrong");
        clickUntilToast(login, R.id.btn_login, text(R.string.user_pwd_error));
        type(login, R.id.et_password, "pw1");
        // A device left in FList beforehand is expected to be cleared by a successful sign-in, as
        // the size check below shows.
        FList.getInstance().put(new DeviceVO("previous", "AZWYZP00000000601"));
        clickUntilStarted(login, R.id.btn_login, MainActivity.class);
        assertEquals(0, FList.getInstance().size());
        // Sign-in stores the user id returned by addAccount and the typed account name in the
        // session.
        assertEquals(userId, session.getString("USER_ID", ""));
        assertEquals("alice@example.org", session.getString("account", ""));

        // With the session stored, opening sign-in again is expected to go straight to
        // MainActivity and finish itself.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void registerSendsACodeAndChecksPasswordsAndTheCode() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A digits-only account makes register open phone verification with country code 86.
        type(login, R.id.et_login, "13800000001");
        Intent verify = clickUntilStarted(login, R.id.btn_register, PhoneVerifyActivity.class);
        assertEquals("86", verify.getStringExtra("countryCode"));
        // The first code issued is kept so that a code certain to be wrong can be built from it
        // later.
        String firstCode = ErpStandIn.codeFor("13800000001");

        PhoneVerifyActivity activity = Robolectric.buildActivity(PhoneVerifyActivity.class, verify).setup().get();
        // Zeroing verifyTimerOut lets the verify-code button send another request, which the wait
        // below sees as at least two recorded requests.
        java.lang.reflect.Field countdown = PhoneVerifyActivity.class.getDeclaredField("verifyTimerOut");
        countdown.setAccessible(true);
        countdown.setInt(activity, 0);
        activity.findViewById(R.id.btn_verify_code).performClick();
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return ErpStandIn.requests.size() >= 2;
            }
        });
        final String sent = activity.getString(R.string.verify_code_content, "+86 13800000001");
        Waits.until(new Callable<Boolean>() {
            public Boolean call() {
                return sent.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNotEquals(null, ErpStandIn.codeFor("13800000001"));

        type(activity, R.id.et_pwd, "secret");
        type(activity, R.id.et_confirm_pwd, "other");
        clickUntilToast(activity, R.id.btn_register, text(R.string.differentpassword));
        type(activity, R.id.et_confirm_pwd, "secret");
        // Prefixing x gives a wrong code whatever the issued code is.
        type(activity, R.id.et_verify_code, "x" + firstCode);
        clickUntilToast(activity, R.id.btn_register, text(R.string.vfcode_error));
        // The code is read again because the second request may have replaced the first one.
        type(activity, R.id.et_verify_code, ErpStandIn.codeFor("13800000001"));
        // Successful registration returns to LoginActivity, shows the success toast, stores the
        // phone as account and finishes the screen.
        clickUntilStarted(activity, R.id.btn_register, LoginActivity.class);
        assertEquals(text(R.string.registersuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("13800000001", session.getString("account", ""));
        assertTrue(activity.isFinishing());
    }

    /**
     * Creates an account with password pw and writes its name and USER_ID into the session, so
     * MainActivity opens as if signed in.
     */
    private MainActivity signedInMain(String account) {
        session.edit().putString("account", account).putString("USER_ID", ErpStandIn.addAccount(account, "pw")).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tabsShowTheirPageAndMoveTheSelection() throws Exception {
        MainActivity main = signedInMain("bob@example.org");
        main.findViewById(R.id.ll_tab_album).performClick();
        // Idling runs the fragment transaction posted by the click before the fragment list is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment album = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlbumFragment) {
                album = fragment;
            }
        }
        assertTrue(album.isVisible());
        // Selection is checked on the tab icon here and on the tab label below, so both views
        // follow the chosen tab.
        assertTrue(main.findViewById(R.id.iv_tab_album).isSelected());
        assertFalse(main.findViewById(R.id.iv_tab_home).isSelected());
        main.findViewById(R.id.ll_tab_home).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(album.isVisible());
        assertTrue(main.findViewById(R.id.tv_tab_home).isSelected());
    }

    @Test
    public void myTabShowsTheAccountAndLogoAndOpensAccountInfo() throws Exception {
        MainActivity main = signedInMain("carol@example.org");
        main.findViewById(R.id.ll_tab_my).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("carol@example.org", ((TextView) main.findViewById(R.id.account_name)).getText().toString());
        ImageView logo = (ImageView) main.findViewById(R.id.iv_my_logo);
        // The logo is matched by the resource it was created from, which lives in the dingdingkan
        // R class, not gcd10000's.
        assertEquals(com.welteren.dingdingkan.R.drawable.logoddkan, shadowOf(logo.getDrawable()).getCreatedFromResId());
        clickUntilStarted(main, R.id.ll_account_set, AccountInfoActivity.class);
    }

    @Test
    public void accountInfoShowsAPhoneOrAnEmailAndUnboundForTheOther() {
        session.edit().putString("account", "13800000002").commit();
        Activity phone = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        assertEquals("+86-13800000002", ((TextView) phone.findViewById(R.id.phone_text)).getText().toString());
        assertEquals(text(R.string.unbound), ((TextView) phone.findViewById(R.id.email_text)).getText().toString());
        session.edit().putString("account", "dan@example.org").commit();
        Activity email = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        assertEquals("dan@example.org", ((TextView) email.findViewById(R.id.email_text)).getText().toString());
        assertEquals(text(R.string.unbound), ((TextView) email.findViewById(R.id.phone_text)).getText().toString());
    }

    @Test
    public void loginPasswordIsCheckedChangedAndSignInNeedsTheNewOne() throws Exception {
        session.edit().putString("account", "erin@example.org").putString("USER_ID", ErpStandIn.addAccount("erin@example.org", "old1")).commit();
        Activity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        // The checks run in order: missing old password, new password too long, new passwords that
        // differ, then wrong old password.
        clickUntilToast(modify, R.id.btn_save, text(R.string.input_old_pwd));
        type(modify, R.id.old_pwd, "old1");
        type(modify, R.id.new_pwd, "12345678901");
        // An 11-character new password is rejected as too long.
        clickUntilToast(modify, R.id.btn_save, text(R.string.new_pwd_too_long));
        type(modify, R.id.new_pwd, "new1");
        type(modify, R.id.re_new_pwd, "new2");
        clickUntilToast(modify, R.id.btn_save, text(R.string.pwd_inconsistence));
        type(modify, R.id.re_new_pwd, "new1");
        // The old password is judged only once the new ones agree, so the wrong value is set last.
        type(modify, R.id.old_pwd, "bad");
        clickUntilToast(modify, R.id.btn_save, text(R.string.old_pwd_error));
        type(modify, R.id.old_pwd, "old1");
        // A saved change removes USER_ID from the session and returns to sign-in.
        clickUntilStarted(modify, R.id.btn_save, LoginActivity.class);
        assertFalse(session.contains("USER_ID"));

        // No account is typed here, because only USER_ID was removed from the session. The old
        // password is refused and the new one signs in.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_password, "old1");
        clickUntilToast(login, R.id.btn_login, text(R.string.user_pwd_error));
        type(login, R.id.et_password, "new1");
        clickUntilStarted(login, R.id.btn_login, MainActivity.class);
    }
}
