/*
 * Keeps one process-wide connection to AlbumService and tells registered listeners whenever that
 * connection appears or goes away. connect() starts the service and then binds to it, and the
 * connecting flag stops a second bind while one is pending. The ServiceConnection callbacks set
 * the service reference, clear the flag and notify listeners. disconnect() unbinds only when bound
 * or pending, but always asks the service to stop.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * 图片相册连接管理器
 */
public class AlbumManager {
    /**
     * A set, so adding the same listener twice has no effect; iteration works on a snapshot, so a
     * listener may add or remove listeners from inside its callback.
     */
    private final CopyOnWriteArraySet<ConnectionListener> listeners = new CopyOnWriteArraySet<>();
    private static volatile AlbumManager instance;
    private AlbumService service;
    private Context context;
    /**
     * True from the moment connect() issues the bind until a ServiceConnection callback fires,
     * disconnect() runs, or starting or binding throws.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private Logger logger = Logger.getLogger("AlbumManager");

    private AlbumManager() {
    }

    /**
     * Double-checked lazy creation; the volatile field makes sure other threads see a fully built
     * instance.
     */
    public static AlbumManager getInstance() {
        if (instance == null) {
            synchronized (AlbumManager.class) {
                if (instance == null) {
                    instance = new AlbumManager();
                }
            }
        }
        return instance;
    }

    public interface ConnectionListener {
        void onConnectionChanged(boolean connected);
    }

    /**
     * Android calls these on the main thread once the bind started in connect() resolves or the
     * service process is lost.
     */
    private ServiceConnection connection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                    // Assumes the binder is the local AlbumService.AlbumBinder, which holds only
                    // when the service runs in this process.
                    service = ((AlbumService.AlbumBinder) arg1).getService();
                    connecting.set(false);
                    notifyListeners();
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    service = null;
                    connecting.set(false);
                    notifyListeners();
                }
            };

    /**
     * Every listener receives the same flag: true while a service reference is held, false after a
     * disconnect callback.
     */
    private void notifyListeners() {
        for (ConnectionListener listener : listeners) {
            listener.onConnectionChanged(service != null);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Does nothing while a service is already bound or a bind is pending, so repeated calls create
     * only one binding.
     */
    public void connect() {
        logger.info("Connect AlbumService:" + (service == null) + " " + (connecting.get()));
        // 如果未开启服务，开启服务
        if (service == null && !connecting.get()) {
            // Set before the service is started, so a call made before onServiceConnected arrives
            // is skipped.
            connecting.set(true);
            if (context == null) {
                // Falls back to the application context when setContext was never called, so the
                // binding is not tied to an activity.
                context = MirrorApplication.getInstance().getApplicationContext();
            }
            Intent serviceIntent = new Intent(context, AlbumService.class);
            try {
                // 开启服务
                context.startService(new Intent(context, AlbumService.class));
                // 连接服务
                context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception exception) {
                connecting.set(false);
                logger.error("connectService" + exception.toString());
            }
        }
    }

    /**
     * Clears the state first, so no listener is told about this disconnect, because
     * onServiceDisconnected is not called for a deliberate unbind.
     */
    public void disconnect() {
        if (service != null || connecting.get()) {
            service = null;
            connecting.set(false);
            try {
                // 断开与服务的连接
                context.unbindService(connection);
            } catch (Exception exception) {
                logger.error("unbindService" + exception.toString());
            }
        }

        // Runs even when nothing was bound, because connect() also started the service and it
        // stays running until it is stopped.
        try {
            // 停止服务
            context.stopService(new Intent(context, AlbumService.class));
        } catch (Exception exception) {
            logger.error("stopService" + exception.toString());
        }
    }
}
