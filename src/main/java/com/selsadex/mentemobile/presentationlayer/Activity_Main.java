/*
 * The fragment choice lives in the FragmentManager and the title in the toolbar; the activity
 * keeps no fields of its own. The UDP service intent is rebuilt and started on every resume, not
 * only on create.
 */
package com.selsadex.mentemobile.presentationlayer;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.UDPPacketReceiver;

/**
 * Hosts the Home, Resources and Technical support fragments in R.id.content_frame; the toolbar
 * menu switches between them. It keeps UDPPacketReceiver running so that Home can see a running
 * Mente 3 session and offer to resume it.
 */
public class Activity_Main extends AppCompatActivity {

    /**
     * These IDs tell the menu items apart in onOptionsItemSelected. Their values match the display
     * order passed to menu.add.
     */
    private static final int MENU_HOME = 1;
    private static final int MENU_RESOURCES = 2;
    private static final int MENU_TECHNICAL_SUPPORT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.menu_home));
        // After recreation the FragmentManager restores the shown fragment by itself. Adding Home
        // again here would replace the restored fragment.
        if (savedInstanceState == null) {
            ShowFragment(new Fragment_Home());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A session screen may have stopped the receiver; Home needs it again.
        UDPPacketReceiver.UDP_SERVICE = new Intent(this, UDPPacketReceiver.class);
        startService(UDPPacketReceiver.UDP_SERVICE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_HOME, 1, R.string.menu_home);
        menu.add(Menu.NONE, MENU_RESOURCES, 2, R.string.menu_resources);
        menu.add(Menu.NONE, MENU_TECHNICAL_SUPPORT, 3, R.string.menu_technical_support);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_HOME:
                ShowFragment(new Fragment_Home());
                break;
            case MENU_RESOURCES:
                ShowFragment(new Fragment_Resources());
                break;
            case MENU_TECHNICAL_SUPPORT:
                ShowFragment(new Fragment_TechnicalSupport());
                break;
            default:
                // Items other than the three added here go to the superclass and do not change the
                // title.
                return super.onOptionsItemSelected(item);
        }
        setTitle(item.getTitle());
        return true;
    }

    private void ShowFragment(Fragment fragment) {
        // replace keeps one fragment in the frame. The transaction is not added to the back stack,
        // so Back leaves the activity instead of stepping back through fragments.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
