package com.alralia.pickperfector;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The app's own scanner screen, given to ScanOptions.setCaptureActivity; the library's
 * CaptureActivity does the scanning.
 */
public class Capture extends CaptureActivity {
}
