/*
 * Reports one storage volume for analytics. It converts the byte counts of a VolumeInfo to whole
 * megabytes and, for the selected volume, replaces the stored free space with a live reading of
 * the path.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import java.io.File;
import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

import app.volume.VolumeInfo;

public class EventVolumeInfo implements Serializable
{
	@SerializedName("Name")
	private String Name;
	@SerializedName("Path")
	private String Path;
	@SerializedName("AvailableSpace")
	private long AvailableSpace;
	@SerializedName("TotalSpace")
	private long TotalSpace;
	@SerializedName("IsRemovable")
	private boolean IsRemovable;
	@SerializedName("IsSelect")
	private boolean IsSelect;

	private static final long ONE_MB = 1024L * 1024L;

	public EventVolumeInfo(VolumeInfo info, boolean isSelected)
	{
		this.Name = info.name;
		this.Path = info.path;
		// Integer division truncates, so 1,572,864 bytes, which is 1.5 MB, becomes 1.
		long space = info.availableSpace / ONE_MB;
		if(isSelected)//real time
		{
			// If the live read throws, for example on a null path, the value from VolumeInfo is
			// kept. File.getFreeSpace returns 0 when the path names no partition, and that 0 is
			// then stored.
			try
			{
				File   file  = new File(Path);
				space = file.getFreeSpace() / ONE_MB;
			}
			catch (Exception ignored) {}
		}

		this.AvailableSpace = space;
		this.TotalSpace = info.totalSpace / ONE_MB;
		this.IsRemovable = info.removable;
		this.IsSelect = isSelected;
	}
}
