package com.obvezo.filetransfer;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSendReceiveAndDownloads() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Send", ((Button) activity.findViewById(R.id.sendButton)).getText().toString());
        assertEquals("Receive", ((Button) activity.findViewById(R.id.receiveButton)).getText().toString());
        assertEquals("Downloads", ((Button) activity.findViewById(R.id.downloadsButton)).getText().toString());
    }
}
