package ru.raldetor;

import android.app.Activity;

/**
 * The app's launcher screen. A tap on a rate row of the rates list widget opens it.
 */
public class MainActivity extends Activity {
}
