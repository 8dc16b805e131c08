/*
 * Runs a foreground service that serves a fixed 20 MiB stream on TCP port 5050 for measuring link
 * speed. onStartCommand opens the listening socket when none is open and calls startTestThread.
 * Its accept loop hands each client to sendTestData on a new thread. closeServerSocket ends that
 * loop; it is called from onDestroy and from each error path. The serverSocket field is the state
 * shared between the lifecycle callbacks and the threads.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.obtazo.swiftlink.mirror.tv.R;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class InternetSpeedTestService extends Service {
    private Logger logger = Logger.getLogger("InternetSpeedTestService");
    private ServerSocket serverSocket;
    IBinder binder;

    /**
     * Sends 20 blocks of 1 MiB, 20 * 1,048,576 = 20,971,520 bytes, flushing after each block, then
     * closes the client. A failure here (the client hung up) closes only that client.
     */
    private void sendTestData(Socket socket) {
        int totalMb = 20;
        int mbSize = 1024 * 1024;
        try {
            DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
            // Each pass builds a fresh 1 MiB array, so a client holds about one block of memory at
            // a time.
            for (int k = 0; k < totalMb; k++) {
                byte[] data = new byte[mbSize];
                int size = 0;
                for (int j = 0; j < mbSize; j++) {
                    // Fills the block with a repeating byte pattern: casting j to byte wraps every
                    // 256 values, so 0..127 then -128..-1 repeat.
                    data[j] = (byte) j;
                    size++;
                }
                outputStream.write(data, 0, size);
                outputStream.flush();
            }
            socket.close();
            outputStream.close();
        } catch (Exception e) {
            logger.error("sendTestData" + e.toString());
            try {
                socket.close();
            } catch (Exception e1) {
                logger.error("sendTestData close" + e1.toString());
            }
        }
    }

    public void closeServerSocket() {
        try {
            // Skips a socket that is missing or already closed, so calling this again after a
            // close does nothing.
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception e) {
            closeServerSocket();
            logger.error("closeTestServerSocket" + e.toString());
        }
    }

    /**
     * Runs the accept loop on its own thread and gives each accepted client a separate sender
     * thread, so a slow client does not block the next accept. The loop ends once its listening
     * socket is closed.
     */
    public void startTestThread() {
        // The loop keeps its own reference, so if onStartCommand later puts a new socket in the
        // field, this loop still watches and ends with the old one.
        final ServerSocket server = serverSocket;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!server.isClosed()) {
                        try {
                            // accept blocks until a client connects. Closing the socket from
                            // another thread makes it throw, which lands in the catch below.
                            final Socket client = server.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sendTestData(client);
                                }
                            }).start();
                            // Pauses one second after each accepted client, so at most about one
                            // new client is taken per second.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            // Any error, including the one from a closed socket, closes the
                            // listener, so the while condition fails and the thread exits.
                            closeServerSocket();
                            logger.error("startTestThread" + e.toString());
                        }
                    }
                }
            }).start();
        } catch (Exception ex) {
            closeServerSocket();
            logger.error("startTestThread" + ex.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        // Android 8.0 (API 26) and later need a notification channel before a foreground
        // notification can be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelTwo = new NotificationChannel("com.obtazo.swiftlink.mirror.tv.mirror",
                    "Channel Two", NotificationManager.IMPORTANCE_HIGH);
            channelTwo.enableLights(true);
            channelTwo.setShowBadge(true);
            channelTwo.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channelTwo);
            builder = new NotificationCompat.Builder(this).setChannelId("com.obtazo.swiftlink.mirror.tv.mirror");
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setContentTitle(getString(R.string.app_name))
                .setSmallIcon(getApplicationInfo().icon)
                .setContentText(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis()).build();
        // Moves the service to the foreground with notification id 1.
        startForeground(1, builder.build());
    }

    @Override
    public void onDestroy() {
        closeServerSocket();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Opens port 5050 only when no listener is open, so repeated start commands do not
            // start a second accept loop. If opening fails, the error path closes what is there
            // and logs the error.
            if (serverSocket == null || serverSocket.isClosed()) {
                serverSocket = new ServerSocket(5050);
                startTestThread();
            }
        } catch (Exception e) {
            closeServerSocket();
            logger.error("onStartCommand" + e.toString());
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
