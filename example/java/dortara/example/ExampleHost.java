package dortara.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.Host;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * A short host app for the library: its Application calls init, its Activity calls each job of
 * DortaraNotaryApi and prints what comes back or which screen the library opens. The licence check
 * refuses this app, as every app without the vendor's licence; registration then goes on behind it,
 * from the confirm screen, against the server replacement.
 * Run: mvn -B test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHost.App.class)
public class ExampleHost {

    public static class App extends Application {
        static boolean licensed;

        @Override
        public void onCreate() {
            super.onCreate();
            licensed = DortaraNotaryApi.getInstance().init(this, "licence.txt", "EXAMPLE", true, true);
        }
    }

    public static class Main extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("Dortara notary example");
            setContentView(text);
        }
    }

    static final DortaraNotaryApi api = DortaraNotaryApi.getInstance();

    static DortaraNotaryApi.notaryCallbackListener print(final String job) {
        return new DortaraNotaryApi.notaryCallbackListener() {
            public void onSuccess() { System.out.println(job + ": success"); }
            public void onError(DortaraNotaryApi.QSIGNERRORCODE code, String error) { System.out.println(job + ": " + code + " " + error); }
        };
    }

    static void opened(Activity main, String job) {
        Intent next = Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
        if (next != null) System.out.println(job + ": opens " + next.getComponent().getShortClassName());
    }

    @Test
    public void run() throws Exception {
        System.out.println("init: " + (App.licensed ? "licensed" : "refused"));
        Host.setUp();
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        final String[] registered = new String[1];
        DortaraNotaryApi.registerCallbackListener register = new DortaraNotaryApi.registerCallbackListener() {
            public void onSuccess(DortaraNotaryApi.QSIGNREGISTERCODE code, String idnumber, String name, String phone) {
                registered[0] = code + " " + idnumber;
            }
            public void onError(DortaraNotaryApi.QSIGNERRORCODE code, String error) {
                System.out.println("register: " + code + " " + error);
            }
        };
        api.ClearUser(main);
        api.registerNotary(main, "B1", Host.NAME, Host.ID, true, register);
        api.identifyNotary(main, Host.NAME, Host.ID, Host.PHONE, register);
        api.dortaraLivenessNotary(main, Host.NAME, Host.ID, print("liveness"));
        api.setWriteImgNotary(main, "B1", print("hand signature"));

        System.out.println("registering behind the licence, from the confirm screen ...");
        api.bizno = "B1";
        api.registerCallbackListener = register;
        Host.register(main);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return registered[0] != null;
            }
        }, 30000);
        System.out.println("register: " + registered[0] + ", haveUser(B1) " + api.haveUser(main, "B1")
                + ", token " + api.getToken());

        api.setWriteImgNotary(main, "B1", print("hand signature"));
        opened(main, "setWriteImgNotary");
        api.forgetPINNotary(main, print("forget PIN"));
        opened(main, "forgetPINNotary");
        api.modifyPhoneNotary(main, print("modify phone"));
        opened(main, "modifyPhoneNotary");
        api.webSignNotary(main, "http://127.0.0.1/sign", print("web sign"));
        opened(main, "webSignNotary");
        api.scanLogin(main, "http://127.0.0.1/login", print("scan login"));
        opened(main, "scanLogin");
        api.scanQrSignNotary(main, "KZB:2:bad", false, print("QR sign"));
        api.activeUserNotary(main, "", new DortaraNotaryApi.activeCallbackListener() {
            public void onSuccess(String bizno, String name, String idnumber) { System.out.println("activate: " + bizno); }
            public void onError(DortaraNotaryApi.QSIGNERRORCODE code, String error) { System.out.println("activate: " + code + " " + error); }
        });
        api.activeUserNotary(main, "B1", null);
        opened(main, "activeUserNotary");
        System.out.println("fingerprint opened: " + api.getFingerOpened(main));
    }
}
