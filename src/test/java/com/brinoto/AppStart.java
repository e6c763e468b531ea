package com.brinoto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.brinoto.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README: opens MainActivity under Robolectric, the app's host here, as
 * the user given by -Dfrix.uid, -Dfrix.name and -Dfrix.email, and prints each drawer section.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the pending database callbacks so the first section is filled before the menu is
        // walked.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((NavigationView) activity.findViewById(R.id.main_nav)).getMenu();
        ViewPager pager = activity.findViewById(R.id.main_pager);
        for (int i = 0; i < menu.size(); i++) {
            // Goes through the same listener as a tap, so each item rebuilds the pager and the
            // title.
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder tabs = new StringBuilder();
            // One bracketed title per page, e.g. "Comics: [Noticias] [Artículos] [Videos]
            // [Comunidad]".
            for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
                tabs.append(" [").append(pager.getAdapter().getPageTitle(tab)).append(']');
            }
            System.out.println(activity.getSupportActionBar().getTitle() + ":" + tabs);
        }
    }
}
