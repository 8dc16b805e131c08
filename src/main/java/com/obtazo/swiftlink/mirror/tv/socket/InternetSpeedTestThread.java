/*
 * Serves a fixed block of test data on TCP port 5050 for a speed test. While mTestIsRunning is
 * true, a background thread opens a server socket, accepts one connection and writes 20 blocks of
 * 1 MiB (20,971,520 bytes), then closes both sockets. The caller must set mTestIsRunning to true
 * before startTestThread, or the loop ends at once. Any failure goes to closeTestServerSocket,
 * which clears the flag and so stops the loop.
 */
package com.obtazo.swiftlink.mirror.tv.socket;

import android.util.Log;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public class InternetSpeedTestThread {
    public AtomicBoolean mTestIsRunning = new AtomicBoolean(false);
    private ServerSocket mTestServerSocket;

    public void startTestThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mTestIsRunning.get()) {
                    // A new server socket is opened only when none exists or the last one was
                    // closed; a successful sendTestData closes it, so the next pass listens again.
                    if (mTestServerSocket == null || (mTestServerSocket != null && mTestServerSocket.isClosed())) {
                        try {
                            mTestServerSocket = new ServerSocket(5050);//测速启动端口5050
                            Log.d("TestServerSocket", "5050端口开启");

                            Socket s = mTestServerSocket.accept();//等待连接
                            Log.d("TestServerSocket", "5050端口连接成功");
                            sendTestData(s);//数据发送
                        } catch (Exception e) {
                            closeTestServerSocket();
                        }
                    } else {
                        continue;
                    }
                }
            }
        }).start();
    }

    private void sendTestData(Socket socket) {
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(socket.getOutputStream());
            for (int i = 0; i < 20; i++) {
                byte[] data = new byte[1024 * 1024];
                int k = 0;
                for (int j = 0; j < 1024 * 1024; j++) {
                    // The block holds j cast to a byte, so the values repeat every 256 bytes.
                    data[j] = (byte) (j);
                    k++;
                }
                dos.write(data, 0, k);
                dos.flush();
            }
            socket.close();
            dos.close();
            mTestServerSocket.close();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            closeTestServerSocket();
        }
    }

    public void closeTestServerSocket() {
        // The flag is cleared before closing, so the retry on a failed close, such as a null
        // socket, returns at once instead of recursing again.
        if (mTestIsRunning.get()) {
            mTestIsRunning.set(false);
            try {
                Log.d("TestServerSocket", "5050端口mTestServerSocket关闭");
                mTestServerSocket.close();
            } catch (Exception e) {
                closeTestServerSocket();
            }
        }
    }


}
