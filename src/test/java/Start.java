import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.ui.MainActivity;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the stand-ins up, the app pointed at them, the launcher intent launched; the splash
 * hands over to MainActivity, whose screen text is printed and saved to target/screen.png.
 * The device speaks French (fr-FR), as its users' phones do; -Dform=tablet runs the tablet form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w360dp-h640dp-port-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The tablet qualifiers must be set before anything is launched.
        if ("tablet".equals(System.getProperty("form"))) {
            RuntimeEnvironment.setQualifiers("fr-rFR-w1024dp-h768dp-land-mdpi");
        }
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        final View screen = main.getWindow().getDecorView();
        // Either title shown counts as the main screen having its data.
        AppRun.waitFor(() -> AppRun.screenText(screen).contains("Le Dernier Train") || AppRun.screenText(screen).contains("Sept à huit"));
        // A further 1.5 s of wall-clock time, with the main thread still running, for late updates
        // before the text is taken.
        final long settled = System.currentTimeMillis() + 1500;
        AppRun.waitFor(() -> System.currentTimeMillis() > settled);
        System.out.println("----- screen -----\n" + AppRun.screenText(screen) + "------------------");
        AppRun.screenshot(screen, new File("target/screen.png"));
    }
}
