/*
 * Finds the app's launcher activity through the package manager, runs its full start-up, and
 * prints its title and each entry of its list. Nothing is asserted, so the test fails only if
 * start-up throws or the list is missing.
 */
package dk.zalnonia.rdp;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in its host here, Robolectric, through the launcher intent and prints its first screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name is loaded by reflection, so whichever activity is the launcher gets
        // started.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(main, launch).setup().get();
        ListView menu = a.findViewById(android.R.id.list);
        System.out.println(a.getTitle());
        for (int i = 0; i < menu.getCount(); i++) System.out.println("  " + menu.getItemAtPosition(i));
    }
}
