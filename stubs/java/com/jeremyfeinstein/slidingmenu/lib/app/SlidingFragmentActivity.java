// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity): a support FragmentActivity hosting a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The activity's content goes above in a SlidingMenu, which becomes the window's content, and the
 * behind view goes under it; so findViewById finds the views of both.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;
    private boolean attached = false;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    private void attach() {
        if (!attached) {
            attached = true;
            super.setContentView(getSlidingMenu(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        getSlidingMenu().setContent(layoutResID);
        attach();
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
        attach();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        getSlidingMenu().setContent(view);
        attach();
    }

    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(layoutResID);
        attach();
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }
}
