// Stand-in for the game engine's base activity, which is the engine's own and not part of this
// project: a support-library FragmentActivity and nothing more, as az_fbactivity uses it.
package jp.co.arika.azlib;

import android.support.v4.app.FragmentActivity;

public class az_activity extends FragmentActivity {
}
