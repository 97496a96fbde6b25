// The phone's stand-in (the host's part; Robolectric plays Android): Bluetooth on, the location
// permission granted, the BluetoothLeService binder registered for bindService, one stand-in
// smart-plug board in range. start() then launches the manifest's launcher activity as a phone's
// launcher does and writes a PNG of the screen to target/start.png. Run by `mvn -q -Pstart`.
package com.st.bluetooth.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.st.bluetooth.Constant.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {
    public static final String BOARD_NAME = "STEVAL-BLUEPLUG1";
    public static final String BOARD_ADDRESS = "02:80:E1:00:34:12";

    /** Turns the phone on: the app's service can be bound, Bluetooth is on. */
    public static BluetoothLeService.LocalBinder prepare() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder)
                Robolectric.setupService(BluetoothLeService.class).onBind(null);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothLeService.class), binder);
        return binder;
    }

    public static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** What the launcher starts when the app's icon is tapped. */
    public static Activity launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private static void screenshot(Activity activity, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        prepare();
        new SmartPlugBoard(adapter(), BOARD_NAME, BOARD_ADDRESS).putInRange();
        Activity activity = launch();
        screenshot(activity, "target/start.png");
        System.out.println("Started " + activity.getClass().getName() + "; screen: target/start.png");
    }
}
