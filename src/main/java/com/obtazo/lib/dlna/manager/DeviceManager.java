package com.obtazo.lib.dlna.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.message.header.DeviceTypeHeader;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * Caches devices that match the current search target and forwards add and remove events to
 * listeners. The cache is cleared on a new search, network loss, init and destroy.
 */
public class DeviceManager extends DefaultRegistryListener implements
		DLNAManager.OnLANStatusChangedListener {

	/**
	 * 
	 * Please implement this to monitor device changes.
	 * 
	 */
	public static interface DeviceChangeListener {

		public void onDeviceAdded(Device device);

		public void onDeviceRemoved(Device device, boolean byApSwitch);
	}

	/** 需要搜索的指定头部 */
	private UpnpHeader mSearchHeader;
	/** 已被选择的设备 */
	private Device mSelectedDevice;
	/** 请保证迭代有效, 且为线程安全 */
	private final LinkedHashSet<Device> mDeviceSet = new LinkedHashSet<Device>();
	/**
	 * Callbacks run while this list's monitor is held. A listener that registers or unregisters
	 * from inside its own callback changes the list during the loop and throws
	 * ConcurrentModificationException, because the lock is reentrant.
	 */
	private final ArrayList<DeviceChangeListener> mListeners = new ArrayList<DeviceChangeListener>();

	/**
	 * 
	 * Add a new device.
	 * 
	 */
	private void reportDeviceAdded(Device device) {

		// Maintain the RAM cache.
		synchronized (mDeviceSet) {
			mDeviceSet.add(device);
		}

		// Report this event.
		synchronized (mListeners) {

			for (DeviceChangeListener l : mListeners) {
				l.onDeviceAdded(device);
			}
		}
	}

	/**
	 * 
	 * Remove the device.
	 * 
	 * @param device
	 *            Pass in null to clear all devices
	 */
	private void reportDeviceRemoved(Device device, boolean byApSwitch) {

		// Maintain the RAM cache.
		synchronized (mDeviceSet) {
			// A null device or an AP switch empties the whole cache. Listeners still receive the
			// null device in that case.
			if (byApSwitch || device == null) {
				mDeviceSet.clear();
			} else {
				mDeviceSet.remove(device);
			}
		}

		// Report this event.
		synchronized (mListeners) {
			for (DeviceChangeListener l : mListeners) {
				l.onDeviceRemoved(device, byApSwitch);
			}
		}

	}

	/**
	 * 内部搜索具体实现
	 * 
	 */
	private boolean search(final UpnpHeader uHeader, final int timeSeconds) {

		// Returns false and leaves the target and cache untouched when either object is missing.
		final ControlPoint controlPoint = DLNAManager.getInstance().getControlPoint();
		final Registry registry = DLNAManager.getInstance().getRegistry();

		if (controlPoint == null || registry == null) {
			return false;
		}

		do {
			// Remember the search target.
			mSearchHeader = uHeader;

			// Clear the device cache and the remote device entries from the registry.
			clearDevice();

			// Known remote devices are dropped so they are discovered again and pass through the
			// new target's filter in deviceAdded.
			registry.removeAllRemoteDevices();

			// Search devices.
			final UpnpHeader searchKeyword = uHeader == null ? new STAllHeader() : uHeader;
			controlPoint.search(searchKeyword, timeSeconds);

		} while (false);

		return true;
	}

	/**
	 * Only loss of the AP clears the cache. Regaining it does not start a new search.
	 */
	@Override
	public void OnApStatusChanged(boolean isApEnabled) {
		if (!isApEnabled) {
			clearDevice();
		}
	}

	@Override
	public void OnLANStatusChanged(boolean isLANConnected) {
		if (!isLANConnected) {
			clearDevice();
		}
	}

	/**
	 * 
	 * Clean device cache.
	 * 
	 */
	public void clearDevice() {
		// Always reported as an AP switch, so listeners get onDeviceRemoved(null, true) for LAN
		// loss, init, destroy and new searches as well.
		reportDeviceRemoved(null, true);
	}

	/**
	 * 
	 * Used for releasing resources.
	 * 
	 */
	public void destroy() {
		// Stop listening for network status.
		DLNAManager.getInstance().unregisterOnLANStatusChangedListener(this);

		// The registry may not exist.
		final Registry registry = DLNAManager.getInstance().getRegistry();
		if (registry != null) {
			registry.removeListener(this);
		}

		// Runs before the listeners are cleared, so they still receive this final removal.
		clearDevice();

		synchronized (this.mListeners) {
			mListeners.clear();
		}
	}

	@Override
	public void deviceAdded(Registry registry, Device device) {
		super.deviceAdded(registry, device);

		// Copied to a local so every check below uses the same target.
		final UpnpHeader searchHeader = mSearchHeader;

		/** 检查是否已经启动, 还在搜索 */
		if (searchHeader == null) {
			// Devices announced before the first search are never cached.
			return;
		}

		/** 下面的流程是用于搜索目标设备 */

		if (searchHeader instanceof DeviceTypeHeader) {

			DeviceTypeHeader dth = (DeviceTypeHeader) searchHeader;
			if (false == dth.getValue().equals(device.getType())) {
				return;
			}

		} else if (searchHeader instanceof ServiceTypeHeader) {

			ServiceTypeHeader sth = (ServiceTypeHeader) searchHeader;
			boolean serviceMatches = false;

			// A device with a null service array counts as no match.
			Service[] serviceList = device.getServices();
			if (serviceList != null) {
				for (Service service : serviceList) {
					if (true == sth.getValue().equals(service.getServiceType())) {
						serviceMatches = true;
						break;
					}
				}
			}

			if (serviceMatches == false) {
				return;
			}
		}

		// Any other header, such as STAllHeader, accepts every device.
		reportDeviceAdded(device);

	}

	@Override
	public void deviceRemoved(Registry registry, Device device) {
		super.deviceRemoved(registry, device);
		reportDeviceRemoved(device, false);
	}

	/**
	 * 
	 * Returns the number of devices in the current cache
	 * 
	 */
	public int getDeviceCount() {
		synchronized (mDeviceSet) {
			return mDeviceSet.size();
		}
	}

	/**
	 * 
	 * Returns all devices
	 * 
	 */
	public Collection<Device> getDevices() {
		synchronized (mDeviceSet) {
			// Returns a copy, so callers can iterate without holding the lock.
			return new ArrayList<Device>(mDeviceSet);
		}
	}

	/**
	 * 
	 * Returns the currently selected device
	 * 
	 */
	public Device getSelectedDevice() {
		// The selection is guarded by this, a different lock from the set and listener monitors.
		synchronized (this) {
			return this.mSelectedDevice;
		}
	}

	/**
	 * Need to call this first
	 */
	public void init() {

		// Clear the list of devices.
		clearDevice();

		// Listening for changes in network status.
		DLNAManager.getInstance().registerOnLANStatusChangedListener(this);

		// The registry may not exist.
		final Registry registry = DLNAManager.getInstance().getRegistry();
		if (registry != null) {
			registry.addListener(this);
		}
	}

	/**
	 * 
	 * Is a device selected?
	 * 
	 */
	public boolean isDeviceSelected() {
		synchronized (this) {
			return mSelectedDevice != null;
		}
	}

	/**
	 * 
	 * Is the selected device online?
	 * 
	 */
	public boolean isSelectedDeviceOnline() {

		Device curSel = getSelectedDevice();
		if (curSel != null) {
			// Online means present in the cache. After a search or network loss clears it, the
			// device reads offline until it is found again.
			return getDevices().contains(curSel);
		} else {
			return false;
		}
	}

	/**
	 * 
	 * 注册响应设备变化的事件监听
	 * 
	 */
	public void registerDeviceChangeListener(DeviceChangeListener listener) {
		if (listener == null) {
			return;
		}

		synchronized (mListeners) {
			// Duplicates are allowed, so registering twice delivers each event twice. remove drops
			// only one occurrence.
			mListeners.add(listener);
		}
	}

	/**
	 * Search any device in default.
	 * 
	 */
	public boolean search(int timeSeconds) {
		return search(new STAllHeader(), timeSeconds);
	}

	/**
	 * 
	 * Search devices of the given device type.
	 * 
	 */
	public boolean search(final DeviceType deviceType, final int timeSeconds) {

		if (deviceType != null) {
			return search(new DeviceTypeHeader(deviceType), timeSeconds);
		}

		/** 如未填写目标, 则会搜索所有设备 */
		return search(timeSeconds);
	}

	/**
	 * 
	 * Search 'Service type' in devices service.
	 * 
	 */
	public boolean search(final ServiceType serviceType, final int timeSeconds) {
		if (serviceType != null) {
			return search(new ServiceTypeHeader(serviceType), timeSeconds);
		}

		/** 如未填写目标, 则会搜索所有设备 */
		return search(timeSeconds);
	}

	/**
	 * 
	 * User chose a device.
	 * 
	 */
	public void selectDevice(Device device) {
		synchronized (this) {
			// Not checked against the cache. Passing null clears the selection.
			mSelectedDevice = device;
		}
	}

	/**
	 * 
	 * 解注册事件监听
	 * 
	 */
	public void unregisterDeviceChangeListener(DeviceChangeListener listener) {
		if (listener == null) {
			return;
		}

		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
}
