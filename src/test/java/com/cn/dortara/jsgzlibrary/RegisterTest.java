package com.cn.dortara.jsgzlibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.cn.dortara.jsgzlibrary.activity.login.ViewController.ConfirmMsgActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.MyNewFaceActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.PINActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.PhoneShureActivity;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import dortara.server.NotaryServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    final StringBuilder result = new StringBuilder();
    DortaraNotaryApi.registerCallbackListener listener = new DortaraNotaryApi.registerCallbackListener() {
        public void onSuccess(DortaraNotaryApi.QSIGNREGISTERCODE code, String idnumber, String name, String phone) {
            result.append(code).append(' ').append(idnumber);
        }
        public void onError(DortaraNotaryApi.QSIGNERRORCODE code, String error) {
            result.append(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void registerNotaryStopsAtTheLicenceThenRegistersFromConfirmMsg() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DortaraNotaryApi api = DortaraNotaryApi.getInstance();
        api.registerNotary(host, "B1", Host.NAME, Host.ID, true, listener);
        assertEquals("PACKAGEERROR", result.toString());
        result.setLength(0);
        api.registerCallbackListener = listener;
        api.bizno = "B1";
        Intent intent = new Intent(host, ConfirmMsgActivity.class)
                .putExtra("name", Host.NAME).putExtra("idnumber", Host.ID).putExtra("lock", true);
        ConfirmMsgActivity confirm = Robolectric.buildActivity(ConfirmMsgActivity.class, intent).setup().get();
        Host.type(confirm, R.id.phoneedit, Host.PHONE);
        Host.tap(confirm, R.id.shurebtn);
        final PhoneShureActivity sms = Host.next(PhoneShureActivity.class);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !"获取验证码".contentEquals(((android.widget.TextView) sms.findViewById(R.id.getcode)).getText());
            }
        }, 10000);
        Host.type(sms, R.id.codeedit, NotaryServer.lastCode(Host.PHONE));
        Host.tap(sms, R.id.nextbtn);
        Host.next(MyNewFaceActivity.class);
        PINActivity pin = Host.next(PINActivity.class);
        Host.type(pin, R.id.pinedit, Host.PIN);
        Host.type(pin, R.id.pinagainedit, Host.PIN);
        Host.tap(pin, R.id.nextbtn);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result.length() > 0;
            }
        }, 30000);
        assertEquals("NORMALREGISTER " + Host.ID, result.toString());
    }
}
