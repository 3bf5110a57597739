/*
 * A bare Activity whose onCreate only runs the base setup and prints a log line.
 */
package com.example.hbugly;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("BuglyActivity onCreate");
    }
}
