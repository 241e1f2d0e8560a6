/*
 * Stand-in for the support library's AppCompatActivity, which the package registries here do not
 * serve: it is the platform's Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
