package com.privonor.android.mobile.example;

import com.privonor.android.backend.Backend;
import com.privonor.android.mobile.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs {@link ExampleActivity} with Robolectric as the Android host and the stand-ins of stubs/
 * behind the SDK, then prints what it logged. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() {
        Backend.get().addItem(ExampleActivity.PROJECT_ID, ExampleActivity.SKUS[0], "Crystal pack", "virtual_good", "4.99", "USD");
        Backend.get().addItem(ExampleActivity.PROJECT_ID, ExampleActivity.SKUS[1], "Gold coins", "virtual_currency", "0.99", "USD");
        final ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        new TestHost(controller).await(() -> controller.get().done);
        System.out.println("\n=== Example ===\n" + String.join("\n", controller.get().log) + "\n===============");
    }
}
