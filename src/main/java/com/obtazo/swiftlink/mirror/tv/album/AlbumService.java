/*
 * Bound service that publishes this TV as a UPnP DigitalAlbum device and runs the album HTTP
 * server while it lives. onCreate builds the local device, starts the server and listens to
 * DLNAManager; each report that DLNA is connected adds the device again, and onDestroy
 * unregisters, removes the device and stops the server. Clients reach the instance through
 * AlbumBinder.getService.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;

import app.album.http.AlbumHttpServer;

import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.upnp.DigitalAlbum;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;

public class AlbumService extends Service
		implements DLNAManager.OnDLNAConnectStatusChangedListener {

	private Logger logger = Logger.getLogger("AlbumService");

	private DLNAManager dlnaManager;
	/**
	 * Built once in onCreate; it is null when creation failed, and that null is then passed to
	 * addDevice and removeDevice.
	 */
	private LocalDevice localDevice;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder, but every binder returns this same service.
		return new AlbumBinder();
	}

	class AlbumBinder extends Binder {
		AlbumService getService() {
			return AlbumService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		logger.debug("onCreate");
		localDevice = createLocalDevice();
		AlbumHttpServer.getInstance().start();
		dlnaManager = DLNAManager.getInstance();
		dlnaManager.registerOnConnectStatusChangedListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener is removed before the device, so a late connect callback cannot add the
		// device back after removal.
		dlnaManager.unregisterOnConnectStatusChangedListener(this);
		boolean result = dlnaManager.removeDevice(localDevice);
		logger.info("onDestroy，removeDevice result = " + result);
		AlbumHttpServer.getInstance().stop();
		logger.debug("onDestroy");
	}

	@Override
	public void onDLNAConnectStatusChanged(boolean isConnected) {
		logger.info("onDLNAConnectStatusChanged， isConnected = " + isConnected);
		// A disconnect is only logged; the device is added again on every reconnect.
		if (isConnected) {
			 boolean result = dlnaManager.addDevice(localDevice);
			logger.info("onDLNAConnectStatusChanged，addDevice result = " + result);
		}
	}

	/**
	 * Builds the device from the application's device id parsed as a UDN, its device name, fixed
	 * vendor and model details, the logo icon and one DigitalAlbum service. Any exception is
	 * logged and the method returns null.
	 */
	private LocalDevice createLocalDevice() {
		try {
			DeviceIdentity identity = new DeviceIdentity(UDN.valueOf(MirrorApplication.getInstance().getDeviceId2()));
			UDADeviceType udaDeviceType = new UDADeviceType("DigitalAlbum");
			DeviceDetails deviceDetails = new DeviceDetails(
					MirrorApplication.getInstance().getDeviceName(),
					new ManufacturerDetails("Example Vendor"),
					new ModelDetails("Digital Album TV Receiver",
							"TV", "1.0"));
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			// The icon is declared as 48x48 with depth 8 whatever size the logo bitmap actually
			// decodes to.
			Icon icon = new Icon(
					// MIMETYPE
					"image/png",
					// width
					48,
					// Height
					48, 8, "logo",
					stream.toByteArray());
			LocalService albumService = new AnnotationLocalServiceBinder()
					.read(DigitalAlbum.class);
			// The service manager creates the DigitalAlbum implementation from its class, so the
			// actions read from its annotations have an object to run on.
			albumService.setManager(new DefaultServiceManager<DigitalAlbum>(
					albumService, DigitalAlbum.class));

			LocalService<?>[] localServices = {albumService};
			return new LocalDevice(
					identity,
					udaDeviceType,
					deviceDetails,
					icon,
					localServices);
		} catch (Exception ex) {
			logger.error("Create UPNP device failed:" + ex.getMessage());
		}
		return null;
	}
}
