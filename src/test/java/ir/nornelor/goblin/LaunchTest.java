package ir.nornelor.goblin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

	@Test
	public void firstRunOpensWelcomeAndStartsServices() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ir.nornelor.goblin");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		launch(MainActivity.class, launcher);
		assertEquals(Services.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());
		idle(1500);
		started(Welcome.class);
	}
}
