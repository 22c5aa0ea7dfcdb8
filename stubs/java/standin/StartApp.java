// The start: runs the app under Robolectric (its host, see AppHost) from Activity_Splash, with the
// cloud API and SFTP stand-ins on loopback, printing each screen it reaches and saving a PNG of it
// in target/screens. -Dstart.login=USERNAME/PASSWORD also types those on the login screen.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.login=ada/mente123]
package standin;

import android.app.Activity;
import android.widget.EditText;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.presentationlayer.Activity_Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Points the app's settings at the stand-ins on this machine. */
    public static void pointAppAt(CloudApi api, SftpStandIn sftp) {
        Helper.API_BASE_URL = api.apiUrl();
        Helper.WEBSITE_URL = api.baseUrl();
        Helper.EMAIL_VERIFICATION_URL = api.emailCheckUrl();
        Helper.SFTP_PORT = sftp.port();
        Helper.HEADBAND_IP_ADDRESS = "127.0.0.1";
    }

    @Test
    public void start() throws Exception {
        CloudApi api = new CloudApi(0);
        SftpStandIn sftp = new SftpStandIn(0);
        pointAppAt(api, sftp);
        System.out.println("Cloud API stand-in at " + api.apiUrl() + ", SFTP stand-in on port " + sftp.port());
        AppHost host = new AppHost();
        host.screenFolder = new File("target/screens");
        host.start(Activity_Splash.class, null);
        Activity screen = host.run(Duration.ofMillis(2500));
        String login = System.getProperty("start.login", "");
        if (login.contains("/")) {
            ((EditText) screen.findViewById(R.id.txt_username)).setText(login.substring(0, login.indexOf('/')));
            ((EditText) screen.findViewById(R.id.txt_password)).setText(login.substring(login.indexOf('/') + 1));
            screen.findViewById(R.id.btn_log_in).performClick();
            screen = host.run(Duration.ofSeconds(3));
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + String.join(" | ", AppHost.texts(screen)));
            host.save(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Dialog");
        }
        host.shutDown();
        sftp.stop();
        api.stop();
    }
}
