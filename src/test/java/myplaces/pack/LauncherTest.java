/*
 * Gets the launch intent the package manager builds from the manifest and checks that it names
 * MyPlaces. It then builds that activity through its lifecycle and prints an indented outline of
 * its view tree and its visible menu titles. The test fails if there is no menu or the menu is
 * empty.
 */
package myplaces.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start command: launches the manifest's launcher activity as Android does and prints its first screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherStartsMyPlaces() throws Exception {
		TestSupport.startServer();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("myplaces.pack");
		assertEquals(MyPlaces.class.getName(), launch.getComponent().getClassName());
		// The class is loaded from the intent's component name, so the activity started is the one
		// the manifest declares; setup() takes it through create, start and resume.
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		StringBuilder screen = new StringBuilder("== " + home.getTitle() + "\n");
		describe(home.getWindow().getDecorView(), "", screen);
		android.view.Menu menu = shadowOf(home).getOptionsMenu();
		// The null check is in the loop condition, so a missing menu prints nothing here and fails
		// only at the last assertion.
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				screen.append("[menu] ").append(menu.getItem(i).getTitle()).append('\n');
			}
		}
		System.out.println(screen);
		assertTrue(menu != null && menu.size() > 0);
	}

	/**
	 * Hidden views are skipped along with their subtrees. A ViewGroup prints only with an id and a
	 * class outside com.android, because && binds tighter than ||. Children are visited even when
	 * their group is not printed, and each level is indented two more spaces.
	 */
	private static void describe(View view, String indent, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(indent).append(view.getClass().getSimpleName()).append(": ")
					.append(((TextView) view).getText()).append('\n');
		} else if (!(view instanceof ViewGroup) || view.getId() != View.NO_ID && !view.getClass().getName().startsWith("com.android")) {
			out.append(indent).append(view.getClass().getSimpleName()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
			}
		}
	}
}
