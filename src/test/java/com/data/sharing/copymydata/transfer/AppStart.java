/*
 * Starts the home screen under Robolectric and runs the TransferService it requested. It prints
 * the device name and the listening port, then saves a picture of the screen as a PNG. Robolectric
 * only records startService calls, so the test builds the service itself from the recorded intent.
 * The native graphics mode makes drawing produce real pixels.
 */
package com.data.sharing.copymydata.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.data.sharing.copymydata.ui.HomeActivity;
import com.data.sharing.copymydata.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README): HomeActivity, and the TransferService that it asks for.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        Intent asked = shadowOf(home.getApplication()).getNextStartedService();
        ServiceController<TransferService> service = Robolectric.buildService(TransferService.class, asked).create().startCommand(0, 1);
        System.out.println("Device name: " + new Settings(home).getString(Settings.Key.DEVICE_NAME));
        System.out.println("Listening on port: " + service.get().serverSocket.getLocalPort());
        View screen = home.getWindow().getDecorView();
        // The decor view has a size only because visible() attached it to a window and laid it
        // out. ARGB_8888 keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which holds a target folder when the test
        // is run through Maven.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen saved to target/home.png");
        // Destroying the service closes its server socket and drops its NSD registration, as
        // TransferServiceTest checks.
        service.destroy();
    }
}
