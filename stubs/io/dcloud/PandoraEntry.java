/*
 * Stand-in for the hybrid web-app runtime's entry activity. That runtime is a host program and is
 * not rebuilt here: this is a plain Activity so that MainEntry can run, and it adds nothing.
 */
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
